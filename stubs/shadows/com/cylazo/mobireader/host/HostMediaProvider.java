package com.cylazo.mobireader.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileNotFoundException;

/**
 * Stands in for the device's media provider (authority "media") as it serves an app with legacy storage (target SDK
 * 10): the app registers files it wrote by their path (_data), which Robolectric's own media provider refuses.
 * Keeps every registered file in one in-memory "files" table, as the device does, whichever volume and kind the
 * uri names, and thumbnails in a table of their own (_id, image_id, kind, _data); either table's files open by uri.
 * Register it as a host would: Robolectric.buildContentProvider(HostMediaProvider.class).create("media").
 */
public class HostMediaProvider extends ContentProvider {
	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT, _display_name TEXT,"
				+ " datetaken INTEGER, mime_type TEXT)");
		mDb.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, image_id INTEGER, kind INTEGER, _data TEXT)");
		return true;
	}

	/** An item uri ends with the row id, a table uri with the kind ("media", "file"). */
	private static String where(Uri uri, String selection) {
		String last = uri.getLastPathSegment();
		if (last == null || !last.matches("\\d+")) {
			return selection;
		}
		String byId = MediaStore.MediaColumns._ID + " = " + last;
		return selection == null ? byId : "(" + selection + ") AND " + byId;
	}

	/** Thumbnail uris (.../images/thumbnails) name the thumbnails table, all others the files table. */
	private static String table(Uri uri) {
		return uri.getPathSegments().contains("thumbnails") ? "thumbnails" : "files";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, mDb.insertOrThrow(table(uri), null, values));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return mDb.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mDb.update(table(uri), values, where(uri, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mDb.delete(table(uri), where(uri, selection), selectionArgs);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return openFileHelper(uri, mode);
	}

	@Override
	public String getType(Uri uri) {
		try (Cursor c = query(uri, new String[] { MediaStore.MediaColumns.MIME_TYPE }, null, null, null)) {
			return where(uri, null) != null && c.moveToFirst() ? c.getString(0) : null;
		}
	}
}
