/*
 * Draws a crop rectangle over the image in the shared static ViewSwitcher, dims everything outside
 * it and puts scaled anchor bitmaps at the midpoints of its edges. The constructor builds the
 * first rectangle from the current view's scaled image bounds and a short side from getShortLine,
 * and records in ImageCropActivity whether the image is at least as wide as the display. Callers
 * hit-test with edgeTouched and isTouchInRect, then change the rectangle through moveTo, the zoom
 * methods, drawNewRect or the raw setters. mSwitcher must be set before construction, because the
 * constructor reads its current view.
 */
package com.cylazo.imageviewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.Display;
import android.view.View;
import android.widget.ViewSwitcher;

import com.cylazo.mobireader.pro.R;
import com.cylazo.mobireader.util.SafetyBitmapFactory;

/**
 * ImageCropFrame
 * Crop frame drawn over the current image, with anchors on each edge.
 */

public class ImageCropFrame extends View{
	/* Public Static Constants */
	public static final int ANCHOR_SIZE = 50;

	/* Private Members */
	private Bitmap mAnchorVertical = null;
	private Bitmap mAnchorHorizontal = null;

	/**
	 * The zoom methods enlarge a negative difference so that a side is not pushed below this
	 * length.
	 */
	public static final int MINIMUM_LINE_LENGTH = 50;
	private int mWidth;
	private int mHeight;
	
	private boolean mAnchorVisibleH = true;
	private boolean mAnchorVisibleV = true;

	/**
	 * View coordinates of the crop rectangle, read by onDraw and all hit tests.
	 */
	private float left, top, bottom, right;
	
	/**
	 * Bit flags OR-ed together by edgeTouched, so a touch at the top-left corner yields
	 * LEFT_TOUCH|TOP_TOUCH = 0x03.
	 */
	public final int LEFT_TOUCH = 0x01;
	public final int TOP_TOUCH = 0x02;
	public final int RIGHT_TOUCH = 0x04;
	public final int BOTTOM_TOUCH = 0x08;
	public final int LEFT = LEFT_TOUCH, TOP = TOP_TOUCH, RIGHT = RIGHT_TOUCH, BOTTOM = BOTTOM_TOUCH;
	
	public float frameDefaultLineLength = 300;

	/**
	 * Static, so every instance draws against whichever view this switcher shows.
	 */
	public static ViewSwitcher mSwitcher;
	
	/**
	 * When false, onDraw draws nothing at all, not even the superclass content.
	 */
	public static boolean allowDrawRect = true;
	
	public ImageCropFrame(Context context, Activity parentActivity, int w, int h){
    	super(context);
    	mWidth = w;
    	mHeight = h;
    	
        Display display = parentActivity.getWindowManager().getDefaultDisplay();
        int shortLine = 0;
        int saveLine = 0;

    	if (saveLine != 0)
    		shortLine = saveLine;
    	else
    		shortLine = getShortLine(parentActivity);
    	
    	RectF ScaledImageRect = new RectF();
    	// checkEdge fills the rect with the bounds of the scaled image in the current view.
    	ImageCropFrame.this.getCurrentView().checkEdge(ScaledImageRect);
    	
    	if (ScaledImageRect.width() >= display.getWidth())
    		ImageCropActivity.mIsWidthLong = true;
    	else
    		ImageCropActivity.mIsWidthLong = false;

    	// With fixed ratio on a wide image the width is shortLine centred on the display: width
    	// 480 and shortLine 300 give left 240-150=90 and right 390, both integer halves.
    	if (ImageCropActivity.mIsWidthLong){
    		if (ImageCropActivity.mModeFixRatio == true ){
	        	left = display.getWidth()/2 - shortLine/2;
	        	right = display.getWidth()/2 + shortLine/2;
			}
			else{
	    		left = ScaledImageRect.left;
	        	right = ScaledImageRect.right;
			}

        	top = ScaledImageRect.top;
        	bottom = ScaledImageRect.bottom;
    	}
    	else
    	{
			left = ScaledImageRect.left;
        	right = ScaledImageRect.right;
    		// A tall image with fixed ratio is centred vertically on the image: top 100 and bottom
    		// 700 with shortLine 300 give 250 and 550.
    		if (ImageCropActivity.mModeFixRatio == true ){
	        	top = (ScaledImageRect.bottom + ScaledImageRect.top)/2 - shortLine/2;
	        	bottom = (ScaledImageRect.bottom + ScaledImageRect.top)/2 + shortLine/2;
    		}
			else
			{
	        	top = ScaledImageRect.top;
	        	bottom = ScaledImageRect.bottom;
			}
    	}

    	if (shortLine < frameDefaultLineLength){
    		frameDefaultLineLength = (float) shortLine;
    	}

    	Bitmap AnchorVertical = SafetyBitmapFactory.decodeResource(getResources(),R.drawable.camera_crop_height);
    	Bitmap AnchorHorizontal = SafetyBitmapFactory.decodeResource(getResources(),R.drawable.camera_crop_width);

    	AbsoluteXYImageScaler scaler = new AbsoluteXYImageScaler();
    	Point anchorsize = new Point(ANCHOR_SIZE,ANCHOR_SIZE);
    	// Both anchors are scaled to ANCHOR_SIZE square, which is what the ANCHOR_SIZE/2 offsets
    	// in onDraw and edgeTouched assume.
    	mAnchorVertical = scaler.scaleImage(AnchorVertical, anchorsize);
    	mAnchorHorizontal = scaler.scaleImage(AnchorHorizontal, anchorsize);
    }

