/*
 * Wraps each BitmapFactory decode call in a loop that repeats the call when it throws
 * OutOfMemoryError, for at most RETRY_COUNT attempts. Each method keeps its own counter, so the
 * class has no shared mutable state, only two constants. When every attempt fails, most methods
 * throw a new OutOfMemoryError. decodeFile(String, Options) returns null instead. The two
 * decodeStream variants call the private rewind helper before each retry, so every attempt starts
 * at the stream position the first one started from.
 */
package com.cylazo.mobireader.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;
import android.util.Log;
import android.util.TypedValue;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps BitmapFactory calls and retries a decode up to RETRY_COUNT times when it runs out of memory.
 * A retry counter of -1 marks a successful decode; 0 means every attempt failed.
 */
public class SafetyBitmapFactory
{
	/**
	 * Three means at most three decode calls. After three failures the counter goes 3, 2, 1, 0,
	 * the loop exits, and the check after it sees 0.
	 */
	private final static int RETRY_COUNT = 3;
	/**
	 * Log tag used for each failed attempt.
	 */
	private static final String className = "SafetyBitmapFactory";
	
	public static Bitmap decodeByteArray(byte[] data, int offset, int length) throws OutOfMemoryError
	{
		Bitmap bitmapImg = null;
		int retryCountTemp = RETRY_COUNT;
		
		while(retryCountTemp > 0)
		{
			try
			{
				bitmapImg = BitmapFactory.decodeByteArray(data, offset, length);
				// Setting -1 rather than 0 lets the check after the loop tell success from
				// exhaustion. A null result from BitmapFactory also ends here, so null is returned
				// and not retried.
				retryCountTemp = -1;
			}
			catch(OutOfMemoryError e)
			{
				Log.e(className, "OutOfMemoryError");
				--retryCountTemp;
			}
		}
		
		if(retryCountTemp == 0)
		{
			// The caught error is dropped, so this one has no message and none of the original
			// stack.
			throw new OutOfMemoryError();
		}
		
		return bitmapImg;
	}

	public static Bitmap decodeByteArray(byte[] data, int offset, int length, Options opts) throws OutOfMemoryError
	{
		Bitmap bitmapImg = null;
		int retryCountTemp = RETRY_COUNT;
		
		while(retryCountTemp > 0)
		{
			try
			{
				bitmapImg = BitmapFactory.decodeByteArray(data, offset, length, opts);
				retryCountTemp = -1;
			}
			catch(OutOfMemoryError e)
			{
				Log.e(className, "OutOfMemoryError");
				--retryCountTemp;
			}
		}
		
		if(retryCountTemp == 0)
		{
			throw new OutOfMemoryError();
		}
		
		return bitmapImg;
	}
	
	public static Bitmap decodeFile(String pathName) throws OutOfMemoryError
	{
		Bitmap bitmapImg = null;
		int retryCountTemp = RETRY_COUNT;
		
		while(retryCountTemp > 0)
		{
			try
			{
				bitmapImg = BitmapFactory.decodeFile(pathName);
				retryCountTemp = -1;
			}
			catch(OutOfMemoryError e)
			{
				Log.e(className, "OutOfMemoryError");
				--retryCountTemp;
			}
		}
		
		if(retryCountTemp == 0)
		{
			throw new OutOfMemoryError();
		}
		
		return bitmapImg;
	}
	
	/**
	 * After the attempts are used up this returns null and logs nothing. A caller cannot tell
	 * running out of memory from an undecodable file by the result alone.
	 */
	public static Bitmap decodeFile(String pathName, Options opts)
	{
		Bitmap bitmapImg = null;
		int retryCountTemp = RETRY_COUNT;
		
		while(retryCountTemp > 0)
		{
			try
			{
				bitmapImg = BitmapFactory.decodeFile(pathName, opts);
				retryCountTemp = -1;
			}
			catch(OutOfMemoryError e)
			{
				--retryCountTemp;			
			}
		}
		
		if(retryCountTemp == 0)
		{
			return null;
		}
		
		return bitmapImg;
	}
	
	public static Bitmap decodeFileDescriptor(FileDescriptor fd) throws OutOfMemoryError
	{
		Bitmap bitmapImg = null;
		int retryCountTemp = RETRY_COUNT;
		
		while(retryCountTemp > 0)
		{
			try
			{
				bitmapImg = BitmapFactory.decodeFileDescriptor(fd);
				retryCountTemp = -1;
			}
			catch(OutOfMemoryError e)
			{
				Log.e(className, "OutOfMemoryError");
				--retryCountTemp;
			}
		}
		
		if(retryCountTemp == 0)
		{
			throw new OutOfMemoryError();
		}
		
		return bitmapImg;
	}
	
	public static Bitmap decodeFileDescriptor(FileDescriptor fd, Rect outPadding, Options opts) throws OutOfMemoryError
	{
		Bitmap bitmapImg = null;
		int retryCountTemp = RETRY_COUNT;
		
		while(retryCountTemp > 0)
		{
			try
			{
				bitmapImg = BitmapFactory.decodeFileDescriptor(fd, outPadding, opts);
				retryCountTemp = -1;
			}
			catch(OutOfMemoryError e)
			{
				Log.e(className, "OutOfMemoryError");
				--retryCountTemp;
			}
		}
		
		if(retryCountTemp == 0)
		{
			throw new OutOfMemoryError();
		}
		
		return bitmapImg;
	}
	
