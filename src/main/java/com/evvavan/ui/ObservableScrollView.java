/*
 * Forwards each scroll offset change and each touch event to one optional listener, set by
 * setScrollViewListener, while the ScrollView scrolls as usual.
 */
package com.evvavan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scroll changes and touches to a ScrollViewListener.
 */
public class ObservableScrollView extends ScrollView {
	private ScrollViewListener scrollViewListener = null;

	public ObservableScrollView(Context context) {
		super(context);
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		// super runs first, so getScrollY() already reports the new offset when the listener is
		// called.
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null)
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The listener sees every touch before the ScrollView acts on it; its result is ignored
		// and super alone decides the return value.
		if (scrollViewListener != null)
			scrollViewListener.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}
}
