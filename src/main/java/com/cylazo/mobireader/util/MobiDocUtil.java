/*
 * Static helpers for document display: releasing a shared Bitmap, measuring how far a point lies
 * from a rectangle, scaling a Rect into a RectF, and turning a character offset into a word
 * number.
 */
package com.cylazo.mobireader.util;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

public class MobiDocUtil {
	public static Bitmap mDisplayMeansRect = null;
	private static String mSearchingWord = null;
	
	

	
	public static void cleanMeanRectBitmap() {
		if (mDisplayMeansRect != null) {
			mDisplayMeansRect.recycle();
		}
	}
	
	/**
	 * Moves aTarget in place by the global offset, then returns 0 for a point inside it, or
	 * otherwise the truncated straight-line gap. E.g. a rect spanning 10 to 20 both ways and point
	 * (23,24) give w 3, h 4 and result 5.
	 */
	private static int calcDistanceRectToPoint(int glrobalX, int glrobalY, Rect aTarget, int x, int y) {
		aTarget.left += glrobalX;
		aTarget.right += glrobalX;
		aTarget.top += glrobalY;
		aTarget.bottom += glrobalY;
		
		int result = 0;
		
		if(!aTarget.contains(x, y)) {
			int w = 0;
			int h = 0;
			if(x < aTarget.left) {
				w = aTarget.left - x;
			} else if(x > aTarget.right) {
				w = x - aTarget.right;
			}
			
			if(y < aTarget.top) {
				h = aTarget.top - y;
			} else if(y > aTarget.bottom) {
				h = y - aTarget.bottom;
			}
			result = (int)Math.sqrt(w*w + h*h);
		}
		
		return result;
	}
	
	
	/**
	 * Null in gives null; otherwise each edge is multiplied by aScale.
	 */
	public static RectF scaledRectToRectF(Rect aRect, float aScale) {
		RectF scaledRect = null;
		
		if(aRect == null) {
			return scaledRect;
		}
		scaledRect = new RectF();
		scaledRect.left = aRect.left * aScale;
		scaledRect.right = aRect.right * aScale;
		scaledRect.top = aRect.top * aScale;
		scaledRect.bottom = aRect.bottom * aScale;
		
		return scaledRect;
	}
	
	
	/**
	 * Character index를 받아, word index를 return 하는 함수
	 */
	public static int charIndexToWordIndex(String aString, int aCharIndex) {
	   	// Counts one word per space passed, so the result is 1-based and a space belongs to the
	   	// word before it: in "ab cd ef", index 4 gives 2 and index 2 gives 1.
	   	int seachPosition = 0;
	   	int wordIndex = 0;
	   	
	   	while(seachPosition <= aCharIndex) {
	   		int spaceIndex = aString.indexOf(' ', seachPosition);
	   		wordIndex++;
	   		// No further space: the index lies in the last word
	   		if(spaceIndex < 0) {
	   			break;
	   		}
	   		seachPosition = spaceIndex + 1;
	   	}
	   	
		return wordIndex;
	}
}
