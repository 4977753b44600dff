/*
 * Wraps a native OCR library for European languages behind the shared OcrEngine interface. The
 * constructor loads the library and records ERR_LIB_LOAD_FAIL if that fails. initializeEngine must
 * run first: it reads the mode, database directory, language indices, field list and observer,
 * rewrites the indices into engine language codes, and hands them with this object to the native
 * initializer. run recognizes grayImage as a business card or a document and reports a status to
 * the observer, and finalizeEngine releases the native engine. Every native status passes through
 * a static table filled once when the class loads.
 */
package com.cylazo.mobireader.engine.eur;

import android.content.Context;

import com.cylazo.mobireader.engine.OcrEngine;
import com.cylazo.mobireader.engine.OcrEngineInitParam;
import com.cylazo.mobireader.engine.OcrEngineObserver;
import com.cylazo.mobireader.engine.recogdata.Bizcard;
import com.cylazo.mobireader.engine.recogdata.Document;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Java OCR Engine Class for European version.
 * Must initialize engine for using other function
 */
public class OcrEngineEur extends OcrEngine implements Runnable {
	/**
	 * Field type codes for business card fields; Web is 11 and Email is 12, so the values do not
	 * follow declaration order.
	 */
	public static final int DFT_Name = 0;							// Name[]. name
	public static final int DFT_Title = 1;							// Title[]. title
	public static final int DFT_Company = 2;						// Company[]. company
	public static final int DFT_Department = 3;						// Department[]. department
	public static final int DFT_Duty = 4;							// Duty[]. duty
	public static final int DFT_Address = 5;						// Address[]. address
	public static final int DFT_Postcode = 6;						// Postcode[]. zip code
	public static final int DFT_Phone = 7;							// Phone[]. telephone 
	public static final int DFT_Fax = 8; 							// Fax[]. Fax
	public static final int DFT_Mobile = 9;							// Mobile[]. Mobile telephone
	
	public static final int DFT_BP = 10;							// Business phone. Business phone
	
	public static final int DFT_Email = 12;							// Email[]. E-mail
	public static final int DFT_Web = 11;							// Web[]. Web site
	public static final int DFT_Job = 13;							// Job / Industry[]. Job / Industry
	public static final int DFT_Other = 14;
	
	public static final int MAX_FIELD_COUNT = 100;					// Field buffer size for bizcard slots
	public static final int MAX_FIELD_SIZE = 256;					// Region field size
	
	public static final int MAX_LANG = 100;							// max language count - when calling DioOCR_Initialize
	public static final int DIOOCR_MAX_PATH = 256;					// Path length in DioOCR
	
	/**
	 * Native status codes returned by the DioOCR calls; getResultCode turns them into the engine's
	 * own error codes.
	 */
	public static final int DIOOCR_ERR_OK = 0;						// Initialization - processing success

	public static final int DIOOCR_ERR_NO_RESULT = 1;              // No recognition
	public static final int DIOOCR_ERR_NOT_INITIALIZE = 2;         // Initialize failed
	public static final int DIOOCR_ERR_NOT_SUPPORT_LANGUAGE = 3;   // Unsupported language
	public static final int DIOOCR_ERR_DB_PATH = 4;                // Cannot find database path

	public static final int DIOOCR_ERR_INVALID_ARGUMENT = 5;       // Wrong argument
	public static final int DIOOCR_ERR_NOT_ENOUGH_MEMORY = 6;      // Insufficient memory
	public static final int DIOOCR_ERR_INTERNAL_FAILURE = 7;       // Unknown internal error
	public static final int DIOOCR_ERR_CANCELED = 8;               // Recognize operation canceled

	public static final int DIOOCR_ERR_FAIL_LOAD_DIC = 9;          // Dictionary support error
	public static final int DIOOCR_ERR_FAIL_LOAD_PATTERN = 10;     // Pattern support error
	public static final int DIOOCR_ERR_FAIL_LOAD_KEYWORD = 11;     // Keyword support error
	public static final int DIOOCR_ERR_FAIL_DEVICE = 12;           // Device access error

	public static final int DIOOCR_ERR_BAD_REGION = 13;            // Bad region
	public static final int DIOOCR_ERR_BAD_IMAGE = 14;             // Bad image

	public static final int DIOOCR_ERR_OTHER = 15;                 // Failed with other causes
	
