/*
 * Drives the Google Docs screens end to end under Robolectric, against a GoogleDocsServer that is
 * started with one account before each test and stopped after it. Each test opens GDocsActivity
 * from the main menu's holder or from the text editor's menu, then signs in by filling the two
 * fields and pressing submit. Host.waitFor then pumps the main looper until the list is visible
 * and neither spinner dialog is up. The row helpers lay the ListView out at a fixed size so its
 * children exist. Results are checked on screen, among the server's documents, and in the
 * "MyPrefs" preferences where the sign-in is kept.
 */
package com.cylazo.mobireader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cylazo.mobireader.engine.OcrEngine;
import com.cylazo.mobireader.engine.OcrEngineHolder;
import com.cylazo.mobireader.engine.recogdata.Document;
import com.cylazo.mobireader.pro.R;
import com.cylazo.standin.GoogleDocsServer;

/** Google Docs: sign in, the list (sort, refresh, star, rename, delete) and uploads, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDocsTest {
	/**
	 * The account that the server is started with and that every sign-in uses. TEXT is the MIME
	 * type given to each added document, and an uploaded document must carry the same type.
	 */
	private static final String ID = "reader@example.com", PW = "s3cret", TEXT = "text/plain";
	/**
	 * A new server for each test, so every list assertion only involves documents that test added.
	 */
	private GoogleDocsServer server;
	/**
	 * The launcher activity whose Docs holder openDocs taps. Host.startMainMenu builds it with
	 * storage mounted and its turntable drawn once.
	 */
	private MainMenu_Pro menu;

	@Before
	public void start() throws Exception {
		server = GoogleDocsServer.start(ID, PW);
		menu = Host.startMainMenu().get();
	}

	@After
	public void stop() {
		// Guarded because server stays null if GoogleDocsServer.start threw in start().
		if (server != null) server.stop();
	}

	/** The main menu's Docs holder tapped: MenuHelper.startDocsView's intent opens the screen. */
	private GDocsActivity openDocs() {
		View holder = menu.findViewById(R.id.holderll03);
		// A DOWN then an UP at the same point inside the holder, with the UP 10 ms later, which is
		// the tap the menu reacts to.
		holder.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		holder.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
		// Under Robolectric the menu only records the intent it starts, so that intent is taken
		// from its shadow and built into a fully set up GDocsActivity.
		return Robolectric.buildActivity(GDocsActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
	}

	/**
	 * Only presses submit. The sign-in finishes later on a worker thread, so callers wait for its
	 * effect with Host.waitFor.
	 */
	private static void signIn(GDocsActivity docs, String password) {
		((EditText) docs.findViewById(R.id.docs_insert_id_edit)).setText(ID);
		((EditText) docs.findViewById(R.id.docs_insert_pw_edit)).setText(password);
		docs.findViewById(R.id.docs_submit_button).performClick();
	}

	private GDocsActivity signedIn() throws Exception {
		// Returns once the list is visible and no spinner is up, so the rows can be read straight
		// away.
		GDocsActivity docs = openDocs();
		signIn(docs, PW);
		Host.waitFor(() -> listShown(docs));
		return docs;
	}

	private static boolean listShown(Activity docs) {
		// Both conditions are needed, so a list that is still being fetched or refreshed does not
		// count as shown.
		return docs.findViewById(R.id.gdocs_listview).getVisibility() == View.VISIBLE && !busy(docs);
	}

	/** Whether the screen's sign-in or updating spinner (dialogs 2 and 4) is up. */
	private static boolean busy(Activity docs) {
		return shadowOf(docs).getDialogById(2) != null || shadowOf(docs).getDialogById(4) != null;
	}

	private static ListView rows(Activity docs) {
		ListView list = docs.findViewById(R.id.docs_list);
		// A ListView creates child rows only during layout, so it is measured and laid out at
		// 480×2000 before every read. Rows below 2000 pixels would not exist, which is plenty for
		// the few documents these tests add.
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list;
	}

	private static List<String> names(Activity docs) {
		List<String> names = new ArrayList<>();
		ListView list = rows(docs);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Hidden children are skipped, so the result is what the user sees, top to bottom.
			if (list.getChildAt(i).getVisibility() == View.VISIBLE)
				names.add(((TextView) list.getChildAt(i).findViewById(R.id.docs_name_tv)).getText().toString());
		}
		return names;
	}

	private static View row(Activity docs, String name) {
		ListView list = rows(docs);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// An exact match on the displayed name, and the first such row wins. If no row
			// matches, the AssertionError below fails the test and names the missing document.
			if (name.equals(((TextView) row.findViewById(R.id.docs_name_tv)).getText().toString())) return row;
		}
		throw new AssertionError(name + " not in the list");
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<>();
		// Titles in the server's own order, compared with the screen after a rename or a delete.
		for (GoogleDocsServer.Doc d : server.documents()) titles.add(d.title);
		return titles;
	}

	private static void choose(int item) {
		// Clicks an item in the newest AlertDialog's list. Posted main-thread work is then run so
		// the re-sort or context action is applied before anything is asserted.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		ShadowLooper.idleMainLooper();
	}

	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static SharedPreferences prefs() {
		// A throwaway activity supplies a context for the app-wide "MyPrefs" file. The file is
		// read fresh at every call.
		return Robolectric.setupActivity(Activity.class).getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
	}

	@Test
	public void signsInKeepsTheSignInAndSignsOut() throws Exception {
		// Not starred and without a date. After sign-in the list must hold exactly this one
		// document.
		server.add("Report", TEXT, "r", false, null);
		GDocsActivity docs = openDocs();
		assertEquals(View.VISIBLE, docs.findViewById(R.id.gdocs_clientlogin).getVisibility());
		// Remembering the ID is what lets the sign-in form come back with the ID filled in after
		// the sign-out at the end.
		docs.findViewById(R.id.docs_set_default_id).performClick(); // remember the ID
		signIn(docs, PW);
		Host.waitFor(() -> listShown(docs));
		assertEquals(Arrays.asList("Report"), names(docs));
		assertEquals(ID, ((TextView) docs.findViewById(R.id.docs_user_id)).getText().toString());
		// The password is stored, and so is an auth value starting with the "GoogleLogin auth="
		// header plus the server's token.
		assertEquals(PW, prefs().getString("accountPW", null));
		assertTrue(prefs().getString("Auth", "").startsWith("GoogleLogin auth=T"));

		GDocsActivity again = openDocs(); // next start: signed in by itself
		Host.waitFor(() -> listShown(again));
		assertEquals(Arrays.asList("Report"), names(again));

		// Signing out finishes the screen, sets "logging" to false and removes the stored
		// password. The remembered ID survives, so the next screen shows the form with it already
		// filled.
		again.findViewById(R.id.gdocs_logout).performClick();
		assertTrue(again.isFinishing());
		assertFalse(prefs().getBoolean("logging", true));
		assertNull(prefs().getString("accountPW", null));
		GDocsActivity out = openDocs();
		assertEquals(View.VISIBLE, out.findViewById(R.id.gdocs_clientlogin).getVisibility());
		assertEquals(ID, ((EditText) out.findViewById(R.id.docs_insert_id_edit)).getText().toString());
	}

	@Test
	public void wrongPasswordAndServerFaultsAreReported() throws Exception {
		GDocsActivity docs = openDocs();
		// A rejected password leaves the form up and shows the check-ID message. The assert passes
		// whether "logging" is absent or false.
		signIn(docs, "wrong");
		Host.waitFor(() -> !busy(docs));
		assertEquals(docs.getString(R.string.gdocs_err_check_id_and_password), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, docs.findViewById(R.id.gdocs_clientlogin).getVisibility());
		assertFalse(prefs().getBoolean("logging", false));

		// Another HTTP error on sign-in ends the spinner with a message.
		server.refuse("/accounts/ClientLogin", 503);
		// When ClientLogin answers 503, the screen finishes itself instead of going back to the
		// form.
		signIn(docs, PW);
		Host.waitFor(docs::isFinishing);
		assertEquals(docs.getString(R.string.gdocs_err_unknown_error), ShadowToast.getTextOfLatestToast());

		// The first list fetch of a fresh process fails after a good sign-in: a message, no crash.
		Field names = GDocsActivity.class.getDeclaredField("docsNames");
		names.setAccessible(true);
		names.set(null, null);
		// Only the list feed is refused, so the sign-in succeeds and the failure happens on the
		// fetch.
		server.refuse("/feeds/default/private/full/-/mine", 503);
		GDocsActivity next = openDocs();
		signIn(next, PW);
		Host.waitFor(next::isFinishing);
		assertEquals(next.getString(R.string.gdocs_err_unknown_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sortsByNameDateAndStarAndRefreshes() throws Exception {
		// beta is the only starred document and the oldest. Alpha is the newest, and gamma and
		// delta share a date.
		server.add("beta", TEXT, "b", true, "2011-05-01T10:00:00.000Z");
		server.add("Alpha", TEXT, "a", false, "2011-05-03T10:00:00.000Z");
		server.add("gamma", TEXT, "g", false, "2011-05-02T10:00:00.000Z");
		server.add("delta", TEXT, "d", false, "2011-05-02T10:00:00.000Z");
		GDocsActivity docs = signedIn();
		// Before any sort is chosen, the list matches the order in which the documents were added.
		assertEquals(Arrays.asList("beta", "Alpha", "gamma", "delta"), names(docs));

		shadowOf(docs).clickMenuItem(R.id.docs_list_sort);
		// The name sort ignores case: "Alpha" comes before "beta", although capitals sort first in
		// plain string order.
		choose(1); // by name
		assertEquals(Arrays.asList("Alpha", "beta", "delta", "gamma"), names(docs));
		shadowOf(docs).clickMenuItem(R.id.docs_list_sort);
		choose(2); // by date, newest first; equal dates once each
		assertEquals(Arrays.asList("Alpha", "delta", "gamma", "beta"), names(docs));
		shadowOf(docs).clickMenuItem(R.id.docs_list_sort);
		// Choosing the date sort a second time gives the same order, so it does not flip
		// direction. The tie between gamma and delta comes out as delta, then gamma.
		choose(2);
		assertEquals(Arrays.asList("Alpha", "delta", "gamma", "beta"), names(docs));
		shadowOf(docs).clickMenuItem(R.id.docs_list_sort);
		choose(0); // starred first
		// Starred first keeps the previous date order inside each group: beta, then Alpha, delta,
		// gamma exactly as they were just sorted.
		assertEquals(Arrays.asList("beta", "Alpha", "delta", "gamma"), names(docs));

		server.add("epsilon", TEXT, "e", true, null);
		shadowOf(docs).clickMenuItem(R.id.docs_list_refresh);
		Host.waitFor(() -> !busy(docs));
		// After a refresh the two starred documents come first, and the rest follow in the order
		// they were added rather than the last date order.
		assertEquals(Arrays.asList("epsilon", "beta", "Alpha", "gamma", "delta"), names(docs));
	}

	@Test
	public void starsUnstarsAndRenames() throws Exception {
		server.add("Plan", TEXT, "p", false, null);
		server.add("Notes", TEXT, "n", true, null);
		GDocsActivity docs = signedIn();

		// Each star tap changes the flag on the server and is followed by waiting out the updating
		// spinner.
		row(docs, "Plan").findViewById(R.id.docs_starred_view).performClick();
		Host.waitFor(() -> !busy(docs));
		assertTrue(server.find("Plan").starred);
		row(docs, "Notes").findViewById(R.id.docs_starred_view).performClick();
		Host.waitFor(() -> !busy(docs));
		assertFalse(server.find("Notes").starred);
		// Plan's star view then shows the "on" drawable.
		assertEquals(R.drawable.gd_starred_on, shadowOf(row(docs, "Plan").findViewById(R.id.docs_starred_view).getBackground()).getCreatedFromResId());

		shadowOf(docs).clickMenuItem(R.id.docs_list_change_name);
		// While the rename item is active, a plain row tap opens the name dialog.
		row(docs, "Plan").performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		EditText name = find(dialog.getWindow().getDecorView());
		name.setText("Plan"); // OK only for a new, non-empty name
		// The OK button follows the text as it is set: the unchanged name and the empty name both
		// disable it.
		assertFalse(ok.isEnabled());
		name.setText("");
		assertFalse(ok.isEnabled());
		name.setText("Plan B");
		assertTrue(ok.isEnabled());
		ok.performClick();
		Host.waitFor(() -> !busy(docs));
		// The new name shows on the server and on screen, and each list keeps its order.
		assertEquals(Arrays.asList("Plan B", "Notes"), titles());
		assertEquals(Arrays.asList("Plan B", "Notes"), names(docs));
	}

	/**
	 * Depth-first search for the first EditText in a view tree. Returns null when the tree has
	 * none.
	 */
	private static EditText find(View v) {
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = find(((ViewGroup) v).getChildAt(i));
				if (e != null) return e;
			}
		}
		return null;
	}

	@Test
	public void deletesByLongPressAndInDeleteMode() throws Exception {
		// Each document's content is its own title.
		for (String t : new String[] { "A", "B", "C", "D" }) server.add(t, TEXT, t, false, null);
		GDocsActivity docs = signedIn();

		// A long press opens a context menu whose item 1 deletes. The confirmation must be
		// accepted before the document goes.
		row(docs, "A").performLongClick();
		choose(1); // context menu: delete
		confirm();
		Host.waitFor(() -> !busy(docs));
		assertEquals(Arrays.asList("B", "C", "D"), titles());
		assertEquals(Arrays.asList("B", "C", "D"), names(docs));

		// Delete mode shows a check box on each row and a bottom bar. B and D are checked, then
		// delete_yes and the confirmation remove both together.
		shadowOf(docs).clickMenuItem(R.id.docs_list_delete);
		row(docs, "B").findViewById(R.id.gdocs_list_checkbox).performClick();
		row(docs, "D").findViewById(R.id.gdocs_list_checkbox).performClick();
		docs.findViewById(R.id.delete_yes).performClick();
		confirm();
		// The bottom bar being gone marks the end of delete mode, so the wait needs it as well as
		// no spinner.
		Host.waitFor(() -> !busy(docs) && docs.findViewById(R.id.list_delete_bottom).getVisibility() == View.GONE);
		assertEquals(Arrays.asList("C"), titles());
		assertEquals(Arrays.asList("C"), names(docs));
	}

	/** The text editor as the recognition opens it, with the text typed in. */
	private static TextEditor editor(String text) throws Exception {
		Host.mountStorage();
		Document doc = new Document();
		doc.setText("recognized");
		// The recognition result is placed on the engine instance held by OcrEngineHolder, through
		// its private field. The typed text then replaces the "recognized" text in the field.
		OcrEngine engine = (OcrEngine) OcrEngineHolder.instance(OcrEngineHolder.TYPE_ENGINE_EUR);
		Field result = OcrEngine.class.getDeclaredField("result");
		result.setAccessible(true);
		result.set(engine, doc);
		// The activity is named by package and class. The "result" extra is present but null, and
		// imagePath is empty.
		Intent intent = new Intent().setClassName("com.cylazo.mobireader.pro", TextEditor.class.getName())
				.putExtra("result", (String) null).putExtra("imagePath", "");
		TextEditor editor = Robolectric.buildActivity(TextEditor.class, intent).setup().get();
		((EditText) editor.findViewById(R.id.text_field)).setText(text);
		return editor;
	}

	/** The file name screen the upload opened: name typed, OK, upload done. */
	private static void upload(Intent intent, String name) throws Exception {
		GDocsInputFileNameActivity input = Robolectric.buildActivity(GDocsInputFileNameActivity.class, intent).setup().get();
		((EditText) input.findViewById(R.id.docs_changedname)).setText(name);
		input.findViewById(R.id.cn_ok).performClick();
		// The name screen finishing marks the end of the upload.
		Host.waitFor(input::isFinishing);
	}

	@Test
	public void uploadsTextFromTheEditorAfterSigningIn() throws Exception {
		// 23 characters repeated 20 times gives 460 bytes.
		String text = "Minutes of the meeting\n".repeat(20); // over 256 bytes: sent gzip-compressed
		TextEditor editor = editor(text);
		shadowOf(editor).clickMenuItem(R.id.texteditor_options_googledocs);
		// The test starts signed out, so the editor's Docs item opens GDocsActivity first.
		GDocsActivity docs = Robolectric.buildActivity(GDocsActivity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
		signIn(docs, PW);
		Host.waitFor(docs::isFinishing);
		// After sign-in the screen has started the file-name screen for a result, and that intent
		// drives the upload.
		upload(shadowOf(docs).getNextStartedActivityForResult().intent, "Minutes");
		assertEquals(editor.getString(R.string.gdocs_err_upload_succeeded), ShadowToast.getTextOfLatestToast());
		GoogleDocsServer.Doc doc = server.find("Minutes");
		assertEquals(TEXT, doc.type);
		// Line ends reach the server as CRLF: each "\n" becomes "\r\n".
		assertEquals(text.replace("\n", "\r\n"), new String(doc.content, StandardCharsets.UTF_8));
		// The soft keyboard must be hidden once the upload is done.
		assertFalse(shadowOf((InputMethodManager) docs.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());

		// The kept sign-in brings the list up without signing in again, and it now holds the
		// upload.
		GDocsActivity list = openDocs();
		Host.waitFor(() -> listShown(list));
		assertEquals(Arrays.asList("Minutes"), names(list));
	}

	@Test
	public void uploadSignsInAgainWhenTheTokenHasExpired() throws Exception {
		signedIn();
		// A sign-in is kept from signedIn(), then the server is made to treat earlier sign-ins as
		// expired.
		server.expireSignIns();
		TextEditor editor = editor("Later note");
		shadowOf(editor).clickMenuItem(R.id.texteditor_options_googledocs);
		// With a sign-in stored, the editor goes straight to the name screen. The upload still
		// succeeding shows that the screen signed in again.
		upload(shadowOf(editor).getNextStartedActivity(), "Later");
		assertEquals(editor.getString(R.string.gdocs_err_upload_succeeded), ShadowToast.getTextOfLatestToast());
		// 10 bytes, below the 256-byte mark, with no line ends, so the content arrives unchanged.
		assertEquals("Later note", new String(server.find("Later").content, StandardCharsets.UTF_8));
	}
}
