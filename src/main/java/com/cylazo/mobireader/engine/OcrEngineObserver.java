package com.cylazo.mobireader.engine;

/**
 * Both callbacks run on the engine's worker thread, not on the thread that called recognize().
 */
public interface OcrEngineObserver {
	
	/**
	 * <p>onProgress</p>
	 * <p>Return Value: void</p>
	 * <p>Arguments: int</p>
	 * <p>Function: Get recognition progress</p>
	 */
	public abstract void onProgress(int progress);
	
	/**
	 * <p>recognizeFinish</p>
	 * <p>Return Value: void</p>
	 * <p>Arguments: int</p>
	 * <p>Function: Get recognition finished callback message</p>
	 */
	public abstract void recognizeFinish(int result);
}
