/*
 * Pages through a set of compared store prices, one fragment per price, with arrow buttons, a
 * title bar for the current store, and a sliding drawer holding a map. onCreate unpacks the prices
 * from the "ComparedStores" extra, then initialisePaging builds the pager. Each page change goes
 * through LoadPage, which sets CurrentStore and Position and refreshes the title, the arrows and,
 * when the drawer is open, the map. LocateStoreOnMap inflates and sets up the map on first use,
 * and afterwards only adds and centres the current store. Location updates run between onResume
 * and onPause and are requested again when the drawer opens.
 */
package com.evvavan.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.evvavan.R;
import com.evvavan.adapters.EvvavanFragmentPagerAdapter;
import com.evvavan.data.ShoppingListPrice;
import com.evvavan.data.Store;
import com.evvavan.fragments.CompareItemsListFragment;
import com.evvavan.util.LogManager;
import com.evvavan.util.EvvavanUtils;
import com.evvavan.util.StoreOverlay;
import com.evvavan.util.UserLocationMapOverlay;
import com.evvavan.util.tracking.TrackedFragmentActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class CompareItemsListHolderActivity extends TrackedFragmentActivity {

	private EvvavanFragmentPagerAdapter evvavanAdapter;
	/**
	 * Prices unpacked from the intent in onCreate; the page list, the offscreen limit and the
	 * map's store markers are all built from it.
	 */
	ArrayList<ShoppingListPrice> ShoppingListPrices;
	/**
	 * Store of the page on screen, set by LoadPage and read by the title, the map centring and the
	 * return-to-store button.
	 */
	Store CurrentStore;
	View mMapViewContainer;
    MapView mapStoreView;
    int ReceiptID;
    /**
     * Index of the page on screen; it starts from the "position" extra, is updated on every page
     * load, and is read by SetArrowsView.
     */
    int Position;
    
     EvvavanUtils SU = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        setContentView(R.layout.compareitemslistholderlayout);
        SU = EvvavanUtils.Instance();
        // The extra is an array of objects, not a list; entries that are not ShoppingListPrice are
        // skipped, so the page count can be below the array length.
        Serializable s = getIntent().getSerializableExtra("ComparedStores");
        Object[] o = (Object[]) s;
        if(o != null){
        	ShoppingListPrices = new ArrayList<ShoppingListPrice>();
    		for(int i = 0; i < o.length; i++ )
    	    {
    	        if (o[i] instanceof ShoppingListPrice){
    	        	ShoppingListPrices.add((ShoppingListPrice)o[i]);
    	        }
    	    }
    		
        }
        // Both extras default to 0, so without them the first page opens for receipt 0.
        ReceiptID = getIntent().getIntExtra("receiptID", 0);
        Position = getIntent().getIntExtra("position", 0);
        // LoadPage runs inside paging setup, so the title and arrows for the start page are filled
        // before the buttons get listeners.
        initialisePaging();
        
        ImageButton rightArrowImageButton=(ImageButton)super.findViewById(R.id.rightArrowImageButton);
        rightArrowImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               ScrollRight();
            }
        });

        ImageButton leftArrowImageButton=(ImageButton)super.findViewById(R.id.leftArrowImageButton);
        leftArrowImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               ScrollLeft();
            }
        });
        
        ImageButton homeButton=(ImageButton)findViewById(R.id.homeImageButton);
        homeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(CompareItemsListHolderActivity.this, EvvavanActivity.class);
                v.getContext().startActivity(intent);
            }
        });
        
        ImageButton compareButton=(ImageButton)findViewById(R.id.compareImageButton);
        compareButton.setOnClickListener(new View.OnClickListener() {
        	
            public void onClick(View v) {
                // The receipt ID is passed on so the store comparison screen opens for the same
                // receipt.
                Intent intent = new Intent(CompareItemsListHolderActivity.this, CompareStoresActivity.class);
                intent.putExtra("receiptID", ReceiptID);
                v.getContext().startActivity(intent);
            }
        });
        
        SlidingDrawer receiptSlidingDrawer = (SlidingDrawer) findViewById(R.id.receiptSlidingDrawer);

        // Opening the drawer requests location updates with true (onResume passes false), then
        // draws the map for the current store.
        receiptSlidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

    		public void onDrawerOpened() {
    			SU.RequestLocationUpdates(true);
    			LocateStoreOnMap();
    		}
    	});

	}

	/**
	 * Builds one fragment per price in list order, flagging the first as first and, through the
	 * iterator's hasNext, the last as last. Three prices give flags (first), (), (last), and a
	 * single price gives one fragment flagged both.
	 */
	private void initialisePaging() {

        List<Fragment> fragments = new Vector<Fragment>();
        boolean FirstItem = true;
        for (Iterator<ShoppingListPrice> it = ShoppingListPrices.iterator(); it.hasNext();) {
        	ShoppingListPrice slp = it.next();
        	CompareItemsListFragment CILF =(CompareItemsListFragment) Fragment.instantiate(this, CompareItemsListFragment.class.getName());
        	CILF.SetReceiptID(ReceiptID);
        	CILF.SetShoppingListPrice(slp);
        	CILF.SetIsFirst(FirstItem);
        	CILF.SetIsLast(!it.hasNext());
        	fragments.add(CILF);
        	FirstItem = false;
		}

        this.evvavanAdapter = new EvvavanFragmentPagerAdapter(super.getSupportFragmentManager(), fragments);
        ViewPager pager = (ViewPager) super.findViewById(R.id.layoutswitcher);
        // An offscreen limit equal to the number of prices keeps every page alive, so fragments
        // and their loaded data survive paging away.
        pager.setOffscreenPageLimit(ShoppingListPrices.size());
        pager.setAdapter(this.evvavanAdapter);
        // The page listener is attached only below, so this jump does not reach LoadPage and the
        // start page is loaded explicitly.
        pager.setCurrentItem(Position);
        LoadPage(Position);
        CompareItemsListFragment CILF = (CompareItemsListFragment) evvavanAdapter.getItem(Position);
        // Only the start page is marked here; the other pages load through LoadPage as they are
        // selected.
        CILF.MarkToLoad();
		
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        	public void onPageScrollStateChanged(int state) {}
        	
        	
        	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        	
        	
        	public void onPageSelected(int position) {  // called everytime page is changed
        		LoadPage(position);
        	}
        });	
	}
    
    /**
     * Asks the selected page's fragment to retrieve its data and supply its store. The store and
     * position are saved before the title and arrows are refreshed, because both read these
     * fields.
     */
    private void LoadPage(int position) {
    	CompareItemsListFragment CILF = (CompareItemsListFragment) evvavanAdapter.getItem(position);
		CILF.RetreiveData();
		CurrentStore = CILF.GetStore();
		Position = position;
		SetStoreParameters();
	   	SetArrowsView();
		SlidingDrawer receiptSlidingDrawer = (SlidingDrawer) findViewById(R.id.receiptSlidingDrawer);
    	// Show the current store on the map while the drawer is open.
    	if (receiptSlidingDrawer.isOpened())
    		LocateStoreOnMap();
	}

	@Override
	protected void onPause() {
		super.onPause();
		SU.RemoveLocationUpdates();
	}

	@Override
	protected void onResume() {
		super.onResume();

		SU.RequestLocationUpdates(false);
	}

	protected void SetStoreParameters() {

		TextView titleStoreNameTextView = (TextView) findViewById(R.id.titleStoreNameTextView);
		titleStoreNameTextView.setText(CurrentStore.getStoreName());

		TextView StoreAddressTextView = (TextView) findViewById(R.id.addressTextView);
		StoreAddressTextView.setText(CurrentStore.getStoreAddress());

	}
	
    private void SetArrowsView()
    {
        ImageButton rightArrowImageButton=(ImageButton)super.findViewById(R.id.rightArrowImageButton);
        ImageButton leftArrowImageButton=(ImageButton)super.findViewById(R.id.leftArrowImageButton);
        // The right arrow shows only when a later page exists: with 3 pages, position 1 shows it
        // (3 > 2) and position 2 hides it (3 > 3 is false). INVISIBLE keeps the layout from
        // shifting.
        if(evvavanAdapter.getCount() > Position + 1)
        	rightArrowImageButton.setVisibility(View.VISIBLE);
        else
        	rightArrowImageButton.setVisibility(View.INVISIBLE);
        
        // The left arrow hides only on the first page.
        if(Position == 0)
        	leftArrowImageButton.setVisibility(View.INVISIBLE);
        else
        	leftArrowImageButton.setVisibility(View.VISIBLE);
    }
    
    private void ScrollRight()
    {
    	ViewPager pager=(ViewPager)super.findViewById(R.id.layoutswitcher);
    	// Moves one page with a smooth scroll; the pager's page listener then calls LoadPage for
    	// the new page.
    	pager.setCurrentItem(pager.getCurrentItem() + 1, true);
    }
    
    private void ScrollLeft()
    {
    	ViewPager pager=(ViewPager)super.findViewById(R.id.layoutswitcher);
    	pager.setCurrentItem(pager.getCurrentItem() - 1, true);
    }
    
	/**
	 * Has two paths. When the searchContent view is not yet present, the map stub is inflated and
	 * fully set up. Otherwise the existing map only gets the current store's marker if it lacks
	 * one, and is re-centred. Any exception is logged, not propagated.
	 */
	private void LocateStoreOnMap(){
		
		try {
		    // searchContent exists once the stub has been inflated, so its absence marks the first
		    // call.
		    if (findViewById(R.id.searchContent) == null)
		    {
		    	// Inflate the ViewStub holding the map.
		    	findViewById(R.id.stub_import).setVisibility(View.VISIBLE);
		        MapView mapStoreView = (MapView) findViewById(R.id.mapview);
		        final List<Overlay> listOfOverlays = mapStoreView.getOverlays();
		        // Overlays are cleared before the user marker and the store markers are added;
		        // online and sample prices get no store marker.
		        listOfOverlays.clear();
		    	UserLocationMapOverlay itemizedOverlayMan = new UserLocationMapOverlay(mapStoreView, R.drawable.map_location_icon);
		    	listOfOverlays.add(itemizedOverlayMan);
		    	
				for (ShoppingListPrice shoppingListPrice : ShoppingListPrices) {

					if(!shoppingListPrice.getIsOnline() && !shoppingListPrice.getIsSample())
					{
						StoreOverlay itemizedOverlayStore = new StoreOverlay(mapStoreView, shoppingListPrice.getBasketStore());
						listOfOverlays.add(itemizedOverlayStore);

					}
				}
		    	
		        // Coordinates are scaled to the integer microdegrees GeoPoint takes: 40.5 times
		        // 1E6, truncated, gives 40500000.
		        GeoPoint CurrentStorePoint = new GeoPoint((int)(CurrentStore.getLat()*1E6), (int)(CurrentStore.getLon()*1E6));
		        MapController myMapController = mapStoreView.getController();
		        myMapController.setZoom(18);
		        myMapController.animateTo(CurrentStorePoint);
		        // Touching the map reveals the return button; returning false still lets the map
		        // handle the touch.
		        mapStoreView.setOnTouchListener(new View.OnTouchListener() {

					
					public boolean onTouch(View v, MotionEvent event) {
						ImageButton mapReturnMyLocationImageButton = (ImageButton) findViewById(R.id.mapReturnMyLocationImageButton);
		         		mapReturnMyLocationImageButton.setVisibility(View.VISIBLE);
						return false;
					}
				});
		        
		        ImageButton mapReturnMyLocationImageButton=(ImageButton)findViewById(R.id.mapReturnMyLocationImageButton);
		        mapReturnMyLocationImageButton.setOnClickListener(new View.OnClickListener() {
		        	
		            // Re-centres on whichever store is current at click time, not at setup, then
		            // hides the button until the next touch.
		            public void onClick(View v) {
	            	   
		            	GeoPoint CurrentStorePoint = new GeoPoint((int)(CurrentStore.getLat()*1E6), (int)(CurrentStore.getLon()*1E6));
		            	 MapView mapStoreView = (MapView) findViewById(R.id.mapview);
		            	 MapController myMapController = mapStoreView.getController();
		            	 myMapController.animateTo(CurrentStorePoint);
		         		ImageButton mapReturnMyLocationImageButton = (ImageButton) findViewById(R.id.mapReturnMyLocationImageButton);
		         		mapReturnMyLocationImageButton.setVisibility(View.INVISIBLE);
		            }
		        });
		        
		        
		        ImageButton mapZoomInImageButton = (ImageButton) findViewById(R.id.mapZoomInImageButton);
		        mapZoomInImageButton.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	 MapView mapStoreView = (MapView) findViewById(R.id.mapview);
		            	 MapController myMapController = mapStoreView.getController();
		            	 myMapController.zoomIn();
		            }
		        });
		        
		        ImageButton mapZoomOutImageButton = (ImageButton) findViewById(R.id.mapZoomOutImageButton);
		        mapZoomOutImageButton.setOnClickListener(new View.OnClickListener() {
		            public void onClick(View v) {
		            	 MapView mapStoreView = (MapView) findViewById(R.id.mapview);
		            	 MapController myMapController = mapStoreView.getController();
		            	 myMapController.zoomOut();
		            }
		        });
		        // The setup path ends here, so the steps below run only on later calls.
		        return;
		    }
		    
        	MapView mapStoreView = (MapView) findViewById(R.id.mapview);
        	List<Overlay> listOfOverlays = mapStoreView.getOverlays();
        	boolean IsOverlayExistsInMap = false;
        	for (Overlay overlay : listOfOverlays) {
        		// Matches the exact class and compares stores by reference, so a marker counts
        		// only if it was built from this same Store object.
        		if (overlay.getClass() == StoreOverlay.class)
        		{
        			if(((StoreOverlay)overlay).GetOverlayStore() == CurrentStore)
        				IsOverlayExistsInMap = true;
        		}
			}
        	GeoPoint CurrentStorePoint = new GeoPoint((int) (CurrentStore.getLat() * 1E6), (int) (CurrentStore.getLon() * 1E6));
        	if(!IsOverlayExistsInMap)
	        {
		        StoreOverlay itemizedOverlayStore = new StoreOverlay(mapStoreView, CurrentStore);
	        	listOfOverlays.add(itemizedOverlayStore);
	        }
        	MapController myMapController = mapStoreView.getController();
        	myMapController.animateTo(CurrentStorePoint);
        	
		} catch (Exception e) {
			LogManager.Error("CompareItemsListHolder", e);
		}
	}

}
