package com.cylazo.mobireader.gallerydatahandler;

import com.cylazo.mobireader.engine.recogdata.OcrResult;

import java.util.List;

/** The operations one kind of gallery data (business cards, documents) offers on the database.
 * Instances come from GalleryDataHandler.getDataOperator and are valid while the handler is open.
 *
 */
public interface GalleryDataOperation {

	/** Creates the tables of this kind of data. Called when the database is created.
	 * @return false when an SQL error occurred. */
	boolean createDataStorage();

	/** Brings the tables of this kind of data from old_version to new_version.
	 * @return false when an SQL error occurred. */
	boolean updateDataStorage(int old_version, int new_version);

	/** @return the number of stored items. */
	int getDataCount();

	/** @return every stored item, read back from the database, in insertion order. */
	List<OcrResult> getAllDatas();

	/** Stores data and gives it its id in the data store.
	 * @return false when an SQL error occurred. */
	boolean insertData(OcrResult data);

	/** Replaces the stored item that has data's id with data.
	 * @return false when an SQL error occurred. */
	boolean modifyData(OcrResult data);

	/** Removes the stored item and the files it refers to. */
	boolean deleteData(OcrResult data);

	/** Removes the stored items and the files they refer to. */
	boolean deleteData(OcrResult[] data);
}
