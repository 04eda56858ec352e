/*
 * Fills the rows of a basket-cost list, one per store price of the basket. Each row shows distance
 * or "OnLine", the store logo, the price split into dollars and cents, and the change from a
 * reference basket price as a percentage with a colored arrow. Row views are reused through a
 * ViewHolder kept in the view tag.
 */
package com.evvavan.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvavan.R;
import com.evvavan.data.ShoppingListPrice;
import com.evvavan.util.LogManager;
import com.evvavan.util.EvvavanUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class BasketCostListAdapter extends BaseAdapter {
    /**
     * Static, so every new adapter replaces the inflater that all instances use.
     */
    private static LayoutInflater inflater = null;
    EvvavanUtils SU = null;
    private Activity activity;
    private ArrayList<ShoppingListPrice> BasketCostList;
    int ReceiptID;
    Date ReceiptDate;
    /**
     * Reference price for the change percentage; when it is zero or less, no change is shown.
     */
    private double BasketPrice;

    public BasketCostListAdapter(Activity purchaseListActivity, ArrayList<ShoppingListPrice> basketCostList, int receiptID, Date receiptDate, double basketPrice) {
        activity = purchaseListActivity;
        BasketCostList = basketCostList;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ReceiptID = receiptID;
        ReceiptDate = receiptDate;
        SU = EvvavanUtils.Instance(purchaseListActivity);
        BasketPrice = basketPrice;
    }

    /**
     * Any exception is logged, and the row then gets null instead of a view.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        try {

            ViewHolder holder;
            // Inflates and binds a new holder only when there is no reusable view or the view has
            // no tag.
            if (convertView == null || convertView.getTag() == null) {
                convertView = inflater.inflate(R.layout.basketcostlist_item, null);

                holder = new ViewHolder();
                holder.layout = (RelativeLayout) convertView
                        .findViewById(R.id.RelativeLayout1);
                holder.logoImg = (ImageView) convertView
                        .findViewById(R.id.StoreLogoImageView);
                holder.distance = (TextView) convertView
                        .findViewById(R.id.StoreDistance);
                holder.price = (TextView) convertView
                        .findViewById(R.id.totalPriceTextView);
                holder.priceCents = (TextView) convertView
                        .findViewById(R.id.totalPriceCentsTextView);
                holder.priceChangeImage = (ImageView) convertView
                        .findViewById(R.id.priceChangeImage);
                holder.priceChangePercentage = (TextView) convertView
                        .findViewById(R.id.priceChangePercentage);

                convertView.setTag(holder);


            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            ShoppingListPrice CurentItem = BasketCostList.get(position);

            if (CurentItem.getIsOnline()) {
                holder.distance.setText("OnLine");
            } else {
                // Distance is in meters: more than 1609.344 m (one mile) shows miles, more than
                // 160934.4 m (100 miles) drops the decimal, and anything shorter shows feet. For
                // example, 2414 m shows as "1.5 Mi" and 800 m as "2625 f".
                if (CurentItem.getDistance() > 1609.344) {
                    if (CurentItem.getDistance() > 160934.4) {
                        holder.distance.setText(String.format("%.0f Mi", CurentItem.getDistance() / 1609.344));
                    } else
                        holder.distance.setText(String.format("%.1f Mi", CurentItem.getDistance() / 1609.344));
                } else
                    holder.distance.setText(String.format("%.0f f", CurentItem.getDistance() / 0.304799999536704));
            }

            NumberFormat cf = NumberFormat.getCurrencyInstance(Locale.getDefault());

            holder.price.setText(String.format("%s",cf.format(CurentItem.getBasketPrice())));

            SU.GetImageLoader().DisplayImageScaled(CurentItem.getBasketStore().getStoreImageLink(), holder.logoImg);


            // Splits the price across two views. For 12.34, this view shows "$12." and the ".00"
            // format turns 0.34 into ".34", which substring(1) trims to "34".
            holder.price.setText(String.format("$%.0f.", Math.floor(CurentItem.getBasketPrice())));
            DecimalFormat df = new DecimalFormat(".00");
            String result = df.format(CurentItem.getBasketPrice() - Math.floor(CurentItem.getBasketPrice()));
            holder.priceCents.setText(result.substring(1));
            if (BasketPrice > 0) {
                // Fraction saved against the reference price. With a reference of 50, a basket of
                // 40 gives 0.2, shown as "20%" in green with a down arrow, and a basket of 55
                // gives -0.1, shown as "10%" in red with an up arrow.
                double PercentageChange = (BasketPrice - CurentItem.getBasketPrice()) / BasketPrice;
                holder.priceChangePercentage.setText(String.format("%.0f%%", Math.abs(PercentageChange) * 100));
                // No change hides the arrow, but the row still takes the green branch.
                holder.priceChangeImage.setVisibility((PercentageChange == 0) ? View.INVISIBLE : View.VISIBLE);
                if (PercentageChange >= 0) {
                    int colorID = activity.getResources().getColor(R.color.darkGreen);
                    holder.price.setTextColor(colorID);
                    holder.priceCents.setTextColor(colorID);
                    holder.priceChangePercentage.setTextColor(colorID);
                    holder.priceChangeImage.setImageResource(R.drawable.arrow_green_down);
                } else {
                    int colorID = activity.getResources().getColor(R.color.darkRed);
                    holder.price.setTextColor(colorID);
                    holder.priceCents.setTextColor(colorID);
                    holder.priceChangePercentage.setTextColor(colorID);
                    holder.priceChangeImage.setImageResource(R.drawable.arrow_red_up);
                }
            }

            return convertView;
        } catch (Exception exp) {
            LogManager.Error("BasketCostListAdapter.getView ", exp);
        }
        return null;
    }

    public int getCount() {
        return BasketCostList.size();
    }

    public Object getItem(int position) {
        return BasketCostList.get(position);
    }

    public long getItemId(int position) {
        // The id is the list position.
        return position;
    }

    static class ViewHolder {
        protected TextView distance;
        protected RelativeLayout layout;
        protected ImageView logoImg;
        protected TextView price;
        protected TextView priceCents;
        protected ImageView priceChangeImage;
        protected TextView priceChangePercentage;
    }
}
