/*
 * Exercises the contact editor under Robolectric with the Host contacts and media providers
 * registered and a geocoder shadow that knows one place. Cards are built as the engine would give
 * them, put into engine instance 2 through reflection and opened via MenuHelper.startContacts.
 * Rows are edited through ContactFieldEditor screens whose results are handed back by hand,
 * dialogs are answered through their shadows, and saves are checked by querying the contacts Data
 * table and the card holder through GalleryDataHandler. The helpers wait out the editor's progress
 * dialogs, so geocoding and saving have finished before each assertion.
 */
package com.cylazo.mobireader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cylazo.imageviewer.ImageCropActivity;
import com.cylazo.mobireader.contacts.ContactEditorActivity;
import com.cylazo.mobireader.contacts.ContactFieldEditor;
import com.cylazo.mobireader.engine.OcrEngine;
import com.cylazo.mobireader.engine.OcrEngineHolder;
import com.cylazo.mobireader.engine.recogdata.Bizcard;
import com.cylazo.mobireader.engine.recogdata.BizcardField;
import com.cylazo.mobireader.engine.recogdata.OcrResult;
import com.cylazo.mobireader.engine.recogdata.Poi;
import com.cylazo.mobireader.gallerydatahandler.GalleryDataHandler;
import com.cylazo.mobireader.host.HostContactsProvider;
import com.cylazo.mobireader.host.HostMediaProvider;
import com.cylazo.mobireader.pro.R;
import com.cylazo.standin.ShadowPlacesGeocoder;

