/*
 * Lets a ViewPager keep changing pages in code while swiping by touch is turned off with
 * setSwipe(false).
 */
package com.evvavan.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping by touch can be switched off with setSwipe(false).
 */
public class NonSwipeableViewPager extends ViewPager {
	private boolean swipe = true;

	public NonSwipeableViewPager(Context context) {
		super(context);
	}

	public NonSwipeableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipe(boolean swipe) {
		this.swipe = swipe;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With swipe false, neither override calls super and both return false, so the pager never
		// takes a drag and its pages still get their own touches.
		return swipe && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return swipe && super.onTouchEvent(ev);
	}
}
