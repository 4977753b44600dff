/*
 * Lets the user crop an image shown in a ViewSwitcher of TouchableImageView pages under an
 * ImageCropFrame, returning either a cropped Bitmap scaled to cropSize or the crop Rect in source
 * pixels. onCreate reads the ratio mode and builds the layout, starting a thread that polls until
 * both pages have a width; it then posts to mHandler, which attaches the touch listener, creates
 * the frame and measures the screen. onResume loads the bitmap. TouchHandler moves or resizes the
 * frame and, when an edge is released, zooms so the frame regains its default size. zoomIsOver and
 * centerChanged then pull the frame and image back within bounds.
 */
package com.cylazo.imageviewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.cylazo.mobireader.pro.R;
import com.cylazo.mobireader.util.SafetyBitmapFactory;
import com.cylazo.util.Logger;

/**
 * This class provides scalable cropping function.<br>
 * <br>
 * Example <br>
 * - Launch activity<br>
 * - startActivityForResult(intent, requestCode) <br>
 * <br>
 * - Receive result in onActivityResult(.)<br>
 * - If (ratio fixed mode) {<br>
 *       Bitmap cropped_image = data.getParcelableExtra(ImageCropActivity.RESULT_CROPPED_IMAGE) <br>
 * } <br>
 * - Otherwise {<br>
 *       Parcelable cropped_rect = data.getParcelableExtra(ImageCropActivity.RESULT_CROPPED_AREA)<br>
 * } <br>
 */
public class ImageCropActivity extends Activity implements ImageLoadFacade.ImageLoadDelegate, ImageLoadFacade.ImageLoadObserver, TouchableImageView.ImageViewResolver, View.OnClickListener, TouchableImageView.ZoomObserver, TouchableImageView.CenterChangeObserver{
	/**
	 * Message codes for mHandler; the first two are posted by the stabilizer thread and the third
	 * by imageLoaded.
	 */
	private static final int MSG_SWITCHER_SHOW_NEXT = 0;
	private static final int MSG_SWITCHER_INIT_VIEW = 1;
	private static final int MSG_IMAGE_ARRIVED      = 2;

	/**
	 * id for toggling crop ratio fixed mode. Passed by intent boolean value<br>
	 * To enable ratio fix mode, true. Otherwise false
	 */
	public static final String EXTRA_FIX_RATIO = "fix_ratio";
	/**
	 * Cache for width of the full-sized image * height of the full-sized image
	 */
	static public final int FULLIMAGE_CACHE_SIZE  = 3;
	/**
	 * Cache for width of the thumb-nail image * height of the thumb-nail image
	 */
	static public final int THUMBNAIL_CACHE_SIZE  = 7;
	/**
	 * If this activity is launched by startActivityForResult(). This constant is used in {@linkplain #onActivityResult(int, int, Intent) onActivityResult}	
	 */
	static public final String RESULT_CROPPED_IMAGE = "CroppedImage";
	/**
	 * If this activity is launched by startActivityForResult(). This constant is used in {@linkplain #onActivityResult(int, int, Intent) onActivityResult}	
	 */
	static public final String RESULT_CROPPED_AREA = "CroppedRect";
	
	//These are temporary code for set width*height manually
	static public final Point ADJUSTED_IMAGE_SIZE = new Point(512, 512);
	/**
	 * Intent int extras for the output width and height in ratio-fixed mode; onResume falls back
	 * to 512 from ADJUSTED_IMAGE_SIZE for each one that is missing.
	 */
	static public final String KEY_CROP_X = "crop_x";
	static public final String KEY_CROP_Y = "crop_y";
	
	/**
	 * Bitmap resulted by cropping
	 */
	static final public String RESULT_CROPPED = "CroppedBitmap";
	/**
	 * Name of extra data for full size Bitmap
	 */
	static public final String KEY_IMAGE = "key_image";			// If you have the Bitmap get through Uri, key is KEY_IMAGE
	/**
	 * Name of extra data for paths of image
	 */
	static public final String KEY_PATHS = "paths";				// Or, if you have the path, key is KEY_PATHS 
	/**
	 * Default value of ratio-fixed mode
	 */
	static public final boolean DEFAULT_FIXMODE_VALUE = true;	// By this default value, ratio fix mode will be (un)set automatically
	public static boolean mIsWidthLong = false;
	
	protected ImageLoader mFullImageLoader;				// ImageLoader for full-sized images
	/**
	 * Bitmap being cropped, replaced in each onResume and recycled in onDestroy; getCropRect
	 * converts screen positions to source pixels against its width, so it must be non-null
	 * whenever the frame is touched.
	 */
	protected Bitmap mFullImage;

	/**
	 * Usable screen size, with the status and title bars taken off the height; set once both
	 * switcher pages are laid out, and used to clamp the frame in correctRect and centerChanged.
	 */
	private float displayHeight;
	private float displayWidth;
	
	ViewSwitcher mSwitcher;
	Button mBtnChoose;
	Button mBtnCancel;
	protected ImageLoader mThumbnailLoader;				// ImageLoader for thumb-nail images
	/**
	 * Output size for ratio-fixed crops, filled in onResume from KEY_CROP_X and KEY_CROP_Y.
	 */
	private Point cropSize = new Point();

	private ImageCropFrame mFrame;
	
	// Touch states
	public static final int MOVING = 0;
	public static final int PINCH = 1;
	public static final int NOTHING = -1;
	
