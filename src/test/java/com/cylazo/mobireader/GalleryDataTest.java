/*
 * Checks the gallery's storage and sorting without any screen. Each test opens a
 * GalleryDataHandler on the Robolectric application and takes the operator for cards (0, whose
 * items cast to Bizcard) or for documents (1). It then checks insert, count, read-back, modify and
 * delete, including the image files and location rows tied to an item. One test writes text
 * through TextFileExport and checks the TXT and RTF bytes. The last sorts lists in memory with
 * BizcardComparator and DocumentComparator, whose criterion is set through a static setter.
 * GalleryTest reuses the card and doc helpers.
 */
package com.cylazo.mobireader;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.net.Uri;

import com.cylazo.mobireader.engine.recogdata.Bizcard;
import com.cylazo.mobireader.engine.recogdata.BizcardComparator;
import com.cylazo.mobireader.engine.recogdata.BizcardField;
import com.cylazo.mobireader.engine.recogdata.Document;
import com.cylazo.mobireader.engine.recogdata.DocumentComparator;
import com.cylazo.mobireader.engine.recogdata.OcrResult;
import com.cylazo.mobireader.engine.recogdata.Poi;
import com.cylazo.mobireader.gallerydatahandler.GalleryDataDocumentOperation;
import com.cylazo.mobireader.gallerydatahandler.GalleryDataHandler;
import com.cylazo.mobireader.gallerydatahandler.GalleryDataOperation;

/** The card holder and the document folder keep what is stored; text export; the galleries' sort orders. */
@RunWith(RobolectricTestRunner.class)
public class GalleryDataTest {

	@Before
	public void mountStorage() {
		Host.mountStorage();
	}

	/**
	 * Builds a card with only a first name, last name and company, each with an empty Rect;
	 * callers add further fields before storing it.
	 */
	static Bizcard card(String first, String last, String company) {
		Bizcard card = new Bizcard();
		card.addField(new BizcardField(Bizcard.ETypeFirstName, first, new Rect()));
		card.addField(new BizcardField(Bizcard.ETypeLastName, last, new Rect()));
		card.addField(new BizcardField(Bizcard.ETypeCompany, company, new Rect()));
		return card;
	}

