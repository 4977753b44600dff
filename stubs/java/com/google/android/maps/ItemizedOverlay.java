// Stand-in for com.google.android.maps.ItemizedOverlay (Google Maps add-on, not served by any registry).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay of marked items. A subclass answers size() and createItem(i) and calls populate()
 * whenever its items change; every item is drawn with the default marker at its point.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();
	private Item focus;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items again through size() and createItem(i); a focus no longer among them is dropped. */
	protected final void populate() {
		items.clear();
		int n = size();
		for (int i = 0; i < n; i++) {
			items.add(createItem(i));
		}
		if (focus != null && !items.contains(focus)) {
			focus = null;
		}
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	public Item getFocus() {
		return focus;
	}

	public void setFocus(Item item) {
		focus = item;
	}

	/** Sets the marker's bounds so that its bottom centre sits on the item's point. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	/** An item was tapped: it becomes the focus. Subclasses add their own reaction. */
	protected boolean onTap(int index) {
		setFocus(getItem(index));
		return true;
	}

	/** Finds the topmost item whose marker covers the tapped point and hands it to onTap(index). */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.toPixels(p, null);
		Point at = new Point();
		Rect bounds = defaultMarker.getBounds();
		for (int i = items.size() - 1; i >= 0; i--) {
			mapView.toPixels(items.get(i).getPoint(), at);
			if (bounds.contains(tap.x - at.x, tap.y - at.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) return;
		Point at = new Point();
		for (Item item : items) {
			mapView.toPixels(item.getPoint(), at);
			canvas.save();
			canvas.translate(at.x, at.y);
			defaultMarker.draw(canvas);
			canvas.restore();
		}
	}
}
