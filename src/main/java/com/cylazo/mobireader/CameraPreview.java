/*
 * A landscape camera screen that runs a live preview, helps the user frame a business card or a
 * document, and captures one JPEG that it crops to the on-screen guide and saves. Camera opening
 * and parameter setup run on a short-lived StartPreviewThread. Its failures come back as messages
 * to mMainHandler, which performs all UI work, retries and shutdown on the main thread. In
 * business-card mode (mode 0) an EdgeDetectThread pulls single preview frames and passes them to
 * native edge detection. When it sees enough edges several times in a row it starts an autofocus
 * that ends in takePicture(). The JPEG callback downsamples, crops, optionally rotates and saves
 * the image, then opens a review screen or returns the path to the caller. The state is shared
 * across the UI thread, both worker threads and the camera callbacks: mPreviewing, mStatus,
 * mFocusState, isCancelAutoFocus and mPausing.
 */
package com.cylazo.mobireader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cylazo.mobireader.pro.R;
import com.cylazo.mobireader.util.MobiNativeUtil;
import com.cylazo.mobireader.util.MobiUtil;
import com.cylazo.mobireader.util.SafetyBitmapFactory;
import com.cylazo.mobireader.widget.RotateLayout;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Serves as the SurfaceHolder callback that binds the preview display, and as the click listener
 * for the capture and rotate buttons; it also overrides the recognition and storage hooks of
 * RecogAbleActivity.
 */
public class CameraPreview extends RecogAbleActivity implements SurfaceHolder.Callback, View.OnClickListener {
	private static final String TAG = "MobiReader";
	/**
	 * Result extra that carries the saved JPEG path back to the caller in acquire mode, paired
	 * with RES_ACQUIRE_SUCCESSFUL.
	 */
	public static final String RES_EXTRA_KEY_IMAGE_PATH = "acquired_image_path";
	public static final int RES_ACQUIRE_SUCCESSFUL = Activity.RESULT_FIRST_USER;
	/**
	 * Read in onCreate; MODE_CAPTURE_ACQUIRE makes document-mode captures return a result instead
	 * of opening the review screen.
	 */
	public static final String REQ_EXTRA_KEY_CAPTURE_MODE = "capture_mode";
	public static final int MODE_CAPTURE_NORMAL = 1;
	public static final int MODE_CAPTURE_ACQUIRE = 2;
	public static final int MENU_FILTER_CAPTURE = 21;
	public static final int MENU_FILTER_TEXT_CROP = 22;
	public static final int MENU_FILTER_TEXT_SEARCH = 23;
	public static final int MENU_FILTER_ALL_DISABLE = 24;
	/**
	 * These are message codes for mMainHandler. CLEAR_SCREEN_DELAY (3) shares this space, so the
	 * values 1 to 7 and 9 to 12 are taken, and a new code must not reuse any of them.
	 */
	private static final int FIRST_TIME_INIT = 1;
	private static final int RESTART_PREVIEW = 2;
	private static final int HANDLE_APP_QUIT = 5;
	private static final int HANDLE_SHOW_GUI = 7;
	private static final int HANDLE_DRAW_EDGE = 4;
	private static final int HANDLE_REFRESH_LAYOUT = 9;
	private static final int HANDLE_CAMERA_DISABLE = 10;
	private static final int HANDLE_CAMERA_CONTROLUI_ENABLE = 11;
	private static final int HANDLE_CAMERA_CONTROLUI_DISABLE = 12;
	private static final int START_EDGE_DETECT = 6;
	/**
	 * Dialog id handled in onCreateDialog and dismissed in onPause; it must not clash with the
	 * dialog ids handled by the superclass.
	 */
	private static final int DIALOG_CAMERA_DISABLE = 1;
	/**
	 * 2 * 60 * 1000 = 120000 ms of no user interaction, after which HANDLE_APP_QUIT finishes the
	 * activity; onResume and onUserInteraction re-arm it.
	 */
	private static final int SCREEN_DELAY = 2 * 60 * 1000;
	private static final int CLEAR_SCREEN_DELAY = 3;
	/**
	 * Focus states are read and written through the synchronized isFocusState/setFocusState,
	 * because autofocus is started from both the UI thread and the edge thread.
	 */
	private static final int FOCUS_NOT_STARTED = 0;
	private static final int FOCUSING = 1;
	private static final int FOCUS_SUCCESS = 2; 
	private static final int FOCUS_FAIL = 3;
	/**
	 * mStatus moves to SNAPSHOT_IN_PROGRESS in takePicture and back to IDLE when preview starts or
	 * a JPEG has been saved; while it is not IDLE, clicks, mode changes and autofocus are refused.
	 */
	private static final int IDLE = 1;
	private static final int SNAPSHOT_IN_PROGRESS = 2;
	/**
	 * After a CameraHardwareException, StartPreviewThread posts RESTART_PREVIEW until
	 * mRestartCount reaches this value, then disables the camera.
	 */
	private static final int MAX_TRY_RESTART = 5;
	/**
	 * A focus key press or release within 500 ms of the previous focus key release is ignored.
	 */
	private static final long KEY_REPEAT_LIMIT_TIME = 500;
	/**
	 * Static, so the value is shared by every instance. onPause sets it while a JPEG is still
	 * pending, and postCaptureAction then skips the review step for that capture.
	 */
	public static boolean mIsPausedDuringStill = false;
	
	private SurfaceView mSurfaceView;
	/**
	 * Volatile because the surface callbacks write it on the UI thread while StartPreviewThread
	 * reads it.
	 */
	private volatile SurfaceHolder mSurfaceHolder;
	
	private Camera.Parameters mParameters;
	private Camera mCameraDevice;
	private boolean mPreviewing;
	private boolean mPausing;
	private boolean mStartPreviewFail;
	private boolean mFirstTimeInitialized;
	private boolean mIsJpegCallback = false;
	private boolean mIsShowingDialog = false;
	private int mFocusState = FOCUS_NOT_STARTED;
	/**
	 * True for landscape capture. False makes the JPEG callback rotate the cropped image by 90
	 * degrees.
	 */
	public boolean islandscape = true;
	private int mCaptureMode = MODE_CAPTURE_NORMAL;
	private int mStatus = IDLE;
	/**
	 * onConfigurationChanged always stores landscape here. The start paths refuse to run while it
	 * holds any other value.
	 */
	private int mCurrentOrientation = Configuration.ORIENTATION_LANDSCAPE;

	/**
	 * 0 selects business-card mode and 50397187 document mode, as the switch comments below label
	 * them; other values show no overlay and take no picture.
	 */
	private int mRecognizeMode;
	private boolean mNowWordSearching;
	private int mPrefLanguage; 
	private boolean mPrefEdgeDetect;
	private long mTakePictureTime;
	
	private Camera.PictureCallback mJpegPictureCallback = new JpegPictureCallback();
	private AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback();
	private Camera.PreviewCallback mEdgeDetectCallback = new EdgeDetectCallback();
	private Camera.PictureCallback mRawPictureCallback = new RawPictureCallback();
	private ShutterCallback mShutterCallback = new ShutterCallback();
	private CameraErrorCallback mErrorCallback = new CameraErrorCallback();
	
	private EdgeDetectThread mEdgeDetectThread;
	private int mEdgeVerticalPadding;
	private int mEdgeHorizontalPadding;
	private int mEdgeVerticalThick;
	private int mEdgeHorizontalThick;
	private int mEdgeDetectColor;
	private int mEdgeGuideColor;
	private int mEdgeSnapColor;
	/**
	 * EDGE_NO_DETECT and EDGE_KEEP_DETECT are both 0, so drawEdge paints every side in the guide
	 * colour. EDGE_ALL_DETECT sets all four side bits.
	 */
	public static final byte EDGE_NO_DETECT = 0x00;
	public static final byte EDGE_KEEP_DETECT = 0x00;
	public static final byte EDGE_TRIGGER_SNAP = 0x01;
	public static final byte EDGE_ALL_DETECT = 0x0F;
	
	/**
	 * At most one start thread at a time. startPreview tests this field and the thread clears it,
	 * both while holding the activity's monitor.
	 */
	private StartPreviewThread mStartPreviewThread;
	private boolean mModeChanging = false;
	/**
	 * True when no autofocus is outstanding. autoFocus refuses to run while it is false;
	 * StartPreviewThread and clearFocusState set it back to true.
	 */
	private boolean isCancelAutoFocus;
	private boolean mIsFocusKeyDown;
	private long mLastFocusKeyUpTime;
	/**
	 * When true, AutoFocusCallback goes on to takePicture. autoFocus(true) sets it, and so does a
	 * camera key press that arrives while focus is still running.
	 */
	private boolean mFocusAndCapture;

	/** Full width of camera preview */
	private int mPreviewWidth;
	/** Full height of camera preview */
	private int mPreviewHeight;
	/** Pixel format of camera preview */
	private int mPreviewFormat;
	
	/**
	 * Counts consecutive frames in which at least three edges were found. The fourth such frame
	 * (count > 3) triggers capture, and any weaker frame resets the count to 0.
	 */
	private int mEdgeDetectCount = 0;
	private boolean mBatteryRegister = false;
	/**
	 * startPreview(false) resets this to 0 and each RESTART_PREVIEW increments it, which bounds
	 * the retries.
	 */
	private int mRestartCount;

