// Stand-in for com.google.android.maps.MapView (Google Maps add-on, not served by any registry).
// It keeps the centre, zoom and overlays, pans on a drag, passes taps to the overlays and lays out
// its child views at their points; it draws no map tiles, only the overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private static final int MAX_ZOOM = 21;
	private static final double MAX_LATITUDE = 85.05112878;

	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = 1;
	private boolean satellite;
	private final int touchSlop;
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	/**
	 * The apiKey argument is ignored here: the real MapView needs a valid Maps API key before it
	 * loads any tiles, while this one has no tiles to load.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public int getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	/**
	 * Only the flag is stored and a redraw asked for; the real MapView switches to satellite
	 * imagery, but this one draws no imagery in either mode.
	 */
	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public boolean isSatellite() {
		return satellite;
	}

	void setCenter(GeoPoint point) {
		center = point;
		requestLayout();
		invalidate();
	}

	int setZoom(int level) {
		zoom = Math.max(1, Math.min(MAX_ZOOM, level));
		requestLayout();
		invalidate();
		return zoom;
	}

	// Web Mercator: the whole world is 256 * 2^zoom pixels wide at the current zoom.
	private double worldSize() {
		return 256.0 * (1L << zoom);
	}

	private static double mercatorX(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180.0) / 360.0;
	}

	private static double mercatorY(GeoPoint p) {
		double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, p.getLatitudeE6() / 1E6));
		double sin = Math.sin(Math.toRadians(lat));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	/** The view pixel of a point, the nearer copy across the date line. */
	Point toPixels(GeoPoint p, Point out) {
		double size = worldSize();
		double dx = (mercatorX(p) - mercatorX(center)) * size;
		dx -= size * Math.rint(dx / size);
		double dy = (mercatorY(p) - mercatorY(center)) * size;
		if (out == null) out = new Point();
		out.set((int) Math.round(getWidth() / 2.0 + dx), (int) Math.round(getHeight() / 2.0 + dy));
		return out;
	}

	/** The point under a view pixel. */
	GeoPoint fromPixels(int x, int y) {
		double size = worldSize();
		double mx = mercatorX(center) + (x - getWidth() / 2.0) / size;
		double my = mercatorY(center) + (y - getHeight() / 2.0) / size;
		mx -= Math.floor(mx);
		my = Math.max(0, Math.min(1, my));
		double lon = mx * 360.0 - 180.0;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				// The map follows the finger, so the new centre is the point now under the old middle
				// moved against the drag.
				setCenter(fromPixels(Math.round(getWidth() / 2f - (event.getX() - lastX)),
						Math.round(getHeight() / 2f - (event.getY() - lastY))));
				lastX = event.getX();
				lastY = event.getY();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				GeoPoint p = fromPixels(Math.round(event.getX()), Math.round(event.getY()));
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(p, this)) {
						invalidate();
						break;
					}
				}
				if (isClickable()) performClick();
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Each overlay is drawn only once, with shadow false; the real MapView first draws every
		// overlay with shadow true and then again with shadow false.
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point p = new Point();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			if (lp.point != null) {
				toPixels(lp.point, p);
			} else {
				p.set(0, 0);
			}
			int x = p.x, y = p.y;
			int horizontal = lp.alignment & LayoutParams.CENTER_HORIZONTAL_MASK;
			if (horizontal == LayoutParams.CENTER_HORIZONTAL) x -= w / 2;
			else if (horizontal == LayoutParams.RIGHT) x -= w;
			int vertical = lp.alignment & LayoutParams.CENTER_VERTICAL_MASK;
			if (vertical == LayoutParams.CENTER_VERTICAL) y -= h / 2;
			else if (vertical == LayoutParams.BOTTOM) y -= h;
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null,
				LayoutParams.TOP_LEFT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p.width, p.height, null, LayoutParams.TOP_LEFT);
	}

	/** Places a child view with the given alignment at a point of the map (top left if null). */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int LEFT = 0x03;
		public static final int RIGHT = 0x05;
		public static final int CENTER_HORIZONTAL = 0x01;
		public static final int TOP = 0x30;
		public static final int BOTTOM = 0x50;
		public static final int CENTER_VERTICAL = 0x10;
		public static final int CENTER = CENTER_HORIZONTAL | CENTER_VERTICAL;
		public static final int TOP_LEFT = TOP | LEFT;
		public static final int BOTTOM_CENTER = BOTTOM | CENTER_HORIZONTAL;
		static final int CENTER_HORIZONTAL_MASK = 0x07;
		static final int CENTER_VERTICAL_MASK = 0x70;

		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}
}
