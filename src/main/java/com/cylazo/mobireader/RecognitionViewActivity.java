/*
 * Decodes a photo, optionally crops it, shows a scaled preview and runs OCR on it as a business
 * card or a document, then opens the matching follow-up screen. onCreate reads the intent extras
 * and builds the views. Once the window is attached, displayAndRecognitionHandler prepares the
 * bitmaps and starts a worker thread that runs performRecognition. The engine reports progress and
 * completion to mRecogObserver, which checks the result, releases the engine and posts the outcome
 * to postActionHandler, which finishes the activity. Cancel, back and onPause all go through
 * stopRecognition, which only sets the engine's cancel flag.
 */
package com.cylazo.mobireader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylazo.mobireader.engine.IOcrEngine;
import com.cylazo.mobireader.engine.OcrEngineHolder;
import com.cylazo.mobireader.engine.OcrEngineInitParam;
import com.cylazo.mobireader.engine.OcrEngineObserver;
import com.cylazo.mobireader.engine.recogdata.Bizcard;
import com.cylazo.mobireader.engine.recogdata.BizcardField;
import com.cylazo.mobireader.engine.recogdata.Document;
import com.cylazo.mobireader.engine.recogdata.GrayRawImage;
import com.cylazo.mobireader.engine.recogdata.OcrResult;
import com.cylazo.mobireader.pro.R;
import com.cylazo.mobireader.util.ImageUtils;
import com.cylazo.mobireader.util.MobiUtil;
import com.cylazo.mobireader.util.SafetyBitmapFactory;
import com.cylazo.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class RecognitionViewActivity extends Activity implements OnClickListener {

	/**
	 * Assigned on the worker thread by performRecognition and set back to null by the observer
	 * after finalizeEngine; stopRecognition tests it for null, so a cancel before the engine
	 * exists or after it is released does nothing.
	 */
	protected IOcrEngine mOcrEngine;

	/**
	 * These mode values travel as EXTRA_REC_MODE, are passed to the engine as "recognize_mode",
	 * and are compared with the engine's getRecognizeMode and with msg.arg1 in postActionHandler.
	 */
	public final static int REC_MODE_BIZCARD = 0;
	public final static int REC_MODE_DOCUMENT = 1;
	public static final String EXTRA_RETRY = "extra_retry";
	public static final String EXTRA_REC_MODE = "extra_rec_mode";
	public static final String EXTRA_CROP_AREA = "extra_crop_rect";
	/**
	 * Default for a missing EXTRA_REC_MODE; loadExtraDatas throws when it sees this value.
	 */
	protected static final int REC_MODE_INVALID = -1;

	protected int mRecogMode;
	protected boolean mRetry;
	protected Uri mImgPath;
	/**
	 * Full-size (or cropped) bitmap given to the engine; performRecognition recycles it once the
	 * gray copy exists, while mPreviewImg is a separate copy scaled to the display and lives until
	 * onDestroy.
	 */
	protected Bitmap mRecogImg;
	protected Bitmap mPreviewImg;
	/**
	 * Null means the whole image is recognized; otherwise the rectangle is cut from the decoded
	 * file.
	 */
	protected Rect mRecogRect;

	protected ImageView mImgView;
	protected TextView mProgressTitle;
	protected Button mCancelBtn;
	protected ProgressBar mProgressBar;
	protected View mInitProgress;

	/**
	 * Created at field initialization, so it runs on the main thread; onAttachedToWindow sends it
	 * the single message that starts display and recognition.
	 */
	Handler displayAndRecognitionHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (mRecogRect != null) {
				Bitmap origBitmap = SafetyBitmapFactory.decodeFile(mImgPath.getPath());
				// Bitmap.createBitmap throws IllegalArgumentException if the rectangle extends
				// past the decoded bitmap; a rect from (10,20) to (110,70) yields a 100x50 bitmap.
				mRecogImg = Bitmap
						.createBitmap(origBitmap, mRecogRect.left, mRecogRect.top, mRecogRect.width(), mRecogRect.height());
				if (mRecogImg.getWidth() > mRecogRect.width() || mRecogImg.getHeight() > mRecogRect.height()) {
					origBitmap.recycle();
				}
				// Once written, mImgPath names the cropped copy, e.g. "/x/a.jpg" becomes
				// "/x/a.jpg.crop", so the preview and the path handed on with the result use the
				// crop.
				Uri cropPath = Uri.fromFile(new File(mImgPath.getPath() + ".crop"));
				// If writing the crop fails, mImgPath keeps naming the original file, so the
				// preview and the result path show the uncropped picture while recognition still
				// uses the crop.
				try {
					FileOutputStream out = new FileOutputStream(cropPath.getPath());
					mRecogImg.compress(CompressFormat.JPEG, 100, out);
					out.close();
					mImgPath = cropPath;
				} catch (IOException e) {
					e.printStackTrace();
				}
				System.gc();
			} else {
				mRecogImg = SafetyBitmapFactory.decodeFile(mImgPath.getPath());
			}

			// When decoding failed no preview is set, but the worker thread below still starts.
			if (mRecogImg != null) {
				Display display = getWindowManager().getDefaultDisplay();
				// Decodes again from mImgPath rather than scaling mRecogImg, bounded by the
				// display's width and height.
				mPreviewImg = ImageUtils.decodeWithScale(mImgPath.getPath(), new Point(display.getWidth(), display
						.getHeight()));
				mImgView.setImageBitmap(mPreviewImg);
			}

			// A nonzero return code of performRecognition is passed to mRecogObserver; results
			// and errors arrive through mRecogObserver.
			Thread recognitionThread = new Thread() {
				@Override
				public void run() {
					int recogError = performRecognition(); //ENGINE-INITS ARE CALLED HERE
					if (recogError != IOcrEngine.ERR_NONE) {
						mRecogObserver.recognizeFinish(recogError);
					}
					// View changes must run on the UI thread; the cancel button, disabled in
					// initializeControls, becomes usable only after performRecognition has
					// returned.
					runOnUiThread(new Runnable() {
						public void run() {
							mCancelBtn.setEnabled(true);
							mProgressTitle.setText(R.string.c_dlg_recognizing_msg);
							mInitProgress.setVisibility(View.GONE);
						}
					});
				}
			};

			recognitionThread.start();
		}
	};

	OcrEngineObserver mRecogObserver = new OcrEngineObserver() {

		// Created along with the activity on the main thread, so rPostRecognition runs on the UI
		// thread even when recognizeFinish is called from the worker thread.
		Handler handler = new Handler();

		@Override
		public void recognizeFinish(int errorCode) {
			Runnable rPostRecognition = new Runnable() {
				@Override
				public void run() {
					String errMessage = null;
					String imgPathStr = mImgPath.getPath();
					// The mode is read back from the engine, not from mRecogMode, so the result
					// cast below matches what the engine produced.
					final int recogMode = mOcrEngine.getRecognizeMode();
					OcrResult recogResult = null;
					// engine status codes
					switch (errorCode) {
					// A non-null result can still become an error: a card with no counted field or
					// a document whose text is blank.
					case IOcrEngine.ERR_NONE:
						recogResult = mOcrEngine.getResult();
						if (recogResult == null) {
							errMessage = getString(R.string.c_err_recognition_failed_no_text);
						} else if (recogMode == REC_MODE_BIZCARD) {
							Bizcard bizcard = (Bizcard) recogResult;
							int validFieldCount = 0;
							List<BizcardField> fields = bizcard.getAllFields();
							for (BizcardField field : fields) {
								// field type 40 does not count as recognized text
								if (40 != field.getFieldType()) {
									++validFieldCount;
								}
							}
							// Example: a card whose two fields are both type 40 counts 0 and is
							// reported as having no text.
							if (0 == validFieldCount) {
								errMessage = getString(R.string.c_err_recognition_failed_no_text);
							}
						} else {
							Document document = (Document) recogResult;
							// Text such as " \n " trims to length 0 and counts as empty.
							if (document.getTextOnly().trim().length() == 0) { // If there is no document text,
								errMessage = getString(R.string.c_err_recognition_failed_no_text);
							}
						}

						// Only accepted results get the image path attached; failures go straight
						// to the message.
						if (errMessage == null) {
							if (recogMode == REC_MODE_BIZCARD) {
								Bizcard bizcard = (Bizcard) recogResult;
								String name = bizcard.getCompositeName();
								// When the composite name is empty, name parts 1 and 2 are both
								// reset to empty strings before the card is handed on.
								if (name.length() == 0) {
									bizcard.setName("", 1);
									bizcard.setName("", 2);
								}
								// Set Image path
								bizcard.addBizcardImagePath(imgPathStr);
							} else {
								((Document) recogResult).setDocumentImagePath(imgPathStr);
							}
						}
						break;

					case IOcrEngine.ERR_FAILURE:
						errMessage = getString(R.string.c_err_recognition_failed);
						break;
					case IOcrEngine.ERR_RECOG_CANCELED:
						errMessage = getString(R.string.c_err_recognition_canceled);
						break;
					case IOcrEngine.ERR_PARAM_INVALID_IMAGE:
						errMessage = getString(R.string.c_err_recognition_failed_invalid_image);
						break;
					case IOcrEngine.ERR_RECOG_NO_TEXT:
						errMessage = getString(R.string.c_err_recognition_failed_no_text);
						break;
					default:
						// Any other code appends its number, e.g. code 7 gives the failure text, a
						// line break and "(error code 7)".
						errMessage = getString(R.string.c_err_recognition_failed) + "\n" + "(error code " + errorCode + ")";
						break;
					}

					// Runs on every path, so a later stopRecognition (for instance from onPause
					// when postActionHandler finishes the activity) finds null and does nothing.
					mOcrEngine.finalizeEngine();
					mOcrEngine = null;
					Message msg = new Message();
					Bundle data = new Bundle();

					// The mode goes in arg1 and both strings in the Bundle; a null "error_msg" is
					// how postActionHandler recognizes success.
					msg.arg1 = recogMode;
					data.putString("error_msg", errMessage);
					data.putString("image_path", imgPathStr);
					msg.setData(data);
					postActionHandler.sendMessage(msg);
				}
			};
			// The bar is set to its maximum, then the result is handled 100 ms later on the
			// main-thread handler.
			mProgressBar.setProgress(Interfaces.RECOG_PROGRESS_MAX);
			handler.postDelayed(rPostRecognition, 100);
		}

		@Override
		public void onProgress(int percent) {
			mProgressBar.setProgress(percent);
		}
	};

	/**
	 * Each message ends in finish(), so one activity instance handles exactly one recognition;
	 * with no error and a mode matching neither case it only finishes.
	 */
	Handler postActionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int recogMode = msg.arg1;
			Bundle data = msg.getData();

			String errMessage = data.getString("error_msg");
			String imgPathStr = data.getString("image_path");

			if (errMessage != null) {
				MobiUtil.simpleToast(RecognitionViewActivity.this, errMessage);
			} else {
				switch (recogMode) {
				case REC_MODE_BIZCARD:
					MenuHelper.startContacts(RecognitionViewActivity.this, imgPathStr, mRetry);
					break;
				case REC_MODE_DOCUMENT:
					MenuHelper.startTextView(RecognitionViewActivity.this, (String) null, imgPathStr);
					break;
				}
			}
			finish();
		}
	};

	/**
	 * Called first in onCreate; a missing mode or missing data Uri throws and the activity fails
	 * to start, while the crop rectangle is optional.
	 */
	protected void loadExtraDatas() {
		Intent intent = getIntent();
		mRecogMode = intent.getIntExtra(EXTRA_REC_MODE, REC_MODE_INVALID);
		mRetry = intent.getBooleanExtra(EXTRA_RETRY, false);

		if (REC_MODE_INVALID == mRecogMode) {
			throw new IllegalArgumentException("Invalid recognition mode!");
		}

		mImgPath = intent.getData();
		if (mImgPath == null) {
			throw new RuntimeException("Image load error!");
		}

		mRecogRect = intent.getParcelableExtra(EXTRA_CROP_AREA);
	}

	protected void initializeControls() {
		// Android requires requestFeature before setContentView, and setFeatureInt after it, so
		// these three calls must keep this order.
		getWindow().requestFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.recognition);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_progress);

		mImgView = (ImageView) findViewById(R.id.recognition_v_imageview);
		mCancelBtn = (Button) findViewById(R.id.recognition_v_btn_cancel);
		mProgressBar = (ProgressBar) findViewById(R.id.title_v_progress_bar);
		mProgressTitle = (TextView) findViewById(R.id.title_v_progress_text);
		mInitProgress = findViewById(R.id.recognition_v_init_progress);

		mCancelBtn.setOnClickListener(this);
		mCancelBtn.setEnabled(false);

		// onProgress passes the engine's value straight to the bar, so that value is measured
		// against this same maximum that recognizeFinish fills to.
		mProgressBar.setMax(Interfaces.RECOG_PROGRESS_MAX);
	}

	/**
	 * Runs on the worker thread: picks the engine for the build region, initializes it, converts
	 * mRecogImg to gray, frees the bitmap and calls recognize. Returns ERR_NONE once recognize
	 * returns, ERR_PARAM_INVALID_IMAGE when conversion gives null, and ERR_PARAM_INVALID when the
	 * engine throws IllegalArgumentException.
	 */
	protected int performRecognition() {
		int errorCode = IOcrEngine.ERR_NONE;
		// build region flag -> engine type
		if (BuildInfo.isRegion(BuildInfo.WESTERN)) {
			mOcrEngine = OcrEngineHolder.instance(OcrEngineHolder.TYPE_ENGINE_EUR);
		} else if (BuildInfo.isRegion(BuildInfo.KOR)) {
			mOcrEngine = OcrEngineHolder.instance(OcrEngineHolder.TYPE_ENGINE_KOR);
		} else if (BuildInfo.isRegion(BuildInfo.CHN)) {
			mOcrEngine = OcrEngineHolder.instance(OcrEngineHolder.TYPE_ENGINE_CHN);
		} else if (BuildInfo.isRegion(BuildInfo.JPN)) {
			mOcrEngine = OcrEngineHolder.instance(OcrEngineHolder.TYPE_ENGINE_JPN);
		}

		try {
			OcrEngineInitParam ocrEngineParam = constructParameterSet();
			mOcrEngine.initializeEngine(getApplicationContext(), ocrEngineParam);

			GrayRawImage grayImg = MobiUtil.BitmapToGrayRaw(mRecogImg, null);
			// A picture that could not be decoded is reported as an invalid image.
			if (grayImg == null)
				return IOcrEngine.ERR_PARAM_INVALID_IMAGE;
			// the bitmap is not needed any more, and will not be used
			// after this point so it is safe to recycle
			if ((mRecogImg != null) && (!mRecogImg.isRecycled())) {
				mRecogImg.recycle();
				mRecogImg = null;
				System.gc();
			}
			mOcrEngine.recognize(grayImg); //RECOGNITION-PROCESS IS CALLED HERE
			// ERR_NONE here only means recognize returned without throwing; whether text was found
			// is decided in the observer.
			errorCode = IOcrEngine.ERR_NONE;
		} catch (java.lang.IllegalArgumentException e) {
			Logger.e("Invalid argument is passed to OCR engine.");
			errorCode = IOcrEngine.ERR_PARAM_INVALID;
		}

		return errorCode;
	}

	/**
	 * Disables the cancel button so repeated presses do not resend; the engine is told to cancel
	 * but the activity is not finished here.
	 */
	protected void stopRecognition() {
		if (null != mOcrEngine) {
			if (null != mCancelBtn) {
				mCancelBtn.setEnabled(false);
			}
			mOcrEngine.setCancel(true);
		}
	}

	/**
	 * Region parameters come first, then mode, observer and field filter are added for every
	 * region; the observer given here is what delivers results to mRecogObserver.
	 */
	protected OcrEngineInitParam constructParameterSet() {
		OcrEngineInitParam param = new OcrEngineInitParam();

		if (BuildInfo.isRegion(BuildInfo.KOR)) {
			putKoreanEngineParameters(param);
		} else if (BuildInfo.isRegion(BuildInfo.WESTERN)) {
			putWesternEngineParameters(param);
		} else if (BuildInfo.isRegion(BuildInfo.CHN)) {
			putChineseEngineParameters(param);
		} else if (BuildInfo.isRegion(BuildInfo.JPN)) {
			putJapaneseEngineParameters(param);
		}

		// Common parameters
		param.setParameter("recognize_mode", mRecogMode);
		param.setParameter("observer", mRecogObserver);

		putBizcardFilteringParameters(param);
		return param;
	}

	/**
	 * The TreeSet sorts its entries, so the array is always ascending, here [15, 68].
	 */
	void putKoreanEngineParameters(OcrEngineInitParam param) {
		Set<Integer> langSet = new java.util.TreeSet<Integer>();

		langSet.add(15);
		langSet.add(68);

		Object[] array = langSet.toArray();
		int[] langArray = new int[langSet.size()];

		for (int i = 0; i < array.length; ++i) {
			langArray[i] = (Integer) array[i];
		}

		param.setParameter("language", langArray);

		param.setParameter("mmf_dir_path", 
				Interfaces.mobiTmpFolder.getAbsolutePath());
	}

	/**
	 * Only preferences listed in RecLangPreferences.sRecLanguages are read, each defaulting to
	 * off; the TreeSet removes duplicates, so enabling both Chinese preferences still adds 66
	 * once.
	 */
	void putWesternEngineParameters(OcrEngineInitParam param) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		HashMap<String, Integer> langMap = new HashMap<String, Integer>();
		langMap.put("rec_lang_eng", 15);
		langMap.put("rec_lang_fra", 19);
		langMap.put("rec_lang_deu", 20);
		langMap.put("rec_lang_ita", 28);
		langMap.put("rec_lang_rus", 49);
		langMap.put("rec_lang_esp", 54);
		langMap.put("rec_lang_chn_trd", 66);
		langMap.put("rec_lang_chn_smp", 66);
		langMap.put("rec_lang_jpn", 67);
		langMap.put("rec_lang_kor", 68);

		Set<Integer> langSet = new java.util.TreeSet<Integer>();
		for (String prefName : RecLangPreferences.sRecLanguages) {
			if (prefs.getBoolean(prefName, false)) {
				langSet.add(langMap.get(prefName));
			}
		}

		// With no language enabled the list falls back to [15].
		if (0 == langSet.size()) {
			langSet.add(15);
		}

		// Example: enabling fra, eng and kor produces the ascending array [15, 19, 68].
		Object[] array = langSet.toArray();
		int[] langArray = new int[langSet.size()];

		for (int i = 0; i < array.length; ++i) {
			langArray[i] = (Integer) array[i];
		}

		param.setParameter("language", langArray);

		param.setParameter("mmf_dir_path", 
				Interfaces.mobiTmpFolder.getAbsolutePath());

	}

	/**
	 * Copies three assets into getFilesDir() under names without the ".mpg" suffix and passes that
	 * directory, ending in "/", as db_file_path.
	 */
	void putJapaneseEngineParameters(OcrEngineInitParam param) {
		MobiUtil.CopyAssetsToFiles(this, "hweng20.db.mpg", "hweng20.db");
		MobiUtil.CopyAssetsToFiles(this, "ocr60j.db.mpg", "ocr60j.db");
		MobiUtil.CopyAssetsToFiles(this, "HWJBizCard.db.mpg", "HWJBizCard.db");
		param.setParameter("db_file_path", getFilesDir() + "/");
	}

	/**
	 * Same as the Japanese setup except that the third copied asset differs.
	 */
	void putChineseEngineParameters(OcrEngineInitParam param) {
		MobiUtil.CopyAssetsToFiles(this, "hweng20.db.mpg", "hweng20.db");
		MobiUtil.CopyAssetsToFiles(this, "ocr60j.db.mpg", "ocr60j.db");
		MobiUtil.CopyAssetsToFiles(this, "cardreader.db.mpg", "cardreader.db");
		param.setParameter("db_file_path", getFilesDir() + "/");
	}

	/**
	 * Every preference defaults to true, so with nothing saved all 19 field types are requested;
	 * turning off only "Email" leaves 15. Entries keep the order of the checks, not numeric order.
	 */
	void putBizcardFilteringParameters(OcrEngineInitParam param) {

		List<Integer> fields = new ArrayList<Integer>();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// each enabled preference adds its business card field types
		if (prefs.getBoolean("Name", true)) {
			fields.add(Integer.valueOf(1));
			fields.add(Integer.valueOf(2));
		}
		if (prefs.getBoolean("MOBILE", true)) {
			fields.add(Integer.valueOf(6));
		}
		if (prefs.getBoolean("Phone", true)) {
			fields.add(Integer.valueOf(7));
			fields.add(Integer.valueOf(9));
			fields.add(Integer.valueOf(12));
		}
		if (prefs.getBoolean("Company", true)) {
			fields.add(Integer.valueOf(3));
		}
		if (prefs.getBoolean("FAX", true)) {
			fields.add(Integer.valueOf(8));
			fields.add(Integer.valueOf(10));
		}
		if (prefs.getBoolean("Email", true)) {
			fields.add(Integer.valueOf(13));
			fields.add(Integer.valueOf(15));
			fields.add(Integer.valueOf(14));
			fields.add(Integer.valueOf(16));
		}
		if (prefs.getBoolean("Address", true)) {
			fields.add(Integer.valueOf(18));
			fields.add(Integer.valueOf(17));
			fields.add(Integer.valueOf(19));
		}
		if (prefs.getBoolean("JobTitle", true)) {
			fields.add(Integer.valueOf(5));
		}
		if (prefs.getBoolean("Department", true)) {
			fields.add(Integer.valueOf(4));
		}
		if (prefs.getBoolean("URL", true)) {
			fields.add(Integer.valueOf(20));
		}

		// Passed as a List<Integer>, unlike the int[] used for "language".
		param.setParameter("recog_biz_fields", fields);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The key returned here ties the start time to the duration printed after setup.
		int key = Logger.setWorkStart();
		loadExtraDatas();
		initializeControls();
		Logger.printWorkDuration(key, getClass().getName() + " onCreate() ");
	}

	@Override
	protected void onPause() {
		// Leaving the screen by any route asks the engine to cancel.
		stopRecognition();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The view is cleared before the bitmaps are recycled so it never draws a recycled bitmap.
		mImgView.setImageBitmap(null); //CLEAR IMAGEVIEW

		if ((mPreviewImg != null) && (!mPreviewImg.isRecycled())) {
			mPreviewImg.recycle();
			mPreviewImg = null;
		}

		if ((mRecogImg != null) && (!mRecogImg.isRecycled())) {
			mRecogImg.recycle();
			mRecogImg = null;
		}
		System.gc();

		super.onDestroy();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Sent as a message rather than called directly, so display and recognition start after
		// the attach callback returns.
		displayAndRecognitionHandler.sendEmptyMessage(0);
	}

	public void onClick(View v) {
		// Only the cancel button registers this listener.
		if (v.getId() == mCancelBtn.getId()) {
			stopRecognition();
		}	
	}

	@Override
	public void onBackPressed() {
		// super is not called, so back does not close the screen; it only requests cancel and
		// leaves finishing to postActionHandler.
		stopRecognition();
	}
}
