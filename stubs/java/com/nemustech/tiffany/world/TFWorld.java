// Stand-in for com.nemustech.tiffany.world.TFWorld (3D cover-flow UI library, not served by any registry).
// The real world renders its holders with OpenGL; this one draws them flat on a plain View.
package com.nemustech.tiffany.world;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** The scene: its holders, the view that shows them, and the select and effect-finish listeners. */
public class TFWorld {
	/** The view is this many world units high. */
	private static final float VIEW_HEIGHT_UNITS = 2.4f;

	/** Told when a model of a terminal holder is tapped; faceIndex is the face tapped. */
	public interface OnSelectListener {
		boolean onSelected(TFModel model, int faceIndex);
	}

	/** Told when an animated effect (a move of the head) has ended, with the object that moved. */
	public interface OnEffectFinishListener {
		void onEffectFinish(TFObject object);
	}

	private final List<TFHolder> mHolders = new ArrayList<TFHolder>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private OnSelectListener mSelectListener;
	private OnEffectFinishListener mEffectFinishListener;
	private volatile Bitmap mDelayImage;
	private ColorFilter mTouchMask;
	private float mFloorY = Float.NaN;
	private float mFloorAlpha;
	private boolean mPaused;
	private WorldView mView;
	private TFModel mTouched;

	/** The values place the 3D camera; the flat stand-in draws face-on at a fixed scale and does not use them. */
	public TFWorld(float x, float y, float z) {
	}

	/** A touched model is drawn with its colours multiplied by r, g and b (0..1). */
	public void setTouchedModelColorMasking(float r, float g, float b) {
		mTouchMask = new LightingColorFilter(Color.rgb(Math.round(r * 255), Math.round(g * 255),
				Math.round(b * 255)), 0);
	}

	public void setSelectListener(OnSelectListener listener) {
		mSelectListener = listener;
	}

	public void setEffectFinishListener(OnEffectFinishListener listener) {
		mEffectFinishListener = listener;
	}

	/** The image shown on a model face until its own image is set. */
	public void setDefaultDelayImage(Context context, int drawableId) {
		mDelayImage = BitmapFactory.decodeResource(context.getResources(), drawableId);
		requestRender();
	}

	public void deleteDefaultDelayImage() {
		Bitmap image = mDelayImage;
		mDelayImage = null;
		if (image != null) {
			image.recycle();
		}
		requestRender();
	}

	/** A floor at height y that mirrors the models standing on it, at the given opacity (0..1). */
	public void addReflectingFloor(float y, float alpha) {
		mFloorY = y;
		mFloorAlpha = alpha;
		requestRender();
	}

	/** Shows the world in the container, a ViewGroup it fills. */
	public void show(View container) {
		if (mView == null) {
			mView = new WorldView(container.getContext());
		}
		if (mView.getParent() != container) {
			if (mView.getParent() != null) {
				((ViewGroup) mView.getParent()).removeView(mView);
			}
			((ViewGroup) container).addView(mView, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		requestRender();
	}

	/** Holds moves and touches until resume(). */
	public void pause() {
		mPaused = true;
	}

	public void resume() {
		mPaused = false;
		for (TFHolder holder : new ArrayList<TFHolder>(mHolders)) {
			holder.resumeEffect();
		}
		requestRender();
	}

	public boolean isPaused() {
		return mPaused;
	}

	/** Drops pending moves and the touch in progress. */
	public void clearEventQueue() {
		for (TFHolder holder : new ArrayList<TFHolder>(mHolders)) {
			holder.cancelEffect();
		}
		mTouched = null;
		requestRender();
	}

	/** The flat stand-in draws no fog, so there is none to clear. */
	public void clearFog() {
	}

	void addHolder(TFHolder holder) {
		mHolders.add(holder);
		requestRender();
	}

	void removeHolder(TFHolder holder) {
		mHolders.remove(holder);
		requestRender();
	}

	void post(Runnable r, long delayMs) {
		mHandler.postDelayed(r, delayMs);
	}

	void remove(Runnable r) {
		mHandler.removeCallbacks(r);
	}

	void effectFinished(TFObject object) {
		if (mEffectFinishListener != null) {
			mEffectFinishListener.onEffectFinish(object);
		}
	}

	void requestRender() {
		View view = mView;
		if (view != null) {
			view.postInvalidate();
		}
	}

	Bitmap delayImage() {
		return mDelayImage;
	}

	ColorFilter touchMask() {
		return mTouchMask;
	}

	TFModel touchedModel() {
		return mTouched;
	}

	float floorAlpha() {
		return mFloorAlpha;
	}

	float unitPixels(int viewHeight) {
		return viewHeight / VIEW_HEIGHT_UNITS;
	}

	/** The floor's view y, or NaN without a floor. */
	float floorPixels(int viewHeight) {
		return viewHeight / 2f - mFloorY * unitPixels(viewHeight);
	}

	private TFModel modelAt(float x, float y) {
		for (int i = mHolders.size() - 1; i >= 0; i--) {
			TFModel model = mHolders.get(i).modelAt(x, y);
			if (model != null) {
				return model;
			}
		}
		return null;
	}

	private class WorldView extends View {
		private final GestureDetector mGestures;

		WorldView(Context context) {
			super(context);
			mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					mTouched = modelAt(e.getX(), e.getY());
					invalidate();
					return true;
				}

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					TFModel model = modelAt(e.getX(), e.getY());
					if (model != null && model.mHolder != null && model.mHolder.mTerminal
							&& mSelectListener != null) {
						mSelectListener.onSelected(model, 0);
					}
					return true;
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					for (TFHolder holder : new ArrayList<TFHolder>(mHolders)) {
						holder.fling(velocityX);
					}
					return true;
				}
			});
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (mPaused) {
				return true;
			}
			mGestures.onTouchEvent(event);
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				mTouched = null;
				invalidate();
			}
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			for (TFHolder holder : new ArrayList<TFHolder>(mHolders)) {
				holder.draw(canvas, getWidth(), getHeight());
			}
		}
	}
}
