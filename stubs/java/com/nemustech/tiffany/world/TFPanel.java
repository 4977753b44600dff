// Stand-in for com.nemustech.tiffany.world.TFPanel (3D cover-flow UI library, not served by any registry).
package com.nemustech.tiffany.world;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/** A flat picture of width x height world units; creating it adds it to the holder as one more slot. */
public class TFPanel extends TFModel {
	private final float mWidth;
	private final float mHeight;
	private boolean mBeautyReflection;
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public TFPanel(TFHolder holder, float width, float height) {
		mWidth = width;
		mHeight = height;
		holder.addModel(this);
	}

	/** Whether the panel is mirrored in the world's reflecting floor. */
	public void setBeautyReflection(boolean on) {
		mBeautyReflection = on;
		requestRender();
	}

	@Override
	float width() {
		return mWidth;
	}

	@Override
	float height() {
		return mHeight;
	}

	@Override
	void draw(Canvas canvas, RectF rect, float floorY, boolean touched) {
		TFWorld world = world();
		mPaint.setColorFilter(touched && world != null ? world.touchMask() : null);
		drawFace(canvas, rect, 255);
		if (mBeautyReflection && !Float.isNaN(floorY) && world != null) {
			canvas.save();
			canvas.scale(1f, -1f, 0f, floorY);
			drawFace(canvas, rect, Math.round(255 * world.floorAlpha()));
			canvas.restore();
		}
	}

	private void drawFace(Canvas canvas, RectF rect, int alpha) {
		mPaint.setAlpha(alpha);
		Bitmap bitmap = faceImage(0);
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, null, rect, mPaint);
		} else {
			mPaint.setColor(Color.DKGRAY);
			mPaint.setAlpha(alpha);
			canvas.drawRect(rect, mPaint);
		}
	}
}
