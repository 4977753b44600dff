// Stand-in for com.nemustech.tiffany.world.TFCoverFlow (3D cover-flow UI library, not served by any registry).
// The flat stand-in draws the head model full size in the middle and the others smaller beside it.
package com.nemustech.tiffany.world;

import android.graphics.Canvas;
import android.graphics.RectF;

public class TFCoverFlow extends TFSimpleHolder {
	/** Size of the side models against the head model. */
	private static final float SIDE_SCALE = 0.75f;

	/** Distance, in world units, from the head model to the second model on either side. */
	private final float mSpread;
	/** Slots in the order they were last drawn, the head last. */
	private int[] mDrawn = new int[0];

	public TFCoverFlow(float spread) {
		mSpread = spread;
	}

	@Override
	void draw(Canvas canvas, int width, int height) {
		TFWorld world = mWorld;
		if (world == null) {
			return;
		}
		float unit = world.unitPixels(height);
		float centerX = width / 2f + mLocation[0] * unit;
		float baseY = height / 2f - mLocation[1] * unit;
		float floorY = world.floorPixels(height);
		float yawScale = (float) Math.abs(Math.cos(Math.toRadians(mYaw)));
		float pitchScale = (float) Math.abs(Math.cos(Math.toRadians(mPitch)));
		int head = getHeadSlotIndex();
		int slots = mSlots.size();
		int[] order = new int[slots];
		int n = 0;
		// Outer slots first, so nearer ones cover them.
		for (int d = Math.max(head, slots - 1 - head); d >= 0; d--) {
			if (head - d >= 0) order[n++] = head - d;
			if (d > 0 && head + d < slots) order[n++] = head + d;
		}
		for (int s : order) {
			TFModel model = mSlots.get(s);
			model.mBounds.setEmpty();
			if (model.mItemIndex < 0) continue;
			int offset = s - head;
			float scale = offset == 0 ? 1f : SIDE_SCALE;
			float w = model.width() * unit * scale * yawScale;
			float h = model.height() * unit * scale * pitchScale;
			float x = centerX + offset * mSpread / 2f * unit;
			model.mBounds.set(x - w / 2f, baseY - h, x + w / 2f, baseY);
			model.draw(canvas, new RectF(model.mBounds), floorY, model == world.touchedModel());
		}
		mDrawn = order;
	}

	@Override
	TFModel modelAt(float x, float y) {
		int[] order = mDrawn;
		for (int i = order.length - 1; i >= 0; i--) {
			if (order[i] >= mSlots.size()) continue;
			TFModel model = mSlots.get(order[i]);
			if (model.mItemIndex >= 0 && model.mBounds.contains(x, y)) {
				return model;
			}
		}
		return null;
	}
}
