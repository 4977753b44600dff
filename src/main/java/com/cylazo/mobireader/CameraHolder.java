package com.cylazo.mobireader;

import android.hardware.Camera;

/**
 * Owns the one camera device of the process. The capture screen and the AR view open it through here,
 * from the UI thread and from their preview threads, so every method is synchronized.
 */
public class CameraHolder
{
	private static CameraHolder sHolder;
	
	private Camera mCameraDevice;
	private int mUsers = 0;
	
	private CameraHolder()
	{
	}
	
	public static synchronized CameraHolder instance()
	{
		if (sHolder == null)
			sHolder = new CameraHolder();
		return sHolder;
	}
	
	/**
	 * Opens the camera, or hands back the one already open. Each open() is matched by one release().
	 */
	public synchronized Camera open() throws CameraHardwareException
	{
		if (mCameraDevice == null)
		{
			try
			{
				mCameraDevice = Camera.open();
			}
			catch (RuntimeException e)
			{
				throw new CameraHardwareException(e);
			}
			if (mCameraDevice == null)
				throw new CameraHardwareException();
		}
		mUsers++;
		return mCameraDevice;
	}
	
	/**
	 * Drops one user; the device is released when the last one lets it go.
	 */
	public synchronized void release()
	{
		if (mCameraDevice == null)
			return;
		if (--mUsers > 0)
			return;
		mUsers = 0;
		mCameraDevice.release();
		mCameraDevice = null;
	}
}