	/**
	 * Created during activity construction on the main thread, so its messages are handled on the
	 * UI thread.
	 */
	private final Handler mMainHandler = new MainHandler();
	/**
	 * Warns about low battery only while the device is unplugged (EXTRA_PLUGGED 0). Registration
	 * is tracked by mBatteryRegister.
	 */
	private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
	    		int plugged = intent.getExtras().getInt(BatteryManager.EXTRA_PLUGGED);
	    		if(plugged == 0) {
		    		int charge_value = intent.getExtras().getInt(BatteryManager.EXTRA_LEVEL);    		
		    		int max_value = intent.getExtras().getInt(BatteryManager.EXTRA_SCALE);
		    		// Integer percent, for example a level of 30 on a scale of 200 gives 15, which
		    		// is at or below the 15 percent limit and shows DIALOG_BATTERY_LOW.
		    		int percent = (charge_value * 100) / max_value;
		    		if(percent <= 15) {
		    			showDialog(DIALOG_BATTERY_LOW);
		    		}
	    		}
	    	}
	    }
	};
	
    /**
     * Performs the blocking camera open and configuration off the UI thread. Every failure path
     * either only logs, schedules a retry, or posts HANDLE_CAMERA_DISABLE, so nothing reaches the
     * UI directly from here.
     */
    private class StartPreviewThread extends Thread {
    	public void run() {
    		boolean noSurface = false;
    		try {
    			// The InterruptedException is thrown here only as a jump to the catch below, which
    			// logs it and leaves the preview stopped.
    			if(mPausing || isFinishing()) {
    				throw new InterruptedException();
    			}
    			if(mCurrentOrientation != Configuration.ORIENTATION_LANDSCAPE) {
    				Log.e(TAG, "Orientation is Portait in surfaceChanged");
    				throw new InterruptedException();
    			}
    			// Opens the camera through the CameraHolder singleton if it is not already open; a
    			// CameraHardwareException lands in the retry branch below.
    			ensureCameraDevice();
    			// An already running preview is stopped before the display is bound again and the
    			// parameters are reset.
    			if (mPreviewing) {
    				Log.e(TAG, "startPreview() previewing -> stopPreview");
    				stopPreview();
    			}
    			// With no surface yet, noSurface tells the finally block to try again if a surface
    			// arrived while this thread was running.
    			if(mSurfaceHolder == null) {
    				Log.e(TAG, "startPreview() surface holder is null");
    				mPreviewing = false;
    				noSurface = true;
    				throw new InterruptedException();
    			}
    			setPreviewDisplay(mSurfaceHolder);
    			
    	    	mParameters = mCameraDevice.getParameters();
    	    	List<Camera.Size> suportedPreviewSizes = mParameters.getSupportedPreviewSizes();
    	        // Asks for a 4:3 preview to match the 4:3 box that onCreate sizes preview_cam to.
    	        Camera.Size size = getOptimalPreviewSize(suportedPreviewSizes, 4.0 / 3.0);
    	        if (size != null) {
    	            mParameters.setPreviewSize(size.width, size.height);
    	            // The chosen preview dimensions are kept because EdgeDetectThread uses them
    	            // for its search window and frame buffer sizes.
    	            mPreviewWidth = size.width;
    	            mPreviewHeight = size.height;
    	        }
    	        
    	        // getSupportedFlashModes can return null on cameras without flash, hence the null
    	        // check.
    	        List<String> supportedFlashModes = mParameters.getSupportedFlashModes();
    	        if(supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
    	        	mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    	        }
    	        // Macro focus is preferred for close-up cards and pages, then auto focus; if
    	        // neither is supported the focus mode is left unchanged.
    	        if (mParameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
    	        	mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
    	        } else if(mParameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
    	        	mParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
    	        }
    	        mParameters.setJpegQuality(CAPTURE_JPEG_QUALITY);
    	        mParameters.setPictureFormat(ImageFormat.JPEG);
    	        
    	        List<Camera.Size> supportedPictureSizes = mParameters.getSupportedPictureSizes();
    	        // With aIsBigOnly true, only sizes with the same aspect ratio and a larger area
    	        // than the request are considered. The result is null when there are none.
    	        Camera.Size decidedSize = getNearestPictureSize(supportedPictureSizes, DEFAULT_PICTURE_SIZE_W, DEFAULT_PICTURE_SIZE_H, true);
				// When no 4:3 size is at least 1600x1200, or the nearest one is larger than
				// 1800x1400, the loop takes the widest supported size. The JPEG callback then brings
				// it back into range with inSampleSize.
				if (decidedSize == null || decidedSize.width > MAX_PICTURE_SIZE_W || decidedSize.height > MAX_PICTURE_SIZE_H) {
					int supportPicSizeCount = supportedPictureSizes.size();
					if (supportedPictureSizes != null && supportPicSizeCount > 0) {
						// Only a strictly wider size replaces the current pick, so among sizes of
						// equal width the first one listed is kept. Heights are not compared, for
						// example widths 640, 2048 and 3264 end on 3264.
						for (int i = 0; i < supportPicSizeCount; i++) {
							int decidedWidth;

							if (decidedSize != null) {
								decidedWidth = decidedSize.width;
							} else {
								decidedWidth = 0;
							}
							if (decidedWidth < supportedPictureSizes.get(i).width) {
								decidedSize = supportedPictureSizes.get(i);
							}
						}
					}
				}
				if (decidedSize != null) {
					mParameters.setPictureSize(decidedSize.width,
							decidedSize.height);
				}

    	        
				// Stored for setPreivewData, which converts YUY2 frames to grayscale and passes
				// other formats through unchanged.
				mPreviewFormat = mParameters.getPreviewFormat();
    			// A rejected parameter set is swallowed, and the preview still starts with
    			// whatever settings the camera keeps.
    			try {
					mCameraDevice.setParameters(mParameters);
				} catch (IllegalArgumentException err) {
				}
				// A start failure releases the camera and rethrows as RuntimeException, which the
				// catch below turns into HANDLE_CAMERA_DISABLE.
				try {
					mCameraDevice.setErrorCallback(mErrorCallback);
					mCameraDevice.startPreview();
				} catch (Throwable ex) {
					closeCamera();
					throw new RuntimeException("startPreview failed", ex);
				}
				// These are set only after startPreview succeeded. Setting isCancelAutoFocus to
				// true makes autoFocus usable again.
				mPreviewing = true;
				mStatus = IDLE;
				isCancelAutoFocus = true;
				// Edge detection is started through the handler, 500 ms after the preview is up,
				// so the thread is created on the UI thread.
				if(mPrefEdgeDetect) {
					mMainHandler.sendEmptyMessageDelayed(START_EDGE_DETECT, 500);
				}
    		} catch (NullPointerException e) {
    			Log.e(TAG, "StartPreviewThread >> NullPointerException");
			} catch (InterruptedException e) {
				Log.e(TAG, "StartPreviewThread >> InterruptedException");
			} catch (CameraHardwareException e) {
				Log.e(TAG, "StartPreviewThread >> CameraHardwareException");
				// Attempts are counted through startPreview(true). Failures at counts 0 to 4 each
				// schedule a retry 500 ms later, and a failure at count 5 disables the camera, so
				// there are six attempts in all.
				if(mRestartCount < MAX_TRY_RESTART) {
					mMainHandler.sendEmptyMessageDelayed(RESTART_PREVIEW, 500);
				} else {
					Log.e(TAG, "StartPreviewThread >> Retry count over " + MAX_TRY_RESTART);
					mMainHandler.sendEmptyMessage(HANDLE_CAMERA_DISABLE);
				}
			} catch(RuntimeException e) {
				Log.e(TAG, "StartPreviewThread >> RuntimeException");
				mMainHandler.sendEmptyMessage(HANDLE_CAMERA_DISABLE);
			} finally {
				// Cleared on every exit so the next startPreview can spawn a new thread. A surface that
				// arrived while this thread was leaving for lack of one starts the preview again.
				synchronized (CameraPreview.this) {
					mStartPreviewThread = null;
					if (noSurface && mSurfaceHolder != null) {
						startPreview(false);
					}
				}
			}
    		
    		super.run();
    	}
    };
    
    /**
     * Runs while preview is active in business-card mode and sleeps in wait() otherwise. It
     * requests one frame at a time, runs native edge detection on a band around the card guide,
     * posts each result to the overlay, and triggers focus-then-capture on a stable detection.
     */
    private class EdgeDetectThread extends Thread {
    	public static final int THREAD_PAUSE = 0;
    	public static final int THREAD_RESUME = 1;
    	private int mThreadStatus = THREAD_RESUME;
    	private byte[] mPreviewData;
    	
    	public void run() {
    		// Without a camera the thread clears its own reference, so a later startEdgeDetect can
    		// create a new thread.
    		if(mCameraDevice == null) {
    			mEdgeDetectThread = null;
    			return;
    		}
    		try {
                mEdgeDetectCount = 0;
    			synchronized(this) {
    				while (true) {
	    				// This untimed wait() wakes only through restart(), setPreivewData's
	    				// notifyAll or an interrupt.
	    				if(mPrefEdgeDetect == false || mThreadStatus == THREAD_PAUSE) {
							this.wait();
						} else if (!mPreviewing || mCameraDevice == null) {
			    			this.wait(500);
	    				} else {
	    					// The one-shot callback delivers a single frame to EdgeDetectCallback,
	    					// which hands it to setPreivewData and wakes this loop.
	    					mCameraDevice.setOneShotPreviewCallback(mEdgeDetectCallback);
	    					// Waits in steps of 1 s and stops waiting if the preview stops, so a
	    					// frame that never arrives does not block the thread for good.
	    					while(mPreviewData == null && mPreviewing) {
	    						wait(1000);
	    					}
	    					if (mPreviewData != null && mPreviewing) {
		    					final int EDGE_COUNT = 4;
		    					
		    					int startx, starty, endx, endy, count = 0;
		    					
		    					// The search window reaches 15 pixels outward past the guide
		    					// padding on every side. For a 640x480 preview with 60 and 40 px
		    					// padding it spans x 45 to 595 and y 25 to 455.
		    					startx = mEdgeHorizontalPadding - 15;
		    					starty = mEdgeVerticalPadding - 15;
		    					endx = mPreviewWidth - mEdgeHorizontalPadding + 15;
		    					endy = mPreviewHeight - mEdgeVerticalPadding + 15;
		    					
		    					// The native result is a byte whose low four bits flag which guide
		    					// sides contain an edge, in the bit order given in drawEdge.
		    					byte result = MobiNativeUtil.mobiEdgeDetection(mPreviewData, mPreviewWidth, mPreviewHeight,
		    					                                     startx, starty, endx, endy,
		    					                                     mEdgeHorizontalThick, mEdgeVerticalThick, EDGE_CHECK_THRESHOLD, 4);
		    					
		    					// Every pass posts its mask, so the overlay tracks the card live
		    					// even when no capture follows.
		    					Message msg = new Message();
		    					msg.what = HANDLE_DRAW_EDGE;
		    					msg.arg1 = result;
        						mMainHandler.sendMessage(msg);

		    					// Counts the set bits among the low four. For example 0x0B (left,
		    					// top and bottom) gives 3, which counts as a hit.
		    					for(int i=0;i<EDGE_COUNT;i++){
		    						if((result & (0x01 << i)) > 0){
		    							count++;
		    						}	    						
		    					}
		    					if(count >= EDGE_COUNT - 1) {
		                            mEdgeDetectCount++;
		                            if(mEdgeDetectCount > 3) {
		                            	// Capture is not triggered while a focus is already
		                            	// running. The snap colour is drawn first (arg2 = 1), then
		                            	// autoFocus(true) is called from this worker thread.
		                            	if(mCameraDevice != null && mFocusState != FOCUSING) {
		                            		msg = new Message();
		                            		msg.what = HANDLE_DRAW_EDGE;
		                            		msg.arg1 = EDGE_ALL_DETECT;
		                            		msg.arg2 = 1;
		                            		mMainHandler.sendMessage(msg);
		                            		autoFocus(true);
		                            	}
		                            }
		    					} else {
		    						mEdgeDetectCount = 0;
		    					}

		    					// Clearing the buffer makes the next pass wait for a fresh frame
		    					// instead of analysing the same one again.
		    					mPreviewData = null;
		    					// The sleep keeps this object's monitor, so setPreivewData, pause
		    					// and restart block until it ends.
		    					sleep(EDGE_CHECK_INTERVAL_MSEC);
	    					}
	    				}
    				}
    			}
            } catch (InterruptedException e) {
            	mEdgeDetectThread = null;
            	mPreviewData = null;
            } finally {
            	mEdgeDetectThread = null;
            	mPreviewData = null;
            }
    		
    	}
    	
    	/**
    	 * A YUY2 frame has 2 bytes per pixel and is reduced to a width*height grayscale copy;
    	 * other formats are passed as they are. For 640x480, viewSize is 307200 and a 614400-byte
    	 * YUY2 buffer passes the size test.
    	 */
    	public synchronized void setPreivewData(byte[] data) {
    		if(data != null) {
    			byte [] previewData = null;
    			int viewSize = mPreviewWidth * mPreviewHeight;
    			if( ((viewSize << 1) >= data.length) && mPreviewFormat == ImageFormat.YUY2) {
    				previewData = new byte [viewSize];
    				MobiNativeUtil.mobiYUYVtoGRAY(data, data.length, previewData, previewData.length);
    			} else {
    				previewData = data;
    			}
    			
    			mPreviewData = previewData;
    			notifyAll();
    		}
    	}
    	
    	/**
    	 * Read without the lock; startEdgeDetect uses it only to decide between restarting the
    	 * thread and leaving it running.
    	 */
    	public int getThreadStatus() {
    		return mThreadStatus;
    	}
    	
    	/**
    	 * Takes effect at the next loop check, so a detection pass that is already running still
    	 * finishes and posts its result.
    	 */
    	public synchronized void pause() {
    		mThreadStatus = THREAD_PAUSE;
    	}
    	
    	public synchronized void restart() {
    		mThreadStatus = THREAD_RESUME;
    		notifyAll();
    	}
    };
    
    @Override
	protected void mobiRecogPreprocessing() {
    }
    
	/**
	 * After a failed recognition, the current mode is entered again, which restores the overlays
	 * and restarts the preview if it is stopped.
	 */
	@Override
	protected void mobiRecognizeFail() {
    	mobiModeChange(mRecognizeMode);
	}

	@Override
	protected void mobiRecognizeFinish() {
	}

	@Override
	protected void mobiTextRecogFinish() {
		progressDialogDismiss();
	}
	
	@Override
	protected void mobiWordRecogFinish() {
	}
	
	/**
	 * Any storage state other than STORAGE_ENABLE finishes the activity with a toast, except while
	 * the external storage is still being checked.
	 */
	@Override
	protected void mobiSDcardStatusChange() {
		switch(mStorageStatus) {
		case STORAGE_ENABLE:
			break;
			
		default:
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_CHECKING) == false) {
				MobiUtil.simpleToast(getApplicationContext(), R.string.c_err_need_sdcard);
				finish();
			}
			break;
			
		}
	}
	
	/**
	 * Only the camera-disabled dialog is built here; every other id, such as DIALOG_BATTERY_LOW,
	 * goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog customDialog = null;
		
		switch(id) {
		case DIALOG_CAMERA_DISABLE: 			
			customDialog = new AlertDialog.Builder(this)
								          .setTitle(R.string.preview_dlg_camera_disable_title)
								          .setMessage(R.string.preview_dlg_camera_disable_msg)
								          .setPositiveButton(R.string.c_bt_close, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														finish();
													}
												})
										  .setOnKeyListener(new DialogInterface.OnKeyListener() {
													@Override
													public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
														// Only a long press of MENU is consumed. A short
														// press falls through to default and returns false,
														// like every other key.
														switch (keyCode) {
															// Disable long press menu key.
														case KeyEvent.KEYCODE_MENU:
															if (event.isLongPress()) {
																return true;
															}

														default:
															break;
														}
														return false;
													}
										  })
								          .setCancelable(false)
								          .create();
			
			break;
			
		default:
			customDialog = super.onCreateDialog(id);
			break;
		}
		
		return customDialog;
	}
	
	private void installBatteryReceiver() {
	}
	
	/**
	 * Unregisters only when marked as registered, because unregistering a receiver that is not
	 * registered throws IllegalArgumentException.
	 */
	private void removeBatteryReceiver() {
		if(mBatteryRegister) {
			unregisterReceiver(mBatteryReceiver);	
			mBatteryRegister = false;
		}
	}

	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.camera_preview);
        
        Display display = getWindowManager().getDefaultDisplay();
        int width = 0;
        int height = 0;
        
		View cameraFuncGroup = findViewById(R.id.preview_menu);
		View previewCam = findViewById(R.id.preview_cam);

		// Views are not laid out yet during onCreate, so the menu width read here is 0. On an
		// 800x480 display, 2400 > 1920 picks height 480 and width 640.
		if (((display.getWidth() - cameraFuncGroup.getWidth()) * 3) > (display
				.getHeight() * 4)) {
			height = display.getHeight();
			width = ((display.getHeight() * 4) / 3);
		} else {
			width = display.getWidth(); // width
			height = ((display.getWidth() * 3) / 4);
		}
		
		previewCam.setLayoutParams(new LinearLayout.LayoutParams(width, height));

		// Half of the width left beside the preview, for example (800 - 640) / 2 = 80; the side
		// menu gets at least the minimum width of its background drawable.
		int w1 = (display.getWidth() - width) / 2;
				
		int w2 = getResources().getDrawable(R.drawable.camera_view_land_bg).getMinimumWidth();
		
		w1 = w2 > w1 ? w2 : w1;
		
		LinearLayout.LayoutParams param;

		param = new LinearLayout.LayoutParams(w1, LinearLayout.LayoutParams.FILL_PARENT);
		

		
		cameraFuncGroup.setLayoutParams(param);

		readPreferences();
		Intent intent = getIntent();
		mCaptureMode = intent.getIntExtra(REQ_EXTRA_KEY_CAPTURE_MODE, MODE_CAPTURE_NORMAL);
		
		mSurfaceView = (SurfaceView) findViewById(R.id.camera_preview);
		SurfaceHolder holder = mSurfaceView.getHolder();
		holder.addCallback(this);
		// Push buffers are required for camera preview surfaces on older platform versions and are
		// ignored on newer ones.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		mOnPreview = true;
		
		// Document mode starts in portrait capture and every other mode in landscape;
		// mobiModeChange sets this again on every mode entry.
		if(50397187 == mRecognizeMode) // document mode
			setOrientationStatus (false); // Portrait
		else
			setOrientationStatus (true); // Landscape
	}
	/**
	 * Holds the code that onActivityResult dispatches on: the request code for cancelled results
	 * and the result code otherwise.
	 */
	private int mRequestCode = REQUEST_PREVIEW_RESTART; 
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    	// For example, returning RESULT_CANCELED from a REQUEST_SETTING_CHANGE launch rereads the
    	// preferences, while any other result is routed by its result code value.
    	if (resultCode == Activity.RESULT_CANCELED) {
    		mRequestCode = requestCode;
    	} else {
    		mRequestCode = resultCode;
    	}

		switch (mRequestCode) {
		case 0:
			if (data != null) {
				String[] thumbnail_path = data.getStringArrayExtra("items_path");
				String results = "";
				// Shows all returned paths, one per line, in a single long toast.
				for (int i = 0; i < thumbnail_path.length; i++) {
					results += thumbnail_path[i] + "\n";
				}
				Toast.makeText(this, results, Toast.LENGTH_LONG).show();
			}
			break;
		case REQUEST_PREVIEW_RESTART:
    		mobiModeChange(mRecognizeMode);
			break;
		case REQUEST_SETTING_CHANGE:
			readPreferences();
			// The mode is not re-entered while a word search is flagged, which keeps the current
			// screen as it is.
			if(mNowWordSearching == false) {
				mobiModeChange(mRecognizeMode);	
			}
			break;
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	mPausing = false;
    	
    	// The camera is not used during a ringing or active call, and the activity closes with a
    	// toast instead.
    	if ( isCalling() ) {
    		MobiUtil.simpleToast(this, R.string.c_err_cannot_use_camera_during_call);
    		finish();
    	} else {
    		MenuHelper.commandMusicService(this, "pause");
    		installStorageReceiver();
    		installBatteryReceiver();
    		
    		// startPreview only spawns a thread when none is running, so the further start that
    		// mobiModeChange may make below does not create a second one.
    		if(mPreviewing == false && mStartPreviewFail == false) {
    			startPreview(false);
    		}
    		mobiModeChange(mRecognizeMode);
    		if(mSurfaceView != null && mFirstTimeInitialized == false) {
    			mMainHandler.sendEmptyMessage(FIRST_TIME_INIT);
    		}
    		drawEdge(EDGE_KEEP_DETECT, false);
    		keepScreenOnAwhile();
        	// Removing first keeps a single pending quit timer.
        	mMainHandler.removeMessages(HANDLE_APP_QUIT);
        	mMainHandler.sendEmptyMessageDelayed(HANDLE_APP_QUIT, SCREEN_DELAY);
    	}
    }
        
    private boolean isCalling() {
    	boolean isCalling = false;
    	TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Any call state other than idle, ringing or off-hook, counts as a call.
        if ((telephonyManager != null) && (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)) {
        	isCalling = true;
        }
    	
    	return isCalling;
    }

    @Override
    protected void onPause() {
    	// dismissDialog throws IllegalArgumentException when the dialog was never shown, so the
    	// exception is ignored.
    	try {
    		dismissDialog(DIALOG_CAMERA_DISABLE);
    	} catch (IllegalArgumentException e) {}

    	// mPausing is set first, so the camera callbacks and threads that check it stop acting
    	// before the camera is released below.
    	mPausing = true;
    	
    	if(mIsJpegCallback) {
    		mIsPausedDuringStill = true;
    	}
    	resetScreenOn();
    	stopPreview();
    	closeCamera();
    	removeStorageReceiver();
    	removeBatteryReceiver();
    	// Pending restarts, first-time init and the idle quit are dropped, so none of them fires
    	// while the activity is in the background.
    	mMainHandler.removeMessages(RESTART_PREVIEW);
    	mMainHandler.removeMessages(FIRST_TIME_INIT);
    	mMainHandler.removeMessages(HANDLE_APP_QUIT);
    	
    	super.onPause();
    }
    
    @Override
    protected void onDestroy() {
    	View mainGui = findViewById(R.id.camera_gui);
    	mainGui.destroyDrawingCache();
    	mainGui.setDrawingCacheEnabled(false);
    	
    	// Interrupting wakes the edge thread from wait or sleep, and the thread then exits.
    	if(mEdgeDetectThread != null) {
    		mEdgeDetectThread.interrupt();
    		mEdgeDetectThread = null;
    	}
    	mCameraDevice = null;
    	super.onDestroy();
    }
    
	@Override
	public void onClick(View v) {

		// Taps are ignored while paused or while a snapshot is being processed.
		if (mPausing || (mStatus == SNAPSHOT_IN_PROGRESS))
			return;

		switch (v.getId()) {
		case R.id.btCamera:
			// The capture button focuses first; AutoFocusCallback then takes the picture.
			autoFocus(true);
			break;
		case R.id.btRotate:
			setOrientationStatus(!islandscape);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Records the capture orientation used by the JPEG callback and swaps the button icons to
	 * match; in document mode it also rotates the guide text, passing 1 for landscape and 0 for
	 * portrait.
	 */
	void setOrientationStatus (boolean aNextStatus) {
		RotateLayout layout = (RotateLayout)findViewById(R.id.document_rotate_guide_text_layout);

		islandscape = aNextStatus;
		
		if(50397187 == mRecognizeMode)
			layout.setRotation(islandscape?1:0);
		
		((ImageButton) findViewById(R.id.btRotate)).setImageResource(aNextStatus?R.drawable.btn_mode_land:R.drawable.btn_mode_port);
		((ImageButton) findViewById(R.id.btCamera)).setImageResource(aNextStatus?R.drawable.bt_preview_camera_port:R.drawable.bt_preview_camera_land);		
		
	}
	
    /**
     * Called only through HANDLE_CAMERA_CONTROLUI_* messages, because focus can start on the edge
     * thread, which must not touch views.
     */
    private void enableCameraControlUI(boolean enable) {
    	View btTakePicture = findViewById(R.id.btCamera);
    	View btRotate = findViewById(R.id.btRotate);
    	
    	if(btTakePicture != null) {
    		btTakePicture.setEnabled(enable);
    	}
    	if(btRotate != null) {
    		btRotate.setEnabled(enable);
    	}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bProc = false;
    	switch(keyCode){
    	case KeyEvent.KEYCODE_DPAD_CENTER:
			// Only the first event of a held key acts, so holding the key does not refire focus.
			if(mFirstTimeInitialized && event.getRepeatCount() == 0) {
        		autoFocus(true);
        	}
			bProc = true;
			break;
    	case KeyEvent.KEYCODE_CAMERA:
    		if(mFirstTimeInitialized && event.getRepeatCount() == 0) {
    			// The camera key captures at once only after a successful focus. During focusing
    			// it flags capture-on-focus; in other focus states it does nothing.
    			if( mFocusState == FOCUS_SUCCESS) {
					takePicture();
				} else if( mFocusState  == FOCUSING) {
					mFocusAndCapture = true;
				}
        	}
    		bProc = true;
    		break;
    	case KeyEvent.KEYCODE_FOCUS:
    		if(mFirstTimeInitialized && event.getRepeatCount() == 0) {
    			long curKeyUpTime = System.currentTimeMillis();
    			// A press within 500 ms of the last focus release returns false, so the key goes
    			// unhandled.
    			if ((curKeyUpTime - mLastFocusKeyUpTime) < KEY_REPEAT_LIMIT_TIME) {
    				return bProc;
				}
    			mIsFocusKeyDown = true;
    			autoFocus(false);
    		}
    		bProc = true;
    		break;
    		
    	// Direction keys are consumed so they do not move focus between the on-screen buttons.
    	case KeyEvent.KEYCODE_DPAD_DOWN:
    		bProc = true;
    		break;
    	case KeyEvent.KEYCODE_DPAD_LEFT:
    		bProc = true;
    		break;
    	case KeyEvent.KEYCODE_DPAD_RIGHT:
    		bProc = true;
    		break;
    	case KeyEvent.KEYCODE_DPAD_UP:
    		bProc = true;
    		break;
    	default:
    		bProc = super.onKeyDown(keyCode, event);
    		break;
    	}
    	
        return bProc;
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
    	boolean result = false;
    	switch (keyCode) {
		case KeyEvent.KEYCODE_FOCUS:
			long curKeyUpTime = System.currentTimeMillis();
			// Releases inside the 500 ms window and releases without a matching handled press are
			// both ignored.
			if ((curKeyUpTime - mLastFocusKeyUpTime) < KEY_REPEAT_LIMIT_TIME) {
				return result;
			}
			if(mIsFocusKeyDown == false) {
				return result;
			}
			mIsFocusKeyDown = false;
			mLastFocusKeyUpTime = System.currentTimeMillis();
			// In business-card mode, edge detection resumes 500 ms after the focus key is
			// released.
			if (mRecognizeMode == 0 && mPrefEdgeDetect && mPreviewing) {
				mMainHandler.sendEmptyMessageDelayed(START_EDGE_DETECT, 500);
			}
			// A pending focus-then-capture is left alone; otherwise releasing the key cancels the
			// focus.
			if(mFocusAndCapture == false) {
				cancelAutoFocus();
			}
			result = true;
			break;
		default:
			result = super.onKeyUp(keyCode, event);
			break;
		}
    	
    	return result;
    }
    
    @Override
    public void onBackPressed() {

		// Blocks the UI thread until camera setup ends, so finishing does not race the thread that
		// is still opening the camera.
		if (mStartPreviewThread != null) {
			try {
				mStartPreviewThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

    	finish();
    }
    
    @Override
    public void onUserInteraction() {
    	super.onUserInteraction();
    	// Every touch or key pushes the 2-minute idle quit back.
    	mMainHandler.removeMessages(HANDLE_APP_QUIT);
    	mMainHandler.sendEmptyMessageDelayed(HANDLE_APP_QUIT, SCREEN_DELAY);
    }
    
    /**
     * Runs once, from FIRST_TIME_INIT posted by onResume or surfaceChanged. It wires the buttons,
     * loads the edge overlay geometry in pixels and its colours, and enters the stored mode.
     */
    private void initializeFirstTime() {
    	if(mFirstTimeInitialized == false) {
            findViewById(R.id.btCamera).setOnClickListener(this);
            findViewById(R.id.btRotate).setOnClickListener(this);

            Resources resources = getResources();
    		mEdgeHorizontalPadding = (int)resources.getDimension(R.dimen.edge_area_padding_horizontal);
    		mEdgeVerticalPadding = (int)resources.getDimension(R.dimen.edge_area_padding_vertical);
    		mEdgeHorizontalThick = (int)resources.getDimension(R.dimen.edge_area_thick_horizontal);
    		mEdgeVerticalThick = (int)resources.getDimension(R.dimen.edge_area_thick_vertical);
    		mEdgeDetectColor = resources.getColor(R.color.edge_detect);
    		mEdgeGuideColor = resources.getColor(R.color.edge_guide);
    		mEdgeSnapColor = resources.getColor(R.color.edge_snap);
    		
    		readPreferences();
    		mobiModeChange(mRecognizeMode);
    		mFirstTimeInitialized = true;
    	}
    }
    
    /**
     * Switches the screen between modes: it hides the old mode's overlay and shows the new one,
     * starts the preview if it is stopped, and schedules edge detection for business-card mode. It
     * is entered again with the same mode to refresh after resume or a returned result.
     */
    private void mobiModeChange(final int aNextMode) {

		// Refused during a snapshot and while a mode change is already running, because
		// startPreview and other calls below can lead back here.
		if (!(mStatus == IDLE && mModeChanging == false)) {
			return;
		}
		mModeChanging = true;
		
		stopRecognize();
		progressDialogDismiss();
		pauseEdgeDetect();
		
		// View Gone Processing about previous Mode
		switch (mRecognizeMode) {
		case 0: // business card mode
			findViewById(R.id.preview_biz_card).setVisibility(View.INVISIBLE);
			TextView textView = ((TextView) findViewById(R.id.preview_guide_bizcard_text));

			if (textView != null) {
				// The guide text follows the auto-capture preference. It is set while the overlay
				// is being hidden, so it is correct when business-card mode is shown again.
				if (mPrefEdgeDetect)
					textView.setText(R.string.preview_guide_bizcard_auto);
				else
					textView.setText(R.string.preview_guide_bizcard_manual);
			}
			break;
		case 50397187: // document mode
			findViewById(R.id.preview_document_overlay).setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}

		// View Visible Processing about next Mode
		switch (aNextMode) {
		case 0: // business card mode
			setOrientationStatus(true); // Landscape

			findViewById(R.id.preview_biz_card).setVisibility(View.VISIBLE);
			// Business-card mode is fixed to landscape, so the rotate button is hidden.
			findViewById(R.id.btRotate).setVisibility(View.INVISIBLE);

			drawEdge(EDGE_KEEP_DETECT, false);
			break;
		case 50397187: // document mode
			setOrientationStatus(false); // Portrait

			findViewById(R.id.preview_document_overlay).setVisibility(View.VISIBLE);
			findViewById(R.id.btRotate).setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		mRecognizeMode = aNextMode;
		// Only starts the preview when it is stopped and a surface view exists; the options menu
		// is closed at the same time.
		if(mSurfaceView != null && mPreviewing == false) {
			mRequestCode = REQUEST_PREVIEW_RESTART;
			startPreview(false);
    		closeOptionsMenu();
		}
		// Edge detection starts 500 ms later, only in business-card mode and only with
		// auto-capture enabled.
		if(aNextMode == 0 && mPrefEdgeDetect) {
			mMainHandler.sendEmptyMessageDelayed(START_EDGE_DETECT, 500);
		}
		mModeChanging = false;
	}
    
    private void readPreferences() {
    	SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(this);

		// Mode defaults to 0 (business card) and auto-capture defaults to true when nothing is
		// stored.
		mRecognizeMode = sharedPreference.getInt("recognize_mode", 0);
		if (0 == mRecognizeMode) {
			mRecognizeMode = 0;
		}
		mPrefEdgeDetect = sharedPreference.getBoolean("automatically_capture", true);
    }
    
    private void savePreferences() {
        SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
         
        // Each value is committed separately, which means two synchronous writes.
        sharedPreference.edit().putInt("recognize_mode", mRecognizeMode).commit();
        sharedPreference.edit().putInt("search_language", mPrefLanguage).commit();
    }
    
    /**
     * Returns true when a new thread was started or a paused one resumed. It returns false when
     * the native library reported an error, auto-capture is off, the mode is not 0, or the thread
     * is already running.
     */
    private boolean startEdgeDetect() {
		boolean result = false;

		if (MobiNativeUtil.getLastErr() != MobiNativeUtil.JNI_ERR_NONE) {
			Log.e(TAG, "MobiNativeUtil library load fail");
		} else if (mPrefEdgeDetect == false) {
			Log.d(TAG, "startEdgeDetect() not able auto detection");
		} else if (mRecognizeMode != 0) {
			Log.d(TAG, "startEdgeDetect() not bizcard mode");
		} else if (mEdgeDetectThread != null) {
			if (mEdgeDetectThread.getThreadStatus() != EdgeDetectThread.THREAD_PAUSE) {
				Log.d(TAG, "startEdgeDetect() now EdgeDetectThread is running");
				return false;
			}
			// A paused thread is woken and reused rather than replaced.
			mEdgeDetectThread.restart();
			result = true;
		} else {
			mEdgeDetectThread = new EdgeDetectThread();
			mEdgeDetectThread.start();
			result = true;
		}

		return result;
	}
    
    private void pauseEdgeDetect() {
    	if (mEdgeDetectThread != null) {
    		mEdgeDetectThread.pause();
    	}
    }
    
    /**
     * Unlike pauseEdgeDetect, this ends the thread; the next startEdgeDetect creates a new one.
     */
    private void stopEdgeDetect() {
    	if (mEdgeDetectThread != null) {
    		mEdgeDetectThread.interrupt();
    		mEdgeDetectThread = null;
    	}
    }
    
    /**
     * Colours the two segments of each guide side: sides whose bit is set get the snap colour when
     * trigger is true and the detect colour otherwise, and the rest get the guide colour. For
     * example mask 0x05 marks left and right and resets top and bottom.
     */
    private void drawEdge(byte edgeRegion, boolean trigger) {
    	if(mPausing) {
    		return;
		}
    	int color;
    	
		if (trigger) {
			color = mEdgeSnapColor;
		} else {
			color = mEdgeDetectColor;
		}
		
    	// A layout without the edge views makes findViewById return null; that
    	// NullPointerException is swallowed, so the overlay is simply skipped.
    	try {
    		// Bits: 0x01 left, 0x02 top, 0x04 right, 0x08 bottom
    		if((edgeRegion & MobiNativeUtil.EDGE_LEFT) > 0){
    			findViewById(R.id.edge_left).bringToFront();
    			findViewById(R.id.edge_left_top).setBackgroundColor(color);
    			findViewById(R.id.edge_left_bottom).setBackgroundColor(color);
    		} else {
    			findViewById(R.id.edge_left_top).setBackgroundColor(mEdgeGuideColor);
    			findViewById(R.id.edge_left_bottom).setBackgroundColor(mEdgeGuideColor);
    		}
    		if((edgeRegion & MobiNativeUtil.EDGE_TOP) > 0){
    			findViewById(R.id.edge_top).bringToFront();
    			findViewById(R.id.edge_top_left).setBackgroundColor(color);
    			findViewById(R.id.edge_top_right).setBackgroundColor(color);
    		} else {
    			findViewById(R.id.edge_top_left).setBackgroundColor(mEdgeGuideColor);
    			findViewById(R.id.edge_top_right).setBackgroundColor(mEdgeGuideColor);
    		}
    		if((edgeRegion & MobiNativeUtil.EDGE_RIGHT) > 0){
    			findViewById(R.id.edge_right).bringToFront();
    			findViewById(R.id.edge_right_top).setBackgroundColor(color);
    			findViewById(R.id.edge_right_bottom).setBackgroundColor(color);
    		} else {
    			findViewById(R.id.edge_right_top).setBackgroundColor(mEdgeGuideColor);
    			findViewById(R.id.edge_right_bottom).setBackgroundColor(mEdgeGuideColor);
    		}
    		if((edgeRegion & MobiNativeUtil.EDGE_BOTTOM) > 0){
    			findViewById(R.id.edge_bottom).bringToFront();
    			findViewById(R.id.edge_bottom_left).setBackgroundColor(color);
    			findViewById(R.id.edge_bottom_right).setBackgroundColor(color);
    		} else {
    			findViewById(R.id.edge_bottom_left).setBackgroundColor(mEdgeGuideColor);
    			findViewById(R.id.edge_bottom_right).setBackgroundColor(mEdgeGuideColor);
    		}
    	} catch(NullPointerException e) {
    		
    	}
    }
    
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Records the holder, then either binds it to a running preview or starts the preview, and
		// schedules first-time init.
		if(holder.getSurface() == null) {
			Log.e(TAG, "holder.getSurface() == null");
			return;
		}
		if(mCurrentOrientation != Configuration.ORIENTATION_LANDSCAPE) {
			Log.e(TAG, "Orientation is Portait in surfaceChanged");
			return;
		}
		// The holder is stored before the pausing check, so a preview started later, for example
		// on resume, finds it.
		mSurfaceHolder = holder;		
		if(mCameraDevice == null) {
			Log.e(TAG, "surfaceChanged: camera device is null");
		}
		
		if(mPausing || isFinishing()) {
			Log.d(TAG, "surfaceChanged: now pausing or is finishing");
			return;
		}
		// isCreating is true for the first change after a new surface, so a running preview is
		// only rebound; otherwise the preview is started from scratch.
		if (mPreviewing && holder.isCreating()) {
			Log.e(TAG, "surfaceChanged: now Previewing");
			setPreviewDisplay(holder);
		} else {
			Log.e(TAG, "surfaceChanged: now not Previewing");
			startPreview(false);
		}

		if(!mFirstTimeInitialized) {
			mMainHandler.sendEmptyMessage(FIRST_TIME_INIT);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The holder is cleared after stopping, so a start thread that is still running takes its
		// no-surface path.
		stopPreview();
		mSurfaceHolder = null;
	}

	/**
	 * Synchronized on the activity, the same monitor that startPreview, stopPreview, closeCamera
	 * and the start thread's cleanup use.
	 */
	private synchronized boolean isFocusState(int state) {
		return (state == mFocusState);
	}
	
	private synchronized void setFocusState(int state) {
		mFocusState = state;
	}
	
	/**
	 * Idle means no snapshot is in progress and no focus is running; a finished focus, successful
	 * or failed, still counts as idle.
	 */
	private boolean isCameraIdle() {
        return ((mStatus == IDLE)
            && (isFocusState(FOCUS_NOT_STARTED)
                || isFocusState(FOCUS_SUCCESS)
                || isFocusState(FOCUS_FAIL))
            );
    }
    
    /**
     * Capture also needs a running preview and no dialog flagged as showing.
     */
    private boolean canTakePicture() {
        return isCameraIdle() && mPreviewing && !mIsShowingDialog;
    }
    
    /**
     * Only acts while no snapshot is in progress, so releasing the focus key during capture leaves
     * the focus state alone.
     */
    private void cancelAutoFocus() {	
    	if(mStatus == IDLE && (isFocusState(FOCUSING) || isFocusState(FOCUS_SUCCESS) || isFocusState(FOCUS_FAIL))){
    		clearFocusState();
    	} 
    }
	
	/**
	 * Starts one autofocus cycle, once capture is possible and no earlier cycle is still
	 * outstanding. Buttons are disabled through the handler because the edge thread also calls
	 * this; AutoFocusCallback decides what follows.
	 */
	private void autoFocus(boolean focusAndCapture) {
		if (canTakePicture() == false) {
			return;
		}
		if (!isCancelAutoFocus) {
			return;
		}
		pauseEdgeDetect();
		if(mCameraDevice != null) {
			setFocusState(FOCUSING);
			mMainHandler.sendEmptyMessage(HANDLE_CAMERA_CONTROLUI_DISABLE);
			mFocusAndCapture = focusAndCapture;
			isCancelAutoFocus = false;
			mCameraDevice.autoFocus(mAutoFocusCallback);
		}
	}
	
	/**
	 * Does nothing when no focus is outstanding. Without a running preview the camera is not told
	 * to cancel and isCancelAutoFocus stays false, which blocks autoFocus until StartPreviewThread
	 * sets it again.
	 */
	private void clearFocusState() {
		if (isCancelAutoFocus) {
			return;
		}
		if (isFocusState(FOCUSING) || isFocusState(FOCUS_SUCCESS) || isFocusState(FOCUS_FAIL)) {
			if (mCameraDevice != null && mPreviewing) {
				// Clear focus state.
				isCancelAutoFocus = true;
				mCameraDevice.cancelAutoFocus();
			}
			setFocusState(FOCUS_NOT_STARTED);
			mMainHandler.sendEmptyMessage(HANDLE_CAMERA_CONTROLUI_ENABLE);
		}
	}
	
	/**
	 * Starts the still capture once free space and mode allow it; JpegPictureCallback does the
	 * saving. The camera stops its preview when it takes a picture, which is why mPreviewing is
	 * cleared before the call.
	 */
	private void takePicture() {
		if (mPausing || mStatus == SNAPSHOT_IN_PROGRESS) {
			return;
		}
		// Limit very low storage space.
		long internalStorageSize = MobiUtil.getInternalStorageByte();
		// 3670016 bytes is 3.5 MiB of free internal space. Below that the capture is dropped,
		// focus is cleared and edge detection resumes in business-card mode.
		if(internalStorageSize < 3670016L) {
			MobiUtil.simpleToast(getApplicationContext(), R.string.preview_err_not_enough_internal_storage_space);
			clearFocusState();
			if(mRecognizeMode == 0) {
				mMainHandler.sendEmptyMessageDelayed(START_EDGE_DETECT, 500);
			}
			return;
		}

		// Marks a JPEG as pending, so that onPause can flag a capture that is interrupted.
		mIsJpegCallback = true;
		mIsPausedDuringStill = false;

		switch (mRecognizeMode) {
		case 0: // business card mode
			pauseEdgeDetect();
			break;
		case 50397187: // document mode
			break;
		default:
			// Modes other than 0 and 50397187 take no picture.
			return;
		}

		mStatus = SNAPSHOT_IN_PROGRESS;
		mPreviewing = false;
		mCameraDevice.takePicture(mShutterCallback, null, mJpegPictureCallback);
		mTakePictureTime = System.currentTimeMillis();
	}
	
	/**
	 * A null holder is only logged and is still passed on. A failure releases the camera and
	 * rethrows as RuntimeException, which StartPreviewThread turns into the camera-disabled dialog
	 * and which propagates to other callers.
	 */
	private void setPreviewDisplay(SurfaceHolder holder) {
		if (holder == null) {
			Log.e(TAG, "setPreviewDisplay() holder is null");
		}
		try {
			Log.d(TAG, "setPreviewDisplay() set holder");
			mCameraDevice.setPreviewDisplay(holder);

		} catch (Throwable ex) {
			closeCamera();
			throw new RuntimeException("setPreviewDisplay failed", ex);
		}
	}
	
	/**
	 * Releases through the shared CameraHolder and clears the preview flag, so later starts reopen
	 * the camera.
	 */
	private synchronized void closeCamera() {
		if (mCameraDevice != null) {
			CameraHolder.instance().release();
			mCameraDevice = null;
			mPreviewing = false;
		}
	}
	
	/**
	 * Opens the camera only when none is held; otherwise the existing device is reused.
	 */
	private boolean ensureCameraDevice() throws CameraHardwareException {
		if (mCameraDevice == null) {
			mCameraDevice = CameraHolder.instance().open();
		}
		return mCameraDevice != null;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Orientations other than landscape are rewritten to landscape before reaching super, so
		// mCurrentOrientation always ends as landscape. A landscape change shows the GUI again 600
		// ms later.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mMainHandler.sendEmptyMessageDelayed(HANDLE_SHOW_GUI, 600);
		} else {
			newConfig.orientation = Configuration.ORIENTATION_LANDSCAPE;
		}
		mCurrentOrientation = newConfig.orientation;
		
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Shows the camera GUI and starts a preview; hideGUI below is the reverse pair.
	 */
	private void showGUI() {
		Log.d(TAG, "showGUI()");
		findViewById(R.id.camera_gui).setVisibility(View.VISIBLE);
		startPreview(false);
	}
	
	private void hideGUI() {
		Log.d(TAG, "hideGUI()");
		findViewById(R.id.camera_gui).setVisibility(View.INVISIBLE);
		stopPreview();		
	}
	
	/**
	 * Stops edge detection for good and detaches the frame callback before stopping the camera.
	 * mPreviewing is always cleared and focus state reset, even when no preview was running.
	 */
	private synchronized void stopPreview() {
		stopEdgeDetect();
		if (mCameraDevice != null && mPreviewing) {
			if( mStartPreviewThread != null) {
				mStartPreviewThread.interrupt();
			}
			mCameraDevice.setPreviewCallback(null);
			mCameraDevice.stopPreview();
		}
		mPreviewing = false;
		clearFocusState();
	}
	
	/**
	 * Returns without doing anything while pausing, finishing or in portrait. If a start thread is
	 * already running the call is dropped apart from its effect on mRestartCount; that thread's
	 * cleanup restarts the preview when it left for lack of a surface.
	 */
	private synchronized void startPreview(boolean aRestart) {
		if(mPausing || isFinishing()) {
			return;
		}
		if(mCurrentOrientation != Configuration.ORIENTATION_LANDSCAPE) {
			Log.e(TAG, "Orientation is Portait in surfaceChanged");
			return;
		}
		if(aRestart == false) {
			mRestartCount = 0;
		} else {
			mRestartCount++;
		}
		
		if(mStartPreviewThread == null) {
			mStartPreviewThread = new StartPreviewThread();
			mStartPreviewThread.start();
		}
	}
    
	/**
	 * Prefers sizes within 0.05 of the requested ratio whose height is closest to the display's
	 * shorter side, and falls back to ignoring the ratio. On an 800x480 display, 640x480 wins with
	 * a difference of 0, while 800x480 (ratio 1.67) is skipped. Ties keep the first listed size.
	 */
	private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, double aspectRatio) {
		final double AspectTolerance = 0.05;
        if (sizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        int targetHeight = 0;
        
        Display display = getWindowManager().getDefaultDisplay();
        targetHeight = Math.min(display.getHeight(), display.getWidth());
        // The size can be zero; fall back to the window manager's display.
        if(targetHeight <= 0) { 
            WindowManager windowManager;
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            targetHeight = windowManager.getDefaultDisplay().getHeight();
        }

        // Try to find an size match aspect ratio and has the same size requested.
        for (Camera.Size size : sizes) {
            final double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - aspectRatio) > AspectTolerance) continue;
	        	if(Math.abs(size.height - targetHeight) < minDiff) {
	                optimalSize = size;
	                minDiff = Math.abs(size.height - targetHeight);
	        	}
        }

        // Cannot find the one match the aspect ratio. Ignore the requirement.
        if (optimalSize == null) {
            Log.d(TAG, "No preview size match the aspect ratio");
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }
	
	/**
	 * Picks the supported size nearest to the request by Euclidean distance in (width, height),
	 * considering only sizes with a larger area. An exact match returns immediately, and
	 * same-ratio sizes need exact double equality. Requesting 1600x1200 from 2048x1536 and
	 * 2592x1944 gives distances 560 and 1240, so 2048x1536 wins.
	 */
	private Camera.Size getNearestPictureSize(List<Camera.Size> supportedPictureSizes, final int aReqWidth, final int aReqHeight, final boolean aIsBigOnly) {
		Point reqPt = new Point(aReqWidth, aReqHeight);

		// find fit one
		double minValSameRatio = Double.MAX_VALUE;
		double minValDiffRatio = Double.MAX_VALUE;
		double minVal = Double.MAX_VALUE;

		double reqRatio = getXYRatio(reqPt);

		Camera.Size findPictureSize = null;
		Camera.Size maxDiffRatioSize = null;
		
		for (Camera.Size psize : supportedPictureSizes) {
			Point pt = new Point(psize.width, psize.height);
			double currValue = distanceBetween(pt, reqPt);
			double ratioXY = getXYRatio(pt);

			if (pt.equals(reqPt)) {
				return psize; // same size
			}

			if (compareTotal(pt, reqPt) > 0) { // only bigger size
				if (ratioXY == reqRatio) {
					if (currValue < minValSameRatio) {
						minValSameRatio = currValue;
						findPictureSize = psize;
					}
				} else {
					if(aIsBigOnly == false) {
						if (currValue < minValDiffRatio) {
							minValDiffRatio = currValue;
							maxDiffRatioSize = psize;
						}
					}
				}
			}
		}
		
		// A different-ratio candidate has its distance re-measured against a reshaped size that
		// keeps one side and rebuilds the other from the requested ratio.
		if(Double.MAX_VALUE != minValDiffRatio) {		
			if (reqRatio <= ((double) maxDiffRatioSize.width / maxDiffRatioSize.height)) {
				Point adjustSize = new Point((int) (maxDiffRatioSize.height * reqRatio) , maxDiffRatioSize.height);
				minValDiffRatio = distanceBetween(reqPt, adjustSize);	
			} else {
				Point adjustSize = new Point(maxDiffRatioSize.width, (int) (maxDiffRatioSize.width * reqRatio));
				minValDiffRatio = distanceBetween(reqPt, adjustSize);	
			}
		}

		// Same-ratio wins ties; if neither list found a size, both values stay at MAX_VALUE and
		// the result is null.
		minVal = minValSameRatio <= minValDiffRatio ? minValSameRatio : minValDiffRatio;
		
		if(minVal <= minValSameRatio) {
			return findPictureSize;
		} else {
			return maxDiffRatioSize;
		}
	}

	private double distanceBetween(Point pt1, Point pt2) {
		return Math.sqrt(Math.pow((pt2.x - pt1.x), 2) + Math.pow((pt2.y - pt1.y), 2));
	}
	
	/**
	 * Positive when pt1 has the larger area (width times height); the product is computed in int
	 * before widening.
	 */
	private long compareTotal(Point pt1, Point pt2) {
		return (pt1.x * pt1.y) - (pt2.x * pt2.y);
	}
	
	private double getXYRatio(Point pt) {
		return (double) pt.x / pt.y; 
	}

	private final class ShutterCallback implements Camera.ShutterCallback {
		public void onShutter() {
			System.currentTimeMillis();
			// Clearing focus at the shutter re-enables the buttons and resets focus state while
			// the JPEG is still being processed.
			clearFocusState();
		}
	}
	
	private final class CameraErrorCallback implements Camera.ErrorCallback {
		/**
		 * Only media server death is handled, by toasting and finishing; other camera errors are
		 * ignored.
		 */
		public void onError(int error, Camera camera) {
			switch(error) {
			case Camera.CAMERA_ERROR_SERVER_DIED:
				MobiUtil.simpleToast(getApplicationContext(), R.string.c_err_camera_fail);
				finish();
				break;
			default:
				break;
			}
		}
	}
	
	private final class RawPictureCallback implements Camera.PictureCallback {
		public void onPictureTaken(byte[] rawData, Camera camera) {
		}
	}

	/**
	 * Runs when a focus cycle completes. It records success or failure, restarts edge detection
	 * after a failure in business-card mode, and takes the picture when capture was requested.
	 */
	private final class AutoFocusCallback implements Camera.AutoFocusCallback {
		public void onAutoFocus(boolean focused, Camera camera) {
			// Focus was cleared during the cycle, for example by a focus key release. Manual mode
			// still captures, while auto-capture mode drops the result.
			if (!isFocusState(FOCUSING)) {
				if (mPrefEdgeDetect == false) {
					takePicture();
				} else {
					clearFocusState();
				}
				return;
			}
			if (focused) {
				setFocusState(FOCUS_SUCCESS);
			} else {
				setFocusState(FOCUS_FAIL);
				if (mRecognizeMode == 0) {
					mMainHandler.sendEmptyMessageDelayed(START_EDGE_DETECT, 500);
				}
			}
			if (mFocusAndCapture) {
				if (isFocusState(FOCUS_SUCCESS)) {
					takePicture();
				} else if (!mPrefEdgeDetect) {
					takePicture();
				} else {
					clearFocusState();
				}
				mFocusAndCapture = false;
			}
		}
	}

	private final class JpegPictureCallback implements Camera.PictureCallback {

		/**
		 * Turns the captured JPEG into a cropped file at files/lastCaptured.jpg and hands it to
		 * postCaptureAction. Guidelines are hidden first, and nothing is saved if the activity is
		 * pausing.
		 */
		public void onPictureTaken(byte[] data, Camera camera) {

			guidlineInvisible();

			System.currentTimeMillis();
			if (mPausing) {
				return;
			}
			if (data != null) {
				mPreviewing = false;
				String saveFilePath = getFilesDir().getAbsolutePath()
						+ "/lastCaptured.jpg";

				Bitmap output = null;
				Camera.Size pictureSize = mCameraDevice.getParameters().getPictureSize();
					
					int sampleSize = 1;
					final int MAX_WIDTH = 1800;
					final int MIN_WIDTH = 1200;

					// Finds a power-of-two sample that brings the width to 1800 or below, then
					// steps back once if that undershoots 1200. 3264 wide gives sample 2 and 1632
					// px; 4000 reaches sample 4 (1000 px), steps back to 2, and keeps 2000 px.
					while (pictureSize.width / sampleSize > MAX_WIDTH) {
						sampleSize <<= 1;
					}
					
					if (pictureSize.width / sampleSize < MIN_WIDTH) {
						if(sampleSize > 1) {
							sampleSize >>= 1;
						}
					}
					
					int shrinkedImageWidth = pictureSize.width/sampleSize;
					int shrinkedImageHeight = pictureSize.height/sampleSize;

					
					// The size fields are overwritten with the decoded dimensions, so
					// measureCropRegion scales the guide padding to the downsampled bitmap.
					pictureSize.width = shrinkedImageWidth;
					pictureSize.height = shrinkedImageHeight;
					
					Rect mCropImageRect = measureCropRegion(pictureSize);

					BitmapFactory.Options bmpOption = new BitmapFactory.Options();
					bmpOption.inSampleSize = sampleSize;

					
					
					// Portrait capture rotates by 90 degrees while cropping; createBitmap places
					// the rotated result at the origin.
					if(islandscape == false) {
						Matrix m = new Matrix();

						m.setRotate(90F, 0, 0);

						output = cropImageFromRegion(data, mCropImageRect, m, bmpOption);
					} else {
						output = cropImageFromRegion(data, mCropImageRect, bmpOption);
					}

				FileOutputStream fileOutStream = null;

				try {
					// Each capture overwrites the previous file in app-private storage, at
					// CAPTURE_JPEG_QUALITY.
					fileOutStream = new FileOutputStream(saveFilePath);
					output.compress(Bitmap.CompressFormat.JPEG, CAPTURE_JPEG_QUALITY,
							fileOutStream);
					fileOutStream.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// The bitmap is recycled once written; only the file path goes on to the next
				// screen.
				output.recycle();
				System.gc();
				postCaptureAction(saveFilePath);
				mFocusAndCapture = false;
				// mStatus returns to IDLE only on this path, after the file is saved; a null JPEG
				// leaves the state as it was.
				mStatus = IDLE;
			} else {
				Log.e(TAG, "JpegPictureCallback: null image data");
			}
		}
	}
	
	/**
	 * Sends the saved file onward by mode. Business card opens review type 0. Document opens
	 * review type 1 in normal mode; in acquire mode it returns the path as RES_ACQUIRE_SUCCESSFUL
	 * and finishes. mPausing is set so the screen ignores input while the next screen opens.
	 */
	private void postCaptureAction(String capturedFilePath) {
		// A capture that was interrupted by onPause is not forwarded.
		if (mIsPausedDuringStill) {
			return;
		}
		switch (mRecognizeMode) {
		case 0: // business card mode
			mPausing = true;
			mIsJpegCallback = false;

			MenuHelper.startCaptureReview(this, 0, Uri.parse(capturedFilePath));
			break;
		case 50397187: // document mode
			mPausing = true;
			mIsJpegCallback = false;
			
			if(MODE_CAPTURE_NORMAL == mCaptureMode) {
				MenuHelper.startCaptureReview(this, 1, Uri.parse(capturedFilePath));
			} else {
				Intent intent = new Intent();
				intent.putExtra(RES_EXTRA_KEY_IMAGE_PATH, capturedFilePath);
				setResult(RES_ACQUIRE_SUCCESSFUL, intent);
				finish();
			}
			break;
		default:
			break;
		}
	}

	
	private final class EdgeDetectCallback implements Camera.PreviewCallback {
		public void onPreviewFrame(byte[] data, Camera camera) {
			// Frames that arrive after the edge thread has ended are dropped.
			if(mEdgeDetectThread != null) {
				mEdgeDetectThread.setPreivewData(data);
			}
		}
	}
	
	/**
	 * Runs everything that must happen on the UI thread: posts from the worker threads, delayed
	 * restarts, and timers.
	 */
	private class MainHandler extends Handler {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case FIRST_TIME_INIT:
            	initializeFirstTime();
				break;
			case RESTART_PREVIEW:
				startPreview(true);
				break;
			case HANDLE_APP_QUIT:
            	finish();
			 	break;
			case CLEAR_SCREEN_DELAY:
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
			case HANDLE_SHOW_GUI:
				showGUI();
				break;
			case START_EDGE_DETECT:
				startEdgeDetect();
			    break;
			case HANDLE_DRAW_EDGE:
				drawEdge((byte)msg.arg1, msg.arg2 == 1);
				break;
			case HANDLE_REFRESH_LAYOUT:
				mobiModeChange(mRecognizeMode);
				break;
			case HANDLE_CAMERA_DISABLE:
				// mPausing blocks further starts and input. Because this handler runs on the UI
				// thread, runOnUiThread shows the dialog immediately, before the preview is
				// stopped.
				mPausing = true;
				runOnUiThread(new Runnable() {
					public void run() {
						showDialog(DIALOG_CAMERA_DISABLE);
					}
				});
				stopPreview();
				break;
			case HANDLE_CAMERA_CONTROLUI_ENABLE:
				enableCameraControlUI(true);
				break;
			case HANDLE_CAMERA_CONTROLUI_DISABLE:
				enableCameraControlUI(false);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Both overlays are hidden, whichever mode is active.
	 */
	void guidlineInvisible() {
		findViewById(R.id.preview_biz_card).setVisibility(android.view.View.INVISIBLE);
		findViewById(R.id.preview_document_overlay).setVisibility(android.view.View.INVISIBLE);
	}
	
	/**
	 * Maps the on-screen guide inset to picture pixels by scaling with picture width over preview
	 * view width, and applies the same inset on both opposite sides. For example view width 640
	 * and picture width 1632 give a ratio of 2.55, so a 40 px inset becomes 102 px; vertical
	 * insets use this width ratio too.
	 */
	Rect measureCropRegion() {
		Rect region = new Rect();

		Camera.Size pictureSize = mCameraDevice.getParameters().getPictureSize();

		final float fOverlayWidth = (float)findViewById(R.id.preview_cam).getWidth();  
		final float captureRatio = (float)pictureSize.width/fOverlayWidth;

		if (mRecognizeMode == 0) {
			float w1 = getResources().getDimension( R.dimen.edge_inside_guideline  )+
					getResources().getDimension( R.dimen.edge_area_padding_horizontal );
			float h1 = getResources().getDimension( R.dimen.edge_inside_guideline   )+  
					getResources().getDimension( R.dimen.edge_area_padding_vertical  ); 

			w1 *= captureRatio;
			h1 *= captureRatio;
			
			region.left = (int)w1;
			region.top = (int)h1;
			region.right = pictureSize.width - (int)(w1);
			region.bottom = pictureSize.height - (int)(h1);

		} else {
			float w = getResources().getDimension( R.dimen.doc_guideline_padding_horizontal  );
			float h = getResources().getDimension( R.dimen.doc_guideline_padding_vertical  ); 

			w *= captureRatio;
			h *= captureRatio;
			
			region.left = (int)w;
			region.top = (int)h;
			region.right = pictureSize.width - (int)w;
			region.bottom = pictureSize.height - (int)h;
		}

		return region;
	}

	/**
	 * Same mapping as above, but for a given size, so the region matches the downsampled bitmap
	 * rather than the camera's full picture size.
	 */
	Rect measureCropRegion(Camera.Size pictureSize) {
		Rect region = new Rect();

		final float fOverlayWidth = (float)findViewById(R.id.preview_cam).getWidth(); 
		final float captureRatio = (float)pictureSize.width/fOverlayWidth;

		if (mRecognizeMode == 0) {
			float w1 = getResources().getDimension( R.dimen.edge_inside_guideline  )+
					getResources().getDimension( R.dimen.edge_area_padding_horizontal );
			float h1 = getResources().getDimension( R.dimen.edge_inside_guideline   )+  
					getResources().getDimension( R.dimen.edge_area_padding_vertical  );  

			w1 *= captureRatio;
			h1 *= captureRatio;
			
			region.left = (int)w1;
			region.top = (int)h1;
			region.right = pictureSize.width - (int)(w1);
			region.bottom = pictureSize.height - (int)(h1);

		} else {
			float w = getResources().getDimension( R.dimen.doc_guideline_padding_horizontal  );
			float h = getResources().getDimension( R.dimen.doc_guideline_padding_vertical  ); 

			w *= captureRatio;
			h *= captureRatio;
			
			region.left = (int)w;
			region.top = (int)h;
			region.right = pictureSize.width - (int)w;
			region.bottom = pictureSize.height - (int)h;
		}

		return region;
	}

	/**
	 * Decodes the JPEG, with options when they are given (for example inSampleSize), cuts out the
	 * region and recycles the full decoded bitmap; the region must lie inside the decoded image.
	 */
	Bitmap cropImageFromRegion(byte[] jpegData, Rect region, BitmapFactory.Options options) {
		Bitmap bmpInput = null;

		if (options != null) {
			bmpInput = SafetyBitmapFactory.decodeByteArray(jpegData, 0,
					jpegData.length, options);
		} else {
			bmpInput = SafetyBitmapFactory.decodeByteArray(jpegData, 0,
					jpegData.length);
		}

		Bitmap result = Bitmap.createBitmap(bmpInput, region.left, region.top,
				region.width(), region.height());

		bmpInput.recycle();

		return result;
	}

	/**
	 * Same as above, but applies the matrix to the cut-out with filtering, which is used for the
	 * 90-degree portrait rotation.
	 */
	Bitmap cropImageFromRegion(byte[] jpegData, Rect region, Matrix m,
			BitmapFactory.Options options) {
		Bitmap bmpInput = null;

		if (options != null) {
			bmpInput = SafetyBitmapFactory.decodeByteArray(jpegData, 0,
					jpegData.length, options);
		} else {
			bmpInput = SafetyBitmapFactory.decodeByteArray(jpegData, 0,
					jpegData.length);
		}
		Bitmap result = Bitmap.createBitmap(bmpInput, region.left, region.top,
				region.width(), region.height(), m, true);

		bmpInput.recycle();

		return result;
	}
}
