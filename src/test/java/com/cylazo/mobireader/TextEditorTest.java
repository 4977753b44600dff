/*
 * Exercises the text editor and translator that follow a document scan. setUp places a Document in
 * the engine's private result field, and openEditor() then finds that text in the editor and swaps
 * in its own. Saves are checked as files in the images folder matched by name pattern, as database
 * rows under data operator 1, and as media store entries. Sending, upload and preview are checked
 * from the intents the editor starts. Work that runs on worker threads is waited for by polling
 * the main looper with short sleeps until a toast, a started activity or a re-enabled button
 * appears.
 */
package com.cylazo.mobireader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;

import com.cylazo.imageviewer.ImageViewerActivity;
import com.cylazo.mobireader.engine.OcrEngine;
import com.cylazo.mobireader.engine.OcrEngineHolder;
import com.cylazo.mobireader.engine.recogdata.Document;
import com.cylazo.mobireader.engine.recogdata.OcrResult;
import com.cylazo.mobireader.gallerydatahandler.GalleryDataHandler;
import com.cylazo.mobireader.host.HostMediaProvider;
import com.cylazo.mobireader.pro.R;

/** The end of the document scan: edit, save (TXT, RTF, document folder), send, upload, preview, translate. */
@RunWith(RobolectricTestRunner.class)
public class TextEditorTest {
	private File image;

	@Before
	public void recognizedDocument() throws Exception {
		Host.mountStorage();
		// The media provider shadow is registered under the MediaStore authority so that the
		// document save's media insert and the later query reach the same store.
		Robolectric.setupContentProvider(HostMediaProvider.class, MediaStore.AUTHORITY);
		// exported() requires exactly one matching file, so leftovers from an earlier test in this
		// shared folder would break it.
		for (File f : Interfaces.mobiImagesFolder.listFiles()) {
			if (f.isFile()) f.delete(); // the folder is fixed when Interfaces loads, so it outlives each test
		}
		image = new File(Interfaces.mobiTmpFolder, "capture.jpg");
		try (FileOutputStream out = new FileOutputStream(image)) {
			// A real 40 by 30 JPEG is written so that a save which copies the image has actual
			// bytes, which savesDocumentInDocumentFolder compares.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// What the recognition leaves in the engine: a Document with its image path.
		Document doc = new Document();
		doc.setText("Recognized line\nsecond line");
		doc.setDocumentImagePath(image.getPath());
		OcrEngine engine = (OcrEngine) OcrEngineHolder.instance(OcrEngineHolder.TYPE_ENGINE_EUR);
		Field result = OcrEngine.class.getDeclaredField("result");
		result.setAccessible(true);
		// The editor takes its text from this field when the intent's "result" extra is null;
		// without it the first assertion in openEditor fails.
		result.set(engine, doc);
	}

	/** The editor as RecognitionViewActivity opens it (MenuHelper.startTextView with no text and the image path). */
	private TextEditor openEditor(String text) {
		Intent intent = new Intent().setClassName("com.cylazo.mobireader.pro", TextEditor.class.getName())
				.putExtra("result", (String) null).putExtra("imagePath", image.getPath());
		TextEditor editor = Robolectric.buildActivity(TextEditor.class, intent).setup().get();
		EditText field = editor.findViewById(R.id.text_field);
		assertEquals("Recognized line\nsecond line", field.getText().toString());
		field.setText(text);
		return editor;
	}

	private static void chooseItem(int index) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		ShadowLooper.idleMainLooper();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** Runs the main looper until the activity starts another one (worker threads post back to it). */
	private static Intent awaitStarted(Activity activity) throws Exception {
		for (int i = 0; i < 600; i++) {
			// Each round idles the main looper before checking, so runnables posted by a worker
			// are run; 600 rounds of 50 ms give up after about 30 seconds.
			ShadowLooper.idleMainLooper();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) return next;
			Thread.sleep(50);
		}
		throw new AssertionError("nothing started");
	}

	private static File exported(String ext) {
		// Exported names are T, six digits, then a0001 and the extension. Only the given extension
		// is matched, so the TXT and the later RTF from the same test are each found alone.
		File[] files = Interfaces.mobiImagesFolder.listFiles((d, n) -> n.matches("T\\d{6}a0001\\." + ext));
		assertEquals(1, files.length);
		return files[0];
	}

