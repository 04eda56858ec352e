/*
 * Paints one store marker on a Google map at a fixed coordinate: an optional resource icon, then
 * the ticker icon, then the store logo scaled into the ticker's interior. The constructors decode
 * or load the bitmaps once, and each draw reuses them. Only the screen position is recomputed,
 * from the map projection.
 */
package com.evvavan.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.evvavan.R;
import com.evvavan.data.Store;

public class StoreOverlay extends Overlay {

	private Bitmap MarkerBmp;
	private Bitmap LogoBmp;
	private Bitmap MarkerResourceBmp;
	private GeoPoint GPoint;
	private int MarkerIconResourceID;
	private Store MarkerStore;

	public StoreOverlay(MapView mapStoreView, Store basketStore) {
		this(mapStoreView, basketStore, -1);
	}

	public StoreOverlay(MapView mapView, Store basketStore,
			int markerIconResourceID) {
		super();
		MarkerStore = basketStore;
		// GeoPoint takes microdegrees, so latitude 12.5 becomes 12500000. The int cast truncates
		// any fraction toward zero.
		GPoint = new GeoPoint((int) (MarkerStore.getLat() * 1000000),
				(int) (MarkerStore.getLon() * 1000000));
		MarkerIconResourceID = markerIconResourceID;
		// -1 means no extra icon; any other id is decoded as a drawable resource.
		if (MarkerIconResourceID != -1)
			MarkerResourceBmp = BitmapFactory.decodeResource(mapView.getContext().getResources(), MarkerIconResourceID);
		else
			MarkerResourceBmp = null;

		MarkerBmp = BitmapFactory.decodeResource(mapView.getContext()
				.getResources(), R.drawable.map_store_ticker_icon);
		
		ImageLoader imageLoader = new ImageLoader(mapView.getContext());
		// If no logo bitmap comes back, draw paints only the icons.
		LogoBmp = imageLoader.GetBitmap(MarkerStore.getStoreImageLink());
	}
	
	public StoreOverlay(MapView mapView, double lat, double lon ) {
		super();
		GPoint = new GeoPoint((int) (lat * 1000000),
				(int) (lon * 1000000));
		MarkerIconResourceID = -1;
		// MarkerResourceBmp ends up null here, so draw paints only the ticker icon.
		if (MarkerIconResourceID != -1)
			MarkerResourceBmp = BitmapFactory.decodeResource(mapView.getContext().getResources(), MarkerIconResourceID);
		else
			MarkerResourceBmp = null;

		MarkerBmp = BitmapFactory.decodeResource(mapView.getContext()
				.getResources(), R.drawable.map_store_ticker_icon);
		
		ImageLoader imageLoader = new ImageLoader(mapView.getContext());
		// No store is set here, so there is no logo to load
		LogoBmp = MarkerStore != null ? imageLoader.GetBitmap(MarkerStore.getStoreImageLink()) : null;
	}

	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
			long when) {
		// The shadow flag is passed on as false and never checked, so the markers are painted on
		// every call.
		super.draw(canvas, mapView, false);
		Point screenPts = new Point();
		// The position is recomputed on each call, so the marker stays on its coordinate as the
		// map pans or zooms.
		mapView.getProjection().toPixels(GPoint, screenPts);
		// Icons are anchored bottom-centre on the point, and the ticker sits 10 pixels lower than
		// the resource icon.
		if (MarkerResourceBmp != null)
			canvas.drawBitmap(MarkerResourceBmp,
					screenPts.x - MarkerResourceBmp.getWidth() / 2,
					screenPts.y - MarkerResourceBmp.getHeight(), null);
		if (MarkerBmp != null) {
			canvas.drawBitmap(MarkerBmp, screenPts.x - MarkerBmp.getWidth()
					/ 2, screenPts.y - MarkerBmp.getHeight() + 10, null);

			if (LogoBmp != null) {
				// For a 100x120 ticker at point (200,300), the ticker spans x 150..250 and y
				// 190..310, and the logo is stretched into x 170..230 and y 210..274.
				final Rect dstRect = new Rect(screenPts.x
						- MarkerBmp.getWidth() / 2 + 20, screenPts.y
						- MarkerBmp.getHeight() + 30, screenPts.x
						+ MarkerBmp.getWidth() / 2 - 20, screenPts.y - 26);
				canvas.drawBitmap(LogoBmp, null, dstRect, null);
			}
		}
		return true;
	}

	public Store GetOverlayStore() {
		return MarkerStore;
	}

}
