// Stand-in for the Google Maps add-on's map view. It draws no tiles, only a plain background, but
// its projection is the add-on's Web Mercator arithmetic from centre and zoom (256 pixels for the
// world at zoom 0), it draws its overlays in order (shadow pass first), pans when dragged, and hands
// touches on to its overlays as the add-on does: onTouchEvent to each, a tap as onTap(GeoPoint).
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

/**
 * The add-on's MapView is a ViewGroup that can hold child views; this one is a plain View.
 */
public class MapView extends View {
	private static final double EQUATOR_METERS = 40075016.686;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new MercatorProjection();
	private ZoomControls zoomControls;
	private boolean satellite;
	private float downX, downY, lastX, lastY;
	private boolean dragged;
	int zoom = 15;
	GeoPoint center = new GeoPoint(0, 0);

	/**
	 * The add-on's constructor throws if the layout gives no apiKey or if the context is not a
	 * MapActivity; this one takes any context and attributes.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getLatitudeSpan() {
		return projection.fromPixels(0, 0).getLatitudeE6() - projection.fromPixels(0, getHeight()).getLatitudeE6();
	}

	public int getLongitudeSpan() {
		return (int) (360e6 * getWidth() / worldPixels());
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public void displayZoomControls(boolean takeFocus) {
		getZoomControls();
		zoomControls.show();
	}

	public void setBuiltInZoomControls(boolean on) {
		getZoomControls().setVisibility(on ? View.VISIBLE : View.GONE);
	}

	public View getZoomControls() {
		if (zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
			zoomControls.setOnZoomInClickListener(v -> controller.setZoom(zoom + 1));
			zoomControls.setOnZoomOutClickListener(v -> controller.setZoom(zoom - 1));
		}
		return zoomControls;
	}

	private double worldPixels() {
		return 256.0 * (1L << zoom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(60, 80, 60) : Color.rgb(235, 230, 220));
		long when = getDrawingTime();
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, true, when);
		}
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false, when);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(ev, this)) return true;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = lastY = ev.getY();
			dragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			dragged |= Math.hypot(ev.getX() - downX, ev.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (dragged) {
				center = projection.fromPixels(getWidth() / 2 - (int) (ev.getX() - lastX), getHeight() / 2 - (int) (ev.getY() - lastY));
				lastX = ev.getX();
				lastY = ev.getY();
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!dragged) {
				GeoPoint p = projection.fromPixels((int) ev.getX(), (int) ev.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(p, this)) break;
				}
				invalidate();
			}
			break;
		}
		return true;
	}

	private class MercatorProjection implements Projection {
		private double x(GeoPoint p) {
			return (p.getLongitudeE6() / 1e6 + 180) / 360 * worldPixels();
		}

		private double y(GeoPoint p) {
			double lat = Math.toRadians(p.getLatitudeE6() / 1e6);
			return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldPixels();
		}

		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) out = new Point();
			out.set((int) Math.round(x(in) - x(center) + getWidth() / 2.0), (int) Math.round(y(in) - y(center) + getHeight() / 2.0));
			return out;
		}

		@Override
		public GeoPoint fromPixels(int px, int py) {
			double x = x(center) + px - getWidth() / 2.0;
			double y = y(center) + py - getHeight() / 2.0;
			double lon = x / worldPixels() * 360 - 180;
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldPixels()))));
			return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
		}

		@Override
		public float metersToEquatorPixels(float meters) {
			return (float) (meters / (EQUATOR_METERS / worldPixels()));
		}
	}
}
