/*
 * Shows coupons in two side-by-side lists that move together, loading them a page at a time from a
 * web service. onCreateView inflates the layout and InitializeListViews wires the touch, scroll
 * and click listeners. Reaching the end of either list calls ReloadCoupons, which starts a
 * GetCouponsTask; its JSON reply goes to PopulateList, which stores unseen coupons in the local
 * database and spreads them over the two lists. DoNotReloadCoupons, raised by
 * SetLoadingAnimation(true) and lowered by SetLoadingAnimation(false), keeps a second request from
 * starting while one runs. The hosting activity must implement IOnScrollEvents, and its up or down
 * position decides whether touches move the host or act on the lists.
 */
package com.evvavan.fragments;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvavan.R;
import com.evvavan.activities.CouponActivity;
import com.evvavan.adapters.CouponsListAdapter;
import com.evvavan.data.Coupon;
import com.evvavan.ui.ObservableScrollView;
import com.evvavan.ui.ScrollViewListener;
import com.evvavan.util.IOnScrollEvents;
import com.evvavan.util.LogManager;
import com.evvavan.util.EvvavanUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponsFragment extends LocalActivityManagerFragment implements
		ScrollViewListener {

	ListView leftListView;
	ListView rightListView;

	ArrayList<Coupon> CouponsList;
	/**
	 * Backing lists handed to the two adapters; they are cleared in place rather than replaced so
	 * each adapter keeps showing the list it was given.
	 */
	ArrayList<Coupon> CouponsListLeft;
	ArrayList<Coupon> CouponsListRight;

	/**
	 * True while a page request is running or while the lists are being set up; ReloadCoupons does
	 * nothing while it is set.
	 */
	private boolean DoNotReloadCoupons;
	/**
	 * Latest page request, kept so RetreiveData can cancel it.
	 */
	private GetCouponsTask task;
	/**
	 * After InitializeListViews this is the screen width minus the four horizontal list margins,
	 * and each list is half of it; touch listeners use its half as the split between the lists.
	 */
	private int displayWidth;
	/**
	 * Last page number taken from the server, and the page count; ReloadCoupons stops asking once
	 * PageID reaches TotalPages.
	 */
	private int PageID;
	private int TotalPages;
	/**
	 * Whether a fling at the top of a list may scroll the host up; cleared when a touch, click or
	 * gesture scrolls the host down, and set again by onCreateView and one second after
	 * UpdateScrolledLayout.
	 */
	private boolean enableFling;
	
	LayoutInflater layoutInflater;
	
	private RelativeLayout rl;
	private IOnScrollEvents mCallback;

	EvvavanUtils SU = null;
	/**
	 * Added to the row top when the right list follows the left and subtracted the other way; at
	 * its starting value of 0 both lists line up row for row.
	 */
	int offset = 0;

	/**
	 * The list a touch was last mirrored from; only that list's item click opens a coupon, so a
	 * tap delivered to both lists acts once.
	 */
	View clickSource;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		layoutInflater = inflater;
		enableFling = true;
		
		SU = EvvavanUtils.Instance();
		DoNotReloadCoupons = false;
				
		rl = (RelativeLayout) inflater.inflate(R.layout.couponslayout,
				container, false);
		
		InitializeListViews();
		
		// add touch event to loading layout
		final GestureDetector couponsGestureDetector = new GestureDetector(new CouponsGestureDetector());
		View.OnTouchListener couponsGestureListener = new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		    	
		    	// While scrolled up, a touch only scrolls the host down; the gesture detector
		    	// does not see it.
		    	if (mCallback.GetScrollPosition() == IOnScrollEvents.SCROLL_UP) {
		    		mCallback.scrollDown(); 
		    		return false;
		    	}
		    	else
		    		return couponsGestureDetector.onTouchEvent(event);
		    }
		};
		
		View loadingRelativeLayout = rl.findViewById(R.id.loadingRelativeLayout);
		loadingRelativeLayout.setOnTouchListener(couponsGestureListener);
		
		View draggableLinearLayout = rl.findViewById(R.id.draggableLinearLayout);
		draggableLinearLayout.setOnTouchListener(couponsGestureListener);
		
		return rl;
	}
	
	private void InitializeListViews(){
		
		// Loads stay blocked while the lists and listeners are set up, and are allowed again at
		// the end of this method.
		DoNotReloadCoupons = true;
		CouponsList = new ArrayList<Coupon>();
		CouponsListLeft = new ArrayList<Coupon>();
		CouponsListRight = new ArrayList<Coupon>();
				
		leftListView = (ListView)rl.findViewById(R.id.leftListView);
		rightListView = (ListView)rl.findViewById(R.id.rightListView);
		
		// Each list gets its own adapter over its half of the coupons.
		CouponsListAdapter leftadapter = new CouponsListAdapter(this, layoutInflater, CouponsListLeft);		
		leftListView.setAdapter(leftadapter);	

		CouponsListAdapter rightadapter = new CouponsListAdapter(this, layoutInflater, CouponsListRight);		
		rightListView.setAdapter(rightadapter);

		
		leftListView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// A touch on the left list is copied to the right list so both receive the same
				// gesture. The copied event reaches the right list's listener with the same raw X,
				// fails its "> half" test there, and so is not sent back, which stops the two
				// listeners from bouncing it forever.
				if (event.getRawX() <= displayWidth/2) {
					rightListView.dispatchTouchEvent(event);
					clickSource = leftListView;
				}
				
				// Any touch on a list while the host is scrolled up pulls the host down and blocks
				// fling-to-scroll-up until UpdateScrolledLayout sets it again.
				if (mCallback.GetScrollPosition() == IOnScrollEvents.SCROLL_UP) {
					mCallback.scrollDown();
					enableFling = false;
				}
				
				// Returning false leaves normal list scrolling and clicking in place.
				return false;
			}
		});
		
		rightListView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Mirror of the left list's rule: touches right of the split are copied to the
				// left list, and the copy is not sent back because its X fails the left list's "<=
				// half" test.
				if (event.getRawX() > displayWidth/2) {
					leftListView.dispatchTouchEvent(event);
					clickSource = rightListView;
				}
				
				if (mCallback.GetScrollPosition() == IOnScrollEvents.SCROLL_UP) {
					mCallback.scrollDown();
					enableFling = false;
				}
					
				
				return false;
			}
		});
				
		leftListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScroll(AbsListView view, 	int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			     if (rightListView != null && view.getChildCount() > 0) {
			    	View c = view.getChildAt(0);
			    	
				    // Places the right list at the same first row and the same pixel offset as the
				    // left, so the two columns scroll as one.
				    rightListView.setSelectionFromTop(firstVisibleItem, c.getTop()+offset);
			     }

			     // The last row is visible when first plus visible count equals the total, e.g.
			     // rows 10 to 14 of 15 give 10 + 5 = 15, so the next page is asked for; an empty
			     // list gives 0 + 0 = 0 and asks too, and DoNotReloadCoupons stops repeat requests
			     // while one runs.
			     int lastItem = firstVisibleItem + visibleItemCount;
					if(lastItem == totalItemCount) {
						ReloadCoupons();
					}
							     
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The adapter is told whether the list is moving; on coming to rest it is told to
				// redraw its rows.
				if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                {
					((CouponsListAdapter)leftListView.getAdapter()).isScrolling = true;
              	
                }
                else
                {
                	((CouponsListAdapter)leftListView.getAdapter()).isScrolling = false;
                	((CouponsListAdapter)leftListView.getAdapter()).notifyDataSetChanged();
                }
				
				
				// A fling while the first visible row sits flush with the list's top edge scrolls
				// the host up, unless a recent scroll down has cleared enableFling.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING && enableFling) {
					if (leftListView.getChildCount() > 0) {
						View c = leftListView.getChildAt(0);
						if (c.getTop() == 0) mCallback.scrollUp();
					}	
				}
			}
		});
		
		rightListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScroll(AbsListView view, 	int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			     if (leftListView != null && view.getChildCount() > 0) {
			    	View c = view.getChildAt(0);
			    	
			    	// Same as in the left list's listener, with the offset taken off instead of
			    	// added.
			    	leftListView.setSelectionFromTop(firstVisibleItem, c.getTop() - offset);
			     }
		     
				int lastItem = firstVisibleItem + visibleItemCount;
				if(lastItem == totalItemCount) {
					ReloadCoupons();
				}

			     
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                {
					((CouponsListAdapter)rightListView.getAdapter()).isScrolling = true;
              	
                }
                else
                {
                	((CouponsListAdapter)rightListView.getAdapter()).isScrolling = false;
                	((CouponsListAdapter)rightListView.getAdapter()).notifyDataSetChanged();
                }
				
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING && enableFling) {
					if (rightListView.getChildCount() > 0) {
						View c = rightListView.getChildAt(0);
						if (c.getTop() == 0) mCallback.scrollUp();
					}	
				}
			}
		});
		
		leftListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
		    public void onItemClick(AdapterView<?> parent, View view,
		            int position, long id) {
		        
		        // Both lists receive the mirrored tap, so both may report a click; only the list
		        // the touch came from acts on it.
		        if (parent==clickSource) {
		        	
		        	// While the host is scrolled up the tap only pulls it down and does not open
		        	// the coupon.
		        	if (mCallback.GetScrollPosition() == IOnScrollEvents.SCROLL_UP) {
		        		mCallback.scrollDown(); 
		        		enableFling = false;
		        	}
		        	else {
		        		
			        	// The row view's tag holds its Coupon; only its ID is passed, inside a
			        	// bundle stored under "coupon".
			        	Coupon coupon = (Coupon)view.getTag();         	
			        		
			        	Intent intent = new Intent(getActivity(),CouponActivity.class);
			        	
			        	Bundle bundle = new Bundle();
			        	bundle.putInt("couponID", coupon.GetID());
			        	intent.putExtra("coupon", bundle);
			        	
			        	// Started through the activity with request code 0, so the result goes to
			        	// the activity rather than to this fragment.
			        	getActivity().startActivityForResult(intent, 0);
		        	}
		        	
		        } 
		        
		    }
		});
		
		rightListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
		    public void onItemClick(AdapterView<?> parent, View view,
		            int position, long id) {
		        
		        if (parent==clickSource) {
		        	
		        	if (mCallback.GetScrollPosition() == IOnScrollEvents.SCROLL_UP) {
		        		mCallback.scrollDown(); 
		        		enableFling = false;
		        	    	}
		        	else {
		        		Coupon coupon = (Coupon)view.getTag();         	
		        		
		        		Intent intent = new Intent(getActivity(),CouponActivity.class);
		        		
		        		Bundle bundle = new Bundle();
		        		bundle.putInt("couponID", coupon.GetID());
		        		intent.putExtra("coupon", bundle);
		        		getActivity().startActivityForResult(intent, 0);
		        	}
		        	
		        } 
		        
		    }
		});
		
		// Width math, e.g. a 1080 pixel display with each of the four margins at 10 gives 1040, so
		// each list is 520 wide and touches split at raw X 520.
		Display display = getActivity().getWindowManager().getDefaultDisplay();		
		displayWidth = display.getWidth();  // deprecated
		ViewGroup.LayoutParams leftListViewParams = leftListView.getLayoutParams();	
		ViewGroup.LayoutParams rightListViewParams = rightListView.getLayoutParams();
					
		displayWidth = displayWidth - ((RelativeLayout.LayoutParams)leftListViewParams).rightMargin 
				                    - ((RelativeLayout.LayoutParams)leftListViewParams).leftMargin 
				                    - ((RelativeLayout.LayoutParams)rightListViewParams).rightMargin
				                    - ((RelativeLayout.LayoutParams)rightListViewParams).leftMargin ;
		
		leftListViewParams.width = displayWidth/2;
		rightListViewParams.width = displayWidth/2;

		leftListView.setLayoutParams(leftListViewParams);
		rightListView.setLayoutParams(rightListViewParams);
		
		DoNotReloadCoupons = false;
	}
	
	/**
	 * Starts over from the first page: clears both columns, PageID, TotalPages and the stored
	 * coupons, then asks for page one.
	 */
	public void RetreiveData() {
		
		CouponsList = new ArrayList<Coupon>();
		PageID = 0;
		TotalPages = 0;
		
		
		if (CouponsListRight == null)
			CouponsListRight = new ArrayList<Coupon>();
		else
			CouponsListRight.clear();
		
		if (CouponsListLeft == null)
			CouponsListLeft = new ArrayList<Coupon>();
		else 
			CouponsListLeft.clear();
		
		
				
		((CouponsListAdapter) leftListView.getAdapter()).notifyDataSetChanged();
		((CouponsListAdapter) rightListView.getAdapter()).notifyDataSetChanged();
		SU.GetDataHelper().GetCouponsDBHelper().ClearCoupons();
		// A page still loading belongs to the cleared data: its reply is dropped and the first
		// page is asked for now.
		if (task != null)
			task.cancel(false);
		DoNotReloadCoupons = false;
		ReloadCoupons();
	}
	
	public void ReloadCoupons() {
		if (DoNotReloadCoupons == false) {
			// With PageID above 0 and not below TotalPages, every page is in, e.g. PageID 3 of 3,
			// so only the spinner is stopped; PageID 0 always sends a request.
			if ((PageID > 0) && (PageID >= TotalPages)) {
				SetLoadingAnimation(false);
			}
			else {
				SetLoadingAnimation(true);		
				task = new GetCouponsTask();
				task.execute(new String[] { "" });			
			}
		}		
	}
	
	
	/**
	 * Runs on the UI thread with the raw reply. PageID and TotalPages are replaced by the server's
	 * values, and the spinner is always stopped at the end, whether parsing worked or not.
	 */
	protected void PopulateList(String jSonData) {
		
		// The task can finish after the fragment is detached, when its resources are gone.
		if (getActivity() == null)
			return;
		
		// A null reply stops the spinner and takes back the page the request raised, so that
		// page is asked for again.
		if (jSonData == null) {
			PageID--;
			SetLoadingAnimation(false);
			return;
		}

		JSONArray Coupons;

		try {
			JSONObject json = new JSONObject(jSonData);
			JSONObject QueryResult = json.getJSONObject("data").getJSONObject("query_result");
						
			PageID = QueryResult.getInt("PageID");
			TotalPages = QueryResult.getInt("TotalPages");
					
			
			Coupons = QueryResult.getJSONArray("Coupons");
							
			if (Coupons != null) {
				// Walks the array from last to first and adds each coupon to the shorter column,
				// or to the right one on a tie. From empty columns with three coupons, the last
				// goes right, the middle left and the first right, so the right column is never
				// shorter than the left.
				for (int index = Coupons.length()-1; index >=0; index--) {
					JSONObject CouponJSON = Coupons.getJSONObject(index);
					if(CouponJSON != null) {
						Coupon c = new Coupon(CouponJSON);
						
						// A coupon is written to the database only if its ID is not there yet, but
						// it is shown in the lists either way.
						Coupon storedCoupon = SU.GetDataHelper().GetCouponsDBHelper().GetCoupon(c.GetID());
						
						if (storedCoupon == null)
							SU.GetDataHelper().GetCouponsDBHelper().AddCoupon(c);
						
						if (CouponsListLeft.size() < CouponsListRight.size()) {
							CouponsListLeft.add(c);
						} else {
							CouponsListRight.add(c);
						}
					}
				}
			}
			((CouponsListAdapter) leftListView.getAdapter()).notifyDataSetChanged();
			((CouponsListAdapter) rightListView.getAdapter()).notifyDataSetChanged();

		} 
		catch (JSONException e) {
			LogManager.Error("PopulateList",e);
			SetLoadingAnimation(false);
		} 
		catch (Exception e) {
			LogManager.Error("PopulateList",e);
			SetLoadingAnimation(false);
		}

		// clear loading message
		SetLoadingAnimation(false);
		
	}
	
	/**
	 * Builds the request from the current user, location and radius, posts it off the UI thread,
	 * and passes whatever string comes back, null included, to PopulateList.
	 */
	private class GetCouponsTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... params) {

			LogManager.Info("Start GetCouponOffers " + new Date());
			
			JSONObject jObject = new JSONObject();
			try{
				JSONObject json = new JSONObject();
				json.put("userguid", SU.GetCurrentUser().getUserGUID());
				json.put("lat", SU.GetLatitude());
				json.put("lon", SU.GetLongitude());
				json.put("radius", SU.GetStoreLocateRadius());
				// Asks for the page after the current one. PopulateList then replaces PageID and
				// TotalPages with the values the server returns, or takes PageID back on no reply.
				json.put("page_id", ++PageID);
	
				jObject.put("data", json);
			}
			catch (JSONException e) {
				// On a JSON error the request body may be incomplete, but it is still sent.
				e.printStackTrace();
				LogManager.Error("GetCouponsTask", e);
			}
	
			// Sends the body to the service's GetCouponOffers operation; the returned string, or
			// null, is the result handed to onPostExecute.
			return EvvavanUtils.HTTPRequest("GetCouponOffers","http://tempuri.org/IEvvavanService/GetCouponOffers", jObject.toString());
		}
	
		@Override
		protected void onPostExecute(String result) {
			
			LogManager.Info("GetCouponsTask - " + result);
			PopulateList(result);			
			LogManager.Info("End GetCouponOffers "  + new Date());
		}
	}
	
	/**
	 * True shows the spinning loading area and blocks further loads; false stops the spinner,
	 * allows loads, switches the text to the no-coupons message, and keeps the loading area
	 * visible only while both columns are empty, so it then serves as the empty-list notice.
	 */
	private void SetLoadingAnimation(boolean start) {
		DoNotReloadCoupons = start;
		
		RelativeLayout loadingRelativeLayout = (RelativeLayout) rl.findViewById(R.id.loadingRelativeLayout);
		ImageView imageViewLoadingIcon = (ImageView) rl.findViewById(R.id.imageViewLoadingIcon);
		View draggableLinearLayout = rl.findViewById(R.id.draggableLinearLayout);
		
		if (start) {
			Animation rotate_continously = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_continously);
			imageViewLoadingIcon.startAnimation(rotate_continously);
	
			// show the loading title
			TextView imageViewLoadingTitle = (TextView) rl
					.findViewById(R.id.imageViewLoadingTitle);
			imageViewLoadingTitle.setText(getResources().getString(
					R.string.loading_coupons));
	
			loadingRelativeLayout.setVisibility(View.VISIBLE);
			imageViewLoadingIcon.setVisibility(View.VISIBLE);
						
			// The draggable area shows only while the host is scrolled down.
			draggableLinearLayout.setVisibility( (mCallback.GetScrollPosition() == IOnScrollEvents.SCROLL_DOWN)?View.VISIBLE:View.GONE);
						

		} else {
			
			TextView imageViewLoadingTitle = (TextView) rl.findViewById(R.id.imageViewLoadingTitle);
			imageViewLoadingTitle.setText(getResources().getString(R.string.noCoupons));
	
			imageViewLoadingIcon.clearAnimation();
	
			// display error icons if list is empty , otherwise hide them
			if (CouponsListLeft.size() > 0 || CouponsListRight.size() > 0) {
				loadingRelativeLayout.setVisibility(View.INVISIBLE);
				
			}
			else {
				loadingRelativeLayout.setVisibility(View.VISIBLE);
								
			}
			
			// After loading, the draggable area shows only if there are no coupons and the host is
			// scrolled down.
			draggableLinearLayout.setVisibility( (CouponsListLeft.size() == 0 && CouponsListRight.size() == 0 && mCallback.GetScrollPosition() == IOnScrollEvents.SCROLL_DOWN)?View.VISIBLE:View.GONE);
			imageViewLoadingIcon.setVisibility(View.GONE);
			imageViewLoadingIcon.clearAnimation();
	
		}		
		
	}
	


	/**
	 * Turns vertical swipes on the loading and draggable areas into host scrolls.
	 */
	class CouponsGestureDetector extends GestureDetector.SimpleOnGestureListener {
		
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true on down lets the detector keep following the gesture, which onFling
			// needs.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			
			if (e1 == null || e2 == null) return false;
			
			// Positive when the finger moved up. A start at y 500 and end at y 200 give 300: if
			// that is over GALLERY_SWIPE_MIN_DISTANCE the host scrolls down and fling-to-scroll-up
			// is turned off. A downward swipe of the same length scrolls the host up.
			float scrollDiff = e1.getY() - e2.getY();
						
			if (-1*scrollDiff > SU.GALLERY_SWIPE_MIN_DISTANCE) {
				mCallback.scrollUp();
			} else if (scrollDiff > SU.GALLERY_SWIPE_MIN_DISTANCE) {
				mCallback.scrollDown();
				enableFling = false;
			}
			
		    return false;
		}
	}

	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y,
			int oldx, int oldy) {
		// The gap between the bottom of the last child and the bottom of the visible area; e.g.
		// child bottom 2000, view height 800 and scrollY 1200 give 0, so the end is reached and a
		// page is asked for.
		View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
		int diff = (view.getBottom() - (scrollView.getHeight() + scrollView
				.getScrollY()));

		if (diff <= 0) {
			ReloadCoupons();
		}
	}

	@Override
	public void onTouchEvent(MotionEvent ev) {
		// A finger lifted anywhere reported here scrolls the host up.
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			mCallback.scrollUp();
		}
	}


	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
        	
            // Every listener calls mCallback without a null check, so the host activity must
            // implement IOnScrollEvents; any other activity makes attaching fail with a
            // ClassCastException naming it.
            mCallback = (IOnScrollEvents) activity;
            
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
        
    }
	
	
	/**
	 * Reads the coupon by ID from the local database and shows a sent message with its title, ID
	 * and the current user's email. The message fades in and out and is hidden when the animation
	 * ends.
	 */
	public void SendCouponMessage(int couponID) {
		Coupon sentCoupon = SU.GetDataHelper().GetCouponsDBHelper().GetCoupon(couponID);
		
		TextView messageTextView = (TextView)rl.findViewById(R.id.messageTextView);
		messageTextView.setText(sentCoupon.GetTitle() + " coupon #" + sentCoupon.GetID() + " has been successfully sent to " + SU.GetCurrentUser().getEmail());
		
		RelativeLayout messageRelativeLayout = (RelativeLayout) rl.findViewById(R.id.messageRelativeLayout);

		Animation fade_in_out = AnimationUtils.loadAnimation(getActivity(),R.anim.fade_in_out);

		messageRelativeLayout.startAnimation(fade_in_out);
		messageRelativeLayout.setVisibility(RelativeLayout.VISIBLE);
		fade_in_out.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				RelativeLayout messageRelativeLayout = (RelativeLayout) rl
						.findViewById(R.id.messageRelativeLayout);
				messageRelativeLayout.setVisibility(RelativeLayout.GONE);

			}
		});
	}

	/**
	 * Recentres the loading area and shows the draggable area to match the host's new scroll
	 * position. Errors are logged, not thrown.
	 */
	@Override
	public void UpdateScrolledLayout(int ScrollPosition) {
		try {
			RelativeLayout loadingRelativeLayout = (RelativeLayout) rl.findViewById(R.id.loadingRelativeLayout);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) loadingRelativeLayout.getLayoutParams();
			// A subject of 0 removes the rule, so the loading area is centred only when the host
			// is not scrolled up.
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, ScrollPosition==IOnScrollEvents.SCROLL_UP?0:1);
			
			View draggableLinearLayout = rl.findViewById(R.id.draggableLinearLayout);
			draggableLinearLayout.setVisibility( (CouponsListLeft.size() == 0 && CouponsListRight.size() == 0 && ScrollPosition == IOnScrollEvents.SCROLL_DOWN)?View.VISIBLE:View.GONE);
			
			loadingRelativeLayout.setLayoutParams(layoutParams);
			
			// enableFling stays as it is for about one second after the layout change and is then
			// set to true from a background thread, so a fling during that second, while it is
			// false, does not scroll the host up.
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					enableFling = true;
				}
			}).start();		
		}
		catch(Exception e) {
			LogManager.Error(e);
		}

	}
}
