package com.cylazo.mobireader.host;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the geocoding service behind android.location.Geocoder (a network backend on devices). Every
 * Geocoder made in the process answers from the places the start or a test gave with {@link #addPlace}: an address
 * text finds the places added under that text, best first; any other text finds nothing. Register it with
 * {@code @Config(shadows = HostGeocoder.class)}.
 */
@Implements(Geocoder.class)
public class HostGeocoder {
	private static final Map<String, List<Address>> sPlaces = new HashMap<String, List<Address>>();

	/** Makes the address text find a place at these coordinates (after any added before under the same text). */
	public static synchronized void addPlace(String text, double latitude, double longitude) {
		Address place = new Address(Locale.getDefault());
		place.setAddressLine(0, text);
		place.setLatitude(latitude);
		place.setLongitude(longitude);
		List<Address> places = sPlaces.get(text);
		if (places == null) {
			sPlaces.put(text, places = new ArrayList<Address>());
		}
		places.add(place);
	}

	@Resetter
	public static synchronized void reset() {
		sPlaces.clear();
	}

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected void getFromLocationName(String locationName, int maxResults, Geocoder.GeocodeListener listener) {
		List<Address> found = new ArrayList<Address>();
		synchronized (HostGeocoder.class) {
			List<Address> places = sPlaces.get(locationName);
			if (places != null) {
				found.addAll(places.subList(0, Math.min(maxResults, places.size())));
			}
		}
		listener.onGeocode(found);
	}
}