	/**
	 * Reset to NOTHING at the start of every onTouch call and set to MOVING during a drag.
	 */
	private int mState;
	/**
	 * True from an ACTION_DOWN inside the frame until ACTION_UP; a drag moves the frame only while
	 * this holds, so a finger that slides into the frame from outside does not grab it.
	 */
	private boolean mRectTouched = false;
	/**
	 * Bit flags from mFrame.edgeTouched for the edges hit on ACTION_DOWN; non-zero means the drag
	 * resizes the frame instead of moving it, and ACTION_UP then rezooms.
	 */
	private int mTouchedEdge = 0;
	private float MAX_ZOOM_MAGNIFICATION = 6;
	/**
	 * Frame centre saved on the release of an edge drag and passed to drawNewRect.
	 */
	private float tmpcenterx = 0;
	private float tmpcentery = 0;
	/**
	 * New zoom over old zoom, computed when an edge drag is released; zoomIsOver skips correction
	 * when it is 1, and centerChanged shifts the frame's top and bottom only when it is below 1.
	 */
	private float scaleRatio;
	private final float ZOOM_DURATION = 110;
	private final float RectTopMin = 0;
	private final float RectLeftMin = 0;
	/**
	 * Call counts for the two height branches of centerChanged; the value 1 marks the first call
	 * of a zoom, which records initialDist and initialScale. zoomIsOver resets both to 1.
	 */
	private int counter = 1;
	private int counter2 = 1;
	/**
	 * Frame edges and displayed image edges saved when an edge drag is released, before the zoom
	 * starts; correctRect compares them to tell which sides were flush with the image.
	 */
	private float prevRight;
	private float prevLeft;
	private float prevTop;
	private float prevBottom;
	private float prevImageLeft;
	private float prevImageRight;
	private float prevImageTop;
	private float prevImageBottom;
	/**
	 * Distance of the frame centre from the reference line, and the scale, at the first
	 * centerChanged of a zoom; later calls scale the distance by scale/initialScale to find where
	 * the frame should be.
	 */
	private float initialDist = 0.0f;
	private float initialScale = 0.0f;
	
	/**
	 * Static, so any reader of this field sees the value set by the latest onCreate.
	 */
	public static boolean mModeFixRatio = false;		// Initial value : false.
														// This value will be (re)set by intent to true or false.

	public Activity getCurruntActivity() {
		return this;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to come before setContentView in initializeLayoutContents, and
		// setFeatureInt comes after it, so the custom title exists before its TextView is looked
		// up. getExtras() is dereferenced directly, so the launching intent must carry extras.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		// Launch mode determining
		mModeFixRatio = getIntent().getExtras().getBoolean(EXTRA_FIX_RATIO, DEFAULT_FIXMODE_VALUE);		// True value : ratio fixed mode
																											
		loadExtraDataFromIntent();
		initializeLayoutContents();
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		
		if( mModeFixRatio )
			((TextView)findViewById(R.id.custom_title)).setText(R.string.cropview_activity_title_crop_img);
		else
			((TextView)findViewById(R.id.custom_title)).setText(R.string.cropview_activity_title_crop_rec);
	}
	
/**
 * Runs from mHandler after both pages have a width, because GetFrameBarHeight reads the visible
 * window frame and the position of the content view.
 */
public void setDisplaySize() {
	Display display = getWindowManager().getDefaultDisplay();
    displayHeight = display.getHeight() - GetFrameBarHeight(this);
    displayWidth = display.getWidth();
}

/**
 * The mIsExtraDataLoaded flag means the loaders are created at most once per instance, and only
 * when the intent has extras.
 */
void loadExtraDataFromIntent() {
	Bundle cropData = getIntent().getExtras();

	if( !mIsExtraDataLoaded &&  cropData != null )  {
		preloadImageLoader();
		
		mIsExtraDataLoaded = true;
	}
}

boolean mIsExtraDataLoaded = false;

/**
 * Creates the thumbnail and full-image loaders with this activity as delegate; loadThumbnail and
 * loadFullImage dereference them, so they must not be called before loadExtraDataFromIntent has
 * run.
 */
private void preloadImageLoader() {	
	mThumbnailLoader = ImageLoaderFactory.getImageLoadMethod(ImageLoaderFactory.MethodType.LOCAL_THUMBNAIL, this);
	mFullImageLoader = ImageLoaderFactory.getImageLoadMethod(ImageLoaderFactory.MethodType.LOCAL_FULLIMAGE, this);
}

public Bitmap loadThumbnail(Uri imageUri){
	return mThumbnailLoader.loadImage(imageUri);
}

public Bitmap loadFullImage(Uri imageUri){
	return mFullImageLoader.loadImage(imageUri);
}
/**
 * Called when an image has been loaded.
 * @param token
 */
public void imageLoaded(ImageLoadFacade.ImageToken token){
	// May be called off the UI thread, so the token is wrapped in a Message and handed to mHandler
	// instead of being handled here.
	Logger.d("Notification received.");
	Message msg = new Message();
	
	msg.what = MSG_IMAGE_ARRIVED;
	msg.obj = token;
	mHandler.sendMessage(msg);
}

/**
 * Used for stabilizing ViewSwitcher until both views have a width.
 */
Handler mHandler = new Handler(){
	// SHOW_NEXT flips the switcher so the hidden page gets laid out; INIT_VIEW stops the polling
	// thread, then runs the one-time view setup and screen measurement on the handler's thread.
	@Override
	public void handleMessage(Message msg) {
		switch( msg.what ) {
			case MSG_SWITCHER_SHOW_NEXT:
				mSwitcher.showNext();			
			break;
			case MSG_SWITCHER_INIT_VIEW:
				mViewSwitcherStabilizer.interrupt();
				initializeImageViews();	
				setDisplaySize();
			break;
		}
	}
};

/**
 * Polls every 100 ms from a background thread and only reads widths, leaving view changes to
 * mHandler. If the current page has a width but the next does not, it asks for a flip so the other
 * page gets measured; once both have widths, it posts INIT_VIEW and exits. An interrupt during
 * sleep also ends it.
 */
Thread mViewSwitcherStabilizer = new Thread(new Runnable() {
	@Override
	public void run() {
		while( true ) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
			if( getCurrentView().getWidth() > 0 ) {
				if( getNextView().getWidth()==0 )
					mHandler.sendEmptyMessage(MSG_SWITCHER_SHOW_NEXT);	// This will cause ViewSwitcher.showNext()
				else {
					mHandler.sendEmptyMessage(MSG_SWITCHER_INIT_VIEW);	// Both are ready			
					break;
				}
			}
		}
	}
});