	@Override
    protected void onDraw(Canvas canvas){
		if (allowDrawRect == true){
			super.onDraw(canvas);
	
			Paint paint = new Paint();
			paint.setColor(0xFFFF8000);
			paint.setStrokeWidth(3);
	
			Paint maskpaint = new Paint();
			maskpaint.setColor(0x80000000);
			
			
	    	// Left and right strips span the full height, while the top and bottom strips span
	    	// only left to right, so the four masks never overlap. Sizes come from the current
	    	// image view, not from this view.
	    	canvas.drawRect(0,0,left,ImageCropFrame.this.getCurrentView().getHeight(),maskpaint);
	    	canvas.drawRect(right,0,ImageCropFrame.this.getCurrentView().getWidth(),ImageCropFrame.this.getCurrentView().getHeight(), maskpaint);
	    	canvas.drawRect(left,0,right, top, maskpaint);
	    	canvas.drawRect(left,bottom, right, ImageCropFrame.this.getCurrentView().getHeight(), maskpaint);
	
	    	
	    	//Rectangle
			canvas.drawLine(left, top , left, bottom, paint);
			canvas.drawLine(right, top , right, bottom, paint);
			canvas.drawLine(left, top , right, top, paint);
			canvas.drawLine(left, bottom , right, bottom, paint);
	
			//Anchor
			if(mAnchorVisibleH == true){
				// Horizontal anchors sit at the vertical midpoint of the left and right edges,
				// vertical anchors at the horizontal midpoint of the top and bottom edges.
				canvas.drawBitmap(mAnchorHorizontal, left-ANCHOR_SIZE/2, (top+bottom)/2-ANCHOR_SIZE/2, paint);
				canvas.drawBitmap(mAnchorHorizontal, right-ANCHOR_SIZE/2, (top+bottom)/2-ANCHOR_SIZE/2, paint);
			}if(mAnchorVisibleV == true){
				canvas.drawBitmap(mAnchorVertical, (left+right)/2-ANCHOR_SIZE/2, top-ANCHOR_SIZE/2, paint);
				canvas.drawBitmap(mAnchorVertical, (left+right)/2-ANCHOR_SIZE/2, bottom-ANCHOR_SIZE/2, paint);
			}
		}
	}

    public void setAnchorVisible(boolean visibleH,boolean visibleV){
    	mAnchorVisibleH = visibleH;
    	mAnchorVisibleV = visibleV;
    	invalidate();
    }

    public float getWidthLength(){
    	return right - left;
    }

    public float getHeightLength(){
    	return bottom - top;
    }
    
    public float getRectRight(){
    	return right;
    }
    public float getRectTop(){
    	return top;
    }
    public float getRectBottom(){
    	return bottom;
    }
    public float getRectLeft(){
    	return left;
    }
    
