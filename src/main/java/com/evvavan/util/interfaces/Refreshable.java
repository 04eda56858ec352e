/*
 * Something that refreshes itself and reports, as a long, when it last did so.
 */
package com.evvavan.util.interfaces;

public interface Refreshable {
    long getLastRefresh();
    void refresh();
}
