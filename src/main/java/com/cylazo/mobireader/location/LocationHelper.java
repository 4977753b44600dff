package com.cylazo.mobireader.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Geocoder lookups in the default locale, made on the caller's (worker) thread. Both may return
 * an empty list when nothing matches.
 */
public class LocationHelper {

	/** Several matches are offered in the map's chooser, so up to this many are asked for. */
	private static final int MAX_RESULTS = 5;
	private static final int TIMEOUT_SECONDS = 30;

	/**
	 * Finds the places matching an address text, best match first.
	 */
	public static List<Address> getLocationByString(Context context, String address) throws IOException {
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			return geocoder.getFromLocationName(address, MAX_RESULTS);
		}
		// From Android 13 the lookup answers a listener; this waits for the answer.
		final CompletableFuture<List<Address>> answer = new CompletableFuture<List<Address>>();
		geocoder.getFromLocationName(address, MAX_RESULTS, new Geocoder.GeocodeListener() {
			@Override
			public void onGeocode(List<Address> addresses) {
				answer.complete(addresses);
			}

			@Override
			public void onError(String errorMessage) {
				answer.completeExceptionally(new IOException(errorMessage));
			}
		});
		try {
			return answer.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e);
		}
	}

	/**
	 * Finds the addresses at a point, nearest first.
	 */
	public static List<Address> getLocationByGeoPoint(Context context, GeoPoint point) throws IOException {
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		return geocoder.getFromLocation(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6, MAX_RESULTS);
	}
}
