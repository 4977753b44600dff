// Stand-in for com.google.android.maps.OverlayItem (Google Maps add-on, not served by any registry).
package com.google.android.maps;

/** One marked point with a title and a snippet, as an ItemizedOverlay holds it. */
public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private final String snippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}
}
