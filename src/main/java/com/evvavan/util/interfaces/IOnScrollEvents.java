/*
 * Notifies a listener that scrolling has reached the top. It shares only its name with the
 * util-package type.
 */
package com.evvavan.util.interfaces;

public interface IOnScrollEvents 
{
	public void onScrollReachedTop();
}