/**
 * Wires both switcher pages the same way, because either may be current after the stabilizer flips
 * them. It then starts the stabilizer; a Thread can be started only once, so this method must run
 * only once per instance.
 */
void initializeLayoutContents() {
	setContentView(R.layout.crop_view);
	mSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher);
	// Shares the switcher with ImageCropFrame through a static field.
	ImageCropFrame.mSwitcher = mSwitcher;
	mBtnChoose = (Button) findViewById(R.id.crop_choose);
	mBtnCancel = (Button) findViewById(R.id.crop_cancel);
	
	mBtnChoose.setOnClickListener(this);
	mBtnCancel.setOnClickListener(this);

	TouchableImageView curImgView = getCurrentView();
	TouchableImageView nextImgView = getNextView();

	curImgView.setImageViewActivityOperation(this);
	nextImgView.setImageViewActivityOperation(this);
	
	// Zoom observer set
	curImgView.setZoomObserver(this);
	nextImgView.setZoomObserver(this);
	
	// Center change observer set
	curImgView.setCenterChangeObserver(this);
	nextImgView.setCenterChangeObserver(this);
	
	mViewSwitcherStabilizer.start();
}

TouchHandler mOnTouchListener = new TouchHandler();

/**
 * Call this after both views of the ViewSwitcher are laid out
 */
void initializeImageViews() {
	// Only the current page gets the touch listener and the bitmap. The frame is sized from
	// mFullImage, which onResume sets and which must be non-null here.
	TouchableImageView curImgView = getCurrentView();
	curImgView.setOnTouchListener(mOnTouchListener);
	curImgView.setImageBitmapResetBase(mFullImage, true);		//Ratio fix mode inner loop, reset base must occur

	// Frame set
	mFrame = new ImageCropFrame(getApplicationContext(), this, mFullImage.getWidth(), mFullImage.getHeight());

	RelativeLayout frameContainer = (RelativeLayout)findViewById(R.id.frame_container);
	frameContainer.addView(mFrame);
}

public TouchableImageView getCurrentView() {
	return (TouchableImageView)mSwitcher.getCurrentView();
}

public TouchableImageView getNextView() {
	return (TouchableImageView)mSwitcher.getNextView();
}

public void showNext() {
	mSwitcher.showNext();
}

@Override
public void onClick(View v) {
	// getCropRect returns source-pixel floats, which are truncated to ints. In ratio-fixed mode
	// that region is copied out of mFullImage and stretched to cropSize with the ABSOLUTE_XY
	// scaler, and the intermediate bitmap is recycled; otherwise only the Rect is returned.
	if( mBtnChoose == v ) {		// In ratio fixed mode, cropped image will be returned. Ohterwise, cropped rect will be returned.
		RectF croppedRect;
		
		croppedRect = mOnTouchListener.getCropRect();
		Rect returnRect = new Rect((int)croppedRect.left, (int)croppedRect.top, (int)croppedRect.right, (int)croppedRect.bottom);
		if(mModeFixRatio){
			Bitmap retBmp = Bitmap.createBitmap(mFullImage, returnRect.left, returnRect.top, returnRect.width(), returnRect.height());
			ImageScaler scaler = ImageScalerFactory.getScaler(ImageScalerFactory.ABSOLUTE_XY);
			Bitmap scaledImage = scaler.scaleImage(retBmp, cropSize);
			
			retBmp.recycle();

			Intent intent = new Intent();
			intent.putExtra(RESULT_CROPPED_IMAGE, scaledImage);
			setResult(Activity.RESULT_OK, intent);
			
		}else{
			Intent intent = new Intent();
			intent.putExtra(RESULT_CROPPED_AREA, returnRect);
			setResult(Activity.RESULT_OK, intent);
		}
		this.finish();
	} else if( mBtnCancel == v ) {
		this.finish();
	}
}

