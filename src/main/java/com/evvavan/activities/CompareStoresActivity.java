/*
 * Compares what a saved receipt's basket would cost at nearby stores. onCreate reads the receipt
 * from the local database and shows its date, total and store. GetBasketCostItemsTask then posts
 * the receipt ID, the user's position and the search radius to a web service, and hands the reply
 * to PopulateList, which fills the list with one ShoppingListPrice per store. A sliding drawer
 * holds a map that AddMapItems builds on first open and marks with the user and each physical
 * store. The map follows location updates through the ILocationEvent callback until the user
 * touches it; the return button restores following.
 */
package com.evvavan.activities;

import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.evvavan.R;
import com.evvavan.adapters.BasketCostListAdapter;
import com.evvavan.data.PurchaseItem;
import com.evvavan.data.Receipt;
import com.evvavan.data.ShoppingListPrice;
import com.evvavan.util.ILocationEvent;
import com.evvavan.util.LogManager;
import com.evvavan.util.EvvavanUtils;
import com.evvavan.util.StoreOverlay;
import com.evvavan.util.UserLocationMapOverlay;
import com.evvavan.util.tracking.TrackedMapActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompareStoresActivity  extends TrackedMapActivity implements ILocationEvent {
	/**
	 * Shared helper for the database, location, address text and current user; set in onCreate and
	 * used throughout, including from the background task.
	 */
	EvvavanUtils SU =null;
	public int ReceiptID;
	/**
	 * Store prices from the web service, in reply order; the list adapter, the map markers and the
	 * row-click extras all read this same list.
	 */
	ArrayList<ShoppingListPrice> ShoppingListPrices;
	Date ReceiptDate;
	private ListView lv;
	/**
	 * Receipt total rounded to cents by AddPriceText and handed to the list adapter; it stays 0
	 * when myRecipt is null.
	 */
	private double BasketPrice;
	/**
	 * AddPriceText leaves the whole header untouched when this is null.
	 */
	Receipt myRecipt;
	ShoppingListPrice myBasket;
	LocationManager locationManager;
  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.comparestorelayout);        
	    SU = EvvavanUtils.Instance(this);	    
	    ShoppingListPrices = new ArrayList<ShoppingListPrice>();
	    //Getting ReceiptID from extra.
	    ReceiptID = getIntent().getIntExtra("receiptID", 0);
	    BasketPrice = 0;
	    //Get the receipt from the database.
	    myRecipt = SU.GetDataHelper().GetReceiptDBHelper().GetReceipt(ReceiptID);
	    
	    lv = (ListView) findViewById(R.id.list);
	    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	          Intent intent = new Intent(CompareStoresActivity.this, CompareItemsListHolderActivity.class);	      
	          // The whole store list goes with the tapped position, so the next screen gets every
	          // compared store and knows which one was chosen.
	          intent.putExtra("ComparedStores", ShoppingListPrices.toArray(new ShoppingListPrice[ShoppingListPrices.size()]));
	          intent.putExtra("receiptID", ReceiptID);
	          intent.putExtra("position", position); 
	          view.getContext().startActivity(intent);
	        }
	      });    
	    
	    ImageButton homeButton = (ImageButton)findViewById(R.id.homeImageButton);
		homeButton.setOnClickListener(new View.OnClickListener()
		{        
	        public void onClick(View v)
	        {			                
	            Intent intent = new Intent(CompareStoresActivity.this, EvvavanActivity.class);
	            v.getContext().startActivity(intent);
	            
	        }        
	   });
		
		final SlidingDrawer mapSlidingDrawer = (SlidingDrawer)findViewById(R.id.mapSlidingDrawer);		
		mapSlidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener()
		{
			public void onDrawerOpened()
			{
				// Location updates are requested here and again in onResume, and removed in
				// onPause.
				SU.RequestLocationUpdates(true);
				// The map is built on first open, not in onCreate. AddMapItems inflates and centres
				// it only once, because later opens find searchContent; its markers are rebuilt on
				// each call, and PopulateList calls it again for stores that load later.
				AddMapItems(ShoppingListPrices,myRecipt);
			}
		});	    
	    
	    GetBasketCostItemsTask task = new GetBasketCostItemsTask();	    
	    // The receipt ID travels as its decimal string and doInBackground parses it back.
	    // onPostExecute runs on the UI thread only after onCreate returns, so AddPriceText below
	    // has already set BasketPrice by the time PopulateList passes it to the adapter.
	    task.execute(new String[]{String.format("%d", ReceiptID)});	    
	    
	    // The spinner stays up until onPostExecute, which stops it whether or not the reply
	    // parsed.
	    SetLoadingAnimation(true);
	    
	    TextView addressTextView = (TextView) findViewById(R.id.addressTextView);
	    addressTextView.setText(SU.GetAddressText());
	    
	    //Populates the actual title, store, and price info for the user receipt.
	    AddPriceText();
	}
		
	/**
	* This method is used to set the text content of the price text views.
	*/	
	private void AddPriceText()
	{				
		if( myRecipt!=null)
		{
			TextView ReceiptTitleTextView = (TextView) findViewById(R.id.receiptDateTitle);
			// The title reads as the receipt's long-format date followed by " Receipt".
			ReceiptTitleTextView.setText(SU.GetDateLongFormatter().format(myRecipt.getReceiptDate() ) + " Receipt");
			BasketPrice=0;
			//Sums the price * the quantity of each item.
			for(PurchaseItem pItem:myRecipt.getReceiptItemsList() )
			{
				BasketPrice += (pItem.getItemPrice() * pItem.getItemQuantity() );
			}			
			// Rounded to cents, so a total that lands just below a whole amount (25 at 1.16)
			// shows as $29.00 and not as $28. with 00 cents.
			BasketPrice = Math.round(BasketPrice * 100) / 100.0;
			
			//Setting total price of the receipt.
			TextView totalPriceTextView = (TextView) findViewById(R.id.totalPriceTextView);
			// Dollars and cents go to separate views: for 12.45 this view shows "$12." and the
			// cents view shows "45".
			totalPriceTextView.setText( String.format("$%.0f.", Math.floor(BasketPrice) ) );
			
			TextView totalPriceCentsTextView = (TextView) findViewById(R.id.totalPriceCentsTextView);
			DecimalFormat df = new DecimalFormat(".00");
			// DecimalFormat(".00") writes the fraction with no leading zero, for example ".45" for
			// 0.45, and substring(1) drops the dot; a whole amount gives "00".
			totalPriceCentsTextView.setText(  (df.format(BasketPrice - Math.floor(BasketPrice)) ).substring(1));
					
			//Shows the store the receipt was bought on.
			TextView PurchasedStoreTextView = (TextView) findViewById(R.id.purchasedStoreTextView);
			// Sample receipts show a fixed resource string in place of a store name.
			if( myRecipt.getISSample() )				
			{
				//Sample receipt
				PurchasedStoreTextView.setText(getResources().getString(R.string.based_on_evvavan));
			}
			else
			{
				PurchasedStoreTextView.setText("Bought on "+ myRecipt.getStoreName());
			}
			
			//Allows the user to press the store name at the top to go to the 'User Receipt'.
			RelativeLayout CurrentStoreRelativeLayout = (RelativeLayout) findViewById(R.id.CurrentStoreRelativeLayout);
			CurrentStoreRelativeLayout.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					Intent intent = new Intent(CompareStoresActivity.this, ReceiptItemsListActivity.class);
					intent.putExtra("receiptID", ReceiptID);				  
					v.getContext().startActivity(intent);
				}
			});		
		}
	}
	/**
	 * Moves the map to SU's current position at zoom 18, the level AddMapItems starts with; called
	 * on each location update and from the return-to-my-location button.
	 */
	private void CenterMapOnUserLocation()
	{
		MapView mapStoreView = (MapView)findViewById(R.id.mapview); 				
		MapController myMapController = mapStoreView.getController();			
		myMapController.animateTo(SU.GetMyGeoPointLocation());
		myMapController.setZoom(18);
	}
		
	@Override
	protected void onPause() {
		super.onPause();
		// Location updates stop whenever the screen leaves the foreground; onResume asks for them
		// again.
		SU.RemoveLocationUpdates();
	}	
	
    @Override
	protected void onResume() {	
		SU.RequestLocationUpdates(false);
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		// Clearing the callback means SU no longer calls LocationUpdated on this destroyed
		// activity.
		SU.SetLocationEventCallback(null);
		super.onDestroy();
	}
	/**
	 * Parses the service reply: an object whose "data" member carries "error", "receipt_date" and
	 * the "shopping_list_prices" array. A null reply, an "error" of 1 or any parse failure leaves
	 * the list empty; exceptions are only logged.
	 */
	protected void PopulateList(String jSonData) 
	{
		if (jSonData != null) 
		{
			try 
			{
				JSONObject jObj = new JSONObject(jSonData);				
				if(jObj != null)
				{					
					if (jObj.getJSONObject("data").getInt("error") != 1) 
					{					
						JSONArray shopping_list_prices = jObj.getJSONObject("data").getJSONArray("shopping_list_prices");
						// receipt_date is read as a JSON number and truncated to epoch
						// milliseconds.
						ReceiptDate = new Date((long)jObj.getJSONObject("data").getDouble("receipt_date"));
						for (int i = 0; i < shopping_list_prices.length(); i++) 
						{
							JSONObject e = shopping_list_prices.getJSONObject(i);
              
							ShoppingListPrice n = new ShoppingListPrice(e);              
							// Entries are appended to the field list that the adapter, the map and
							// the row clicks all share.
							ShoppingListPrices.add(n);
						}												
						BasketCostListAdapter adapter = new BasketCostListAdapter(this,ShoppingListPrices,ReceiptID,ReceiptDate,BasketPrice);
						lv.setAdapter(adapter);
						lv.setTextFilterEnabled(true);	  	  
				
						lv.invalidate();
						lv.requestFocus();
						
						// The map may have been opened while the prices loaded: their stores are
						// marked on it now.
						if (findViewById(R.id.searchContent) != null)
							AddMapItems(ShoppingListPrices,myRecipt);
					}				
				}
			} 
			catch (JSONException e) 
			{	
				LogManager.Error("PopulateList",e);
			}
			catch (Exception e) 
			{				
				LogManager.Error("PopulateList",e);
			}
		}

	}	
	/**
	 * Fetches the store price comparison off the UI thread and hands the raw reply string to
	 * PopulateList back on the UI thread.
	 */
	private class GetBasketCostItemsTask extends AsyncTask<String, Void, String> 
	{
		@Override
		protected String doInBackground(String... args) 
		{	
			int receiptid = Integer.parseInt(args[0]);			
			
			JSONObject jObject = new JSONObject();
			try 
			{                                
                JSONObject json = new JSONObject();                                
				// The body is {"data": {userguid, receiptid, lat, lon, radius, is_mine}}, with
				// is_mine fixed to false. If a put throws, the error is logged and the request
				// still goes out, with "{}" as the body.
				json.put("userguid", SU.GetCurrentUser().getUserGUID());
				json.put("receiptid", receiptid);
				json.put("lat", SU.GetLatitude());
				json.put("lon", SU.GetLongitude());						
				json.put("radius", SU.GetStoreLocateRadius());
				json.put("is_mine", false);
				
				jObject.put("data", json);
            } catch (JSONException e) 
            {
                   e.printStackTrace();
                   LogManager.Error("GetBasketCostItemsTask",e);
            }									
			// This is a blocking call; its result goes unchanged to onPostExecute.
			return EvvavanUtils.HTTPRequest("GetPricesByUserReceiptID","http://tempuri.org/IEvvavanService/GetPricesByUserReceiptID",jObject.toString());
		}
		@Override
		 protected void onPostExecute(String result) 
		{					
			LogManager.Info("GetBasketCostItemsTask - " + result);
			PopulateList(result);			
			SetLoadingAnimation(false);
		}
	}
	
