/*
 * Displays one mixed list in which Receipt objects become header rows (store picture, address,
 * total and date), PurchaseItem objects become item rows (picture, name, price and quantity), and
 * any other object becomes a footer row. getView picks the builder by the element's exact class.
 * Each builder recycles a row only when its tag is the matching holder type, so header and item
 * rows are never bound into each other's layouts. Prices are split into a dollars view and a cents
 * view. Any exception while building a row is logged, and getView then returns null for it.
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
import com.evvavan.data.Receipt;
import com.evvavan.fragments.ReceiptsListFragment;
import com.evvavan.util.LogManager;
import com.evvavan.util.EvvavanUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ReceiptItemsListAdapter extends BaseAdapter{
    private ArrayList<Object> ReceiptItemsList;
    /**
     * Static, so each constructor replaces the inflater shared by every instance.
     */
    private static LayoutInflater inflater = null;
    private EvvavanUtils SU;
    
    public ReceiptItemsListAdapter(Activity receiptItemsListActivity, ArrayList<Object> receiptItemsList) {
        ReceiptItemsList = receiptItemsList;
        inflater = (LayoutInflater)receiptItemsListActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        SU = EvvavanUtils.Instance(receiptItemsListActivity);
    }
    
    public ReceiptItemsListAdapter(ReceiptsListFragment receiptsListFragment, LayoutInflater inflater, ArrayList<Object> receiptItemsList) {
        ReceiptItemsList = receiptItemsList;
        this.inflater = inflater;
        SU = EvvavanUtils.Instance();
    }

    public int getCount() {
        return ReceiptItemsList.size();
    }
    
    public Object getItem(int position) {
        return ReceiptItemsList.get(position);
    }
    
    public long getItemId(int position) {
        // Row ids are simply positions.
        return position;
    }
    
    private class ItemViewHolder {
        public TextView name,
        				quantity,
        				totalPriceTextView,
        				totalPriceCentsTextView;
        public ImageView image, seperator;
    }
    
    private class StoreItemViewHolder {
    	public TextView storeAddress,
				        purchaseDate;
				        
        protected TextView totalPriceTextView,
        				   totalPriceCentsTextView;
    	
    	public ImageView storePicture;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	View view = null;
    	try{
    		// The exact class comparison means a subclass of PurchaseItem or Receipt falls through
    		// to the footer branch. Footer rows are inflated fresh each time and get no holder or
    		// data.
    		if(ReceiptItemsList.get(position).getClass() == PurchaseItem.class)
    			view = GetPurchaseItemView(position,convertView, parent);
    		else if(ReceiptItemsList.get(position).getClass() == Receipt.class)
    			view = GetShoppingListPriceView(position,convertView, parent);
    		else
    			view = inflater.inflate(R.layout.receiptitemlistfooter_item, null);
    	}catch(Exception exp){
    		LogManager.Error(exp);
    	}
    	return view;
	}
    
    private View GetShoppingListPriceView(int position, View view, ViewGroup parent) {
    	StoreItemViewHolder holder;
        if ((view != null)  && (view.getTag() != null) && (view.getTag().getClass() == StoreItemViewHolder.class))
        	holder = (StoreItemViewHolder) view.getTag();
        else {
            view = inflater.inflate(R.layout.receiptitemlistheader_item, null);
            holder = new StoreItemViewHolder();
            
            holder.storePicture = (ImageView)view.findViewById(R.id.storePicture);
            holder.storeAddress = (TextView)view.findViewById(R.id.storeAddress);
            holder.totalPriceTextView =  (TextView)view.findViewById(R.id.totalPriceTextView);
            holder.totalPriceCentsTextView =  (TextView)view.findViewById(R.id.totalPriceCentsTextView);
            holder.purchaseDate = (TextView)view.findViewById(R.id.purchaseDate);
            
            view.setTag(holder);         
        }
        
        Receipt CurentItem = (Receipt) ReceiptItemsList.get(position);
        
        holder.storeAddress.setText(CurentItem.getStoreAddress());
        // A negative total skips both price views, so they keep whatever text the layout or a
        // recycled row already had.
        if( CurentItem.getReceiptPrice() >= 0.0){
        	// Dollars come from the floor of the price with a trailing point: 12.34 gives "$12.".
        	holder.totalPriceTextView.setText(String.format("$%.0f.", Math.floor(CurentItem.getReceiptPrice())));
            DecimalFormat df = new DecimalFormat(".00");
            // The fraction left after the floor is formatted with two decimals and its leading
            // point is cut off. 12.34 leaves about 0.34, which is formatted as ".34" and shown as
            // "34".
            String result = df.format(CurentItem.getReceiptPrice() - Math.floor(CurentItem.getReceiptPrice()));
            holder.totalPriceCentsTextView.setText(result.substring(1));
        }
        
        
        holder.purchaseDate.setText(EvvavanUtils.Instance().GetDateFormatter().format(CurentItem.getReceiptDate()));
        
        SU.GetImageLoader().DisplayImageScaled(CurentItem.getStoreImageLink(),holder.storePicture);
        
        return view;   
	}

	private View GetPurchaseItemView(int position, View view, ViewGroup parent) {
		ItemViewHolder holder;
        if ((view != null)  && (view.getTag() != null) && (view.getTag().getClass() == ItemViewHolder.class))
        	holder = (ItemViewHolder) view.getTag();
        else {
            view = inflater.inflate(R.layout.receiptitemlist_item, null);
            holder = new ItemViewHolder();
            // The receipt-like background is applied once, when the row is inflated.
            view.setBackgroundDrawable(inflater.getContext().getResources().getDrawable(R.drawable.receipt_like_list_body));
            
            holder.image = (ImageView)view.findViewById(R.id.ItemPicture);
            holder.quantity = (TextView)view.findViewById(R.id.ItemQuantity);
            holder.name =  (TextView)view.findViewById(R.id.ItemName);
            holder.totalPriceTextView =  (TextView)view.findViewById(R.id.totalPriceTextView);
            holder.totalPriceCentsTextView =  (TextView)view.findViewById(R.id.totalPriceCentsTextView);
            holder.seperator = (ImageView)view.findViewById(R.id.PriceSeperator);
            
            view.setTag(holder);         
        }
        
        PurchaseItem CurentItem = (PurchaseItem) ReceiptItemsList.get(position);
        
        holder.name.setText(CurentItem.getItemName());
        // Item prices use the same dollars-and-cents split as receipt totals. For example, 3.05
        // shows "$3." and "05".
        if( CurentItem.getItemPrice() >= 0.0){
        	holder.totalPriceTextView.setText(String.format("$%.0f.", Math.floor(CurentItem.getItemPrice())));
            DecimalFormat df = new DecimalFormat(".00");
            String result = df.format(CurentItem.getItemPrice() - Math.floor(CurentItem.getItemPrice()));
            holder.totalPriceCentsTextView.setText(result.substring(1));
        }
        // The quantity is shown rounded to a whole number.
        holder.quantity.setText(String.format("%.0f",  CurentItem.getItemQuantity()));

        SU.GetImageLoader().DisplayImageScaled(CurentItem.getItemImageLink(), holder.image);
        
        // The separator shows only between two consecutive item rows. It is hidden on the last
        // row, or when the next row is a header or footer. The size check comes first, so
        // get(position + 1) is never reached on the last row.
        if(position == ReceiptItemsList.size() - 1 ||
        		ReceiptItemsList.get(position + 1).getClass() != PurchaseItem.class)
    		holder.seperator.setVisibility(View.INVISIBLE);
        else
        	holder.seperator.setVisibility(View.VISIBLE);
        
        return view;
	}
}
