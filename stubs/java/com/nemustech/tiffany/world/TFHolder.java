// Stand-in for com.nemustech.tiffany.world.TFHolder (3D cover-flow UI library, not served by any registry).
package com.nemustech.tiffany.world;

import android.graphics.Canvas;

/**
 * Holds models in slots and binds them to items 0..getItemCount()-1, whose images come from an
 * ImageProvider. It stands at a location in the world and is seen from a direction.
 */
public abstract class TFHolder extends TFObject {

	/** Supplies the items' images; setImage may call model.setImageResource at any later time. */
	public interface ImageProvider {
		void setImage(TFModel model, int itemIndex);

		void cancelImage(int itemIndex);

		int getTotalImageCount();
	}

	/** Told when the head (front) item changes; type is +1 when it moved to a later item, -1 when to an earlier. */
	public interface OnObjectShiftListener {
		void onObjectShift(int type);
	}

	TFWorld mWorld;
	ImageProvider mImageProvider;
	OnObjectShiftListener mShiftListener;
	boolean mTerminal;
	boolean mDelayedSetItem;
	final float[] mLocation = new float[3];
	float mYaw, mPitch;

	@Override
	TFWorld world() {
		return mWorld;
	}

	/** A terminal holder holds models, so taps on them reach the world's select listener. */
	public void setTerminalHolder(boolean terminal) {
		mTerminal = terminal;
	}

	public void attachTo(TFWorld world) {
		if (mWorld != null) {
			mWorld.removeHolder(this);
		}
		mWorld = world;
		world.addHolder(this);
	}

	public void setImageProvider(ImageProvider provider) {
		mImageProvider = provider;
		refreshHolder();
	}

	/** In delayed mode images are asked for only once a move has come to rest. */
	public void setDelayedSetItemMode(boolean delayed) {
		mDelayedSetItem = delayed;
	}

	public void setObjectShiftListener(OnObjectShiftListener listener) {
		mShiftListener = listener;
	}

	/** Places the holder: x to the right, y up (the line its models stand on), z towards the viewer. */
	public void locate(float x, float y, float z) {
		mLocation[0] = x;
		mLocation[1] = y;
		mLocation[2] = z;
		requestRender();
	}

	/** Turns the view of the holder by yaw and pitch degrees; the flat stand-in foreshortens the models. */
	public void look(float yaw, float pitch) {
		mYaw = yaw;
		mPitch = pitch;
		requestRender();
	}

	/** The location along axis 0 (x), 1 (y) or 2 (z). */
	public float getLocation(int axis) {
		return mLocation[axis];
	}

	public int getItemCount() {
		return mImageProvider == null ? 0 : mImageProvider.getTotalImageCount();
	}

	/** Leaves the world and drops the provider and listener. */
	public void clearHolderBindings() {
		cancelEffect();
		mImageProvider = null;
		mShiftListener = null;
		if (mWorld != null) {
			mWorld.removeHolder(this);
			mWorld = null;
		}
	}

	/** Binds the slots to the items again and asks for all their images. */
	public abstract void refreshHolder();

	abstract void addModel(TFModel model);

	abstract void draw(Canvas canvas, int width, int height);

	/** The model drawn topmost at the view point, or null. */
	abstract TFModel modelAt(float x, float y);

	abstract void fling(float velocityX);

	/** Drops a pending move, leaving the head where it is. */
	abstract void cancelEffect();

	/** Goes on with a move that a paused world held. */
	abstract void resumeEffect();
}