@Override
protected void onResume() {
	// Raises the priority of the thread running onResume for drawing; onPause restores the
	// default.
	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);		// Set priority for image loading
	
	Bundle cropData = getIntent().getExtras();
	// A KEY_IMAGE Bitmap takes precedence, and KEY_PATHS is read only when it is absent.
	Bitmap bmp = cropData.getParcelable(KEY_IMAGE);		// If you have the Bitmap get through Uri, key is KEY_IMAGE
	String ImagePath = null;
	// Keeps the bitmap from the previous resume so it can be recycled once the view holds the new
	// one.
	Bitmap prevImage = mFullImage;

	if( bmp == null )
		ImagePath = cropData.getString(KEY_PATHS);		// Or, if you have the path, key is KEY_PATHS
		
	if( bmp == null )
		mFullImage = SafetyBitmapFactory.decodeFile(ImagePath);
	else
		mFullImage = Bitmap.createBitmap(bmp);
	
	// These two are temporary code for set width*height manually
	cropSize.set(cropData.getInt(KEY_CROP_X, ADJUSTED_IMAGE_SIZE.x),
				 cropData.getInt(KEY_CROP_Y, ADJUSTED_IMAGE_SIZE.y));	
	
	// In ratio-fixed mode the image is fitted into 512x512 with FIT_XY. The original is recycled
	// only when the scaler returned a bitmap, so a null result leaves the unscaled image in use.
	if(mModeFixRatio){					// When changing ImageView, Bitmap size should be set.
			// Start highToLow
		ImageScaler scaler = ImageScalerFactory.getScaler(ImageScalerFactory.FIT_XY);
		Bitmap checkNullBmp = scaler.scaleImage(mFullImage, ADJUSTED_IMAGE_SIZE);
		
		if(checkNullBmp != null){
			// Recycle prevoius bitmap
			mFullImage.recycle();
			
			mFullImage = checkNullBmp;
		}
		// End of highToLow
	}
	
	getCurrentView().setImageBitmapResetBase(mFullImage, true);	// Ratio fix mode inner loop, reset base must occur
	// The old bitmap is recycled only after the view has the new one, and only when it is a
	// different object, so the view is not left drawing a recycled bitmap.
	if( prevImage != null && prevImage != mFullImage )
		prevImage.recycle();
	
	super.onResume();
}

@Override
protected void onPause() {
	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);		// Set priority as an app
	
	super.onPause();
}

@Override
protected void onDestroy() {
	// Frees the pixel memory of the working bitmap; any later access to mFullImage would
	// dereference null.
	mFullImage.recycle();
	mFullImage = null;
	
	super.onDestroy();
}

/**
 * Height of the UI elements located at upper part of the screen (status bar, title bar), which should be subtracted. 
 * @param pActivity Current activity
 * @return Height to be subtracted
 */
public int GetFrameBarHeight(Activity pActivity) {
    // The top of the visible frame is the status bar height, and the content view's top minus that
    // is the title bar, so the sum equals the content view's top. For example, status 25 and
    // content top 73 give a title of 48 and a result of 73.
    Rect cRect = new Rect();
    Window cWindow = pActivity.getWindow();
    cWindow.getDecorView().getWindowVisibleDisplayFrame(cRect);
    int nStatusBarHeight = cRect.top;
    int nContentViewTop = cWindow.findViewById(Window.ID_ANDROID_CONTENT).getTop();
    int nTitleBarHeight = nContentViewTop - nStatusBarHeight;
    return (nStatusBarHeight + nTitleBarHeight);
}

/**
 * Listener that is notified if zoom action is over. 
 */

@Override
public void zoomIsOver() {
	// Resets the counters so the next run of centerChanged records a fresh initialDist and
	// initialScale, then corrects the frame only if the last release changed the scale.
	counter = 1;
	counter2 = 1;
	initialDist = 0;
	initialScale = 0;
	
	
	if(scaleRatio != 1.f) correctRect(scaleRatio);
	
}

/**
 * Adjust rectangle.
 */

private void correctRect(float scaleRatio) {
	// A side counts as pinned when, before the zoom, the frame edge lay within 5 px of the
	// displayed image edge. If that image edge has since crossed the screen bound, the image pans
	// back by the overshoot, and for top or bottom the frame moves to the screen edge at the same
	// height. For example, image bottom 820 with displayHeight 800 pans up by 20 and moves a frame
	// at 600-780 to 620-800.
	TouchableImageView curImgView = getCurrentView();
	RectF edgeInfo = new RectF();
	getCurrentView().checkEdge(edgeInfo);
	
	float gap = 5;
	
	float leftgap = prevImageLeft - prevLeft;
	float rightgap = prevRight - prevImageRight;
	float topgap = prevTop - prevImageTop;
	float bottomgap = prevBottom - prevImageBottom;
	
	if(leftgap < 0) leftgap *= -1;
	if(rightgap < 0) rightgap *= -1;
	if(topgap < 0) topgap *= -1;
	if(bottomgap < 0) bottomgap *= -1;
	
	if(leftgap < gap && edgeInfo.left < RectLeftMin) {
		edgeInfo.left *= -1;
		curImgView.panBy(edgeInfo.left, 0, ZOOM_DURATION);
	}
	if(rightgap < gap && edgeInfo.right > displayWidth) {
		float dx = edgeInfo.right - displayWidth;
		curImgView.panBy(-dx, 0, ZOOM_DURATION);
	}
	if(topgap < gap && edgeInfo.top < RectTopMin && curImgView.getScale() < MAX_ZOOM_MAGNIFICATION) {
		float dy = RectTopMin - edgeInfo.top;
		curImgView.panBy(0, dy, ZOOM_DURATION);
		mFrame.setRectBottom(mFrame.getRectBottom() -  mFrame.getRectTop());
		mFrame.setRectTop(0);
	}
	if(bottomgap < gap && edgeInfo.bottom > displayHeight) {
		float dy = edgeInfo.bottom - displayHeight;
		curImgView.panBy(0, -dy, ZOOM_DURATION);
		mFrame.setRectTop(mFrame.getRectTop() + (displayHeight - mFrame.getRectBottom()));
		mFrame.setRectBottom(displayHeight);
	}
}


