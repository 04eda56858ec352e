/*
 * Binds a list of Coupon objects to coupon_item rows for a list view, built either from an
 * activity or from a fragment and its inflater. getView reuses a recycled row when its tag is this
 * adapter's holder. Otherwise it inflates a new row and caches its child views in a holder. It
 * then fills in the title, brand, description and the scan and print markers. The public
 * isScrolling flag, set from outside, decides whether the coupon image is requested from the
 * shared image loader or left as the loading placeholder.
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
import com.evvavan.data.Coupon;
import com.evvavan.util.EvvavanUtils;

import java.util.ArrayList;

public class CouponsListAdapter extends BaseAdapter{
    private Activity activity;
    private ArrayList<Coupon> CouponsList;
    /**
     * Static, so each constructor replaces the inflater that every instance of this class uses.
     */
    private static LayoutInflater inflater = null;
    private EvvavanUtils SU;
    
    /**
     * While true, getView shows only the placeholder and makes no image request. Rows bound during
     * a scroll keep the placeholder until they are bound again with the flag false.
     */
    public boolean isScrolling = false;
    
    public CouponsListAdapter(Activity couponsActivity, ArrayList<Coupon> couponsList) {
        activity = couponsActivity;
        CouponsList = couponsList;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        SU = EvvavanUtils.Instance(activity);
    }
    
    public CouponsListAdapter(Fragment couponsFragment, LayoutInflater inflater, ArrayList<Coupon> CouponsList){
        activity = couponsFragment.getActivity();
        this.CouponsList = CouponsList;
        this.inflater = inflater;
        SU = EvvavanUtils.Instance(activity);
    }

    public int getCount() {
        return CouponsList.size();
    }
    
    public Object getItem(int position) {
        return CouponsList.get(position);
    }
    
    public long getItemId(int position) {
        // Uses the coupon's own ID as the row id, or 0 when the list slot holds null.
        return CouponsList.get(position) != null ? CouponsList.get(position).GetID() : 0;
    }
    
    private class CouponItemViewHolder {
        protected RelativeLayout relativeLayout;
        protected TextView couponName;
        protected TextView couponBrandName;
        protected TextView couponDescription;
        public ImageView couponPicture;
        public ImageView couponScanPicture;
        public ImageView couponPrintPicture;
    }
    
    
    
    public View getView(final int position, View view, ViewGroup parent) {
    	CouponItemViewHolder holder = null;
        // The class check keeps a recycled view tagged with some other object from being cast to
        // this holder.
        if ((view != null)  && (view.getTag() != null) && (view.getTag().getClass() == CouponItemViewHolder.class))
        	holder = (CouponItemViewHolder) view.getTag();        	
        else {
            view = inflater.inflate(R.layout.coupon_item, null);
            
            holder = new CouponItemViewHolder();
            holder.relativeLayout = (RelativeLayout)view.findViewById(R.id.RelativeLayout1);
            holder.couponName =  (TextView)view.findViewById(R.id.couponName);
            holder.couponBrandName = (TextView)view.findViewById(R.id.couponBrandName);
            holder.couponScanPicture = (ImageView) view.findViewById(R.id.couponScanPicture);
            holder.couponPrintPicture = (ImageView) view.findViewById(R.id.couponPrintPicture);
            holder.couponDescription = (TextView)view.findViewById(R.id.couponDescription);
            holder.couponPicture = (ImageView) view.findViewById(R.id.couponPicture);
            view.setTag(holder);   
        }
        
        final Coupon CurentItem = CouponsList.get(position);
        
        holder.couponName.setText(CurentItem.GetTitle());
        holder.couponBrandName.setText(CurentItem.GetStoreBrandName());
        // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift
        // between coupons that have the marker and coupons that lack it.
        holder.couponScanPicture.setVisibility(CurentItem.GetScanCoupon() ? View.VISIBLE : View.INVISIBLE);
        holder.couponPrintPicture.setVisibility(CurentItem.GetPrintCoupon() ? View.VISIBLE : View.INVISIBLE);
        holder.couponDescription.setText(CurentItem.GetDescription());
        // The placeholder is set first, so a recycled row does not keep showing the previous
        // coupon's image while the new one loads or while scrolling.
        holder.couponPicture.setImageResource(R.drawable.loading_item);
        if(!isScrolling)
        	SU.GetImageLoader().DisplayImageOriginalSize(CurentItem.GetOfferImage(), holder.couponPicture);
        // Tags the row's layout with its coupon, so code holding that layout can get the coupon
        // back from it.
        holder.relativeLayout.setTag(CurentItem);
        
        return view;         
 
    }
}
