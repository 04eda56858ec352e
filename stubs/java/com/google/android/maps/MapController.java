/*
 * Stand-in for the Google Maps add-on (com.google.android.maps, a renderer that is not rebuilt):
 * moves and zooms a MapView, without animation.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}

	public boolean zoomIn() {
		int before = mapView.getZoomLevel();
		return mapView.setZoom(before + 1) != before;
	}

	public boolean zoomOut() {
		int before = mapView.getZoomLevel();
		return mapView.setZoom(before - 1) != before;
	}

	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}
}