/**
 * Touch listener that moves and resizes the crop frame.
 */

class TouchHandler implements View.OnTouchListener {		// Touch listener
	/**
	 * Displayed image bounds in view coordinates, refreshed through checkEdge before each use;
	 * moves and getCropRect measure the frame against it.
	 */
	public RectF mEdgeInfo = new RectF();
	private PointF mMovedOffset = new PointF();
	/**
	 * Last touch position; each ACTION_MOVE applies only the delta from it and then updates it, so
	 * movement is incremental.
	 */
	private PointF mPrevPoint = new PointF();

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		mState = NOTHING;
		
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// The hit flags are tested with masks, so one touch may report both a horizontal
				// and a vertical edge.
				mTouchedEdge = mFrame.edgeTouched( (int)event.getX(), (int)event.getY() );
				if( (mTouchedEdge & (mFrame.LEFT|mFrame.RIGHT) ) != 0 ) {
					mFrame.setAnchorVisible(true, false);		// Show horizontal anchor
				}
				if( (mTouchedEdge & (mFrame.TOP|mFrame.BOTTOM) ) != 0 ) {
					mFrame.setAnchorVisible(true, true);		// Show vertical anchor
				}
				if (mFrame.isTouchInRect( (int)event.getX(), (int)event.getY() ) ) {
					mRectTouched = true;
				}
				// Recording the drag origin and marking both pages as moving is skipped while an
				// animation runs.
				if( ! getCurrentView().isAnimating() ) {
					mMovedOffset.set(0, 0);
					mPrevPoint.set(event.getX(), event.getY() );
					getCurrentView().setIsMoving(true);
					getNextView().setIsMoving(true);
				}
				break;
			}
			case MotionEvent.ACTION_UP: {
				mRectTouched = false;
				mState = NOTHING;
				float newZoomScale;
				float oldZoomScale;
				
				TouchableImageView curImgView = getCurrentView();
				
				RectF edgeInfo = new RectF();
				getCurrentView().checkEdge(edgeInfo);
				
				// The new zoom makes the frame's longer side return to frameDefaultLineLength on
				// screen: new = default * old / longer side. For example, default 200, old scale 1
				// and a frame 400 wide by 300 tall give 0.5, a ratio of 0.5; a frame 100 wide by
				// 80 tall gives 2.
				if(mTouchedEdge != 0){		// Is anchored?
					oldZoomScale = curImgView.getScale();
					
					mFrame.setAnchorVisible(false, false);	// Hide anchors
					if( mFrame.getWidthLength() > mFrame.getHeightLength() )
						newZoomScale = (mFrame.frameDefaultLineLength * oldZoomScale ) / mFrame.getWidthLength();
					else
						newZoomScale = (mFrame.frameDefaultLineLength * oldZoomScale ) / mFrame.getHeightLength();
					
					scaleRatio = newZoomScale / oldZoomScale;
					// At maximum zoom, a request to enlarge becomes no change.
					if((curImgView.getScale() == MAX_ZOOM_MAGNIFICATION) && scaleRatio > 1) scaleRatio = 1;
					
					if (curImgView.getDrawStartingPos() != 0.f) {
						curImgView.setDrawStartingPos(0.f);
						curImgView.invalidate();
					}
					
					// These saved values are read by drawNewRect and by correctRect through
					// zoomIsOver after the animation.
					tmpcenterx = mFrame.getCenterX();
					tmpcentery = mFrame.getCenterY();

					prevLeft = mFrame.getRectLeft();
					prevRight = mFrame.getRectRight();
					prevTop = mFrame.getRectTop();
					prevBottom = mFrame.getRectBottom();
					
					prevImageLeft = edgeInfo.left;
					prevImageRight = edgeInfo.right;
					prevImageTop = edgeInfo.top;
					prevImageBottom = edgeInfo.bottom;
					
					// Below scale 1 the zoom is pinned to 1 and the case ends early; above 6 it is
					// capped at 6 and falls through to the normal zoom.
					if(newZoomScale < 1){									// can't zoom out smaller than min image scale
						newZoomScale = 1;
						
						if(scaleRatio != 1){
							mFrame.drawNewRect(tmpcenterx, tmpcentery, 1, getCurruntActivity());
							curImgView.zoomTo(newZoomScale, mFrame.getCenterX(), mFrame.getCenterY(), ZOOM_DURATION);
						}
						break;
					}else if(newZoomScale > MAX_ZOOM_MAGNIFICATION){		// can't zoom out larger than max image scale
						newZoomScale = MAX_ZOOM_MAGNIFICATION;
					}
					if (newZoomScale <= MAX_ZOOM_MAGNIFICATION && scaleRatio !=1){
						mFrame.drawNewRect(tmpcenterx, tmpcentery, newZoomScale, getCurruntActivity());
						curImgView.zoomTo(newZoomScale, mFrame.getCenterX(), mFrame.getCenterY(), ZOOM_DURATION);
					}
				}else{
					// Without an edge drag, a release only refreshes mEdgeInfo; while an animation
					// runs, it instead zooms back to 1 if the scale has dropped below it.
					if ( !(mState == PINCH) && !getCurrentView().isAnimating()) {
						getCurrentView().checkEdge(mEdgeInfo);
					} else {
						if(curImgView.getScale() < 1)	curImgView.zoomTo(1, ZOOM_DURATION);	//prevent image from being smaller than min scale
					}
				}
				mState = NOTHING;
			break;
			}
			case MotionEvent.ACTION_MOVE: {
				TouchableImageView curImgView = getCurrentView();
				// Moves are ignored while the image animates, so a drag cannot fight a running
				// zoom or pan.
				if ( !(mState == PINCH) && !getCurrentView().isAnimating()) {	// Is pinch or animate?
					float dx = event.getX() - mPrevPoint.x;
					float dy = event.getY() - mPrevPoint.y;
					
					mState = MOVING;
					mPrevPoint.set(event.getX(), event.getY());
					curImgView.checkEdge(mEdgeInfo);
					getCropRect();
					float x_gap, y_gap;
				
					// Vertical offset builds up only when the view reports a Y edge.
					if( curImgView.isYEdge() )
						mMovedOffset.y += dy;
					mMovedOffset.x += dx;
					
					// Temproary boundary
					float tmpdx = dx, tmpdy = dy;

					// Dragging the left or top edge passes the negated delta, so an outward drag
					// grows the frame. zoomAction is used in ratio-fixed mode, and the one-axis
					// action otherwise. If the opposite edge then lies more than 5 px beyond the
					// view's bound, the image and the frame are both panned by the delta.
					if(mTouchedEdge != 0) {
						// Resize the frame by the dragged edge
						if((mTouchedEdge & mFrame.LEFT) != 0) {
							if(mModeFixRatio) mFrame.zoomAction(-dx, mEdgeInfo);
							else mFrame.zoomHorizontalAction(-dx, mEdgeInfo);
							x_gap = (mFrame.getRectRight() - curImgView.getRight());
							if(x_gap < 0) x_gap *= -1;
							if(mFrame.getRectRight() > curImgView.getRight() && x_gap >5){
								curImgView.panBy(dx, 0);
								mFrame.moveTo(dx, 0);
							}
						}else if((mTouchedEdge & mFrame.RIGHT) != 0) {
							if(mModeFixRatio) mFrame.zoomAction(dx, mEdgeInfo);
							else mFrame.zoomHorizontalAction(dx, mEdgeInfo);
							x_gap = (mFrame.getRectLeft() - curImgView.getLeft());
							if(x_gap < 0) x_gap *= -1;
							if(mFrame.getRectLeft() < curImgView.getLeft() && x_gap >5){
								curImgView.panBy(dx, 0);
								mFrame.moveTo(dx, 0);
							}
						}
						if((mTouchedEdge & mFrame.TOP) != 0) {
							if(mModeFixRatio) mFrame.zoomAction(-dy, mEdgeInfo);
							else mFrame.zoomVerticalAction(-dy, mEdgeInfo);
							y_gap = (mFrame.getRectBottom() - curImgView.getBottom());
							if(y_gap < 0) y_gap *= -1;
							if(mFrame.getRectBottom() > curImgView.getBottom() && y_gap >5){
								curImgView.panBy(0, dy);
								mFrame.moveTo(0, dy);
							}
						}else if((mTouchedEdge & mFrame.BOTTOM) != 0) {
							if(mModeFixRatio) mFrame.zoomAction(dy, mEdgeInfo);
							else mFrame.zoomVerticalAction(dy, mEdgeInfo);
							y_gap = (mFrame.getRectTop() - curImgView.getTop());
							if(y_gap < 0) y_gap *= -1;
							if(mFrame.getRectTop() < curImgView.getTop() && y_gap >5){
								curImgView.panBy(0, dy);
								mFrame.moveTo(0, dy);
							}
						}
					} else if (mFrame.isTouchInRect( (int)event.getX(), (int)event.getY() ) && mRectTouched) {
						// Move the frame
						if(mFrame.getRectLeft() + dx < RectLeftMin) {
							// Each axis is clamped. Past the screen edge, the frame stops at
							// whichever of the screen edge and the image edge is further inside;
							// past the image edge alone, it stops at the image edge. For example,
							// frame left 10, dx -30 and image left -50 give tmpdx -10, so the
							// frame stops at 0.
							if(RectLeftMin < mEdgeInfo.left) tmpdx = mEdgeInfo.left - mFrame.getRectLeft();
							else	tmpdx = -mFrame.getRectLeft();
						}else if(mFrame.getRectLeft() + dx < mEdgeInfo.left) {
							tmpdx = mEdgeInfo.left - mFrame.getRectLeft();
						}else if(mFrame.getRectRight() + dx > curImgView.getWidth()){
							if(curImgView.getWidth() > mEdgeInfo.right)	tmpdx = mEdgeInfo.right - mFrame.getRectRight();
							else tmpdx = curImgView.getWidth() - mFrame.getRectRight();
						}else if(mFrame.getRectRight() + dx > mEdgeInfo.right) {
							tmpdx = mEdgeInfo.right - mFrame.getRectRight();
						}
						if(mFrame.getRectTop() + dy < RectTopMin) {
							if(RectTopMin < mEdgeInfo.top) tmpdy = mEdgeInfo.top - mFrame.getRectTop();
							else	tmpdy = -mFrame.getRectTop();
						}else if(mFrame.getRectTop() + dy < mEdgeInfo.top) {
							tmpdy = mEdgeInfo.top - mFrame.getRectTop();
						}else if(mFrame.getRectBottom() + dy > curImgView.getHeight()){
							if(curImgView.getHeight() > mEdgeInfo.bottom) tmpdy = mEdgeInfo.bottom - mFrame.getRectBottom();
							else tmpdy = curImgView.getHeight() - mFrame.getRectBottom();
						}else if(mFrame.getRectBottom() + dy > mEdgeInfo.bottom) {
							tmpdy = mEdgeInfo.bottom - mFrame.getRectBottom();
						}
						mFrame.moveTo(tmpdx, tmpdy);
						// Using the frame position after moveTo, a push past the screen edge while
						// the image still extends beyond it pans the image the opposite way, so
						// the picture scrolls under the frame.
						tmpdx=0; tmpdy=0;
						
						// scrolled by pan
						if((mFrame.getRectLeft() + dx < RectLeftMin && mFrame.getRectLeft() + dx > mEdgeInfo.left)
						|| (mFrame.getRectRight() + dx > curImgView.getWidth() && mFrame.getRectRight() + dx < mEdgeInfo.right)) {
								tmpdx = -dx;
						}
						if((mFrame.getRectTop() + dy < RectTopMin && mFrame.getRectTop() + dy > mEdgeInfo.top)
						|| (mFrame.getRectBottom() + dy > curImgView.getHeight() && mFrame.getRectBottom() + dy < mEdgeInfo.bottom)) {
								tmpdy = -dy;
						}
						curImgView.panBy(tmpdx, tmpdy);
					}
					curImgView.invalidate();
				} 
				break;
			}
		}
			
		return true;
	}
	
	/**
	 * Get crop rect
	 * @return Cropped area rect
	 */
	public RectF getCropRect(){
		// Converts frame edges to source pixels by subtracting the displayed image origin and
		// multiplying by source width over displayed width; the same factor is used for both axes.
		// For example, source 512 and displayed width 480 from left 0 turn a frame left of 120
		// into 128.
		RectF retF = new RectF();
		int source_width;
		
	  source_width = mFullImage.getWidth();	//Actural width
		getCurrentView().checkEdge(mEdgeInfo);

		retF.set( (mFrame.getRectLeft()-mEdgeInfo.left)*source_width / mEdgeInfo.width(),		//left
							(mFrame.getRectTop()-mEdgeInfo.top)*source_width / mEdgeInfo.width(),			//top
							(mFrame.getRectRight()-mEdgeInfo.left)*source_width / mEdgeInfo.width(),	//right
							(mFrame.getRectBottom()-mEdgeInfo.top)*source_width / mEdgeInfo.width());	//bottom
		return retF;
	}
	}		// TouchHandler ends

