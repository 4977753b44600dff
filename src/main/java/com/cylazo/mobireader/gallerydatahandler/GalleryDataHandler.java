package com.cylazo.mobireader.gallerydatahandler;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Opens the gallery database and hands out the operation for each kind of data.
 * Usage: new GalleryDataHandler(context), open(), getDataOperator(0 or 1), ..., close().
 *
 */
public class GalleryDataHandler {

	/** The database file in the application's databases folder. */
	private static final String DATABASE_NAME = "gallery.db";
	/**
	 * Version 2 has the PersonLocations table (GalleryDataBizcardOperation adds it when a version
	 * 1 database is upgraded).
	 */
	private static final int DATABASE_VERSION = 2;

	private static final int OPERATOR_BIZCARD = 0;
	private static final int OPERATOR_DOCUMENT = 1;

	private DatabaseHelper dbHelper;
	private SQLiteDatabase dbInstance;

	public GalleryDataHandler(Context context) {
		dbHelper = new DatabaseHelper(context);
	}

	/** Opens the database, creating or upgrading it first when needed. */
	public GalleryDataHandler open() {
		dbInstance = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
		dbInstance = null;
	}

	/**
	 * @param kind 0 for business cards, 1 for documents.
	 * @return the operation on the open database, or null for any other kind.
	 */
	public GalleryDataOperation getDataOperator(int kind) {
		switch (kind) {
		case OPERATOR_BIZCARD:
			return new GalleryDataBizcardOperation(dbInstance);
		case OPERATOR_DOCUMENT:
			return new GalleryDataDocumentOperation(dbInstance);
		}
		return null;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * A failed step throws, so the transaction is rolled back and the version is not stamped
		 * on a database with missing tables.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			if (!new GalleryDataBizcardOperation(db).createDataStorage()
					|| !new GalleryDataDocumentOperation(db).createDataStorage()) {
				throw new SQLException("gallery tables not created");
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (!new GalleryDataBizcardOperation(db).updateDataStorage(oldVersion, newVersion)
					|| !new GalleryDataDocumentOperation(db).updateDataStorage(oldVersion, newVersion)) {
				throw new SQLException("gallery tables not upgraded");
			}
		}
	}
}
