package com.cylazo.imageviewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

/**
 * Stretches to exactly scaleSize.x by scaleSize.y, ignoring the aspect ratio. The result is always
 * a new bitmap, so callers may recycle the source.
 */
public class AbsoluteXYImageScaler implements ImageScaler
{
	@Override
	public Bitmap scaleImage(Bitmap bm, Point scaleSize)
	{
		Bitmap.Config config = bm.getConfig() != null ? bm.getConfig() : Bitmap.Config.ARGB_8888;
		Bitmap newbm = Bitmap.createBitmap(scaleSize.x, scaleSize.y, config);
		
		Canvas canvas = new Canvas(newbm);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(bm, null, new Rect(0, 0, scaleSize.x, scaleSize.y), paint);
		
		return newbm;
	}
}
