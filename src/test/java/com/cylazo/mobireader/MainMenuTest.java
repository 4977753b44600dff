/*
 * Exercises the launcher MainMenu_Pro under Robolectric: its GL turntable, the three holders, the
 * settings and recognition-language screens from the options menu, and the debug test features.
 * Every test starts with storage mounted, the turntable's static angle reset and periodic update
 * checks turned off. It then builds the menu with startMenu, which also calls the renderer once as
 * GLSurfaceView would. Gestures go to the activity's own touch handlers and are settled by looper
 * idles or extra rendered frames. The screens those gestures start are read from the shadow's
 * started intents and built with open. Preference screens are driven through their list rows, so
 * each click lands where a user's tap would.
 */
package com.cylazo.mobireader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylazo.mobireader.ar.ArActivity;
import com.cylazo.mobireader.gallerydatahandler.GalleryDataHandler;
import com.cylazo.mobireader.glTurntable.RectangleCanvasRenderer;
import com.cylazo.mobireader.host.HostMediaProvider;
import com.cylazo.mobireader.imagetopdf.ImageToPDFEditActivity;
import com.cylazo.mobireader.pro.R;

/** The main menu behind its licence dialog: turntable, holders, options menu, settings, languages, test features. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@Before
	public void setUp() {
		Host.mountStorage();
		// mAngle is static, so without this reset a previous test's rotation would carry over.
		RectangleCanvasRenderer.mAngle = 0; // a new process starts with the table at its first item
		noUpdateCheck();
	}

	/** Periodic update checks off (the update check has its own test with its server). */
	static void noUpdateCheck() {
		// Stored as the int 0 in its own preferences file, not in the default file that prefs()
		// reads.
		RuntimeEnvironment.getApplication().getSharedPreferences("settings_enable_update_periodic", 0).edit()
				.putInt("mySharedPref_enable_update_periodic_boolean", 0).commit();
	}

	/** Starts the launcher; GLSurfaceView's part is done with the size of the turntable's container. */
	static MainMenu_Pro startMenu() throws Exception {
		MainMenu_Pro menu = Robolectric.buildActivity(MainMenu_Pro.class).setup().get();
		View table = menu.findViewById(R.id.Turntable_container);
		// The renderer is sized from the laid-out container, so it works at the size on screen.
		Host.drawFrame(renderer(menu), table.getWidth(), table.getHeight());
		ShadowLooper.idleMainLooper();
		return menu;
	}

	static RectangleCanvasRenderer renderer(MainMenu_Pro menu) throws Exception {
		// mMainRenderer is private, so it is read by reflection.
		Field f = MainMenu_Pro.class.getDeclaredField("mMainRenderer");
		f.setAccessible(true);
		return (RectangleCanvasRenderer) f.get(menu);
	}

	static void touch(MainMenu_Pro menu, int action, float x, float y) {
		int[] at = new int[2];
		menu.findViewById(R.id.Turntable_container).getLocationOnScreen(at);
		// x is sent as given, but y is shifted by the container's top on screen, so callers give y
		// relative to the turntable.
		menu.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y + at[1], 0));
	}

	/** Drags the table leftwards by dx pixels, lets go and draws frames until it has snapped. */
	static void drag(MainMenu_Pro menu, int dx) throws Exception {
		// With dx = 200 the finger moves in 10-pixel steps from 300 down to 100, which is 20
		// moves, and lifts at 100.
		touch(menu, MotionEvent.ACTION_DOWN, 300, 20);
		for (int x = 300; x > 300 - dx; x -= 10) {
			touch(menu, MotionEvent.ACTION_MOVE, x - 10, 20);
		}
		touch(menu, MotionEvent.ACTION_UP, 300 - dx, 20);
		// No GL thread runs under Robolectric, so the snap animation advances only through these
		// hand-drawn frames.
		for (int i = 0; i < 40; i++) {
			renderer(menu).onDrawFrame(Host.GL);
		}
		ShadowLooper.idleMainLooper();
	}

	static Intent tapFront(MainMenu_Pro menu) {
		// m2DCoordinate[0] holds two corners of the front item as x, y, x, y. The tap lands at
		// their midpoint.
		int[] box = RectangleCanvasRenderer.m2DCoordinate[0];
		touch(menu, MotionEvent.ACTION_DOWN, (box[0] + box[2]) / 2, (box[1] + box[3]) / 2);
		touch(menu, MotionEvent.ACTION_UP, (box[0] + box[2]) / 2, (box[1] + box[3]) / 2);
		return shadowOf(menu).getNextStartedActivity();
	}

	static Intent touchHolder(MainMenu_Pro menu, int holder) {
		View v = menu.findViewById(holder);
		// The holder's onTouch is called directly. The result is null when the touch started
		// nothing.
		menu.onTouch(v, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		menu.onTouch(v, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		return shadowOf(menu).getNextStartedActivity();
	}

	static <T extends Activity> T open(Class<T> screen, Intent sent) {
		// Fails early if the intent names a different screen from the one being built.
		assertEquals(screen.getName(), sent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(screen, sent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** Clicks a row of a preference screen's list, as the user's tap does. */
	static void click(PreferenceActivity screen, Preference pref) {
		ListView list = screen.getListView();
		// Looks for the row whose adapter item is this same Preference object and clicks it by
		// position. A preference that is not shown fails the test.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == pref) {
				list.performItemClick(null, i, 0);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		fail("not shown: " + pref.getTitle());
	}

	static Preference titled(PreferenceActivity screen, String title) {
		ListView list = screen.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Preference p = (Preference) list.getAdapter().getItem(i);
			// getTitle returns a CharSequence, so it is turned into a String before comparing.
			if (title.equals(String.valueOf(p.getTitle()))) return p;
		}
		throw new AssertionError("not shown: " + title);
	}

	static SharedPreferences prefs() {
		// The app's default preferences, where the screens under test store their choices.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void turntableTurnsAndStartsTheFrontItem() throws Exception {
		MainMenu_Pro menu = startMenu();
		TextView name = menu.findViewById(R.id.FrontMenuName);
		// At start the front item is the business-card scan. Tapping it opens the camera and
		// stores recognize_mode 0.
		assertEquals(text(R.string.mainmenu_bizscan), name.getText().toString());
		assertEquals(CameraPreview.class.getName(), tapFront(menu).getComponent().getClassName());
		assertEquals(0, prefs().getInt("recognize_mode", -1));

		// The next three items and the screen each one opens, in turn. The document scan (i == 1)
		// also stores its own recognize mode.
		int[] names = { R.string.mainmenu_img_to_pdf, R.string.mainmenu_docuscan, R.string.mainmenu_ar };
		Class<?>[] screens = { ImageToPDFEditActivity.class, CameraPreview.class, ArActivity.class };
		for (int i = 0; i < names.length; i++) {
			drag(menu, 200); // two thirds of a slot: the table snaps on to the next item
			assertEquals(text(names[i]), name.getText().toString());
			assertEquals(screens[i].getName(), tapFront(menu).getComponent().getClassName());
			// The document scan stores a different value from the card scan's 0.
			if (i == 1) assertEquals(50397187, prefs().getInt("recognize_mode", -1));
		}
		drag(menu, 100); // a third of a slot turns back
		// Three forward snaps from 0 leave the table at 270 degrees, so a slot is 90 degrees.
		// Since 200 px is two thirds of a slot, a slot spans 300 px.
		assertEquals(270f, RectangleCanvasRenderer.mAngle, 0.01f);
		assertEquals(text(R.string.mainmenu_ar), name.getText().toString());
	}

	@Test
	public void holdersOpenTheirGalleriesAndBackTwiceExits() throws Exception {
		// One card is saved beforehand so the cards holder has something to open. The document
		// folder stays empty.
		GalleryDataHandler data = new GalleryDataHandler(RuntimeEnvironment.getApplication()).open();
		data.getDataOperator(0).insertData(GalleryDataTest.card("Jane", "Doe", "Acme"));
		data.close();
		MainMenu_Pro menu = startMenu();

		Intent cards = touchHolder(menu, R.id.holderll01);
		assertEquals(GalleryListActivity.class.getName(), cards.getComponent().getClassName());
		// The cards list opens in mode 0 with caller class 1.
		assertEquals(0, cards.getIntExtra("mode", -1));
		assertEquals(1, cards.getIntExtra("caller class", -1));
		assertNull(touchHolder(menu, R.id.holderll02)); // the document folder is empty
		assertEquals(text(R.string.c_err_no_content), ShadowToast.getTextOfLatestToast());
		assertEquals(GDocsActivity.class.getName(), touchHolder(menu, R.id.holderll03).getComponent().getClassName());

		// The first press only warns. After 4 s of idle time the warning has lapsed, so the next
		// press counts as a first press again and only the press after it finishes.
		menu.onBackPressed();
		assertEquals(text(R.string.c_msg_once_more_back_button), ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // too late for a second press
		menu.onBackPressed();
		assertFalse(menu.isFinishing());
		menu.onBackPressed();
		assertTrue(menu.isFinishing());
	}

	@Test
	public void settingsKeepWhatIsChosenAndAboutShowsTheVersion() throws Exception {
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		// A Google account adds a third entry to the default-account choice.
		shadowOf(accounts).addAuthenticator("com.google");
		shadowOf(accounts).addAccount(new Account("jane@example.com", "com.google"));
		MainMenu_Pro menu = startMenu();
		shadowOf(menu).clickMenuItem(R.id.mainmenu_options_setting);
		MobiPref settings = open(MobiPref.class, shadowOf(menu).getNextStartedActivity());

		// All ten contact-field check boxes start checked.
		for (String key : new String[] { "Name", "Company", "Department", "JobTitle", "Address", "Phone", "MOBILE", "FAX", "Email", "URL" }) {
			assertTrue(key, ((CheckBoxPreference) settings.findPreference(key)).isChecked());
		}
		// titled fails the test unless these rows are on the settings screen.
		titled(settings, text(R.string.migration_config));
		titled(settings, "Updates Settings");
		// A single click turns automatic capture off, and the value is read back from the default
		// preferences.
		click(settings, settings.findPreference("automatically_capture"));
		assertFalse(prefs().getBoolean("automatically_capture", true));

		Preference account = settings.findPreference("default_account");
		assertEquals(text(R.string.contact_account_ask_label), String.valueOf(account.getSummary()));
		click(settings, account);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, choice.getListView().getAdapter().getCount()); // ask, phone, the Google account
		// Item 2 is the Google account, and its name becomes the stored default_account.
		shadowOf(choice).clickOnItem(2);
		assertEquals("jane@example.com", prefs().getString("default_account", null));

		Preference about = settings.findPreference("about");
		assertEquals(text(R.string.s_version_title) + " 1.0.0", String.valueOf(about.getSummary()));
		click(settings, about);
		About page = open(About.class, shadowOf(settings).getNextStartedActivity());
		// The About page's WebView is loaded with HTML data, and the version must appear in it.
		String html = shadowOf((WebView) page.findViewById(R.id.about_message_view)).getLastLoadData().data;
		assertTrue(html, html.contains(text(R.string.c_version_title) + " 1.0.0"));
		assertEquals(text(R.string.about_activity_title), ((TextView) page.findViewById(R.id.custom_title)).getText().toString());
	}

	@Test
	public void recognitionLanguagesAreOneOrTwoOfSix() throws Exception {
		MainMenu_Pro menu = startMenu();
		shadowOf(menu).clickMenuItem(R.id.mainmenu_options_recog_lang);
		RecLangPreferences langs = open(RecLangPreferences.class, shadowOf(menu).getNextStartedActivity());
		CheckBoxPreference[] box = new CheckBoxPreference[6];
		for (int i = 0; i < 6; i++) {
			// sRecLanguages gives the order of the six keys.
			box[i] = (CheckBoxPreference) langs.findPreference(RecLangPreferences.sRecLanguages[i]);
			assertEquals(i == 0, box[i].isChecked()); // English by default
		}
		click(langs, box[0]); // the only one can't be unchecked
		assertTrue(box[0].isChecked());

		click(langs, box[1]); // a second: the other four are closed
		assertTrue(box[1].isChecked() && box[0].isEnabled() && box[1].isEnabled());
		for (int i = 2; i < 6; i++) assertFalse(box[i].isEnabled());
		// While two languages are chosen, a closed box ignores clicks and stays unchecked.
		click(langs, box[4]);
		assertFalse(box[4].isChecked());

		click(langs, box[0]); // back to one: all open again, and it can't go
		for (int i = 0; i < 6; i++) assertTrue(box[i].isEnabled());
		// The second language, box 1, can no longer be unchecked. The stored flags show English
		// off and French on.
		click(langs, box[1]);
		assertTrue(box[1].isChecked());
		assertFalse(prefs().getBoolean("rec_lang_eng", true));
		assertTrue(prefs().getBoolean("rec_lang_fra", false));
	}

	@Test
	public void testFeaturesScalesThePickedImageForReview() throws Exception {
		// The app is marked debuggable before the settings screen is built, and the test features
		// screen is then reached through MobiPref.KEY_DEBUG.
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		// A 2000×1200 JPEG written to the cache folder is the picture to be picked.
		Bitmap big = Bitmap.createBitmap(2000, 1200, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			big.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// A media row points at the file, so a content URI stands for it as the gallery's answer.
		Robolectric.setupContentProvider(HostMediaProvider.class, "media"); // the gallery's media store
		ContentValues row = new ContentValues();
		row.put(MediaStore.MediaColumns.DATA, photo.getPath());
		Uri picked = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);

		MobiPref settings = open(MobiPref.class, new Intent(RuntimeEnvironment.getApplication(), MobiPref.class));
		click(settings, settings.findPreference(MobiPref.KEY_DEBUG));
		TestFeaturesActivity test = open(TestFeaturesActivity.class, shadowOf(settings).getNextStartedActivity());
		test.findViewById(0xFF000002).performClick(); // documents
		Intent pick = shadowOf(test).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick request is answered with that URI.
		shadowOf(test).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

		Intent review = shadowOf(test).getNextStartedActivity();
		assertEquals(CaptureReviewActivity.class.getName(), review.getComponent().getClassName());
		// The review screen is started in recognition mode 1, and its data is the image written to
		// the temp folder.
		assertEquals(1, review.getIntExtra("extra_rec_mode", -1));
		File written = new File(Interfaces.mobiTmpFolder, "tempImage.jpg");
		assertEquals(written.getPath(), review.getData().getPath());
		// Only the bounds are decoded, to read the size that was written.
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(written.getPath(), size);
		assertEquals(1000, size.outWidth); // halved: the longer side fits 1800 pixels
		// 2000 / 2 = 1000 and 1200 / 2 = 600, so the aspect ratio is kept.
		assertEquals(600, size.outHeight);
	}
}