	// Maps native DioOCR error codes to the engine's error codes
	private static Map<Integer, Integer> mErrMap = new HashMap<Integer, Integer>();
	
	/**
	 * Engine language codes run from 0 through 57, DIOOCR_LANG_MAX is one past the last, and
	 * DIOOCR_LANG_NOT_SELECTED shares the value 0 with DIOOCR_LANG_ENG.
	 */
	public static final int DIOOCR_LANG_ENG = 0;
	public static final int DIOOCR_LANG_KOREAN = 1;
	public static final int DIOOCR_LANG_KOREAN_ENGLISH = 2;
	public static final int DIOOCR_LANG_KOREAN_ENGLISH_AUTO = 3;
	
	public static final int DIOOCR_LANG_CARD_CHINESE = 4;
	public static final int DIOOCR_LANG_CARD_CHINESE_ENGLISH = 5;
	public static final int DIOOCR_LANG_CARD_CHINESE_ENGLISH_AUTO = 6;
	
	public static final int DIOOCR_LANG_DOC_CHINESE = 7;
	public static final int DIOOCR_LANG_DOC_CHINESE_ENGLISH = 8;
	public static final int DIOOCR_LANG_DOC_CHINESE_ENGLISH_AUTO = 9;
	
	/**
	 * Card and line-document codes for European languages; matchLanguageSet chooses from one of
	 * these two groups according to the mode.
	 */
	public static final int DIOOCR_LANG_CARD_ENGLISH = 10;
	public static final int DIOOCR_LANG_CARD_BRAZIL = 11;
	public static final int DIOOCR_LANG_CARD_DANISH = 12;
	public static final int DIOOCR_LANG_CARD_DUTCH = 13;
	public static final int DIOOCR_LANG_CARD_FINNISH = 14;
	public static final int DIOOCR_LANG_CARD_FRENCH = 15;
	public static final int DIOOCR_LANG_CARD_GERMAN = 16;
	public static final int DIOOCR_LANG_CARD_GREEK = 17;
	public static final int DIOOCR_LANG_CARD_INDONESIAN = 18;
	public static final int DIOOCR_LANG_CARD_ITALIAN = 19;
	public static final int DIOOCR_LANG_CARD_NORWEGIANBOK = 20;
	public static final int DIOOCR_LANG_CARD_NORWEGIANNYN = 21;
	public static final int DIOOCR_LANG_CARD_PORTUGUESE = 22;
	public static final int DIOOCR_LANG_CARD_RUSSIAN = 23;
	public static final int DIOOCR_LANG_CARD_SPANISH = 24;
	public static final int DIOOCR_LANG_CARD_SWEDISH = 25;
	public static final int DIOOCR_LANG_CARD_TURKISH = 26;
	public static final int DIOOCR_LANG_CARD_UKRAINIAN = 27;

	public static final int DIOOCR_LANG_LINE_DOC_ENGLISH = 28;
	public static final int DIOOCR_LANG_LINE_DOC_BRASIL = 29;
	public static final int DIOOCR_LANG_LINE_DOC_BULGARIAN = 30;
	public static final int DIOOCR_LANG_LINE_DOC_CZECH = 31;
	public static final int DIOOCR_LANG_LINE_DOC_DANISH = 32;
	public static final int DIOOCR_LANG_LINE_DOC_DUTCH = 33;
	public static final int DIOOCR_LANG_LINE_DOC_ESTONIAN = 34;
	public static final int DIOOCR_LANG_LINE_DOC_FINNISH = 35;
	public static final int DIOOCR_LANG_LINE_DOC_FLEMMISH = 36;
	public static final int DIOOCR_LANG_LINE_DOC_FRENCH = 37;
	public static final int DIOOCR_LANG_LINE_DOC_GERMAN = 38;
	public static final int DIOOCR_LANG_LINE_DOC_GERMANNS = 39;
	public static final int DIOOCR_LANG_LINE_DOC_GREEK = 40;
	public static final int DIOOCR_LANG_LINE_DOC_INDONESIAN = 41;
	public static final int DIOOCR_LANG_LINE_DOC_ITALIAN = 42;
	public static final int DIOOCR_LANG_LINE_DOC_NORWEGIANBOK = 43;
	public static final int DIOOCR_LANG_LINE_DOC_NORWEGIANNYN = 44;
	public static final int DIOOCR_LANG_LINE_DOC_POLISH = 45;
	public static final int DIOOCR_LANG_LINE_DOC_PORTUGUESE = 46;
	public static final int DIOOCR_LANG_LINE_DOC_RUSSIAN = 47;
	public static final int DIOOCR_LANG_LINE_DOC_SPANISH = 48;
	public static final int DIOOCR_LANG_LINE_DOC_SWEDISH = 49;
	public static final int DIOOCR_LANG_LINE_DOC_TURKISH = 50;
	public static final int DIOOCR_LANG_LINE_DOC_UKRAINIAN = 51;
	
