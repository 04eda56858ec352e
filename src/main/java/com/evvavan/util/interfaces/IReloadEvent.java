/*
 * A single reload callback, separate from the com.evvavan.util type of the same name.
 */
package com.evvavan.util.interfaces;

public interface IReloadEvent {
	void Reload();
}
