/*
 * Collects engine start-up settings under string keys and hands them back by key. Each put checks
 * that the value has the type its key expects.
 */
package com.cylazo.mobireader.engine;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class OcrEngineInitParam {
	
	public static final String KEY_RECOGNIZE_MODE = "recognize_mode";
	public static final String KEY_LANGUAGE = "language";
	public static final String KEY_RECOG_BIZ_FIELDS = "recog_biz_fields";
	public static final String KEY_HEAP_SIZE = "heap_size";
	public static final String KEY_OBSERVER = "observer";
	public static final String KEY_HANJA_TO_HANGUL = "hanja_to_hangul";
	
	// Engine specific parameters
	public static final String KEY_BCLEXICON_PATH = "lexicon_path";
	public static final String KEY_DBFILE_PATH = "db_file_path";
	public static final String KEY_DBDIR_PATH = "db_dir_path";
	public static final String KEY_DBFILE_NAME = "db_file_name";
	public static final String KEY_MMF_DIR_PATH = "mmf_dir_path";
	public static final String KEY_DBFILE_RES_ID = "db_file_res_id";
	
	private Map<String, Object> mParameters = null;

    public OcrEngineInitParam() {
    	mParameters = new TreeMap<String, Object>();
    }
	
	/**
	 * An unknown key or a value of the wrong type throws IllegalArgumentException, and null counts
	 * as wrong because instanceof is false for null. So a value stored here always has its key's
	 * type. A null key fails at key.equals.
	 */
	public void setParameter(String key, Object value) throws IllegalArgumentException {
		boolean isValidKey = false;

		if(key.equals(KEY_RECOGNIZE_MODE) || key.equals(KEY_HEAP_SIZE)) {
			if(!(value instanceof Integer))
				throw new IllegalArgumentException();
			isValidKey = true;
		}
		
		else if(key.equals(KEY_LANGUAGE)) {
			if(!(value instanceof int[]))
				throw new IllegalArgumentException();
			isValidKey = true;
		}
		
		else if(key.equals(KEY_HANJA_TO_HANGUL)) {
			if(!(value instanceof Boolean))
				throw new IllegalArgumentException();
			isValidKey = true;
		}
		
		else if(key.equals(KEY_OBSERVER)) {
			if(!(value instanceof OcrEngineObserver))
				throw new IllegalArgumentException();
			isValidKey = true;
		}
		
		else if(key.equals(KEY_BCLEXICON_PATH) || key.equals(KEY_DBFILE_PATH) || key.equals(KEY_DBDIR_PATH) || key.equals(KEY_DBFILE_NAME) || key.equals(KEY_MMF_DIR_PATH)) {
			if(!(value instanceof String))
				throw new IllegalArgumentException();
			isValidKey = true;
		}
			
		else if(key.equals(KEY_RECOG_BIZ_FIELDS)) {
			if(!(value instanceof List<?>))
				throw new IllegalArgumentException();
			// Only the first element is type-checked, and an empty list throws through the caught
			// IndexOutOfBoundsException.
			try {
				if(!(((List<?>) value).get(0) instanceof Integer))
					throw new IllegalArgumentException();
			}catch(IndexOutOfBoundsException e) {
				throw new IllegalArgumentException();
			}
			isValidKey = true;
		}
		
		if(isValidKey)
			mParameters.put(key, value);
		else
			throw new IllegalArgumentException();
	}
	
	/**
	 * Returns null for a key that was never set, so callers that unbox the value must allow for
	 * that.
	 */
	public Object getParameter(String key) {
		return mParameters.get(key);
	}
}