/**
 * Makes sure the map exists, then replaces every overlay: the user marker first, then one
 * StoreOverlay per store that is neither online nor a sample. Any exception is logged, and the map
 * keeps whatever overlays were added before it.
 */
protected void AddMapItems(ArrayList<ShoppingListPrice> shoppingListPrices,Receipt receipt)
{
	try
	{
	// searchContent exists only after stub_import has been shown, so this block runs once per
	// activity; the markers below are rebuilt on every call.
	if ( findViewById(com.evvavan.R.id.searchContent) == null)
	{			
		findViewById(com.evvavan.R.id.stub_import).setVisibility(View.VISIBLE);
		// The map controls, including the location callback registration, are wired only on this
		// first build.
		RegisterMapControls();
		
		MapView mapStoreView = (MapView)findViewById(R.id.mapview);		
		
		// Get map controller
		MapController myMapController = mapStoreView.getController();
		
		//center on the user's location
		GeoPoint GPoint = SU.GetMyGeoPointLocation();			
		myMapController.setZoom(18);		
		myMapController.animateTo(GPoint);
	}
		MapView mapStoreView = (MapView)findViewById(R.id.mapview);		
		List<Overlay> listOfOverlays = mapStoreView.getOverlays();
		// Clearing first keeps repeated calls from stacking duplicate markers.
		listOfOverlays.clear();										
		
		// Overlays
		// User location 
		UserLocationMapOverlay itemizedOverlayMan = new UserLocationMapOverlay(mapStoreView, R.drawable.map_location_icon);
		listOfOverlays.add(itemizedOverlayMan);			
		
		for(ShoppingListPrice shoppingListPrice : shoppingListPrices)			
		{				
			//Dont add store overlay of the store 'online' or Sample item List.
			if(!shoppingListPrice.getIsOnline() && !shoppingListPrice.getIsSample() )
			{
				//Add Store
				StoreOverlay itemizedOverlayStore = new StoreOverlay(mapStoreView, shoppingListPrice.getBasketStore() );
				listOfOverlays.add(itemizedOverlayStore);
			}			
		}				
		mapStoreView.invalidate();
	}
	catch (Exception e) {
		LogManager.Error("StoreLocateActivity", e);
	}
}
/**
 * Runs while this activity is SU's registered callback. Only RegisterMapControls and the return
 * button register it, so the map always exists here; it recentres the map and refreshes the
 * address line.
 */
