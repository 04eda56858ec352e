/*
 * Fills the rows of a circulars list with the title, store brand, description and an offer image.
 * It can be built from an Activity or from a Fragment with a supplied inflater. While the public
 * isScrolling flag is set, rows show a placeholder and no image is loaded.
 */
package com.evvavan.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvavan.R;
import com.evvavan.data.Circular;
import com.evvavan.util.EvvavanUtils;

import java.util.ArrayList;

public class CircularsListAdapter extends BaseAdapter {
    /**
     * Static, so each constructor replaces the inflater that all instances share.
     */
    private static LayoutInflater inflater = null;
    /**
     * Set from outside the adapter; while true, getView skips loading images.
     */
    public boolean isScrolling = false;
    private EvvavanUtils SU;
    private Activity activity;
    private ArrayList<Circular> CircularsList;

    public CircularsListAdapter(Activity circularsActivity, ArrayList<Circular> circularsList) {
        activity = circularsActivity;
        CircularsList = circularsList;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        SU = EvvavanUtils.Instance(activity);
    }

    /**
     * Uses the fragment's current activity, so it must be attached when this runs.
     */
    public CircularsListAdapter(Fragment frag, LayoutInflater layoutInflater, ArrayList<Circular> circularsList) {
        activity = frag.getActivity();
        CircularsList = circularsList;
        inflater = layoutInflater;
        SU = EvvavanUtils.Instance(activity);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        CircularItemViewHolder holder;
        if (convertView == null)
            convertView = inflater.inflate(R.layout.circular_item, null);

        // A recycled view whose tag is missing or of another class gets a fresh holder bound to
        // its children.
        if (convertView.getTag() == null || convertView.getTag().getClass() != CircularItemViewHolder.class) {
            holder = new CircularItemViewHolder();

            holder.relativeLayout = (RelativeLayout) convertView
                    .findViewById(R.id.RelativeLayout1);
            holder.circularName = (TextView) convertView
                    .findViewById(R.id.circularName);
            holder.circularBrandName = (TextView) convertView
                    .findViewById(R.id.circularBrandName);
            holder.circularDescription = (TextView) convertView
                    .findViewById(R.id.circularDescription);
            holder.circularPicture = (ImageView) convertView
                    .findViewById(R.id.circularPicture);

            convertView.setTag(holder);
        } else {
            holder = (CircularItemViewHolder) convertView.getTag();
        }
        Circular CurentItem = CircularsList.get(position);

        holder.circularName.setText(CurentItem.GetTitle());
        holder.circularBrandName.setText(CurentItem.GetStoreBrandName());
        holder.circularDescription.setText(CurentItem.GetDescription());

        // Sets the placeholder first so that a recycled row never shows the previous circular's
        // image while the new one loads or while scrolling.
        holder.circularPicture.setImageResource(R.drawable.loading_item);
        if (!isScrolling)
            SU.GetImageLoader().DisplayImageOriginalSize(CurentItem.GetOfferImage(), holder.circularPicture);

        // Puts the Circular on the row layout so that code holding that view can reach its item.
        holder.relativeLayout.setTag(CurentItem);

        return convertView;
    }

    public int getCount() {
        return CircularsList.size();
    }

    public Object getItem(int position) {
        return CircularsList.get(position);
    }

    public long getItemId(int position) {
        // Uses the circular's own ID, or 0 for a null entry.
        return (CircularsList.get(position) != null) ? CircularsList.get(position).GetID() : 0;
    }

    private class CircularItemViewHolder {
        protected TextView circularBrandName;
        public TextView circularDescription;
        protected TextView circularName;
        public ImageView circularPicture;
        protected RelativeLayout relativeLayout;

    }
}
