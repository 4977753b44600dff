/*
 * Lets the user drag four corner anchors over an image, warps the bitmap with the native
 * ImageStretcher according to where they sit, then on a second press saves the result as a JPEG
 * and returns its Uri. The activity is in one of two modes, editing or preview, tracked by
 * imageModified; Stretch moves it from editing to preview, while Cancel or Back move it back by
 * reloading the image from currentImageUri. AnchorLayout overlays the image, and its anchorBound
 * (where the bitmap is drawn) links screen positions to bitmap pixels. Across a configuration
 * change the bitmap is handed to the next instance and the mode flag rides in the launching
 * intent.
 */
package com.cylazo.mobireader.imagetopdf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylazo.imageviewer.LoadLocalFullImage;
import com.cylazo.mobireader.MenuHelper;
import com.cylazo.mobireader.pro.R;
import com.cylazo.mobireader.util.MobiUtil;
import com.cylazo.util.MiscUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ImageStretchActivity extends Activity implements View.OnClickListener 
{
    public static final String EXTRA_IMAGE_PATH = "targetBitmapPath";
    public static final String EXTRA_MODIFIED_IMAGE = "modifiedImage";
    public static final String RES_EXTRA_MODIFIED_IMG_PATH = "modifiedImagePath";		
    public static final int RESULT_CODE_MODIFICATION_DONE = -1;
   
    AnchorLayout anchorLayout = null;

    LoadLocalFullImage mImageLoader = null;
    
    Uri currentImageUri = null;
    
    ImageView imgView = null;
    
    Bitmap currentBitmap = null;
    
    boolean imageModified = false;
    
    /**
     * Starts false on every new instance, so the setup block in onCreate runs once per instance.
     */
    boolean mIsExtraDataLoaded = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        
        try
        {
        	// Returns the bitmap retained by a previous instance across a configuration change, or
        	// null on a first launch; the flag comes from the extra written in
        	// onRetainNonConfigurationInstance.
        	currentBitmap = (Bitmap)getLastNonConfigurationInstance();
        	imageModified = getIntent().getBooleanExtra(EXTRA_MODIFIED_IMAGE, false);
    	}
    	catch(NullPointerException e)
    	{
    		imageModified = false;
    	}
        
        if (!mIsExtraDataLoaded) 
        {
            setContentView(R.layout.imagestretchview);
            
            mImageLoader = new LoadLocalFullImage(this);

            findViewById(R.id.ImagetoPDF_StretchView_Stretch).setOnClickListener(this);
            findViewById(R.id.ImagetoPDF_StretchView_Cancel).setOnClickListener(this);

            imgView = (ImageView) findViewById(R.id.stretchImageView);

            currentImageUri = (Uri) getIntent().getParcelableExtra(EXTRA_IMAGE_PATH);
            createAnchors();

            if(imageModified)
            {
            	((Button)findViewById(R.id.ImagetoPDF_StretchView_Stretch)).setText(R.string.c_bt_done);
            	imgView.setImageBitmap(currentBitmap);
            }
            else
            {
            	// In editing mode any retained bitmap is recycled inside loadCurrentImage and the
            	// unwarped image is reloaded from the Uri.
            	loadCurrentImage();
            }

            mIsExtraDataLoaded = true;
        }
        
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        ((TextView)findViewById(R.id.custom_title)).setText(R.string.imgtopdf_stretch_activity_title);
        
        if(imageModified)
        {
        	anchorLayout.setVisibility(View.INVISIBLE);
        }
        else
        {
        	anchorLayout.setVisibility(View.VISIBLE);
        }
    }

    /** Whether onRetainNonConfigurationInstance() is invoked */
	private boolean isSetNonConfiguration = false;

	@Override
	public Object onRetainNonConfigurationInstance() 
	{
		isSetNonConfiguration = true;
		getIntent().putExtra(EXTRA_MODIFIED_IMAGE, imageModified);
		return currentBitmap;
	}

	@Override
	protected void onDestroy() 
	{
		// Recycling here only when the bitmap was not passed on keeps the next instance from
		// showing a recycled bitmap.
		if (!isSetNonConfiguration && currentBitmap != null) 
		{
			currentBitmap.recycle();
			currentBitmap = null;
           
		}
		
		super.onDestroy();
	}

	/**
	 * Recycling first frees the old pixels before the reload, which also discards any warp applied
	 * by stretchImage.
	 */
	public void loadCurrentImage()
	{
		if(currentBitmap != null)
		{
			currentBitmap.recycle();
			currentBitmap = null;
		}
		
        currentBitmap = mImageLoader.loadImage(currentImageUri);
        imgView.setImageBitmap(currentBitmap);
	}

	/**
	 * Converts each anchor center into bitmap pixels and registers it in index order 0 to 3, which
	 * matches ImageStretcher's top-left, top-right, bottom-left, bottom-right positions. The
	 * pixels are then copied raw into a byte buffer, warped natively into a second buffer and
	 * copied back. The bitmap is overwritten in place, so it must be mutable.
	 */
	protected void stretchImage()
	{
		// Do actual stretching process
		ImageStretcher stretcher = new ImageStretcher();

		// The anchor bound is the bitmap as drawn; each axis has its own ratio to bitmap pixels.
		// Example: a bitmap 1600 px wide drawn 400 px wide gives 4, so anchor x 50 becomes 200.
		float coordRatio = (float) currentBitmap.getWidth() / anchorLayout.anchorBound.width();		
		float coordRatioY = (float) currentBitmap.getHeight() / anchorLayout.anchorBound.height();
		Point[] anchorPts = anchorLayout.getAnchorPosOnBound();
		for(int i = 0; i < anchorPts.length; i++)
		{
			anchorPts[i].set(
				(int)(anchorPts[i].x * coordRatio), 
				(int)(anchorPts[i].y * coordRatioY)
			);
	
			stretcher.setStretchPoint(i, anchorPts[i].x, anchorPts[i].y);
		}

		// Row bytes times height covers the whole pixel block, including any row padding.
		ByteBuffer bufSrc = ByteBuffer.allocate(currentBitmap.getRowBytes()*currentBitmap.getHeight());
		ByteBuffer bufDst = ByteBuffer.allocate(bufSrc.capacity());			
		currentBitmap.copyPixelsToBuffer(bufSrc);

		stretcher.stretchImage(
				bufSrc.array(), 
				currentBitmap.getWidth(), 
				currentBitmap.getHeight(), 
				currentBitmap.getRowBytes()/currentBitmap.getWidth(), 
				bufDst.array()
		);

		currentBitmap.copyPixelsFromBuffer(bufDst);		
	}
	
	/**
	 * The Stretch button does two jobs: in editing mode it warps and switches to preview (its
	 * label becomes done); in preview mode it saves and finishes.
	 */
	@Override
	public void onClick(View v) 
	{
		switch(v.getId()) 
		{
			case R.id.ImagetoPDF_StretchView_Stretch:			
				if(!imageModified)
				{
					imageModified = true;
					
					stretchImage();
					
					((Button)findViewById(R.id.ImagetoPDF_StretchView_Stretch)).setText(R.string.c_bt_done);
					anchorLayout.setVisibility(View.INVISIBLE);
				}
				else
				{
					boolean isSucceeded;
					Intent data = new Intent();
					
					if(MobiUtil.checkTmpDirectory())
					{
						isSucceeded = true;
						
						FileOutputStream fos = null;
						// The output goes to a new temp file; the result is returned as a file Uri
						// rather than as pixels.
						File modifiedFile = new File(MenuHelper.mobiTmpFolder, MiscUtil.getTempFileName("p", "jpg"));
						try
						{
							fos = new FileOutputStream(modifiedFile);
							// Quality 100 is the highest JPEG quality.
							currentBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
							fos.close();
							
							data.putExtra(RES_EXTRA_MODIFIED_IMG_PATH, Uri.fromFile(modifiedFile));
							
							// The source file is deleted only after the new file has been written
							// and closed, and only when the Uri path names a regular file.
							File previousFile = new File(currentImageUri.getPath());
							if(previousFile.isFile())
							{
								previousFile.delete();
							}
						} 
						catch (FileNotFoundException e) 
						{
							isSucceeded = false;
							e.printStackTrace();
						} 
						catch (IOException e) 
						{
							isSucceeded = false;
							e.printStackTrace();
						} 
						finally
						{
							if(fos != null)
							{
								try 
								{
									fos.close();
								} 
								catch (IOException e) 
								{
									e.printStackTrace();
								}
							}
						}
					}
					else
					{
						isSucceeded = false;
					}
					
					if(isSucceeded)
					{
						// -1 is the same value as Activity.RESULT_OK.
						setResult(RESULT_CODE_MODIFICATION_DONE, data);
					}
					else
					{
						// On any failure the caller gets RESULT_CANCELED together with the
						// original intent.
						setResult(RESULT_CANCELED, getIntent());
					}
					
					finish();
				}
				break;
	
			case R.id.ImagetoPDF_StretchView_Cancel:
				// In preview mode Cancel reverts to editing with anchors back at the corners; in
				// editing mode it leaves the activity.
				if(imageModified)
				{
					imageModified = false;
					((Button)findViewById(R.id.ImagetoPDF_StretchView_Stretch)).setText(R.string.c_bt_correct);
					loadCurrentImage();
					anchorLayout.resetAnchorPosition();
					anchorLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					setResult(RESULT_CANCELED, getIntent());
					finish();
				}
				break;
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Back mirrors Cancel, undoing a warp before it exits.
		if(!imageModified)
		{
			setResult(RESULT_CANCELED, getIntent());
			finish();
		}
		else
		{
			imageModified = false;
			((Button)findViewById(R.id.ImagetoPDF_StretchView_Stretch)).setText(R.string.c_bt_correct);
			loadCurrentImage();
			anchorLayout.resetAnchorPosition();
			anchorLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Overlay holding four AnchorView children that it places itself, plus the outline joining
	 * their centers. A touch down on an anchor marks it as moving; this layout then drags it on
	 * move events it sees while intercepting.
	 */
	private class AnchorLayout extends ViewGroup
	{
		/**
		 * These indices are also the stretch-point order passed to ImageStretcher.
		 */
		public final int TOPLEFT_ANCHOR = 0;
		public final int TOPRIGHT_ANCHOR = 1;
		public final int BOTTOMLEFT_ANCHOR = 2;
		public final int BOTTOMRIGHT_ANCHOR = 3;
		public final int TOTAL_ANCHORS = 4;
		/**
		 * Placeholders, replaced from dimension resources in initializeViews before any AnchorView
		 * reads them.
		 */
		protected int DEFAULT_ANCHOR_WIDTH = 100;
		protected int DEFAULT_ANCHOR_HEIGHT = 100;
		protected int DEFAULT_ANCHOR_ICON_WIDTH = 50;
		protected int DEFAULT_ANCHOR_ICON_HEIGHT = 50;
		protected final int ANCHOR_COLOR = Color.RED;
		protected AnchorView[] anchors;
		protected AnchorView currentMovingAnchor = null;
		protected Point prevPoint = new Point();
		protected Rect anchorBound = new Rect();

		public AnchorLayout(Context context)
		{
			super(context);
			initializeViews(context);
		}
		
		public AnchorLayout(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			initializeViews(context);
		}

		public AnchorLayout(Context context, AttributeSet attrs, int defStyle)
		{
			super(context, attrs, defStyle);
			initializeViews(context);
		}

		/**
		 * Gives the anchor centers relative to anchorBound's top-left, i.e. in drawn-image
		 * coordinates, which stretchImage scales to bitmap pixels.
		 */
		public Point[] getAnchorPosOnBound()
		{
			Point[] pts = new Point[TOTAL_ANCHORS];
			for(int i = 0; i < TOTAL_ANCHORS; i++)
			{
				pts[i] = new Point();
				Point centerOfAnchor = anchors[i].getAnchorCenter();
				pts[i].set(
					centerOfAnchor.x - anchorBound.left, 
					centerOfAnchor.y - anchorBound.top
				);				
			}

			return pts;
		}

		protected void initializeViews(Context context) 
		{
			Resources resources = context.getResources();
			// The sizes must be loaded before the loop below, because each AnchorView constructor
			// uses them to place its icon.
			DEFAULT_ANCHOR_WIDTH = resources.getDimensionPixelSize(R.dimen.imgtopdf_anchor_width);
			DEFAULT_ANCHOR_HEIGHT = resources.getDimensionPixelSize(R.dimen.imgtopdf_anchor_height);
			DEFAULT_ANCHOR_ICON_WIDTH = resources.getDimensionPixelSize(R.dimen.imgtopdf_anchor_icon_width);
			DEFAULT_ANCHOR_ICON_HEIGHT = resources.getDimensionPixelSize(R.dimen.imgtopdf_anchor_icon_height);
			// Without this a ViewGroup skips onDraw, and the outline would not appear.
			setWillNotDraw(false);

			anchors = new AnchorView[TOTAL_ANCHORS];
			for(int i = 0; i < TOTAL_ANCHORS; i++)
			{
				anchors[i] = new AnchorView(getContext());
				addView(anchors[i]);
			}
		}

		/**
		 * Each anchor box sits inside its corner of rect, so its center is half a box in from the
		 * corner: with a 100 px box and rect.left 0, the top-left center x is 50.
		 */
		public void setAnchorRect(Rect rect)
		{			
			anchors[TOPLEFT_ANCHOR].layout(
				rect.left, 
				rect.top, 
				rect.left + DEFAULT_ANCHOR_WIDTH, 
				rect.top + DEFAULT_ANCHOR_HEIGHT
			);
			
			anchors[TOPRIGHT_ANCHOR].layout(
				rect.right - DEFAULT_ANCHOR_WIDTH, 
				rect.top, 
				rect.right, 
				rect.top + DEFAULT_ANCHOR_HEIGHT
			);
			
			anchors[BOTTOMLEFT_ANCHOR].layout(
				rect.left, 
				rect.bottom - DEFAULT_ANCHOR_HEIGHT, 
				rect.left + DEFAULT_ANCHOR_WIDTH, 
				rect.bottom
			);
			
			anchors[BOTTOMRIGHT_ANCHOR].layout(
				rect.right - DEFAULT_ANCHOR_WIDTH, 
				rect.bottom - DEFAULT_ANCHOR_HEIGHT, 
				rect.right, 
				rect.bottom
			);
			
			invalidate();
		}
		
		public void resetAnchorPosition()
		{
			setAnchorRect(anchorBound);
		}

		@Override
		public boolean onInterceptTouchEvent (MotionEvent evt)
		{
			// Uses raw screen coordinates for the delta, since view-local coordinates shift as the
			// anchor itself moves.
			if(MotionEvent.ACTION_MOVE == evt.getAction() && currentMovingAnchor != null)
			{
				Point newPosition = new Point(
					currentMovingAnchor.getLeft() + ((int)evt.getRawX() - prevPoint.x), 
					currentMovingAnchor.getTop() + ((int)evt.getRawY() - prevPoint.y)
				);

				// Clamping the box's left and top to half a box outside the bound keeps its center
				// inside anchorBound: with a 100 px box and bound.left 20, left stays at or above
				// -30, so center x stays at or above 20.
				newPosition.x = Math.max(newPosition.x, anchorBound.left - (DEFAULT_ANCHOR_WIDTH >> 1));
				newPosition.x = Math.min(newPosition.x, anchorBound.right - (DEFAULT_ANCHOR_WIDTH >> 1));
				newPosition.y = Math.max(newPosition.y, anchorBound.top - (DEFAULT_ANCHOR_HEIGHT >> 1));
				newPosition.y = Math.min(newPosition.y, anchorBound.bottom - (DEFAULT_ANCHOR_HEIGHT >> 1));

				prevPoint.x = (int)evt.getRawX();
				prevPoint.y = (int)evt.getRawY();

				currentMovingAnchor.layout(
					newPosition.x, 
					newPosition.y, 
					newPosition.x + currentMovingAnchor.getWidth(), 
					newPosition.y + currentMovingAnchor.getHeight()
				);
				
				invalidate();
			}
			
			// Returning the default result lets the events keep reaching the AnchorView, whose
			// ACTION_UP clears currentMovingAnchor.
			return super.onInterceptTouchEvent(evt);
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) 
		{
			// Any layout change rereads where imgView draws the bitmap (it may be letterboxed in
			// the view) and moves the anchors back to the corners, discarding dragged positions.
			if(changed)
			{
				imgView.getGlobalVisibleRect(anchorBound);
				anchorBound.set(imgView.getLeft(), imgView.getTop(), imgView.getRight(), imgView.getBottom());
				if(imgView.getDrawable() != null)
				{
					// Maps the drawable's bounds through the image matrix to get the scaled image
					// rect, then shifts it by the view position and padding.
					RectF shown = new RectF(imgView.getDrawable().getBounds());
					imgView.getImageMatrix().mapRect(shown);
					shown.offset(imgView.getLeft() + imgView.getPaddingLeft(), imgView.getTop() + imgView.getPaddingTop());
					shown.round(anchorBound);
				}
				setAnchorRect(anchorBound);
			}			
		}
		
		@Override
		protected void onDraw(Canvas canvas)
		{
			// Draws the quadrilateral TL, TR, BR, BL through the anchor centers; it is redrawn by
			// the invalidate calls after each move or reset.
			Paint paint = new Paint();
			paint.setColor(ANCHOR_COLOR);
			paint.setStrokeWidth(2);
			Point TLAnchorCenter = anchors[TOPLEFT_ANCHOR].getAnchorCenter();
			Point TRAnchorCenter = anchors[TOPRIGHT_ANCHOR].getAnchorCenter();
			Point BLAnchorCenter = anchors[BOTTOMLEFT_ANCHOR].getAnchorCenter();
			Point BRAnchorCenter = anchors[BOTTOMRIGHT_ANCHOR].getAnchorCenter();
			canvas.drawLine(TLAnchorCenter.x, TLAnchorCenter.y, TRAnchorCenter.x, TRAnchorCenter.y, paint);
			canvas.drawLine(TRAnchorCenter.x, TRAnchorCenter.y, BRAnchorCenter.x, BRAnchorCenter.y, paint);
			canvas.drawLine(BRAnchorCenter.x, BRAnchorCenter.y, BLAnchorCenter.x, BLAnchorCenter.y, paint);
			canvas.drawLine(BLAnchorCenter.x, BLAnchorCenter.y, TLAnchorCenter.x, TLAnchorCenter.y, paint);
		}

		/**
		 * One draggable handle; its icon is centered by explicit bounds, e.g. a 100 px box with a
		 * 50 px icon puts the icon at 25 to 75.
		 */
		protected class AnchorView extends RelativeLayout
		{
		    public AnchorView(Context context) 
		    {
				super(context);

				View tmpview = new View(context);				

				tmpview.setBackgroundResource(R.drawable.ic_anchor);
				tmpview.layout(
					(DEFAULT_ANCHOR_WIDTH - DEFAULT_ANCHOR_ICON_WIDTH) >> 1, 
					(DEFAULT_ANCHOR_HEIGHT - DEFAULT_ANCHOR_ICON_HEIGHT) >> 1, 
					((DEFAULT_ANCHOR_WIDTH - DEFAULT_ANCHOR_ICON_WIDTH) >> 1) + DEFAULT_ANCHOR_ICON_WIDTH, 
					((DEFAULT_ANCHOR_HEIGHT - DEFAULT_ANCHOR_ICON_HEIGHT) >> 1) + DEFAULT_ANCHOR_ICON_HEIGHT);
				setGravity(13);
				
				addView(tmpview);
			}
			
			@Override
			public boolean onTouchEvent(MotionEvent event)
			{
			    final boolean consumed;
			    // Claiming ACTION_DOWN keeps the following moves flowing to this view through the
			    // parent, where the actual drag happens.
			    if(MotionEvent.ACTION_DOWN == event.getAction())
			    {
			    	currentMovingAnchor = this;
			    	prevPoint.set((int)event.getRawX(), (int)event.getRawY());
			        consumed = true;
			    }
			    else if(MotionEvent.ACTION_MOVE == event.getAction())
			    {
			        consumed = true;
			    }
			    else if(MotionEvent.ACTION_UP == event.getAction())
			    {
			        currentMovingAnchor = null;
			        consumed = true;
			    }
			    else
			    {
			    	consumed = super.onTouchEvent(event);
			    }
			    
			    return consumed;
			}
			
			public Point getAnchorCenter()
			{
				Point center = new Point ();
				// The center is in the parent AnchorLayout's coordinates.
				center.x = getLeft() + (getWidth() >> 1);
				center.y = getTop() + (getHeight() >> 1);
				
				return center;
			}
			
			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b) 
			{
				
			}
		}
	}

	private void createAnchors()
	{
		FrameLayout layout = (FrameLayout)findViewById(R.id.ImagetoPDF_StretchView);
				
		anchorLayout = new AnchorLayout(this);
		
		// Added as the last child, so it draws over the image.
		layout.addView(anchorLayout);		
	}
}