@Override
public void centerChanged(float x_gap, float y_gap){
	// Called by the image view when its centre shifts during a zoom. The frame follows x_gap
	// horizontally, and y_gap vertically only when scaleRatio is below 1. An edge that crosses the
	// image bounds is set back on the bound, and the opposite edge moves by the same gap.
	float gap;
	TouchableImageView curImgView = getCurrentView();
	RectF edgeInfo = new RectF();
	getCurrentView().checkEdge(edgeInfo);
	
	mFrame.setRectLeft(mFrame.getRectLeft() + x_gap);
	if(mFrame.getRectLeft() <= edgeInfo.left) {
		gap = edgeInfo.left - mFrame.getRectLeft();
		mFrame.setRectLeft(edgeInfo.left);
		mFrame.setRectRight(mFrame.getRectRight() + gap);
	}

	mFrame.setRectRight(mFrame.getRectRight() + x_gap);
	if(mFrame.getRectRight() >= edgeInfo.right) {
		gap = mFrame.getRectRight() - edgeInfo.right;
		mFrame.setRectRight(edgeInfo.right);
		mFrame.setRectLeft(mFrame.getRectLeft() - gap);
	}

	if(scaleRatio < 1) {
		mFrame.setRectTop(mFrame.getRectTop() + y_gap);
		if(mFrame.getRectTop() <= edgeInfo.top) {
			gap = edgeInfo.top - mFrame.getRectTop();
			mFrame.setRectTop(edgeInfo.top);
			mFrame.setRectBottom(mFrame.getRectBottom() + gap);
		}

		mFrame.setRectBottom(mFrame.getRectBottom() + y_gap);
		if(mFrame.getRectBottom() >= edgeInfo.bottom) {
			gap = mFrame.getRectBottom() - edgeInfo.bottom;
			mFrame.setRectBottom(edgeInfo.bottom);
			mFrame.setRectTop(mFrame.getRectTop() - gap);
		}

	}

	// When the image fits the screen height, the frame centre's distance from mid-screen is
	// tracked. The first call records it, and later calls compute gap = |initialDist * scale /
	// initialScale - dist| and move the frame that far away from mid-screen, clamped into the
	// image. For example, 100 at scale 1, then scale 2 with dist 150, gives gap 50.
	if(edgeInfo.bottom - edgeInfo.top <= displayHeight) {
		if(counter == 1) {
			initialDist = displayHeight/2 - mFrame.getCenterY();
			if(initialDist < 0) initialDist *= -1;
			initialScale = curImgView.getScale();
		}else{
			float dist = displayHeight/2 - mFrame.getCenterY();
			if(dist < 0) dist *= -1;
			float scale = curImgView.getScale();
			
			gap = initialDist * scale / initialScale - dist;
			if(gap < 0) gap *= -1;
			
			if(mFrame.getCenterY() > displayHeight/2) {
				mFrame.setRectBottom(mFrame.getRectBottom() + gap);
				mFrame.setRectTop(mFrame.getRectTop() + gap);
				
				if(mFrame.getRectBottom() > edgeInfo.bottom) mFrame.moveTo(0, -(mFrame.getRectBottom() - edgeInfo.bottom));
				if(mFrame.getRectTop() < edgeInfo.top) mFrame.moveTo(0, edgeInfo.top - mFrame.getRectTop());
			}else if(mFrame.getCenterY() < displayHeight/2) {
				mFrame.setRectBottom(mFrame.getRectBottom() - gap);
				mFrame.setRectTop(mFrame.getRectTop() - gap);
				
				if(mFrame.getRectBottom() > edgeInfo.bottom) mFrame.moveTo(0, -(mFrame.getRectBottom() - edgeInfo.bottom));
				if(mFrame.getRectTop() < edgeInfo.top) mFrame.moveTo(0, edgeInfo.top - mFrame.getRectTop());
			}
		}
		counter++;
	}else if(edgeInfo.bottom - edgeInfo.top > displayHeight) {
		// A taller image measures the distance from the image bottom instead; the frame moves down
		// by the gap when nearer the bottom than the top, and up when nearer the top, then is
		// clamped into the image.
		if(counter2 == 1) {
			initialDist = edgeInfo.bottom - mFrame.getCenterY();
			if(initialDist < 0) initialDist *= -1;
			initialScale = curImgView.getScale();
		}else{
			float dist = edgeInfo.bottom - mFrame.getCenterY();
			if(dist < 0) dist *= -1;
			float scale = curImgView.getScale();
			
			gap = initialDist * scale / initialScale - dist;
			if(gap < 0) gap *= -1;
			
			if(edgeInfo.bottom - mFrame.getCenterY() < mFrame.getCenterY() - edgeInfo.top) {
				mFrame.setRectBottom(mFrame.getRectBottom() + gap);
				mFrame.setRectTop(mFrame.getRectTop() + gap);
				
				if(mFrame.getRectBottom() > edgeInfo.bottom) mFrame.moveTo(0, -(mFrame.getRectBottom() - edgeInfo.bottom));
				if(mFrame.getRectTop() < edgeInfo.top) mFrame.moveTo(0, edgeInfo.top - mFrame.getRectTop());
			}else if(edgeInfo.bottom - mFrame.getCenterY() > mFrame.getCenterY() - edgeInfo.top) {
				mFrame.setRectBottom(mFrame.getRectBottom() - gap);
				mFrame.setRectTop(mFrame.getRectTop() - gap);
				
				if(mFrame.getRectBottom() > edgeInfo.bottom) mFrame.moveTo(0, -(mFrame.getRectBottom() - edgeInfo.bottom));
				if(mFrame.getRectTop() < edgeInfo.top) mFrame.moveTo(0, edgeInfo.top - mFrame.getRectTop());
			}
		}
		counter2++;
	}
	
	// Zoomed past 1, a frame outside the screen is shifted back inside at the same size, and the
	// image pans by the same amount with animation. For example, right 830 with displayWidth 800
	// moves the frame left by 30 and pans the image by -30.
	if(curImgView.getScale() > 1.0f) {
		if(mFrame.getRectLeft() < 0) {
			mFrame.setRectRight(mFrame.getRectRight() + (-1) * mFrame.getRectLeft());
			curImgView.panBy((-1) * mFrame.getRectLeft(), 0, ZOOM_DURATION);
			mFrame.setRectLeft(0);
		}
		if(mFrame.getRectRight() > displayWidth) {
			mFrame.setRectLeft(mFrame.getRectLeft() - (mFrame.getRectRight() - displayWidth));
			curImgView.panBy((-1) * (mFrame.getRectRight() - displayWidth), 0, ZOOM_DURATION);
			mFrame.setRectRight(displayWidth);
		}
		if(mFrame.getRectTop() < 0) {
			mFrame.setRectBottom(mFrame.getRectBottom() + (-1) * mFrame.getRectTop());
			curImgView.panBy(0, (-1) * mFrame.getRectTop(), ZOOM_DURATION);
			mFrame.setRectTop(0);
		}
		if(mFrame.getRectBottom() > displayHeight) {
			mFrame.setRectTop(mFrame.getRectTop() - (mFrame.getRectBottom() - displayHeight));
			curImgView.panBy(0, (-1) * (mFrame.getRectBottom() - displayHeight), ZOOM_DURATION);
			mFrame.setRectBottom(displayHeight);
		}
	}
}
}
