package com.cylazo.mobireader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Shows one adapter view at a time. A swipe, a drag past a third of the width or
 * movePrevious/moveNext slides to the neighbouring position, wrapping round the ends when the
 * gallery is circular. The owner forwards touches through onGalleryTouchEvent, and the listener
 * hears onFlingEvent(oldPosition, newPosition) after each move and onSingleTap(position,
 * shownView, event) with the event in window coordinates.
 */
public class FlingGallery extends FrameLayout {

	private static final int ANIMATION_DURATION = 300;

	private Adapter mAdapter;
	private int mCurrentPosition;
	private View mCurrentView;
	private boolean mIsGalleryCircular;
	private IFlingEventListener mFlingEventListener;

	private GestureDetector mGestureDetector;
	private float mDownX;
	private boolean mIsDragging;

	public FlingGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				mDownX = e.getX();
				mIsDragging = false;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (mCurrentView != null) {
					mIsDragging = true;
					mCurrentView.setTranslationX(e2.getX() - mDownX);
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (Math.abs(velocityX) > Math.abs(velocityY)) {
					mIsDragging = false;
					moveBy(velocityX < 0 ? 1 : -1);
					return true;
				}
				return false;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (mFlingEventListener != null) {
					// The listener hit-tests against global visible rects, so it gets the
					// event moved from this view's coordinates into the window's.
					int[] location = new int[2];
					getLocationInWindow(location);
					MotionEvent windowEvent = MotionEvent.obtain(e);
					windowEvent.offsetLocation(location[0], location[1]);
					mFlingEventListener.onSingleTap(mCurrentPosition, mCurrentView, windowEvent);
					windowEvent.recycle();
				}
				return true;
			}
		});
	}

	public void setIsGalleryCircular(boolean isGalleryCircular) {
		mIsGalleryCircular = isGalleryCircular;
	}

	public void setFlingEventListener(IFlingEventListener listener) {
		mFlingEventListener = listener;
	}

	/**
	 * Replaces the shown view with the adapter's view at startPosition, clamped to the adapter.
	 */
	public void setAdapter(Adapter adapter, int startPosition) {
		mAdapter = adapter;
		removeAllViews();
		mCurrentView = null;
		int count = adapter == null ? 0 : adapter.getCount();
		mCurrentPosition = Math.max(0, Math.min(startPosition, count - 1));
		if (count > 0) {
			mCurrentView = adapter.getView(mCurrentPosition, null, this);
			addView(mCurrentView);
		}
	}

	public void movePrevious() {
		moveBy(-1);
	}

	public void moveNext() {
		moveBy(1);
	}

	/**
	 * Handles a touch forwarded by the owner. It always returns true so the rest of the gesture
	 * arrives here too.
	 */
	public boolean onGalleryTouchEvent(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if (mIsDragging && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			mIsDragging = false;
			float offset = mCurrentView.getTranslationX();
			if (offset < -getWidth() / 3f) {
				moveBy(1);
			} else if (offset > getWidth() / 3f) {
				moveBy(-1);
			} else {
				moveBy(0);
			}
		}
		return true;
	}

	/**
	 * Slides step positions on (1 next, -1 previous). A step that leads nowhere (0, past an end
	 * of a non-circular gallery, or a single item) slides the dragged view back.
	 */
	private void moveBy(int step) {
		if (mCurrentView == null) {
			return;
		}
		int count = mAdapter.getCount();
		int newPosition = mCurrentPosition + step;
		if (mIsGalleryCircular && count > 0) {
			newPosition = (newPosition + count) % count;
		}
		float offset = mCurrentView.getTranslationX();
		mCurrentView.setTranslationX(0);
		if (newPosition < 0 || newPosition >= count || newPosition == mCurrentPosition) {
			mCurrentView.startAnimation(createSlide(offset, 0));
			return;
		}

		int oldPosition = mCurrentPosition;
		View oldView = mCurrentView;
		int width = getWidth();
		mCurrentPosition = newPosition;
		mCurrentView = mAdapter.getView(newPosition, null, this);
		addView(mCurrentView);
		// A removed child that is animating stays drawn until its animation ends.
		oldView.startAnimation(createSlide(offset, -step * width));
		removeView(oldView);
		mCurrentView.startAnimation(createSlide(step * width + offset, 0));

		if (mFlingEventListener != null) {
			mFlingEventListener.onFlingEvent(oldPosition, newPosition);
		}
	}

	private Animation createSlide(float fromX, float toX) {
		Animation animation = new TranslateAnimation(fromX, toX, 0, 0);
		animation.setDuration(ANIMATION_DURATION);
		animation.setInterpolator(new DecelerateInterpolator());
		return animation;
	}
}
