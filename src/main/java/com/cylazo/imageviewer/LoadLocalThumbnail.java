/*
 * Produces a small bitmap for a local image by trying sources in order: the media store's micro
 * thumbnail, then its mini thumbnail, then the EXIF thumbnail or a sampled decode of the file the
 * media store maps the URI to, and finally the URI's own path as a file. Each step returns null on
 * failure, so the next one is tried. A URI whose last segment is not a numeric id skips straight
 * to the file path. The target size for sampled decodes is a field reset at the start of every
 * load.
 */
package com.cylazo.imageviewer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.cylazo.mobireader.util.SafetyBitmapFactory;
import com.cylazo.util.Logger;
import com.cylazo.util.MiscUtil;

import java.io.FileNotFoundException;
import java.io.IOException;

public class LoadLocalThumbnail implements ImageLoader
{
	Context mContext;	
	ContentResolver mContentResolver;
	Point mDesiredSize = new Point(96, 96);
	ImageSizeLimit mSizeLimit = new ImageSizeLimit();
	
	public LoadLocalThumbnail(Context context)
	{
		mContext = context;
		mContentResolver = mContext.getContentResolver();
	}
	
	private Bitmap tryMediaStoreThumbnail(Uri imageUri)
	throws NumberFormatException
	{
		Bitmap bm = null;
		
		// ContentUris.parseId throws NumberFormatException when the URI's last segment is not a
		// number, and that exception propagates to loadImage.
		Cursor c = MediaStore.Images.Thumbnails.queryMiniThumbnail(
				mContentResolver,
				ContentUris.parseId(imageUri),		
				MediaStore.Images.Thumbnails.MICRO_KIND,
				null);
		
		if (c == null || c.getCount() == 0)
		{
			// The empty first cursor is closed before the mini query replaces it, so it is not
			// left open.
			if (null != c) c.close();
			c = MediaStore.Images.Thumbnails.queryMiniThumbnail(
					mContentResolver,
					ContentUris.parseId(imageUri),		
					MediaStore.Images.Thumbnails.MINI_KIND,
					null);
		}
		
		if (null != c)
		{
			if (c.getCount() > 0)
			{
				// Moves from before the first row onto it; the first column is then taken as the
				// thumbnail's row id under the external thumbnails URI.
				c.moveToNext();
				
				long id = c.getLong(0);
				
				Uri thumbnailUri = ContentUris.withAppendedId(
						MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, 
						id);
				
				try 
				{
					bm = MediaStore.Images.Media.getBitmap(mContentResolver, 
														   thumbnailUri);
				}					
				catch (FileNotFoundException e)
				{
					// Read errors are only logged, leaving the result null so loadImage falls back
					// to the next source.
					Logger.d("File was not found on Media DB.");
				}	
				catch (IOException e)
				{
					Logger.d("An I/O exception has occurred during load of thumbnail."); 
				}
			}
			
			c.close();
		}		
		
		return bm;
	}
	
	private Bitmap tryMediaStoreImageScaled(Uri imageUri)
	{
		Bitmap bm = null;
		
		// try to get full image resolution
		String realPath = MiscUtil.getFsImagePathFromMediaStorage(mContentResolver, imageUri);
		if (null != realPath)
		{
			bm = tryLoadFileSystemThumbnail(realPath);
		}
		
		return bm;
	}
	
	private Bitmap tryLoadFileSystemThumbnail(String filePath)
	{
		Bitmap bm = null;
		try
		{
			ExifInterface exif = new ExifInterface(filePath);
			// An embedded EXIF thumbnail is used as is, with no check against the target size.
			if (exif.hasThumbnail())
			{
				byte[] thumbnailData = exif.getThumbnail();
				
				bm = SafetyBitmapFactory.decodeByteArray(thumbnailData, 0, thumbnailData.length);		
			}
			else
			{
				int scale = 1;				
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				SafetyBitmapFactory.decodeFile(filePath, opt);		
				// Example: 2048x1536 against 96x96 gives max(22, 16) = 22; the first power of two
				// not below 22 is 32, so the sample size is 16 and the decode is 128x96.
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
			}
		}
		catch (IOException e)
		{
			// A failure while reading EXIF data also skips the sampled decode and leaves the
			// result null.
			Logger.d("An I/O exception has occurred during load of local thumbnail.");
		}
		
		return bm;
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
			
			if (null != scaledBm)
			{
				// The original is recycled only when the scaler returns a bitmap, so the scaler
				// must return a new one, not its input.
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
		
		// Only a limit strictly larger than the current target in both axes raises it; otherwise
		// the target drops back to 96x96.
		if ((maxImgSize.x > mDesiredSize.x) && 
			(maxImgSize.y > mDesiredSize.y))
		{
			mDesiredSize.set(maxImgSize.x, maxImgSize.y);
		}
		else
		{
			mDesiredSize.set(96, 96);
		}
		
		try
		{		
			// Try to get a small thumbnail image by id using content provider
			bm = tryMediaStoreThumbnail(imageUri);
			
			if (null == bm)
			{
				bm = tryMediaStoreImageScaled(imageUri);
			}
			
			if (null == bm)
			{
				// Try traditional way
				bm = tryLoadFileSystemThumbnail(imageUri.getPath());
			}
		}
		// The uri does not end with a media store id.
		catch (NumberFormatException numberExp)
		{
			// Try traditional way
			bm = tryLoadFileSystemThumbnail(imageUri.getPath());
		}

		Logger.printWorkDuration(key, "Thumbnail of " + imageUri + " loaded in:");
		return bm;
	}

	@Override
	public ImageSizeLimit imageSizeLimit()
	{
		return mSizeLimit;
	}
}
