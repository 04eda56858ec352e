/*
 * Lists StoreInfo entries as filter_item rows with a store picture, a title and a checkbox that
 * mirrors and sets each store's state. Rows are recycled through a holder. The checkbox click
 * listener is attached once, when a row is inflated, and finds its store through the checkbox tag,
 * which getView resets on every bind. A click therefore writes the checked state into whichever
 * StoreInfo the row currently shows.
 */
package com.evvavan.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvavan.R;
import com.evvavan.util.EvvavanUtils;
import com.evvavan.util.StoreInfo;

import java.util.ArrayList;

public class FilterListAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList<StoreInfo> FiltersList;
	/**
	 * Static, so each constructor replaces the inflater shared by every instance.
	 */
	private static LayoutInflater inflater = null;
	private EvvavanUtils SU;
	
	// constructor used for a normal list view
	public FilterListAdapter(Activity filtersActivity,
			ArrayList<StoreInfo> filterList) {
		activity = filtersActivity;
		FiltersList = filterList;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		SU = EvvavanUtils.Instance(activity);
	}

	// constructor used for a fragment listview
	public FilterListAdapter(Fragment fragment, LayoutInflater inflater,
			ArrayList<StoreInfo> FiltersList) {
		activity = fragment.getActivity();
		this.FiltersList = FiltersList;
		this.inflater = inflater;
		SU = EvvavanUtils.Instance(activity);
	}

	public int getCount() {
		return FiltersList.size();
	}

	public Object getItem(int position) {
		return FiltersList.get(position);
	}

	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	private class FilterItemViewHolder {
		protected ImageView filterPicture;
		protected TextView filterName;
		protected CheckBox filterCheckBox;

	}

	public View getView(final int position, View view, ViewGroup parent) {
		FilterItemViewHolder holder = null;
		if ((view != null) && (view.getTag() != null)
				&& (view.getTag().getClass() == FilterItemViewHolder.class))
			holder = (FilterItemViewHolder) view.getTag();
		else {
			view = inflater.inflate(R.layout.filter_item, null);

			holder = new FilterItemViewHolder();
			holder.filterPicture = (ImageView) view
					.findViewById(R.id.filterImageView);

			holder.filterName = (TextView) view
					.findViewById(R.id.filterTextView);
			holder.filterCheckBox = (CheckBox) view
					.findViewById(R.id.filterCheckBox);

			// One listener per inflated row is enough, because it reads the store from the tag at
			// click time rather than from a captured variable.
			holder.filterCheckBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// the checkbox is tagged with the store it toggles
					StoreInfo CurentItem = (StoreInfo) v.getTag();
					CurentItem.SetState(((CheckBox) v).isChecked());
				}
			});

			view.setTag(holder);
		}

		final StoreInfo CurentItem = FiltersList.get(position);

		SU.GetImageLoader().DisplayImageScaled(CurentItem.GetImageLink(),
				holder.filterPicture);
		holder.filterName.setText(CurentItem.GetTitle());
		// setChecked does not fire the OnClickListener, so restoring the saved state here does not
		// write it back to the store.
		holder.filterCheckBox.setChecked(CurentItem.GetState());
		holder.filterCheckBox.setTag(CurentItem);

		return view;

	}
}
