/*
 * Contract for producing a bitmap scaled toward a target size given as a Point.
 */
package com.cylazo.imageviewer;

import android.graphics.Bitmap;
import android.graphics.Point;

public interface ImageScaler {
	Bitmap scaleImage(Bitmap bmpToScale, Point scaleTo);
}
