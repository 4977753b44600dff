/*
 * Draws a compass-style radar on two stacked image views. The background holds three rings and a
 * 40-degree sector and is drawn once. A separate point layer is redrawn on each DrawPoint call.
 * Each card is placed from its bearing plus the current heading and from its distance scaled by
 * the range set through setRadius. It appears as a 3-pixel dot, red when selected and green
 * otherwise. The card list is held by reference, so setARableBizcardList must come before
 * DrawPoint for any dots to appear.
 */
package com.cylazo.mobireader.ar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.ImageView;

import java.util.List;

public class ARRadar {
	List<ARableBizcard> list;
	private double mBaseDegree = 0.0f;
	private ImageView mDrawImageView = null;
	private ImageView mBackGroundView = null;
	/**
	 * Radar range in metres, the unit getDistance returns; this distance maps onto the outer ring.
	 */
	int mRadius = 300;

	/**
	 * Side of the square bitmaps in pixels; from it the outer ring radius is 150 and the centre is
	 * at 160.
	 */
	private int mDrawSquareLength = 320;
	private int mCircleRadius = (mDrawSquareLength / 2) - 10;
	private int mCenterPoint = (mDrawSquareLength / 2);

	public ARRadar(ImageView backGroundView, ImageView drawImageView) {
		mDrawImageView = drawImageView;
		mBackGroundView = backGroundView;
		DrawRadar();
	}

	public void setARableBizcardList(List<ARableBizcard> itemList) {
		list = itemList;
	}

	public void setRadius(int radius) {
		mRadius = radius;
		// Clamps the range to 300..2000: 100 becomes 300 and 5000 becomes 2000.
		mRadius = mRadius < 300 ? 300 : mRadius;
		mRadius = mRadius > 2000 ? 2000 : mRadius;
	}

	/**
	 * sin(90 - d) equals cos(d); used as the y offset, so 0 degrees points straight down the
	 * canvas, since canvas y grows downward.
	 */
	private float SinD(double degree) {
		return (float) Math.sin((90 - degree) * Math.PI / 180);
	}

	/**
	 * cos(90 - d) equals sin(d); used as the x offset, so 90 degrees points right.
	 */
	private float CosD(double degree) {
		return (float) Math.cos((90 - degree) * Math.PI / 180);
	}

	public void DrawRadar() {
		mBackGroundView.setImageBitmap(null);

		Bitmap mRadarImage;
		Canvas mRadarCanvas;

		mRadarImage = Bitmap.createBitmap(mDrawSquareLength, mDrawSquareLength, Bitmap.Config.ARGB_4444);
		mRadarCanvas = new Canvas(mRadarImage);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(5);

		paint.setStyle(Paint.Style.FILL);
		// Alpha 0x66 keeps the disc translucent over the camera preview.
		paint.setColor(0x66222222);
		mRadarCanvas.drawCircle(mCenterPoint, mCenterPoint, mCircleRadius, paint);

		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		mRadarCanvas.drawCircle(mCenterPoint, mCenterPoint, mCircleRadius, paint);
		// Rings at 150, 100 and 50 px mark thirds of the radar range.
		mRadarCanvas.drawCircle(mCenterPoint, mCenterPoint, mCircleRadius * 2 / 3, paint);
		mRadarCanvas.drawCircle(mCenterPoint, mCenterPoint, mCircleRadius * 1 / 3, paint);

		// Canvas angles run clockwise from three o'clock, so 250 to 290 degrees is a wedge centred
		// straight up; it is outlined here and filled translucent below.
		mRadarCanvas.drawArc(new RectF(10, 10, mDrawSquareLength - 10, mDrawSquareLength - 10), 250, 40, true, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x66bbbbbb);
		mRadarCanvas.drawArc(new RectF(10, 10, mDrawSquareLength - 10, mDrawSquareLength - 10), 250, 40, true, paint);

		mBackGroundView.setImageBitmap(mRadarImage);
	}

	public void DrawPoint(double bearing) {
		int Pointsize = 3;
		// Kept as the heading that every point is rotated by.
		mBaseDegree = bearing;
		mDrawImageView.setImageBitmap(null);
		Bitmap mRadarPointImage = Bitmap.createBitmap(mDrawSquareLength, mDrawSquareLength, Bitmap.Config.ARGB_4444);
		Canvas mRadarCanvas = new Canvas(mRadarPointImage);
		Paint paint = new Paint();

		paint.setAntiAlias(true);
		paint.setStrokeWidth(5);

		final int mListSize = list != null ? list.size() : 0;

		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		// Pixels per metre chosen so the range lands on the 150 px ring: at 2000 m it is 0.075, so
		// 2000 m gives 150 px; at 300 m it is 0.5, so 300 m also gives 150 px.
		double distToPX = 0.075 / (mRadius / 2000.0);

		for (int i = 0; i < mListSize; i++) {
			try {
				ARableBizcard pointStore = list.get(i);

				final double bearing1 = pointStore.getBearing();
				final double distance = pointStore.getDistance() * distToPX;
				if (pointStore.isSelected()) {
					paint.setColor(Color.RED);

				} else {
					paint.setColor(Color.GREEN);
				}
				mRadarCanvas.drawCircle(
						CosD(mBaseDegree + bearing1) * (float) distance + mCenterPoint,
						SinD(mBaseDegree + bearing1) * (float) distance + mCenterPoint, Pointsize, paint);

			} catch (IndexOutOfBoundsException e) {
				// The size is read once before the loop, so if the list shrinks meanwhile the loop
				// stops at its current end.
				break;
			}
		}

		mDrawImageView.setImageBitmap(mRadarPointImage);
	}
}
