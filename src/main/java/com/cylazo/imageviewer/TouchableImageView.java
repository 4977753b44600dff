package com.cylazo.imageviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Image view that can be zoomed and panned, with or without animation. The bitmap is first fitted
 * into the view (base matrix); zoom and pan are kept apart (supplementary matrix), so getScale() is
 * 1.0 for the fitted image.<br>
 * While the current view of a ViewSwitcher is swiped, it also draws the image of the next view
 * beside its own, at the next view's drawing starting position.
 */
public class TouchableImageView extends View {
	
	/**
	 * Gives the view access to the two views of the switcher it lives in.
	 */
	public interface ImageViewResolver {
		TouchableImageView getCurrentView();
		TouchableImageView getNextView();
	}
	
	/**
	 * Told when a timed zoom has ended.
	 */
	public interface ZoomObserver {
		void zoomIsOver();
	}
	
	/**
	 * Told how far (in pixels) the image was shifted when it was re-centred after a zoom.
	 */
	public interface CenterChangeObserver {
		void centerChanged(float x_gap, float y_gap);
	}
	
	private static final float MAX_ZOOM = 6.0f;
	private static final float ZOOM_STEP = 1.25f;
	private static final int FRAME_MS = 16; // delay between animation steps
	
	private Bitmap mBitmap;
	private final Matrix mBaseMatrix = new Matrix(); // fits the bitmap into the view
	private final Matrix mSuppMatrix = new Matrix(); // zoom and pan
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mMatrixValues = new float[9];
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Handler mHandler = new Handler();
	
	private Runnable mZoomAnimation;
	private int mPanAnimations = 0;
	private boolean mIsMoving = false;
	private boolean mXEdge = true;
	private boolean mYEdge = true;
	private float mDrawStartingPos = 0;
	
	private ImageViewResolver mResolver;
	private ZoomObserver mZoomObserver;
	private CenterChangeObserver mCenterChangeObserver;
	
	public TouchableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setImageViewActivityOperation(ImageViewResolver resolver) {
		mResolver = resolver;
	}
	
	public void setZoomObserver(ZoomObserver observer) {
		mZoomObserver = observer;
	}
	
	public void setCenterChangeObserver(CenterChangeObserver observer) {
		mCenterChangeObserver = observer;
	}
	
