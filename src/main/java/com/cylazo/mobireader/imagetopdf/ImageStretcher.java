/*
 * Wraps the native image stretcher: loading the library during class init fails only with a log
 * entry, so later native calls would throw UnsatisfiedLinkError. Callers set all four stretch
 * points, then call stretchImage.
 */
package com.cylazo.mobireader.imagetopdf;

import com.cylazo.util.Logger;

public class ImageStretcher 
{
	public static final int EInvalidAnchorPos = -1;
	public static final int EAnchorPosTopLeft = 0;
	public static final int EAnchorPosTopRight = 1;
	public static final int EAnchorPosBottomLeft = 2;
	public static final int EAnchorPosBottomRight = 3;

	static
	{
		try
		{	
			Logger.i("Trying to load stretcher library");
			System.loadLibrary("NativeImageStretcher");					
		}
		catch (UnsatisfiedLinkError e)
		{	
			Logger.e("Error: Could not load stretcher library");
		}
	}
	
	public native void setStretchPoint(int anchorPosition, int x, int y);
	
	public native void stretchImage(
			byte[] src, int width, int height, int bytesPerPixel, byte[] dst);
}
