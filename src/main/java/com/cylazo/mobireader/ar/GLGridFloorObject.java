/*
 * Precomputes a square floor grid of lines in the XZ plane at y = 0, spanning -gridSize to
 * gridSize, and draws them as translucent white GL_LINES. For example, a size of 200 with interval
 * 10 gives 41 steps, so 164 vertices and 82 lines.
 */
package com.cylazo.mobireader.ar;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GLGridFloorObject {

	private FloatBuffer mLineBuffer;
	private int mTotalLines;

	private float mGridSize;
	private float mInterval;

	public GLGridFloorObject(float gridSize, float interval) {
		mGridSize = gridSize;
		mInterval = interval;
		// Holds a vertex count, four per step: the (int) cast truncates steps+1 before multiplying
		// by 4, and draw passes this value as the vertex count.
		mTotalLines = (int) ((mGridSize * 2) / mInterval + 1) * 2 * 2;

		float[] gridLines = new float[mTotalLines * 3];

		float zf = mGridSize;
		float xf = mGridSize;

		// Each 12-float pass emits two segments, one along X at z = zf and one along Z at x = xf,
		// then steps both down by the interval.
		for (int i = 0; i < gridLines.length; i += 12) {
			gridLines[i] = -mGridSize;
			gridLines[i + 1] = 0;
			gridLines[i + 2] = zf;
			gridLines[i + 3] = mGridSize;
			gridLines[i + 4] = 0;
			gridLines[i + 5] = zf;
			gridLines[i + 6] = xf;
			gridLines[i + 7] = 0;
			gridLines[i + 8] = -mGridSize;
			gridLines[i + 9] = xf;
			gridLines[i + 10] = 0;
			gridLines[i + 11] = mGridSize;

			zf = zf - mInterval;
			xf = xf - mInterval;
		}

		ByteBuffer gbb = ByteBuffer.allocateDirect(gridLines.length * 4 * 2);
		gbb.order(ByteOrder.nativeOrder());
		mLineBuffer = gbb.asFloatBuffer();
		mLineBuffer.put(gridLines);
		mLineBuffer.position(0);
	}

	public void draw(GL10 gl) {
		gl.glPushMatrix();

		gl.glEnable(GL10.GL_BLEND);
		gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_DONT_CARE);
		gl.glLineWidth(1.0f);
		gl.glColor4f(1, 1, 1, 0.3f);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mLineBuffer);
		gl.glDrawArrays(GL10.GL_LINES, 0, mTotalLines);

		gl.glPopMatrix();
	}
}
