/*
 * Keeps one process-wide OCR engine, created on the first request from the engine type and shared
 * until release finalizes it and drops it.
 */
package com.cylazo.mobireader.engine;

import com.cylazo.mobireader.engine.chn.OcrEngineChn;
import com.cylazo.mobireader.engine.eur.OcrEngineEur4_Integrate;
import com.cylazo.mobireader.engine.jpn.OcrEngineJpn;

public class OcrEngineHolder {
	
	public static final int TYPE_ENGINE_EUR = 1; 
	public static final int TYPE_ENGINE_KOR = 2; 
	public static final int TYPE_ENGINE_CHN = 3; 
	public static final int TYPE_ENGINE_JPN = 4; 
	
	
	private static IOcrEngine ocrEngine = null;
	
	/**
	 * The type counts only while no engine exists. Later calls return the current engine whatever
	 * type they ask for, and an unknown type leaves it null.
	 */
	public static synchronized IOcrEngine instance(int engineType) {
		
		if (ocrEngine == null) {
			switch(engineType){
			case TYPE_ENGINE_EUR :
				ocrEngine = new OcrEngineEur4_Integrate();
				break;
			case TYPE_ENGINE_KOR :
				ocrEngine = new OcrEngineEur4_Integrate();
				break;
			case TYPE_ENGINE_JPN :
				ocrEngine = new OcrEngineJpn();
				break;
			case TYPE_ENGINE_CHN :
				ocrEngine = new OcrEngineChn();
				break;
			}
		}
		
		return ocrEngine;
	}
	
	public static synchronized IOcrEngine getCurrentEngine() {
		
		return ocrEngine;
	}
	
	/**
	 * Finalizes before clearing, so the next instance call builds a fresh engine.
	 */
	public static synchronized void release() {
		ocrEngine.finalizeEngine();
		ocrEngine = null;
	}

}
