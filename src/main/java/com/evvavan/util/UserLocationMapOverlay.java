/*
 * On each draw, the location held by the shared EvvavanUtils instance is projected to screen
 * pixels, and the given resource icon is painted with its bottom centre on that point.
 */
package com.evvavan.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Draws one marker at the user's location, read again from EvvavanUtils on every draw.
 */
public class UserLocationMapOverlay extends Overlay {

	private Bitmap MarkerResourceBmp;
	private int MarkerIconResourceID;
	/**
	 * Obtained once per overlay. Each draw reads the current location through it, so location
	 * changes appear on the next redraw.
	 */
	EvvavanUtils SU = EvvavanUtils.Instance();

	public UserLocationMapOverlay(MapView mapView, int markerIconResourceID) {
		super();
		MarkerIconResourceID = markerIconResourceID;
		MarkerResourceBmp = BitmapFactory.decodeResource(mapView.getContext()
				.getResources(), MarkerIconResourceID);

	}

	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
			long when) {
		super.draw(canvas, mapView, false);
		Point screenPts = new Point();
		mapView.getProjection().toPixels(SU.GetMyGeoPointLocation(), screenPts);
		// A resource that fails to decode leaves the bitmap null, and then nothing is painted.
		if (MarkerResourceBmp != null)
			canvas.drawBitmap(MarkerResourceBmp,
					screenPts.x - MarkerResourceBmp.getWidth() / 2,
					screenPts.y - MarkerResourceBmp.getHeight(), null);
		return true;
	}

}
