/*
 * Wraps a native Chinese OCR library behind the shared OcrEngine interface. The constructor loads
 * the library and records ERR_LIB_LOAD_FAIL in mLastErrorCode on failure, and initializeEngine,
 * finalizeEngine and run each check that code before any native call. initializeEngine reads the
 * mode, observer, field list and database path and picks a language for the mode. run then
 * recognizes grayImage into a new Bizcard or Document result and passes the status to the
 * observer.
 */
package com.cylazo.mobireader.engine.chn;

import android.content.Context;

import com.cylazo.mobireader.engine.OcrEngine;
import com.cylazo.mobireader.engine.OcrEngineInitParam;
import com.cylazo.mobireader.engine.OcrEngineObserver;
import com.cylazo.mobireader.engine.recogdata.Bizcard;
import com.cylazo.mobireader.engine.recogdata.Document;

import java.util.List;

/**
 * Java OCR Engine Class for Chinese version.
 */
public class OcrEngineChn extends OcrEngine {
	public static final int DIOOCR_LANG_CARD_CHINESE = 4;
	public static final int DIOOCR_LANG_CARD_CHINESE_ENGLISH = 5;
	public static final int DIOOCR_LANG_CARD_CHINESE_ENGLISH_AUTO = 6;
	public static final int DIOOCR_LANG_DOC_CHINESE = 7;
	public static final int DIOOCR_LANG_DOC_CHINESE_ENGLISH = 8;
	public static final int DIOOCR_LANG_DOC_CHINESE_ENGLISH_AUTO = 9;
	
	@Override
	public int initializeEngine(Context context, OcrEngineInitParam param) throws IllegalArgumentException {
		int returnValue;
		
		// 101: native library could not be loaded
		if( mLastErrorCode == ERR_LIB_LOAD_FAIL ) {
			returnValue = ERR_LIB_LOAD_FAIL;
		} else {
			mRecognizeMode = (Integer)param.getParameter("recognize_mode");
			mObserver = (OcrEngineObserver)param.getParameter("observer");
			
			try {
				mRecogBizFields = (List<Integer>)param.getParameter("recog_biz_fields");
			} catch( NullPointerException e ) {
				mRecogBizFields = null;
			}
			String dbDirPath = (String)param.getParameter("db_file_path");
			
			// Two language slots are sent to the native initializer; only the first is set, to the
			// auto Chinese/English code for the mode (6 for cards, 9 otherwise), and the second
			// stays 0.
			int[] useLanguage = new int[2];
			// mode 0: business card, otherwise document
			if( mRecognizeMode == MODE_BIZCARD ) {
				useLanguage[0] = DIOOCR_LANG_CARD_CHINESE_ENGLISH_AUTO;
				useLanguage[1] = 0;
			} else {
				useLanguage[0] = DIOOCR_LANG_DOC_CHINESE_ENGLISH_AUTO;
				useLanguage[1] = 0;
			}
			
			returnValue = nativeInitialize(useLanguage, dbDirPath);
		} 
		
		return returnValue;
	}

	@Override
	public int finalizeEngine() {
		if( mLastErrorCode == ERR_LIB_LOAD_FAIL ) {
			return ERR_LIB_LOAD_FAIL;
		}
		return nativeFinalize();
	}

	@Override
	public void run() {
		int returnValue = 0;
		
		// With the library unloaded, run returns at once, leaving grayImage as it is and never
		// calling the observer.
		if( mLastErrorCode == ERR_LIB_LOAD_FAIL ) {
			return;
		} else {
			// A null or invalid image throws before any native call and before the cleanup below.
			if( null == grayImage || false == grayImage.isValid() ) {
				throw new IllegalArgumentException();
			}
			
			if( mRecognizeMode == MODE_BIZCARD ) {
				result = new Bizcard();
				returnValue = nativeRecognizeBizCard(grayImage.getImageData(), grayImage.getWidth(), grayImage.getHeight());
			} else if( mRecognizeMode == MODE_DOCUMENT ) {
				result = new Document();
				returnValue = nativeRecognizeDocument(grayImage.getImageData(), grayImage.getWidth(), grayImage.getHeight());
			} else {
				// unsupported recognize mode
				returnValue = ERR_RECOG_UNKNOWN_MODE;
			}
		}
		
		// The image is released after every attempt, so a new grayImage must be set before each
		// run; the observer receives the native status or ERR_RECOG_UNKNOWN_MODE.
		grayImage.setImageData(null);
		grayImage = null;
		if( mObserver != null )
			mObserver.recognizeFinish(returnValue);
	}
	
	public native int nativeRecognizeBizCard(byte[] imageData, int width, int height);
	public native int nativeRecognizeDocument(byte[] imageData, int width, int height);
	public native int nativeInitialize(int[] recogLang, String dbFilePath);
	public native int nativeInitialize(int[] recogLang, byte[] dbFilePath);
	public native int nativeFinalize();
	
	/**
	 * OcrEngineChn constructor; loads the native library and marks the
	 * engine unusable if loading fails.
	 */
	public OcrEngineChn() {
		try {
			System.loadLibrary("OcrEngineChn");
		} catch(UnsatisfiedLinkError e) {
			mLastErrorCode = ERR_LIB_LOAD_FAIL;
		} catch(SecurityException e) {
			mLastErrorCode = ERR_LIB_LOAD_FAIL;
		}
	}
}
