/*
 * Shows the camera preview on a surface view and starts the camera on a background thread. The
 * surface holder stored by surfaceChanged is the shared state. The start thread opens the camera,
 * binds the surface, sets an 800x480 preview with flash off and auto focus, and then marks the
 * preview as running. When no surface exists yet, it retries only if one has arrived by the time
 * it finishes. At most one start thread exists at a time, tracked by a field cleared in its
 * finally block. stopPreview halts the preview and closeCamera releases the device.
 */
package com.cylazo.mobireader.ar;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cylazo.mobireader.CameraHardwareException;
import com.cylazo.mobireader.CameraHolder;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "MobiReader";
	private Camera mCameraDevice;
	/**
	 * Volatile because the UI thread and the start thread both read and write it.
	 */
	private volatile boolean mPreviewing = false;
	/**
	 * Set by surfaceChanged and cleared by surfaceDestroyed; the start thread reads it.
	 */
	private volatile SurfaceHolder mSurfaceHolder;
	private Camera.Parameters mParameters;
	private static final int MAX_TRY_RESTART = 5;
	/**
	 * Reset on a fresh start and raised on each restart; only compared against MAX_TRY_RESTART to
	 * log.
	 */
	private int mRestartCount;
	private StartPreviewThread mStartPreviewThread;

	public CameraPreview(Context context) {
		this(context, null);
	}

	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		// Older Android versions require push buffers for a camera preview surface; newer ones
		// ignore this setting.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public boolean isPreviewing() {
		return mPreviewing;
	}

	public synchronized void startPreview(boolean isRestart) {

		if (!isRestart) {
			mRestartCount = 0;
		} else {
			++mRestartCount;
		}

		// While a start thread is running, further calls only adjust the count and do not start
		// another thread.
		if (mStartPreviewThread == null) {
			mStartPreviewThread = new StartPreviewThread();
			mStartPreviewThread.start();
		}

	}

	public synchronized void stopPreview() {
		if (null != mCameraDevice && mPreviewing) {

			if (mStartPreviewThread != null)
				mStartPreviewThread.interrupt();

			// The frame callback is cleared before stopping, so no frames arrive after the preview
			// stops.
			mCameraDevice.setPreviewCallback(null);
			mCameraDevice.stopPreview();
		}
		// Cleared even when no camera is open, so the flag never outlives a stop request.
		mPreviewing = false;
	}

	private class StartPreviewThread extends Thread {

		@Override
		public void run() {

			boolean noSurface = false;
			try {
				ensureCameraDevice();

				if (mPreviewing) {
					Log.e(TAG, "startPreview() previewing -> stopPreview");
					// A running preview is stopped first so the surface and parameters can be set
					// again.
					stopPreview();
				}

				if (mSurfaceHolder == null) {
					Log.e(TAG, "startPreview() surface holder is null");
					mPreviewing = false;
					noSurface = true;
					// Jumps to the finally block, where noSurface triggers a fresh start if a
					// holder has arrived in the meantime.
					throw new InterruptedException();
				}

				setPreviewDisplay(mSurfaceHolder);

				mParameters = mCameraDevice.getParameters();

				mParameters.getSupportedPreviewSizes();

				mParameters.setPreviewSize(800, 480);

				if (mParameters.getSupportedFlashModes() != null
						&& mParameters.getSupportedFlashModes().contains(android.hardware.Camera.Parameters.FLASH_MODE_OFF)) {
					// Flash is turned off only when the device lists that mode.
					mParameters.setFlashMode(android.hardware.Camera.Parameters.FLASH_MODE_OFF);
				}
				mParameters.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO);

				try {
					// A rejected parameter set is ignored, and the preview starts with the
					// device's current settings.
					mCameraDevice.setParameters(mParameters);
				} catch (IllegalArgumentException ex) {
				}

				try {
					mCameraDevice.startPreview();
				} catch (Throwable ex) {
					// The camera is released on failure so the next start opens it again.
					closeCamera();
					throw new RuntimeException("startPreview failed", ex);
				}

				synchronized (CameraPreview.this) {
					// closeCamera may have run on another thread meanwhile; the flag is set only
					// if the device is still open.
					if (mCameraDevice != null) {
						mPreviewing = true;
					}
				}
			} catch (NullPointerException e) {
				Log.e(TAG, "StartPreviewThread >> NullPointerException");
			} catch (InterruptedException e) {
				Log.e(TAG, "StartPreviewThread >> InterruptedException");
			} catch (CameraHardwareException e) {
				Log.e(TAG, "StartPreviewThread >> CameraHardwareException");
				// Past the limit this only logs; no restart is scheduled here.
				if (mRestartCount >= MAX_TRY_RESTART) {
					Log.e(TAG, "StartPreviewThread >> Retry count over 5");
				}
			} catch (RuntimeException e) {
				Log.e(TAG, "StartPreviewThread >> RuntimeException");
			} finally {
				synchronized (CameraPreview.this) {
					// Clearing the field under the lock lets the next startPreview call create a
					// new thread.
					mStartPreviewThread = null;
					if (noSurface && mSurfaceHolder != null) {
						startPreview(false);
					}
				}
			}
			super.run();
		}
	}

	private boolean ensureCameraDevice() throws CameraHardwareException {
		if (mCameraDevice == null) {
			// Opened through the shared CameraHolder only when no device is held; closeCamera
			// clears the field so the next start reopens it.
			mCameraDevice = CameraHolder.instance().open();
		}
		return mCameraDevice != null;
	}

	public synchronized void closeCamera() {
		if (mCameraDevice != null) {
			CameraHolder.instance().release();
			mCameraDevice = null;
			mPreviewing = false;
		}
	}

	private void setPreviewDisplay(SurfaceHolder holder) {
		if (null == holder) {
			// Only logged; the null holder is still passed to the camera below.
			Log.e(TAG, "setPreviewDisplay() holder is null");
		}
		try {
			Log.d(TAG, "setPreviewDisplay() set holder");
			mCameraDevice.setPreviewDisplay(holder);
		} catch (Throwable ex) {
			// Wrapped as unchecked, so the start thread's RuntimeException handler logs it.
			throw new RuntimeException("setPreviewDisplay failed", ex);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

		// Without a surface there is nothing to bind, so the stored holder is left unchanged.
		if (holder.getSurface() == null) {
			Log.e(TAG, "holder.getSurface() == null");
			return;
		}

		mSurfaceHolder = holder;

		// During the first change after creation, an already running preview is only rebound to
		// the new holder; in every other case a start is requested.
		if (mPreviewing && holder.isCreating()) {
			Log.e(TAG, "surfaceChanged: now Previewing");
			setPreviewDisplay(holder);
		} else {
			Log.e(TAG, "surfaceChanged: now not Previewing");
			startPreview(false);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera keeps running here; only the holder is dropped, so a pending start thread
		// finds no surface.
		mSurfaceHolder = null;
	}

}