    public void setRectLeft(float inputX){
    	left = inputX;
    }
    public void setRectRight(float inputX){
    	right = inputX;
    }
    public void setRectTop(float inputY){
    	top = inputY;
    }
    public void setRectBottom(float inputY){
    	bottom = inputY;
    }

    public void moveTo(float dX, float dY){
    	// Each delta is cut to an int first, so a drag of 2.7 moves by 2 and drags under one pixel
    	// are lost. No edge clamping is done here.
    	left += (int)dX;
    	right += (int)dX;
    	top += (int)dY;
    	bottom += (int)dY;
        invalidate();
    }
    
    public float getCenterX() {
    	return (left+right)/2;
    }
    public float getCenterY() {
    	return (top+bottom)/2;
    }
    /**
     * Grows every side by difference (a negative value shrinks), keeps the rectangle inside
     * edge_info, then squares it. The counters tmpl/tmpt/tmpr/tmpb say how many times difference
     * is applied to each side.
     */
    public void zoomAction(float difference, RectF edge_info){
    	boolean mNeedAdjust = false;
    	int tmpl = 0, tmpr = 0, tmpt = 0, tmpb = 0;
    	
    	//Minimum size justification;
		if( MINIMUM_LINE_LENGTH > getWidthLength() + 2 * difference){
			// Raises difference so the new width is exactly the minimum: width 60 and difference
			// -10 give 40, so difference becomes -10+(50-60+20)/2 = -5.
			difference += (MINIMUM_LINE_LENGTH - getWidthLength() - 2 * difference) / 2 ; 
		}
    	
    	// The whole resize, including invalidate, is skipped when the width is already under the
    	// minimum.
    	if (MINIMUM_LINE_LENGTH <= (int)getWidthLength()){
    		// A side that would cross its edge is pinned to that edge and the opposite side is
    		// counted twice. If the opposite side would also cross, mNeedAdjust cancels the move.
    		// Example: left 10, right 200, edges 0 and 400, difference 20 give left 0 and tmpr 2.
    		if( left - difference < edge_info.left ){
    			if(right + difference < edge_info.right){
    				++tmpr;
    				left = edge_info.left;
    			}else{
    				mNeedAdjust = true;
    			}
    		}
    		else { ++tmpl; }
    				
    		if(top - difference < edge_info.top ){
    			if(bottom + difference < edge_info.bottom){
    				++tmpb;
    				top = edge_info.top;
    			}else{
    				mNeedAdjust = true;
    			}
    		}
    		else { ++tmpt; }
    		
    		if(right + difference > edge_info.right ){
    			if(left - difference > edge_info.left){
    				++tmpl;
    				right = edge_info.right;
    			}else{
    				mNeedAdjust = true;
    			}
    		}
    		else { ++tmpr; }
    		
    		if(bottom + difference > edge_info.bottom){
    			if(top - difference > edge_info.top){
    				++tmpt;
    				bottom = edge_info.bottom;
    			}else{
    				mNeedAdjust = true;
    			}
    		}
    		else { ++tmpb; }
    		
    		//Modify difference factor
    		if (!mNeedAdjust){
    			// difference is cut to an int here, and a count of 2 moves that side twice as far.
    			// In the example above, right becomes 200+40 = 240.
    			left = left - (int)difference * tmpl;
    			top = top - (int)difference * tmpt;
    			right = right + (int)difference * tmpr;		
    			bottom = bottom + (int)difference * tmpb;
    			
    			//Edge Bound Check..
    			if( left < edge_info.left ){
    				left = edge_info.left;
    			}
    			if( top < edge_info.top ){
    				top = edge_info.top;
    			}
    			if( right > edge_info.right ){
    				right = edge_info.right;
    			}
    			if( bottom > edge_info.bottom ){
    				bottom = edge_info.bottom;
    			}
    		}
    		
    		float prevLeft = left;
    		float prevRight = right;
    		float prevTop = top;
    		float prevBottom = bottom;
    		
    		// The longer dimension is trimmed to the shorter. The side counted twice is the one
    		// moved, otherwise both sides are trimmed equally. Example: left 0, right 240 and
    		// height 200 with tmpr 2 give right 200.
    		if(Math.round(getWidthLength()) != Math.round(getHeightLength())){
    			// Width is longer
    			if( getWidthLength() > getHeightLength()){
    				// Change Width
    				if(tmpl == 2){ //Left-Side
    					left = prevRight - prevLeft + prevLeft - (prevBottom - prevTop);
    				}else if(tmpr == 2){ // Right-Side
    					right = prevRight - (prevRight - prevLeft - (prevBottom - prevTop)) ;
    				}else{
    					left = prevLeft + (prevRight - prevLeft - (prevBottom - prevTop))/2;
    					right = prevRight - (prevRight - prevLeft - (prevBottom - prevTop))/2 ;    					
    				}
    			}else{
    				// Change Height
    				if(tmpt == 2){ // Top-Side
    					top = prevBottom - prevTop - (prevRight - prevLeft) + prevTop;
    				}else if(tmpb == 2){ //Bottom-Side
    					bottom = prevBottom - (prevBottom - prevTop - (prevRight - prevLeft)) ;
    				}else{
    					top = prevTop + (prevBottom - prevTop - (prevRight - prevLeft))/2;
    					bottom = prevBottom - (prevBottom - prevTop - (prevRight - prevLeft))/2 ;
    				}
    			}
    		}
    		this.invalidate();
    	}
    }

