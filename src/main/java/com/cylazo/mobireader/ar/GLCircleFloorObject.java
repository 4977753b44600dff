/*
 * Builds a 360-point circle in the XY plane once, stored in a direct native-order float buffer.
 * draw lays it flat by rotating 90 degrees about X and draws it as ten line-loop rings at one
 * tenth to the full radius. For example, radius 200 gives rings at 20, 40 and so on up to 200.
 */
package com.cylazo.mobireader.ar;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GLCircleFloorObject {

	private FloatBuffer mCircleBuffer;

	public GLCircleFloorObject(float radius) {
		final float STEPS = 360.0f;

		float[] circleLines = new float[(int) STEPS * 2];

		float x, y, ang;
		int index = 0;
		// The step is exactly 1 degree, so 360 iterations fill all 720 slots with x, y pairs.
		for (ang = 0.0f; ang < 360.0f; ang += 360.0f / STEPS) {
			x = (float) (radius * Math.cos(Math.toRadians(ang)));
			y = (float) (radius * Math.sin(Math.toRadians(ang)));
			circleLines[index++] = x;
			circleLines[index++] = y;
		}

		ByteBuffer gbb = ByteBuffer.allocateDirect(circleLines.length * 4 * 2);
		gbb.order(ByteOrder.nativeOrder());
		mCircleBuffer = gbb.asFloatBuffer();
		mCircleBuffer.put(circleLines);
		mCircleBuffer.position(0);
	}

	public void draw(GL10 gl) {
		gl.glPushMatrix();

		gl.glEnable(GL10.GL_BLEND);
		gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_DONT_CARE);
		gl.glLineWidth(1.0f);
		gl.glColor4f(1, 1, 1, 0.5f);

		for (float i = 1; i < 11; i++) {
			gl.glPushMatrix();
			gl.glTranslatef(0, 0, 0);
			gl.glRotatef(90, 1, 0, 0);
			gl.glScalef(0.1f * i, 0.1f * i, 1);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mCircleBuffer);
			gl.glDrawArrays(GL10.GL_LINE_LOOP, 0, 360);
			gl.glPopMatrix();
		}

		gl.glPopMatrix();
	}

}
