/*
 * Stand-in for the Google Maps add-on (com.google.android.maps, a renderer that is not rebuilt):
 * turns a GeoPoint into screen pixels with the Web Mercator projection about the map's centre.
 */
package com.google.android.maps;

import android.graphics.Point;

/**
 * This stub is a class that offers only toPixels, while the add-on's Projection is an interface
 * that also has fromPixels and metersToEquatorPixels.
 */
public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		double worldSize = 256.0 * Math.pow(2, mapView.getZoomLevel());
		GeoPoint centre = mapView.getMapCenter();
		out.x = (int) Math.round(worldX(in, worldSize) - worldX(centre, worldSize) + mapView.getWidth() / 2.0);
		out.y = (int) Math.round(worldY(in, worldSize) - worldY(centre, worldSize) + mapView.getHeight() / 2.0);
		return out;
	}

	private static double worldX(GeoPoint p, double worldSize) {
		return (p.getLongitudeE6() / 1E6 + 180.0) / 360.0 * worldSize;
	}

	private static double worldY(GeoPoint p, double worldSize) {
		double sinLat = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		return (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * worldSize;
	}
}
