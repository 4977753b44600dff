// Stand-in for com.google.android.maps.MapActivity (Google Maps add-on, not served by any registry).
package com.google.android.maps;

import android.app.Activity;

/** An Activity that shows a MapView. */
public abstract class MapActivity extends Activity {

	/** Whether the activity shows route information; the map service's terms ask for it. */
	protected abstract boolean isRouteDisplayed();
}
