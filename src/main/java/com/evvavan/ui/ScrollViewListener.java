/*
 * Callbacks for scroll offset changes with old and new positions, direction-based layout updates,
 * and touch events.
 */
package com.evvavan.ui;

import android.view.MotionEvent;

public interface ScrollViewListener {

	public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);

	public void UpdateScrolledLayout(int direction);
	
	public void onTouchEvent(MotionEvent event);
}