	/**
	 * Writes the text as UTF-8 into the images folder; the bytes are not a real image, since these
	 * tests only check whether the file still exists after a delete.
	 */
	static File file(String name, String content) throws Exception {
		File f = new File(Interfaces.mobiImagesFolder, name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void cardHolderKeepsCardWithLocation() throws Exception {
		File image = file("B101217a0001.jpg", "jpeg");
		Bizcard card = card("Jane", "Doe", "Acme");
		card.addField(new BizcardField(Bizcard.ETypePhoneOffice, "+1 555 0100", new Rect()));
		BizcardField address = new BizcardField(Bizcard.ETypeAddressOffice, "1 Main St, Springfield", new Rect());
		card.addField(address);
		// The location is tied to the address field, which is why the address is kept in a
		// variable.
		card.setPoiForField(new Poi(37.5, 127.0), address);
		card.addBizcardImagePath(image.getPath());

		GalleryDataHandler handler = new GalleryDataHandler(RuntimeEnvironment.getApplication()).open();
		GalleryDataOperation cards = handler.getDataOperator(0);
		assertTrue(cards.insertData(card));
		assertEquals(1, cards.getDataCount());

		// Reads back through getAllDatas rather than using the original object, so the assertions
		// check what came out of storage.
		Bizcard stored = (Bizcard) cards.getAllDatas().get(0);
		assertEquals("Jane", stored.getName(Bizcard.ETypeFirstName));
		assertEquals("+1 555 0100", stored.getFieldsByType(Bizcard.ETypePhoneOffice).get(0).getFieldText());
		BizcardField storedAddress = stored.getFieldsBySection(Bizcard.ESectionAddressInfo).get(0);
		Poi poi = stored.getPoiFromAddress(storedAddress);
		// The Poi was built in degrees and is read in millionths: 37.5 becomes 37500000 and 127.0
		// becomes 127000000.
		assertEquals(37500000, poi.getLatitudeE6());
		assertEquals(127000000, poi.getLongitudeE6());

		stored.getFieldsByType(Bizcard.ETypeCompany).get(0).setFieldText("Acme Corp");
		assertTrue(cards.modifyData(stored));
		assertEquals("Acme Corp", ((Bizcard) cards.getAllDatas().get(0)).getFieldsByType(Bizcard.ETypeCompany).get(0).getFieldText());

		assertTrue(cards.deleteData(stored));
		assertEquals(0, cards.getDataCount());
		// Deleting the card also deletes the image file whose path was added to it.
		assertFalse(image.exists());
		handler.close();
		// The handler is closed first; the table is then counted directly in the database file,
		// opened read-only.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("gallery.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "PersonLocations")); // none left by the edit or the delete
		db.close();
	}

	@Test
	public void documentFolderKeepsDocumentsAndDeletesFiles() throws Exception {
		File image = file("D101217a0001.jpg", "jpeg");
		File pdf = file("P101217a0001.pdf", "%PDF");
		File thumb = file("P101217a0001.jpg", "jpeg");
		Document text = new Document();
		text.setDocumentImagePath(image.getPath());
		text.setText("first line\nsecond line");
		Document pdfDoc = new Document();
		pdfDoc.setDocumentImagePath(pdf.getPath());
		pdfDoc.setText("");

		GalleryDataHandler handler = new GalleryDataHandler(RuntimeEnvironment.getApplication()).open();
		GalleryDataDocumentOperation docs = (GalleryDataDocumentOperation) handler.getDataOperator(1);
		assertTrue(docs.insertData(text));
		assertTrue(docs.insertData(pdfDoc));
		assertEquals(2, docs.getDataCount());
		assertEquals(1, docs.getDataCountByType(1));
		assertEquals(1, docs.getDataCountByType(2));

		// The test expects the text document first; its creation date was never set, so a non-null
		// date shows that storage fills one in.
		Document stored = (Document) docs.getAllDatas().get(0);
		assertEquals("first line\nsecond line", stored.getTextOnly());
		assertNotNull(stored.getCreationDate());
		stored.setText("edited");
		assertTrue(docs.modifyData(stored));
		assertEquals("edited", ((Document) docs.getAllDatas().get(0)).getTextOnly());

		List<OcrResult> all = docs.getAllDatas();
		assertTrue(docs.deleteData(all.toArray(new OcrResult[0])));
		assertEquals(0, docs.getDataCount());
		assertFalse(image.exists());
		assertFalse(pdf.exists());
		// No document names the thumbnail; it goes with the PDF because it shares the base name
		// P101217a0001 with a .jpg extension.
		assertFalse(thumb.exists());
		handler.close();
	}

	@Test
	public void textExportWritesTxtAndRtf() throws Exception {
		Host.mountStorage(1 << 20); // 4 GiB free: more bytes than an int holds
		File txt = new File(Interfaces.mobiImagesFolder, "T101217a0001.txt");
		File rtf = new File(Interfaces.mobiImagesFolder, "T101217a0001.rtf");
		assertTrue(TextFileExport.saveTextFileWithDetection("Hello\nWorld", Uri.fromFile(txt)));
		// The TXT target is a file URI and the RTF target a bare path parsed as a URI, so both
		// forms must be accepted; the .rtf name is expected to yield RTF.
		assertTrue(TextFileExport.saveTextFileWithDetection("Price {net} \\ tax\nSecond", Uri.parse(rtf.getPath())));

		String t = new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8);
		// Each newline is written as CRLF; endsWith leaves room for anything written before the
		// text.
		assertTrue(t, t.endsWith("Hello\r\nWorld"));

		String r = new String(Files.readAllBytes(rtf.toPath()), StandardCharsets.UTF_8);
		assertTrue(r, r.startsWith("{\\rtf1"));
		int depth = 0;
		for (int i = 0; i < r.length(); i++) {
			char c = r.charAt(i);
			// A backslash escapes the next character, so it is skipped: in \{net\} neither brace
			// changes the depth.
			if (c == '\\') { i++; continue; }
			if (c == '{') depth++;
			// Depth may reach zero only at the last non-blank character; an earlier zero would
			// mean a second top-level group after the \rtf1 one.
			if (c == '}') { depth--; assertTrue(depth > 0 || i >= r.trim().length() - 1); }
		}
		assertEquals(0, depth);
		assertTrue(r, r.contains("Price \\{net\\} \\\\ tax"));
		assertTrue(r, r.contains("Second"));
		assertTrue(r, r.contains("\\fprq0 ")); // the fonts' default pitch
	}

	@Test
	public void sortOrdersOfTheGalleries() {
		// By first name Anna precedes Zoe, by last name Adams precedes Young, by company Alpha
		// precedes Beta, so the expected front is b, then a, then b.
		Bizcard a = card("Zoe", "Adams", "Beta"), b = card("Anna", "Young", "Alpha");
		List<OcrResult> cards = new ArrayList<OcrResult>(List.of(a, b));
		BizcardComparator.setOrderCriteria(BizcardComparator.EOrderByFirstName);
		Collections.sort(cards, new BizcardComparator());
		assertSame(b, cards.get(0));
		BizcardComparator.setOrderCriteria(BizcardComparator.EOrderByLastName);
		Collections.sort(cards, new BizcardComparator());
		assertSame(a, cards.get(0));
		BizcardComparator.setOrderCriteria(BizcardComparator.EOrderByCompany);
		Collections.sort(cards, new BizcardComparator());
		assertSame(b, cards.get(0));

		Document oldText = doc("/x/D1.jpg", 1000), newText = doc("/x/D2.jpg", 5000), pdf = doc("/x/P1.pdf", 3000);
		List<OcrResult> docs = new ArrayList<OcrResult>(List.of(oldText, pdf, newText));
		// Dates are 1000, 3000 and 5000 ms; criterion 1 expects newest first (5000, 3000, 1000),
		// criterion 2 the PDF first and then the image documents newest first.
		DocumentComparator.setOrderCriteria(1);
		Collections.sort(docs, new DocumentComparator());
		assertEquals(List.of(newText, pdf, oldText), docs);
		DocumentComparator.setOrderCriteria(2);
		Collections.sort(docs, new DocumentComparator());
		assertEquals(List.of(pdf, newText, oldText), docs);
	}

	static Document doc(String path, long time) {
		Document d = new Document();
		d.setDocumentImagePath(path);
		d.setCreationDate(new Date(time));
		return d;
	}
}
