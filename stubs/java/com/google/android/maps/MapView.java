/*
 * Stand-in for the Google Maps add-on (com.google.android.maps, a renderer that is not rebuilt):
 * a view with a centre and a zoom level that draws its overlays over a plain background. No map
 * tiles are fetched or drawn.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * This extends View, not ViewGroup as the add-on's MapView does.
 */
public class MapView extends View {
	public static final int MIN_ZOOM = 1;
	public static final int MAX_ZOOM = 21;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoomLevel = 1;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() { return controller; }
	public List<Overlay> getOverlays() { return overlays; }
	public Projection getProjection() { return projection; }
	public GeoPoint getMapCenter() { return center; }
	public int getZoomLevel() { return zoomLevel; }

	int setZoom(int level) {
		zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		invalidate();
		return zoomLevel;
	}

	void setCenter(GeoPoint point) {
		center = point;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xD8));
		// Only the shadow-false pass runs here, while the add-on first draws every overlay with
		// shadow true and then again with false.
		for (Overlay overlay : overlays)
			overlay.draw(canvas, this, false, getDrawingTime());
	}
}
