package com.cylazo.mobireader.location;

import android.location.Location;

import com.google.android.maps.GeoPoint;

/**
 * Distance and bearing between two GeoPoints, on the WGS84 ellipsoid.
 */
public class GeoUtils {

	/**
	 * Returns the distance in kilometres. A point outside -90..90 / -180..180 (a card address
	 * that was never geocoded) gives positive infinity, so it is never within a radius.
	 */
	public static double distanceKm(GeoPoint from, GeoPoint to) {
		if (!isValid(from) || !isValid(to)) {
			return Double.POSITIVE_INFINITY;
		}
		float[] results = new float[1];
		Location.distanceBetween(from.getLatitudeE6() / 1E6, from.getLongitudeE6() / 1E6,
				to.getLatitudeE6() / 1E6, to.getLongitudeE6() / 1E6, results);
		return results[0] / 1000.0;
	}

	/**
	 * Returns the direction of "to" seen from "from" in the degrees the AR views read: the initial
	 * compass bearing counted anticlockwise, in 0..360. North gives 0, east 270, south 180 and west
	 * 90. ArActivity's heading is the camera's heading + 180 (it remaps the rotation to the
	 * screen's outward normal); with the renderer placing the item at (sin, cos) of this value +
	 * 180 and the radar at (sin, cos) of heading + this value, the place the camera faces is drawn
	 * straight ahead.
	 */
	public static double bearing(GeoPoint from, GeoPoint to) {
		float[] results = new float[2];
		Location.distanceBetween(from.getLatitudeE6() / 1E6, from.getLongitudeE6() / 1E6,
				to.getLatitudeE6() / 1E6, to.getLongitudeE6() / 1E6, results);
		return (720.0 - results[1]) % 360.0;
	}

	private static boolean isValid(GeoPoint p) {
		return Math.abs(p.getLatitudeE6()) <= 90000000 && Math.abs(p.getLongitudeE6()) <= 180000000;
	}
}
