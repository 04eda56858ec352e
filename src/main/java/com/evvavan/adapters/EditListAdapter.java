/*
 * Shows receipt Item objects as receiptitemlist_item rows, each with a name, a whole-number
 * quantity and a scaled picture from the shared image loader. getView reuses a row only when its
 * tag is this adapter's ItemViewHolder. Otherwise it inflates a row, gives it the receipt-like
 * background and caches its child views. The price separator image is hidden on the last row only.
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
import com.evvavan.data.Item;
import com.evvavan.util.EvvavanUtils;

import java.util.ArrayList;

public class EditListAdapter extends BaseAdapter{
    private Activity activity;
    private ArrayList<Item> ReceiptItemsList;
    /**
     * Static, so each constructor replaces the inflater that every instance of this class uses.
     */
    private static LayoutInflater inflater = null;
    private EvvavanUtils SU;
    
    public EditListAdapter(Activity editListActivity, ArrayList<Item> receiptItemsList) {
    	activity = editListActivity;
        ReceiptItemsList = receiptItemsList;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        SU = EvvavanUtils.Instance(editListActivity);
    }

    public int getCount() {
        return ReceiptItemsList.size();
    }
    
    public Object getItem(int position) {
        return ReceiptItemsList.get(position);
    }
    
    public long getItemId(int position) {
        // Row ids are just positions, so an item's id changes when items before it are removed or
        // reordered.
        return position;
    }
    
    static class ItemViewHolder {
        public TextView name,
        				quantity,
        				totalPriceTextView,
        				totalPriceCentsTextView;
        public ImageView image, seperator;
    }
    
    static class StoreItemViewHolder {
    	public TextView storeAddress,
				        purchaseDate;

        protected TextView totalPriceTextView,
        				   totalPriceCentsTextView;
    	
    	public ImageView storePicture;
    }
    
    public View getView(int position, View view, ViewGroup parent) {
    	ItemViewHolder holder;
        if ((view != null)  && (view.getTag() != null) && (view.getTag().getClass() == ItemViewHolder.class))
        	holder = (ItemViewHolder) view.getTag();
        else {
            view = inflater.inflate(R.layout.receiptitemlist_item, null);
            holder = new ItemViewHolder();
            // The background is set only when a row is inflated; recycled rows already carry it.
            view.setBackgroundDrawable(inflater.getContext().getResources().getDrawable(R.drawable.receipt_like_list_body));
            
            holder.image = (ImageView)view.findViewById(R.id.ItemPicture);
            holder.quantity = (TextView)view.findViewById(R.id.ItemQuantity);
            holder.name =  (TextView)view.findViewById(R.id.ItemName);
            holder.totalPriceTextView =  (TextView)view.findViewById(R.id.totalPriceTextView);
            holder.totalPriceCentsTextView =  (TextView)view.findViewById(R.id.totalPriceCentsTextView);
            holder.seperator = (ImageView)view.findViewById(R.id.PriceSeperator);
            
            view.setTag(holder);         
        }
        
        Item CurentItem = ReceiptItemsList.get(position);
        
        holder.name.setText(CurentItem.getItemName());
        // %.0f rounds the quantity to a whole number, so 2.0 shows as 2 and 1.4 as 1.
        holder.quantity.setText(String.format("%.0f",  CurentItem.getItemQuantity()));

        SU.GetImageLoader().DisplayImageScaled(CurentItem.getItemImageLink(), holder.image);
        
        // The last row drops the separator so nothing is drawn below the final item. Every other
        // row shows it, which also resets a recycled row that was last before.
        if(position == ReceiptItemsList.size() - 1)
    		holder.seperator.setVisibility(View.INVISIBLE);
        else
        	holder.seperator.setVisibility(View.VISIBLE);
        
        return view;         
 
    }
}
