/*
 * Shows Receipt objects as animated icon tiles. Each row gets the receipt date, a slide and rotate
 * animation whose direction alternates between even and odd positions, a receipt picture chosen by
 * status, and the store logo from the shared image loader. The adapter holds the caller's list
 * itself, so removeItem changes that same list; refreshing the list view is left to the caller.
 * Row views are recycled through ViewHolder, and any exception while binding is logged and yields
 * a null view.
 */
package com.evvavan.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvavan.R;
import com.evvavan.data.Receipt;
import com.evvavan.util.LogManager;
import com.evvavan.util.EvvavanUtils;

import java.util.ArrayList;

public class ReceiptListIconAdapter extends BaseAdapter {
	/**
	 * Public, and the same list object the constructor received, not a copy.
	 */
	public ArrayList<Receipt> ReceiptList;
	private Activity activity;
	private static LayoutInflater inflater = null;

	EvvavanUtils SU;

	public ReceiptListIconAdapter(Activity receiptListActivity, ArrayList<Receipt> receiptList) {
		activity = receiptListActivity;
		ReceiptList = receiptList;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		SU = EvvavanUtils.Instance(activity);
	}

	public int getCount() {
		return ReceiptList.size();
	}

	public Receipt getItem(int position) {
		return ReceiptList.get(position);
	}
	
	/**
	 * Removes the first element equal to rcpt. The int overload below removes by index, and Java
	 * picks it for an int argument.
	 */
	public void removeItem(Receipt rcpt) {
		ReceiptList.remove(rcpt);
	}
	
	public void removeItem(int position) {
		ReceiptList.remove(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	static class ViewHolder {
		protected TextView receiptDate;
		protected RelativeLayout receiptRelativeLayout;
		protected ImageView storePicture;
		protected ImageView receiptPicture;
	}

	public View getView(int position, View view, ViewGroup parent) {
		try {
			Receipt CurentItem = ReceiptList.get(position);
			ViewHolder holder;
			// Any convert view with a non-null tag is taken to carry a ViewHolder.
			if ((view != null) && (view.getTag() != null))
				holder = (ViewHolder) view.getTag();
			else {
				view = inflater.inflate(R.layout.receiptlisticon_item, null);
				holder = new ViewHolder();
				holder.receiptDate = (TextView) view.findViewById(R.id.ReceiptDate);
				holder.receiptRelativeLayout = (RelativeLayout) view.findViewById(R.id.ReceiptRelativeLayout);
				holder.receiptPicture = (ImageView) view.findViewById(R.id.receiptImageView);
				holder.storePicture = (ImageView) view.findViewById(R.id.storeLogoImageView);

				view.setTag(holder);
			}

			holder.receiptDate.setText(EvvavanUtils.GetDateFormatter().format(CurentItem.getReceiptDate()));
			// All four animations are loaded on each bind, though only two are started for any
			// row.
			Animation left_rotate_animation = AnimationUtils.loadAnimation(activity, R.anim.rotate_left);
			Animation right_rotate_animation = AnimationUtils.loadAnimation(activity, R.anim.rotate_right);
			Animation left_slide_animation = AnimationUtils.loadAnimation(activity, R.anim.slide_left);
			Animation right_slide_animation = AnimationUtils.loadAnimation(activity, R.anim.slide_right);

			// Even positions slide and rotate left, odd ones right; position 5 gives 1 and takes
			// the right-hand branch. For the non-negative positions a list view passes, the
			// default branch is not reached.
			switch (position % 2) {
			case 0:
				holder.receiptDate.startAnimation(left_slide_animation);
				holder.receiptRelativeLayout.startAnimation(left_rotate_animation);

				break;
			case 1:
				holder.receiptDate.startAnimation(right_slide_animation);
				// Only odd rows set the right-hand receipt picture here; the status switch below
				// may replace it.
				holder.receiptPicture.setImageDrawable(view.getResources().getDrawable(R.drawable.sample_receipt_right));
				holder.receiptRelativeLayout.startAnimation(right_rotate_animation);
				break;
			default:
				holder.receiptDate.startAnimation(left_slide_animation);
				holder.receiptRelativeLayout.startAnimation(left_rotate_animation);
				break;
			}

			// Upload, error and the other unfinished statuses choose the processing, error and
			// pending pictures and hide the store logo. Any other status leaves the picture and logo
			// as the view had them.
			switch (CurentItem.getReceiptStatus()) {
			case Receipt.STATUS_UPLOAD:
				holder.receiptPicture.setImageDrawable(view.getResources().getDrawable(R.drawable.sample_receipt_processing));
				holder.storePicture.setVisibility(View.INVISIBLE);
				break;

			case Receipt.STATUS_ERROR:
				holder.receiptPicture.setImageDrawable(view.getResources().getDrawable(R.drawable.sample_receipt_error));
				holder.storePicture.setVisibility(View.INVISIBLE);
				break;
			case Receipt.STATUS_PENDING:
			case Receipt.STATUS_REPARSE:
			case Receipt.STATUS_PROCESSING:
			case Receipt.STATUS_NEW:
				// these statuses all show the pending image
				holder.receiptPicture.setImageDrawable(view.getResources().getDrawable(R.drawable.sample_receipt_pending));
				holder.storePicture.setVisibility(View.INVISIBLE);
				break;
			}
			
			// The store logo is requested for every status, including those that just hid the logo
			// view.
			SU.GetImageLoader().DisplayImageScaled(CurentItem.getStoreImageLink(), holder.storePicture);

			// The layout is tagged with its receipt, so code holding the layout can recover the
			// receipt from it.
			holder.receiptRelativeLayout.setTag(CurentItem);
			return view;
		} catch (Exception exp) {
			LogManager.Error(exp);
			return null;
		} 
	}
}