	public static Bitmap decodeResource(Resources res, int id) throws OutOfMemoryError
	{
		Bitmap bitmapImg = null;
		int retryCountTemp = RETRY_COUNT;

		while(retryCountTemp > 0)
		{
			try
			{
				bitmapImg = BitmapFactory.decodeResource(res, id);
				retryCountTemp = -1;
			}
			catch(OutOfMemoryError e)
			{
				Log.e(className, "OutOfMemoryError");
				--retryCountTemp;
			}
		}
		
		if(retryCountTemp == 0)
		{
			throw new OutOfMemoryError();
		}
		
		return bitmapImg;
	}
	
	public static Bitmap decodeResource(Resources res, int id, Options opts) throws OutOfMemoryError
	{
		Bitmap bitmapImg = null;
		int retryCountTemp = RETRY_COUNT;
		
		while(retryCountTemp > 0)
		{
			try
			{
				bitmapImg = BitmapFactory.decodeResource(res, id, opts);
				retryCountTemp = -1;
			}
			catch(OutOfMemoryError e)
			{
				Log.e(className, "OutOfMemoryError");
				--retryCountTemp;
			}
		}
		
		if(retryCountTemp == 0)
		{
			throw new OutOfMemoryError();
		}
		
		return bitmapImg;
	}
	
	public static Bitmap decodeResourceStream(Resources res, TypedValue value, InputStream is, Rect pad, Options opts) throws OutOfMemoryError
	{
		Bitmap bitmapImg = null;
		int retryCountTemp = RETRY_COUNT;
		
		while(retryCountTemp > 0)
		{
			try
			{
				bitmapImg = BitmapFactory.decodeResourceStream(res, value, is, pad, opts);
				retryCountTemp = -1;
			}
			catch(OutOfMemoryError e)
			{
				Log.e(className, "OutOfMemoryError");
				--retryCountTemp;
			}
		}
		
		if(retryCountTemp == 0)
		{
			throw new OutOfMemoryError();
		}
		
		return bitmapImg;
	}
	
	/**
	 * Every attempt reads from the same stream object; it is not reopened here. A retry rewinds it
	 * with mark/reset, and a stream that cannot be rewound is not retried.
	 */
	public static Bitmap decodeStream(InputStream is) throws OutOfMemoryError
	{
		Bitmap bitmapImg = null;
		int retryCountTemp = RETRY_COUNT;
		// A null stream leaves canRewind false, so no mark is set and a failed first attempt is
		// not retried.
		boolean canRewind = is != null && is.markSupported();
		if(canRewind)
		{
			// The maximum read limit keeps the mark valid however many bytes the decoder consumed
			// before failing, though a buffering stream may then hold all of them.
			is.mark(Integer.MAX_VALUE);
		}

		while(retryCountTemp > 0)
		{
			try
			{
				bitmapImg = BitmapFactory.decodeStream(is);
				retryCountTemp = -1;
			}
			catch(OutOfMemoryError e)
			{
				Log.e(className, "OutOfMemoryError");
				--retryCountTemp;
				// After the first failure the counter is 2, so the stream must be rewound first.
				// If it cannot be rewound, this throws at once rather than decode from a partly
				// read position. After the third failure the counter is 0, so no rewind is tried
				// and the check below throws.
				if(retryCountTemp > 0 && !(canRewind && rewind(is)))
				{
					throw new OutOfMemoryError();
				}
			}
		}
		
		if(retryCountTemp == 0)
		{
			throw new OutOfMemoryError();
		}
		
		return bitmapImg;
	}
	
	public static Bitmap decodeStream(InputStream is, Rect outPadding, Options opts) throws OutOfMemoryError
	{
		Bitmap bitmapImg = null;
		int retryCountTemp = RETRY_COUNT;
		
		boolean canRewind = is != null && is.markSupported();
		if(canRewind)
		{
			is.mark(Integer.MAX_VALUE);
		}
		
		while(retryCountTemp > 0)
		{
			try
			{
				// As in decodeStream(InputStream), a retry rewinds the stream to where the first
				// attempt started.
				bitmapImg = BitmapFactory.decodeStream(is, outPadding, opts);
				retryCountTemp = -1;
			}
			catch(OutOfMemoryError e)
			{
				Log.e(className, "OutOfMemoryError");
				--retryCountTemp;
				// Same rule as the single-argument decodeStream: throw early if a retry remains
				// but the stream cannot be rewound.
				if(retryCountTemp > 0 && !(canRewind && rewind(is)))
				{
					throw new OutOfMemoryError();
				}
			}
		}
		
		if(retryCountTemp == 0)
		{
			throw new OutOfMemoryError();
		}

		return bitmapImg;
	}
	
	/**
	 * Returns whether reset succeeded. An IOException, for example from a mark that no longer
	 * holds, becomes false. Callers reach this only when markSupported was true.
	 */
	private static boolean rewind(InputStream is)
	{
		try
		{
			is.reset();
			return true;
		}
		catch(IOException e)
		{
			return false;
		}
	}
}
