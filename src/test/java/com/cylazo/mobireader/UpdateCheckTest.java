/*
 * Runs the app's update check end to end under Robolectric, with an HTTP server on loopback
 * answering it. The JVM-wide http.proxyHost and http.proxyPort properties route the app's
 * plain-http requests to that server. Most tests either start the main menu and wait for its
 * background thread named "CheckUpdate", or open the update settings screen and press the manual
 * refresh. They then read the resulting notice bar, popup message or started intent. The server
 * field and the proxy properties are shared state that tearDown resets, so each test must set them
 * before the code under test sends its request.
 */
package com.cylazo.mobireader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylazo.mobireader.pro.R;
import com.cylazo.standin.UpdateServer;
import com.cylazo.update.CheckUpdate;
import com.cylazo.update.KindOfMarket;
import com.cylazo.update.UpdateSettingPreference;
import com.cylazo.update.string.Strings;
import com.cylazo.update.string.Strings.StringId;
import com.cylazo.update.string.StringsFactory;
import com.sun.net.httpserver.HttpServer;

/** The update check against the stand-in update server, reached as the app's update host through the JVM's proxy. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	static final String MARKET = "market://details?id=com.cylazo.mobireader.pro";
	/**
	 * Expected texts come from the English string table, so these assertions hold only while the
	 * screens show English text.
	 */
	static final Strings STRINGS = StringsFactory.makeStrings(Locale.ENGLISH);
	/**
	 * Set only by serve; it stays null in tests that run their own HttpServer, which is why
	 * tearDown checks it before stopping.
	 */
	private UpdateServer server;

	@Before
	public void setUp() {
		Host.mountStorage();
	}

	@After
	public void tearDown() {
		if (server != null) server.stop();
		// The proxy properties are global to the JVM, so without clearing them a later test would
		// send its requests to a port nobody listens on.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * Advertises the given version with a two-line note joined by a br tag and the MARKET link.
	 * The tests expect 11 to count as newer and 10 to be up to date.
	 */
	void serve(int versionCode, String versionName) throws Exception {
		server = new UpdateServer(versionCode, versionName, "Faster card recognition<br>Sharper PDF pages", MARKET);
		proxy(server.port());
	}

	static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Lets the delayed start of the main menu's check run, waits for its thread, then delivers its result. */
	static void awaitPeriodicCheck() throws Exception {
		// Runs every main-looper message due within the next 100 ms, which is where the menu's
		// delayed start of the check lands.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Finds the check's thread by name and joins it for up to 20 seconds; if no such thread
		// exists, the loop does nothing and the result below stays undelivered.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("CheckUpdate")) t.join(20000);
		}
		// The thread hands its result back to the main looper, so the looper is idled once more
		// before the test reads the screen.
		ShadowLooper.idleMainLooper();
	}

	/** Main menu → Settings → the update settings row. */
	static UpdateSettingPreference openUpdateSettings() throws Exception {
		MainMenuTest.noUpdateCheck();
		MainMenu_Pro menu = MainMenuTest.startMenu();
		shadowOf(menu).clickMenuItem(R.id.mainmenu_options_setting);
		MobiPref settings = MainMenuTest.open(MobiPref.class, shadowOf(menu).getNextStartedActivity());
		MainMenuTest.click(settings, MainMenuTest.titled(settings, STRINGS.getString(StringId.settings_detail)));
		// The settings screen starts the update screen for a result, so the intent is taken from
		// getNextStartedActivityForResult rather than getNextStartedActivity.
		return MainMenuTest.open(UpdateSettingPreference.class, shadowOf(settings).getNextStartedActivityForResult().intent);
	}

	/** "Refresh now", and the message of the popup it brings up. */
	static String refreshNow(UpdateSettingPreference screen) {
		// Taken before the click so that assertNotSame proves a new popup appeared. Without it,
		// repeated refreshes on one screen could read the previous popup's message.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		MainMenuTest.click(screen, screen.findPreference("settings_update_manual"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(before, popup);
		return String.valueOf(shadowOf(popup).getMessage());
	}

	/**
	 * Depth-first search for a TextView whose whole text equals text. A view that is not a
	 * ViewGroup fails the loop condition at once, which ends the recursion.
	 */
	static boolean shows(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
		}
		return false;
	}

	@Test
	public void startShowsNewerReleaseWhoseUpdateButtonOpensItsDownload() throws Exception {
		serve(11, "1.1.0");
		MainMenu_Pro menu = MainMenuTest.startMenu();
		awaitPeriodicCheck();

		TextView bar = menu.findViewById(R.id.update_noti_bar_land);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(STRINGS.getString(StringId.dio_update_noti), bar.getText().toString());
		bar.performClick();
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		// The br in the served note is expected to show as a line break in the dialog's text.
		assertTrue(shows(update.getWindow().getDecorView(), "Faster card recognition\nSharper PDF pages"));
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		Intent download = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(Uri.parse(MARKET), download.getData());
		// Pressing the update button starts the market intent and also hides the notice bar.
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void refreshNowSaysUpToDateForTheSameVersion() throws Exception {
		serve(10, "1.0.0");
		assertEquals(STRINGS.getString(StringId.settings_popup_dialog_contents), refreshNow(openUpdateSettings()));
	}

	@Test
	public void refreshNowReportsTheReplyCodesAndFailures() throws Exception {
		// The handler reads this array on every request, so the loop below can change the reply
		// between refreshes without restarting the server.
		final String[] reply = new String[2]; // status, body
		HttpServer raw = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		raw.createContext("/", exchange -> {
			byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer that no body follows; the "500" case with an empty
			// body uses it.
			exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		raw.start();
		proxy(raw.getAddress().getPort());
		UpdateSettingPreference screen = openUpdateSettings();
		// Each row is status, body and expected popup text. A CODE of -1 passes its MESSAGE
		// through, a CODE of 1 or a non-JSON body gives bad_update_contents, and a 500 gives
		// bad_connect_server.
		String[][] cases = {
				{ "200", "{\"RESULT\":{\"CODE\":\"-1\",\"MESSAGE\":\"Unknown product\"}}", "Unknown product" },
				{ "200", "{\"RESULT\":{\"CODE\":\"1\",\"MESSAGE\":\"New\"}}", STRINGS.getString(StringId.bad_update_contents) },
				{ "200", "<html>Service Unavailable</html>", STRINGS.getString(StringId.bad_update_contents) },
				{ "500", "", STRINGS.getString(StringId.bad_connect_server) } };
		for (String[] c : cases) {
			reply[0] = c[0];
			reply[1] = c[1];
			// The reply body is the assertion message, which names the failing case.
			assertEquals(c[1], c[2], refreshNow(screen));
		}
		// With the server stopped, the proxy port refuses connections and the refresh fails like
		// the 500 reply does.
		raw.stop(0); // the server is down
		assertEquals(STRINGS.getString(StringId.bad_connect_server), refreshNow(screen));
		ConnectivityManager net = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network at all, the popup shows a different text than for an unreachable
		// server.
		shadowOf(net).setActiveNetworkInfo(null); // no network at all
		assertEquals(STRINGS.getString(StringId.settings_popup_dialog_fail_connect), refreshNow(screen));
	}

	@Test
	public void periodicCheckWaitsForTheChosenPeriod() {
		Context app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("settings_update_periodic", "1").commit(); // every 3 days
		CheckUpdate check = new CheckUpdate(app, null, true, "MobiReader_Pro_1.0.0.apk", KindOfMarket.MARKET_FOR_ANDROIDMARKET);
		assertTrue(check.isPassPeriodicDays()); // never checked before
		long day = 24 * 3600 * 1000L;
		for (int days : new int[] { 0, 1, 2, 4, 5 }) {
			app.getSharedPreferences("settings_periodic_checking_date", 0).edit()
					.putLong("settings_periodic_checking_date", System.currentTimeMillis() - days * day - 60000).commit();
			assertEquals("checked " + days + " days ago", days >= 3, check.isPassPeriodicDays());
		}
		// Once the period is set to 0 the check does not pass, even though the last stamp is five
		// days old.
		check.setEnablePeriodicUpdate(0);
		assertFalse(check.isPassPeriodicDays());
	}
}
