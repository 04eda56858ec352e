/*
 * Fills the rows of a list of compared purchase items, each showing name, quantity, price split
 * into dollars and cents, and an image loaded through the shared image loader. Rows reuse their
 * child views through a ViewHolder stored in the view tag.
 */
package com.evvavan.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvavan.R;
import com.evvavan.data.PurchaseItem;
import com.evvavan.util.EvvavanUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ComparedItemsListAdapter extends BaseAdapter {
    /**
     * Static, so every new adapter replaces the inflater that all instances use.
     */
    private static LayoutInflater inflater = null;
    private EvvavanUtils SU;
    private Activity activity;
    private ArrayList<PurchaseItem> ReceiptItemsList;

    /**
     * Any exception here is only printed, which leaves the fields unset.
     */
    public ComparedItemsListAdapter(Activity receiptItemsListActivity, ArrayList<PurchaseItem> receiptItemsList) {
        try {
            activity = receiptItemsListActivity;
            ReceiptItemsList = receiptItemsList;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            SU = EvvavanUtils.Instance(receiptItemsListActivity);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A view without a tag is inflated again rather than reused.
        if (convertView == null || convertView.getTag() == null) {
            convertView = inflater.inflate(R.layout.compareditemlist_item, null);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.ItemPicture);
            holder.quantity = (TextView) convertView
                    .findViewById(R.id.ItemQuantity);
            holder.name = (TextView) convertView
                    .findViewById(R.id.ItemName);
            holder.totalPriceTextView = (TextView) convertView
                    .findViewById(R.id.totalPriceTextView);
            holder.totalPriceCentsTextView = (TextView) convertView
                    .findViewById(R.id.totalPriceCentsTextView);


            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PurchaseItem CurentItem = ReceiptItemsList.get(position);
        holder.name.setText(CurentItem.getItemName());
        // For 7.25, this shows "$7." and the cents view shows "25", which comes from ".25" with
        // the dot removed by substring(1).
        holder.totalPriceTextView.setText(String.format("$%.0f.", Math.floor(CurentItem.getItemPrice())));
        DecimalFormat df = new DecimalFormat(".00");
        String result = df.format(CurentItem.getItemPrice() - Math.floor(CurentItem.getItemPrice()));
        holder.totalPriceCentsTextView.setText(result.substring(1));
        // The quantity is rounded to a whole number, so 2.0 shows "2" and 1.5 shows "2".
        holder.quantity.setText(String.format("%.0f", CurentItem.getItemQuantity()));

        SU.GetImageLoader().DisplayImageScaled(CurentItem.getItemImageLink(), holder.image);

        return convertView;
    }

    public int getCount() {
        return ReceiptItemsList.size();
    }

    public Object getItem(int position) {
        return ReceiptItemsList.get(position);
    }

    public long getItemId(int position) {
        // The id is the list position.
        return position;
    }
    static class ViewHolder {
        protected TextView totalPriceTextView;
        protected TextView totalPriceCentsTextView;
        protected TextView name;
        protected TextView quantity;
        protected TextView desc;
        protected ImageView image;

    }
}
