/*
 * Batch-recognizes card images found in the images folder and stores each result in the gallery
 * database, skipping files whose names do not match the expected pattern or whose path is already
 * stored. onCreate builds the screen, starts the OCR engine, loads the stored image paths, lists
 * the folder and posts the first NEXT message. Each NEXT message on mHandler picks the next
 * acceptable file and runs the engine on it. The engine reports back through mRecogObserver, whose
 * delayed runnable saves the card and posts NEXT again or FINISH_ALL. fileIndex, isLastIndex,
 * finishcode and recognizeCount carry the progress shared by these steps, and the cancel button
 * and back key end the loop through the CANCEL message.
 */
package com.cylazo.mobireader;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylazo.mobireader.engine.IOcrEngine;
import com.cylazo.mobireader.engine.OcrEngineHolder;
import com.cylazo.mobireader.engine.OcrEngineInitParam;
import com.cylazo.mobireader.engine.OcrEngineObserver;
import com.cylazo.mobireader.engine.recogdata.Bizcard;
import com.cylazo.mobireader.engine.recogdata.BizcardField;
import com.cylazo.mobireader.engine.recogdata.GrayRawImage;
import com.cylazo.mobireader.engine.recogdata.OcrResult;
import com.cylazo.mobireader.gallerydatahandler.GalleryDataHandler;
import com.cylazo.mobireader.gallerydatahandler.GalleryDataOperation;
import com.cylazo.mobireader.pro.R;
import com.cylazo.mobireader.util.MobiUtil;
import com.cylazo.mobireader.util.SafetyBitmapFactory;
import com.cylazo.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class migration extends Activity implements View.OnClickListener{

	protected IOcrEngine mOcrEngine;

	protected Bitmap mRecogImg;
	public static final int FINISHED = 2;
	public int finishcode = 0;
	public int recognizeCount = 0;
	public static final int CANCELED = 1;

	private String ImgPath = null;
	private final String baseImagPath = Interfaces.mobiImagesFolder + "/";
	private ArrayList<String> fileList = null;
	private ArrayList<String> imgPathFromDB = null;	
	private List<OcrResult> bizList = null;
	/**
	 * Static, so it outlives one instance; onCreate resets it to 0 before the first NEXT message
	 * is sent.
	 */
	private static int fileIndex = 0;
	private int totalImageCount = 0;	
	private Activity mActivity = null;	

	private OcrEngineInitParam ocrEngineParam = null;
	private TextView progressText = null;
	/**
	 * Once set, NEXT messages stop starting recognitions, even if one more is already queued.
	 */
	private boolean isLastIndex = false;

	public static final int MIGRATE_RECOGNIZE_FINISH_ALL = 1;

	protected Button mCancelBtn;
	protected ProgressBar mProgressBar;

	public static final int MIGRATE_RECOGNIZE_NEXT = 0;
	public static final int MIGRATE_RECOGNIZE_CANCEL = 2;


	/**
	 * Counts a string as a number when Double.parseDouble accepts it, so decimal text such as
	 * "1.5" passes as well as plain digits.
	 */
	public boolean isNumberic(String str)  
	{  
		boolean result = false;
		try  
		{  
			Double.parseDouble(str);  			
			result = true;
		}  
		catch(NumberFormatException e)  {
			result = false;
		}
		return  result;    
	}

	/**
	 * Checks name shape, then the database. For "B12345_x123.jpg", characters 1 to 5 give "12345"
	 * and characters 8 to 10 give "123", so only the database check remains. imgPathFromDB must
	 * already be filled, which onCreate does first.
	 */
	public boolean checkValidFilename(String fileName)
	{
		return fileName.length() >= 11 && fileName.charAt(0) == 'B' && isNumberic(fileName.substring(1,6)) && isNumberic(fileName.substring(8,11)) && !isExistPathOnDB(fileName);           
	}

	/**
	 * Cancelling goes through mHandler, so it is handled in order with any queued NEXT message.
	 */
	public void onClick(View v) {
		if(v.getId() == mCancelBtn.getId())
			mHandler.sendEmptyMessage(MIGRATE_RECOGNIZE_CANCEL);

	}

	@Override
	public void onBackPressed() {
		mHandler.sendEmptyMessage(MIGRATE_RECOGNIZE_CANCEL);
	}

	/***************************************************************
	 * Initialization 
	 ***************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Loads the stored paths before listing the folder, because checkValidFilename compares
		// each file name against them.
		super.onCreate(savedInstanceState);

		initializeControls();

		// Refresh gallery index list
		getFilePathFromHolderDB(getApplicationContext());

		fileIndex = 0;

		try
		{
			if(fileList != null)
				fileList.clear();
			
			fileList = MobiUtil.getFileList(new File(baseImagPath));
			
			if(fileList == null)
			{
				MobiUtil.simpleToast(getApplicationContext(), R.string.migration_file_not_exist );
				finish();
			}

			// The progress bar spans every listed file, including files that are skipped later, so
			// the count shown is a file position and not a number of recognitions.
			totalImageCount = fileList.size();

			mProgressBar.setProgress(0 );
			mProgressBar.setMax(totalImageCount);		
			mProgressBar.setProgress(fileIndex+1);
			// Shows a 1-based position; with fileIndex 2 of 5 files the text reads "3/5".
			progressText.setText((fileIndex+1)+"/"+totalImageCount);
			mActivity = this;

			if(totalImageCount>0)
				mHandler.sendEmptyMessage(MIGRATE_RECOGNIZE_NEXT );
			else
				mHandler.sendEmptyMessage(MIGRATE_RECOGNIZE_FINISH_ALL );			

		}catch(Exception e)
		{ 
			e.printStackTrace();  
		}
	}

	@Override
	protected void onPause() {
		// Only raises the engine's cancel flag; the activity itself is not finished here.
		stopRecognition();
		super.onPause();
	}                  

	protected void stopRecognition()
	{
		if (mOcrEngine != null) {
			mOcrEngine.setCancel(true);
		}
	}

	@Override
	protected void onDestroy() {
		if(mRecogImg != null)
		{
			if(!mRecogImg.isRecycled()) {
				mRecogImg.recycle();
				mRecogImg = null;
			}
		}
		fileList = null;
		imgPathFromDB = null;

		System.gc();

		super.onDestroy();
	}
	protected Thread mThread = null;

	/***************************************************************
	 * Initialization 
	 ***************************************************************/
	protected void initializeControls() 
	{
		// Android requires window features to be requested before setContentView, so this call
		// must stay first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_menu_migration_recognition);
		setTitle(R.string.migrate_dlg_selection);

		mCancelBtn = (Button)findViewById(R.id.mig_cancel);		
		mProgressBar = (ProgressBar)findViewById(R.id.migrate_progress_bar);
		progressText = (TextView)findViewById(R.id.migrate_progress_text);

		mCancelBtn.setOnClickListener(this);
		
		// Records that the migration screen has been shown.
		MainMenu_Pro.setPassedMigrateActivity(true);

		initEngine();
	}

	/**
	 * Runs every step on the thread that created the activity: choosing the next file, finishing,
	 * and cancelling.
	 */
	Handler mHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg) {			
			switch(msg.what)
			{

			case MIGRATE_RECOGNIZE_NEXT:

				if(fileList == null)
				{
					MobiUtil.simpleToast(getApplicationContext(), R.string.migration_file_not_exist );
					finish();
					break;
				}

				// The end of the list is reached here when the previous file was the last one.
				if(fileIndex>=fileList.size()) {
					mHandler.sendEmptyMessage(MIGRATE_RECOGNIZE_FINISH_ALL);
					isLastIndex = true;						
					break;
				}

				if(!isLastIndex)
				{
					ImgPath="";


					// Skip files that are not card images or are already in the gallery
					while(!checkValidFilename(fileList.get(fileIndex)) )
					{			
						fileIndex++;																

						if(fileIndex >= fileList.size()) {
							mHandler.sendEmptyMessage(MIGRATE_RECOGNIZE_FINISH_ALL);
							isLastIndex = true;		
							break;
						}
					}

					if(!isLastIndex)
					{
						ImgPath = baseImagPath +fileList.get(fileIndex);
						mProgressBar.setProgress(fileIndex+1 );
						progressText.setText((fileIndex+1)+"/"+totalImageCount);				
						// Clears the previous card's result so getResult cannot return it for this
						// file.
						mOcrEngine.clearResult();

						performRecognition();
					}
				}
				break;

			case MIGRATE_RECOGNIZE_FINISH_ALL:


				// recognizeCount counts only the cards that were actually inserted, not every file
				// visited.
				String finalMessage = recognizeCount + " " + getString(R.string.c_err_save_success_migration);
				MobiUtil.simpleToast(getApplicationContext(), finalMessage);

				// The engine is released and the reference cleared here, so no NEXT step may run
				// after this one.
				mOcrEngine.finalizeEngine();
				mOcrEngine = null;

				mProgressBar.setProgress(totalImageCount);
				MenuHelper.returnToMainMenu(mActivity);
				mActivity.finish();
				break;

			case MIGRATE_RECOGNIZE_CANCEL:
				MobiUtil.simpleToast(getApplicationContext(), R.string.c_err_recognition_canceled);
				// Setting CANCELED stops rPostRecognition from posting another NEXT message when a
				// recognition that is still pending completes.
				finishcode = CANCELED;

				mProgressBar.setProgress(totalImageCount);
				MenuHelper.returnToMainMenu(mActivity);
				mActivity.finish();
				break;

			}


		};
	};

	/*
	 * Recognition
	 */

	protected int initEngine()
	{
		// The build region chooses the engine; its parameters are then built for the same region
		// and passed to initializeEngine.
		if( BuildInfo.isRegion(BuildInfo.WESTERN) ) {	// western
			mOcrEngine = OcrEngineHolder.instance(OcrEngineHolder.TYPE_ENGINE_EUR);
		} else if( BuildInfo.isRegion(BuildInfo.KOR) ) {	// korean
			mOcrEngine = OcrEngineHolder.instance(OcrEngineHolder.TYPE_ENGINE_KOR);
		} else if( BuildInfo.isRegion(BuildInfo.CHN) ) {	// chinese
			mOcrEngine = OcrEngineHolder.instance(OcrEngineHolder.TYPE_ENGINE_CHN);
		} else if( BuildInfo.isRegion(BuildInfo.JPN) ) {	// japanese
			mOcrEngine = OcrEngineHolder.instance(OcrEngineHolder.TYPE_ENGINE_JPN);

		}

		ocrEngineParam = constructParameterSet();

		mOcrEngine.initializeEngine(getApplicationContext(), ocrEngineParam);		

		return 0;
	}

	protected int performRecognition() {	
		try {

			// A decode failure that leaves no gray image throws IllegalArgumentException, which is
			// caught below and moves on to the next file.
			mRecogImg = SafetyBitmapFactory.decodeFile(ImgPath);
			GrayRawImage grayImg = MobiUtil.BitmapToGrayRaw(mRecogImg, null);
			if (grayImg == null)
				throw new IllegalArgumentException();

			// Recognition
			mOcrEngine.recognize(grayImg);

			// The bitmap is recycled once recognize returns, since only the gray copy was handed
			// to the engine.
			if (mRecogImg != null) {
				mRecogImg.recycle();
				mRecogImg = null;
			}
			if( grayImg != null )
			{
				grayImg = null;
				System.gc();
			}

		} catch (IllegalArgumentException e) {
			Logger.e("Invalid argument is passed to OCR engine.");
			// Returns early after skipping this file and moving on to the next one.
			fileIndex++;
			mHandler.sendEmptyMessage(MIGRATE_RECOGNIZE_NEXT);
			return IOcrEngine.ERR_PARAM_INVALID;
		}
		catch(NullPointerException e1)
		{
			// This path posts NEXT and then falls through to the fileIndex increment below.
			e1.printStackTrace();
			mHandler.sendEmptyMessage(MIGRATE_RECOGNIZE_NEXT);
		}
		// On success the index moves on here, but the next file is requested only from the
		// observer callback, which compares fileIndex with totalImageCount.
		fileIndex++;
		return IOcrEngine.ERR_NONE;   
	}

	private OcrResult recogResult = null;

	/**
	 * Region settings are applied first, then the settings shared by every region, so a key set in
	 * both places ends with the shared value.
	 */
	protected OcrEngineInitParam constructParameterSet() {
		OcrEngineInitParam param = new OcrEngineInitParam();

		if( BuildInfo.isRegion(BuildInfo.KOR) ) {
			putKoreanEngineParameters(param);
		} else if( BuildInfo.isRegion(BuildInfo.WESTERN) ) {
			putWesternEngineParameters(param);
		} else if( BuildInfo.isRegion(BuildInfo.CHN) ) {
			putChineseEngineParameters(param);
		} else if( BuildInfo.isRegion(BuildInfo.JPN) ) {
			putJapaneseEngineParameters(param);
		}
		param.setParameter("recognize_mode", 0);

		// register interface
		param.setParameter("observer", mRecogObserver);

		putBizcardFilteringParameters(param);

		return param;
	}

	void putKoreanEngineParameters(OcrEngineInitParam param) {
		Set<Integer> langSet = new TreeSet<Integer>();
		langSet.add(15);	// english
		langSet.add(68);	// korean
		// The TreeSet returns its codes in ascending order, so here the array is [15, 68]; each
		// element is unboxed into the int array.
		Object[] array = langSet.toArray();
		int[] langArray = new int[langSet.size()];
		for (int i = 0; i < array.length; i++)
			langArray[i] = (Integer) array[i];
		param.setParameter("language", langArray);
		param.setParameter("mmf_dir_path", Interfaces.mobiTmpFolder.getAbsolutePath());
	}

	void putWesternEngineParameters(OcrEngineInitParam param)
	{
		SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(this);
		// Both Chinese keys map to 66; the TreeSet keeps one copy, so ticking both gives one
		// language code.
		HashMap<String, Integer> langMap = new HashMap<String, Integer>();

		langMap.put("rec_lang_eng",			15);
		langMap.put("rec_lang_fra",			19);
		langMap.put("rec_lang_deu",			20);
		langMap.put("rec_lang_ita",			28);
		langMap.put("rec_lang_rus",			49);
		langMap.put("rec_lang_esp",			54);
		langMap.put("rec_lang_chn_trd",		66);
		langMap.put("rec_lang_chn_smp",		66);
		langMap.put("rec_lang_jpn",			67);
		langMap.put("rec_lang_kor",			68);

		Set<Integer> langSet = new TreeSet<Integer>();

		// Only ticked languages are added; ticking English and Korean gives [15, 68].
		for (String key : RecLangPreferences.sRecLanguages) {
			if (sf.getBoolean(key, false)) {
				langSet.add(langMap.get(key));
			}
		}

		// Fall back to english when no language is selected
		if(langSet.size() == 0)
			langSet.add(15);

		Object[] array = langSet.toArray();
		int[] langArray = new int[langSet.size()];
		for (int i = 0; i < array.length; i++)
			langArray[i] = (Integer) array[i];
		param.setParameter("language", langArray);	
		param.setParameter("mmf_dir_path", Interfaces.mobiTmpFolder.getAbsolutePath());		
	}

	void putJapaneseEngineParameters(OcrEngineInitParam param) {
		// Copies the engine's database files from assets into the app files folder. db_file_path
		// passes that folder with a trailing slash.
		MobiUtil.CopyAssetsToFiles(this, "hweng20.db.mpg", "hweng20.db");
		MobiUtil.CopyAssetsToFiles(this, "ocr60j.db.mpg", "ocr60j.db");
		MobiUtil.CopyAssetsToFiles(this, "HWJBizCard.db.mpg", "HWJBizCard.db");

		param.setParameter("db_file_path", getFilesDir()+"/");		
	}

	void putChineseEngineParameters(OcrEngineInitParam param) {
		// Same copy as the Japanese setup, but the last database file is different.
		MobiUtil.CopyAssetsToFiles(this, "hweng20.db.mpg", "hweng20.db");
		MobiUtil.CopyAssetsToFiles(this, "ocr60j.db.mpg", "ocr60j.db");
		MobiUtil.CopyAssetsToFiles(this, "cardreader.db.mpg", "cardreader.db");

		param.setParameter("db_file_path", getFilesDir()+"/");		
	}

	void putBizcardFilteringParameters(OcrEngineInitParam param) {
		// Each preference defaults to true, so with nothing stored every code is added, in the
		// order of these checks rather than sorted.
		List<Integer> fields = new ArrayList<Integer>();
		SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(this);

		if(sf.getBoolean("Name", true))	{
			fields.add(1);
			fields.add(2);
		}
		if(sf.getBoolean("MOBILE", true)) {
			fields.add(6);
		}
		if(sf.getBoolean("Phone", true)) {
			fields.add(7);
			fields.add(9);
			fields.add(12);
		}
		if(sf.getBoolean("Company", true)) {
			fields.add(3);
		}
		if(sf.getBoolean("FAX", true)) {
			fields.add(8);
			fields.add(10);
		}
		if(sf.getBoolean("Email", true)) {
			fields.add(13);
			fields.add(15);
			fields.add(14);
			fields.add(16);
		}

		if(sf.getBoolean("Address", true)) {
			fields.add(18);
			fields.add(17);
			fields.add(19);
		}
		if(sf.getBoolean("JobTitle", true)) {
			fields.add(5);
		}
		if(sf.getBoolean("Department", true)) {
			fields.add(4);
		}
		if(sf.getBoolean("URL", true)) {
			fields.add(20);
		}
		param.setParameter("recog_biz_fields", fields);
	}

	OcrEngineObserver mRecogObserver = new OcrEngineObserver() {
		// Created together with the activity, so the delayed runnable runs on the same thread as
		// mHandler.
		Handler handler = new Handler();

		public void onProgress(int progress) {
		}

		Runnable rPostRecognition = new Runnable() {
			public void run() {
				switch (errorCode) {
				case IOcrEngine.ERR_NONE:
					if(finishcode == CANCELED)
					{
						try {
							finalize();
						} catch (Throwable e) {
							e.printStackTrace();
						}

						finish();
						break;
					}

					// The result is fetched here and not in recognizeFinish, so the gallery insert
					// happens on the handler thread.
					recogResult = mOcrEngine.getResult();	

					// A missing result, or one with no typed fields, only shows a toast; the code
					// at the bottom still moves on to the next file.
					if (recogResult == null) {
						MobiUtil.simpleToast(getApplicationContext(), R.string.c_err_recognition_failed_no_text);
						break;
					}

					bizcard = (Bizcard) recogResult;

					int total_count = 0;	

					List<BizcardField> arr = ((Bizcard) recogResult).getAllFields();

					// Count fields with a known type (40 is undefined)
					for (BizcardField field : arr) {
						if (40 != field.getFieldType())
							total_count++;
					}

					if (total_count == 0) {
						MobiUtil.simpleToast(getApplicationContext(), R.string.c_err_recognition_failed_no_text);
						break;
					}

					bizcard = (Bizcard) recogResult;

					// When the combined name is empty, name parts 1 and 2 are set to empty strings
					// before saving.
					if (bizcard.getCompositeName().length() == 0) {
						bizcard.setName("", 1);
						bizcard.setName("", 2);
					}

					// ImgPath has the same base-folder-plus-name form that isExistPathOnDB
					// compares, so a later run will skip this file.
					bizcard.addBizcardImagePath(ImgPath);

					GalleryDataHandler galleryHandler = new GalleryDataHandler(getApplicationContext());
					galleryHandler.open();
					GalleryDataOperation op = galleryHandler.getDataOperator(0);
					op.insertData(bizcard);
					galleryHandler.close();

					recognizeCount++;

					// Clears the field list in place after the insert.
					arr.clear();
					arr = null;

					bizcard = null;
					recogResult = null;

					System.gc();


					break;

				default: ;
				break;
				}

				// Reached for every result code that is not a cancel. Codes other than ERR_NONE
				// save nothing but still advance the loop.
				if(finishcode != CANCELED)
				{
					if(fileIndex < totalImageCount)
					{
						mHandler.sendEmptyMessage(MIGRATE_RECOGNIZE_NEXT);
					}
					else
						mHandler.sendEmptyMessage(MIGRATE_RECOGNIZE_FINISH_ALL);
				}
			}
		};

		public void recognizeFinish(int resultCode) {
			errorCode = resultCode; 
			// Stores the code in errorCode, which the runnable reads when it runs 100 ms later.
			handler.postDelayed(rPostRecognition, 100);			
		}

		// Member
		private int errorCode;
	};

	private Bizcard bizcard = null;

	/**
	 * Builds imgPathFromDB from the first image path of each stored card, using the same data
	 * operator, 0, that the insert uses.
	 */
	void getFilePathFromHolderDB(Context context)
	{
		if(bizList != null) {
			bizList.clear(); 
			bizList = null;
			System.gc();	
		}


		if(imgPathFromDB != null)
			imgPathFromDB.clear();

		imgPathFromDB = new ArrayList<String>();		

		GalleryDataHandler galleryHandler =  new GalleryDataHandler(context);
		galleryHandler.open();
		GalleryDataOperation op = galleryHandler.getDataOperator(0);
		bizList = op.getAllDatas();
		galleryHandler.close();
		int index=0;

		int totalCount = bizList.size();

		for(index = 0;index<totalCount;index++)
		{
			imgPathFromDB.add(((Bizcard)bizList.get(index)).getBizcardImagePath().get(0));
		}		
	}

	/**
	 * Compares base folder plus name with each stored path in turn, so each check takes time in
	 * proportion to the number of stored cards.
	 */
	private boolean isExistPathOnDB(String compareName )
	{
		int totalCount = imgPathFromDB.size();

		String tempName = "";
		for(int index = 0;index<totalCount;index++)
		{
			tempName = imgPathFromDB.get(index).toString();
			if( (baseImagPath + compareName ).equals(tempName) )
				return true;								
		}
		return false;
	}
}
