/*
 * Shows a captured image for review and lets the user recognize all of it, crop a region first, or
 * discard it and close. onCreate reads the recognition mode and image URI from the intent before
 * building the views, because the view setup depends on the mode. The image is decoded only once
 * the window is attached, through a message to the main-thread handler. A crop result comes back
 * through onActivityResult with its rectangle, and onDestroy detaches and recycles the decoded
 * bitmap.
 */
package com.cylazo.mobireader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylazo.imageviewer.ImageCropActivity;
import com.cylazo.mobireader.pro.R;
import com.cylazo.mobireader.util.ImageUtils;

import java.io.File;

public class CaptureReviewActivity extends Activity
	implements View.OnClickListener 
{
	public static final String EXTRA_IMAGE_PATH = "extra_image_path";
	public static final String EXTRA_REC_MODE = "extra_rec_mode";
	
	public static final int REC_MODE_BIZCARD = 0;
	public static final int REC_MODE_DOCUMENT = 1;
	
	protected static final int REC_MODE_INVALID = -1;
	
	protected ImageView 	mImgView;	
	protected Uri 			mImgPath;
	protected int 	mRecogMode;
	/**
	 * Bitmap decoded by the handler and owned by this activity; onDestroy recycles it.
	 */
	protected Bitmap reviewImage;
	
	protected int REQ_CROP_IMAGE = 1;
		
	private static int HANDLE_ATTACHED_TO_WINDOW = 0;
	/**
	 * Created on the main thread, so its messages are handled there after onAttachedToWindow
	 * returns.
	 */
	Handler mMainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The null checks cover a message that arrives before the view or the intent data has
			// been set.
			if ((msg.what == HANDLE_ATTACHED_TO_WINDOW) 
				&& (mImgView != null) && (mImgPath != null)) 
			{
				Display display = getWindowManager().getDefaultDisplay();
				reviewImage = ImageUtils.decodeWithScale(mImgPath.getPath(), 
						new Point(display.getWidth(), display.getHeight()));
				mImgView.setImageBitmap(reviewImage);
			}
		}
	};
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);	
    	    	
    	loadExtraDatas();
    	initializeViewContents();
    }
    
    protected void loadExtraDatas()
    {
    	Intent intent = getIntent();
    	mRecogMode = intent.getIntExtra(EXTRA_REC_MODE, REC_MODE_INVALID);
    	// A missing or invalid mode stops creation with an exception, and so does a missing data
    	// URI below.
    	if ( REC_MODE_INVALID == mRecogMode )
    	{
    		throw new IllegalArgumentException("Invalid recognition mode!");
    	}
    	
    	mImgPath = intent.getData();
    	if (null == mImgPath)
    	{
    		throw new IllegalArgumentException("No image path provided!");
    	}
    }
    
    protected void initializeViewContents()
    {
    	// set title bar
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	setContentView(R.layout.capture_review);    	
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
    	TextView titleText = (TextView)findViewById(R.id.custom_title);
    	titleText.setText(R.string.capture_review_title);
    	
    	mImgView = (ImageView) findViewById(R.id.capture_review_v_imageview);    	    	
    	
    	Button recAllBtn = (Button)findViewById(R.id.capture_review_v_btn_rec_all);
    	Button bizcardCropBtn = (Button)findViewById(R.id.capture_review_v_btn_rec_partial);
    	Button retryBtn = (Button)findViewById(R.id.capture_review_v_btn_retry);
    	
    	recAllBtn.setOnClickListener(this);
    	bizcardCropBtn.setOnClickListener(this);
    	retryBtn.setOnClickListener(this);	
    	
    	// In business-card mode the partial-recognition button is hidden and the full button
    	// relabelled, so cropping is reachable only in document mode.
    	if ( REC_MODE_BIZCARD == mRecogMode )
    	{
    		bizcardCropBtn.setVisibility( View.GONE );
    		recAllBtn.setText( R.string.capture_review_recognize );
    	}
    }
    
    /**
     * onAttachedToWindow()
     * call when activity has began
     */
    @Override
    public void onAttachedToWindow()
    {
    	
    	super.onAttachedToWindow();
    	// Queues the decode instead of running it inside the attach callback.
    	mMainHandler.sendEmptyMessage(HANDLE_ATTACHED_TO_WINDOW);
    }
    
	@Override
	public void onClick(View v) 
	{			
		if (R.id.capture_review_v_btn_rec_all == v.getId() )
		{	
			// A null crop rectangle asks for the whole image; in business-card mode this activity
			// then closes, while in document mode it stays open.
			MenuHelper.startRecognitionView( this, mRecogMode, mImgPath, null );	
			
			// end recogniton 
			if( REC_MODE_BIZCARD == mRecogMode )
			{
				finish();
			}
		}
		else if (R.id.capture_review_v_btn_rec_partial == v.getId())
		{
			Intent intent = new Intent();
    		intent.setClassName(getPackageName(), ImageCropActivity.class.getName());
    		intent.putExtra("paths", mImgPath.getPath());
    		intent.putExtra("fix_ratio", false);
    		// The crop screen gets the file path and a free aspect ratio, and its result arrives
    		// in onActivityResult under REQ_CROP_IMAGE.
    		startActivityForResult(intent, REQ_CROP_IMAGE);
		}
		else if (R.id.capture_review_v_btn_retry == v.getId())
		{
			Uri imgPath = getIntent().getData();
			File file = new File (imgPath.getPath());
			// The delete result is ignored, so the activity finishes even if the file remains.
			file.delete();	
			finish();
		}
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{ 	
		if (	REQ_CROP_IMAGE== requestCode 
				&& Activity.RESULT_OK == resultCode) 
		{
			// Makes the same recognition call as the full button, but with the chosen rectangle;
			// this activity stays open afterwards.
			Rect imgCropArea = data.getParcelableExtra("CroppedRect");
			
			MenuHelper.startRecognitionView( this, mRecogMode, mImgPath, imgCropArea );
		}
		
		super.onActivityResult( requestCode, resultCode, data );
	}
		
	@Override
	protected void onDestroy()
	{		
		// Detaches the bitmap from the view before recycling it, so the view never draws a
		// recycled bitmap.
		mImgView.setImageBitmap(null);
		if(reviewImage != null && !reviewImage.isRecycled())
		{
			reviewImage.recycle();
		}
		
		System.gc();
		super.onDestroy();
	}
}
