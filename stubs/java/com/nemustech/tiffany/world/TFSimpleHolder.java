// Stand-in for com.nemustech.tiffany.world.TFSimpleHolder (3D cover-flow UI library, not served by any registry).
package com.nemustech.tiffany.world;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds its models in a row of slots with the head slot in the middle: slot s shows item
 * head + s - getHeadSlotIndex(), or nothing where that item does not exist. Moving the head moves
 * every slot's item; an animated move goes one item per step.
 */
public abstract class TFSimpleHolder extends TFHolder {
	private static final long STEP_MS = 80;
	/** Fling speed, in pixels per second, that moves the head one more item. */
	private static final float FLING_SPEED_PER_ITEM = 2000f;

	final List<TFModel> mSlots = new ArrayList<TFModel>();
	private int mHeadItem;
	private int mTargetItem;
	private boolean mMoving;

	private final Runnable mStep = new Runnable() {
		@Override
		public void run() {
			step();
		}
	};

	public int getSlotCount() {
		return mSlots.size();
	}

	public int getHeadSlotIndex() {
		return mSlots.size() / 2;
	}

	public int getHeadItemIndex() {
		return mHeadItem;
	}

	/** The model showing the item, or null if no slot shows it. */
	public TFModel getModelInSlotByItemIndex(int itemIndex) {
		for (TFModel model : mSlots) {
			if (model.mItemIndex == itemIndex && itemIndex >= 0) {
				return model;
			}
		}
		return null;
	}

	/** Makes the item the head, at once or, with animate, one item per step. */
	public void setHeadItemIndex(int itemIndex, boolean animate) {
		mTargetItem = clamp(itemIndex);
		if (animate && mWorld != null) {
			if (!mMoving) {
				mMoving = true;
				mWorld.post(mStep, STEP_MS);
			}
		} else {
			stopMoving();
			if (mTargetItem != mHeadItem) {
				moveHead(mTargetItem);
			}
			bind(true);
		}
	}

	@Override
	public void refreshHolder() {
		for (TFModel model : mSlots) {
			model.mAskedItem = -1;
		}
		int head = clamp(mHeadItem);
		if (mMoving) {
			mTargetItem = clamp(mTargetItem);
		}
		if (head != mHeadItem) {
			moveHead(head);
		}
		bind(!(mMoving && mDelayedSetItem));
	}

	@Override
	void addModel(TFModel model) {
		model.mHolder = this;
		mSlots.add(model);
		bind(!(mMoving && mDelayedSetItem));
	}

	@Override
	void fling(float velocityX) {
		int items = 1 + (int) (Math.abs(velocityX) / FLING_SPEED_PER_ITEM);
		// A fling to the left brings the later items forward.
		int base = mMoving ? mTargetItem : mHeadItem;
		setHeadItemIndex(velocityX < 0 ? base + items : base - items, true);
	}

	@Override
	void cancelEffect() {
		if (mMoving) {
			stopMoving();
			mTargetItem = mHeadItem;
			bind(true);
		}
	}

	@Override
	void resumeEffect() {
		if (mMoving && mWorld != null) {
			mWorld.remove(mStep);
			mWorld.post(mStep, STEP_MS);
		}
	}

	private void stopMoving() {
		mMoving = false;
		if (mWorld != null) {
			mWorld.remove(mStep);
		}
	}

	private void step() {
		if (!mMoving || mWorld == null || mWorld.isPaused()) {
			return;
		}
		if (mHeadItem != mTargetItem) {
			moveHead(mHeadItem + (mTargetItem > mHeadItem ? 1 : -1));
		}
		if (mHeadItem == mTargetItem) {
			mMoving = false;
			bind(true);
			mWorld.effectFinished(this);
		} else {
			mWorld.post(mStep, STEP_MS);
		}
	}

	private int clamp(int itemIndex) {
		return Math.max(0, Math.min(getItemCount() - 1, itemIndex));
	}

	private void moveHead(int itemIndex) {
		int type = itemIndex > mHeadItem ? 1 : -1;
		mHeadItem = itemIndex;
		bind(!mDelayedSetItem);
		if (mShiftListener != null) {
			mShiftListener.onObjectShift(type);
		}
	}

	/**
	 * Gives each slot its item. A slot whose item changed loses its old image (and the provider is
	 * told to cancel it); with loadImages every slot showing an item not yet asked for is asked.
	 */
	private void bind(boolean loadImages) {
		int count = getItemCount();
		int first = mHeadItem - getHeadSlotIndex();
		for (int s = 0; s < mSlots.size(); s++) {
			TFModel model = mSlots.get(s);
			int item = first + s;
			if (item < 0 || item >= count) {
				item = -1;
			}
			if (item != model.mItemIndex) {
				if (model.mAskedItem >= 0 && mImageProvider != null) {
					mImageProvider.cancelImage(model.mAskedItem);
				}
				model.mAskedItem = -1;
				model.mItemIndex = item;
				model.deleteAllImageResource();
			}
		}
		if (loadImages && mImageProvider != null) {
			for (TFModel model : mSlots) {
				if (model.mItemIndex >= 0 && model.mAskedItem != model.mItemIndex) {
					model.mAskedItem = model.mItemIndex;
					mImageProvider.setImage(model, model.mItemIndex);
				}
			}
		}
		requestRender();
	}
}
