/*
 * Centres a MapView on a place, shows a single pin for it, and remembers that point and a short
 * comment in static fields that every caller shares. The Location overload reverse-geocodes the
 * point into an address line. The Address overload splits the address lines into a title and a
 * snippet. Both then call the GeoPoint overload, which moves the map, replaces the overlays and
 * records the state. clearHistory and setComment change the remembered state directly.
 */
package com.cylazo.mobireader.mapview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;

import com.cylazo.mobireader.location.LocationHelper;
import com.cylazo.mobireader.pro.R;
import com.cylazo.mobireader.util.MobiUtil;
import com.cylazo.util.NetworkUtil;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.util.List;

public class MapViewUtils {

	private static GeoPoint mPoint = null;
	private static String mComment = null;

	public static void navigateToLocation(Context context, Location location,
			String comment, MapView mapView) {
		if (!NetworkUtil.isNetworkReachable(context)) {
			MobiUtil.simpleToast(context, R.string.c_err_network_not_reachable);
		} else {
			// Degrees are scaled to integer microdegrees for GeoPoint, e.g. 35.123456 becomes
			// 35123456, and the cast truncates toward zero.
			GeoPoint point = new GeoPoint(
					(int) (location.getLatitude() * 1E6),
					(int) (location.getLongitude() * 1E6));
			List<Address> addresses;
			int len = 0;
			String address = "";
			try {
				addresses = LocationHelper.getLocationByGeoPoint(context, point);
				if (addresses != null) {
					if (addresses.size() > 0) {
						Address addr = addresses.get(0);
						len = addr.getMaxAddressLineIndex();
						for (int i = 0; i <= len; i++) {
							address += (i > 0 ? ", " : "") + addr.getAddressLine(i);
						}
					}
				}
			} catch (IOException e) {
				// A geocoding failure only shows a toast, and the map still navigates with an
				// empty snippet.
				MobiUtil.simpleToast(context, R.string.loc_err_find_location);
			}
			navigateToLocation(context, point, comment, address, mapView);
		}
	}

	public static void navigateToLocation(Context context, Address addr,
			MapView mapView) {
		GeoPoint point = new GeoPoint(
				(int) (addr.getLatitude() * 1E6),
				(int) (addr.getLongitude() * 1E6));

		int len = addr.getMaxAddressLineIndex();
		String title = addr.getAddressLine(len);
		String snippet = "";
		for (int i = 0; i < len; i++) {
			snippet += (i > 0 ? ", " : "") + addr.getAddressLine(i);
		}
		navigateToLocation(context, point, title, snippet, mapView);
	}

	public static void navigateToLocation(Context context, GeoPoint point,
			String title, String snippet, MapView mapView) {
		mapView.setSatellite(false);
		MapController controller = mapView.getController();

		controller.animateTo(point);
		// Zooms to two levels below the map's maximum.
		controller.setZoom(mapView.getMaxZoomLevel() - 2);

		List<Overlay> mapOverlays = mapView.getOverlays();

			Drawable drawable = context.getResources().getDrawable(R.drawable.map_pin);
			BalloonedItemizedOverlay itemizedoverlay = new BalloonedItemizedOverlay(
					drawable, mapView);
			OverlayItem overlayitem = new OverlayItem(point, title, snippet);
			// Clears the old overlays and child views so only this pin is left on the map.
			mapOverlays.clear();
			mapView.removeAllViews();
			itemizedoverlay.clear();
			itemizedoverlay.addOverlay(overlayitem);
			mapOverlays.add(itemizedoverlay);
			itemizedoverlay.selectItem(0);
		mPoint = point;
		String loadingString = context.getResources().getString(
				R.string.map_finding_location);
		// Remembers the snippet if it is non-empty, otherwise the title. The "finding location"
		// placeholder text is stored as null.
		if (snippet != null && snippet.length() > 0) {
			mComment = snippet.equals(loadingString) ? null : snippet;
		} else {
			mComment = title.equals(loadingString) ? null : title;
		}
	}

	public static void clearHistory() {
		mPoint = null;
		mComment = null;
	}

	public static void setComment(String comment) {
		mComment = comment;
	}

	public static GeoPoint getLastPoint() {
		return mPoint;
	}

	public static String getComment() {
		return mComment;
	}
}
