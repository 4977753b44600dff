/*
 * Provides static helpers for the reader app: external and internal storage checks, work and temp
 * folders, file and asset copying, and JPEG saving with media-store registration. It also converts
 * JPEG data, files or bitmaps to a GrayRawImage by copying pixels into a buffer and passing them
 * to MobiNativeUtil. Dated, numbered file names come from getNumbericFile, which autoJpegSave and
 * the getNumbericFilePath overloads build on. saveImageToMassStorage chains checkStorage, the
 * space checks, copyFile and registerJpegFileOnMediaStore, and reports each failure as a toast
 * posted to the UI thread.
 */
package com.cylazo.mobireader.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore.Images;
import android.util.Log;
import android.widget.Toast;

import com.cylazo.mobireader.BuildInfo;
import com.cylazo.mobireader.Interfaces;
import com.cylazo.mobireader.engine.recogdata.GrayRawImage;
import com.cylazo.mobireader.pro.R;
import com.cylazo.update.KindOfMarket;
import com.cylazo.util.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MobiUtil implements Interfaces {

	/**
	 * Maps the external storage state to one of three codes: mounted is writable, mounted
	 * read-only is read-only, and every other state counts as disabled.
	 */
	public static int checkStorage() {
		int ret;
		String sdState = android.os.Environment.getExternalStorageState();
		if (sdState.equals(android.os.Environment.MEDIA_MOUNTED)) {
			ret = STORAGE_ENABLE;
		} else if (sdState.equals(android.os.Environment.MEDIA_MOUNTED_READ_ONLY)) {
			ret = STORAGE_READONLY;
		} else {
			ret = STORAGE_DISABLE;
		}
		return ret;
	}	
	
	public static int getAvailableByte(){
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		int blockSize = stat.getBlockSize();
		int availableBlocks = stat.getAvailableBlocks();
		// The byte count is computed in long and clamped, so a card with more than
		// Integer.MAX_VALUE free bytes reports Integer.MAX_VALUE instead of wrapping negative.
		return (int)Math.min((long)availableBlocks * blockSize, Integer.MAX_VALUE);
	}

	/**
	 * Unlike getAvailableByte, this returns a long for the data partition and is not clamped.
	 */
	public static long getInternalStorageByte(){
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	public static int getUsedStoragePersent(){
		File path = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		int availableBlocks = stat.getAvailableBlocks();
		int totalBlocks = stat.getBlockCount();
		// Free blocks are scaled to a whole percent, which is subtracted from 100. For example,
		// 250 free of 1000 blocks gives 100 - 25 = 75.
		return 100 - (int)((long)availableBlocks*100 / totalBlocks);
	}
	
	/**
	 * Only bad-removal, removed, unmounted and shared states count as detached. Mounted, read-only
	 * and any other state return true.
	 */
	public static boolean checkSDCardAttached() {
		String tmpstr = Environment.getExternalStorageState();
		
	    Logger.d( "SD Card State = " + tmpstr);

		if (tmpstr.compareTo(Environment.MEDIA_BAD_REMOVAL) == 0) {
			return false;
		} else if (tmpstr.compareTo(Environment.MEDIA_REMOVED) == 0) {
			return false;
		} else if (tmpstr.compareTo(Environment.MEDIA_UNMOUNTED) == 0) {
			return false;
		} else if (tmpstr.compareTo(Environment.MEDIA_SHARED) == 0) {
			return false;
		}
		return true;
	}

	
	public static boolean checkMobiDirectory() {
		boolean rst = false;
		
		// Succeeds if the folder already exists or can be created, including missing parent
		// folders.
		rst = mobiImagesFolder.isDirectory() ||	mobiImagesFolder.mkdirs();

		return rst;
	}
	
	public static boolean checkTmpDirectory() {
		boolean rst = false;
		
		// The temp folder must exist and must also hold a .nomedia marker file before this returns
		// true. A failure to create either one returns false.
		rst = mobiTmpFolder.isDirectory() ||	mobiTmpFolder.mkdirs();

		if ( rst ) {
			File noMediaFileCreatedOnEmulator = new File(mobiTmpFolder.getAbsolutePath()+"/.nomedia");

			rst = noMediaFileCreatedOnEmulator.isFile();
			if ( !rst ) {
				try {
					rst = noMediaFileCreatedOnEmulator.createNewFile();
				} catch (IOException e) {
					rst = false;
				} catch (SecurityException se) {
					rst = false;
				}
			}
		}
		return rst;
	}

	public static void emptyTmpDirectory() {
		// listFiles returns null when the folder is missing or unreadable, so that case deletes
		// nothing. Only direct children are removed, and a subfolder is removed only if it is
		// empty.
		File[] tmpFiles = mobiTmpFolder.listFiles();
		if (tmpFiles != null) {
			 for(File tmpFile : tmpFiles) {
				 tmpFile.delete();
			 }
		}
	}

	/**
	 * Returns null if the file cannot be opened or read. The buffer is sized from the file length
	 * cast to int and filled by a single read call.
	 */
	public static byte[] readBytedata( String aFilename )
	{
		byte[] ImgBuffer = null;
		try {
			File ImgFile;
			ImgFile = new File( aFilename );
			FileInputStream ImagetoRead = new FileInputStream(ImgFile);
			final int imgsize = (int)ImgFile.length();
			ImgBuffer = new byte[imgsize];
			if ( ImagetoRead.read(ImgBuffer) == -1) {
			    Logger.e("failed to read image");
			}
	    	ImagetoRead.close();
	    } catch (IOException e) {
			Logger.e("IOException in MobiUtil.ReadBytedata");
	    }
		return ImgBuffer;
	}

	public static void copyFile(String aSrc, String aDst) throws IOException {
		File tDstFile = new File(aDst);
		File tDstDir = new File(tDstFile.getParent());
		// Creates only the immediate parent folder, not missing ancestors. If that still leaves no
		// folder, opening the output stream throws.
		tDstDir.mkdir();

		FileChannel inChannel = new FileInputStream(new File(aSrc)).getChannel();
		FileChannel outChannel = null;
		try
		{
			outChannel = new FileOutputStream(new File(aDst)).getChannel();
			// transfer in chunks of at most this many bytes
			final int maxCount = (64 * 1024 * 1024) - (32 * 1024);
			long size = inChannel.size();
			long position = 0;
			while (position < size)
			{
				// transferTo returns how many bytes it moved, and the position advances by that
				// count until the whole source size is copied.
				position += inChannel.transferTo(position, maxCount, outChannel);
			}
		}
		finally
		{
			if (inChannel != null)
			{
				inChannel.close();
			}
			if (outChannel != null)
			{
				outChannel.close();
			}
		}
	}


	public static void CopyAssetsToFiles(Context aContext, String aAssetsFilename, String aTargetFilename)
	{
		try {
		    File tTargetFile = new File(aContext.getFilesDir().getAbsoluteFile()+"/"+aTargetFilename);
			AssetFileDescriptor tAssetFileDiscriptor;
			tAssetFileDiscriptor = aContext.getAssets().openFd(aAssetsFilename);
			final long tAssetLength = tAssetFileDiscriptor.getLength();
			tAssetFileDiscriptor.close();
			// The asset is copied only when its length differs from the file already in app
			// storage. A target of the same size is left alone.
			if ( tAssetLength != tTargetFile.length()) {
				InputStream inApk = aContext.getAssets().open(aAssetsFilename);
		        FileOutputStream outFiles = aContext.openFileOutput(aTargetFilename,0);
		        // The buffer is sized from available() and filled by one read.
		        byte buffer[] = new byte[inApk.available()];
		        if ( inApk.read(buffer) != -1 ) {
		        	outFiles.write(buffer);
		        	outFiles.close();
		        } else {
				    Logger.e("assets file read faild");
		        }
		        inApk.close();
		        outFiles.flush();
		        outFiles.close();
			}
	    } catch (IOException e) {
			Logger.e("IOException in MobiUtil.CopyAssetsToFiles");
	    }
	}	
	
	/**
	 * Returns false for a null argument or when the file cannot be opened or written. It returns
	 * true once the write succeeds, even if the final close fails.
	 */
	public static boolean saveByteArrayToFile(byte[] aJpegData, String aFilePath )
	{
		boolean rst = false;
		if ( null != aFilePath && null != aJpegData) {
		    BufferedOutputStream BitmapFile = null;

		    File tTargetFile = new File(aFilePath);
		    File tTargetFolder = new File(tTargetFile.getParent());
		    // Only the direct parent folder is created.
		    tTargetFolder.mkdir();
	    	try {
	    		BitmapFile = new BufferedOutputStream(new FileOutputStream(aFilePath));

				BitmapFile.write(aJpegData);
			} catch (FileNotFoundException e1) {
				Logger.e("FileNotFoundException in MobiUtil.SaveByteArrayToFile");
				return false;
			} catch (IOException e1) {
				if ( BitmapFile != null ) {
					try {
						BitmapFile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				Logger.e("FileWrite IOException in MobiUtil.SaveByteArrayToFile");
				return false;
			}
			try {
				BitmapFile.close();
			} catch (IOException e) {
				Log.e("MobiReader", "FileWrite IOException in MobiUtil.SaveByteArrayToFile");
			}
			rst = true;
		} else {
			Logger.e("argument null in MobiUtil.SaveByteArrayToFile");
		}
		return rst;
	}

	/**
	 * Decodes the JPEG, crops it when a rectangle is given, and converts the pixels to one gray
	 * byte per pixel. It returns null if decoding fails or memory runs out.
	 */
	public static GrayRawImage JpegDataToGrayRaw(byte[] aJpegData, Rect aCropRect)
	{
		GrayRawImage tGrayImg = new GrayRawImage();

		Bitmap tJavaBitmap = null;
		int tBufferShift;
		ByteBuffer tByteBuffer;
		try {
			if ( null != aCropRect) {
				Bitmap tDecoded = SafetyBitmapFactory.decodeByteArray(aJpegData, 0, aJpegData.length);
				if ( null == tDecoded ) {
					return null;
				}
				tJavaBitmap = Bitmap.createBitmap(tDecoded
						, aCropRect.left, aCropRect.top, aCropRect.width(), aCropRect.height());
			} else {
				tJavaBitmap = SafetyBitmapFactory.decodeByteArray(aJpegData, 0, aJpegData.length);
			}
			if ( null == tJavaBitmap ) {
				return null;
			}

			tGrayImg.setImageSize(tJavaBitmap.getWidth(), tJavaBitmap.getHeight());
			// Bytes per pixel divided by two give the shift. ARGB_8888 has 4 bytes per pixel, so a
			// 640-pixel row of 2560 bytes gives 2560/640/2 = 2. RGB_565 has 2 bytes per pixel,
			// which gives 1.
			tBufferShift = tJavaBitmap.getRowBytes()/tJavaBitmap.getWidth()/2;
			// Width times height shifted left by 2 or 1 sizes the buffer at 4 or 2 bytes per
			// pixel.
			final int tDataSize = (tGrayImg.getWidth()*tGrayImg.getHeight()) << tBufferShift;
			tByteBuffer = ByteBuffer.allocate(tDataSize);

			tJavaBitmap.copyPixelsToBuffer(tByteBuffer);
			tJavaBitmap.recycle();
			// The gray output holds exactly one byte per pixel, and the native converter fills it.
			tGrayImg.setImageData(new byte[ (tGrayImg.getWidth()*tGrayImg.getHeight()) ] );
		} catch ( OutOfMemoryError e) {
			Log.e("MobiReader", "Out Of Memory");
			return null;
		}
		// A shift of 2 means 32-bit ARGB pixels. Any other value is treated as 16-bit RGB565.
		switch (tBufferShift) {
		case 2:
			MobiNativeUtil.mobiRGB8888toGRAY(tByteBuffer.array(), tByteBuffer.array().length, tGrayImg.getImageData(), tGrayImg.getImageData().length);
			break;
		default :
			MobiNativeUtil.mobiRGB565toGRAY(tByteBuffer.array(), tByteBuffer.array().length, tGrayImg.getImageData(), tGrayImg.getImageData().length);
			break;
		}

		return tGrayImg;
	}

	/**
	 * Does the same as JpegDataToGrayRaw but decodes from a file path, and allocates the gray
	 * array before the pixel copy.
	 */
	public static GrayRawImage JpegFileToGrayRaw(String aJpegFilePath, Rect aCropRect)
	{
		GrayRawImage tGrayImg = new GrayRawImage();

		Bitmap tJavaBitmap = null;
		int tBufferShift;
		ByteBuffer tByteBuffer;
		try {
			if ( null != aCropRect) {
				Bitmap tDecoded = SafetyBitmapFactory.decodeFile(aJpegFilePath);
				if ( null == tDecoded ) {
					return null;
				}
				tJavaBitmap = Bitmap.createBitmap(tDecoded
						, aCropRect.left, aCropRect.top, aCropRect.width(), aCropRect.height());
			} else {
				tJavaBitmap = SafetyBitmapFactory.decodeFile(aJpegFilePath);
			}
			if ( null == tJavaBitmap ) {
				return null;
			}

			tGrayImg.setImageSize(tJavaBitmap.getWidth(), tJavaBitmap.getHeight());
			tBufferShift = tJavaBitmap.getRowBytes()/tJavaBitmap.getWidth()/2;
			final int tDataSize = (tGrayImg.getWidth()*tGrayImg.getHeight()) << tBufferShift;
			tByteBuffer = ByteBuffer.allocate(tDataSize);
			tGrayImg.setImageData(new byte[ (tGrayImg.getWidth()*tGrayImg.getHeight()) ] );
			tJavaBitmap.copyPixelsToBuffer(tByteBuffer);
			tJavaBitmap.recycle();
		} catch ( OutOfMemoryError e) {
			Log.e("MobiReader", "Out Of Memory");
			return null;
		}
		switch (tBufferShift) {
		case 2:
			MobiNativeUtil.mobiRGB8888toGRAY(tByteBuffer.array(), tByteBuffer.array().length, tGrayImg.getImageData(), tGrayImg.getImageData().length);
			break;
		default :
			MobiNativeUtil.mobiRGB565toGRAY(tByteBuffer.array(), tByteBuffer.array().length, tGrayImg.getImageData(), tGrayImg.getImageData().length);
			break;
		}

		return tGrayImg;
	}

	/**
	 * Crops only when the rectangle is narrower or shorter than the bitmap. When no crop is made,
	 * tJavaBitmap is the caller's own bitmap, so the recycle below frees it and the caller must
	 * not draw it afterwards.
	 */
	public static GrayRawImage BitmapToGrayRaw(Bitmap aInputBitmap, Rect aCropRect)
	{
		GrayRawImage tGrayImg;
		Bitmap tJavaBitmap;
		
		if ( null == aInputBitmap ) {
			return null;
		}
		
		tGrayImg = new GrayRawImage();
		tJavaBitmap = aInputBitmap;
		int tBufferShift;
		ByteBuffer tByteBuffer;
		try {
			int tWidth = aInputBitmap.getWidth(); 
			int tHeight = aInputBitmap.getHeight();
			if ( null != aCropRect && (aCropRect.width()<tWidth || aCropRect.height()<tHeight) ) {
				tJavaBitmap = Bitmap.createBitmap(aInputBitmap, aCropRect.left, aCropRect.top, aCropRect.width(), aCropRect.height());
			}

			tGrayImg.setImageSize(tJavaBitmap.getWidth(), tJavaBitmap.getHeight());
			tBufferShift = tJavaBitmap.getRowBytes()/tJavaBitmap.getWidth()/2;
			final int tDataSize = (tGrayImg.getWidth()*tGrayImg.getHeight()) << tBufferShift;
			tByteBuffer = ByteBuffer.allocate( tDataSize );
			tGrayImg.setImageData(new byte[ (tGrayImg.getWidth()*tGrayImg.getHeight()) ] );
			tJavaBitmap.copyPixelsToBuffer(tByteBuffer);

			if (tJavaBitmap != null && !tJavaBitmap.isRecycled() ) {
				tJavaBitmap.recycle();
			}
		} catch ( OutOfMemoryError e) {
			Log.e("MobiReader", "Out Of Memory");
			return null;
		}
		switch (tBufferShift) {
		case 2:
			MobiNativeUtil.mobiRGB8888toGRAY(tByteBuffer.array(), tByteBuffer.array().length, tGrayImg.getImageData(), tGrayImg.getImageData().length);
			break;
		default :
			MobiNativeUtil.mobiRGB565toGRAY(tByteBuffer.array(), tByteBuffer.array().length, tGrayImg.getImageData(), tGrayImg.getImageData().length);
			break;
		}
		
		return tGrayImg;
	}
	
	public static void CheckUsedMemory(String aString) {
		long usedsizebyte = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		Log.d("MobiReader","[" + aString + "] Used memony : " + usedsizebyte );
	}

	/**
	 * Modes 1, 50397187 and 50397188 use the "D" prefix and mode 0 uses "B". Any other mode
	 * returns null, and no path is built.
	 */
	public static String getAutoSaveFileName(int rcgMode) {
		String longFilePath = null;
		switch(rcgMode) {
		case 1:
		case 50397187:
		case 50397188:
			longFilePath = getNumbericFilePath(mobiImagesFolder.getAbsolutePath(), "D", "jpg");			
			break;
		case 0:
			longFilePath = getNumbericFilePath(mobiImagesFolder.getAbsolutePath(), "B", "jpg");			
			break;
		default:
			break;
		}
		return longFilePath;
	}
	/**
	 * Picks a free numbered name with the same mode-to-prefix mapping as getAutoSaveFileName and
	 * writes the JPEG there. It then inserts a media-store row and broadcasts a scan request. It
	 * returns the path, or null for an unknown mode or a failed write.
	 */
	public static String autoJpegSave(Context aContext, byte[] aJpegData, int rcgMode) {

		File longFile = null;
		switch(rcgMode) {
		case 50397187:
		case 50397188:
		case 1:
			longFile = getNumbericFile(mobiImagesFolder.getAbsolutePath(), "D", "jpg");			
			break;
		case 0:
			longFile = getNumbericFile(mobiImagesFolder.getAbsolutePath(), "B", "jpg");			
			break;
		default:
			break;
		}

		String tString = null;
		if ( null != longFile) {
			tString = longFile.getAbsolutePath();
			if ( !saveByteArrayToFile(aJpegData, tString ) ) {
				return null;
			}

			// save the image in the media store
	        ContentValues values = new ContentValues(4);
	        values.put(Images.Media.TITLE, tString);
	        values.put(Images.Media.DISPLAY_NAME, longFile.getName());
	        values.put(Images.Media.DATE_TAKEN, Long.valueOf(System.currentTimeMillis()));
	        values.put(Images.Media.MIME_TYPE, "image/jpeg");
	        values.put(Images.ImageColumns.DATA, tString);

	        aContext.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
    		aContext.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(longFile)));
		}
	       
		return tString;
	}

	public static boolean licenseCheckModelNumber() {
		boolean rst = false;
		// True only when Build.MODEL exactly matches an entry in licensedModel.
		for (int i=0;i<licensedModel.length;i++) {
			if ( licensedModel[i].equals(Build.MODEL)) {
				rst = true;
				break;
			}
		}
		return rst;
	}
	
	@SuppressWarnings("deprecation")
	public static boolean licenseCheckDate(int year, int month) {
		Date now = new Date();
		// The deprecated Date constructor takes years since 1900 and a zero-based month, so month
		// 3 sets the cutoff at local midnight on the first of April of that year. The check passes
		// up to and including that instant.
		Date targetDate = new Date(year-1900, month, 1);
		return now.getTime() <= targetDate.getTime();
	}


	public static String getNumbericFilePath(int rcgMode, String aFileExtensionName) {
		// Mode 0 uses the "B" prefix and every other mode uses "D". This differs from
		// getAutoSaveFileName, which returns null for unknown modes.
		String fileHead = rcgMode == 0 ? "B" : "D";
		File longFile = getNumbericFile(mobiImagesFolder.getAbsolutePath(), fileHead, aFileExtensionName);
		return longFile.getAbsolutePath();
	}
	
	public static String getNumbericFilePath(String aFolderName, String aFileHeadString, String aFileExtensionName) {
		File longFile = getNumbericFile(aFolderName, aFileHeadString, aFileExtensionName);
		return longFile.getAbsolutePath();
	}
	
	/**
	 * Builds names of the form head + yyMMdd + letter + four digits + extension and returns the
	 * first one that cannot be read. The letter is 'a' plus suffix/10000, so suffix 1 gives
	 * "a0001" and 9999 gives "a9999".
	 */
	public static File getNumbericFile(String aFolderName, String aFileHeadString, String aFileExtensionName) {
		final Calendar cal = Calendar.getInstance();
		final String tStringDate = String.format("%02d%02d%02d"
												 , cal.get(Calendar.YEAR)%100 
												 , cal.get(Calendar.MONTH)+1
												 , cal.get(Calendar.DAY_OF_MONTH) );
		File longFile = null;
		
		// first free name of the form <head><yyMMdd><letter><4 digits>.<ext>
		int tSurffix = 1;
		do {
			longFile = new File(aFolderName+"/"
					+aFileHeadString
					+tStringDate
					+String.format("%c", ((tSurffix/10000)+97))
					+String.format("%04d", (tSurffix%10000) )
					+"."
					+aFileExtensionName);
			// After 9999 the suffix jumps to 10001, which gives "b0001". From there it steps by
			// two, so the next names are "b0003", "b0005" and so on.
			if ( tSurffix < 9999) {
				tSurffix++;
			} else {
				tSurffix += 2;
			}
		} while ( longFile.canRead() );
		return longFile;
	}
	
	public static void simpleThreadSafeToast(final Activity aActivity, final int aId) {
		Runnable tRunFindEngine = new Runnable() {
			@Override
			public void run() {
				MobiUtil.simpleToast(aActivity, aId);
			}
		};
		// A toast must be shown on the UI thread, so this posts the call there and can be used
		// from a worker thread.
		aActivity.runOnUiThread(tRunFindEngine);
	}
	
	public static void simpleToast(Context aContext, int aId) {
		Toast.makeText(aContext, aId, Toast.LENGTH_SHORT).show();
	}
	
	public static void simpleToast(Context aContext, String aString) {
		Toast.makeText(aContext, aString, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Angle 0 or a null bitmap is returned unchanged. Otherwise the bitmap is rotated about its
	 * center with filtering.
	 */
	public static Bitmap rotate(Bitmap inputBM, int aOrientation) 
	{
		if ( aOrientation == 0 || inputBM == null ) {
	        return inputBM;
		}
		Matrix matrix = new Matrix();
		matrix.setRotate(aOrientation, (float) inputBM.getWidth() / 2, (float) inputBM.getHeight() / 2);

		try {
	        Bitmap rotateBM = Bitmap.createBitmap(inputBM, 0, 0, inputBM.getWidth(),
	                inputBM.getHeight(), matrix, true);
	        // When a new bitmap was made, the input is recycled and the rotated copy is returned
	        // instead, so callers must switch to the returned bitmap.
	        if ( inputBM != rotateBM) {
        		inputBM.recycle();
	        	inputBM = rotateBM;
	        }
		} catch (OutOfMemoryError ex) {
	        // We have no memory to rotate. Return the original bitmap.
	    }
	    return inputBM;
	}

    public static void registerJpegFileOnMediaStore(Context aContext, String filePath) {
    	File file = new File(filePath);
    	
        ContentValues values = new ContentValues(4);
        values.put(Images.Media.TITLE, filePath);
        values.put(Images.Media.DISPLAY_NAME, file.getName());
        values.put(Images.Media.DATE_TAKEN, Long.valueOf(System.currentTimeMillis()));
        values.put(Images.Media.MIME_TYPE, "image/jpeg");
        values.put(Images.ImageColumns.DATA, filePath);

        // Inserts the row directly with the path as title and data column, then asks the media
        // scanner to index the same file.
        aContext.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
        try {
    		aContext.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(file)));
        } catch(UnsupportedOperationException e) {
        	//nop
        }
    }
    
    /**
     * Returns false for null paths, for any non-writable storage state, for too little space or
     * for an I/O error, and shows a matching toast in each case except null paths. A low-space
     * warning toast does not count as failure.
     */
    public static boolean saveImageToMassStorage(Activity aActivity, String aInFilePath, String aStorageFilePath) {
    	boolean isSucceeded = true;
    	
    	int tRet = MobiUtil.checkStorage();
        if ( null != aInFilePath && null != aStorageFilePath ) {
		    switch( tRet ) {
		    case STORAGE_CHECKING:
		    	simpleThreadSafeToast( aActivity, R.string.c_err_sdcard_checking );
		    	isSucceeded = false;
		    	break;
		    case STORAGE_DISABLE:
		    case STORAGE_REMOVED:
		    	simpleThreadSafeToast( aActivity, R.string.c_err_sdcard_not_mount );
		    	isSucceeded = false;
		    	break;
		    case STORAGE_READONLY:
		    	simpleThreadSafeToast( aActivity, R.string.c_err_sdcard_read_only );
	    		isSucceeded = false;
		    	break;
		    case STORAGE_ENABLE:
			    File fbak = new File( aInFilePath );
	       		// The free-space comparison runs only when the card is more than 90 percent full.
	       		// getAvailableByte is clamped to int, so very large free space still compares
	       		// correctly.
	       		if ( MobiUtil.getUsedStoragePersent() > 90 ) {
	    			if ( fbak.length() > MobiUtil.getAvailableByte() ) {
	    				simpleThreadSafeToast( aActivity, R.string.c_err_sdcard_not_enough_space );
	    				isSucceeded = false;
	    				break;
	    			} else { 
	    				simpleThreadSafeToast( aActivity, R.string.c_err_sdcard_warning_space );
	    			}
	    		}
	    		try {
					MobiUtil.copyFile(aInFilePath, aStorageFilePath);
					// The copy is registered only if it completed without throwing.
					MobiUtil.registerJpegFileOnMediaStore( aActivity, aStorageFilePath );
				} catch (IOException e) {
					simpleThreadSafeToast( aActivity, R.string.c_err_sdcard_io_error );
					isSucceeded = false;
				}	        	

		    // The STORAGE_ENABLE case falls through to here, which only breaks.
		    default :{
		    	break;
		    }
		    }
        } else {
        	isSucceeded = false;
        }
        
  	   return isSucceeded;
    }
    
    /**
     * Builds "MobiReader", then "_Pro" or "_Biz", an optional "_KOR", then "_" plus the package
     * versionName and ".apk". If package info is not found, the version part is left out.
     */
    public static String makeApkName(Context aContext) {
		String apkName = "MobiReader";
		
		if ( BuildInfo.isVersion(BuildInfo.PRO)) {
			apkName+="_Pro";
		} else {
			apkName+="_Biz";
		}
		if ( BuildInfo.isRegion(BuildInfo.KOR) ) {
			apkName+="_KOR";
		}
		try {
			PackageInfo info = aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0);
			apkName += "_"+info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		apkName += ".apk";
		return apkName;    	
    }
    
    public static int getKindOfMarketForDioUpdate() {
		// The first matching market in this order wins. A build matching none keeps
		// MARKET_FOR_UNKNOWN.
		int marketForDio = KindOfMarket.MARKET_FOR_UNKNOWN;
    	if ( BuildInfo.isMarket(BuildInfo.MARKET_DIOSTORE) ) {
			marketForDio = KindOfMarket.MARKET_FOR_DIOSTORE;
		} else if ( BuildInfo.isMarket(BuildInfo.MARKET_GOOGLEMARKET) ) {
			marketForDio = KindOfMarket.MARKET_FOR_ANDROIDMARKET;
		} else if ( BuildInfo.isMarket(BuildInfo.MARKET_TSTORE) ) {
			marketForDio = KindOfMarket.MARKET_FOR_TSTORE;
		} else if ( BuildInfo.isMarket(BuildInfo.MARKET_SHOWAPPSTORE) ) {
			marketForDio = KindOfMarket.MARKET_FOR_SHOWSTORE;
		}
		return marketForDio;
    }
    
    /**
     * target 폴더 경로의 모든 jpg 파일 이름을 가져오는 메소드
     * @param targetPath 목표 폴더 경로
     * @return String 타입의 파일 이름을 담은 ArrayList
     * @throws Exception
     */
    public static ArrayList<String> getFileList(File targetPath) throws Exception{
    	
    	// A path that is not a directory yields an empty list.
    	ArrayList<String> fileList = new ArrayList<String>(); 
    	
    	try {
    		if(targetPath.isDirectory()) {//targetPath 가 디렉토리 이면
    			String[] fileNames = targetPath.list(); //fileNames 에 디렉토리 안에 있는 파일이름들을 대입
    			
    			for(int i=0; i<fileNames.length; i++) {
    				// The type is taken from the first dot, so "photo.jpg" matches but "a.b.jpg"
    				// gives ".b.jpg" and is skipped. Only ".jpg" and ".JPG" match exactly, not
    				// mixed case such as ".Jpg".
    				int dotIndex = fileNames[i].indexOf(".");
    				if(dotIndex > -1){
    					String fileType = fileNames[i].substring(dotIndex);
    					if(fileType.equals(".jpg") || fileType.equals(".JPG")){
    						fileList.add(fileNames[i]);
    					}
    				}
    			}
    		}
    		return fileList;
    	} catch (Exception e) {
    		e.printStackTrace();
    		// The exception is printed and then rethrown, so callers still see it.
    		throw e;
    	}
    }
}
