/*
 * Drives the map screen through its four entry points and checks where it centres, what the pin
 * balloon says and what it hands back. The contact editor's address search returns a chosen place,
 * a plain launch offers several matches and records the picked one, the current location is
 * followed by a dragged pin, and a card's detail view opens the map for viewing only. Every test
 * first registers the same three places with the geocoder shadow in setUp. Each then reaches the
 * activity through open(), which checks the target, builds it and settles. Searches go through
 * search(), and the result is read back through mapView() and balloon().
 */
package com.cylazo.mobireader;

import static org.junit.Assert.*;
import static com.cylazo.mobireader.ArViewTest.settle;
import static com.cylazo.mobireader.ArViewTest.text;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylazo.mobireader.ar.ArActivity;
import com.cylazo.mobireader.contacts.ContactEditorActivity;
import com.cylazo.mobireader.engine.recogdata.Bizcard;
import com.cylazo.mobireader.engine.recogdata.BizcardField;
import com.cylazo.mobireader.engine.recogdata.OcrResultContainer;
import com.cylazo.mobireader.engine.recogdata.Poi;
import com.cylazo.mobireader.mapview.PoiSearchHistory;
import com.cylazo.mobireader.mapview.SearchableMapActivity;
import com.cylazo.mobireader.pro.R;
import com.cylazo.standin.ShadowPlacesGeocoder;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

