// Stand-in for com.google.android.maps.Overlay (Google Maps add-on, not served by any registry).
package com.google.android.maps;

import android.graphics.Canvas;

/** Something drawn over a MapView, in the order of MapView.getOverlays(), that may take taps. */
public abstract class Overlay {

	/** Draws this overlay; MapView calls it once per frame with shadow false. */
	public abstract void draw(Canvas canvas, MapView mapView, boolean shadow);

	/** A tap at p; true if this overlay handled it. The last overlay in the list is asked first. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
