/*
 * Loads a local image as a bitmap, turning a content URI into a file path where it can and
 * decoding with a power-of-two sample size taken from the size limit. The desired size is a field
 * that each load rewrites from the limit before the decode step reads it. The three-argument load
 * passes the result to an optional scaler.
 */
package com.cylazo.imageviewer;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;

import com.cylazo.mobireader.util.SafetyBitmapFactory;
import com.cylazo.util.Logger;
import com.cylazo.util.MiscUtil;

public class LoadLocalFullImage implements ImageLoader
{
	Context mContext;	
	ContentResolver mContentResolver;
	Point mDesiredSize = new Point(0, 0);
	ImageSizeLimit mSizeLimit = new ImageSizeLimit();
	
	public LoadLocalFullImage(Context context)
	{
		mContext = context;
		mContentResolver = mContext.getContentResolver();
	}
	
	@Override
	public Bitmap loadImage(final Uri imageUri, 
							final ImageScaler scaler, 
							final Point scaleSize)
	{
		Bitmap bm = loadImage(imageUri);
		
		if (null != bm && null != scaler)
		{
			Bitmap scaledBm = scaler.scaleImage(bm, scaleSize);
			
			// A scaler result replaces the original, which is then recycled, so a scaler must
			// return a new bitmap rather than its input; a null result keeps the unscaled image.
			if (null != scaledBm)
			{
				bm.recycle();
				bm = scaledBm;
			}
		}		
		
		return bm;
	}
	
	@Override
	public Bitmap loadImage(Uri imageUri)
	{
		int key = Logger.setWorkStart();
		
		Bitmap bm = null;	
		
		Point maxImgSize = mSizeLimit.maximumLimit();
		
		// The field keeps its value between calls, so a limit below the previous one in either
		// axis takes the else branch and this load decodes at full size.
		if ((maxImgSize.x >= mDesiredSize.x) && 
			(maxImgSize.y >= mDesiredSize.y))
		{
			mDesiredSize.set(maxImgSize.x, maxImgSize.y);
		}
		else
		{
			// Set to zero because we can ignore any limitation.
			mDesiredSize.set(0, 0);
		}
		
		String realPath = MiscUtil.getFsImagePathFromMediaStorage(mContentResolver, imageUri);

		// try to get full image resolution
		if (null != realPath)
		{
			bm = tryLoadFileSystemImage(realPath);
		}
		else
		{
			bm = tryLoadFileSystemImage(imageUri.getPath());
		}	
		
		Logger.printWorkDuration(key, imageUri + " loaded in:");
		return bm;
	}
	
	private Bitmap tryLoadFileSystemImage(String filePath)
	{
		Bitmap bm;
		
		if (mDesiredSize.x == 0 && mDesiredSize.y == 0)
		{
			bm = SafetyBitmapFactory.decodeFile(filePath, null);
		}
		else
		{		
			int scale = 1;
			
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			SafetyBitmapFactory.decodeFile(filePath, opt);
					
			// Example: 3000x2000 against 1024x1024 gives max(ceil 2.93, ceil 1.95) = 3; the first
			// power of two not below 3 is 4, so the sample size becomes 2 and the decode is
			// 1500x1000.
			scale = (int)Math.max(Math.ceil((float)opt.outWidth / (float)mDesiredSize.x), 
								  Math.ceil((float)opt.outHeight / (float)mDesiredSize.y));
			
			// Use the power of two just below the first one that reaches the scale
			if (scale > 1)
			{
				for (int i = 0; i < 32; ++i)
				{
					int pow = 1 << i;
					if (pow >= scale)
					{
						scale = 1 << (i - 1);
						break;
					}
				}
			}
			
			opt = new BitmapFactory.Options();
			opt.inSampleSize = scale;
			
			bm = SafetyBitmapFactory.decodeFile(filePath, opt);
			
			if (null == bm)
			{
				// The memory is not enough. 
				opt.inSampleSize = scale * 2;
				bm = SafetyBitmapFactory.decodeFile(filePath, opt);
			}
		}

		return bm;
	}
	
	@Override
	public ImageSizeLimit imageSizeLimit()
	{
		return mSizeLimit;
	}
}