/** The map: address search for the contact editor, current location and a dropped pin, and the view of a card's place. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlacesGeocoder.class)
public class MapSearchTest {
	static final String HARBOUR = "12 Harbour Rd, Busan", EAST = "1 Station Sq, Daejeon";

	/**
	 * Kept after open() so a test can drive the lifecycle later, as the pause and resume in the
	 * pin test does; open() replaces both fields each time it runs.
	 */
	ActivityController<SearchableMapActivity> controller;
	SearchableMapActivity map;

	@Before
	public void setUp() {
		// Storage is mounted before any place is registered because the activity and the search
		// history write under it.
		Host.mountStorage();
		ShadowPlacesGeocoder.reset();
		// The first two places carry a whole address as one string. The third carries three parts,
		// which the tests expect to appear as title "Gwangju" and snippet "9 Station Sq, Seo-gu".
		ShadowPlacesGeocoder.addPlace(35.125, 129.0625, HARBOUR);
		ShadowPlacesGeocoder.addPlace(36.33, 127.43, EAST);
		ShadowPlacesGeocoder.addPlace(35.16, 126.85, "9 Station Sq", "Seo-gu", "Gwangju");
	}

	void open(Intent sent) throws Exception {
		// Fails before any activity is built if the caller started something other than the map,
		// so a wrong launch shows up here rather than as a missing view.
		assertEquals(SearchableMapActivity.class.getName(), sent.getComponent().getClassName());
		controller = Robolectric.buildActivity(SearchableMapActivity.class, sent).setup();
		map = controller.get();
		settle();
	}

	MapView mapView() {
		// The MapView is not found by id; it is taken as the first child of its container, so it
		// must stay child 0.
		return (MapView) ((ViewGroup) map.findViewById(R.id.map_mapview_container)).getChildAt(0);
	}

	/** The balloon over the selected pin: "title|snippet". */
	String balloon() {
		return text(mapView(), R.id.balloon_item_title) + "|" + text(mapView(), R.id.balloon_item_snippet);
	}

	void search(String words) throws Exception {
		((TextView) map.findViewById(R.id.map_search_text)).setText(words);
		map.findViewById(R.id.map_bt_search_done).performClick();
		settle();
	}

	static void assertAt(double lat, double lon, GeoPoint p) {
		// Degrees become the microdegree integers that GeoPoint holds by truncating: 35.125
		// becomes 35125000 and 129.0625 becomes 129062500. A centre that differs by even one
		// microdegree fails the equality.
		assertEquals(new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)), p);
	}

	@Test
	public void searchFromContactEditorReturnsChosenAddressAndPlace() throws Exception {
		Bizcard card = GalleryDataTest.card("Jane", "Doe", "Acme");
		card.addField(new BizcardField(Bizcard.ETypePhoneMobile, "010 555 0100", new Rect()));
		OcrResultContainer.instance().clear();
		OcrResultContainer.instance().add(card);
		ContactEditorActivity editor = Robolectric.buildActivity(ContactEditorActivity.class, new Intent()
				.setClassName(RuntimeEnvironment.getApplication(), ContactEditorActivity.class.getName())
				.putExtra("_mode", 1).putExtra("extra_from", 0)).setup().get();
		// Tapping the location field starts the map for a result, and the very intent it sent is
		// handed to open() so the result can be routed back to the editor.
		editor.findViewById(R.id.contact_field_location_text).performClick();
		IntentForResult sent = shadowOf(editor).getNextStartedActivityForResult();
		open(sent.intent);

		// "harbour rd" matches only HARBOUR among the three registered places. The test expects a
		// single match to skip the results list and jump straight to it with an empty snippet.
		search("harbour rd");
		assertEquals(View.GONE, map.findViewById(R.id.map_results_chooser).getVisibility());
		assertAt(35.125, 129.0625, mapView().getMapCenter());
		assertEquals(HARBOUR + "|", balloon());
		map.findViewById(R.id.map_bt_save_done).performClick();
		assertTrue(map.isFinishing());

		// The map's result code and intent are delivered to the editor by hand, and then the main
		// looper is idled so the editor applies them before its field is read.
		shadowOf(editor).receiveResult(sent.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		ShadowLooper.idleMainLooper();
		assertEquals("35.125/129.0625", text(editor.getWindow().getDecorView(), R.id.contact_field_location_text));
		BizcardField address = ContactEditorActivity.getBizcard().getFieldsBySection(Bizcard.ESectionAddressInfo).get(0);
		assertEquals(HARBOUR, address.getFieldText());
		// 129.0625 degrees is stored as 129062500 in microdegrees, which shows the chosen place is
		// kept as a Poi beside the address text.
		assertEquals(129062500, ContactEditorActivity.getBizcard().getPoiFromAddress(address).getLongitudeE6());
	}

	@Test
	public void severalResultsAreOfferedAndThePickedOneIsKeptInHistory() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		open(new Intent().setClassName(app, SearchableMapActivity.class.getName()).putExtra("extra_curr_loc", true));
		// "Station Sq" occurs in both EAST and the Gwangju entry, so the list offers exactly two
		// rows.
		search("Station Sq");
		ListView results = map.findViewById(R.id.map_results_chooser);
		assertEquals(View.VISIBLE, results.getVisibility());
		assertEquals(2, results.getAdapter().getCount());
		// Back must only hide the open list while the activity stays alive; a second Back is not
		// exercised here.
		map.onBackPressed(); // the first Back closes the list
		assertEquals(View.GONE, results.getVisibility());
		assertFalse(map.isFinishing());

		search("station");
		// Position 1 is expected to be the Gwangju entry, so the test depends on the order in
		// which the two matches are listed.
		results.performItemClick(null, 1, 1);
		assertEquals(View.GONE, results.getVisibility());
		assertAt(35.16, 126.85, mapView().getMapCenter());
		assertEquals("Gwangju|9 Station Sq, Seo-gu", balloon());

		// Reopening builds a fresh activity, so anything offered below must come from the stored
		// search history, not from the earlier screen.
		open(new Intent().setClassName(app, SearchableMapActivity.class.getName()).putExtra("extra_curr_loc", true));
		AutoCompleteTextView searchText = map.findViewById(R.id.map_search_text);
		searchText.setText("sta"); // the history offers the earlier search
		settle();
		// Only the search whose result was picked is expected in history: "Station Sq" was
		// abandoned with Back, so typing "sta" yields just the "station" entry.
		assertEquals(1, searchText.getAdapter().getCount());
		PoiSearchHistory kept = (PoiSearchHistory) searchText.getAdapter().getItem(0);
		assertEquals("station", kept.getKeyWord());
		assertEquals("Gwangju", kept.getAddress());
		assertEquals(35160000, kept.getLatitudeE6());
	}

	@Test
	public void currentLocationAndDroppedPinAreNamedAndSaved() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The network provider must be enabled before the activity opens, or the simulated fix
		// below would have no provider to arrive through.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		open(new Intent().setClassName(app, SearchableMapActivity.class.getName())
				.putExtra("_extra_location_title", app.getString(R.string.map_current_location))
				.putExtra("_extra_save_notification", R.string.ar_menual_location_change_msg));

		map.findViewById(R.id.map_get_here).performClick();
		// Asking for the current location first raises a consent dialog, and the location is only
		// requested after its positive button is pressed.
		AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
		agreement.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(35.1251);
		fix.setLongitude(129.0626);
		settle();
		// The fix lies 0.0001 degrees from HARBOUR. The balloon is expected to take its title from
		// the _extra_location_title extra and its snippet from the geocoded address.
		shadowOf(lm).simulateLocation(fix);
		settle();
		assertAt(35.1251, 129.0626, mapView().getMapCenter());
		assertEquals(map.getString(R.string.map_current_location) + "|" + HARBOUR, balloon());

		// Moving the centre to 36.3305/127.4305 stands in for a drag; the dropped pin takes the
		// map centre, 0.0005 degrees from EAST, and is expected to be named EAST.
		mapView().getController().animateTo(new GeoPoint(36330500, 127430500)); // the user drags the map
		map.findViewById(R.id.map_select_pin).performClick();
		settle();
		assertEquals(EAST + "|", balloon());
		// The balloon must survive pausing and resuming; losing the selected pin here would send a
		// blank address back.
		controller.pause().resume(); // e.g. the screen goes off and on
		settle();
		assertEquals(EAST + "|", balloon());
		map.findViewById(R.id.map_bt_save_done).performClick();
		// Saving asks for confirmation through the save notification passed in the intent, and
		// nothing is finished until that dialog is accepted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(map.isFinishing());
		Intent result = shadowOf(map).getResultIntent();
		// The result carries the pin's own latitude 36.3305, not EAST's registered 36.33, together
		// with EAST's address text.
		assertEquals(36.3305, result.getDoubleExtra("_extra_latitude", 0), 1e-9);
		assertEquals(EAST, result.getStringExtra("_extra_address"));
	}

	@Test
	public void viewModeFromCardDetailShowsTheCardsPlace() throws Exception {
		Bizcard card = GalleryDataTest.card("Jane", "Doe", "Acme");
		BizcardField address = new BizcardField(Bizcard.ETypeAddressOffice, "Harbour Rd 12", new Rect());
		card.addField(address);
		card.setPoiForField(new Poi(35.125, 129.0625), address);
		card.addBizcardImagePath(GalleryDataTest.file("B0001.jpg", "jpeg").getPath());
		// ArActivity keeps the selected card in a static field, so reflection fills it in before
		// the detail view opens, which reads it from there.
		Field selected = ArActivity.class.getDeclaredField("mSelectedBizcard");
		selected.setAccessible(true);
		selected.set(null, card); // as the AR view selects a card before it opens its detail
		GalleryDetailedView detail = Robolectric.buildActivity(GalleryDetailedView.class, new Intent()
				.setClassName(RuntimeEnvironment.getApplication(), GalleryDetailedView.class.getName())
				.putExtra("mode", 0).putExtra("poi_enable", true)).setup().get();
		detail.findViewById(R.id.detailed_map).performClick();
		open(shadowOf(detail).getNextStartedActivity());

		// Opened for viewing, all three bars (search, location and save) must be hidden, leaving
		// no way to change or return a place.
		for (int bar : new int[] { R.id.map_search_bar, R.id.map_location_func_bar, R.id.map_save_func_bar }) {
			assertEquals(View.GONE, map.findViewById(bar).getVisibility());
		}
		assertAt(35.125, 129.0625, mapView().getMapCenter());
		// The title is the card's company. The snippet is the geocoded address of the Poi attached
		// to the field, not the field's own text "Harbour Rd 12".
		assertEquals("Acme|" + HARBOUR, balloon());
	}
}
