// Stand-in for com.nemustech.tiffany.world.TFModel (3D cover-flow UI library, not served by any registry).
package com.nemustech.tiffany.world;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.HashMap;
import java.util.Map;

/**
 * A shape in one slot of a holder, showing one item. Each face has its own image; until a face
 * has one, the world's default delay image is shown.
 */
public abstract class TFModel extends TFObject {
	TFHolder mHolder;
	/** The item this model shows, -1 for none. */
	int mItemIndex = -1;
	/** The item whose image was last asked of the image provider, -1 for none. */
	int mAskedItem = -1;
	/** Where the model was last drawn, empty when it is not shown. */
	final RectF mBounds = new RectF();
	private final Map<Integer, Bitmap> mFaces = new HashMap<Integer, Bitmap>();

	@Override
	TFWorld world() {
		return mHolder == null ? null : mHolder.world();
	}

	public int getItemIndex() {
		return mItemIndex;
	}

	public void setImageResource(int face, Bitmap bitmap) {
		synchronized (mFaces) {
			mFaces.put(face, bitmap);
		}
		requestRender();
	}

	public void setImageResource(int face, Resources res, int drawableId) {
		setImageResource(face, BitmapFactory.decodeResource(res, drawableId));
	}

	/** Drops every face image; the bitmaps stay with whoever made them. */
	public void deleteAllImageResource() {
		synchronized (mFaces) {
			mFaces.clear();
		}
		requestRender();
	}

	/** The face's image, or the world's delay image while the face has none. */
	Bitmap faceImage(int face) {
		Bitmap bitmap;
		synchronized (mFaces) {
			bitmap = mFaces.get(face);
		}
		if (bitmap == null || bitmap.isRecycled()) {
			TFWorld world = world();
			bitmap = world == null ? null : world.delayImage();
		}
		return bitmap;
	}

	abstract float width();

	abstract float height();

	/** Draws the model into rect, standing on floorY (NaN for no floor), masked while touched. */
	abstract void draw(Canvas canvas, RectF rect, float floorY, boolean touched);
}
