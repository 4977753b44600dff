/*
 * Stores Bizcard results in three SQLite tables and reads them back. Persons has one row per card.
 * PersonDatas has one row per field, and PersonLocations one row per address coordinate; both
 * point to the card through person_id. insertData writes the person row first, so its generated id
 * can key the child rows, and getAllDatas reattaches each location to its address field by
 * matching stored row ids. modifyData deletes the card and inserts it again inside one
 * transaction, and the deleteData variants clear all three tables, optionally with the image
 * files.
 */
package com.cylazo.mobireader.gallerydatahandler;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.cylazo.mobireader.engine.recogdata.Bizcard;
import com.cylazo.mobireader.engine.recogdata.BizcardField;
import com.cylazo.mobireader.engine.recogdata.OcrResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Bizcard Operation.
 * 
 *
 */
public class GalleryDataBizcardOperation implements GalleryDataOperation {

	private static final String PERSON_TABLE = "Persons";
	/**
	 * creation_date is never written by insertData, so it always takes the CURRENT_TIMESTAMP
	 * default.
	 */
	private static final String PERSON_TABLE_CREATION_QUERY = "CREATE TABLE IF NOT EXISTS '" + PERSON_TABLE + "' ('id' INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "'image_path_front' VARCHAR,'image_path_back' VARCHAR,'creation_date' DATETIME DEFAULT CURRENT_TIMESTAMP)";
	private static final String PERSONDATA_TABLE = "PersonDatas";
	private static final String PERSON_DATAS_TABLE_CREATION_QUERY = "CREATE TABLE IF NOT EXISTS '" + PERSONDATA_TABLE + "' ('id' INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "'person_id' INTEGER NOT NULL,'type' INTEGER NOT NULL,'value' VARCHAR,'on_which_side' INTEGER)";
	private static final String PERSON_LOCATION_TABLE = "PersonLocations";
	/**
	 * address_id holds the PersonDatas row id of the address field this coordinate belongs to;
	 * coordinates are stored as integer E6 values.
	 */
	private static final String PERSON_LOCATION_TABLE_CREATION_QUERY = "CREATE TABLE IF NOT EXISTS '" + PERSON_LOCATION_TABLE + "' ('id' INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "'person_id' INTEGER NOT NULL,'address_id' INTEGER NOT NULL,'latitudeE6' INTEGER NOT NULL,'longitudeE6' INTEGER NOT NULL)";
	
	/**
	 * Schema version at which PersonLocations was introduced; updateDataStorage uses it to decide
	 * whether the table must be created.
	 */
	private static final int ADDED_LOCATION_TALBLE_VERSION = 2;
	
	/** Instance of DB */
	private SQLiteDatabase dbInstance;
	
	GalleryDataBizcardOperation(SQLiteDatabase dbInstance) {
		this.dbInstance = dbInstance;
	}
	
	@Override
	public boolean createDataStorage() {
		boolean success = true;
		try {
			dbInstance.execSQL(PERSON_TABLE_CREATION_QUERY);
			dbInstance.execSQL(PERSON_DATAS_TABLE_CREATION_QUERY);
			dbInstance.execSQL(PERSON_LOCATION_TABLE_CREATION_QUERY);
		} catch (SQLException e) {
			success = false;
			e.printStackTrace();
		}
		return success;
	}

	@Override
	public boolean updateDataStorage(int old_version, int new_version) {
		boolean success = true;
		
		// added location table at version 2
		if (old_version <= 1 && new_version >= ADDED_LOCATION_TALBLE_VERSION) {
			try {
				dbInstance.execSQL(PERSON_LOCATION_TABLE_CREATION_QUERY);
			} catch (SQLException e) {
				success = false;
				e.printStackTrace();
			}
		}
		
		return success;
	}

	@Override
	public int getDataCount() {
		Cursor countCursor = dbInstance.query(PERSON_TABLE, new String[]{"COUNT(*)"}, null, null, null, null, null);
		countCursor.moveToFirst();
		int count = countCursor.getInt(0);
		countCursor.close();
		return count;
	}

	@Override
	public List<OcrResult> getAllDatas() {

		List<OcrResult> results = new ArrayList<OcrResult>();

		// Rows come back ordered by the autoincrement id, so cards are returned in the order they
		// were inserted.
		Cursor personListCursor = dbInstance.query(PERSON_TABLE, new String[]{"id", "image_path_front", "image_path_back"}, 
				null, null, null, null, "id");

		if (personListCursor == null) {
			return results;
		}

		personListCursor.moveToFirst();
		while (personListCursor.isAfterLast() == false) {
			Bizcard card = new Bizcard();
			card.setIdForDataStore(personListCursor.getInt(0));

			// Both columns are passed on, including a NULL back path stored for a card that had
			// fewer than two images.
			card.addBizcardImagePath(personListCursor.getString(1));
			card.addBizcardImagePath(personListCursor.getString(2));

			// 실제 필드 정보를 DataStore 로부터 loading.
			Cursor fieldInfoListCursor = dbInstance.query(PERSONDATA_TABLE, new String[]{"id", "type", "value"}, 
				"person_id = " + card.getIdForDataStore(), null, null, null, "type");

			if (fieldInfoListCursor != null) {
				fieldInfoListCursor.moveToFirst();

				while (fieldInfoListCursor.isAfterLast() == false) {
					// Each field keeps its PersonDatas row id, which the location loop below
					// compares with address_id.
					BizcardField field = new BizcardField(fieldInfoListCursor.getInt(1), fieldInfoListCursor.getString(2), null);
					field.setIdForDataStore(fieldInfoListCursor.getInt(0));
					card.addField(field);
					fieldInfoListCursor.moveToNext();
				}
				fieldInfoListCursor.close();
			}
			
			// 주소(섹션 5)에 대응되는 Poi를 loading.
			Cursor poiInfoListCursor = dbInstance.query(PERSON_LOCATION_TABLE, null,
					"person_id = " + card.getIdForDataStore(), null, null, null, null);
			if (poiInfoListCursor != null) {
				poiInfoListCursor.moveToFirst();
				List<BizcardField> addrs = card.getFieldsBySection(Bizcard.ESectionAddressInfo);
				
				// The projection is null, so columns are read by table order: 0 id, 2 address_id,
				// 3 latitudeE6, 4 longitudeE6. A location row whose address_id matches no loaded
				// address field is dropped.
				while (poiInfoListCursor.isAfterLast() == false) {
					for (BizcardField addr: addrs) {
						Bizcard.StorablePoi poi = new Bizcard.StorablePoi(
								poiInfoListCursor.getInt(3), poiInfoListCursor.getInt(4));
						poi.setIdForStore(poiInfoListCursor.getInt(0));
						
						if ( addr.getIdForDataStore() == poiInfoListCursor.getInt(2)) {
							card.setStorablePoiForField(poi, addr);
							break;
						}
					}
					poiInfoListCursor.moveToNext();
				}
				
				poiInfoListCursor.close();
			}
			
			results.add(card);

			personListCursor.moveToNext();
		} 
		personListCursor.close();

		return results;
	}

	@Override
	public boolean insertData(OcrResult data) {
		boolean success = true;

		// A result that is not a Bizcard throws ClassCastException here, before anything is
		// written.
		Bizcard source = (Bizcard) data;

		List<String> imagePaths = source.getBizcardImagePath();
		List<BizcardField> fieldList = source.getAllFields();

		// Stays -1 until the person row exists, which tells the catch block whether there is
		// anything to remove.
		long committedRowIndex = -1;

		try {
			ContentValues values = new ContentValues();

			// Person 정보를 추가.
			values.putNull("id");
			if (1 <= imagePaths.size()) {
				values.put("image_path_front", imagePaths.get(0));
			} else values.putNull("image_path_front");
			
			// The back path is stored only when there are exactly two paths; with one path, or
			// with three or more, the back column is NULL.
			if (2 == imagePaths.size()) {
				values.put("image_path_back", imagePaths.get(1));
			} else values.putNull("image_path_back");
			
			committedRowIndex = dbInstance.insertOrThrow(PERSON_TABLE, null, values);
			// The card's id must be set before the field loop, because every child row copies it
			// into person_id.
			source.setIdForDataStore(committedRowIndex);
			
			// Person이 가지고 있는 명함 필드 정보를 추가.
			for (BizcardField field: fieldList) {
				values.clear();
				values.putNull("id");
				values.put("person_id", source.getIdForDataStore());
				values.put("type", field.getFieldType());
				values.put("value", field.getFieldText());
				values.put("on_which_side", field.getFieldAtSide());
				// committedRowIndex now holds this field's row id, which the location row below
				// stores as address_id.
				committedRowIndex = dbInstance.insertOrThrow(PERSONDATA_TABLE, null, values);
				field.setIdForDataStore(committedRowIndex);
				
				// 만약 필드가 주소(섹션 5)라면 Poi 정보를 함께 추가.
				if (Bizcard.ESectionAddressInfo == field.getFieldSection()) {
					values.clear();
					// A location row is written only when the card has a coordinate for this
					// address field; the cast requires that coordinate to be a StorablePoi.
					Bizcard.StorablePoi poi = (Bizcard.StorablePoi) source.getPoiFromAddress(field);
					if (poi != null) {
						values.putNull("id");
						values.put("person_id", source.getIdForDataStore());
						values.put("address_id", committedRowIndex);
						values.put("latitudeE6", poi.getLatitudeE6());
						values.put("longitudeE6", poi.getLongitudeE6());
						committedRowIndex = dbInstance.insertOrThrow(PERSON_LOCATION_TABLE, null, values);
						poi.setIdForStore(committedRowIndex);
					}
				}
			}
			values.clear();

		} catch (SQLException e) {
			success = false;
			// Once the person row exists, the rows written so far are removed through
			// deleteData(Object, false), which keeps the image files.
			if (-1 != committedRowIndex) 
				deleteData(data, false);
			e.printStackTrace();
		} 
		return success;
	}

	@Override
	public boolean modifyData(OcrResult data) {
		// Deleting and reinserting gives the card a new row id, so the old one is kept to be
		// restored if either step fails.
		long oldId = ((Bizcard) data).getIdForDataStore();
		boolean success = false;
		// Without setTransactionSuccessful, endTransaction rolls back both the delete and any
		// partial insert, which leaves the original rows in place.
		dbInstance.beginTransaction();
		try {
			// 먼저 해당되는 OcrResult 에 대한 삭제를 수행한다.
			success = deleteData(data, false);
			
			// 기존 자료를 성공적으로 삭제한 경우 데이터를 새로 추가한다.
			if (success) 
				success = insertData(data);
			if (success) dbInstance.setTransactionSuccessful();
		} finally {
			dbInstance.endTransaction();
		}
		if (!success) ((Bizcard) data).setIdForDataStore(oldId);
		
		return success;
	}
	
	/**
	 * Removes the card's rows from all three tables by id. With deleteFile false, as used by
	 * insertData's rollback and modifyData, the image files survive.
	 */
	public boolean deleteData(Object o, boolean deleteFile) {
		boolean success = true;
		Bizcard source = (Bizcard) o;

		try {
			// Removes the Persons, PersonDatas and PersonLocations rows for this card.
			dbInstance.delete(PERSON_TABLE, "id = " + source.getIdForDataStore(), null);
			dbInstance.delete(PERSONDATA_TABLE, "person_id = " + source.getIdForDataStore(), null);
			dbInstance.delete(PERSON_LOCATION_TABLE, "person_id = " + source.getIdForDataStore(), null);
			// Image files are removed only after all three deletes have run without an exception.
			if (deleteFile) deleteImage(source);
		} catch (SQLException e) {
			success = false;
			e.printStackTrace();
		}
		return success;
	}

	@Override
	public boolean deleteData(OcrResult data) {
		return deleteData(data, true);
	}

	@Override
	public boolean deleteData(OcrResult[] data) {
		boolean success = true;
		
		// System.arraycopy throws ArrayStoreException if any element is not a Bizcard; an empty
		// array fails at datas[0].
		Bizcard[] datas = new Bizcard[data.length];
		System.arraycopy(data, 0, datas, 0, data.length);
		
		String personCondition = new String();
		String datasCondition = new String();
		
		// Builds one OR condition for all cards; for example, ids 3 and 7 give "id = 3 or id = 7"
		// and "person_id = 3 or person_id = 7". The second condition serves both child tables.
		personCondition += "id = " + datas[0].getIdForDataStore();
		datasCondition += "person_id = " + datas[0].getIdForDataStore();
		
		// Image files are deleted while the condition is being built, before the rows, whether or
		// not the row deletes later succeed.
		deleteImage(datas[0]);
		
		for (int i = 1; i < datas.length; i++) {
			personCondition += " or id = " + datas[i].getIdForDataStore();
			datasCondition += " or person_id = " + datas[i].getIdForDataStore();
			deleteImage(datas[i]);
		}
		
		try {
			dbInstance.delete(PERSON_TABLE, personCondition, null); 
			dbInstance.delete(PERSONDATA_TABLE, datasCondition, null); 
			dbInstance.delete(PERSON_LOCATION_TABLE, datasCondition, null); 
		} catch (SQLException e) {
			success = false;
			e.printStackTrace();
		}
		return success;
	}
	
	/**
	 * The result of File.delete is ignored. A null path makes new File throw NullPointerException,
	 * which is caught, so the remaining paths are still processed.
	 */
	public void deleteImage(Bizcard biz) {
		// 데이터를 삭제하는 경우 연관된 이미지 자료도 함께 삭제한다.
		List<String> imagePaths = biz.getBizcardImagePath();
		for (int i = 0; i < imagePaths.size(); i++) {
			try {
				File imgFile = new File(imagePaths.get(i));
				imgFile.delete();
			} catch (NullPointerException e) {
				// 경로가 없는 경우는 별다른 행동을 취하지 않는다.
			}
		}
	}
}
