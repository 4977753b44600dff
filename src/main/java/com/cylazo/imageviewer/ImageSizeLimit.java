package com.cylazo.imageviewer;

import android.graphics.Point;

/**The largest size of image that the ImageLoader provides.
 */
public class ImageSizeLimit {
	/**
	 * Stays 0 by 0 until set. setMaximumLimit keeps the given Point without copying it.
	 */
	Point mMaxSize = new Point(0, 0);
	
	public void setMaximumLimit(Point maxSize)
	{
		this.mMaxSize = maxSize;
	}
	
	public Point maximumLimit()
	{
		return mMaxSize;
	}
}
