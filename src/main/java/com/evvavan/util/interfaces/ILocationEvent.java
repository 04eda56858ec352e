/*
 * The same single no-argument location callback as the com.evvavan.util type, but a separate,
 * non-interchangeable type.
 */
package com.evvavan.util.interfaces;

public interface ILocationEvent {
	void LocationUpdated();
}
