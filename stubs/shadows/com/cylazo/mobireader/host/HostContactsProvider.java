/*
 * Any uri other than the three tables and their rows throws IllegalArgumentException, including
 * the aggregated contacts uri. No contacts rows are made from raw contacts, unlike the device
 * provider, which aggregates them.
 */
package com.cylazo.mobireader.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;

/**
 * Stands in for the device's contacts provider (authority "com.android.contacts"), which Robolectric does not have.
 * Keeps raw contacts, their data rows and the groups in an in-memory SQLite database, under the column names of
 * ContactsContract, so that what the app inserts (one by one or through applyBatch) can be queried back.
 * Register it as a host would: Robolectric.setupContentProvider(HostContactsProvider.class, ContactsContract.AUTHORITY).
 */
public class HostContactsProvider extends ContentProvider {
	private static final String[] TABLES = { "raw_contacts", "data", "groups" };
	private static final String[] TYPES = { "raw_contact", "data", "group" };
	private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		for (int i = 0; i < TABLES.length; i++) {
			URIS.addURI(ContactsContract.AUTHORITY, TABLES[i], i);
			URIS.addURI(ContactsContract.AUTHORITY, TABLES[i] + "/#", i + TABLES.length);
		}
	}

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
				+ " aggregation_mode INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)");
		StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " raw_contact_id INTEGER NOT NULL REFERENCES raw_contacts(_id), mimetype TEXT NOT NULL");
		for (int i = 1; i <= 14; i++) {
			data.append(", data").append(i).append(" TEXT");
		}
		mDb.execSQL(data.append(", data15 BLOB)").toString());
		mDb.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, account_name TEXT, account_type TEXT,"
				+ " group_visible INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)");
		return true;
	}

	/** The table a content uri names, and for an item uri the row selection. */
	private String table(Uri uri) {
		int match = URIS.match(uri);
		if (match < 0) {
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		return TABLES[match % TABLES.length];
	}

	private static String where(Uri uri, String selection) {
		if (URIS.match(uri) < TABLES.length) {
			return selection;
		}
		String byId = "_id = " + ContentUris.parseId(uri);
		return selection == null ? byId : "(" + selection + ") AND " + byId;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		if ("data".equals(table) && DatabaseUtils.queryNumEntries(mDb, "raw_contacts", "_id = ?",
				new String[] { String.valueOf(values.getAsLong(Data.RAW_CONTACT_ID)) }) == 0) {
			throw new IllegalArgumentException("No raw contact " + values.get(Data.RAW_CONTACT_ID));
		}
		long id = mDb.insertOrThrow(table, null, values);
		return ContentUris.withAppendedId(uri, id);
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
		// Rows are removed at once, raw contacts included. The device provider instead marks a raw
		// contact deleted = 1 when the caller is not a sync adapter.
		return mDb.delete(table(uri), where(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		int match = URIS.match(uri);
		table(uri);
		return (match < TABLES.length ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/") + TYPES[match % TABLES.length];
	}
}
