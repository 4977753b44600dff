/*
 * Shows the saved business cards or documents as a 3D cover flow, with buttons to call, message,
 * edit or send, sort and delete the item at the front. onResume clears the shared
 * OcrResultContainer and runs databaseLoad on a worker thread. Its finish message brings mHandler
 * back on the UI thread to add panels, sort by the stored criterion, rebuild the path list and
 * ImageLoadFacade, and show the world. The facade delivers bitmaps through imageLoaded into the
 * models via mImageProvider. Each holder shift calls onModelChanged, which moves the facade
 * window, updates the static front index and posts a text update. Turning the device out of
 * landscape hands over to GalleryListActivity.
 */
package com.cylazo.mobireader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylazo.gdocs.util.GDocsDefaultUploadObserver;
import com.cylazo.gdocs.util.GDocsUtils;
import com.cylazo.imageviewer.ImageLoadFacade;
import com.cylazo.imageviewer.ImageLoader;
import com.cylazo.imageviewer.ImageLoaderFactory;
import com.cylazo.mobireader.contacts.ContactEditorActivity;
import com.cylazo.mobireader.contacts.ContactStringHolder;
import com.cylazo.mobireader.engine.recogdata.Bizcard;
import com.cylazo.mobireader.engine.recogdata.BizcardComparator;
import com.cylazo.mobireader.engine.recogdata.BizcardField;
import com.cylazo.mobireader.engine.recogdata.Document;
import com.cylazo.mobireader.engine.recogdata.DocumentComparator;
import com.cylazo.mobireader.engine.recogdata.OcrResult;
import com.cylazo.mobireader.engine.recogdata.OcrResultContainer;
import com.cylazo.mobireader.gallerydatahandler.GalleryDataHandler;
import com.cylazo.mobireader.gallerydatahandler.GalleryDataOperation;
import com.cylazo.mobireader.pro.R;
import com.cylazo.mobireader.util.MobiUtil;
import com.cylazo.util.Logger;
import com.nemustech.tiffany.world.TFCoverFlow;
import com.nemustech.tiffany.world.TFHolder;
import com.nemustech.tiffany.world.TFModel;
import com.nemustech.tiffany.world.TFObject;
import com.nemustech.tiffany.world.TFPanel;
import com.nemustech.tiffany.world.TFSimpleHolder;
import com.nemustech.tiffany.world.TFWorld;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class GalleryCoverFlowActivity extends Activity implements 
ImageLoadFacade.ImageLoadDelegate, ImageLoadFacade.ImageLoadObserver, View.OnClickListener, Interfaces
{
	/**
	 * mWorld is the 3D scene and mHolder the cover-flow layout attached to it in onCreate.
	 * mTFPanel keeps only the most recently created panel, and onDestroy releases that panel's
	 * images.
	 */
	TFWorld mWorld;
	TFSimpleHolder mHolder;
	TFPanel mTFPanel;

	/**
	 * Caps the number of panels: the finish handler adds panels only while the holder has fewer
	 * slots than this, and never more than this many in one pass.
	 */
	private static final int MODEL_COUNT = 5;
	/**
	 * Id of the message databaseLoad sends once items are in the container. It shares the
	 * handler's switch with the two text ids, so it must differ from 0 and 1.
	 */
	private static final int HANDLE_DB_LOAD_FINISH = 2;

	public static final int BIZCARD_WIDTH = 450;
	public static final int BIZCARD_HEIGHT = 252;
	public static final int DOCUMENT_WIDTH = 480;
	public static final int DOCUMENT_HEIGHT = 360;
	
	/**
	 * Intent extra keys; EXTRA_MODE is read in onCreate and also passed on to GalleryListActivity.
	 */
	public static final String EXTRA_CALLER = "caller class";
	public static final String EXTRA_MODE = "mode";
	public static final String EXTRA_SELECT_ITEMS_PATH = "items_path";	
	public static final String EXTRA_SELECTED_NUM = "selected numbers";
	
	/**
	 * The mode comes from EXTRA_MODE and defaults to bizcard; most branches treat any value other
	 * than MODE_BIZCARD as document mode.
	 */
	public static final int MODE_BIZCARD = 0;
	public static final int MODE_DOCUMENT = 1;
	/**
	 * Matched in onActivityResult to recognise the return from ContactEditorActivity.
	 */
	public static final int REQUEST_CODE_EDIT_BIZCARD = 0;
	/**
	 * onCreate resets the static front index to this value on every new instance.
	 */
	public static final int DEFAULT_SELECTED_NUM = 0;	
	
	//Message handler
	private static final int MSG_BIZCARD_TEXT_CHANGED = 0;
	private static final int MSG_DOCUMENT_TEXT_CHANGED = 1;
	
	//Dialogs
	private static final int DIALOG_CALLING_LIST = 1;
	/**
	 * Ids handled by onCreateDialog. The calling and mailing dialogs are removed after each use so
	 * they are rebuilt from the current front item.
	 */
	private static final int DIALOG_MAILING_LIST = 2;
	private static final int DIALOG_TRANSFER_LIST_DOC = 3;
	private static final int DIALOG_TRANSFER_LIST_PDF = 4;
	private static final int DIALOG_DELETE_BIZCARD = 5;
	private static final int DIALOG_DELETE_DOCUMENT = 6;
	private static final int DIALOG_SORT = 7;
	
	/**
	 * Stored in preferences and switched on in sortList; 1 and 2 apply to bizcards, 3 and 4 to
	 * documents.
	 */
	public static final int ORDER_BY_NAME = 1;
	public static final int ORDER_BY_COMPANY = 2;
	public static final int ORDER_BY_DATE = 3;
	public static final int ORDER_BY_FILETYPE = 4;
	
    //Shared Preference
	private SharedPreferences mPreferences;
    /**
     * Separate keys keep one order per mode; the defaults are by name for bizcards and by date for
     * documents.
     */
    private static final String KEY_BIZ_ORDER_CRITERIA      = "bizcard_order_criteria";
    private static final String KEY_DOC_ORDER_CRITERIA      = "document_order_criteria";
	
    /**
     * Passed to ImageLoadFacade as its thumbnail and full-image cache sizes.
     */
    public static final int FACADE_THUMBNAIL_CACHE_SIZE = 5;
    public static final int FACADE_FULLIMAGE_CACHE_SIZE = 5;
    
	/**
	 * Position in mOcrResults of the item at the head of the cover flow. It is static, so it
	 * outlives an instance until onCreate resets it, and the static getFrontItem reads it.
	 */
	private static int mFrontItemIndex;
	/**
	 * While set, image callbacks do nothing and the finish handler skips head positioning, sorting
	 * and the front-item refresh. onCreate clears it; setImgLoadInterrupt and leaving for the list
	 * view set it.
	 */
	public static boolean isImgLoadInterrupted = false;
	
	/**
	 * One path per result, in container order, so facade index i always means item i of
	 * mOcrResults.
	 */
	private LinkedList<String> mImageList = new LinkedList<String>();
	
	protected ImageLoader mThumbnailLoader, mFullImageLoader;
	private ImageLoadFacade mImgFacade;

	/**
	 * Singleton container filled by databaseLoad and reordered, shrunk and read by index
	 * throughout this class.
	 */
	private static OcrResultContainer mOcrResults = OcrResultContainer.instance();

	private int mMode;
	private Object mFrontItem;
	private int mTransferActionList;
	private ArrayAdapter<String> mCallList = null;
	private ArrayAdapter<String> mMessageList = null;
	private String mSelectCallingNumber;
	
	/**
	 * Starts true so the first onResume loads data. The finish handler clears it, and any
	 * RESULT_OK activity result sets it again so the next resume reloads.
	 */
	boolean mDbChanged = true;
	
	// Biz name info
	private String mName;
	private String mCompany;
	private String mDate;
	private String mPhone;
	private String mFirstString;
	private String mImagePath;
	private String mPDFFilePath;
	
	/**
	 * Built during construction on the main thread, so handleMessage runs there; the worker thread
	 * and the content setters reach the views only through it.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case MSG_BIZCARD_TEXT_CHANGED:
				TextView txtvContact = (TextView)findViewById(R.id.gallery_coverflow_text_first_line);
				txtvContact.setText(mName);
				TextView txtvName = (TextView)findViewById(R.id.gallery_coverflow_text_second_line);
				// With no company and no phone, the second line shows just ", ".
				txtvName.setText(mCompany + ", " + mPhone);
				break;
			case MSG_DOCUMENT_TEXT_CHANGED:
				// msg.obj carries the Boolean isPdf from setDocumentContent; the PDF icon is
				// visible only for PDFs.
				boolean IsPDF = (Boolean)msg.obj;
				ImageView imageviewPdf = (ImageView)findViewById(R.id.gallery_coverflow_pdf_icon);
				imageviewPdf.setVisibility(IsPDF ? View.VISIBLE:View.INVISIBLE);
				TextView txtvDate = (TextView)findViewById(R.id.gallery_coverflow_text_first_line);
				txtvDate.setText(mDate);

				TextView txtvFirstText = (TextView)findViewById(R.id.gallery_coverflow_text_second_line);
				txtvFirstText.setText(mFirstString);
				break;
			case HANDLE_DB_LOAD_FINISH:
				if(mHolder != null)
				{
					final boolean bResetHead;
					
	    			// Panels are added only while slots are short, so later reloads reuse the
	    			// existing panels.
	    			if(mHolder.getSlotCount() < MODEL_COUNT)
					{
	    				mHolder.refreshHolder();
						// Twice the item count, capped at MODEL_COUNT. Example: 2 items and no
						// slots give itemCount 4 and four new panels; 10 items are capped to 5.
						int itemCount = provideItemCount() * 2; 
						if (itemCount > MODEL_COUNT)
							itemCount = MODEL_COUNT;
						int itemRemain = itemCount - mHolder.getSlotCount();   
						if (itemRemain > MODEL_COUNT)
							itemRemain = MODEL_COUNT;
						
						if (MODE_BIZCARD == mMode) {
							// Bizcard panels are 1.5 by 0.84 and document panels 1.2 by 0.9. These
							// ratios match 450 by 252 (about 1.79) and 480 by 360 (1.33).
							for (int i = 0; i < itemRemain; i++) {
								mTFPanel = new TFPanel(mHolder, 1.5f, 0.84f);
						        mTFPanel.setBeautyReflection(true);
							}
						} else {
							for (int i = 0; i < itemRemain; i++) {
								mTFPanel = new TFPanel(mHolder, 1.2f, 0.9f);
						        mTFPanel.setBeautyReflection(true);
							}
						}

	    				// Pulls the head back by half the added panels, clamped at zero. Example:
	    				// head 0 with 4 panels added gives -2, which becomes 0.
	    				int changedHeadIndex = mHolder.getHeadSlotIndex() - itemRemain / 2;
						if(changedHeadIndex < 0)
							changedHeadIndex = 0;
						bResetHead = false;
						
						if(!isImgLoadInterrupted)
							mHolder.setHeadItemIndex(changedHeadIndex, bResetHead);
					}
					// sortList also rebuilds the image list and the facade, so when loading is
					// interrupted no facade is built here.
					if(mMode == MODE_BIZCARD && !isImgLoadInterrupted)
					{
						sortList(mPreferences.getInt(KEY_BIZ_ORDER_CRITERIA, ORDER_BY_NAME));
					}
					else if(mMode != MODE_BIZCARD && !isImgLoadInterrupted)
					{
						sortList(mPreferences.getInt(KEY_DOC_ORDER_CRITERIA, ORDER_BY_DATE));
					}
					
					// Cleared so the next onResume does not reload unless an activity returns
					// RESULT_OK first.
					mDbChanged = false;
					mHolder.refreshHolder();	

					// mFrontItemIndex keeps its previous value, so after sorting it points at
					// whatever item now sits at that position.
					if(!isImgLoadInterrupted)
						mFrontItem = (mMode == MODE_BIZCARD) ? (Bizcard)mOcrResults.get(mFrontItemIndex) : (Document)mOcrResults.get(mFrontItemIndex);

					displayNewItem();
					mWorld.show(findViewById(R.id.coverflow_view));
	    			// Closes the spinner that was shown before the worker thread started.
	    			dismissDialog(DIALOG_LOADING);
				}
				break;
			}
		}
	};
	
	/**
	 * Runs on a worker thread. Operator 0 reads bizcards and operator 1 reads documents. Results
	 * are appended to the container, so callers clear it first. When the query returns null, no
	 * finish message is sent, the holder is left as it was and the spinner is dismissed.
	 */
	private Runnable databaseLoad = new Runnable() {
		
		@Override
		public void run() 
		{	
			// items stays null for a mode other than 0 or 1, which leads to the dismiss-only path.
			List<OcrResult> items = null;
			if(MODE_BIZCARD == mMode)
			{	
				GalleryDataHandler dataHandler = new GalleryDataHandler(getApplicationContext());
				dataHandler.open();
				GalleryDataOperation dataOperator = dataHandler
													.getDataOperator(0);
				items = dataOperator.getAllDatas();		
				dataHandler.close();
			}
			else if(MODE_DOCUMENT == mMode)
			{	
				GalleryDataHandler dataHandler = new GalleryDataHandler(getApplicationContext());
				dataHandler.open();
				
				GalleryDataOperation dataOperator = dataHandler
					  								.getDataOperator(1);
				items = dataOperator.getAllDatas();
				dataHandler.close();
			}
			if(items != null)
			{
				// Filled from the worker thread; all view work is left to the handler message.
				OcrResultContainer.instance().addAll(items);
				mHandler.sendEmptyMessage(HANDLE_DB_LOAD_FINISH);
			}
			else
			{
				// Dialog calls must run on the UI thread, so the dismissal is posted there.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						dismissDialog(DIALOG_LOADING);
					}
				});
			}
		}
	};
	
    /**
     * The holder asks for the image of an item index. The facade's bitmap is used when it is
     * loaded, otherwise the wait drawable. A null model or an index at or past the item count is
     * ignored. With no facade, the model is only cleared.
     */
    protected TFHolder.ImageProvider mImageProvider = new TFHolder.ImageProvider()
	{
		@Override
		public void setImage(TFModel mModel, int index)
		{
			if(mModel == null || index >= getTotalImageCount())
			{
				return;
			}
			
			// Models are reused for different items, so their old images are dropped before slot 0
			// is set.
			mModel.deleteAllImageResource();
			if(mImgFacade != null)
			{
				ImageLoadFacade.ImageToken Img = mImgFacade.getImageAt(index);
				if(Img != null)
					mModel.setImageResource(0, Img.getImage());
				else
				{
					Logger.e("Image " + index + "is Null");
					mModel.setImageResource(0, getResources(), R.drawable.gallery_coverflow_wait_image);
				}
			}
		}
		
		@Override
		public void cancelImage(int index)
		{
		}
		
		@Override
		public int getTotalImageCount()
		{
			return provideItemCount();
		}
	};
	
	/**
	 * Called by the holder whenever the head moves.
	 */
	TFHolder.OnObjectShiftListener mOnModelChanged = new TFHolder.OnObjectShiftListener()
	{
		@Override
		public void onObjectShift(int type)
		{
			onModelChanged();
		}
	};
	
	
	/**
	 * Tapping the front model opens the item's viewer; tapping any other model scrolls it to the
	 * front. The work is posted to the UI thread because it starts activities and moves the
	 * holder.
	 */
	TFWorld.OnSelectListener mOnSelect = new TFWorld.OnSelectListener()
	{
		
		@Override
		public boolean onSelected(final TFModel selectedModel,int faceIndex)
		{
			Logger.d("onSelected()");
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					int mCurrentSelectedItem = selectedModel.getItemIndex();
					if(mFrontItemIndex == mCurrentSelectedItem)
					{
						onItemSelected(mCurrentSelectedItem);
					}
					else
					{
						mHolder.setHeadItemIndex(mCurrentSelectedItem, true);
					}
					
				}
			});
			return true;
		}
	};
	
	TFWorld.OnEffectFinishListener mOnEffectFinish = new TFWorld.OnEffectFinishListener()
	{
		@Override
		public void onEffectFinish(TFObject object)
		{

		}
	};
	
	/**
	 * Sensor orientation is restored after a dialog closes. setUnrotationable locks landscape
	 * while a dialog is up, so a turn to portrait cannot trigger the switch in
	 * onConfigurationChanged.
	 */
	private void setRotationable()
    {
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
    
    private void setUnrotationable()
    {
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
    }	
	
	/**
	 * Casts to Bizcard, so callers must be in bizcard mode with a loaded container.
	 */
	public static Bizcard getFrontItem()
	{
		return (Bizcard)mOcrResults.get(mFrontItemIndex);
	}
	
	/**
	 * Rebuilt in container order. Bizcards use their first image path. A document path not ending
	 * in ".jpg" is mapped to its jpg sibling, for example "/a/scan.pdf" becomes "/a/scan.jpg".
	 */
	void makeImageList()
	{
		String sImagePath;
		if(!mImageList.isEmpty())
			mImageList.clear();
			
		for(int i = 0; i < mOcrResults.size(); i++)
		{
			if(mMode == MODE_BIZCARD)
			{
				sImagePath = ((Bizcard)mOcrResults.get(i)).getBizcardImagePath().get(0);
				mImageList.add(sImagePath);
			}
			else
			{
				sImagePath = ((Document)mOcrResults.get(i)).getDocumentImagePath();
				boolean isPdf;
				if(sImagePath.endsWith(".jpg"))
					isPdf = false;
				else
					isPdf = true;
				mImageList.add(isPdf ? pdfToJpgPath(sImagePath):sImagePath);
				Logger.e("ImageList Add = " + (isPdf ? pdfToJpgPath(sImagePath):sImagePath));
			}
		}
	}
	
	/**
	 * Replaces the last three characters with "jpg", so the path must end in a three-letter
	 * extension.
	 */
	private static String pdfToJpgPath(String path)
	{
		return path.substring(0, path.length() - 3) + "jpg";
	}
	
	/**
	 * Stops the old facade's fetching and clears its caches, then builds a new one starting at the
	 * current front index. The full-image loader is created first because the facade calls back
	 * into loadFullImage.
	 */
	void makeImageFacade()
	{
		if(mImgFacade != null)
		{
			mImgFacade.stopFetch();
			mImgFacade.clearCaches();
		}
		preloadImageLoader();
		String[] imgs = new String[mImageList.size()];
		// LinkedList.toArray() without an argument returns Object[], so the elements are copied
		// into a String[].
		System.arraycopy(mImageList.toArray(), 0, imgs, 0, mImageList.size());
		mImgFacade = new ImageLoadFacade(this, this, imgs, FACADE_THUMBNAIL_CACHE_SIZE, FACADE_FULLIMAGE_CACHE_SIZE, mFrontItemIndex, false);
		mImgFacade.startFetch();
	}
	
	/**
	 * Stores the order, then reloads the whole container from the database; the finish handler
	 * sorts by the value just stored. commit() writes synchronously, so the value is in place
	 * before the handler reads it.
	 */
	public void changeListOrder(int order) {
		if (MODE_BIZCARD == mMode) {
			mPreferences.edit().putInt(KEY_BIZ_ORDER_CRITERIA, order).commit();
		}
		else {
			mPreferences.edit().putInt(KEY_DOC_ORDER_CRITERIA, order).commit();
		}
		
		showDialog(DIALOG_LOADING);
		OcrResultContainer.instance().clear();
		Thread dbLoadThread = new Thread(databaseLoad);
		dbLoadThread.start();
	}
	
	/**
	 * The world is paused while the container is reordered and the path list and facade are
	 * rebuilt, which keeps index i matching item i. An unknown order leaves the items as they are
	 * but still rebuilds the images.
	 */
	public void sortList(int order)
	{
		mWorld.pause();
		BizcardComparator bizcardComparator = new BizcardComparator();
		DocumentComparator documentComparator = new DocumentComparator();
		
		switch (order)
		{
			case ORDER_BY_NAME :
				BizcardComparator.setOrderCriteria(BizcardComparator.EOrderByLastName);
				Collections.sort(mOcrResults, bizcardComparator);
				break;
			case ORDER_BY_COMPANY :
				BizcardComparator.setOrderCriteria(BizcardComparator.EOrderByCompany);
				Collections.sort(mOcrResults, bizcardComparator);
				break;
			case ORDER_BY_DATE :
				DocumentComparator.setOrderCriteria(1);
				Collections.sort(mOcrResults, documentComparator);
				break;
			case ORDER_BY_FILETYPE :
				DocumentComparator.setOrderCriteria(2);
				Collections.sort(mOcrResults, documentComparator);
				break;
			default :
				break;
		}
		
		makeImageList();
		makeImageFacade();
		mWorld.resume();		
	}
	
	
	/**
	 * Takes the composite name, the first company field and the first phone field, using empty
	 * strings when absent. It then posts the view update to mHandler.
	 */
	private void setBizcardContent()
	{
		if (mFrontItem == null) return;
		
		Bizcard frontItemBizcard = (Bizcard)mFrontItem;
		
		mName = frontItemBizcard.getCompositeName();
		List<BizcardField> companyFields = frontItemBizcard.getFieldsByType(Bizcard.ETypeCompany);
		if(companyFields != null &&companyFields.size() > 0)
			mCompany = companyFields.get(0).getFieldText();
		else
			mCompany = "";
		
		// save the phone fields in the bizcard
		List<BizcardField> phoneList = frontItemBizcard.getFieldsBySection(Bizcard.ESectionPhoneInfo);	
		if(phoneList != null && phoneList.size() > 0)
			mPhone = phoneList.get(0).getFieldText();
		else
			mPhone = "";
		
		mImagePath = frontItemBizcard.getBizcardImagePath().get(0);
		
		Message msg = new Message();
		msg.what = MSG_BIZCARD_TEXT_CHANGED;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * The date pattern gives year.month.day, then the AM or PM marker, then 12-hour time;
	 * Locale.ENGLISH fixes the marker text.
	 */
	private void setDocumentContent()
	{
		if (mFrontItem == null) return;
		
		Document frontItemDocument = (Document)mFrontItem;

		mDate = frontItemDocument.getFormattedCreationDate
			("yyyy.MM.dd.aahh:mm", Locale.ENGLISH).toString();
		mImagePath = frontItemDocument.getDocumentImagePath();
		mPDFFilePath = null;
		
		boolean isPdf;
		// Any path not ending in ".jpg" is treated as a PDF.
		if(frontItemDocument.getDocumentImagePath().endsWith(".jpg")==true)
			isPdf = false;
		else
			isPdf = true;
		
		if(!isPdf)
			mFirstString = frontItemDocument.getTextOnly().trim().replaceAll("\n", " ");
		else
		{
			mFirstString = null;
			mPDFFilePath = mImagePath;
		}
		
		Message msg = new Message();
		msg.what = MSG_DOCUMENT_TEXT_CHANGED;
		msg.obj = isPdf;
		mHandler.sendMessage(msg);

	}

	/**
	 * Reads the head index and replaces a negative or too-large value with the last item. Example:
	 * head -1 with 3 items becomes 2. It moves the facade window to the new front and then
	 * refreshes the text for the new front item.
	 */
	void onModelChanged()
	{
		int mChangeTo = mHolder.getHeadItemIndex();		
		
		if(mChangeTo < 0 || mChangeTo >= mHolder.getItemCount())
			mChangeTo = mHolder.getItemCount() - 1;
		
		if (mImgFacade != null)
			mImgFacade.slideImageWindow(mChangeTo);
							
		mFrontItemIndex = mChangeTo;
		mFrontItem = (mMode == MODE_BIZCARD) ? 
					 (Bizcard)mOcrResults.get(mFrontItemIndex) : (Document)mOcrResults.get(mFrontItemIndex);
		
		if(mMode == MODE_BIZCARD)
		{		
			setBizcardContent();
		}
		else
		{
			setDocumentContent();
		}
	}
	
	/**
	 * Refreshes the text for the current mFrontItem without changing the index.
	 */
	void displayNewItem()
	{
		if (mMode == MODE_BIZCARD)
		{
			setBizcardContent();
		}
		else
		{
			setDocumentContent();
		}
	}
	
	/**
	 * Every full image the facade loads through this loader is limited to 200 by 200.
	 */
	private void preloadImageLoader()
	{
		mFullImageLoader = ImageLoaderFactory.getImageLoadMethod(ImageLoaderFactory.MethodType.LOCAL_FULLIMAGE, this);
		mFullImageLoader.imageSizeLimit().setMaximumLimit(new Point(200, 200));
	}
	
	/**
	 * Static so other screens can stop image work here before the activity is torn down.
	 */
	public static void setImgLoadInterrupt()
	{
		isImgLoadInterrupted = true;
	}
	
	/**
	 * The token key is an item index. The model currently showing that item is found and refilled
	 * through mImageProvider.
	 */
	@Override
	public void imageLoaded(ImageLoadFacade.ImageToken token)
	{
		if(!isImgLoadInterrupted)
		{
			if (mHolder != null && mHolder.getItemCount() >= 1)
					mImageProvider.setImage(mHolder.getModelInSlotByItemIndex(token.getKey())
				, token.getKey());
		}
		
	}
	
	/**
	 * Returns null while interrupted or before preloadImageLoader has run.
	 */
	@Override
	public Bitmap loadFullImage(Uri imageUri)
	{
		if(!isImgLoadInterrupted)
		{
			if(mFullImageLoader == null)
				return null;
			else
				return mFullImageLoader.loadImage(imageUri);
		}
		else
			return null;
	}
	
	@Override
	public Bitmap loadThumbnail(Uri imageUri)
	{
		if(isImgLoadInterrupted)
			return null;
		else
			return null;
	}
	
	/**
	 * Reads the mode; document mode hides call and message and relabels edit as send. Builds the
	 * world and a cover-flow holder with the image provider and shift listener. Data is not loaded
	 * here: onResume loads it because mDbChanged starts true.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.gallery_coverflow);
        
        isImgLoadInterrupted = false;
        
        /*---------------------- Initializing value ------------------*/        
        mMode = getIntent().getIntExtra(EXTRA_MODE, MODE_BIZCARD);
        if (mMode == MODE_DOCUMENT)
        {
	        Button callButton = (Button) findViewById(R.id.gallery_coverflow_btn_call);
	        callButton.setVisibility(View.INVISIBLE);
	        Button msgButton = (Button) findViewById(R.id.gallery_coverflow_btn_msg);
	        msgButton.setVisibility(View.INVISIBLE);
        }
        
        // Reset because the static field may still hold a previous instance's value.
        mFrontItemIndex = DEFAULT_SELECTED_NUM;
        
        mWorld = new TFWorld(1f, 1f, 10f);
        mWorld.setTouchedModelColorMasking(0.5f, 0.5f, 0.5f);
        mWorld.setSelectListener(mOnSelect);
        mWorld.setDefaultDelayImage(this, R.drawable.gallery_coverflow_wait_image);
		mWorld.setEffectFinishListener(mOnEffectFinish);
        
		mHolder = new TFCoverFlow(3f);
		mHolder.setTerminalHolder(true);
		mHolder.attachTo(mWorld);
		
        mHolder.setImageProvider(mImageProvider);
        mHolder.setDelayedSetItemMode(true);
        mHolder.setObjectShiftListener(mOnModelChanged);
        
        mHolder.locate(0f, -0.3f, 0f);
        mHolder.look(0f, 0f);
        
        // The reflecting floor is placed at the holder's location.
        mWorld.addReflectingFloor(mHolder.getLocation(1), 0.5f);
               
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        if(mMode != MODE_BIZCARD)
        {
        	Button tview = (Button)findViewById(R.id.gallery_coverflow_btn_edit);
        	tview.setText(R.string.c_bt_send);
        }	
                
        findViewById(R.id.gallery_coverflow_btn_call).setOnClickListener(this);
        findViewById(R.id.gallery_coverflow_btn_msg).setOnClickListener(this);
        findViewById(R.id.gallery_coverflow_btn_edit).setOnClickListener(this);
        findViewById(R.id.gallery_coverflow_btn_sort).setOnClickListener(this);
        findViewById(R.id.gallery_coverflow_btn_delete).setOnClickListener(this);
    }
	
    /**
     * Releases the world, holder, last panel, facade and path list before the superclass call.
     */
    @Override
	public void onDestroy()
	{    	    	
    	if(mWorld != null)
    	{
    	    mWorld.clearEventQueue();
    	    mWorld.clearFog();
			mWorld.deleteDefaultDelayImage();
			mWorld = null;
    	}
    	
    	if(mHolder != null)
    	{
        	mHolder.clearHolderBindings();
        	mHolder = null;
    	}
    	
    	if (mTFPanel != null)
    		mTFPanel.deleteAllImageResource();
    	    	
		mTFPanel = null;
						
        if (mFrontItem != null)
        	mFrontItem = null;
        
        if (mImgFacade != null)
        {
	        mImgFacade.stopFetch();
    	    mImgFacade.clearCaches();
        	mImgFacade = null;
        }
		
        if (mFullImageLoader != null)
            mFullImageLoader = null;

        if(mImageList != null)
        {
        	mImageList.clear();
        	mImageList = null;
        }
             
		System.gc();
		
        super.onDestroy();
	}
	    
    /**
     * Stops rendering and drops queued world events while the activity is not in front.
     */
    @Override
    protected void onPause()
    {
    	super.onPause();

    	if(mWorld != null)
    	{
    		mWorld.pause();
    		mWorld.clearEventQueue();
    		mWorld.clearFog();
    		System.gc();
    	}
    }
    
    @Override   
    protected void onResume()
    {
    	super.onResume();

    	// onCreate always builds mWorld, so it is present here.
    	if(mWorld.isPaused() == true)
    		mWorld.resume();
    
    	if(mDbChanged)
    	{
    		// The spinner is shown before the container is cleared and the worker starts.
    		showDialog(DIALOG_LOADING);
			OcrResultContainer.instance().clear(); // reload everything from the database
    		Thread dbLoadThread = new Thread(databaseLoad);
    		dbLoadThread.start();
    	}
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any successful result marks the data as changed. onActivityResult runs before onResume,
		// so that resume reloads.
		if (resultCode == RESULT_OK)
        {
			mDbChanged = true;
        }
		if (requestCode == REQUEST_CODE_EDIT_BIZCARD)
		{
			if (resultCode == RESULT_OK)
			{
				// Replaces the front item with the editor's edited object and redraws the text. It
				// removes the phone and mail dialogs so they rebuild from the new fields, and
				// passes RESULT_OK on to this activity's caller.
				mFrontItem = (OcrResult)ContactEditorActivity.getModifyItem();
				// Refresh bizcard field of fronitem
				setBizcardContent();
				removeDialog(DIALOG_CALLING_LIST);
				removeDialog(DIALOG_MAILING_LIST);
				setResult(RESULT_OK);
			}
	
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.gallery_coverflow_btn_edit: {
				if (mMode == MODE_BIZCARD) {
					Intent intent = new Intent();
					intent.setClassName(getPackageName(), ContactEditorActivity.class.getName());
					intent.putExtra("_mode", ContactEditorActivity.MODE_MODIFY_GALLERY);
					intent.putExtra("extra_from", ContactEditorActivity.FROM_COVERFLOW);
					startActivityForResult(intent, REQUEST_CODE_EDIT_BIZCARD);
				} else {
					// Documents whose path is a plain image get the text transfer list; the others
					// get the PDF list.
					if (((Document)mFrontItem).imagePathDirectsPureImage())
						showDialog(DIALOG_TRANSFER_LIST_DOC);
					else
						showDialog(DIALOG_TRANSFER_LIST_PDF);
				}
			}
			break;
			case R.id.gallery_coverflow_btn_msg :
				showDialog(DIALOG_MAILING_LIST);
			break;
			
			case R.id.gallery_coverflow_btn_call :
				showDialog(DIALOG_CALLING_LIST);
			break;
			
			case R.id.gallery_coverflow_btn_sort :
				showDialog(DIALOG_SORT);
			break;
			
			case R.id.gallery_coverflow_btn_delete :
				if (mMode == MODE_BIZCARD)
					showDialog(DIALOG_DELETE_BIZCARD);
				else
					showDialog(DIALOG_DELETE_DOCUMENT);
			break;				
			
			default :
			break;
		}
	}
	
	/**
	 * Each entry is "<label> <text>". The calling dialog dials the field's text.
	 * Returns null when the front item is not a Bizcard.
	 */
	private ArrayAdapter<String> getCallListByBizcard()
	{
		ArrayAdapter<String> callList;
		if (mFrontItem == null || !(mFrontItem instanceof Bizcard))
			return null;

		// Adapter rows follow getFieldsBySection order, which the calling dialog relies on to map
		// a clicked row back to its field.
		callList = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
		List<BizcardField> phoneList = ((Bizcard)mFrontItem).getFieldsBySection(Bizcard.ESectionPhoneInfo);
		String fieldName;
		for (BizcardField content : phoneList)
		{
			fieldName = ContactStringHolder.getFieldString(this, content.getFieldType());
			callList.add(fieldName + " " + content.getFieldText());
		}
		
		return callList;
	}
	
	/**
	 * Phone entries come first, followed by email fields from section 4. The mailing dialog mails
	 * the email entries and sends an SMS to the phone entries.
	 */
	private ArrayAdapter<String> getMessageListByBizcard()
	{
		ArrayAdapter<String> messageList;
		
		if (mFrontItem == null || !(mFrontItem instanceof Bizcard))
			return null;
		
		// Starting from the call list puts the phones at indices 0 to n-1, ahead of the e-mails.
		messageList = getCallListByBizcard();
		if (messageList == null)
			messageList = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item);
		
		List<BizcardField> emailList = ((Bizcard)mFrontItem).getFieldsBySection(Bizcard.ESectionEmailInfo);
		String fieldName;
		for (BizcardField content : emailList)
		{
			fieldName = ContactStringHolder.getFieldString(this, content.getFieldType());
			messageList.add(fieldName + " " + content.getFieldText());
		}
	
		messageList.notifyDataSetChanged();
		
		return messageList;
	}
	
	private void startBizcardSendEmail(String email)
	{
		// A null or empty address shows a toast and starts nothing.
		if (email == null) {
			MobiUtil.simpleToast(this, R.string.c_err_empty_content);
		   return;
		}
		if (email.length() == 0) {
			MobiUtil.simpleToast(this, R.string.c_err_empty_content);
			return;
		}
		
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
		startActivity(Intent.createChooser(intent, getString(R.string.c_dlg_choose_email_msg)));
	}
	
	private void startBizcardSendMMS(String mmsNumber)
	{
		// Opens a messaging app addressed to the number through an sms: URI.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + mmsNumber));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	private void startBizcardMakeCall(String callNumber)
	{
		Uri callUri = Uri.parse("tel:" + callNumber);
		// ACTION_CALL dials immediately rather than opening the dialer.
		Intent intent = new Intent(Intent.ACTION_CALL, callUri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity (intent);
	}

	/**
	 * Runs before each showing of a dialog. It locks landscape, and unlocks on cancel or dismiss;
	 * the dismiss path first sleeps 500 ms on the UI thread.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		setUnrotationable();
	
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {			
			@Override
			public void onCancel(DialogInterface dialog) {
				// This replaces the cancel listener the calling and mailing lists were built with,
				// so their removal (they are rebuilt for the next front item) is done here.
				if (id == DIALOG_CALLING_LIST || id == DIALOG_MAILING_LIST)
					removeDialog(id);
				setRotationable();				
			}
		});
		
		// Set Rotatable when Dialog Dismissed
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				setRotationable();				
			}		
		});
		
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * A dialog is created once per id and reused until removeDialog. The transfer and sort dialogs
	 * therefore read mFrontItem only when clicked.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case DIALOG_CALLING_LIST:
				// Built from the front item at creation time; it is null when the front item is
				// not a Bizcard.
				mCallList = getCallListByBizcard();
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.gallery_detailed_select_title) 
            .setAdapter(mCallList, new DialogInterface.OnClickListener() {	
            	public void onClick(DialogInterface dialog, int which) {
               // which indexes the phone section in the same order as the adapter rows.
               mSelectCallingNumber = ((Bizcard)mFrontItem).getFieldsBySection(Bizcard.ESectionPhoneInfo).get(which).getFieldText();
               startBizcardMakeCall(mSelectCallingNumber);
               removeDialog(DIALOG_CALLING_LIST);
            	}
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
            	public void onCancel(DialogInterface dialog) {
            		removeDialog(DIALOG_CALLING_LIST);
            	}
            })
            .create();
        
        break;
        
		case DIALOG_MAILING_LIST:
				mMessageList = getMessageListByBizcard();
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.gallery_detailed_select_title) 
            .setAdapter(mMessageList, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int which) {
               // The phones come first, then the e-mail addresses.
               int phones = ((Bizcard)mFrontItem).getFieldsBySection(Bizcard.ESectionPhoneInfo).size();
               // Example: with two phones and one e-mail, which = 2 mails e-mail 0, and which = 1
               // texts the second phone.
               if (which >= phones)
               	startBizcardSendEmail(((Bizcard)mFrontItem).getFieldsBySection(Bizcard.ESectionEmailInfo).get(which - phones).getFieldText());
               else
            	startBizcardSendMMS(((Bizcard)mFrontItem).getFieldsBySection(Bizcard.ESectionPhoneInfo).get(which).getFieldText());
               removeDialog(DIALOG_MAILING_LIST);
            	}
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
            	public void onCancel(DialogInterface dialog) {
            		removeDialog(DIALOG_MAILING_LIST);
            	}
            })
            .create();
        
        break;
        
        
		// Deletes from the database, then from the container. If no items remain, the user returns
		// to the main menu. Otherwise the images are rebuilt. A deleted last item moves the head
		// to the new last item; any other deletion calls onModelChanged for the item that slid
		// into the same index.
		case DIALOG_DELETE_BIZCARD:
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.gallery_dlg_delete_title)
				.setMessage(R.string.gallery_dlg_delete_bizcard_msg)
				.setPositiveButton(R.string.c_bt_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						GalleryDataHandler dataHandler = new GalleryDataHandler(GalleryCoverFlowActivity.this);
						
						dataHandler.open();
						GalleryDataOperation dataOperator = dataHandler.getDataOperator(0);
						if (dataOperator != null)
							dataOperator.deleteData((Bizcard)mFrontItem);
						dataHandler.close();
						
						boolean deleteLastItem = false;
						// Taken before removal, so it equals the number of items left.
						int totalcount = mOcrResults.size() -1;
						mOcrResults.remove(mFrontItemIndex);
						if (totalcount == 0)
							MenuHelper.returnToMainMenu(GalleryCoverFlowActivity.this);
						else
						{
							mWorld.pause();
							makeImageList();
							makeImageFacade();
							mWorld.resume();
							// Example: 3 items with front index 2 leave totalcount 2, so the head
							// moves to 1. With front index 0, onModelChanged shows the next item
							// at 0.
							if (totalcount <= mFrontItemIndex)  {
								mHolder.setHeadItemIndex(totalcount - 1, false);
								deleteLastItem = true;
							}
							mHolder.refreshHolder();
							if (deleteLastItem == false)
								onModelChanged();
							// Tells the caller that the data changed.
							setResult(RESULT_OK);
						}
					}
				})
				.setNegativeButton(R.string.c_bt_cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						return;
					}
				})
				.create();
			break;
		
		// Same flow as the bizcard deletion, using data operator 1.
		case DIALOG_DELETE_DOCUMENT:
			dialog = new AlertDialog.Builder(this)	
				.setTitle(R.string.gallery_dlg_delete_title)
				.setMessage(R.string.gallery_dlg_delete_document_msg)
				.setPositiveButton(R.string.c_bt_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton)
					{
						GalleryDataHandler dataHandler = new GalleryDataHandler(GalleryCoverFlowActivity.this);
						
						dataHandler.open();
						GalleryDataOperation dataOperator = dataHandler.getDataOperator(1);
						if (dataOperator != null)
							dataOperator.deleteData((Document)mFrontItem);
						dataHandler.close();
						
						boolean deleteLastItem = false;
						int totalcount = mOcrResults.size()-1;
						mOcrResults.remove(mFrontItemIndex);
						if (totalcount == 0)
							MenuHelper.returnToMainMenu(GalleryCoverFlowActivity.this);
						else
						{
							mWorld.pause();
							makeImageList();
							makeImageFacade();
							mWorld.resume();
							if (totalcount <= mFrontItemIndex) {
								mHolder.setHeadItemIndex(totalcount - 1, false);
								deleteLastItem = true;
							}
							mHolder.refreshHolder();
							if (deleteLastItem == false)
								onModelChanged();
							setResult(RESULT_OK);
						}
					}
				})
				.setNegativeButton(R.string.c_bt_no, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						return;
					}
				})
				.create();
			break;
		
		case DIALOG_TRANSFER_LIST_DOC:
			// Rows 0, 1 and 2 send the document text by MMS, by e-mail and as an upload to Google
			// Docs.
			mTransferActionList = R.array.gallery_coverflow_transfer_doc;
			DialogInterface.OnClickListener onClickListenerDoc = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which) {
					case 0:
						/* Send as MMS */
						MenuHelper.sendMMS(GalleryCoverFlowActivity.this, ((Document)mFrontItem).getTextOnly());
						break;
					case 1:
						/* Send as Email */
						MenuHelper.sendEmail(GalleryCoverFlowActivity.this, 
								null, 
								null,
								((Document)mFrontItem).getTextOnly());
						break;
					case 2:
						/* Send to GoogleDoc */
						GDocsUtils.upLoadonDocs(GalleryCoverFlowActivity.this, new GDocsDefaultUploadObserver(getApplicationContext()), ((Document)mFrontItem).getTextOnly(), GDocsActivity.ISTEXT, false);
						break;
					}
				}
			};
			dialog = StockDialogFactory.getListDialog (this, 
					R.string.imgtopdf_select_action, 
					mTransferActionList, 
					onClickListenerDoc);
			break;
			
		case DIALOG_TRANSFER_LIST_PDF:
			// Row 0 e-mails mPDFFilePath as an attachment with a fixed subject. Row 1 uploads it
			// to Google Docs and closes this screen.
			mTransferActionList = R.array.gallery_coverflow_transfer_pdf;
			DialogInterface.OnClickListener onClickListenerPDF = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which) {
					case 0:
						MenuHelper.sendEmail(GalleryCoverFlowActivity.this, 
											 mPDFFilePath, 
											 "MobiReader_Image to PDF", 
											 null);
						break;
					case 1:
						GDocsUtils.upLoadonDocs(GalleryCoverFlowActivity.this, new GDocsDefaultUploadObserver(getApplicationContext()), mPDFFilePath, GDocsActivity.ISPDF, true);
						finish();
						break;
					}
				}
			};
			dialog = StockDialogFactory.getListDialog (this, 
					R.string.imgtopdf_select_action, 
					mTransferActionList, 
					onClickListenerPDF);
			break;
			
		case DIALOG_SORT :
			// Row positions map to order constants per mode, and a pick reloads the data through
			// changeListOrder.
			String sortList[] = null;

			if (mMode == MODE_BIZCARD) {
					sortList = getResources().getStringArray(R.array.gallery_sort_biz);
			}
			else if (MODE_DOCUMENT == mMode) {
					sortList = getResources().getStringArray(R.array.gallery_sort_doc);				
			}
			
			if (sortList != null) {
								dialog = new AlertDialog.Builder(this)
													.setTitle(R.string.gallery_bt_sort)
													.setItems(sortList
																	, new DialogInterface.OnClickListener() {
																				
																				@Override
																				public void onClick(DialogInterface dialog, int which) {
									if (mMode == MODE_BIZCARD) {
										switch (which) 
										{
											case 0 :
												changeListOrder(ORDER_BY_NAME);
											break;
											
											case 1:
												changeListOrder(ORDER_BY_COMPANY);
												break;
												
											default :
											break;	
										}
										}
									else if (MODE_DOCUMENT == mMode) {
										switch (which) 
										{
											case 0 :
												changeListOrder(ORDER_BY_DATE);
											break;
											
											case 1:
												changeListOrder(ORDER_BY_FILETYPE);
												break;
												
											default :
											break;	
										}									
									}
								}
							})
							.create();
			}
		break;
		
		// The loading spinner shared by onResume and changeListOrder. It is dismissed in
		// HANDLE_DB_LOAD_FINISH, or by databaseLoad when the query returns null.
		case DIALOG_LOADING:
			dialog = StockDialogFactory.getSpinProgressDialog(this, R.string.c_dlg_loading_msg);
			break;
		
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	/**
	 * Opens the item at index; a document path ending in "pdf" goes to the PDF viewer, anything
	 * else to the image viewer.
	 */
	void onItemSelected(int index)
	{
		if(mMode == MODE_BIZCARD)
		{
			String sImagePath = ((Bizcard)mOcrResults.get(index)).getBizcardImagePath().get(0);
			MenuHelper.startImageViewer(GalleryCoverFlowActivity.this, sImagePath);
		}
		else
		{
			String sImagePath = ((Document)mOcrResults.get(index)).getDocumentImagePath();
			if(sImagePath.endsWith("pdf"))
				MenuHelper.startPDFViewer(GalleryCoverFlowActivity.this, Uri.parse(sImagePath));
			else
				MenuHelper.startImageViewer(GalleryCoverFlowActivity.this, sImagePath);
		}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {     	
    	// Landscape does nothing. Any other orientation stops image work and replaces this screen
    	// with GalleryListActivity in the matching mode.
    	if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    	{}
    	else
    	{
			isImgLoadInterrupted = true;    	
	    	Intent intent;
	    	int mode;
			intent = new Intent();
			intent.setClassName(getPackageName(), GalleryListActivity.class.getName());
			mode = mMode == MODE_BIZCARD ? GalleryListActivity.MODE_BIZCARD : GalleryListActivity.MODE_DOCUMENT;
			intent.putExtra(EXTRA_MODE, mode);
			intent.putExtra(EXTRA_CALLER, GalleryListActivity.CALLER_GALLERY);
			startActivity(intent);
			finish();	
    	}
    	
    	super.onConfigurationChanged(newConfig);
    }
    
	/**
	 * Returns the facade's bitmap for index, or null when the facade or its token is missing; the
	 * document branch also logs the bitmap size.
	 */
	Bitmap provideBitmapOnIndex(int index)
	{
		Bitmap bitmap = null;
		if(mMode == MODE_BIZCARD)
		{
			if(mImgFacade != null)
			{
				ImageLoadFacade.ImageToken Img = mImgFacade.getImageAt(index);
				if(Img != null)
				{
					if(Img.getImage() == null)
						Logger.e("Image " + index + "is Null(1)");
					return Img.getImage();
				}
				else
					Logger.e("Image " + index + "is Null(2)");
			}
		}
		else			
		{	
			if(mImgFacade != null)
			{
				ImageLoadFacade.ImageToken Img = mImgFacade.getImageAt(index);
				if(Img != null)
				{
					Logger.d("Original Width = " + Img.getImage().getWidth() + " Original Height = " + Img.getImage().getHeight());
					return Img.getImage();
				}
			}
		}
		return bitmap;
	}
	
	/**
	 * The item count is the container size, used by the image provider and by the panel sizing in
	 * the finish handler.
	 */
	int provideItemCount()
	{
		return mOcrResults.size();
	}
}
