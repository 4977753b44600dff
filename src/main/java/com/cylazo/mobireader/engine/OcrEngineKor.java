/*
 * Korean OCR engine backed by a native library, which the constructor loads. initializeEngine must
 * run first: it allocates the native heap, loads the model and lexicon, sets the language and
 * Hanja conversion, and stores the mode, field filter and observer. recognize, inherited from the
 * base class, then starts run on a new thread, which calls the bizcard or document recogniser and
 * reports through the observer. getResultCode turns native result codes into IOcrEngine codes, and
 * finalizeEngine frees what initialization set up. If the library failed to load,
 * initializeEngine, run and finalizeEngine each return early without calling native code.
 */
package com.cylazo.mobireader.engine;

import android.content.Context;

import com.cylazo.mobireader.engine.recogdata.Bizcard;
import com.cylazo.mobireader.engine.recogdata.Document;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OcrEngineKor extends OcrEngine implements Runnable {
	
	public static final int ENGINE_HEAP_SIZE = 1500000;
	public static final int INZI_L_DEFAULT = 0;
	public static final int INZI_L_KOREAN = 1;
	public static final int INZI_L_ENGLISH = 2;
	public static final int INZI_L_LATIN_I = 0x1e2;

	public static final int INZI_LE_OPT_PARAGRAPH = 0x2;
	public static final int INZI_LE_OPT_MERGE_NEAR_LINE = 0x4;
	public static final int INZI_LE_OPT_DOCUMENT = 0x6;
	public static final int INZI_LE_OPT_BIZCARD = 0x800;

	public static final int INZI_SL_LOWERCASE = 0x1;
	public static final int INZI_SL_UPPERCASE = 0x2;
	public static final int INZI_SL_ALPHABET = 0x3;
	public static final int INZI_SL_DIGIT = 0x4;
	public static final int INZI_SL_SYMBOL = 0x8;
	public static final int INZI_SL_HANGUL = 0x10;
	public static final int INZI_SL_HANJA = 0x20;

	// INZI engine Result Code
	private static final int INZI_EC_SUCCESS = 0;
	private static final int INZI_EC_FAILURE = 1;
	private static final int INZI_EC_OUT_OF_BOUNDARY = 2;
	private static final int INZI_EC_INSUFFICIENT_MEMORY = 3;
	private static final int INZI_EC_ABNORMAL_MEMORY = 4;
	private static final int INZI_EC_NO_HEAP_MEMORY = 5;
	private static final int INZI_EC_NO_TEXT = 6;
	private static final int INZI_EC_NO_TEXT2 = 3014;
	private static final int INZI_EC_INVALID_IMAGE = 7;
	private static final int INZI_EC_INVALID_PARAMETER = 8;
	private static final int INZI_EC_NO_RECOGNIZER = 9;
	private static final int INZI_EC_NOT_IMPLEMENTED = 10;
	private static final int INZI_EC_FILE_ERROR = 11;
	private static final int INZI_EC_PREDEFINE_ERROR = 12;
	private static final int INZI_EC_UNSUPPORTED_LANG = 13;
	private static final int INZI_EC_REJECTION = 14;
	private static final int INZI_EC_SYSTEM_CALL = 15;
	private static final int INZI_EC_SMALL_ARRAY_SIZE = 16;
	private static final int INZI_EC_INSUFFICIENT_INFO = 17;
	private static final int INZI_EC_TOO_LARGE_IMAGE = 18;
	private static final int INZI_EC_CANCEL_BUTTON = 19;
	
	/**
	 * Translates native result codes to IOcrEngine codes. Both no-text codes, 6 and 3014, map to
	 * ERR_RECOG_NO_TEXT.
	 */
	private static Map<Integer, Integer> errMap = new HashMap<Integer, Integer>();
	
	static {
		errMap.put(INZI_EC_SUCCESS, ERR_NONE);
		errMap.put(INZI_EC_FAILURE, ERR_FAILURE);
		errMap.put(INZI_EC_OUT_OF_BOUNDARY, ERR_RECOG_OUT_OF_BOUNDARY);
		errMap.put(INZI_EC_INSUFFICIENT_MEMORY, ERR_RECOG_INSUFFICIENT_MEMORY);
		errMap.put(INZI_EC_ABNORMAL_MEMORY, ERR_RECOG_ABNORMAL_MEMORY);
		errMap.put(INZI_EC_NO_HEAP_MEMORY, ERR_NO_HEAP_MEMORY);
		errMap.put(INZI_EC_NO_TEXT, ERR_RECOG_NO_TEXT);
		errMap.put(INZI_EC_INVALID_IMAGE, ERR_PARAM_INVALID_IMAGE);
		errMap.put(INZI_EC_INVALID_PARAMETER, ERR_PARAM_INVALID);
		errMap.put(INZI_EC_NO_RECOGNIZER, ERR_NO_RECOGNIZER);
		errMap.put(INZI_EC_NOT_IMPLEMENTED, ERR_NOT_IMPLEMENTED);
		errMap.put(INZI_EC_FILE_ERROR, ERR_FILE_OPERATION);
		errMap.put(INZI_EC_PREDEFINE_ERROR, ERR_RECOG_PREDEFINE_ERROR);
		errMap.put(INZI_EC_UNSUPPORTED_LANG, ERR_PARAM_UNSUPPORTED_LANG);
		errMap.put(INZI_EC_REJECTION, ERR_REJECTION);
		errMap.put(INZI_EC_SYSTEM_CALL, ERR_FAILURE_SYSTEM_CALL);
		errMap.put(INZI_EC_SMALL_ARRAY_SIZE, ERR_RECOG_SMALL_ARRAY_SIZE);
		errMap.put(INZI_EC_INSUFFICIENT_INFO, ERR_RECOG_INSUFFICIENT_INFO);
		errMap.put(INZI_EC_TOO_LARGE_IMAGE, ERR_PARAM_LARGE_IMAGE);
		errMap.put(INZI_EC_CANCEL_BUTTON, ERR_RECOG_CANCELED);
		errMap.put(INZI_EC_NO_TEXT2, ERR_RECOG_NO_TEXT);
	}
	
	/**
	 * <p>getResultCode</p>
	 * <p>Return Value: int</p>
	 * <p>Arguments: int</p>
	 * <p>Function: get engine-specific return error code</p>
	 */
	public int getResultCode(int engine_resultcode) {
		
		// A code missing from the map falls back to ERR_FAILURE. For example, 3014 gives 341, but
		// 99 gives 100.
		Integer int_result = errMap.get(engine_resultcode);
		if(int_result == null) int_result = IOcrEngine.ERR_FAILURE;
				
		return int_result;
	}
	
	public OcrEngineKor() {
		// Load errors are recorded rather than thrown, so the object is still created and callers
		// see ERR_LIB_LOAD_FAIL from getLastError or from the later calls.
		try {
			System.loadLibrary("OcrEngineKor");
		} catch (UnsatisfiedLinkError ule) {
			mLastErrorCode = ERR_LIB_LOAD_FAIL;
		} catch (SecurityException se) {
			mLastErrorCode = ERR_LIB_LOAD_FAIL;
		}
	}

	public native int nativeLoadModel(String path);

	public native int nativeFreeModel();

	public native long nativeSetLanguageCode(long language_code);

	public native long nativeSetLanguageOption(long language_option);

	public native int nativeLoadBCLexicon(String bcLexicon);

	public native int nativeSetConvertHanja2Hangul(int hanja_to_hangul);

	public native int nativeFreeBCLexicon();

	public native int nativeAllocHeap(int heap_size);

	public native int nativeFreeHeap();

	private native int nativeRecogBizcard(int width, int height,
			byte[] gray_raw_data);

	private native int nativeRecogDocument(int width, int height,
			byte[] gray_raw_data);

	public native void nativeSetProgressCallBackFunc(String progressFuncName);

	public native void nativeSetCancelCallBackFunc(String cancelFuncName);

	public native void nativeSetLogCallBackFunc(String logFuncName);

	@Override
	public void run() throws IllegalArgumentException {
		// Returns without calling the observer, so a waiting caller gets no recognizeFinish.
		if (mLastErrorCode == ERR_LIB_LOAD_FAIL)
			return;
		// Thrown on the thread that recognize started, so it never reaches the caller of
		// recognize.
		if (grayImage == null || !grayImage.isValid())
			throw new IllegalArgumentException();

		// The names registered here match the base class methods progress and cancel, and are set
		// before each recognition.
		nativeSetProgressCallBackFunc("progress");
		nativeSetCancelCallBackFunc("cancel");

		int resultCode = ERR_NONE;
		int engineResultCode = INZI_EC_SUCCESS;
		if (mRecognizeMode == MODE_BIZCARD) {
			// A fresh result replaces any earlier one before the native call, so nothing from a
			// previous job remains.
			result = new Bizcard();

			engineResultCode = nativeRecogBizcard(grayImage.getWidth(),
					grayImage.getHeight(), grayImage.getImageData());
			resultCode = getResultCode(engineResultCode);

		} else if (mRecognizeMode == MODE_DOCUMENT) {
			result = new Document();

			engineResultCode = nativeRecogDocument(grayImage.getWidth(),
					grayImage.getHeight(), grayImage.getImageData());
			resultCode = getResultCode(engineResultCode);
		} else
			resultCode = IOcrEngine.ERR_RECOG_UNKNOWN_MODE;

		// The image data is dropped after every branch, so each recognize call needs a new image.
		grayImage.setImageData(null);
		grayImage = null;
		if (mObserver != null)
			mObserver.recognizeFinish(resultCode);
	}

	@Override
	public int initializeEngine(Context context, OcrEngineInitParam param) throws IllegalArgumentException {
		int engineResultCode = INZI_EC_SUCCESS;
		int resultCode;

		if (mLastErrorCode == ERR_LIB_LOAD_FAIL) {
			return ERR_LIB_LOAD_FAIL;
		}
		try {
			// 1. Allocate heap memory 
			int heapSize = (Integer) param.getParameter(OcrEngineInitParam.KEY_HEAP_SIZE);
			if(heapSize <= 0)
				throw new IllegalArgumentException();
			engineResultCode = nativeAllocHeap(heapSize);
			resultCode = getResultCode(engineResultCode);
			// Each native step returns early on failure and leaves the earlier steps in place;
			// finalizeEngine frees the heap, model and lexicon.
			if (resultCode != ERR_NONE)
				return resultCode;

			// 2. Set model database path
			String mDBPath = (String) param.getParameter(OcrEngineInitParam.KEY_DBFILE_PATH);
			if(mDBPath == null)
				throw new IllegalArgumentException();
			engineResultCode = nativeLoadModel(mDBPath);
			resultCode = getResultCode(engineResultCode);
			if (resultCode != ERR_NONE)
				return resultCode;

			// 3. Load BCLexicon
			String lexiconPath = (String) param.getParameter(OcrEngineInitParam.KEY_BCLEXICON_PATH);
			if(lexiconPath == null)
				throw new IllegalArgumentException();
			engineResultCode = nativeLoadBCLexicon(lexiconPath);
			resultCode = getResultCode(engineResultCode);
			if (resultCode != ERR_NONE)
				return resultCode;

			// 4. Set recognize language 
			int[] language = (int[]) param.getParameter(OcrEngineInitParam.KEY_LANGUAGE);
			if(language == null)
				throw new IllegalArgumentException();
			
			long languageCode = INZI_L_DEFAULT;
			// The codes are ORed into one bit mask, so INZI_L_KOREAN and INZI_L_ENGLISH give 1 | 2
			// = 3. An empty array leaves INZI_L_DEFAULT.
			for (int lang : language)
				languageCode |= lang;
			nativeSetLanguageCode(languageCode);

			// 5. Set Hanja to Hangul conversion
			boolean hanja2hangul = false;
			try{
				// An unset flag unboxes null, and the inner catch turns that into false, so this
				// key is optional.
				hanja2hangul = (Boolean) param.getParameter(OcrEngineInitParam.KEY_HANJA_TO_HANGUL);
			}catch(NullPointerException e){
				hanja2hangul = false;
			}
			engineResultCode = nativeSetConvertHanja2Hangul((hanja2hangul)?1:0);

			// 6. Set bizcard recognize field 
			try {
				// Casting null does not throw, so an unset list stays null and addBizcardField
				// then keeps every field.
				mRecogBizFields = (List<Integer>) param.getParameter(OcrEngineInitParam.KEY_RECOG_BIZ_FIELDS);
			}catch(NullPointerException e) {
				mRecogBizFields = null;
			}
			
			// The mode is required: if it is unset, unboxing null reaches the outer catch and
			// throws IllegalArgumentException.
			mRecognizeMode = (Integer) param.getParameter(OcrEngineInitParam.KEY_RECOGNIZE_MODE);
			// The observer is optional; when it is null, progress reports and recognizeFinish are
			// skipped.
			mObserver = (OcrEngineObserver) param.getParameter(OcrEngineInitParam.KEY_OBSERVER);
			resultCode = ERR_NONE;
		}catch(ClassCastException e) {
			resultCode = ERR_PARAM_INVALID;
		}catch(NullPointerException e) {
			throw new IllegalArgumentException();
		}

		return resultCode;
	}

	@Override
	public int finalizeEngine() {
		if (mLastErrorCode == ERR_LIB_LOAD_FAIL) return ERR_LIB_LOAD_FAIL;
		// With the library loaded, returns ERR_NONE whatever the native frees report.
		nativeFreeHeap();
		nativeFreeModel();
		nativeFreeBCLexicon();
		// Passing null clears the callback names that run registers.
		nativeSetProgressCallBackFunc(null);
		nativeSetCancelCallBackFunc(null);

		return ERR_NONE;
	}
	
}
