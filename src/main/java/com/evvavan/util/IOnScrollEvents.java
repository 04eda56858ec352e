/*
 * Lets a caller drive a scrolling screen: reload its content, read or move its scroll position,
 * and toggle swiping. SCROLL_UP=0 and SCROLL_DOWN=1 name the directions.
 */
package com.evvavan.util;

public interface IOnScrollEvents 
{
	public static final int SCROLL_UP = 0;
	public static final int SCROLL_DOWN = 1;
	public void ReloadTickerData(final int receiptEventCode);
	public void ReloadCoupons();
	public int GetScrollPosition();
	void scrollUp();
	void scrollDown();
	public void setSwipe(boolean b);
}