	public static final int DIOOCR_LANG_CARD_JAPANESE = 52;
	public static final int DIOOCR_LANG_CARD_JAPANESE_ENGLISH = 53;
	public static final int DIOOCR_LANG_CARD_JAPANESE_ENGLISH_AUTO = 54;
	
	public static final int DIOOCR_LANG_DOC_JAPANESE = 55;
	public static final int DIOOCR_LANG_DOC_JAPANESE_ENGLISH = 56;
	public static final int DIOOCR_LANG_DOC_JAPANESE_ENGLISH_AUTO = 57;
	
	public static final int DIOOCR_LANG_NOT_SELECTED = 0;
	
	public static final int DIOOCR_LANG_MAX = 58;
	
	public int Bwidth = 0;			/** Processed image width */
	public int Bheight = 0;			/** Processed image height */
	
	static {
		// Codes with no entry here, such as DIOOCR_ERR_BAD_REGION, DIOOCR_ERR_DB_PATH or
		// DIOOCR_ERR_NOT_INITIALIZE, fall back to ERR_FAILURE in getResultCode, and the
		// dictionary, keyword and pattern load errors all collapse to ERR_FILE_OPERATION.
		mErrMap.put(DIOOCR_ERR_OK, ERR_NONE);
		mErrMap.put(DIOOCR_ERR_OTHER, ERR_FAILURE);
		mErrMap.put(DIOOCR_ERR_NOT_ENOUGH_MEMORY, ERR_RECOG_INSUFFICIENT_MEMORY);
		mErrMap.put(DIOOCR_ERR_NO_RESULT, ERR_RECOG_NO_TEXT);
		mErrMap.put(DIOOCR_ERR_BAD_IMAGE, ERR_PARAM_INVALID_IMAGE);
		mErrMap.put(DIOOCR_ERR_INVALID_ARGUMENT, ERR_PARAM_INVALID);
		mErrMap.put(DIOOCR_ERR_FAIL_LOAD_DIC, ERR_FILE_OPERATION);
		mErrMap.put(DIOOCR_ERR_FAIL_LOAD_KEYWORD, ERR_FILE_OPERATION);
		mErrMap.put(DIOOCR_ERR_FAIL_LOAD_PATTERN, ERR_FILE_OPERATION);
		mErrMap.put(DIOOCR_ERR_NOT_SUPPORT_LANGUAGE, ERR_PARAM_UNSUPPORTED_LANG);
		mErrMap.put(DIOOCR_ERR_CANCELED, ERR_RECOG_CANCELED);
	}
	
	/**
	 * Recognition process
	 */	
	@Override
	public void run() {
		// Stays 0 when the mode is neither MODE_BIZCARD nor MODE_DOCUMENT, so the observer then
		// receives 0 and result keeps its previous value.
		int returnValue = 0;
		// mode 0: business card, mode 1: document
		if( mRecognizeMode == MODE_BIZCARD ) {
			result = new Bizcard();
			returnValue = DioOCR_RecognizeBizCard_EUR(grayImage.getImageData(), grayImage.getWidth(), grayImage.getHeight());
			returnValue = getResultCode(returnValue);
		} else if( MODE_DOCUMENT == mRecognizeMode ) {
			result = new Document();
			// Unlike the business card call, the document call also receives this engine object.
			returnValue = DioOCR_RecognizeDocument_EUR(grayImage.getImageData(), this, grayImage.getWidth(), grayImage.getHeight());
			returnValue = getResultCode(returnValue);
		}  

		// Clearing the image data and the reference after each attempt means a new gray image has
		// to be set before the next run.
		grayImage.setImageData(null);
		grayImage = null;
		if( mObserver != null )
			mObserver.recognizeFinish(returnValue);
	}

	/**
	 * Close the engine
	 * Release the current space
	 * @return ErrorCode_Define values
	 */
	@Override
	
