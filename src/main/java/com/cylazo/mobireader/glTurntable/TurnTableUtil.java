/*
 * Builds the buffers and geometry that the turntable renderer passes to OpenGL ES. The converters
 * copy arrays into direct, native-order buffers rewound to position zero, and the background quad
 * is built with the float converter. calcSideAngles spaces items evenly from an id array holding
 * two ids per item.
 */
package com.cylazo.mobireader.glTurntable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class TurnTableUtil {
	/**
	 * @param array
	 * array to convert Float Buffer
	 */
	public static FloatBuffer getFloatBufferFromFloatArray(final float array[]) {
		// Four bytes per float, in the platform's native byte order, because GL pointer calls read
		// these buffers directly.
		final ByteBuffer tempBuffer = ByteBuffer.allocateDirect(array.length * 4);
		tempBuffer.order(ByteOrder.nativeOrder());
		final FloatBuffer buffer = tempBuffer.asFloatBuffer();
		buffer.put(array);
		// put leaves the position at the end, so the buffer is rewound to let GL read from the
		// first element.
		buffer.position(0);

		return buffer;
	}

	/**
	 * @param array
	 * array to convert Short Buffer
	 */
	public static ShortBuffer getShortBufferFromShortArray(final short array[]) {
		final ByteBuffer tempBuffer = ByteBuffer.allocateDirect(array.length * 2);
		tempBuffer.order(ByteOrder.nativeOrder());
		final ShortBuffer buffer = tempBuffer.asShortBuffer();
		buffer.put(array);
		buffer.position(0);

		return buffer;
	}

	/**
	 * @param ResIdArray
	 * @return angle array of items.
	 */
	public static float[] calcSideAngles(int[] ResIdArray) {
		final float[] retfloat = new float[ResIdArray.length/2];
		for (int i = 0; i < ResIdArray.length/2; i++) {
			// Item i sits at 720*i/length degrees: six ids give three items at 0, 120 and 240. An
			// odd length drops the last id but still spaces by the full length, so five ids give 0
			// and 144.
			retfloat[i] = (360.0f / ResIdArray.length) * 2 * i;
		}
		return retfloat;
	}
	
	/**
	 * @return float buffers for drawing background image.
	 */
	public static FloatBuffer getBackgroundVertexBuffer(float mFrustumUnit, float mZFar, float mZNear,float mCameraZ,float mCameraDistance,int mScreenWidth,int mScreenHeight){
		// The height is the frustum unit scaled from the near plane out to zFar. The width follows
		// the screen aspect, so a 480x800 screen gives 0.6 times the height.
		float back_height = mFrustumUnit * mZFar / mZNear;
		float back_width = mScreenWidth*back_height/mScreenHeight;
		
		float xb = -back_width / 2;
		// The bottom and top edges both use the camera's distance from the origin,
		// sqrt(cameraZ²+distance²).
		float yb = ((mZFar-(float)Math.sqrt(mCameraZ*mCameraZ+mCameraDistance*mCameraDistance)) * (float)Math.sqrt(mCameraZ*mCameraZ+mCameraDistance*mCameraDistance)/mCameraDistance)
						 - ((mFrustumUnit * mZFar / (2 * mZNear)) + ((mZFar-(float)Math.sqrt(mCameraZ*mCameraZ+mCameraDistance*mCameraDistance)) * (mCameraZ / mCameraDistance)))
						 	*mCameraZ/(float)Math.sqrt(mCameraZ*mCameraZ+mCameraDistance*mCameraDistance);
		float zb = -((mFrustumUnit * mZFar / (2 * mZNear)) + ((mZFar-(float)Math.sqrt(mCameraZ*mCameraZ+mCameraDistance*mCameraDistance)) * (mCameraZ / mCameraDistance)))
					*mCameraDistance/(float)Math.sqrt(mCameraZ*mCameraZ+mCameraDistance*mCameraDistance);
		
		float xt = -back_width / 2;
		float yt = (mZFar-(float)Math.sqrt(mCameraZ*mCameraZ+mCameraDistance*mCameraDistance)) * (float)Math.sqrt(mCameraZ*mCameraZ+mCameraDistance*mCameraDistance)/mCameraDistance
						 + ((mFrustumUnit * mZFar / (2 * mZNear)) - ((mZFar-(float)Math.sqrt(mCameraZ*mCameraZ+mCameraDistance*mCameraDistance)) * (mCameraZ / mCameraDistance)))*mCameraZ/(float)Math.sqrt(mCameraZ*mCameraZ+mCameraDistance*mCameraDistance);
		float zt = ((mFrustumUnit * mZFar / (2 * mZNear)) - ((mZFar-(float)Math.sqrt(mCameraZ*mCameraZ+mCameraDistance*mCameraDistance)) * (mCameraZ / mCameraDistance)))*mCameraDistance/(float)Math.sqrt(mCameraZ*mCameraZ+mCameraDistance*mCameraDistance);
		
		float xlt = xt;
		float ylt = yt;
		float zlt = zt;

		float xlb = xb;
		float ylb = yb;
		float zlb = zb;

		float xrb = back_width / 2;
		float yrb = yb;
		float zrb = zb;

		float xrt = back_width / 2;
		float yrt = yt;
		float zrt = zt;

		// The corners run left-top, left-bottom, right-bottom, right-top.
		float[] tmpfloat = { 
				xlt, ylt, zlt, 
				xlb, ylb, zlb, 
				xrb, yrb, zrb, 
				xrt, yrt, zrt, };
		return getFloatBufferFromFloatArray(tmpfloat);
	}
}
