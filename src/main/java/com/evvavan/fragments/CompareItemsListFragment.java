/*
 * Shows one store's prices for the items on a receipt: the store logo and address, a list of
 * purchase items, and their total split into dollars and cents. RetreiveData starts a background
 * request with the receipt id and store id. The task's onPostExecute passes the JSON reply to
 * PopulateList, which fills the list and total, and then hides the loading animation.
 * SetShoppingListPrice must be called before the view is built, because onCreateView reads the
 * store from that price. MarkToLoad sets a flag so that each newly built view starts the fetch
 * itself.
 */
package com.evvavan.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvavan.R;
import com.evvavan.adapters.ComparedItemsListAdapter;
import com.evvavan.data.PurchaseItem;
import com.evvavan.data.ShoppingListPrice;
import com.evvavan.data.Store;
import com.evvavan.util.LogManager;
import com.evvavan.util.EvvavanUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompareItemsListFragment extends LocalActivityManagerFragment {
	private ListView lv;
	private RelativeLayout rl;
	/**
	 * Set in onCreateView; the background task reads the current user through it, which works
	 * because RetreiveData only starts the task once the layout exists.
	 */
	EvvavanUtils SU = null;
	ArrayList<PurchaseItem> ReceiptItemsList;
	boolean IsLast;
	boolean IsFirst;
	int ReceiptID;
	ShoppingListPrice CurrentShoppingListPrice;
	/**
	 * Set only by MarkToLoad and never cleared, so every rebuilt view fetches again.
	 */
	private boolean LoadData;
	
	public CompareItemsListFragment() {
		super();
	}
	
	public void SetReceiptID(int id) {
		ReceiptID = id;
	}
	
	public void SetShoppingListPrice(ShoppingListPrice price) {
		CurrentShoppingListPrice = price;
	}
	
	/**
	 * Needs SetShoppingListPrice to have been called first, since it reads the store straight from
	 * that price.
	 */
	public Store GetStore() {
		return CurrentShoppingListPrice.getBasketStore();
	}
	
	public void SetIsFirst(boolean val) { IsFirst = val; }
	public void SetIsLast(boolean val) { IsLast = val; }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState) {
    	
    	rl = (RelativeLayout)inflater.inflate( R.layout.compareitemslistlayout, container, false);   
    	
    	SU = EvvavanUtils.Instance();
    	lv = (ListView)rl.findViewById(R.id.receiptitemslist);
    	
    	ImageView StoreLogoImageView = (ImageView)rl.findViewById(R.id.storeLogoImageView);
    	SU.GetImageLoader().DisplayImageScaled(CurrentShoppingListPrice.getBasketStore().getStoreImageLink(), StoreLogoImageView);
    	
    	TextView StoreAddressTextView = (TextView)rl.findViewById(R.id.storeAddressTextView);
    	StoreAddressTextView.setText(CurrentShoppingListPrice.getBasketStore().getStoreAddress());

    	// A new view has no items yet, so a fetch started for an earlier view is made again.
    	ReceiptItemsList = null;
    	if (LoadData)
    		RetreiveData();
    	
    	return rl;        
    }
    
    protected void PopulateList(String DataJSON)
    {
    	// A null activity means the fragment was detached before the reply arrived; nothing is
    	// shown, but onPostExecute still hides the loading animation.
    	if (getActivity() == null || DataJSON == null)
    		return;
    	
    	try
    	{
    		JSONObject jObj = new JSONObject(DataJSON);
    		// Expects a reply shaped as {"data":{"items":[...]}}; a missing key throws, the catch
    		// below logs it, and no adapter is set.
    		JSONArray jArray = jObj.getJSONObject("data").getJSONArray("items");
    		PurchaseItem purchaseItem;
    		double totalPrice = 0.0d;
    		
    		for (int i = 0; i < jArray.length(); i++) {
    			purchaseItem = new PurchaseItem(jArray.getJSONObject(i), ReceiptID);
    			// Each line adds price times quantity, e.g. 2 at 1.25 plus 1 at 3.10 gives 5.60.
    			totalPrice +=purchaseItem.getItemPrice()*purchaseItem.getItemQuantity();
    			ReceiptItemsList.add(purchaseItem);  
    		}
    		
    		//build customized array adapter to apply additional paramters
    		ComparedItemsListAdapter adapter = new ComparedItemsListAdapter(getActivity(), ReceiptItemsList);

    		lv.setAdapter(adapter);
    		
    		// Rounded to cents, so a sum that lands just below a whole amount shows as N.00, not
    		// as N-1 with 00 cents.
    		totalPrice = Math.round(totalPrice * 100) / 100.0;
    		TextView TotalPrice = (TextView)rl.findViewById(R.id.totalPriceTextView);
    		// Dollars are the floored total, so 12.3 shows as "$12.".
    		TotalPrice.setText(String.format("$%.0f.",Math.floor(totalPrice)));
    		
    		TextView TotalPriceCents = (TextView)rl.findViewById(R.id.totalPriceCentsTextView);
    		DecimalFormat df = new DecimalFormat(".00");
    		// For 12.3 the fraction 0.3 formats with ".00" as ".30", and substring(1) drops the
    		// dot to leave "30".
    		TotalPriceCents.setText(df.format(totalPrice-Math.floor(totalPrice)).substring(1));

        lv.setTextFilterEnabled(true);
        lv.invalidate();    		
    	}
    	catch (Exception e)
    	{
    		LogManager.Error("PopulateList", e);
    	}
    }
    
    private void SetLoadingAnimation(boolean Visible)
    {
    	ImageView imageViewLoadingIcon = (ImageView)rl.findViewById(R.id.imageViewLoadingIcon);
    	// INVISIBLE keeps the icon's space in the layout, so the list does not shift when loading
    	// ends.
    	imageViewLoadingIcon.setVisibility(Visible?View.VISIBLE:View.INVISIBLE);

    	if (Visible)
    	{
	    	Animation rotate_continously = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_continously);
	    	imageViewLoadingIcon.startAnimation(rotate_continously);
    	}
    	else
    	{
    		imageViewLoadingIcon.clearAnimation();
    	}

    	TextView imageViewLoadingTitle = (TextView)rl.findViewById(R.id.imageViewLoadingTitle);
    	imageViewLoadingTitle.setVisibility(Visible?View.VISIBLE:View.INVISIBLE);    	
    }
    
	private class GetUserReceiptItemsTask extends AsyncTask<String, Void, String>{
		
	    @Override
	    protected String doInBackground(String... params) {
	    	
	    	String UserGUID = SU.GetCurrentUser().getUserGUID();
	    	// Both parameters arrive as decimal strings in the order receipt id then store id,
	    	// matching the execute call in RetreiveData.
	    	int ReceiptID = Integer.parseInt(params[0]);
	    	int store_id = Integer.parseInt(params[1]);
	    	
	    	// A store id of 0 asks for the user's own receipt items; any other id asks for that
	    	// store's prices for the same receipt.
	    	final String METHOD_NAME_USER_LISTS = (store_id == 0)?"GetUserItemsByReceiptID":"GetStoreItemsPricesByUserReceiptID";
		    final String SOAP_ACTION_USER_LISTS = (store_id == 0)?"http://tempuri.org/IEvvavanService/GetUserItemsByReceiptID":
		    																																"http://tempuri.org/IEvvavanService/GetStoreItemsPricesByUserReceiptID";	    
			JSONObject jObject = new JSONObject();
			try {
				JSONObject data = new JSONObject();
				data.put("userguid", UserGUID);
				data.put("receiptid", ReceiptID);
				data.put("store_id", store_id);
				jObject.put("data", data);
			} catch (JSONException e) {
				e.printStackTrace();
				LogManager.Error("ReceiptItemsListActivity", e);
			}
			// Runs off the UI thread; the returned text is handed to onPostExecute on the UI
			// thread.
			return EvvavanUtils.HTTPRequest(METHOD_NAME_USER_LISTS, SOAP_ACTION_USER_LISTS, jObject.toString());
	    }
	    
	    @Override
	    protected void onPostExecute(String content) {
    		LogManager.Info("GetUserReceiptItemsTask " + content);
    		PopulateList(content);
    		// Runs after PopulateList whatever the outcome, so the spinner stops even when the
    		// reply was null or could not be parsed.
    		SetLoadingAnimation(false);
	    }
	}
	
	public void RetreiveData()
	{
		// A non-null list means a request has already started, so each view fetches at most
		// once; a null layout means the view is not built yet, and MarkToLoad lets onCreateView
		// start the fetch later instead.
		if (ReceiptItemsList != null || rl == null)
			return;
		
		//initiated call-get receipt items
		ReceiptItemsList = new ArrayList<PurchaseItem>();
		GetUserReceiptItemsTask task = new GetUserReceiptItemsTask();
		// Task parameters are strings, so both ids are formatted as decimals here and parsed back
		// in doInBackground.
		task.execute(String.format("%d", ReceiptID), String.format("%d", CurrentShoppingListPrice.getStoreID()));
		SetLoadingAnimation(true);		
	}
	
	public void MarkToLoad() {
		// Only sets the flag; if the view already exists, the fetch starts only when RetreiveData
		// is called directly.
		LoadData = true;
	}
}
