/*
 * Drives the gallery screens in Robolectric. Each test first stores cards (kind 0) or documents
 * (kind 1) straight through GalleryDataHandler. It then builds GalleryListActivity,
 * GalleryCoverFlowActivity, GalleryDetailedView or GalleryDetailedDocEditor from an Intent and
 * works it through clicks, menus and dialogs. Tests poll with Host.waitFor until rows or text
 * lines appear before reading them. Outcomes are checked through the intents each screen starts,
 * read one at a time with next(), and through saved preferences. Static fields such as
 * GalleryListActivity.getSelectedItem and GDocsInputFileNameActivity.uploadFilePath are checked
 * too, and afterwards the stored counts and the image files.
 */
package com.cylazo.mobireader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cylazo.mobireader.engine.recogdata.Bizcard;
import com.cylazo.mobireader.engine.recogdata.BizcardField;
import com.cylazo.mobireader.engine.recogdata.Document;
import com.cylazo.mobireader.engine.recogdata.OcrResult;
import com.cylazo.mobireader.engine.recogdata.Poi;
import com.cylazo.mobireader.gallerydatahandler.GalleryDataHandler;
import com.cylazo.mobireader.pro.R;

/** Card holder and document folder: list, sort, delete, open, cover flow, picker and detail edit. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	@Before
	public void mountStorage() {
		Host.mountStorage();
	}

	/**
	 * Writes a real 40×30 JPEG, unlike GalleryDataTest.file, so code that decodes the image, such
	 * as the list's thumbnails, can load it.
	 */
	static File jpeg(String name) throws Exception {
		File f = new File(Interfaces.mobiImagesFolder, name);
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	/**
	 * Extends the three-field card from GalleryDataTest with an office phone and a JPEG written
	 * under the given name.
	 */
	static Bizcard card(String first, String last, String company, String phone, String image) throws Exception {
		Bizcard card = GalleryDataTest.card(first, last, company);
		card.addField(new BizcardField(Bizcard.ETypePhoneOffice, phone, new Rect()));
		card.addBizcardImagePath(jpeg(image).getPath());
		return card;
	}

	static void storeDoc(String path, String text, long time) {
		Document doc = GalleryDataTest.doc(path, time);
		doc.setText(text);
		store(1, doc);
	}

	/**
	 * Opens and closes its own handler for each item, so a screen built later reads the items
	 * through a handler of its own; a refused insert fails the test at once.
	 */
	static void store(int kind, OcrResult item) {
		GalleryDataHandler handler = new GalleryDataHandler(RuntimeEnvironment.getApplication()).open();
		assertTrue(handler.getDataOperator(kind).insertData(item));
		handler.close();
	}

	/** The list as the main menu's holder opens it, loaded. */
	static GalleryListActivity openList(int mode) throws Exception {
		return openListController(mode).get();
	}

	static ActivityController<GalleryListActivity> openListController(int mode) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryListActivity.class)
				.putExtra("mode", mode).putExtra("caller class", 1);
		// setup() takes the activity through create to resume; rows appear later, so the helper
		// polls until an adapter is set and at least one child view exists.
		ActivityController<GalleryListActivity> list = Robolectric.buildActivity(GalleryListActivity.class, intent).setup();
		ListView view = list.get().findViewById(R.id.listview);
		Host.waitFor(() -> view.getAdapter() != null && view.getChildCount() > 0);
		return list;
	}

	/**
	 * row indexes the ListView's child views, not adapter positions; the tests only read the first
	 * few rows.
	 */
	static String rowText(ListView view, int row, int id) {
		return ((TextView) view.getChildAt(row).findViewById(id)).getText().toString();
	}

	static Intent next(Activity a) {
		// getNextStartedActivity removes the intent it returns, so each call consumes one started
		// activity and a second call sees the next one.
		return shadowOf(a).getNextStartedActivity();
	}

	static void clickDialogButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// Idling the main looper runs whatever the button's handler posted before the test checks
		// the outcome.
		ShadowLooper.idleMainLooper();
	}

	static int count(int kind) {
		GalleryDataHandler handler = new GalleryDataHandler(RuntimeEnvironment.getApplication()).open();
		int n = handler.getDataOperator(kind).getDataCount();
		handler.close();
		return n;
	}

	/** Long-presses the row and picks the context menu's item (through its submenu). */
	static void contextAction(ListView view, int row, int itemId) {
		assertTrue(view.getChildAt(row).performLongClick());
		pickMenuItem(itemId);
	}

	static void pickMenuItem(int itemId) {
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			MenuItem item = (MenuItem) items.getItem(i);
			// An item matches directly or when its submenu holds the wanted id; in the second case
			// clicking it opens the submenu as a new dialog and the search repeats there.
			boolean sub = item.hasSubMenu() && item.getSubMenu().findItem(itemId) != null;
			if (item.getItemId() == itemId || sub) {
				shadowOf(menu).clickOnItem(i);
				ShadowLooper.idleMainLooper();
				if (sub) pickMenuItem(itemId);
				return;
			}
		}
		fail("no menu item " + itemId);
	}

	static String line(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The cover flow as the list opens it in landscape, loaded. */
	static ActivityController<GalleryCoverFlowActivity> openCoverFlow(int mode) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryListActivity.class)
				.putExtra("mode", mode).putExtra("caller class", 1);
		// finished in onCreate, so Android goes on to onDestroy only
		GalleryListActivity list = Robolectric.buildActivity(GalleryListActivity.class, intent).create().get();
		// In landscape the list finishes at once and starts the cover flow; that started intent is
		// what the cover flow is built from, so it carries the extras the app sets.
		assertTrue(list.isFinishing());
		ActivityController<GalleryCoverFlowActivity> cf = Robolectric.buildActivity(GalleryCoverFlowActivity.class, next(list)).setup();
		// Loading counts as done once the first text line under the panels is non-empty.
		Host.waitFor(() -> line(cf.get(), R.id.gallery_coverflow_text_first_line).length() > 0);
		return cf;
	}

	/** Taps the front panel (offset 0) or the one right of it (1), which the holder brings to the front. */
	static void tapPanel(GalleryCoverFlowActivity cf, int offset) {
		View world = ((ViewGroup) cf.findViewById(R.id.coverflow_view)).getChildAt(0);
		// Draws the view once into an off-screen bitmap so its drawing code has run before the
		// touch arrives.
		world.draw(new Canvas(Bitmap.createBitmap(world.getWidth(), world.getHeight(), Bitmap.Config.ARGB_8888)));
		// The x offset from centre is offset × 1.5 × height / 2.4: for a view 480 pixels high,
		// offset 1 taps 300 pixels right of centre and offset 0 taps the centre; y is the vertical
		// centre.
		float x = world.getWidth() / 2f + offset * 1.5f * world.getHeight() / 2.4f, y = world.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A down and an up 10 ms apart at one spot make a tap; the looper then runs work posted
		// within the next second.
		world.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		world.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	static void pickFromList(Activity a, int button, int item) {
		// The button opens a list dialog, and item is the index picked in it.
		a.findViewById(button).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void listShowsStoredCardsInSavedOrderWithThumbnails() throws Exception {
		// Stored in the order Young, Adams, Cole; with the company criterion the rows are expected
		// as Bob (blank company), Zoe (Alpha), Anna (Beta), so the sort decides the order, not
		// insertion.
		store(0, card("Anna", "Young", "Beta", "555 0200", "B101217a0002.jpg"));
		store(0, card("Zoe", "Adams", "Alpha", "555 0100", "B101217a0001.jpg"));
		store(0, card("Bob", "Cole", "   ", "555 0300", "B101217a0003.jpg")); // a blank company
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("bizcard_order_criteria", 2).commit(); // by company
		GalleryListActivity list = openList(0);
		ListView view = list.findViewById(R.id.listview);
		assertEquals("Bob Cole", rowText(view, 0, R.id.item_nameInfo));
		// A company of only spaces gets the no-name header, while the next row's header is the
		// first letter of its company, A for Alpha.
		assertEquals(list.getString(R.string.gallery_biz_no_name), rowText(view, 0, R.id.order_header));
		assertEquals("Zoe Adams", rowText(view, 1, R.id.item_nameInfo));
		assertEquals("A", rowText(view, 1, R.id.order_header));
		assertEquals("Anna Young", rowText(view, 2, R.id.item_nameInfo));
		assertEquals("555 0200", rowText(view, 2, R.id.item_telInfo));
		// The thumbnail is set after the row appears, so the test polls for it.
		Host.waitFor(() -> ((ImageView) view.getChildAt(2).findViewById(R.id.item_image)).getDrawable() != null);
	}

	@Test
	public void sortByFileTypeIsKept() throws Exception {
		// Dated 1000, 5000 and 3000; by default the newest document, new text, is the first row.
		storeDoc(jpeg("D101217a0001.jpg").getPath(), "old text", 1000);
		storeDoc(jpeg("D101217a0002.jpg").getPath(), "new text", 5000);
		storeDoc(new File(Interfaces.mobiImagesFolder, "P101217a0001.pdf").getPath(), "", 3000);
		GalleryListActivity list = openList(1);
		ListView view = list.findViewById(R.id.listview);
		assertEquals("new text", rowText(view, 0, R.id.item_docu_text));
		shadowOf(list).clickMenuItem(R.id.gallery_list_options_sort);
		// Picks the sort dialog's second item; the wait ends once the PDF mark shows on the first
		// row, meaning the PDF moved ahead of both image documents.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Host.waitFor(() -> view.getChildCount() == 3 && view.getChildAt(0).findViewById(R.id.item_docu_mark_pdf).getVisibility() == View.VISIBLE);
		assertEquals("new text", rowText(view, 1, R.id.item_docu_text));
		// The choice is saved under document_order_criteria as 4, not as the dialog index 1.
		assertEquals(4, PreferenceManager.getDefaultSharedPreferences(list).getInt("document_order_criteria", 0));
	}

	@Test
	public void deleteTickedItemsAndContextMenuDeleteOfOne() throws Exception {
		File a = jpeg("D101217a0001.jpg"), b = jpeg("D101217a0002.jpg"), c = jpeg("D101217a0003.jpg");
		storeDoc(a.getPath(), "aaa", 1000);
		storeDoc(b.getPath(), "bbb", 2000);
		storeDoc(c.getPath(), "ccc", 3000);
		GalleryListActivity list = openList(1);
		ListView view = list.findViewById(R.id.listview);
		shadowOf(list).clickMenuItem(R.id.gallery_list_options_delete);
		// In delete mode a row click ticks it: row 0 is ccc, the newest at 3000, so only c.jpg
		// goes after confirming.
		view.performItemClick(view.getChildAt(0), 0, 0);
		list.findViewById(R.id.gallery_item_delete_done).performClick();
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		Host.waitFor(() -> view.getAdapter() != null && view.getCount() == 2 && view.getChildCount() == 2);
		assertFalse(c.exists());
		assertEquals(2, count(1));

		// ticks left behind by a cancelled delete mode are not what the context menu deletes
		shadowOf(list).clickMenuItem(R.id.gallery_list_options_delete);
		// Ticks bbb, now row 0, then cancels; the context delete on row 1 must remove only aaa, so
		// b.jpg survives.
		view.performItemClick(view.getChildAt(0), 0, 0);
		list.findViewById(R.id.gallery_item_delete_cancel).performClick();
		contextAction(view, 1, R.id.gallery_doc_context_delete);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		Host.waitFor(() -> view.getAdapter() != null && view.getCount() == 1 && view.getChildCount() == 1);
		assertFalse(a.exists());
		assertTrue(b.exists());
		assertEquals("bbb", rowText(view, 0, R.id.item_docu_text));
	}

	@Test
	public void openItemsAndDocumentContextActions() throws Exception {
		File image = jpeg("D101217a0001.jpg"), pdf = new File(Interfaces.mobiImagesFolder, "P101217a0001.pdf");
		storeDoc(image.getPath(), "hello text", 5000);
		storeDoc(pdf.getPath(), "", 3000);
		GalleryListActivity list = openList(1);
		ListView view = list.findViewById(R.id.listview);

		// Row 0 is the image document (5000, newer than the PDF's 3000); it opens
		// GalleryDetailedView with mode 1 and leaves the item in a static field.
		view.performItemClick(view.getChildAt(0), 0, 0);
		Intent detail = next(list);
		assertEquals(GalleryDetailedView.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra("mode", -1));
		assertEquals("hello text", ((Document) GalleryListActivity.getSelectedItem()).getTextOnly());

		// The PDF row starts a chooser wrapping an ACTION_VIEW intent, so the viewer intent is
		// read from EXTRA_INTENT.
		view.performItemClick(view.getChildAt(1), 1, 1);
		Intent viewer = next(list).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		assertEquals(pdf.getPath(), viewer.getData().getPath());

		contextAction(view, 0, R.id.gallery_doc_context_mms);
		Intent mms = next(list);
		assertEquals("sms:", mms.getDataString());
		assertEquals("hello text", mms.getStringExtra("sms_body"));

		contextAction(view, 1, R.id.gallery_doc_context_email);
		Intent mail = next(list).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("file://" + pdf.getPath(), mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());

		// Google Docs: the PDF is uploaded as the file, the text as a text file
		contextAction(view, 1, R.id.gallery_doc_context_google_docs);
		// The upload fields are static: type 1 with the PDF's own path for a PDF, type 2 with a
		// newly written file holding the text for an image document.
		assertEquals(1, GDocsInputFileNameActivity.uploadFileType);
		assertEquals(pdf.getPath(), GDocsInputFileNameActivity.uploadFilePath);
		contextAction(view, 0, R.id.gallery_doc_context_google_docs);
		assertEquals(2, GDocsInputFileNameActivity.uploadFileType);
		assertEquals("hello text", new String(Files.readAllBytes(new File(GDocsInputFileNameActivity.uploadFilePath).toPath())));
	}

	@Test
	public void pickerReturnsChosenImagePaths() throws Exception {
		File a = jpeg("D101217a0001.jpg"), b = jpeg("D101217a0002.jpg");
		storeDoc(a.getPath(), "aaa", 1000);
		storeDoc(b.getPath(), "bbb", 2000);
		storeDoc(new File(Interfaces.mobiImagesFolder, "P101217a0001.pdf").getPath(), "", 3000);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryListActivity.class)
				.putExtra("mode", 3).putExtra("caller class", 0).putExtra("selected numbers", 23);
		GalleryListActivity list = Robolectric.buildActivity(GalleryListActivity.class, intent).setup().get();
		ListView view = list.findViewById(R.id.listview);
		Host.waitFor(() -> view.getAdapter() != null && view.getChildCount() > 0);
		assertEquals(2, view.getCount());
		view.performItemClick(view.getChildAt(1), 1, 1);
		view.performItemClick(view.getChildAt(0), 0, 0); // over the limit of 24 pages
		assertEquals(list.getString(R.string.imgtopdf_limit_error), ShadowToast.getTextOfLatestToast());
		// Done finishes with result code 0 and only the accepted pick, aaa's path, since row 1
		// holds the older document.
		list.findViewById(R.id.gallery_item_add_done).performClick();
		assertTrue(list.isFinishing());
		assertEquals(0, shadowOf(list).getResultCode());
		assertArrayEquals(new String[] { a.getPath() }, shadowOf(list).getResultIntent().getStringArrayExtra("items_path"));
	}

	@Test
	public void detailEditOfDocumentTextIsSaved() throws Exception {
		storeDoc(jpeg("D101217a0001.jpg").getPath(), "old text", 1000);
		ActivityController<GalleryListActivity> controller = openListController(1);
		GalleryListActivity list = controller.get();
		ListView view = list.findViewById(R.id.listview);
		view.performItemClick(view.getChildAt(0), 0, 0);
		Intent open = next(list);
		// The detail screen is built from the list's started intent, and the editor from the
		// detail's, as the app would start them.
		GalleryDetailedView detail = Robolectric.buildActivity(GalleryDetailedView.class, open).setup().get();
		shadowOf(detail).clickMenuItem(R.id.gallery_detailed_doc_edit);
		Intent edit = next(detail);
		assertEquals("old text", edit.getStringExtra("doc_contents"));
		GalleryDetailedDocEditor editor = Robolectric.buildActivity(GalleryDetailedDocEditor.class, edit).setup().get();
		((TextView) editor.findViewById(R.id.detailed_doc_editor)).setText("new text");
		editor.findViewById(R.id.detailed_doc_edit_done).performClick();
		assertTrue(editor.isFinishing());
		// Robolectric does not pass results between separately built activities, so the editor's
		// result is handed to the detail screen by hand; the detail then shows the text, stores it
		// and sets RESULT_OK.
		shadowOf(detail).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertEquals("new text", ((TextView) detail.findViewById(R.id.detailed_doc_content)).getText().toString());
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		GalleryDataHandler handler = new GalleryDataHandler(RuntimeEnvironment.getApplication()).open();
		assertEquals("new text", ((Document) handler.getDataOperator(1).getAllDatas().get(0)).getTextOnly());
		handler.close();
		// back in the list, which reloads
		shadowOf(list).receiveResult(open, Activity.RESULT_OK, null);
		// After the result, pausing and resuming the list makes it reload from storage, which the
		// final wait checks.
		controller.pause().resume();
		Host.waitFor(() -> view.getChildCount() == 1 && rowText(view, 0, R.id.item_docu_text).equals("new text"));
	}

	@Test
	@Config(qualifiers = "land")
	public void coverFlowOfCardsCallsMessagesEditsSortsAndDeletes() throws Exception {
		// Jane has an office e-mail and Bob does not, so their message dialogs differ in length.
		Bizcard jane = card("Jane", "Adams", "Zeta", "02 123 4567", "B101217a0001.jpg");
		jane.addField(new BizcardField(Bizcard.ETypeEMailOffice, "jane@example.com", new Rect()));
		store(0, jane);
		store(0, card("Bob", "Young", "Acme", "555 0200", "B101217a0002.jpg"));
		ActivityController<GalleryCoverFlowActivity> controller = openCoverFlow(0);
		GalleryCoverFlowActivity cf = controller.get();
		assertEquals("Jane Adams", line(cf, R.id.gallery_coverflow_text_first_line));

		// In the call dialog item 0 is the office phone; in the message dialog item 1 is Jane's
		// e-mail, which starts a mailto chooser.
		pickFromList(cf, R.id.gallery_coverflow_btn_call, 0);
		Intent call = next(cf);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("02 123 4567", call.getData().getSchemeSpecificPart());

		pickFromList(cf, R.id.gallery_coverflow_btn_msg, 1);
		Intent mail = next(cf).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:jane@example.com", mail.getDataString());
		cf.findViewById(R.id.gallery_coverflow_btn_msg).performClick();
		// Cancelling the dialog must start nothing, or the next() after the tap below would read a
		// stale intent.
		ShadowDialog.getLatestDialog().cancel();
		ShadowLooper.idleMainLooper();

		// Tapping the panel right of the front brings Bob forward; with no e-mail, his message
		// dialog has one item, an SMS to his phone.
		tapPanel(cf, 1);
		assertEquals("Bob Young", line(cf, R.id.gallery_coverflow_text_first_line));
		cf.findViewById(R.id.gallery_coverflow_btn_msg).performClick();
		AlertDialog msg = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(1, msg.getListView().getAdapter().getCount());
		shadowOf(msg).clickOnItem(0);
		assertEquals("sms:555 0200", next(cf).getDataString());

		cf.findViewById(R.id.gallery_coverflow_btn_edit).performClick();
		Intent edit = next(cf);
		assertEquals("com.cylazo.mobireader.contacts.ContactEditorActivity", edit.getComponent().getClassName());
		assertEquals(1, edit.getIntExtra("_mode", -1));
		assertEquals(0, edit.getIntExtra("extra_from", -1));
		// The card to edit is left in a static front-item field; extra_from is 0 from the cover
		// flow and 1 from the detail screen, as the last test shows.
		assertEquals("Bob", GalleryCoverFlowActivity.getFrontItem().getName(Bizcard.ETypeFirstName));

		// by company Bob comes first, and the front position (1) now shows Jane
		pickFromList(cf, R.id.gallery_coverflow_btn_sort, 1);
		Host.waitFor(() -> line(cf, R.id.gallery_coverflow_text_first_line).equals("Jane Adams"));
		// Sort item 1 is saved as criterion 2, the value the list test uses for company order.
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(cf).getInt("bizcard_order_criteria", 0));

		cf.findViewById(R.id.gallery_coverflow_btn_delete).performClick();
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		// After Jane is deleted, Bob moves to the front and her image file is removed; deleting
		// the last card leaves the cover flow and starts the main menu.
		assertEquals("Bob Young", line(cf, R.id.gallery_coverflow_text_first_line));
		assertEquals(1, count(0));
		assertFalse(new File(Interfaces.mobiImagesFolder, "B101217a0001.jpg").exists());
		cf.findViewById(R.id.gallery_coverflow_btn_delete).performClick();
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(MainMenu_Pro.class.getName(), next(cf).getComponent().getClassName());
		assertEquals(0, count(0));
	}

	@Test
	@Config(qualifiers = "land")
	public void coverFlowOpensAndSendsDocumentsAndRotatesBackToList() throws Exception {
		File pdf = new File(Interfaces.mobiImagesFolder, "P101217a0001.pdf");
		storeDoc(jpeg("D101217a0001.jpg").getPath(), "doc text", 5000);
		storeDoc(pdf.getPath(), "", 3000);
		ActivityController<GalleryCoverFlowActivity> controller = openCoverFlow(1);
		GalleryCoverFlowActivity cf = controller.get();
		assertEquals("doc text", line(cf, R.id.gallery_coverflow_text_second_line));

		// For a document the edit button opens a share dialog: item 0 sends the text as SMS, and
		// item 2 uploads it to Google Docs as a text file (type 2).
		pickFromList(cf, R.id.gallery_coverflow_btn_edit, 0);
		assertEquals("doc text", next(cf).getStringExtra("sms_body"));
		pickFromList(cf, R.id.gallery_coverflow_btn_edit, 2);
		assertEquals(2, GDocsInputFileNameActivity.uploadFileType);
		assertEquals("doc text", new String(Files.readAllBytes(new File(GDocsInputFileNameActivity.uploadFilePath).toPath())));
		// Consumes one pending started intent so that later next() calls line up with later
		// actions.
		next(cf);

		tapPanel(cf, 1);
		// With the PDF at the front its icon shows, and item 0 of the same dialog sends the PDF
		// file as an e-mail attachment.
		assertEquals(View.VISIBLE, cf.findViewById(R.id.gallery_coverflow_pdf_icon).getVisibility());
		pickFromList(cf, R.id.gallery_coverflow_btn_edit, 0);
		Intent mail = next(cf).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("file://" + pdf.getPath(), mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		// Tapping the front panel opens the front item, here the PDF in a viewer chooser.
		tapPanel(cf, 0);
		assertEquals("application/pdf", next(cf).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
		// Turning to portrait makes the cover flow start the list again with the same mode and
		// caller class.
		RuntimeEnvironment.setQualifiers("port");
		controller.configurationChange(cf.getResources().getConfiguration());
		Intent list = next(cf);
		assertEquals(GalleryListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(1, list.getIntExtra("mode", -1));
		assertEquals(1, list.getIntExtra("caller class", -1));
	}

	@Test
	public void cardOpensDetailThatCallsMessagesMapsEditsAndDeletes() throws Exception {
		Bizcard card = card("Jane", "Doe", "Acme", "02 123 4567", "B101217a0001.jpg");
		card.addField(new BizcardField(Bizcard.ETypeEMailOffice, "jane@example.com", new Rect()));
		BizcardField address = new BizcardField(Bizcard.ETypeAddressOffice, "1 Main St", new Rect());
		card.addField(address);
		card.setPoiForField(new Poi(37.5, 127.0), address);
		store(0, card);
		GalleryListActivity list = openList(0);
		ListView view = list.findViewById(R.id.listview);
		view.performItemClick(view.getChildAt(0), 0, 0);
		Intent open = next(list);
		assertEquals(0, open.getIntExtra("mode", -1));
		GalleryDetailedView detail = Robolectric.buildActivity(GalleryDetailedView.class, open).setup().get();
		assertEquals("Jane Doe", line(detail, R.id.detailed_biz_name));

		detail.findViewById(R.id.detailed_biz_btn_call).performClick();
		// Spaces in the number come back percent-encoded in the tel: URI, hence the replace.
		assertEquals("tel:02 123 4567", next(detail).getData().toString().replace("%20", " "));
		pickFromList(detail, R.id.detailed_biz_btn_msg, 1);
		assertEquals("mailto:jane@example.com", next(detail).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString());
		// The map screen gets the stored location of the address field, latitude 37.5.
		shadowOf(detail).clickMenuItem(R.id.gallery_detailed_biz_location);
		Intent map = next(detail);
		assertEquals(37.5, map.getDoubleExtra("_extra_latitude", 0), 1e-6);
		shadowOf(detail).clickMenuItem(R.id.gallery_detailed_biz_edit);
		assertEquals(1, next(detail).getIntExtra("extra_from", -1));

		// Deleting from the detail screen removes the stored card and its image, and reports
		// RESULT_OK to the caller.
		detail.findViewById(R.id.detailed_delete).performClick();
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		assertEquals(0, count(0));
		assertFalse(new File(Interfaces.mobiImagesFolder, "B101217a0001.jpg").exists());
	}
}
