/*
 * Adds an on/off switch to ObservableScrollView's touch handling, while fullScroll and other
 * scrolls made in code still work.
 */
package com.evvavan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Scroll view whose touch scrolling can be switched off; fullScroll still moves it.
 */
public class LockableScrollView extends ObservableScrollView {
	private boolean scrollingEnabled = true;

	public LockableScrollView(Context context) {
		super(context);
	}

	public LockableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollingEnabled(boolean enabled) {
		scrollingEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When disabled, super is never called, so touches neither scroll the view nor reach the
		// ScrollViewListener, and returning false lets them pass on.
		return scrollingEnabled && super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return scrollingEnabled && super.onInterceptTouchEvent(ev);
	}
}