/** The contact editor after a scan or from the card holder: edit a card, save it to contacts and to the holder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlacesGeocoder.class)
public class ContactEditorTest {
	/**
	 * Matches the place registered in setUp, so an address field with this text geocodes to 37.5,
	 * 127.25.
	 */
	static final String MAIN_ST = "1 Main St, Springfield";
	/**
	 * Both are set by open and point to the editor opened last; a test that opens a second editor
	 * replaces them.
	 */
	ActivityController<ContactEditorActivity> controller;
	ContactEditorActivity editor;

	@Before
	public void setUp() {
		Host.mountStorage();
		// Contacts and media providers are registered for each test, so every test starts from
		// empty tables.
		Robolectric.buildContentProvider(HostContactsProvider.class).create(ContactsContract.AUTHORITY);
		Robolectric.buildContentProvider(HostMediaProvider.class).create(MediaStore.AUTHORITY);
		// The only place the geocoder shadow knows; any other address finds no location.
		ShadowPlacesGeocoder.addPlace(37.5, 127.25, "1 Main St", "Springfield");
	}

	/** A card as the engine gives it: fields with their rects on a 200x100 card image. */
	static Bizcard card(Object... typeAndText) throws Exception {
		// Every card shares scan.jpg, which is written again on each call.
		File image = new File(Interfaces.mobiTmpFolder, "scan.jpg");
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "jpg", image);
		Bizcard card = new Bizcard();
		// Arguments alternate between type and text; the pair starting at index i gets the rect
		// (10,i)-(90,i+8), so the third pair gets top 4 and bottom 12. An odd count throws
		// ArrayIndexOutOfBoundsException on the last type.
		for (int i = 0; i < typeAndText.length; i += 2) {
			card.addField(new BizcardField((Integer) typeAndText[i], (String) typeAndText[i + 1], new Rect(10, i, 90, i + 8)));
		}
		card.addBizcardImagePath(image.getPath());
		return card;
	}

	/** Opens the editor as the scan does: the card is the engine's result, the intent is MenuHelper.startContacts's. */
	void openFromScan(Bizcard card) throws Exception {
		// The engine's result field is set by reflection on instance 2, which the editor's card is
		// read from.
		Field result = OcrEngine.class.getDeclaredField("result");
		result.setAccessible(true);
		result.set(OcrEngineHolder.instance(2), card);
		// A plain activity launches the editor so that its shadow records the intent MenuHelper
		// builds.
		Activity scan = Robolectric.buildActivity(Activity.class).setup().get();
		MenuHelper.startContacts(scan, card.getBizcardImagePath().get(0), false);
		open(shadowOf(scan).getNextStartedActivity());
	}

	void open(Intent intent) throws Exception {
		controller = Robolectric.buildActivity(ContactEditorActivity.class, intent).setup();
		editor = controller.get();
		// The editor may begin geocoding during setup, so open waits it out.
		waitForLookups();
	}

	/** Waits until the editor has no progress dialog of its own (geocoding, saving) up. */
	void waitForLookups() throws InterruptedException {
		// Looks at dialog ids 1 to 8; a ProgressDialog under any of them means a lookup or save is
		// still running.
		Host.waitFor(() -> IntStream.rangeClosed(1, 8).noneMatch(id -> shadowOf(editor).getDialogById(id) instanceof ProgressDialog));
	}

	/** The editor's block of a section (3 phone, 2 company, 4 e-mail, 6 URL, 5 address, 7 notes): its adder, then its rows. */
	ViewGroup block(int type) {
		ViewGroup list = editor.findViewById(R.id.contacts_list);
		// The loop has no bound: when no child carries the tag, getChildAt returns null and getTag
		// throws NullPointerException, which fails the test.
		for (int i = 0;; i++) {
			// Integer.equals returns false for a null tag instead of throwing, so untagged
			// children are skipped.
			if (Integer.valueOf(type).equals(list.getChildAt(i).getTag())) {
				return (ViewGroup) list.getChildAt(i);
			}
		}
	}

	View row(int type, int index) {
		return block(type).getChildAt(index);
	}

	/** The rows of a section, as "label: value". */
	List<String> section(int type) {
		List<String> rows = new ArrayList<String>();
		// Starts at 1 because child 0 is the section's adder row.
		for (int j = 1; j < block(type).getChildCount(); j++) {
			rows.add(text(row(type, j), R.id.contact_item_name) + ": " + text(row(type, j), R.id.contact_item_value));
		}
		return rows;
	}

	static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Taps a view of the editor and opens the field editor it starts. */
	ContactFieldEditor tapToEdit(View view) {
		// performClick returns true only if the view has a click listener.
		assertTrue(view.performClick());
		// peek leaves the request queued, so returnResult can later take it and answer with the
		// matching intent.
		Intent intent = shadowOf(editor).peekNextStartedActivityForResult().intent;
		assertEquals(ContactFieldEditor.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ContactFieldEditor.class, intent).setup().get();
	}

	/** Hands the result of the last started screen back to the editor, as the system would. */
	void returnResult(int code, Intent data) throws Exception {
		// Takes the oldest pending request, then answers it with the given code and data.
		IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
		shadowOf(editor).receiveResult(started.intent, code, data);
		// Handling the answer may start a geocoding or saving dialog, so the helper waits for it.
		waitForLookups();
	}

	void save(ContactFieldEditor fields, int id) throws Exception {
		fields.findViewById(id).performClick();
		// The button must finish the field editor; its result code is handed back with null data.
		assertTrue(fields.isFinishing());
		returnResult(shadowOf(fields).getResultCode(), null);
	}

	/** The last list or question shown (progress dialogs left out). */
	static AlertDialog latest() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks back from the newest dialog. If none matches, the index drops below zero and get
		// throws.
		for (int i = shown.size() - 1;; i--) {
			// ProgressDialog extends AlertDialog, so it has to be ruled out separately.
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
				return (AlertDialog) shown.get(i);
			}
		}
	}

	static void choose(String item) {
		// Finds the item by its text, then clicks it by position; the test fails if no item
		// matches.
		CharSequence[] items = shadowOf(latest()).getItems();
		for (int i = 0; i < items.length; i++) {
			if (item.equals(items[i].toString())) {
				shadowOf(latest()).clickOnItem(i);
				return;
			}
		}
		fail(item + " not offered");
	}

	/** Saves with the save menu's item (0: card holder, 1: contacts and card holder) and waits for the screen to end. */
	void saveCard(int item) throws Exception {
		editor.findViewById(R.id.saveButton).performClick();
		// Picks the save option, then waits for the editor to finish.
		shadowOf(latest()).clickOnItem(item);
		Host.waitFor(() -> editor.isFinishing());
	}

	static Cursor query(android.net.Uri uri, String where, String... args) {
		return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, args, "_id");
	}

	/** The saved contacts' rows of a mimetype, each as its columns' values joined by "|". */
	static List<String> rows(String mimetype, String... columns) {
		List<String> rows = new ArrayList<String>();
		// Rows are ordered by _id.
		try (Cursor c = query(Data.CONTENT_URI, Data.MIMETYPE + " = ?", mimetype)) {
			while (c.moveToNext()) {
				StringBuilder row = new StringBuilder();
				for (String column : columns) {
					// A null column shows as the text null: an organization with only a department
					// gives null|Sales|null.
					row.append(row.length() > 0 ? "|" : "").append(c.getString(c.getColumnIndexOrThrow(column)));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	static List<OcrResult> holder() {
		// The handler is opened, all entries of operator 0 are read, and the handler is closed
		// before returning.
		GalleryDataHandler handler = new GalleryDataHandler(RuntimeEnvironment.getApplication()).open();
		List<OcrResult> cards = handler.getDataOperator(0).getAllDatas();
		handler.close();
		return cards;
	}

	static void rememberPhoneAccount() {
		// This is the value the account dialog stores when its checkbox is ticked and the phone is
		// chosen, as editedFieldsAreWhatIsSaved checks.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("default_account", "_phone").commit();
	}

	/** Ticks rows of the group dialog and confirms it. */
	static void pickGroups(int... rows) {
		AlertDialog groups = latest();
		// The main looper is idled first so the list lays out its rows; getChildAt reaches only
		// rows that have been laid out.
		ShadowLooper.idleMainLooper();
		for (int row : rows) {
			groups.getListView().getChildAt(row).performClick();
		}
		// Confirms, then idles again so the editor shows the chosen groups.
		groups.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	static String group(String title, String account) {
		ContentValues values = new ContentValues();
		values.put(Groups.TITLE, title);
		values.put(Groups.ACCOUNT_NAME, account);
		values.put(Groups.ACCOUNT_TYPE, "com.example.corp");
		// The new group's id is the last segment of the returned Uri.
		return RuntimeEnvironment.getApplication().getContentResolver().insert(Groups.CONTENT_URI, values).getLastPathSegment();
	}

	static <T extends View> T find(View view, Class<T> type) {
		// Depth-first search that returns the first view of the type, the start view included, or
		// null.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void editedFieldsAreWhatIsSaved() throws Exception {
		openFromScan(card(3, "Manager", 5, "Acme", 6, "010 1234 5678", 14, "jane@acme.example", 1, "Jane", 2, "Doe"));
		assertEquals("Jane Doe", text(editor, R.id.contact_person_name));
		// The first two fields' texts come out as company and job title in this order, which the
		// swap below reverses.
		assertEquals(List.of("Company: Manager", "Job title: Acme"), section(2));
		assertEquals(List.of("Mobile: 010 1234 5678"), section(3));
		assertEquals(List.of("Work: jane@acme.example"), section(4));

		// the account is asked for; the phone is chosen and remembered
		AlertDialog accounts = latest();
		// Ticking the dialog's checkbox before choosing item 0 makes that choice the remembered
		// default.
		find(accounts.getWindow().getDecorView(), CheckBox.class).setChecked(true);
		shadowOf(accounts).clickOnItem(0);
		assertEquals("_phone", PreferenceManager.getDefaultSharedPreferences(editor).getString("default_account", null));

		// the phone: its crop of the card, another type and number
		ContactFieldEditor fields = tapToEdit(row(3, 1).findViewById(R.id.contact_item_value));
		// The field has a rect on the card image, so its crop is shown above the text.
		assertEquals(View.VISIBLE, fields.findViewById(R.id.contact_field_image_section).getVisibility());
		assertEquals("010 1234 5678", text(fields, R.id.contact_field_text));
		fields.findViewById(R.id.contact_field_type).performClick();
		choose("Work");
		((EditText) fields.findViewById(R.id.contact_field_text)).setText("02 555 0100");
		save(fields, R.id.contact_field_changed);
		assertEquals(List.of("Work: 02 555 0100"), section(3));

		// company and job title were read the wrong way round: swap them
		fields = tapToEdit(row(2, 1).findViewById(R.id.contact_item_value));
		// Substitute offers the other field's text; choosing it swaps the two fields.
		fields.findViewById(R.id.contact_field_substitute).performClick();
		choose("Acme");
		save(fields, R.id.contact_field_changed);
		assertEquals(List.of("Company: Acme", "Job title: Manager"), section(2));

		// a web site added, the e-mail removed
		fields = tapToEdit(row(6, 0).findViewById(R.id.contact_item_add));
		((EditText) fields.findViewById(R.id.contact_field_text)).setText("www.acme.example");
		save(fields, R.id.contact_field_changed);
		// Row 1 is the only e-mail, so after removal the section is empty.
		row(4, 1).findViewById(R.id.contact_item_remove).performClick();
		assertEquals(List.of(), section(4));

		// the face, cropped at 256x256 from the card image
		editor.findViewById(R.id.contact_person_face).performClick();
		choose("Business card image");
		Intent crop = shadowOf(editor).peekNextStartedActivityForResult().intent;
		assertEquals(ImageCropActivity.class.getName(), crop.getComponent().getClassName());
		// The face request asks for a 256 px crop with a fixed ratio; it is answered with a
		// 256x256 bitmap.
		assertEquals(256, crop.getIntExtra("crop_x", 0));
		assertTrue(crop.getBooleanExtra("fix_ratio", false));
		returnResult(Activity.RESULT_OK, new Intent().putExtra("CroppedImage", Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)));

		saveCard(1);
		// Phone.TYPE_WORK is 3, so the Work choice reaches the saved row.
		assertEquals(List.of("02 555 0100|3"), rows(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, Phone.TYPE));
		assertEquals(List.of("Acme|Manager"), rows(Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, Organization.TITLE));
		assertEquals(List.of("www.acme.example"), rows(Website.CONTENT_ITEM_TYPE, Website.URL));
		assertEquals(List.of(), rows(Email.CONTENT_ITEM_TYPE, Email.ADDRESS));
		// Exactly one photo row, from the returned face bitmap.
		assertEquals(1, rows(Photo.CONTENT_ITEM_TYPE, Data.MIMETYPE).size());
	}

	@Test
	public void savedContactReadsBackWithAccountAndGroup() throws Exception {
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		shadowOf(accounts).addAuthenticator(new AuthenticatorDescription("com.example.corp", "com.example", 0, 0, 0, 0));
		// The authenticator must exist for the account type before its account is offered.
		shadowOf(accounts).addAccount(new Account("jane@corp.example", "com.example.corp"));
		group("Friends", "jane@corp.example");
		String colleagues = group("Colleagues", "jane@corp.example");
		// A group of another account, which must not be offered.
		group("Elsewhere", "other@corp.example");

		openFromScan(card(1, "Jane", 2, "Doe", 3, "Acme", 4, "Sales", 5, "Manager", 6, "010 1234 5678",
				9, "02 555 0100", 14, "jane@acme.example", 18, MAIN_ST, 21, "met at the fair"));
		// Item 1 of the account question is the corporate account, as the label then shows.
		shadowOf(latest()).clickOnItem(1);
		assertEquals("jane@corp.example", text(editor, R.id.contact_editor_account_label2));
		editor.findViewById(R.id.contact_field_group_text).performClick();
		// Three rows: the two groups of this account and one more; the other account's group is
		// left out.
		assertEquals(3, latest().getListView().getAdapter().getCount());
		pickGroups(2);
		assertEquals("Colleagues", text(editor, R.id.contact_field_group_text));

		saveCard(1);
		try (Cursor raw = query(RawContacts.CONTENT_URI, null)) {
			assertEquals(1, raw.getCount());
			raw.moveToFirst();
			assertEquals("jane@corp.example", raw.getString(raw.getColumnIndexOrThrow(RawContacts.ACCOUNT_NAME)));
			assertEquals("com.example.corp", raw.getString(raw.getColumnIndexOrThrow(RawContacts.ACCOUNT_TYPE)));
		}
		assertEquals(List.of("Jane|Doe"), rows(StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME));
		// Phone.TYPE_MOBILE is 2 and Phone.TYPE_WORK is 3; for e-mail, Email.TYPE_WORK is 2.
		assertEquals(List.of("010 1234 5678|2", "02 555 0100|3"), rows(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, Phone.TYPE));
		assertEquals(List.of("jane@acme.example|2"), rows(Email.CONTENT_ITEM_TYPE, Email.ADDRESS, Email.TYPE));
		assertEquals(List.of(MAIN_ST + "|" + StructuredPostal.TYPE_WORK),
				rows(StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.FORMATTED_ADDRESS, StructuredPostal.TYPE));
		// Two organization rows: one holds only the department, the other the company with both
		// titles joined as "Sales, Manager".
		assertEquals(List.of("null|Sales|null", "Acme|null|Sales, Manager"),
				rows(Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, Organization.DEPARTMENT, Organization.TITLE));
		assertEquals(List.of("met at the fair"), rows(Note.CONTENT_ITEM_TYPE, Note.NOTE));
		assertEquals(List.of(colleagues), rows(GroupMembership.CONTENT_ITEM_TYPE, GroupMembership.GROUP_ROW_ID));
		// Saving with item 1 also stores the card in the holder.
		assertEquals(1, holder().size());
	}

	@Test
	public void cardHolderKeepsCardWithLocationAndGalleryEditsItInPlace() throws Exception {
		rememberPhoneAccount();
		openFromScan(card(1, "Jane", 2, "Doe", 3, "Acme", 18, MAIN_ST));
		// The location shows the geocoded latitude and longitude of the address.
		assertEquals("37.5/127.25", text(editor, R.id.contact_field_location_text));
		saveCard(0);

		List<OcrResult> cards = holder();
		assertEquals(1, cards.size());
		Bizcard stored = (Bizcard) cards.get(0);
		Poi poi = stored.getPoiFromAddress(stored.getFieldsBySection(Bizcard.ESectionAddressInfo).get(0));
		// E6 values are degrees times one million: 37.5 gives 37500000.
		assertEquals(37500000, poi.getLatitudeE6());
		assertEquals(127250000, poi.getLongitudeE6());
		String image = stored.getBizcardImagePath().get(0);
		// The holder keeps its own image file, named starting with B, not scan.jpg.
		assertTrue(new File(image).getName().startsWith("B"));
		assertTrue(new File(image).exists());

		// from the gallery: the front card is edited and modified in place
		GalleryCoverFlowActivity gallery = Robolectric.buildActivity(GalleryCoverFlowActivity.class,
				new Intent().putExtra(GalleryCoverFlowActivity.EXTRA_MODE, GalleryCoverFlowActivity.MODE_BIZCARD)).setup().get();
		Host.waitFor(() -> text(gallery, R.id.gallery_coverflow_text_first_line).equals("Jane Doe"));
		gallery.findViewById(R.id.gallery_coverflow_btn_edit).performClick();
		open(shadowOf(gallery).getNextStartedActivity());
		// When the editor is opened from the gallery, the account block is hidden.
		assertEquals(View.GONE, editor.findViewById(R.id.contact_editor_account).getVisibility());
		ContactFieldEditor fields = tapToEdit(row(2, 1).findViewById(R.id.contact_item_value));
		((EditText) fields.findViewById(R.id.contact_field_text)).setText("Acme Corp");
		save(fields, R.id.contact_field_changed);
		saveCard(0);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

		cards = holder();
		assertEquals(1, cards.size());
		stored = (Bizcard) cards.get(0);
		assertEquals("Acme Corp", stored.getFieldsByType(Bizcard.ETypeCompany).get(0).getFieldText());
		poi = stored.getPoiFromAddress(stored.getFieldsBySection(Bizcard.ESectionAddressInfo).get(0));
		assertEquals(37500000, poi.getLatitudeE6());
		// One card with the same image path shows that the entry was changed in place, not added.
		assertEquals(image, stored.getBizcardImagePath().get(0));
	}

	@Test
	public void cancelledEditLeavesFieldAsItWas() throws Exception {
		rememberPhoneAccount();
		openFromScan(card(1, "Jane", 6, "010 1234 5678", 18, MAIN_ST));
		ContactFieldEditor fields = tapToEdit(row(3, 1).findViewById(R.id.contact_item_value));
		((EditText) fields.findViewById(R.id.contact_field_text)).setText("999");
		// Discarding leaves the number as it was.
		save(fields, R.id.contact_field_discard);
		assertEquals(List.of("Mobile: 010 1234 5678"), section(3));
		// The editor's static card still has one phone, so the discard added no copy.
		assertEquals(1, ContactEditorActivity.getBizcard().getFieldsBySection(Bizcard.ESectionPhoneInfo).size());

		// an edit, then a face picker backed out of: the old number does not come back
		fields = tapToEdit(row(3, 1).findViewById(R.id.contact_item_value));
		((EditText) fields.findViewById(R.id.contact_field_text)).setText("02 555 0100");
		save(fields, R.id.contact_field_changed);
		editor.findViewById(R.id.contact_person_face).performClick();
		choose("Photo albums");
		// A cancelled picker must not undo the edit saved just before it.
		returnResult(Activity.RESULT_CANCELED, null);
		saveCard(1);
		assertEquals(List.of("02 555 0100"), rows(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
	}

	@Test
	public void newAddressTakesNoCoordinatesOfAnother() throws Exception {
		rememberPhoneAccount();
		openFromScan(card(1, "Jane", 18, MAIN_ST));
		assertEquals("37.5/127.25", text(editor, R.id.contact_field_location_text));
		// The existing address is opened and discarded before a new one is added, so the new field
		// comes right after an edit of the geocoded one.
		save(tapToEdit(row(5, 1).findViewById(R.id.contact_item_value)), R.id.contact_field_discard);

		ContactFieldEditor fields = tapToEdit(row(5, 0).findViewById(R.id.contact_item_add));
		((EditText) fields.findViewById(R.id.contact_field_text)).setText("0 Unknown Rd");
		save(fields, R.id.contact_field_changed);
		// The new address is listed before the existing one.
		assertEquals(List.of("Work: 0 Unknown Rd", "Work: " + MAIN_ST), section(5));
		// No place is known for the new address, so the location shows the not-found text, not the
		// other address's coordinates.
		assertEquals(editor.getString(R.string.loc_not_found_location), text(editor, R.id.contact_field_location_text));
	}

	@Test
	public void cardsWithLastNameOnlyOrNoNameGetTheirName() throws Exception {
		rememberPhoneAccount();
		openFromScan(card(2, "Doe", 3, "Acme"));
		assertEquals("Doe", text(editor, R.id.contact_person_name));
		ContactFieldEditor fields = tapToEdit(editor.findViewById(R.id.contact_person_name));
		// For a card with only a last name the name editor stays open.
		assertFalse(fields.isFinishing());
		assertEquals("Doe", text(fields, R.id.contact_field_last_name));
		save(fields, R.id.contact_field_discard);
		saveCard(1);
		// The given name is stored as null.
		assertEquals(List.of("null|Doe"), rows(StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, StructuredName.FAMILY_NAME));

		// A card with no name at all still opens the name editor.
		openFromScan(card(3, "Acme"));
		fields = tapToEdit(editor.findViewById(R.id.contact_person_name));
		assertFalse(fields.isFinishing());
		((EditText) fields.findViewById(R.id.contact_field_first_name)).setText("John");
		((EditText) fields.findViewById(R.id.contact_field_last_name)).setText("Roe");
		save(fields, R.id.contact_field_changed);
		assertEquals("John Roe", text(editor, R.id.contact_person_name));
	}

	@Test
	public void chosenGroupsSurviveAReloadWithAGroupGone() throws Exception {
		rememberPhoneAccount();
		String friends = group("Friends", "jane@corp.example");
		String colleagues = group("Colleagues", "jane@corp.example");
		openFromScan(card(1, "Jane"));
		editor.findViewById(R.id.contact_field_group_text).performClick();
		// Rows 1 and 2 are the two groups made above.
		pickGroups(1, 2);
		assertEquals("Friends, Colleagues", text(editor, R.id.contact_field_group_text));

		RuntimeEnvironment.getApplication().getContentResolver().delete(Groups.CONTENT_URI, "_id = ?", new String[] { friends });
		// Pausing and resuming makes the editor read the groups again, and the deleted one is
		// dropped from the choice.
		controller.pause().resume();
		assertEquals("Colleagues", text(editor, R.id.contact_field_group_text));
		saveCard(1);
		// Only the remaining group becomes a membership row.
		assertEquals(List.of(colleagues), rows(GroupMembership.CONTENT_ITEM_TYPE, GroupMembership.GROUP_ROW_ID));
	}
}
