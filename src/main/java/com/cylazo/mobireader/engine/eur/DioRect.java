/*
 * Holds a rectangle as left, right, top and bottom plus a count value, and turns it into text or
 * into an android.graphics.Rect.
 */
package com.cylazo.mobireader.engine.eur;

import android.graphics.Rect;

/**
 * DioRect class member is Rect structure of DioOCR library.
 **/
public class DioRect {
	public int left;				/** left position**/
	public int right;				/** right position**/
	public int top;					/** top position**/
	public int bottom;				/** bottom position**/
	public int RectCount = 0;		/** Rect Index**/
	
	/**
	 * Joins the values with single spaces in left, top, right, bottom, count order, so left 1, top
	 * 2, right 3, bottom 4 and count 0 give "1 2 3 4 0".
	 */
	public String toStringFieldRect()
	{
		String returnStr = "";
		
		returnStr += Integer.toString(left) + " ";
		returnStr += Integer.toString(top) + " ";
		returnStr += Integer.toString(right) + " ";
		returnStr += Integer.toString(bottom) + " ";
		returnStr += Integer.toString(RectCount);
		
		return returnStr;
	}
	
	/**
	 * Builds a new Rect on each call; the count value is not carried over.
	 */
	public Rect getRect()
	{
		Rect convertedRect = new Rect();
		
		convertedRect.left = left;
		convertedRect.right = right;
		convertedRect.top = top;
		convertedRect.bottom = bottom;
		
		return convertedRect;
	}
	
	public void getIRect( Rect convRect, int viewWidth, int viewHeight, int imgWidth, int imgHeight )
	{
		int convertedTop = convRect.top;
		int convertedBottom = convRect.bottom;
		int convertedLeft = convRect.left;
		int convertedRight = convRect.right;
	}
}
