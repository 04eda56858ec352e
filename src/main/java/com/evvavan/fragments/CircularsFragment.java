/*
 * Shows store circulars in two side-by-side lists that scroll together, fetching them page by page
 * from a remote service, and lets the user choose which stores to filter by in a sliding drawer.
 * onCreateView builds the drawer and both lists. RetreiveData resets paging and the lists, then
 * calls ReloadCirculars, which starts a GetCircularsTask; the task posts location, page number and
 * checked store IDs, saves those IDs to preferences and hands the reply to PopulateList.
 * PopulateList rebuilds the filter entries and deals new circulars alternately into the two lists.
 * PageID, TotalPages and the ReloadingCirculars flag are shared by these steps, and every gesture
 * is forwarded to the host activity through the callback that onAttach must set first.
 */
package com.evvavan.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.evvavan.R;
import com.evvavan.activities.CircularActivity;
import com.evvavan.adapters.CircularsListAdapter;
import com.evvavan.adapters.FilterListAdapter;
import com.evvavan.data.Circular;
import com.evvavan.ui.ObservableScrollView;
import com.evvavan.ui.ScrollViewListener;
import com.evvavan.util.ILocationEvent;
import com.evvavan.util.IOnScrollEvents;
import com.evvavan.util.LogManager;
import com.evvavan.util.EvvavanUtils;
import com.evvavan.util.StoreInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircularsFragment extends LocalActivityManagerFragment implements ScrollViewListener, ILocationEvent
{
	  /**
	   * Screen width minus the horizontal margins of both lists, set in InitializeListViews; each
	   * list gets half of it, and touches are routed by comparing their raw X with that half.
	   */
	  private int displayWidth;
	  FilterListAdapter adapter;
	  LayoutInflater layoutInflater;
	  /**
	   * Backing lists for the two adapters; UpdateCirculars keeps the right list equal in size to
	   * the left or one longer.
	   */
	  ArrayList<Circular> CircularsListLeft; 
	  ArrayList<Circular> CircularsListRight;
	  ListView leftListView; 
	  ListView rightListView; 
	  /**
	   * Before the first reply this holds only IDs restored from preferences, all checked; after a
	   * reply it holds the server's stores with their checked state carried over by ID.
	   */
	  ArrayList<StoreInfo> FilterList;
	  /**
	   * Zero means nothing has been loaded since the last reset; ReloadCirculars stops asking once
	   * PageID reaches TotalPages.
	   */
	  private int PageID;
	  private int TotalPages;
	  private RelativeLayout rl; 
	  EvvavanUtils SU = null;
	  private boolean enableFling;
	  /**
	   * Added to the left list's top when aligning the right list and subtracted the other way, so
	   * the two shifts cancel; it stays 0 in this class.
	   */
	  int offset = 0;
	  
	  private boolean ReloadingCirculars;
	  /**
	   * Latest task, kept so RetreiveData can cancel it.
	   */
	  private GetCircularsTask gct;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
  	 // Kept for the adapters built in InitializeFilters and InitializeListViews.
  	 layoutInflater = inflater;
  	 ReloadingCirculars = false;
  	 enableFling = true;
      // Initialize System Object 'SU'
  	 SU = EvvavanUtils.Instance();
  	 
  	 // Inflate the loading layout for this tab
      rl = (RelativeLayout)inflater.inflate(R.layout.circularslayout, container, false); 
      
      // Both helpers look up views inside rl and InitializeFilters reads the address from SU, so
      // they must run after the inflate and after SU is set.
      InitializeFilters();
      InitializeListViews();
  	  
      // *************************************
      // **** Handle drag the circulars back to scroll down a view
      // *************************************
      final GestureDetector circularsGestureDetector = new GestureDetector(new CircularsGestureDetector());
      View.OnTouchListener circularsGestureListener = new View.OnTouchListener() {
          public boolean onTouch(View v, MotionEvent event) {      	  
              boolean retValue = false;
              // While scrolled up, any touch scrolls down and is not consumed. Otherwise, the
              // gesture detector decides.
              if (mCallback.GetScrollPosition() == IOnScrollEvents.SCROLL_UP) 
              {
           		mCallback.scrollDown();  
           		// Clearing enableFling stops a list fling from sending the host straight back up;
           		// UpdateScrolledLayout sets it again after a second.
           		enableFling = false;
              } 
              else 
              {
            	  retValue = circularsGestureDetector.onTouchEvent(event);
              } 
              return retValue;        
          }
      };
      View loadingRelativeLayout = rl.findViewById(R.id.loadingRelativeLayout );
      loadingRelativeLayout.setOnTouchListener(circularsGestureListener);
      
      View draggableLinearLayout = rl.findViewById(R.id.draggableLinearLayout);
      draggableLinearLayout.setOnTouchListener(circularsGestureListener);
      return rl;
    }
    
    private static final String FILTERS_PREF_NAME = "CircularFilters";
    private static final String FILTERS = "Filters";
    
	private void InitializeFilters()
	{
		//////////////////////////////////////
		///// RESTORE THE SELECTED FILTERS
		//////////////////////////////////////
		FilterList = new ArrayList<StoreInfo>();

		// The saved value holds space-separated store IDs written by GetCircularsTask; for example
		// "12 40 " gives two checked entries, IDs 12 and 40, with empty name, logo and address
		// until a reply fills them in.
		SharedPreferences settings = getActivity().getSharedPreferences(FILTERS_PREF_NAME, Context.MODE_PRIVATE);
		String value = settings.getString(FILTERS, null);
		if (value != null)
		{
			StringTokenizer Tok = new StringTokenizer(value);
			while (Tok.hasMoreElements()) 
			{
				FilterList.add(new StoreInfo("", true, "",Integer.parseInt(Tok.nextElement().toString()),""));
			}
		}

		// ***************************************
		// **** Apply Filter OnClick Event Listener **** 
		// ***************************************
		ImageButton b = (ImageButton) rl.findViewById(R.id.applyFilterImageButton);
		b.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Applying reloads from page one with the stores now checked, then closes
						// the drawer.
						RetreiveData();
						SlidingDrawer sd = (SlidingDrawer)rl.findViewById(R.id.filterSlidingDrawer);
						sd.animateClose();
					}
				});

		// ***************************************
		// **** SlidingDrawer OnDrawerOpenListener **** 
		// ***************************************
		SlidingDrawer sd = (SlidingDrawer)rl.findViewById(R.id.filterSlidingDrawer);
		sd.setOnDrawerOpenListener(
				new SlidingDrawer.OnDrawerOpenListener() { 
					public void onDrawerOpened() { 
						ImageView iv = (ImageView)rl.findViewById(R.id.drawerArrow);
						Animation rotation = AnimationUtils.loadAnimation(rl.getContext(), R.anim.rotate_clockwise);
						iv.startAnimation(rotation);
					}
				});
		sd.setOnDrawerCloseListener(
				new SlidingDrawer.OnDrawerCloseListener() {
					public void onDrawerClosed() {
						ImageView iv = (ImageView)rl.findViewById(R.id.drawerArrow);
						Animation rotation = AnimationUtils.loadAnimation(rl.getContext(), R.anim.rotate_counterclockwise);
						iv.startAnimation(rotation);
					}
				});

		ListView fl = (ListView)rl.findViewById(R.id.filterListView);
		// The adapter holds FilterList itself, so UpdateFilters changes that list in place rather
		// than replacing it.
		adapter = new FilterListAdapter(this, layoutInflater, FilterList);
		fl.setAdapter(adapter);

		// ***************************************
		// **** Address TextView setup **** 
		// ***************************************
		TextView tAddress = (TextView)rl.findViewById(R.id.addressTextView);
		tAddress.setText(SU.GetAddressText());
	}
	
	private void InitializeListViews()
	{
    	CircularsListLeft = new ArrayList<Circular>();
    	CircularsListRight = new ArrayList<Circular>();
    
    	leftListView = (ListView)rl.findViewById(R.id.leftListView);     
    	rightListView = (ListView)rl.findViewById(R.id.rightListView);

    	//Create the new adapter for the circulars
    	CircularsListAdapter leftadapter = new CircularsListAdapter(this, layoutInflater, CircularsListLeft);     
    	// The adapters hold the same list objects that UpdateCirculars appends to and RetreiveData
    	// clears, so those objects are only cleared, never swapped, once set.
    	leftListView.setAdapter(leftadapter);
    	CircularsListAdapter rightadapter = new CircularsListAdapter(this, layoutInflater, CircularsListRight);     
    	rightListView.setAdapter(rightadapter);
    
    	leftListView.setOnTouchListener(new View.OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event)
	        {
	        	// A touch on the left half is also sent to the right list so both scroll together,
	        	// and clickSource records the list actually touched. The mirrored event keeps its
	        	// raw X, so the right list's own check fails and does not send it back: with a
	        	// half of 230, a touch at X 100 goes left to right and stops there.
	        	if (event.getRawX() <= displayWidth/2)
	        	{        		
	        		rightListView.dispatchTouchEvent( event );	        		
	        		clickSource = leftListView;
	        	}
				if (mCallback.GetScrollPosition() == IOnScrollEvents.SCROLL_UP) 
				{
					mCallback.scrollDown();  
					enableFling = false;
				} 
	            	            
	            // Returning false lets the list handle the touch itself for scrolling and item
	            // clicks.
	            return false;
	        }
	    });

    	rightListView.setOnTouchListener(new View.OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event)
	        {
	        	if (event.getRawX() > displayWidth/2)
	        	{
	        		leftListView.dispatchTouchEvent( event );
	        		clickSource = rightListView;
	        	}
				if (mCallback.GetScrollPosition() == IOnScrollEvents.SCROLL_UP) 
				{
					mCallback.scrollDown(); 
					enableFling = false;
				} 
	            return false;
	        }
	      });
	    
    	leftListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
            {
                if (rightListView != null && view.getChildCount() > 0) 
                {
                	// Gives the right list the same first visible position and the same pixel top
                	// for its first row, so the two columns stay level.
                	rightListView.setSelectionFromTop(firstVisibleItem, view.getChildAt(0).getTop()+offset);
                }
                
				// The last row is in view when first plus visible equals total, for example 8 + 4
				// = 12, and the next page is requested; an empty list gives 0 + 0 = 0, so it also
				// asks for a page whenever onScroll fires.
				final int lastItem = firstVisibleItem + visibleItemCount;
				if(lastItem == totalItemCount) 
				{
					ReloadCirculars();
				}	                
            }
            public void onScrollStateChanged(AbsListView view, int scrollState) 
            {   
	        	// The adapter is told whether the list is moving, and the rows are redrawn once it
	        	// stops so they are rebuilt with isScrolling false.
	        	if (scrollState != SCROLL_STATE_IDLE) 
	        	{
	        		((CircularsListAdapter)(leftListView.getAdapter())).isScrolling = true;
	        	}
	        	else
	        	{
	        		((CircularsListAdapter)(leftListView.getAdapter())).isScrolling = false;
	        		((CircularsListAdapter)(leftListView.getAdapter())).notifyDataSetChanged();
	        	}

				// A fling while the first row's top sits at 0, meaning the list is at its top,
				// scrolls the host up, unless a recent scrollDown cleared enableFling.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING && 
						enableFling &&
						leftListView.getChildCount() > 0 && 
						leftListView.getChildAt(0).getTop() == 0)
				{
					mCallback.scrollUp();
				}	                
            }
    	});
    	
    	rightListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
            {
                if (leftListView != null && view.getChildCount() > 0) 
                {       	
                	// Mirrors the left list's handler: aligns the left list to this one and
                	// subtracts the same offset.
                	leftListView.setSelectionFromTop(firstVisibleItem, view.getChildAt(0).getTop()-offset);
                }
                
				final int lastItem = firstVisibleItem + visibleItemCount;
				if(lastItem == totalItemCount) 
				{
					ReloadCirculars();
				}	                 
            }
            public void onScrollStateChanged(AbsListView view, int scrollState) 
            {   
	        	if (scrollState != SCROLL_STATE_IDLE) 
	        	{
	        		((CircularsListAdapter)(rightListView.getAdapter())).isScrolling = true;
	        	}
	        	else
	        	{
	        		((CircularsListAdapter)(rightListView.getAdapter())).isScrolling = false;
	        		((CircularsListAdapter)(rightListView.getAdapter())).notifyDataSetChanged();
	        	}
	  
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING && 
						enableFling && 
						rightListView.getChildCount() > 0 && 
						rightListView.getChildAt(0).getTop() == 0 )
				{
					mCallback.scrollUp();
				}	                 
            }
    	});
    	
    	leftListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	    public void onItemClick(AdapterView<?> parent, View view,
    	        int position, long id) {

    	        // The mirrored touch can make the untouched list report a click on its own row as
    	        // well; only the list in clickSource acts on it.
    	        if (parent == clickSource)
    	        {	    	        	
    	        	// While the host is scrolled up, a tap only scrolls it down; a later tap opens
    	        	// the circular.
    	        	if (mCallback.GetScrollPosition() == IOnScrollEvents.SCROLL_UP)
    	        	{
    	        		mCallback.scrollDown();
    	        		enableFling = false;
    	        	}
    	        	else
    	        	{
    	        		// The row view's tag is read as the Circular it shows.
    	        		Circular c = (Circular)view.getTag();
    	        		Intent intent = new Intent(getActivity(), CircularActivity.class);
	        			Bundle b = new Bundle();
	        			b.putInt("circularID", c.GetID());
	        			// The ID goes inside a Bundle stored under "circular", so CircularActivity
	        			// has to read it from there.
	        			intent.putExtra("circular",b);
    	        	    getActivity().startActivity(intent);
    	        	}
    	        }
    	    }
    	});
    	
    	rightListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	    public void onItemClick(AdapterView<?> parent, View view,
    	        int position, long id) {

    	        // Same rules as the left list: only the touched list acts, and a tap while
    	        // scrolled up only scrolls down.
    	        if (parent == clickSource)
    	        {	    	        	
    	        	if (mCallback.GetScrollPosition() == IOnScrollEvents.SCROLL_UP)
    	        	{
    	        		mCallback.scrollDown(); 
    	        		enableFling = false;
    	        	}
    	        	else
    	        	{
    	        		Circular c = (Circular)view.getTag();
    	        		Intent intent = new Intent(getActivity(), CircularActivity.class);
	        			Bundle b = new Bundle();
	        			b.putInt("circularID", c.GetID());
	        			intent.putExtra("circular",b);
    	        	    getActivity().startActivity(intent);
    	        	}
    	        }
    	    }
    	});    	

    	//Handle changing the size of the listViews for animation later on
    	Display display = getActivity().getWindowManager().getDefaultDisplay();
        this.displayWidth = display.getWidth();  
    	ViewGroup.LayoutParams leftparams = leftListView.getLayoutParams();
        ViewGroup.LayoutParams rightparams = rightListView.getLayoutParams();  
        
        // For example, a display 480 wide with margins of 5 on each side of both lists gives 480 -
        // 10 - 10 = 460, so each list is 230 wide.
        this.displayWidth -= ((RelativeLayout.LayoutParams)leftparams).rightMargin + ((RelativeLayout.LayoutParams)leftparams).leftMargin;
		this.displayWidth -= ((RelativeLayout.LayoutParams)rightparams).rightMargin + ((RelativeLayout.LayoutParams)rightparams).leftMargin;
		
		// Integer division drops the odd pixel when the remaining width is odd.
		leftparams.width = this.displayWidth/2;
		rightparams.width = this.displayWidth/2;
    	
    	leftListView.setLayoutParams(leftparams);
    	rightListView.setLayoutParams(rightparams);  
	}

	/**
	 * Returns 0 unless both lists exist.
	 */
	public int GetItemsCount()
	{
		int size = 0;
		if ((CircularsListRight != null)&&(CircularsListLeft != null))
		{
			size = CircularsListRight.size() + CircularsListLeft.size();
		}
		return size;
	}
	
	public void RetreiveData()
	{
		// The local circular store is cleared first; UpdateCirculars then adds each received
		// circular that GetCircular does not find by ID.
		SU.GetDataHelper().GetCircularsDBHelper().ClearCirculars();
		
		// With both at zero, the stop check in ReloadCirculars cannot fire, and the next task asks
		// for page 1.
		PageID = 0;
		TotalPages = 0;
		
		if (CircularsListRight == null)
		{
			CircularsListRight = new ArrayList<Circular>();
		}
		else
		{
			CircularsListRight.clear();
		}
		if (CircularsListLeft == null)
		{
			CircularsListLeft = new ArrayList<Circular>();
		}
		else
		{
			CircularsListLeft.clear();
		}

		CircularsListRight.clear();
		CircularsListLeft.clear();
		((CircularsListAdapter) leftListView.getAdapter()).notifyDataSetChanged();
		((CircularsListAdapter) rightListView.getAdapter()).notifyDataSetChanged();
		  		   
		// A page still loading was asked for with the old filters: its reply is dropped and the
		// first page is asked for now.
		if (gct != null)
			gct.cancel(false);
		// A cancelled task never calls SetLoadingAnimation(false), so the flag is cleared here;
		// otherwise ReloadCirculars would return without asking.
		ReloadingCirculars = false;
		ReloadCirculars();
	}
	
	public void ReloadCirculars()
	{
		// This flag is set by SetLoadingAnimation(true) before the task starts and cleared by
		// every SetLoadingAnimation(false) and by RetreiveData. Both lists' onScroll and
		// onScrollChanged can call this method at once, and the flag keeps that to a single
		// request at a time.
		if (!ReloadingCirculars)
		{
			// With PageID 3 and TotalPages 3, no request is made and only the loading state is
			// cleared; with PageID 0 a request is always made, even when TotalPages is 0.
			if (( PageID > 0 ) && (PageID >= TotalPages ))
			{
				SetLoadingAnimation(false);
			}
			else
			{
				SetLoadingAnimation(true);
				// A new task is made each time because an AsyncTask runs only once; doInBackground
				// ignores the string argument.
				gct = new GetCircularsTask();
				gct.execute("");
			}
		}
	}
	
	/**
	 * Fill the list of circulars with data received in a JSON response
	 * @param jSonData	String containing the JSON response
	 */
	protected void PopulateList(String jSonData)	
	{
		// The task can finish after the fragment is detached, when its resources are gone.
		if (getActivity() == null)
			return;
		
		// A null response stops the loading state and takes back the page the request raised,
		// so that page is asked for again; the lists keep what they had.
		if (jSonData == null)
		{
			PageID--;
			SetLoadingAnimation(false);
		}
		else
		{
			try {
				// The reply is expected as data → query_result holding PageID, TotalPages,
				// AllStores and Circulars. A missing key here throws JSONException, which is
				// caught below and leaves the lists as they were.
				JSONObject dataElement = new JSONObject(jSonData).getJSONObject("data");		
				final JSONObject jsonObject = dataElement.getJSONObject("query_result");
				PageID = jsonObject.getInt("PageID");
				TotalPages = jsonObject.getInt("TotalPages");

				// Each of these catches its own exceptions, so a bad store array does not keep the
				// circulars from being shown.
				UpdateFilters(jsonObject);
				UpdateCirculars(jsonObject);
				
				// Called after both lists are filled so the loading panel's visibility reflects
				// their new sizes.
				SetLoadingAnimation(false);
				
				// ***************************************
				// **** Show the Circulars
				// ***************************************
				mCallback.scrollDown();	
			}	
			catch (JSONException e) {
				SetLoadingAnimation(false);
				LogManager.Error("PopulateList", e);
			}
			catch (Exception e) {
				SetLoadingAnimation(false);
				LogManager.Error("PopulateList", e);
			}
		}
	}
	
	private void UpdateFilters(final JSONObject jsonObject)
	{
		try
		{
			// optJSONArray leaves the filters untouched when AllStores is missing.
			JSONArray jsonArray = jsonObject.optJSONArray("AllStores");
			if (jsonArray != null)
			{
				ArrayList<StoreInfo> AllStoreBrandsList = new ArrayList<StoreInfo>();
				// ***************************************
				// **** Save the stores to the Array
				// ***************************************
				for (int i = 0; i < jsonArray.length(); i++)
				{
					String StoreBrandName = jsonArray.getJSONObject(i).optString("StoreBrandName");
					String StoreLogoPath = jsonArray.getJSONObject(i).optString("StoreLogoPath");
					int StoreID = jsonArray.getJSONObject(i).optInt("StoreID");
					String StoreAddress = jsonArray.getJSONObject(i).optString("StoreAddress");
					// Entries with a missing or zero StoreID are skipped, because optInt gives 0
					// for them.
					if (StoreID > 0)
					{
						boolean filterState = false;
						// Stores new to the list start unchecked; with no break, a duplicated ID
						// takes the state of its last copy.
						for (StoreInfo filterItem : FilterList)
						{
							if (filterItem.GetStoreID() == StoreID)
							{
								filterState = filterItem.GetState();
							}
						}
						// The logo path is prefixed with the images URL from SU.
						AllStoreBrandsList.add(new StoreInfo(StoreBrandName, filterState, SU.GetImagesURL() + StoreLogoPath, StoreID, StoreAddress));
					}
				}

				// Stores absent from the reply drop out of the filter list here.
				FilterList.clear();
				for (StoreInfo si : AllStoreBrandsList)
				{
					FilterList.add(si);
				}

				adapter.notifyDataSetChanged();
			}
		}
		catch(Exception exp)
		{
			SetLoadingAnimation(false);
			LogManager.Error("UpdateFilters", exp);
		}
	}
	
	private void UpdateCirculars(final JSONObject jsonObject)
	{
		try
		{
			// getJSONArray throws when Circulars is missing; the catch below then leaves both
			// lists unchanged.
			JSONArray jsonArray = jsonObject.getJSONArray("Circulars");
			if (jsonArray != null)
			{
				ArrayList<Circular> circularsList = new ArrayList<Circular>();
				// ***************************************
				// **** Save the circulars to the Array
				// **** from last to begining in order to
				// **** have most recent first
				// ***************************************
				for (int i = (jsonArray.length() -1); i >= 0; i--)
				{
					JSONObject jsonobj = jsonArray.getJSONObject(i);
					if (jsonobj != null)
					{
						Circular c = new Circular(jsonobj);
						// A circular is stored locally only if none with its ID is there, but it
						// is shown either way.
						if (SU.GetDataHelper().GetCircularsDBHelper().GetCircular(c.GetID()) == null)
						{
							SU.GetDataHelper().GetCircularsDBHelper().AddCircular(c);
						}					    					     
						circularsList.add(c);
					}
				}

				// ***************************************
				// **** Merge the previous circulars with the new received ones
				// ***************************************
				for (Circular c: circularsList)
				{
					// Dealing example: left 2, right 3, new A, B, C. A goes left (2 < 3, now 3 and
					// 3), B goes right (now 3 and 4), C goes left (now 4 and 4).
					if ((CircularsListLeft.size() < CircularsListRight.size()))
					{
						CircularsListLeft.add(c);
					}
					else
					{
						CircularsListRight.add(c);
					}
				}
				((CircularsListAdapter) leftListView.getAdapter()).notifyDataSetChanged();
				((CircularsListAdapter) rightListView.getAdapter()).notifyDataSetChanged();
			}     
		}
		catch(Exception exp)
		{
			SetLoadingAnimation(false);
			LogManager.Error("UpdateCirculars", exp);
		}
	}

    /**
     * Written by the list touch listeners and read by the item click listeners.
     */
    View clickSource;
    
	private void SetLoadingAnimation(boolean start)
	{
		// ***************************************
		// **** START or STOP the loading animation 
		// ***************************************  
		ReloadingCirculars = start;
		RelativeLayout loadingRL = (RelativeLayout)rl.findViewById(R.id.loadingRelativeLayout );
		ImageView evvavanIcon = (ImageView)rl.findViewById(R.id.imageViewLoadingIcon);
	    View draggableLinearLayout = rl.findViewById(R.id.draggableLinearLayout);
		
		RelativeLayout loadingStores = (RelativeLayout)rl.findViewById(R.id.LoadingStoresRelativeLayout);
	    // While loading, the store spinner panel replaces the filter list; when loading ends they
	    // swap back.
	    loadingStores.setVisibility((start? View.VISIBLE : View.INVISIBLE));

		ListView fl = (ListView)rl.findViewById(R.id.filterListView);
		fl.setVisibility((start? View.INVISIBLE : View.VISIBLE));
		
		ImageView storeIcon = (ImageView)rl.findViewById(R.id.imageViewLoadingStoresIcon); 
	    
		if (start)
		{
			// One animation object drives both loading icons.
			Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_continously);
			evvavanIcon.startAnimation(rotation);
			storeIcon.startAnimation(rotation);
			final TextView title = (TextView)rl.findViewById(R.id.imageViewLoadingTitle);
			title.setText(getResources().getString(R.string.loading_circulars));
			loadingRL.setVisibility(View.VISIBLE);
			evvavanIcon.setVisibility(View.VISIBLE);
			// During loading, the draggable area shows only while the host is scrolled down.
			draggableLinearLayout.setVisibility((mCallback.GetScrollPosition() == IOnScrollEvents.SCROLL_DOWN ? View.VISIBLE : View.GONE ));
		}
		else
		{
			final TextView title = (TextView)rl.findViewById(R.id.imageViewLoadingTitle);
			// The no-circulars title is seen only when both lists are empty, since the panel is
			// hidden otherwise.
			title.setText(getResources().getString(R.string.noCirculars));
			loadingRL.setVisibility(
					((CircularsListLeft.size() > 0) || (CircularsListRight.size() > 0) ? View.INVISIBLE : View.VISIBLE ));
			// The draggable area is shown only when both lists are empty and the host is
			// scrolled down.
			draggableLinearLayout.setVisibility(((CircularsListLeft.size() == 0) && (CircularsListRight.size() == 0) && (mCallback.GetScrollPosition() == IOnScrollEvents.SCROLL_DOWN) ? View.VISIBLE : View.GONE ));
			evvavanIcon.setVisibility(View.GONE);
			evvavanIcon.clearAnimation();
			storeIcon.clearAnimation();
		}	
	}

	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) 
	{
		// Compares the bottom of the last child with the bottom of the viewport: a child bottom of
		// 2000, a height of 800 and a scrollY of 1200 give 0, so the next page is requested.
		View view = scrollView.getChildAt(scrollView.getChildCount() - 1);                                    
		int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));
		if (diff <= 0) 
		{
			// Scrolled to BOTTOM of view		
			ReloadCirculars();
		}		
	}

	@Override
	public void onTouchEvent(MotionEvent ev) 
	{
		// Lifting a finger anywhere reported here scrolls the host up.
		if (ev.getAction() == MotionEvent.ACTION_UP ) 
		{
			mCallback.scrollUp();  
	      }		
	}

	// Container Activity must implement this interface
	private IOnScrollEvents mCallback;

	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    try 
	    {
	        // The host activity must implement IOnScrollEvents; otherwise a ClassCastException
	        // with a message is thrown.
	        mCallback = (IOnScrollEvents) activity;
	    } 
	    catch (ClassCastException e) 
	    {
	        throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
	    }
	}

	@Override
	public void LocationUpdated() 
	{
		// ***************************************
		// **** Address TextView setup **** 
		// ***************************************
		TextView tAddress = (TextView)rl.findViewById(R.id.addressTextView);
		// Only the address text is refreshed; the circulars are not reloaded.
		tAddress.setText(SU.GetAddressText());		
	}
	
	public void OpenCircularsFilter()
	{
		SlidingDrawer sd = (SlidingDrawer)rl.findViewById(R.id.filterSlidingDrawer);
    	// Opening the drawer from closed also reloads page one; when it is already open, nothing
    	// happens.
    	if (!sd.isOpened())
    	{
    		sd.animateOpen();
    		RetreiveData();
    	}
	}

	/**
	 * Customized gesture detector
	 */
	class CircularsGestureDetector extends GestureDetector.SimpleOnGestureListener 
	{
		@Override
		public boolean onDown(MotionEvent e) 
		{
			//Required for onFling to be called
			return true;
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
		{    			
			if ((e1 != null ) && (e2 != null))
			{
				// Positive when the finger moved up: going from Y 500 to Y 300 gives 200, and if
				// that beats the minimum distance, the host scrolls down.
				float  scrollDiff = e1.getY() - e2.getY();
				if (-1F * scrollDiff > SU.GALLERY_SWIPE_MIN_DISTANCE)
				{
					// drag downwards
					 mCallback.scrollUp();
				}
				else if(scrollDiff > SU.GALLERY_SWIPE_MIN_DISTANCE) 
				{
					// drag upwards
					mCallback.scrollDown();	
					enableFling = false;
				}
			}
			// The event is never consumed, so the touch listener that passes it on also returns
			// false.
			return false;
		}
	}
	
	@Override
	public void UpdateScrolledLayout(final int ScrollPosition) 
	{
		try
		{
			RelativeLayout loadingRL = (RelativeLayout)rl.findViewById(R.id.loadingRelativeLayout );
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)loadingRL.getLayoutParams();
			// The loading panel is centred in its parent while the host is scrolled down; a value
			// of 0 removes the rule when it is scrolled up.
			params.addRule(RelativeLayout.CENTER_IN_PARENT,  (ScrollPosition == IOnScrollEvents.SCROLL_UP ? 0 : 1 ));
	   		View draggableLinearLayout = rl.findViewById(R.id.draggableLinearLayout);
	   		draggableLinearLayout.setVisibility((((CircularsListLeft.size() == 0) && (CircularsListRight.size() == 0) && (ScrollPosition == IOnScrollEvents.SCROLL_DOWN) ? View.VISIBLE : View.GONE )));
	      
	   		loadingRL.setLayoutParams(params);
	   		 
	   		//Re-enable flinging after a short delay
	   		Thread thread = new Thread(new Runnable() {
				// Each call starts its own thread, so quick repeated calls each set enableFling
				// again after their own second.
				public void run() {
		    		try {
		    			Thread.sleep(1000);
		    		} catch (InterruptedException e) {
		    			e.printStackTrace();
		    		}        			    		
		    		enableFling = true;
		    	}
		    });
	    	thread.start();
		}
		catch(Exception exp)
		{
			LogManager.Error(exp);
		}
	}		
	
	private class GetCircularsTask extends AsyncTask<String, Void, String> 
	{
		@Override
		protected String doInBackground(String... urls) 
		{
			String response = "";
			LogManager.Info("Start GetCircularOffers " + new Date());
			String reportedStoreIDs = "";
			JSONObject jObject = new JSONObject();		
			try
			{
				JSONObject jCircular = new JSONObject();
				// The body is sent as data holding userguid, lat, lon, radius, page_id,
				// filtered_stores and storesOnly.
				jCircular.put("userguid", SU.GetCurrentUser().getUserGUID());
				jCircular.put("lat", SU.GetLatitude());
				jCircular.put("lon", SU.GetLongitude());
				jCircular.put("radius", SU.GetStoreLocateRadius());	
				// The page number is advanced before the request is sent. PopulateList then
				// overwrites it with the PageID the server returns, or takes it back on no reply.
				jCircular.put("page_id", ++PageID);
				JSONArray jsonArray = new JSONArray();
				for (StoreInfo filterItem : FilterList)
				{
					if (filterItem.GetState())
					{
						jsonArray.put(filterItem.GetStoreID());
						// Builds the same space-separated format that InitializeFilters parses,
						// for example "12 40 ".
						reportedStoreIDs += Integer.toString(filterItem.GetStoreID()) + " ";
					} 				
				}	
				jCircular.put("filtered_stores", jsonArray);
				// storesOnly is true when no store is checked.
				jCircular.put("storesOnly", (jsonArray.length() == 0) );
				jObject.put("data", jCircular);
			}
			catch (JSONException e) 
			{
				e.printStackTrace();	
				LogManager.Error("GetCircularsTask", e);
			}

			// Only checked IDs are saved, so on the next start just those come back checked; with
			// none checked an empty string is stored and nothing is restored.
			SharedPreferences settings = rl.getContext().getSharedPreferences(FILTERS_PREF_NAME, Context.MODE_PRIVATE);

		      //---save the selected store IDs to preferences---
		      SharedPreferences.Editor editor = settings.edit();
		      editor.remove(FILTERS);
		      editor.putString(FILTERS, reportedStoreIDs);
		      editor.commit();
		      
		      //////////////////////////////////////
		      // Report a flurry event before updating the list of circulars
		      //////////////////////////////////////
			  Map<String, String> stringParams = new HashMap<String, String>();
				// An analytics event is logged for every request with the user, the checked stores
				// and the location.
				stringParams.put("userguid", SU.GetCurrentUser().getUserGUID());
				stringParams.put("storeids", reportedStoreIDs);
				stringParams.put("lon", Double.toString(SU.GetLongitude()));
				stringParams.put("lat", Double.toString(SU.GetLatitude()));
				FlurryAgent.logEvent("Reload_circulars", stringParams);
			
			// A null result from HTTPRequest reaches PopulateList, which treats it as a failed
			// page.
			response = EvvavanUtils.HTTPRequest(
							"GetCircularOffers",
							"http://tempuri.org/IEvvavanService/GetCircularOffers",
							jObject.toString());
			return response;
		}
		@Override
		protected void onPostExecute(String result) 
		{
			LogManager.Info("GetCircularsTask - " + result );
			// onPostExecute runs on the UI thread, so PopulateList can update views.
			PopulateList(result);
			LogManager.Info("End GetCircularOffers " + new Date());
		}
	}
}