    /**
     * Same edge pinning and double counting as zoomAction, for top and bottom only, with no
     * squaring and no invalidate. The caller has to redraw.
     */
    public void zoomVerticalAction(float difference, RectF edge_info){
    	boolean mNeedAdjust = false;
    	int tmpt = 0, tmpb = 0;
		//Minimum size justification;
		if( MINIMUM_LINE_LENGTH > getHeightLength() + difference * 2){
			difference += (MINIMUM_LINE_LENGTH - getHeightLength() - difference * 2) / 2 ; 
		}
    	
		if(top - difference < edge_info.top ){
			if(bottom + difference < edge_info.bottom){
				++tmpb;
				top = edge_info.top;
			}else{
				mNeedAdjust = true;
			}
		}
		else { ++tmpt; }
		if(bottom + difference > edge_info.bottom ){
			if(top - difference > edge_info.top){
				++tmpt;
				bottom = edge_info.bottom;
			}else{
				mNeedAdjust = true;
			}
		}
		else { ++tmpb; }
		//Modify difference factor
		if (!mNeedAdjust){
			top = top - (int)difference * tmpt;
			bottom = bottom + (int)difference * tmpb;
			//Edge Bound Check..
			if( top < edge_info.top ){
				top = edge_info.top;
			}
			if( bottom > edge_info.bottom ){
				bottom = edge_info.bottom;	
			}
		}

    }
    
    /**
     * Horizontal counterpart of zoomVerticalAction, also without invalidate.
     */
    public void zoomHorizontalAction(float difference, RectF edge_info){
    	boolean mNeedAdjust = false;
    	int tmpl = 0, tmpr = 0;
    	
		//Minimum size justification;
		if( MINIMUM_LINE_LENGTH > getWidthLength() + difference * 2){
			difference += (MINIMUM_LINE_LENGTH - getWidthLength() - difference * 2) / 2 ; 
		}

		if( left - difference < edge_info.left ){
			if(right + difference < edge_info.right){
				++tmpr;
				left = edge_info.left;
			}else{
				mNeedAdjust = true;
			}
		}
		else { ++tmpl; }
		if(right + difference > edge_info.right ){
			if(left - difference > edge_info.left){
				++tmpl;
				right = edge_info.right;
			}else{
				mNeedAdjust = true;
			}
		}
		else { ++tmpr; }
		//Modify difference factor
		if (!mNeedAdjust){
			left = left - (int)difference * tmpl;
			right = right + (int)difference * tmpr;
			//Edge Bound Check..
			if( left < edge_info.left ){
				left = edge_info.left;
			}
			if( right > edge_info.right ){
				right = edge_info.right;
			}
		}
    }

    public boolean isTouchInRect(int x,int y){
    	// The bounds are inclusive, so a touch exactly on an edge counts as inside.
    	if( x >= left &&
    			x <= right &&
    			y >= top &&
    			y <= bottom )
    		return true;
    	else
    		return false;
    }
    
