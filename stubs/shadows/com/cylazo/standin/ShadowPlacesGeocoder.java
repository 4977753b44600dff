// Stand-in for the device's geocoding service behind android.location.Geocoder (a network backend a
// Robolectric run cannot reach): a Robolectric shadow that answers from the places the start or the
// test gives it. It replaces Robolectric's ShadowGeocoder, whose answers belong to one Geocoder
// object, because the app makes a new Geocoder for every lookup. Use it with
// @Config(shadows = ShadowPlacesGeocoder.class), reset() and addPlace(...).
package com.cylazo.standin;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class ShadowPlacesGeocoder {
	/** A reverse lookup names the places within this many metres of the point, nearest first. */
	public static final float REACH_METRES = 1000f;

	private static final List<Address> places = new CopyOnWriteArrayList<Address>();

	/**
	 * Makes a known place: its address lines (street first, the last line the most general) at a
	 * point. The same place given again is kept once.
	 */
	public static synchronized Address addPlace(double latitude, double longitude, String... lines) {
		Address place = new Address(Locale.getDefault());
		for (int i = 0; i < lines.length; i++) {
			place.setAddressLine(i, lines[i]);
		}
		place.setLatitude(latitude);
		place.setLongitude(longitude);
		for (Address known : places) {
			if (known.getLatitude() == latitude && known.getLongitude() == longitude && text(known).equals(text(place))) {
				return known;
			}
		}
		places.add(place);
		return place;
	}

	/** The address lines, one after another, each ended by a newline. */
	private static String text(Address place) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i <= place.getMaxAddressLineIndex(); i++) {
			text.append(place.getAddressLine(i)).append('\n');
		}
		return text.toString();
	}

	/** Forgets every place. Robolectric does not reset a test's own shadows, so a test calls this itself. */
	public static void reset() {
		places.clear();
	}

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	/** The places whose address text holds every word of the query (ignoring case), in the order added. */
	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) {
		String[] words = locationName.toLowerCase(Locale.ROOT).trim().split("[\\s,]+");
		List<Address> found = new ArrayList<Address>();
		for (Address place : places) {
			String text = text(place).toLowerCase(Locale.ROOT);
			boolean all = true;
			for (String word : words) {
				all &= text.contains(word);
			}
			if (all && found.size() < maxResults) {
				found.add(place);
			}
		}
		return found;
	}

	@Implementation
	protected void getFromLocationName(String locationName, int maxResults, Geocoder.GeocodeListener listener) {
		listener.onGeocode(getFromLocationName(locationName, maxResults));
	}

	@Implementation
	protected List<Address> getFromLocation(final double latitude, final double longitude, int maxResults) {
		List<Address> found = new ArrayList<Address>();
		for (Address place : places) {
			if (distance(place, latitude, longitude) <= REACH_METRES) {
				found.add(place);
			}
		}
		found.sort(Comparator.comparingDouble(place -> distance(place, latitude, longitude)));
		return found.size() > maxResults ? found.subList(0, maxResults) : found;
	}

	@Implementation
	protected void getFromLocation(double latitude, double longitude, int maxResults, Geocoder.GeocodeListener listener) {
		listener.onGeocode(getFromLocation(latitude, longitude, maxResults));
	}

	private static float distance(Address place, double latitude, double longitude) {
		float[] result = new float[1];
		Location.distanceBetween(latitude, longitude, place.getLatitude(), place.getLongitude(), result);
		return result[0];
	}
}
