/*
 * A single no-argument callback that signals a location update and passes no data.
 */
package com.evvavan.util;

public interface ILocationEvent {
	void LocationUpdated();
}