    public void drawNewRect(float centerX, float centerY, float new_zoom_scale, Activity parentActivity) {
    	float prevScale = this.getCurrentView().getScale();
    	// The edges are scaled about the given centre by the ratio of the new scale to the view's
    	// current scale. Going from scale 1 to 2 about x 100 moves left 60 to (60-100)*2+100 = 20.
    	float zoom_scale = new_zoom_scale / prevScale;
    	RectF edgeInfo = new RectF();
    	this.getCurrentView().checkEdge(edgeInfo);
    	
    	bottom = (bottom-centerY) * zoom_scale +centerY;
    	left = (left-centerX) * zoom_scale +centerX;
    	right= (right-centerX) * zoom_scale +centerX;
    	top = (top-centerY) * zoom_scale +centerY;
    }
    
    public RectF getCurrentRect(){
    	return new RectF(left, top, right, bottom);
    }
    
    public int edgeTouched(int x, int y){
    	int ret = 0x00;
		// Each band extends ANCHOR_SIZE/2 on both sides of its edge. Left is tested before right
		// and top before bottom, so when the rectangle is narrower than ANCHOR_SIZE a touch near
		// both edges reports only left or top.
		if( x >= left - ANCHOR_SIZE/2 &&
				x <= left + ANCHOR_SIZE/2 &&
				y >= top - ANCHOR_SIZE/2 &&
				y <= bottom + ANCHOR_SIZE/2 )
		{
			ret = ret | LEFT_TOUCH;
		}else if( x >= right - ANCHOR_SIZE/2 &&
				x <= right + ANCHOR_SIZE/2 &&
				y >= top - ANCHOR_SIZE/2 &&
				y <= bottom + ANCHOR_SIZE/2 )
		{
			ret = ret | RIGHT_TOUCH;
		}

		if( x >= left - ANCHOR_SIZE/2 &&
				x <= right + ANCHOR_SIZE/2 &&
				y >= top - ANCHOR_SIZE/2 &&
				y <= top + ANCHOR_SIZE/2 )
		{
			ret = ret | TOP_TOUCH;
		}else if(x >= left - ANCHOR_SIZE/2 &&
				x <= right + ANCHOR_SIZE/2 &&
				y >= bottom - ANCHOR_SIZE/2 &&
				y <= bottom + ANCHOR_SIZE/2 )
		{
			ret = ret | BOTTOM_TOUCH;
		}
		return ret;
    }
    
    /*
     * Get views
     */
    public TouchableImageView getCurrentView(){
    	// The cast requires every child of mSwitcher to be a TouchableImageView.
    	return (TouchableImageView)mSwitcher.getCurrentView();
    }

    public TouchableImageView getNextView(){
    	return (TouchableImageView)mSwitcher.getNextView();
    }
    
    /*
     *  Internal Functions
     */
    private int getShortLine(Activity parentActivity) {

        // Takes the shorter image side, picks whichever of width/displayWidth and
        // height/displayHeight is closer to 1, then divides by that ratio if it is at least 1 and
        // multiplies otherwise. Image 800x600 on a 480x800 display: 1.667 is 0.667 off and 0.75 is
        // 0.25 off, so the result is 600*0.75 = 450.
        Display display = parentActivity.getWindowManager().getDefaultDisplay();
    	int width_rect = 0;
    	
    	if(mWidth > mHeight){
    		width_rect = mHeight;
    	}else{
    		width_rect = mWidth;
    	}
    	
    	float ScaleValue;
    	int ret = 0;
    	
    	// Use the ratio that is closer to 1 (image size relative to display size)
    	if(Math.abs(((float)mWidth/display.getWidth()) - 1.0f) < Math.abs(((float)mHeight/display.getHeight()) - 1.0f)){
    		ScaleValue = (float)mWidth/display.getWidth();
    		
    	}else{
    		ScaleValue = (float)mHeight/display.getHeight();
    	}
    	
    	if(ScaleValue >= 1.0f){
			ret = (int) ((float)width_rect/ScaleValue);
    	}else if(ScaleValue < 1.0f){
			ret = (int) ((float)width_rect*ScaleValue);
    	}
    	
    	
    	return ret;
    }
    
}
