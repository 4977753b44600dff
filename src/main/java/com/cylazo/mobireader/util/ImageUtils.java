/*
 * Loads an image file as a Bitmap no larger than a given width and height. It first decodes with a
 * power-of-two sample size and then, if the result is still too big, scales it with an
 * ImageScaler.
 */
package com.cylazo.mobireader.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.cylazo.imageviewer.ImageScaler;
import com.cylazo.imageviewer.ImageScalerFactory;

public class ImageUtils {
	public static Bitmap decodeWithScale(String filePath, Point sizeLimit) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// This bounds-only pass fills outWidth and outHeight without decoding pixels.
		SafetyBitmapFactory.decodeFile(filePath,opts);
		
		double downScalingWidth = Math.ceil((float)opts.outWidth / (float)sizeLimit.x);
		double downScalingHeight = Math.ceil((float)opts.outHeight / (float)sizeLimit.y);
		
		double downScaling = Math.max(downScalingWidth,downScalingHeight);

		// Round the sample size down to a power of two
		if (downScaling > 1) {
			// Keeps the largest power of two strictly below the ratio: 5 gives 4, 3 gives 2, and
			// an exact 4 also gives 2.
			for (int i = 0 ; i < 32 ; i++) {
				if ( (1 << i) >= downScaling){
					downScaling = 1 << (i - 1);
					break;
				}
			}
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = (int)downScaling;
		Bitmap bitmap = SafetyBitmapFactory.decodeFile(filePath, options);

		// Need downScaling
		if (bitmap.getWidth() > sizeLimit.x || bitmap.getHeight() > sizeLimit.y ) {

			// E.g. a 2000x1000 image with a 480x800 limit gives ratio 5 and sample 4, and decodes
			// to 500x250. That is still too wide, so it is scaled here and the sampled copy is
			// recycled.
			ImageScaler scaler = ImageScalerFactory.getScaler(1);
			Bitmap hiresBitmap = scaler.scaleImage(bitmap, sizeLimit);
			bitmap.recycle();

			bitmap = hiresBitmap;
			System.gc();
		}
		return bitmap;
	}

}