	/**
	 * Shows a bitmap (null clears the view) fitted into the view. resetSupp also drops the current
	 * zoom and pan; otherwise they carry over, e.g. when a full image replaces its thumbnail.
	 */
	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		mBitmap = bitmap;
		setBaseMatrix();
		if (resetSupp) {
			mSuppMatrix.reset();
		}
		invalidate();
	}
	
	private void setBaseMatrix() {
		mBaseMatrix.reset();
		if (mBitmap == null || getWidth() <= 0 || getHeight() <= 0) {
			return;
		}
		float scale = Math.min((float)getWidth() / mBitmap.getWidth(), (float)getHeight() / mBitmap.getHeight());
		mBaseMatrix.postScale(scale, scale);
		mBaseMatrix.postTranslate((getWidth() - mBitmap.getWidth() * scale) / 2,
				(getHeight() - mBitmap.getHeight() * scale) / 2);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// a bitmap set before the first layout is fitted now
		setBaseMatrix();
	}
	
	private Matrix getDisplayMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}
	
	/**
	 * Zoom relative to the fitted image.
	 */
	public float getScale() {
		mSuppMatrix.getValues(mMatrixValues);
		return mMatrixValues[Matrix.MSCALE_X];
	}
	
	public void zoomTo(float scale) {
		zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
	}
	
	/**
	 * Zooms about (centerX, centerY) in view pixels, then re-centres the image.
	 */
	public void zoomTo(float scale, float centerX, float centerY) {
		if (scale > MAX_ZOOM) {
			scale = MAX_ZOOM;
		}
		float delta = scale / getScale();
		mSuppMatrix.postScale(delta, delta, centerX, centerY);
		// keeps the scale exact, so callers may compare it with the value they asked for
		mSuppMatrix.getValues(mMatrixValues);
		mMatrixValues[Matrix.MSCALE_X] = scale;
		mMatrixValues[Matrix.MSCALE_Y] = scale;
		mSuppMatrix.setValues(mMatrixValues);
		center();
		invalidate();
	}
	
	public void zoomTo(float scale, float durationMs) {
		zoomTo(scale, getWidth() / 2f, getHeight() / 2f, durationMs);
	}
	
	/**
	 * Zooms step by step over durationMs and then tells the ZoomObserver. A new timed zoom replaces
	 * one that is still running.
	 */
	public void zoomTo(float scale, final float centerX, final float centerY, final float durationMs) {
		final float oldScale = getScale();
		final float newScale = Math.min(scale, MAX_ZOOM);
		final long startTime = SystemClock.uptimeMillis();
		
		if (mZoomAnimation != null) {
			mHandler.removeCallbacks(mZoomAnimation);
		}
		mZoomAnimation = new Runnable() {
			public void run() {
				float currentMs = Math.min(durationMs, SystemClock.uptimeMillis() - startTime);
				if (currentMs < durationMs) {
					zoomTo(oldScale + (newScale - oldScale) * currentMs / durationMs, centerX, centerY);
					mHandler.postDelayed(this, FRAME_MS);
				} else {
					zoomTo(newScale, centerX, centerY);
					mZoomAnimation = null;
					if (mZoomObserver != null) {
						mZoomObserver.zoomIsOver();
					}
				}
			}
		};
		mHandler.post(mZoomAnimation);
	}
	
	/**
	 * Brings the point (x, y) to the middle of the view and zooms there.
	 */
	public void zoomToPoint(float scale, float x, float y) {
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		panBy(centerX - x, centerY - y);
		zoomTo(scale, centerX, centerY);
	}
	
	public void zoomIn() {
		zoomTo(getScale() * ZOOM_STEP);
	}
	
	public void zoomOut() {
		zoomTo(Math.max(1.0f, getScale() / ZOOM_STEP));
	}
	
	public void panBy(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
		invalidate();
	}
	
	/**
	 * Pans by (dx, dy) evenly over durationMs.
	 */
	public void panBy(final float dx, final float dy, final float durationMs) {
		final long startTime = SystemClock.uptimeMillis();
		mPanAnimations++;
		mHandler.post(new Runnable() {
			float mDoneMs = 0;
			
			public void run() {
				float currentMs = Math.min(durationMs, SystemClock.uptimeMillis() - startTime);
				float part = durationMs > 0 ? (currentMs - mDoneMs) / durationMs : 1;
				panBy(dx * part, dy * part);
				mDoneMs = currentMs;
				if (currentMs < durationMs) {
					mHandler.postDelayed(this, FRAME_MS);
				} else {
					mPanAnimations--;
				}
			}
		});
	}
	
	public boolean isAnimating() {
		return mZoomAnimation != null || mPanAnimations > 0;
	}
	
	/**
	 * Marks the image as being dragged. Only then does the current view draw the next view's image
	 * beside its own.
	 */
	public void setIsMoving(boolean isMoving) {
		mIsMoving = isMoving;
		invalidate();
	}
	
	private RectF getBitmapRect() {
		RectF rect = new RectF();
		if (mBitmap != null) {
			rect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			getDisplayMatrix().mapRect(rect);
		}
		return rect;
	}
	
	/**
	 * Centres an image smaller than the view on that axis; else closes a gap at an edge.
	 */
	private void center() {
		if (mBitmap == null) {
			return;
		}
		RectF rect = getBitmapRect();
		float deltaX = 0;
		float deltaY = 0;
		
		if (rect.height() < getHeight()) {
			deltaY = (getHeight() - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			deltaY = -rect.top;
		} else if (rect.bottom < getHeight()) {
			deltaY = getHeight() - rect.bottom;
		}
		
		if (rect.width() < getWidth()) {
			deltaX = (getWidth() - rect.width()) / 2 - rect.left;
		} else if (rect.left > 0) {
			deltaX = -rect.left;
		} else if (rect.right < getWidth()) {
			deltaX = getWidth() - rect.right;
		}
		
		if (deltaX != 0 || deltaY != 0) {
			mSuppMatrix.postTranslate(deltaX, deltaY);
			if (mCenterChangeObserver != null) {
				mCenterChangeObserver.centerChanged(deltaX, deltaY);
			}
		}
	}
	
	/**
	 * Puts the on-screen bounds of the image into edge and updates the edge flags: an axis is at
	 * its edge when the image cannot be panned further on it (not larger than the view, or already
	 * pulled inside the view on one side).
	 */
	public void checkEdge(RectF edge) {
		edge.set(getBitmapRect());
		mXEdge = edge.width() <= getWidth() + 0.5f || edge.left > 0.5f || edge.right < getWidth() - 0.5f;
		mYEdge = edge.height() <= getHeight() + 0.5f || edge.top > 0.5f || edge.bottom < getHeight() - 0.5f;
	}
	
	public boolean isXEdge() {
		return mXEdge;
	}
	
	public boolean isYEdge() {
		return mYEdge;
	}
	
	public float getDrawStartingPos() {
		return mDrawStartingPos;
	}
	
	/**
	 * Horizontal swipe offset. On the current view it also places the next view's image: one view
	 * width to the right of a left swipe, to the left of a right swipe.
	 */
	public void setDrawStartingPos(float pos) {
		mDrawStartingPos = pos;
		TouchableImageView next = getSwipeNeighbour();
		if (next != null) {
			if (pos == 0) {
				next.mDrawStartingPos = 0;
			} else {
				next.mDrawStartingPos = pos < 0 ? pos + getWidth() : pos - getWidth();
			}
		}
		invalidate();
	}
	
	public void offsetDrawStartingPos(float offset) {
		setDrawStartingPos(mDrawStartingPos + offset);
	}
	
	private TouchableImageView getSwipeNeighbour() {
		if (mResolver == null || mResolver.getCurrentView() != this) {
			return null;
		}
		TouchableImageView next = mResolver.getNextView();
		return next != this ? next : null;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap != null && !mBitmap.isRecycled()) {
			canvas.drawBitmap(mBitmap, getDisplayMatrix(), mPaint);
		}
		
		TouchableImageView next = getSwipeNeighbour();
		if (mIsMoving && mDrawStartingPos != 0 && next != null
				&& next.mBitmap != null && !next.mBitmap.isRecycled()) {
			canvas.save();
			canvas.translate(next.mDrawStartingPos, 0);
			canvas.drawBitmap(next.mBitmap, next.getDisplayMatrix(), mPaint);
			canvas.restore();
		}
	}
}