	public int finalizeEngine() {
		// The native finalize status goes through the same table, so an unmapped code is reported
		// as ERR_FAILURE.
		return getResultCode(Finalize_EUR());
	}

	/**
	 * Engine initialization - Must be run before using the other function
	 * @param context the context
	 * @param initParam including parameters
	 * @return ErrorCode_Define values
	 */
	@Override
	public int initializeEngine(Context context,
			OcrEngineInitParam initParam) throws IllegalArgumentException {
		// recognize_mode must be present as an Integer, because the cast and the unboxing to int
		// throw otherwise.
		mRecognizeMode = (Integer)initParam.getParameter("recognize_mode");
		String dbPath = (String)initParam.getParameter("db_dir_path");
		mLanguage = (int[]) initParam.getParameter("language");
		// Must follow the mode assignment above, because the mode decides which table the indices
		// go through; mLanguage is rewritten in place before it reaches the native initializer.
		matchLanguageSet();
		mRecogBizFields = (List<Integer>)initParam.getParameter("recog_biz_fields");
		mObserver = (OcrEngineObserver)initParam.getParameter("observer");
		// The native initializer receives the converted language codes, the database directory and
		// this engine object.
		return getResultCode(Initialize_EUR(mLanguage, dbPath, this));
	}
	
	/**
	 * Converts the selected language indices into the engine language codes
	 * of the current recognition mode.
	 */
	protected void matchLanguageSet() {
		// Keys are the caller's language indices and values the engine codes; both tables share
		// the same keys, so index 6 becomes DIOOCR_LANG_CARD_ENGLISH (10) in card mode and
		// DIOOCR_LANG_LINE_DOC_ENGLISH (28) in document mode.
		HashMap<Integer, Integer> mapLanguage = new HashMap<Integer, Integer>();
		
		if( mRecognizeMode == MODE_BIZCARD ) {
			mapLanguage.put(0, 		DIOOCR_LANG_CARD_BRAZIL);
			mapLanguage.put(4, 		DIOOCR_LANG_CARD_DANISH);
			mapLanguage.put(5, 		DIOOCR_LANG_CARD_DUTCH);
			mapLanguage.put(6, 		DIOOCR_LANG_CARD_ENGLISH);
			mapLanguage.put(8, 		DIOOCR_LANG_CARD_FINNISH);
			mapLanguage.put(10, 		DIOOCR_LANG_CARD_FRENCH);
			mapLanguage.put(11, 		DIOOCR_LANG_CARD_GERMAN);
			mapLanguage.put(12, 		DIOOCR_LANG_CARD_GREEK);
			mapLanguage.put(13, 		DIOOCR_LANG_CARD_INDONESIAN);
			mapLanguage.put(14, 		DIOOCR_LANG_CARD_ITALIAN);
			mapLanguage.put(17, 		DIOOCR_LANG_CARD_NORWEGIANBOK);
			mapLanguage.put(18, 		DIOOCR_LANG_CARD_NORWEGIANNYN);
			mapLanguage.put(20, 		DIOOCR_LANG_CARD_PORTUGUESE);
			mapLanguage.put(21, 		DIOOCR_LANG_CARD_RUSSIAN);
			mapLanguage.put(22, 		DIOOCR_LANG_CARD_SPANISH);
			mapLanguage.put(23, 		DIOOCR_LANG_CARD_SWEDISH);
			mapLanguage.put(24, 		DIOOCR_LANG_CARD_TURKISH);
			mapLanguage.put(25, 		DIOOCR_LANG_CARD_UKRAINIAN);
		}
		else if( MODE_DOCUMENT == mRecognizeMode ) {
			mapLanguage.put(0, 			DIOOCR_LANG_LINE_DOC_BRASIL);
			mapLanguage.put(4,			DIOOCR_LANG_LINE_DOC_DANISH);
			mapLanguage.put(5,			DIOOCR_LANG_LINE_DOC_DUTCH);
			mapLanguage.put(6, 			DIOOCR_LANG_LINE_DOC_ENGLISH);
			mapLanguage.put(8,			DIOOCR_LANG_LINE_DOC_FINNISH);
			mapLanguage.put(10,			DIOOCR_LANG_LINE_DOC_FRENCH);
			mapLanguage.put(11,			DIOOCR_LANG_LINE_DOC_GERMAN);
			mapLanguage.put(12,			DIOOCR_LANG_LINE_DOC_GREEK);
			mapLanguage.put(13,			DIOOCR_LANG_LINE_DOC_INDONESIAN);
			mapLanguage.put(14,			DIOOCR_LANG_LINE_DOC_ITALIAN);
			mapLanguage.put(17,			DIOOCR_LANG_LINE_DOC_NORWEGIANBOK);
			mapLanguage.put(18,			DIOOCR_LANG_LINE_DOC_NORWEGIANNYN);
			mapLanguage.put(20,			DIOOCR_LANG_LINE_DOC_PORTUGUESE);
			mapLanguage.put(21,			DIOOCR_LANG_LINE_DOC_RUSSIAN);
			mapLanguage.put(22,			DIOOCR_LANG_LINE_DOC_SPANISH);
			mapLanguage.put(23,			DIOOCR_LANG_LINE_DOC_SWEDISH);
			mapLanguage.put(24,			DIOOCR_LANG_LINE_DOC_TURKISH);
			mapLanguage.put(25,			DIOOCR_LANG_LINE_DOC_UKRAINIAN);
		}
		
		// Entries are replaced in place, so the caller's array ends up holding engine codes; each
		// entry must be a key of the table for the current mode, since a missing key gives null,
		// which cannot be unboxed to int.
		for( int i = 0; i < mLanguage.length; ++i ) {
			mLanguage[i] = mapLanguage.get(mLanguage[i]);
		}
	}

