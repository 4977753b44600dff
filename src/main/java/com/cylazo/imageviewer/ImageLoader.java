/*
 * Contract for loading a bitmap from a URI, optionally scaled, and for reporting its size limit.
 */
package com.cylazo.imageviewer;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;

public interface ImageLoader {
	public Bitmap loadImage(Uri imagePath);
	public Bitmap loadImage(Uri imagePath, ImageScaler scaler, Point scaleTo);
	public ImageSizeLimit imageSizeLimit();
}