@Override
public void LocationUpdated()
{
	CenterMapOnUserLocation();
	TextView addressTextView = (TextView) findViewById(R.id.addressTextView);	
	addressTextView.setText(SU.GetAddressText());
}
private void RegisterMapControls()
{
	MapView mapStoreView = (MapView)findViewById(R.id.mapview);	
	
	mapStoreView.setOnTouchListener(new View.OnTouchListener()
	{
		public boolean onTouch(View v, MotionEvent event)
		{			
			ImageButton mapReturnMyLocationImageButton = (ImageButton) findViewById(R.id.mapReturnMyLocationImageButton);
			mapReturnMyLocationImageButton.setVisibility(View.VISIBLE);	
			// Any touch on the map drops the callback, so location updates stop pulling the view
			// back while the user pans, and the return button appears. Returning false lets the
			// map still handle the gesture.
			SU.SetLocationEventCallback(null);							
			return false;
		}
	});
	
	ImageButton mapReturnMyLocationImageButton = (ImageButton) findViewById(R.id.mapReturnMyLocationImageButton);
	mapReturnMyLocationImageButton.setOnClickListener(new View.OnClickListener()
	{
		public void onClick(View v)
		{
			CenterMapOnUserLocation();								
			// Registering again resumes automatic recentring, and the button hides until the next
			// touch.
			SU.SetLocationEventCallback(CompareStoresActivity.this);
			findViewById(R.id.mapReturnMyLocationImageButton).setVisibility(View.INVISIBLE);
		}
	});
	
	ImageButton mapZoomInImageButton = (ImageButton) findViewById(R.id.mapZoomInImageButton);
	mapZoomInImageButton.setOnClickListener(new View.OnClickListener()
	{
		public void onClick(View v)
		{
			MapView mapStoreView = (MapView)findViewById(R.id.mapview);
			MapController myMapController = mapStoreView.getController();								
			myMapController.zoomIn();
		}
	});
	
	ImageButton mapZoomOutImageButton = (ImageButton) findViewById(R.id.mapZoomOutImageButton);
	mapZoomOutImageButton.setOnClickListener(new View.OnClickListener()
	{
		public void onClick(View v)
		{
			MapView mapStoreView = (MapView)findViewById(R.id.mapview);
			MapController myMapController = mapStoreView.getController();								
			myMapController.zoomOut();
		}
	});
	
	// Registered last, after the map buttons have their listeners.
	SU.SetLocationEventCallback(this);
}
/**
 * true shows the loading icon and title together and spins the icon with the continuous-rotation
 * animation; false hides both and clears the animation.
 */
private void SetLoadingAnimation(boolean start)
{
	ImageView imageViewLoadingIcon = (ImageView) findViewById(R.id.imageViewLoadingIcon);
	imageViewLoadingIcon.setVisibility(start ? View.VISIBLE : View.INVISIBLE);
	if (start)
	{
		// start animation
		Animation rotate_continously = AnimationUtils.loadAnimation(this, R.anim.rotate_continously);
		imageViewLoadingIcon.startAnimation(rotate_continously);  
	}
	else
	{
		// stop animation
		imageViewLoadingIcon.clearAnimation();				
	}
	TextView imageViewLoadingTitle = (TextView) findViewById(R.id.imageViewLoadingTitle);
	imageViewLoadingTitle.setVisibility(start ? View.VISIBLE : View.INVISIBLE);  
};


/**
 * This map draws no route, so it reports false.
 */
@Override
protected boolean isRouteDisplayed() {
	return false;
}
}
