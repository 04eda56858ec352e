/*
 * Lets the user change item quantities by swiping across the rows of a list that holds every item
 * in the local item table. A GestureDetector on the list turns horizontal flings into calls:
 * onRTLFling adds one, and onLTRFling removes one but not below zero. Each plays a slide animation
 * on the row and refreshes the adapter. onCreate scales the swipe thresholds to the screen
 * density, and tapping a row does nothing.
 */
package com.evvavan.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ListView;

import com.evvavan.R;
import com.evvavan.adapters.EditListAdapter;
import com.evvavan.data.Item;
import com.evvavan.util.EvvavanUtils;
import com.evvavan.util.tracking.TrackedListActivity;

import java.util.ArrayList;

public class EditListActivity extends TrackedListActivity
{
	EvvavanUtils SU=null;
	EditListAdapter adapter;
	/**
	 * These swipe thresholds are in pixels, computed once in onCreate from the screen density.
	 */
	private int REL_SWIPE_MIN_DISTANCE;
	private int REL_SWIPE_MAX_OFF_PATH ;
	private int REL_SWIPE_THRESHOLD_VELOCITY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
		setContentView(R.layout.editlistlayout);
              
	    SU = EvvavanUtils.Instance(this);		
	    
	   	ArrayList<Item> ReceiptItemsList = SU.GetDataHelper().GetItemDBHelper().getAllItems();
	    //setting the Adapter
	    
	    adapter = new EditListAdapter(this, ReceiptItemsList);
	    
	    setListAdapter(adapter);	    
        
      //init the swipe constants according to the DPI
  	    DisplayMetrics dm = getResources().getDisplayMetrics();
  	  
  	    // Scaled from a 160 dpi baseline and rounded by adding 0.5: at 240 dpi the minimum
  	    // distance is 180 px, the maximum off-path is 375 px and the velocity is 300 px/s.
  	    REL_SWIPE_MIN_DISTANCE = (int)(120.0f * dm.densityDpi / 160.0f + 0.5);
  	    REL_SWIPE_MAX_OFF_PATH = (int)(250.0f * dm.densityDpi / 160.0f + 0.5);
  	    REL_SWIPE_THRESHOLD_VELOCITY = (int)(200.0f * dm.densityDpi / 160.0f + 0.5);
  	    
  	    // the gesture detection
  	    final GestureDetector gestureDetector = new GestureDetector(new MyGestureDetector());
  	    View.OnTouchListener gestureListener = new View.OnTouchListener() {
  	        public boolean onTouch(View v, MotionEvent event) {
  	            // The listener returns the detector's result, which is false for the flings and
  	            // taps handled here, so the list still scrolls and handles touches itself.
  	            return gestureDetector.onTouchEvent(event);
  	        }
  	    };
  	    getListView().setOnTouchListener(gestureListener);
	    
	    
	    
	    ImageButton homeButton = (ImageButton)findViewById(R.id.homeImageButton);
		homeButton.setOnClickListener(new View.OnClickListener()
		{        
	        public void onClick(View v)
	        {			
	            Intent intent = new Intent(EditListActivity.this, EvvavanActivity.class);
	            v.getContext().startActivity(intent);		           
	        }        
	   });
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
	            float velocityY) {
	        // A fling that drifts vertically by more than REL_SWIPE_MAX_OFF_PATH is ignored.
	        // Otherwise the horizontal distance and speed must both clear their thresholds.
	        if (Math.abs(e1.getY() - e2.getY()) > REL_SWIPE_MAX_OFF_PATH)
	            return false;
	        // right to left swipe
	        if(e1.getX() - e2.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
	           onRTLFling (e1);
	        }  else if (e2.getX() - e1.getX() > REL_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > REL_SWIPE_THRESHOLD_VELOCITY) {
	        	onLTRFling (e1);	           
	        }
	        return false;
	    }

	    @Override
	    public boolean onSingleTapUp(MotionEvent e) {
	        return false;
	    }
	}

	
	private void onLTRFling(MotionEvent e1)
	{
		// The row comes from where the fling started; pointToPosition gives -1 off any row, which
		// the range check rejects.
		int position = getListView().pointToPosition((int)e1.getX(), (int)e1.getY());
     	if(position>=0 && position <= adapter.getCount() - 1)
     	{
     		Object obj=adapter.getItem(position);
     		// Only rows whose object is exactly Item change; other rows still get the refresh
     		// below.
     		if (obj.getClass()==Item.class) 
     		{
     			Item item=(Item)obj;     			
     			// At quantity 0, a left-to-right swipe changes nothing and plays no animation.
     			if(item.getItemQuantity()>0)
     			{
     				item.setItemQuantity(item.getItemQuantity()-1);
     				if(item.getItemQuantity()<0) 
     					item.setItemQuantity(0);
     				//load left to right swipe animation  
     				Animation flingLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.fling_right);
     				// Child views count from the first visible row: with row 5 first on screen,
     				// position 7 is child 2.
     				getListView().getChildAt(position - getListView().getFirstVisiblePosition()).startAnimation(flingLeftAnimation);
     			}
     		}	
     		adapter.notifyDataSetChanged();
     	}
	}

	private void onRTLFling(MotionEvent e)
	{
		int position = getListView().pointToPosition((int)e.getX(), (int)e.getY());
		if(position>=0 && position <= adapter.getCount() - 1)
		{
			Object obj=adapter.getItem(position);
			if (obj.getClass()==Item.class) 
			{
				Item item=(Item)obj;
				// A negative quantity is reset before adding, so -3 becomes 1 after one swipe.
				if(item.getItemQuantity()<0) item.setItemQuantity(0);
				item.setItemQuantity(item.getItemQuantity()+1);
				//load right to left animation
				Animation flingRigthAnimation = AnimationUtils.loadAnimation(this, R.anim.fling_left);
				getListView().getChildAt(position - getListView().getFirstVisiblePosition()).startAnimation(flingRigthAnimation);

			}
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	}
}