	/**
	 * Gets the result value of the error code.
	 * @param iResult the result value.
	 * @return the result value.
	 */
	public int getResultCode(int iResult) {
		// For example, 14 (bad image) becomes ERR_PARAM_INVALID_IMAGE, while 13 (bad region) has
		// no entry and becomes ERR_FAILURE.
		Integer iRes = mErrMap.get(iResult);
		if (iRes == null) {
			iRes = ERR_FAILURE;
		}

		return iRes;
	}	

	/**
	 * OcrEngineEur constructor; loads the native library and marks the
	 * engine unusable if loading fails.
	 */	
	public OcrEngineEur() {
		// On a load failure the constructor still completes and only records ERR_LIB_LOAD_FAIL in
		// mLastErrorCode.
		try {
			System.loadLibrary("OcrEngineEur");
		} catch(UnsatisfiedLinkError e) {
			mLastErrorCode = ERR_LIB_LOAD_FAIL;
		} catch(SecurityException e) {
			mLastErrorCode = ERR_LIB_LOAD_FAIL;
		}
	}

	/**
	 * The initializer is private and, within this class, reached only through Initialize_EUR; the
	 * other native entry points are public.
	 */
	private native int DioOCR_Initialize_EUR(int[] lang, String dbPath, OcrEngineEur ocrEur);
	public native int DioOCR_Finalize_EUR();
	/**
	 * run passes grayImage's width as iBytePerColumn and its height as iHeight.
	 */
	public native int DioOCR_RecognizeBizCard_EUR(byte[] pImage, int iBytePerColumn, int iHeight);
	public native int DioOCR_RecognizeDocument_EUR(byte[] pImage, OcrEngineEur ocrEur, int iBytePerColumn, int iHeight);
	/**
	 * These take the image together with a coordinate struct holding the full and the selected
	 * image corners.
	 */
	public native int DioOCR_RecognizeRegion_EUR(byte[] pImage, DIO_VI_MOCR_IMAGE_COORD pCoord, OcrEngineEur ocrEur);
	public native int DioOCR_GetLineInfo_EUR(byte[] pImage, DIO_VI_MOCR_IMAGE_COORD pCoord, OcrEngineEur ocrEur);

	/**
	 * Forwards to the private native initializer and returns its raw native status;
	 * initializeEngine maps that status afterwards.
	 */
	public int Initialize_EUR(int[] pLanguages, String pAppPath, OcrEngineEur ocrEur) {
		return DioOCR_Initialize_EUR(pLanguages, pAppPath, ocrEur);
	}
	
	public int Finalize_EUR() {
		return DioOCR_Finalize_EUR();
	}
	
	/**
	 * Progress and Cancel pass straight through to the base class progress and cancel methods, and
	 * are public so any holder of this engine object can call them.
	 */
	public void Progress(int iProgress) {
		super.progress(iProgress);
	}

	public int Cancel() {
		return super.cancel();
	}
}
