/*
 * Base activity that runs one OCR job at a time and hands the outcome to subclass hooks. Each
 * recognize entry point turns its input into a GrayRawImage for recognizeImage, which shows
 * progress, calls mobiRecogPreprocessing, builds engine parameters from preferences and starts the
 * engine with mOcrEngineObserver. The observer forwards progress to mHandler and, on finish, posts
 * a runnable that stores the result and dispatches by mode, or queues a toast and
 * mobiRecognizeFail, then finalizes the engine. A non-null mOcrEngine marks a running job. It also
 * tracks storage broadcasts, the keep-screen-on flag and the orientation lock.
 */
package com.cylazo.mobireader;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

import com.cylazo.mobireader.engine.IOcrEngine;
import com.cylazo.mobireader.engine.OcrEngineHolder;
import com.cylazo.mobireader.engine.OcrEngineInitParam;
import com.cylazo.mobireader.engine.OcrEngineObserver;
import com.cylazo.mobireader.engine.recogdata.Bizcard;
import com.cylazo.mobireader.engine.recogdata.Document;
import com.cylazo.mobireader.engine.recogdata.GrayRawImage;
import com.cylazo.mobireader.pro.R;
import com.cylazo.mobireader.util.MobiUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class RecogAbleActivity extends Activity implements Interfaces {
	public static final int		HANDLE_KEEP_SCREEN_ON 	= 0;
	public static final int		HANDLE_KEEP_SCREEN_OFF 	= 1;
	public static final int		HANDLE_PROGRESS 				= 2;
	public static final int		HANDLE_TOAST_MSG 				= 3;
	private static final int	HANDLE_RECOG_FAIL 			= 4;
	private static final String EXTRA_TOAST_MSG 				= "toast_msg";
	
	/** Dialog **/
	protected ProgressDialog				mProgressDialog;
	
	/** SD-Card check**/
	protected int   			mStorageStatus;
	protected boolean 		mDidRegister 			= false;
	
	/** Engine **/
	protected IOcrEngine 			mOcrEngine;
	protected Object   				mRecognizeResult;
	protected String 				mRecognizeFilePath;
	
	private int									mOrientationInfo;
	
	public static boolean	mOnPreview				= false;
	
	/**
	 * This field is replaced only on ERR_NONE, so after a failure this still returns the earlier
	 * result, or null before any success.
	 */
	public Object getRecognizeResult() {
		return mRecognizeResult;
	}
	
	protected boolean NameFlag;
	protected boolean CompanyFlag;
	protected boolean FaxFlag;
	protected boolean MobileFlag;
	protected boolean EmailFlag;
	protected boolean PhoneFlag;
	protected boolean AddressFlag;
	protected boolean JobTitleFlag;
	protected boolean URLFlag;
	
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// These flags are reloaded on every resume, so changes take effect at the next
		// recognition; a key that was never stored counts as enabled.
		NameFlag = prefs.getBoolean("Name", true);
		CompanyFlag = prefs.getBoolean("Company", true);
		JobTitleFlag = prefs.getBoolean("JobTitle", true);
		MobileFlag = prefs.getBoolean("MOBILE", true);
		PhoneFlag = prefs.getBoolean("Phone", true);
		FaxFlag = prefs.getBoolean("FAX", true);
		EmailFlag = prefs.getBoolean("Email", true);
		URLFlag =  prefs.getBoolean("URL", true);
		AddressFlag = prefs.getBoolean("Address", true);
		
		progressDialogDismiss();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		// showDialog calls this only the first time for this id and reuses the dialog after that.
		// Both cancel paths only raise the engine's cancel flag, and cleanup waits for the finish
		// callback.
		case DIALOG_RECOG_PROGRESS: // recognition progress dialog
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.c_dlg_recognizing_msg));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setProgress(0);
			mProgressDialog.setMax(RECOG_PROGRESS_MAX);
			mProgressDialog.setButton(getString(R.string.c_bt_cancel), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					stopRecognize();
				}
			});
			
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					stopRecognize();
				}
			});
			
			dialog = mProgressDialog;
			break;
		default :
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	protected void progressDialogDismiss() {
		// The dialog is null until it is first created, so this may be called at any time.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}
	
	/**
	 * ERR_NONE here means the engine was started, not that recognition finished; the result
	 * arrives later through mOcrEngineObserver. A null image is rejected first, then any call made
	 * while mOcrEngine is set.
	 */
	protected int recognizeImage(GrayRawImage image, int recogMode, boolean showRecogProgress) {
		int errCode = IOcrEngine.ERR_NONE;
		
		if (image == null) {
			Log.e("MobiReader", "invalid image");
			errCode = IOcrEngine.ERR_PARAM_INVALID_IMAGE;
		}
		else if (mOcrEngine != null) {
			Log.e("MobiReader", "engine is not finish");
			errCode = IOcrEngine.ERR_ENGINE_IS_RUNNING;
		}
		else {

			// Show dialog (progress dialog)
			if (showRecogProgress) {
				showDialog(DIALOG_RECOG_PROGRESS);
				// mProgressDialog is assigned inside onCreateDialog during the first showDialog.
				// Later calls reuse it, so the previous job's progress has to be cleared.
				mProgressDialog.setProgress(0);
			}
			
			// Engine is running
			mobiRecogPreprocessing();

			// Initialize recognition engine
			mOcrEngine = OcrEngineHolder.instance(OcrEngineHolder.TYPE_ENGINE_KOR);
			
			// Assigning the engine above marks the job as running. Each failure path below sets it
			// back to null, so later calls aren't rejected with ERR_ENGINE_IS_RUNNING.
			OcrEngineInitParam param = new OcrEngineInitParam();
			try {
				// Copies these assets into the app files directory; the copied paths are passed
				// below as db_file_path and lexicon_path.
				MobiUtil.CopyAssetsToFiles(this, "InzMrMLHHELt.mpg", "InzMrMLHHELt.crm");
				MobiUtil.CopyAssetsToFiles(this, "InzBrKr.mpg", "InzBrKr.lex");

				param.setParameter("heap_size", 1500000);
				param.setParameter("db_file_path", getFilesDir() + "/InzMrMLHHELt.crm");
				param.setParameter("lexicon_path", getFilesDir() + "/InzBrKr.lex");
				param.setParameter("language", new int[]{1, 2});
				param.setParameter("hanja_to_hangul", checkHanjaToHangul());
				param.setParameter("recognize_mode", recogMode);
				param.setParameter("observer", mOcrEngineObserver);
				// Each enabled flag appends its fixed codes in the order of these checks. For
				// example, with only Name and URL enabled the list is [1, 2, 20], and with every
				// flag off it is empty.
				List<Integer> fields=new ArrayList<Integer>();
				if(NameFlag==true){
					fields.add(1);fields.add(2);
				}
				if(MobileFlag==true){
					fields.add(6);
				}
				if(PhoneFlag==true){
					fields.add(7);fields.add(9);fields.add(12);
				}
				if(CompanyFlag==true){
					fields.add(3);
				}
				if(FaxFlag==true){
					fields.add(8);fields.add(10);
				}
				if(EmailFlag==true){
					fields.add(13);fields.add(15);fields.add(14);fields.add(16);
				}
				if(AddressFlag==true){
					fields.add(18);fields.add(17);fields.add(19);
				}
				if(JobTitleFlag){
					fields.add(5);
				}
				if(URLFlag){
					fields.add(20);
				}
				param.setParameter("recog_biz_fields", fields);
			} catch (IllegalArgumentException e) {
				Log.e("MobiReader", "Engine Initialize Fail");
				mOcrEngine = null;
				progressDialogDismiss();
				return IOcrEngine.ERR_PARAM_INVALID;
			}

			try {
				mOcrEngine.initializeEngine(getApplicationContext(), param);
				mOcrEngine.recognize(image);
			} catch (IllegalArgumentException e) {
				Log.e("MobiReader", "Engine Argument is wrong");
				errCode = IOcrEngine.ERR_PARAM_INVALID;
				mOcrEngine.finalizeEngine();
				mOcrEngine = null;
				progressDialogDismiss();
				mobiRecognizeFinish();
			}
		}
		
		return errCode;
	}
	
	protected void recognizeJpgData(byte[] data, final int recogMode, Rect rcDocBounds) {
		recognizeJpgData(data, recogMode, rcDocBounds, true);
	}
	
	/**
	 * A null image from the JPEG conversion is still caught inside recognizeImage as
	 * ERR_PARAM_INVALID_IMAGE.
	 */
	protected int recognizeJpgData(byte[] data, final int recogMode, Rect rcDocBounds, boolean showRecogProgress) {
		int errCode = IOcrEngine.ERR_NONE;
		
		if (mOcrEngine != null) {
			Log.e("MobiReader", "engine is not finish");
			errCode = IOcrEngine.ERR_ENGINE_IS_RUNNING;
		}
		else if(data == null) {
			Log.e("MobiReader", "image data is null");
			errCode = IOcrEngine.ERR_PARAM_INVALID_IMAGE;
		}
		else {
			mRecognizeFilePath = null;
			errCode = recognizeImage(MobiUtil.JpegDataToGrayRaw(data, rcDocBounds), recogMode, showRecogProgress);
		}
		
		return errCode;
	}
	
	protected void recognizeGrayImage(GrayRawImage grayRawImage, final int recogMode, Rect rcDocBounds) {
		recognizeGrayImage(grayRawImage, recogMode, rcDocBounds, true);
	}
	
	protected int recognizeGrayImage(GrayRawImage grayRawImage, final int recogMode, Rect rcDocBounds, boolean showProgress) {
		int errCode = IOcrEngine.ERR_NONE;
		
		if (mOcrEngine != null) {
			Log.e("MobiReader", "engine is not finish");
			errCode = IOcrEngine.ERR_ENGINE_IS_RUNNING;
		}
		else if(grayRawImage == null) {
			Log.e("MobiReader", "image data is null");
			errCode = IOcrEngine.ERR_PARAM_INVALID_IMAGE;
		}
		else {
			mRecognizeFilePath = null;
			errCode = recognizeImage(grayRawImage, recogMode, showProgress);
		}

		return errCode;
	}
	
	/**
	 * This overload takes the mode first and always passes null crop bounds.
	 */
	protected void recognizeJpegFile(final int recogMode, String filePath, boolean showRecogProgress) {
		recognizeJpegFile(filePath, recogMode, null, showRecogProgress);
	}
	
	protected void recognizeJpegFile(String filePath, final int recogMode, Rect rcDocBounds) {
		recognizeJpegFile(filePath, recogMode, rcDocBounds, true);
	}

	protected int recognizeJpegFile(String filePath, final int recogMode, Rect rcDocBounds, boolean showRecogProgress) {
		int errCode = IOcrEngine.ERR_NONE;
		
		if (mOcrEngine != null) {
			Log.e("MobiReader", "engine is not finish");
			errCode = IOcrEngine.ERR_ENGINE_IS_RUNNING;
		}
		else if(filePath == null) {
			Log.e("MobiReader", "image file path is null");
			errCode = IOcrEngine.ERR_PARAM_INVALID_IMAGE;
		}
		else {
			// Only this entry point sets a path; the others clear it. The result handler attaches whatever value the
			// field holds.
			mRecognizeFilePath = filePath;
			errCode = recognizeImage(MobiUtil.JpegFileToGrayRaw(filePath, rcDocBounds), recogMode, showRecogProgress);
		}

		return errCode;
		
	}
	
	/**
	 * This only raises the cancel flag and does nothing when no job is running; the finish
	 * runnable finalizes and releases the engine.
	 */
	protected void stopRecognize() {
		if (mOcrEngine != null) {
			mOcrEngine.setCancel(true);
		}
	}
	
	protected void resetScreenOn() {
		// Removing queued HANDLE_KEEP_SCREEN_OFF messages first keeps a stale one from acting
		// after the flag has changed here or in keepScreenOnAwhile.
		mRecogalbeMainHandler.removeMessages(HANDLE_KEEP_SCREEN_OFF);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	protected void keepScreenOnAwhile() {
		mRecogalbeMainHandler.removeMessages(HANDLE_KEEP_SCREEN_OFF);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	protected void installStorageReceiver() {
		IntentFilter iFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		iFilter.addAction(Intent.ACTION_MEDIA_CHECKING);
		// Media broadcasts carry file URIs, so the filter needs the file scheme to match them.
		iFilter.addDataScheme("file");
		registerReceiver(mStorageReceiver, iFilter);
		
		// The flag lets removeStorageReceiver unregister only once. The status is read now because
		// the receiver reports only later changes, and the subclass is told right away.
		mDidRegister = true;
		mStorageStatus = MobiUtil.checkStorage();
		mobiSDcardStatusChange();
	}
	
	protected void removeStorageReceiver() {
		if (mDidRegister) {
			unregisterReceiver(mStorageReceiver);
			mDidRegister = false;
		}
	}
	
	protected boolean checkHanjaToHangul() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		return pref.getBoolean(Preferences.KEY_HANJA_TO_HANGUL, Preferences.DEFAULT_HANJA_TO_HANGUL);
	}
	
	protected void setLockOrientation() {
		// Saves the requested orientation so setUnlockOrientation can restore it, so lock must be
		// called before unlock.
		mOrientationInfo = getRequestedOrientation();
		Configuration config = getResources().getConfiguration();
		// Other configuration values are passed through unchanged
		int action = config.orientation;
		switch (config.orientation) {
		
		case Configuration.ORIENTATION_LANDSCAPE :
			action = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;
			
		case Configuration.ORIENTATION_PORTRAIT :
			action = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			break;
		}

		setRequestedOrientation(action);
	}
	
	protected void setUnlockOrientation() {
		setRequestedOrientation(mOrientationInfo);
	}

	
	/**
	 * The no-argument Handler binds to the thread that constructs the activity, which is the main
	 * thread, so progress posted from observer callbacks updates the dialog there.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {			
			case HANDLE_PROGRESS :
				if (mProgressDialog != null) {
					mProgressDialog.setProgress(msg.arg1);	
				}
				break;
			}
		}
	};
	
	/**
	 * Recognize Callback class
	 */
	protected OcrEngineObserver mOcrEngineObserver = new OcrEngineObserver() {

		public void onProgress(int progress) {
			Message msg = new Message();
			msg.what = HANDLE_PROGRESS;
			msg.arg1 = progress;
			// Only the latest progress value stays queued. For example, 30 and then 40 arriving
			// before the queue runs leaves just 40.
			mHandler.removeMessages(HANDLE_PROGRESS);
			mHandler.sendMessage(msg);
		}

		public void recognizeFinish(final int errorCode) {
			// The full-progress message is queued before the runnable, which is posted 100 ms
			// later, so the dialog reaches its maximum before the result is handled.
			onProgress(RECOG_PROGRESS_MAX);

			Runnable rPostRecognition = new Runnable() {

				public void run() {
					String errMessage = new String();
					switch (errorCode) {
					case IOcrEngine.ERR_NONE:
						// The result and the mode are read before finalizeEngine runs below. Mode
						// 0 is treated as a Bizcard and any other mode as a Document when the
						// image path is attached.
						mRecognizeResult = mOcrEngine.getResult();
						if ( mOcrEngine.getRecognizeMode()==0)
							((Bizcard)mRecognizeResult).addBizcardImagePath(mRecognizeFilePath);
						else
							((Document)mRecognizeResult).setDocumentImagePath(mRecognizeFilePath);
						switch (mOcrEngine.getRecognizeMode()) {
							case 0 : // business card
								MenuHelper.startContacts(RecogAbleActivity.this, mRecognizeFilePath);
								break;
			
							case 1 : // document
								MenuHelper.startTextView(RecogAbleActivity.this, ((Document) mRecognizeResult).getTextOnly(), mRecognizeFilePath);
								break;
								
							case RECOG_MODE_TEXTSEARCH : // text field
								mobiTextRecogFinish();
								break;							
									
							case RECOG_MODE_WORDSEARCH : // word
								mobiWordRecogFinish();
								break;
						}
						break;

					case IOcrEngine.ERR_FAILURE:
						errMessage = getString(R.string.c_err_recognition_failed);
						break;
					case IOcrEngine.ERR_PARAM_INVALID_IMAGE:
						errMessage = getString(R.string.c_err_recognition_failed_invalid_image);
						break;
					case IOcrEngine.ERR_RECOG_NO_TEXT:
						errMessage = getString(R.string.c_err_recognition_failed_no_text);
						break;
					case IOcrEngine.ERR_RECOG_CANCELED:
						errMessage = getString(R.string.c_err_recognition_canceled);
						break;
					default:
						errMessage = getString(R.string.c_err_recognition_failed) + "\n"
								+ "(error code " + errorCode + ")";
						break;
					}

					if (errorCode != IOcrEngine.ERR_NONE) {
						// It must be handled in the main thread because it will update UI
						Message msg = new Message();
						Bundle bundle = new Bundle();
						msg.what = HANDLE_TOAST_MSG;
						bundle.putString(EXTRA_TOAST_MSG, errMessage);
						msg.setData(bundle);
						// The toast message is queued ahead of HANDLE_RECOG_FAIL, so the toast is
						// raised before mobiRecognizeFail runs.
						mRecogalbeMainHandler.sendMessage(msg);
						mRecogalbeMainHandler.sendEmptyMessage(HANDLE_RECOG_FAIL);
					}

					// This runs for every error code. The engine is cleared before
					// mobiRecognizeFinish, so that hook may start a new job, and because the fail
					// message is only queued, mobiRecognizeFail runs after mobiRecognizeFinish.
					mOcrEngine.finalizeEngine();
					mOcrEngine = null;
					mobiRecognizeFinish();
				}
			};

			mHandler.postDelayed(rPostRecognition, 100);
		}
	};
	
	/**
	 * Main-thread handler for screen-on control, toast messages and recognition failure
	 */	
	public Handler mRecogalbeMainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {			
			case HANDLE_KEEP_SCREEN_ON:
				keepScreenOnAwhile();
				break;
				
			case HANDLE_KEEP_SCREEN_OFF:
				resetScreenOn();
				break;
			
			case HANDLE_TOAST_MSG:
				String extra = msg.getData().getString(EXTRA_TOAST_MSG);
				// A toast message without the extra is ignored.
				if (extra != null) {
					MobiUtil.simpleToast(getApplicationContext(), extra);
				}
				break;
				
			case HANDLE_RECOG_FAIL:
				mobiRecognizeFail();
				break;
			}
		}
	};
	
	/**
	 * SD-Card status receiver
	 */	
	protected final BroadcastReceiver mStorageReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter admits only these three actions, so each delivery refreshes the status
			// before the subclass is notified.
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_MEDIA_MOUNTED)
					 || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
					 || action.equals(Intent.ACTION_MEDIA_CHECKING)) {
				mStorageStatus = MobiUtil.checkStorage();
			}
			mobiSDcardStatusChange();
		}
	};
	
	/** 
	 * Activity implements 
	 */
	protected abstract void mobiSDcardStatusChange();
	protected abstract void mobiRecogPreprocessing();
	protected abstract void mobiRecognizeFinish();
	protected abstract void mobiRecognizeFail();
	protected abstract void mobiWordRecogFinish();
	protected abstract void mobiTextRecogFinish();

}
