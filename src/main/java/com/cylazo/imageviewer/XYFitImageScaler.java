package com.cylazo.imageviewer;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;

/**
 * Shrinks only. The result is null when the bitmap already fits, so callers keep the original.
 */
public class XYFitImageScaler implements ImageScaler
{
	@Override
	public Bitmap scaleImage(Bitmap bm, Point scaleSize)
	{
		Bitmap newbm = null;
		float imageRatio = (float)bm.getWidth() / (float)bm.getHeight();
		
		if (bm.getWidth() > scaleSize.x || bm.getHeight() > scaleSize.y)
		{
			float scale;
			
			// Images wider in aspect than the bound are scaled to the width bound, and the others to the
			// height bound. Example: 1600x1200 into 800x800 gives 0.5, so 800x600.
			if (imageRatio > (float)scaleSize.x / (float)scaleSize.y)
			{
				scale = (float)scaleSize.x / (float)bm.getWidth();
			}	
			else
			{
				scale = (float)scaleSize.y / (float)bm.getHeight();
			}
				
			Matrix mat = new Matrix();
			mat.setScale(scale, scale);
			newbm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mat, true);
		}
				
		return newbm;
	}
}
