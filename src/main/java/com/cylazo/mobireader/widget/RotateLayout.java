/*
 * Rotates its children in quarter turns chosen by a code: 0 is 90°, 2 is 270°, 3 is 180°, and 1 or
 * any other value is no rotation. For 0 and 2, onMeasure and onLayout swap width and height;
 * rotateMeasureMent then builds mRotateMatrix from the measured size, and its inverse, so it must
 * run after measuring. Drawing uses the inverse matrix, touches are mapped through the rotate
 * matrix, and invalidated child rects are mapped back so the correct area redraws.
 */
package com.cylazo.mobireader.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.LinearLayout;

public class RotateLayout extends LinearLayout
{
	/**
	 * Shared by every instance; when set, useNewImplementation(true) resets rotation to 1.
	 */
	static boolean sLockRotation = false;
	
	private Matrix mRotateMatrix = new Matrix();
	private Matrix mInvertMatrix = new Matrix();
    private RectF mNewDirtyF = new RectF();
    /**
     * Starts at 1, which leaves both matrices at identity.
     */
    private int mRotation = 1;
    /**
     * While true, setRotation ignores every request.
     */
    private boolean FIXED_LANDSCAPE = false;

    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotateLayout(Context context) {
        this(context, null);
    }

    @Override
    protected void onAttachedToWindow()
    {
    	setRotation( mRotation );
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
    }
    
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
		// For the 90° and 270° codes, the children are laid out in a frame with width and height
		// swapped.
		if( mRotation == 0 || mRotation == 2 )
			super.onLayout(changed, t, l, b, r);
		else
			super.onLayout(changed, l, t, r, b);
	}

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // Children draw through the inverse matrix, and the canvas state is restored afterwards so
        // the rotation does not leak to later drawing.
        canvas.save();
        canvas.concat(mInvertMatrix);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // The event is mapped into the children's frame for dispatch, then given back its original
        // location so callers above still see unmapped coordinates.
        float oldX = event.getX();
        float oldY = event.getY();
        float[] points = new float[] { oldX, oldY };

    	mRotateMatrix.mapPoints(points);
        event.setLocation(points[0], points[1]);

        boolean handled = super.dispatchTouchEvent(event);
        event.setLocation(oldX, oldY);
        return handled;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) 
    {
        // Applies the rotation part of mRotateMatrix to the movement.
        float[] vec = new float[] { event.getX(), event.getY() };
        // mapVectors ignores translation, so only the rotation applies to the relative trackball
        // movement.
        mRotateMatrix.mapVectors(vec);
        event.setLocation(vec[0], vec[1]);

        return super.dispatchTrackballEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {

        // The specs are swapped for 90° and 270°, and rotateMeasureMent swaps the result back.
        if( mRotation == 0 || mRotation == 2 )
        	super.onMeasure(heightMeasureSpec, widthMeasureSpec );
        else
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        rotateMeasureMent();
    }
    
    protected void rotateMeasureMent()
    {
    	if( mRotation == 0 || mRotation == 2 )
    	{
    		int invertWidht = getMeasuredHeight();
    		int invertHeight = getMeasuredWidth();
    		setMeasuredDimension(invertWidht, invertHeight);
    	}
        // Rebuilt on every measure, because the translations depend on the measured size.
        mRotateMatrix.reset();

        switch( mRotation )
        {
        case 0: // rotate 90 degrees
        	mRotateMatrix.setRotate(90);  
        	// Rotating by 90° maps (x, y) to (-y, x); shifting by the measured height brings x
        	// back into positive coordinates.
        	mRotateMatrix.postTranslate(getMeasuredHeight(), 0);
        	break;
        // Three-quarter turn, shifted by the measured width so the content stays in positive
        // coordinates.
        case 2: // rotate 270 degrees
        	mRotateMatrix.setRotate(270);
        	mRotateMatrix.postTranslate(0, getMeasuredWidth());
        	break;
        case 3: // rotate 180 degrees
        	// A half turn negates both axes, so the content is shifted back by both the width and
        	// the height.
        	mRotateMatrix.setRotate(180);  
        	mRotateMatrix.postTranslate(getMeasuredWidth(), getMeasuredHeight());
        	break;
        }
        // The inverse is used for drawing and for mapping dirty rects.
        mRotateMatrix.invert(mInvertMatrix);
    }

    
    

    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect dirty)
    {
        int dx = location[0];
        int dy = location[1];

        // Moves the dirty rect into this view's coordinates, maps it through the inverse matrix,
        // rounds out to whole pixels and invalidates that area here; returning null stops the
        // parent walk.
        dirty.offset(dx, dy);
        mNewDirtyF.set(dirty);
        mInvertMatrix.mapRect(mNewDirtyF);
        mNewDirtyF.roundOut(dirty);

        super.invalidate(dirty);
        return null;

    }

    /**
     * requestLayout makes onMeasure rebuild the matrices for the new code; postInvalidate can be
     * called off the UI thread.
     */
    public void setRotation(int rotation)
    {
    	if (!FIXED_LANDSCAPE && (mRotation != rotation))
    	{
    		mRotation = rotation;
    		requestLayout();
    		postInvalidate();
    	} 	
    }
    
    public int getRotation_2() {
    	return mRotation;
    }

    boolean mUseNewImplementation=false;
    /**
     * When the lock is set, turning the new implementation on first resets rotation to 1.
     */
    public void useNewImplementation(boolean isNew)
    {
    	if(isNew && sLockRotation)
    	{
    		setRotation(1);
    	}
    	
    	mUseNewImplementation = isNew;
    }
}
