/*
 * Wraps a native Japanese OCR library behind the OcrEngine interface. The constructor tries to
 * load the library and records a failure in the inherited error code, which initializeEngine,
 * finalizeEngine and run each check before calling native code. initializeEngine reads the mode,
 * observer, field list and dictionary path from the parameter object, then starts the native
 * engine with an auto-detecting language for that mode. run is the Runnable body. It recognizes
 * the inherited grayImage into a fresh Bizcard or Document, releases the image and reports the
 * return code to the observer, so it needs both initialization and a newly set image.
 */
package com.cylazo.mobireader.engine.jpn;

import android.content.Context;

import com.cylazo.mobireader.engine.OcrEngine;
import com.cylazo.mobireader.engine.OcrEngineInitParam;
import com.cylazo.mobireader.engine.OcrEngineObserver;
import com.cylazo.mobireader.engine.recogdata.Bizcard;
import com.cylazo.mobireader.engine.recogdata.Document;

import java.util.List;

public class OcrEngineJpn extends OcrEngine implements Runnable
{  
    /**
     * Card and document language codes for the native engine; initializeEngine only ever passes
     * the auto-detection variants.
     */
    public static final int DIOOCR_LANG_CARD_JAPANESE = 52;
    public static final int DIOOCR_LANG_CARD_JAPANESE_ENGLISH = 53; // japanese english mixed
    public static final int DIOOCR_LANG_CARD_JAPANESE_ENGLISH_AUTO = 54; // auto language detection
    
    public static final int DIOOCR_LANG_DOC_JAPANESE = 55;
    public static final int DIOOCR_LANG_DOC_JAPANESE_ENGLISH = 56; // japanese english mixed
    public static final int DIOOCR_LANG_DOC_JAPANESE_ENGLISH_AUTO = 57; // auto language detection
    
    // Load jni library; error code 101 marks a failed load
    public OcrEngineJpn() {
        try {
            System.loadLibrary("OcrEngineJpn");
        } catch (final UnsatisfiedLinkError e) {
            mLastErrorCode = ERR_LIB_LOAD_FAIL;
        } catch (final SecurityException e) {
            mLastErrorCode = ERR_LIB_LOAD_FAIL;
        }
	}
    
    /**
     * initializeEngine calls the overload that takes a database path.
     */
    public native int nativeInitialize(int[] language, String db_path);
    public native int nativeInitialize(int[] language, byte[] memoryDictionary);
    public native int nativeFinalize();
    public native int nativeRecognizeBizCard(byte[] image, int w, int h);
    public native int nativeRecognizeDocument(byte[] image, int w, int h);
    
    
	// common api
    @Override
    public int initializeEngine(Context context, OcrEngineInitParam param) throws IllegalArgumentException {
        // Each entry point exits early after a failed library load, so no native method is called
        // without the library.
        if (mLastErrorCode == ERR_LIB_LOAD_FAIL) return ERR_LIB_LOAD_FAIL;
        
        mRecognizeMode = (Integer)param.getParameter("recognize_mode");
        mObserver = (OcrEngineObserver)param.getParameter("observer");
        
        // If the lookup throws NullPointerException, the field list is left null.
        try {
        	@SuppressWarnings("unchecked")
			List<Integer> fields = (List<Integer>)param.getParameter("recog_biz_fields");
	        mRecogBizFields = fields;
	    }
        catch(NullPointerException e) {
        	mRecogBizFields = null;
        }
        
        String db_path = (String)param.getParameter("db_file_path");
        
        // The language follows the mode, and any mode other than MODE_BIZCARD gets the document
        // variant.
        int[] lang = new int[2];
        if(mRecognizeMode == MODE_BIZCARD) {
        	lang[0] = DIOOCR_LANG_CARD_JAPANESE_ENGLISH_AUTO;
        	lang[1] = 0;
        }
        else 
        {
        	lang[0] = DIOOCR_LANG_DOC_JAPANESE_ENGLISH_AUTO;
        	lang[1] = 0;
        }
        
        // The native return code goes straight back to the caller.
        return nativeInitialize(lang, db_path);
    }
    
    @Override
    public int finalizeEngine() {
        if (mLastErrorCode == ERR_LIB_LOAD_FAIL) return ERR_LIB_LOAD_FAIL;
        return nativeFinalize();
    }
    
    @Override
    public void run() {
    	// After a failed library load, run returns without notifying the observer.
    	if(mLastErrorCode == ERR_LIB_LOAD_FAIL) {
    		return;
    	}
    	
    	// A missing or invalid image throws IllegalArgumentException on the running thread, and
    	// the observer is not called.
    	if(grayImage == null || grayImage.isValid() == false) throw new IllegalArgumentException();
    	
    	int ret = 0;
    		
    	// A new result object of the matching type is created before each native call. An unknown
    	// mode leaves result as it was and reports ERR_RECOG_UNKNOWN_MODE instead.
    	if(mRecognizeMode == MODE_BIZCARD) {
    		result = new Bizcard();
    		ret = nativeRecognizeBizCard(grayImage.getImageData(), grayImage.getWidth(), grayImage.getHeight());
        }
    	else if(mRecognizeMode == MODE_DOCUMENT) {
    		result = new Document();
    		ret = nativeRecognizeDocument(grayImage.getImageData(), grayImage.getWidth(), grayImage.getHeight());
    	}
    	else
    		ret = ERR_RECOG_UNKNOWN_MODE;
    		
		// The image data and reference are dropped after every recognition, so the next run needs
		// a new grayImage.
		grayImage.setImageData(null);
        grayImage = null;
        
        // The observer receives the native or error code; with no observer, nothing is reported.
        if(mObserver != null) mObserver.recognizeFinish(ret);
    }
}
