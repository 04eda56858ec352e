/*
 * A single no-argument callback asking the implementer to reload, with no result returned.
 */
package com.evvavan.util;

public interface IReloadEvent {
	void Reload();
}
