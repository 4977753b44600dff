package com.cylazo.mobireader.gallerydatahandler;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.cylazo.mobireader.engine.recogdata.Document;
import com.cylazo.mobireader.engine.recogdata.OcrResult;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Document Operation: the document folder.
 * A document is stored as its file path (a recognised .jpg image, or a PDF made from images),
 * its text and its creation date; the layout tree is rebuilt from the text when it is read back.
 *
 */
public class GalleryDataDocumentOperation implements GalleryDataOperation {

	private static final String DOCUMENT_TABLE = "Documents";
	/**
	 * type is TYPE_IMAGE or TYPE_PDF. creation_date is filled by its CURRENT_TIMESTAMP default
	 * (UTC, DATE_PATTERN) unless the document already has a date.
	 */
	private static final String DOCUMENT_TABLE_CREATION_QUERY = "CREATE TABLE IF NOT EXISTS '" + DOCUMENT_TABLE + "' ('id' INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "'image_path' VARCHAR,'text' VARCHAR,'type' INTEGER NOT NULL,'creation_date' DATETIME DEFAULT CURRENT_TIMESTAMP)";

	/** A document whose path directs a pure image (Document.imagePathDirectsPureImage). */
	private static final int TYPE_IMAGE = 1;
	/** Any other document: a PDF made by the image-to-PDF editor. */
	private static final int TYPE_PDF = 2;

	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/** Instance of DB */
	private SQLiteDatabase dbInstance;

	GalleryDataDocumentOperation(SQLiteDatabase dbInstance) {
		this.dbInstance = dbInstance;
	}

	@Override
	public boolean createDataStorage() {
		boolean success = true;
		try {
			dbInstance.execSQL(DOCUMENT_TABLE_CREATION_QUERY);
		} catch (SQLException e) {
			success = false;
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * The document table has not changed since version 1; creating it when missing is all an
	 * upgrade needs.
	 */
	@Override
	public boolean updateDataStorage(int old_version, int new_version) {
		return createDataStorage();
	}

	@Override
	public int getDataCount() {
		return count("SELECT COUNT(*) FROM " + DOCUMENT_TABLE, null);
	}

	/**
	 * @param type 1 for documents whose path directs a pure image (the pages the image-to-PDF
	 * editor can take), 2 for PDFs.
	 * @return the number of stored documents of that type.
	 */
	public int getDataCountByType(int type) {
		return count("SELECT COUNT(*) FROM " + DOCUMENT_TABLE + " WHERE type = ?",
				new String[] { String.valueOf(type) });
	}

	private int count(String query, String[] args) {
		// COUNT(*) always returns exactly one row.
		Cursor countCursor = dbInstance.rawQuery(query, args);
		countCursor.moveToFirst();
		int count = countCursor.getInt(0);
		countCursor.close();
		return count;
	}

	@Override
	public List<OcrResult> getAllDatas() {
		List<OcrResult> results = new ArrayList<OcrResult>();

		Cursor documentCursor = dbInstance.query(DOCUMENT_TABLE, new String[]{"id", "image_path", "text", "creation_date"},
				null, null, null, null, "id");

		while (documentCursor.moveToNext()) {
			Document document = new Document();
			document.setIdForDataStore(documentCursor.getLong(0));
			document.setDocumentImagePath(documentCursor.getString(1));
			// setText rebuilds the layout, blocks and lines from the stored text.
			document.setText(documentCursor.getString(2));
			document.setCreationDate(newDateFormat().parse(documentCursor.getString(3), new ParsePosition(0)));
			results.add(document);
		}
		documentCursor.close();

		return results;
	}

	@Override
	public boolean insertData(OcrResult data) {
		boolean success = true;
		Document source = (Document) data;

		ContentValues values = toContentValues(source);
		if (source.getCreationDate() != null) {
			values.put("creation_date", newDateFormat().format(source.getCreationDate()));
		}

		try {
			source.setIdForDataStore(dbInstance.insertOrThrow(DOCUMENT_TABLE, null, values));
		} catch (SQLException e) {
			success = false;
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Updates path, text and type of the row with the document's id; the id and the creation
	 * date stay.
	 */
	@Override
	public boolean modifyData(OcrResult data) {
		boolean success = true;
		Document source = (Document) data;

		try {
			success = 1 == dbInstance.update(DOCUMENT_TABLE, toContentValues(source), "id = ?",
					new String[] { String.valueOf(source.getIdForDataStore()) });
		} catch (SQLException e) {
			success = false;
			e.printStackTrace();
		}
		return success;
	}

	@Override
	public boolean deleteData(OcrResult data) {
		return deleteData(new OcrResult[] { data });
	}

	/**
	 * Every element must be a Document. The files of a document are deleted only when its row
	 * was deleted.
	 */
	@Override
	public boolean deleteData(OcrResult[] data) {
		boolean success = true;

		for (OcrResult item : data) {
			Document source = (Document) item;
			try {
				if (1 == dbInstance.delete(DOCUMENT_TABLE, "id = ?",
						new String[] { String.valueOf(source.getIdForDataStore()) })) {
					deleteFiles(source);
				} else {
					success = false;
				}
			} catch (SQLException e) {
				success = false;
				e.printStackTrace();
			}
		}
		return success;
	}

	/**
	 * Deletes the document's file; a PDF also has its preview image beside it, named with the trailing
	 * "pdf" replaced by "jpg" (as ImageToPDFEditActivity saves it).
	 */
	private void deleteFiles(Document document) {
		String path = document.getDocumentImagePath();
		if (path == null) {
			return;
		}
		// File.delete returns false rather than throwing for a missing file.
		new File(path).delete();
		if (!document.imagePathDirectsPureImage()) {
			new File(path.substring(0, path.length() - 3) + "jpg").delete();
		}
	}

	private ContentValues toContentValues(Document source) {
		ContentValues values = new ContentValues();
		values.put("image_path", source.getDocumentImagePath());
		values.put("text", source.getTextOnly());
		values.put("type", source.imagePathDirectsPureImage() ? TYPE_IMAGE : TYPE_PDF);
		return values;
	}

	/** CURRENT_TIMESTAMP is UTC, so dates are written and read in UTC. */
	private static SimpleDateFormat newDateFormat() {
		SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}