	@Test
	public void savesEditedTextAsTxtAndRtf() throws Exception {
		TextEditor editor = openEditor("Edited {text}\nline two");
		editor.findViewById(R.id.text_editor_btn_save).performClick();
		// The first chooser picks the target (0 text file, 1 document folder), the second picks
		// the format (0 TXT, 1 RTF).
		chooseItem(0); // text file
		chooseItem(0); // TXT
		assertEquals(editor.getString(R.string.c_err_save_success), ShadowToast.getTextOfLatestToast());
		assertEquals(MainMenu_Pro.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
		// The TXT starts with a byte order mark, and the editor's \n line ends are written as
		// \r\n.
		assertEquals("\uFEFFEdited {text}\r\nline two", read(exported("txt")));

		// The menu's save-to-text-file entry skips the target chooser, so only the format choice
		// follows.
		shadowOf(editor).clickMenuItem(R.id.texteditor_options_save_into_textfile);
		chooseItem(1); // RTF
		String rtf = read(exported("rtf"));
		// The first paragraph opens the section without a \par before it (no blank first line).
		assertTrue(rtf, rtf.contains("\\sectd\n\\pard\\plain \\fs20 Edited \\{text\\}\n\\par\\pard\\plain \\fs20 line two}"));
	}

	@Test
	public void savesDocumentInDocumentFolder() throws Exception {
		TextEditor editor = openEditor("Edited document");
		editor.findViewById(R.id.text_editor_btn_save).performClick();
		chooseItem(1); // document folder
		// This save finishes on a worker thread, so the return to the main menu is awaited before
		// the toast is read.
		assertEquals(MainMenu_Pro.class.getName(), awaitStarted(editor).getComponent().getClassName());
		assertEquals(editor.getString(R.string.c_err_save_success), ShadowToast.getTextOfLatestToast());

		GalleryDataHandler db = new GalleryDataHandler(editor).open();
		List<OcrResult> docs = db.getDataOperator(1).getAllDatas();
		db.close();
		assertEquals(1, docs.size());
		Document stored = (Document) docs.get(0);
		assertEquals("Edited document", stored.getTextOnly());
		File copy = new File(stored.getDocumentImagePath());
		assertEquals(Interfaces.mobiImagesFolder, copy.getParentFile());
		// The image is copied into the images folder under a D-prefixed name, byte for byte. The
		// file in the tmp folder is left as it was.
		assertTrue(copy.getName(), copy.getName().matches("D\\d{6}a0001\\.jpg"));
		assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(copy.toPath()));
		try (Cursor media = editor.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
				MediaStore.Images.Media.DATA + " = ?", new String[] { copy.getPath() }, null)) {
			assertEquals(1, media.getCount());
		}
	}

	@Test
	public void documentSaveFailsWithoutImageAndStoresNothing() throws Exception {
		TextEditor editor = openEditor("Edited document");
		// The image is removed after the editor opened, so the failure comes from the save itself
		// and must leave both the database and the started activities empty.
		image.delete();
		shadowOf(editor).clickMenuItem(R.id.texteditor_options_save_into_doc_folder);
		String failed = editor.getString(R.string.c_err_save_failed);
		for (int i = 0; i < 200 && !failed.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(failed, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(editor).getNextStartedActivity());
		GalleryDataHandler db = new GalleryDataHandler(editor).open();
		assertEquals(0, db.getDataOperator(1).getDataCount());
		db.close();
	}

	@Test
	public void sendsByMmsAndEmailUploadsToDocsAndPreviewsImage() throws Exception {
		TextEditor editor = openEditor("Send me\nplease");
		shadowOf(editor).clickMenuItem(R.id.texteditor_options_mms);
		Intent mms = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mms.getAction());
		assertEquals("sms:", mms.getDataString());
		// The SMS body keeps plain \n line ends. Only the file written for upload below converts
		// them to \r\n, and that file has no byte order mark.
		assertEquals("Send me\nplease", mms.getStringExtra("sms_body"));

		shadowOf(editor).clickMenuItem(R.id.texteditor_options_email);
		// E-mail is started through a chooser, so the send intent is read from the chooser's
		// EXTRA_INTENT.
		Intent mail = shadowOf(editor).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Send me\nplease", mail.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(editor).clickMenuItem(R.id.texteditor_options_googledocs);
		assertEquals(GDocsActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
		// The upload's type and file path are static fields on GDocsInputFileNameActivity, set
		// before GDocsActivity starts.
		assertEquals(2, GDocsInputFileNameActivity.uploadFileType);
		assertEquals("Send me\r\nplease", read(new File(GDocsInputFileNameActivity.uploadFilePath)));

		shadowOf(editor).clickMenuItem(R.id.texteditor_options_preview);
		Intent view = shadowOf(editor).getNextStartedActivity();
		assertEquals(ImageViewerActivity.class.getName(), view.getComponent().getClassName());
		assertArrayEquals(new String[] { image.getPath() }, view.getStringArrayExtra("paths"));
	}

	@Test
	public void emptyTextIsNeitherSentNorSaved() {
		TextEditor editor = openEditor("");
		shadowOf(editor).clickMenuItem(R.id.texteditor_options_mms);
		// Empty text is refused with a toast for SMS. The e-mail and text-file attempts that
		// follow must start nothing either, and the editor stays open.
		assertEquals(editor.getString(R.string.c_err_empty_content), ShadowToast.getTextOfLatestToast());
		shadowOf(editor).clickMenuItem(R.id.texteditor_options_email);
		shadowOf(editor).clickMenuItem(R.id.texteditor_options_save_into_textfile);
		chooseItem(0);
		assertEquals(editor.getString(R.string.c_err_save_failed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(editor).getNextStartedActivity());
		assertFalse(editor.isFinishing());
	}

	/** The translator as the editor's Translate option opens it, with source and target chosen in its lists. */
	private TranslationActivity openTranslator(String text, String from, String into) {
		TextEditor editor = openEditor(text);
		shadowOf(editor).clickMenuItem(R.id.texteditor_options_trans);
		TranslationActivity tr = Robolectric.buildActivity(TranslationActivity.class,
				shadowOf(editor).getNextStartedActivity()).setup().get();
		assertEquals(text, ((EditText) tr.findViewById(R.id.trans_from_TV)).getText().toString());
		select(tr.findViewById(R.id.from_trans), from);
		select(tr.findViewById(R.id.into_trans), into);
		return tr;
	}

	private static void select(Spinner spinner, String language) {
		for (int i = 0; i < spinner.getCount(); i++) {
			// Spinner items are compared as language names, so a language missing from a list
			// fails through the AssertionError below instead of leaving the earlier selection.
			if (language.equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError(language + " not offered");
	}

	private static String translate(TranslationActivity tr) throws Exception {
		tr.findViewById(R.id.translation).performClick();
		// The Translate button is disabled while a translation runs. The loop waits up to 600
		// rounds of 50 ms for it to come back, then reads the target field.
		for (int i = 0; i < 600 && !tr.findViewById(R.id.translation).isEnabled(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(tr.findViewById(R.id.translation).isEnabled());
		return ((EditText) tr.findViewById(R.id.trans_into_TV)).getText().toString();
	}

	@Test
	public void translatesSpanishIntoEnglishAndSavesIt() throws Exception {
		TranslationActivity tr = openTranslator("El gato es negro.", "Spanish", "English");
		// The two selections are stored as integers under these keys in the default shared
		// preferences, which is where the reopened translator restores them from.
		assertEquals(37, PreferenceManager.getDefaultSharedPreferences(tr).getInt("translate_mode", 0));
		assertEquals(11, PreferenceManager.getDefaultSharedPreferences(tr).getInt("transInto_mode", 0));
		assertEquals("The cat is black.", translate(tr).trim());

		shadowOf(tr).clickMenuItem(R.id.translator_options_save);
		chooseItem(0); // TXT
		// The saved translation uses the same TXT writer, so it also starts with a byte order
		// mark.
		assertEquals("\uFEFFThe cat is black.", read(exported("txt")).trim());

		// The chosen languages come back with the next translation.
		tr = Robolectric.buildActivity(TranslationActivity.class, tr.getIntent()).setup().get();
		assertEquals("Spanish", ((Spinner) tr.findViewById(R.id.from_trans)).getSelectedItem());
		assertEquals("English", ((Spinner) tr.findViewById(R.id.into_trans)).getSelectedItem());
	}

	@Test
	public void pairWithoutTranslationShowsFailure() throws Exception {
		// Hindi is offered in both lists; no Hindi pair is installed, so this must fail, not auto-detect.
		TranslationActivity tr = openTranslator("El gato es negro.", "Hindi", "English");
		assertEquals(48, PreferenceManager.getDefaultSharedPreferences(tr).getInt("translate_mode", 0));
		// The failed pair leaves the target field empty and shows the network timeout toast.
		assertEquals("", translate(tr));
		assertEquals(tr.getString(R.string.translate_network_timeout), ShadowToast.getTextOfLatestToast());
	}
}
