/*
 * A single command to scroll the implementer's content back to its top.
 */
package com.evvavan.util.interfaces;

public interface ScrollControl {
    void scrollToTop();
}
