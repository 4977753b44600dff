package com.cylazo.mobireader.ar;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GLItemObject {

	private FloatBuffer mVertexBuffer;
	private FloatBuffer mNormalBuffer;
	private FloatBuffer mTexCoordBuffer;

	/**
	 * Builds the card icon: a square quad in the XY plane, centred on x = 0 and standing on y = 0,
	 * so its top is just under the label drawn 3.1 units higher. The viewer looks at the quad
	 * along +Z, so +X is on the screen's left: the texture's left edge (s = 0) goes there, and
	 * the bitmap's top row (t = 0) goes up.
	 */
	public GLItemObject() {
		this(3.0f, 3.0f);
	}

	/**
	 * A quad of the given size, laid out as above.
	 */
	protected GLItemObject(float width, float height) {
		float x = width / 2;
		float[] vertices = {
				x, 0, 0,
				-x, 0, 0,
				x, height, 0,
				-x, height, 0 };
		float[] normals = {
				0, 0, -1,
				0, 0, -1,
				0, 0, -1,
				0, 0, -1 };
		float[] texCoords = {
				0, 1,
				1, 1,
				0, 0,
				1, 0 };

		mVertexBuffer = toBuffer(vertices);
		mNormalBuffer = toBuffer(normals);
		mTexCoordBuffer = toBuffer(texCoords);
	}

	private static FloatBuffer toBuffer(float[] values) {
		ByteBuffer bb = ByteBuffer.allocateDirect(values.length * 4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer buffer = bb.asFloatBuffer();
		buffer.put(values);
		buffer.position(0);
		return buffer;
	}

	/**
	 * Draws the quad with the bound texture. The caller enables the vertex, normal and texture
	 * coordinate arrays.
	 */
	public void draw(GL10 gl) {
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
		gl.glNormalPointer(GL10.GL_FLOAT, 0, mNormalBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
}
