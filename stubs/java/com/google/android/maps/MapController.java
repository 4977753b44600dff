// Stand-in for com.google.android.maps.MapController (Google Maps add-on, not served by any registry).
package com.google.android.maps;

/** Moves and zooms one MapView. The stand-in moves at once instead of animating. */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}

	/** Sets the zoom level, kept within 1..getMaxZoomLevel(), and returns the level set. */
	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}
}
