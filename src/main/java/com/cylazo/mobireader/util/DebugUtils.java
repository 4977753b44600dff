/*
 * Writes one info-level log line under the tag "MobiReader" that shows Java heap and native heap
 * figures in kilobytes, followed by optional caller text.
 */
package com.cylazo.mobireader.util;

import android.os.Debug;
import android.util.Log;

public class DebugUtils {
	private static String className = "MobiReader"; 
	
    public static void printUsedMemory() {
    	// Passing null makes the suffix empty.
    	DebugUtils.printUsedMemory(null);
    }

    public static void printUsedMemory(String postFix) {
    	Runtime info = Runtime.getRuntime();
    	long freeSize = 0L;
    	long totalSize = 0L;
    	long usedSize = 0L;
    	freeSize = info.freeMemory();
    	totalSize = info.totalMemory();

		freeSize /= 1024L;
		totalSize /= 1024L;
		// Used is taken after both values are cut to whole kilobytes, so it can differ by one from
		// a byte-exact figure.
		usedSize = totalSize - freeSize;

		long nativeFreeSize = Debug.getNativeHeapFreeSize() / 1024L;
		long nativeHeapTotalSize = Debug.getNativeHeapAllocatedSize() / 1024L;
		long nativeHeapSize = Debug.getNativeHeapSize() / 1024L;

		if(postFix == null) {
			postFix = "";
		}
		StringBuffer sb = new StringBuffer(256);
		sb.append("Runtime[").append( String.format("f%6d a%6d t%6d]k  ",
						 freeSize, usedSize, totalSize));
		sb.append("Native[").append( String.format("f%6d a%6d t%6d]k ",
						 nativeFreeSize, nativeHeapTotalSize, nativeHeapSize));
		sb.append(postFix);

		Log.i(className, sb.toString());
		

    }	
}
