package com.cylazo.mobireader.glTurntable;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * A width x height quad that faces a camera at (0, -cameraDistance, cameraZ) looking at the
 * origin. Its bottom edge is centred on the origin at z = centerZ. Vertices are ordered
 * left-top, left-bottom, right-bottom, right-top, like the background quad.
 */
public class CanvasPolygon {
	private final FloatBuffer mVertexBuffer;
	private final ShortBuffer mIndexBuffer;
	private final FloatBuffer mTextureBuffer;

	public CanvasPolygon(float width, float height, float cameraZ, float cameraDistance, float centerZ) {
		// "up" of the quad is perpendicular to the viewing direction (0, D, -Cz)
		float n = (float) Math.sqrt(cameraZ * cameraZ + cameraDistance * cameraDistance);
		float topY = height * cameraZ / n;
		float topZ = centerZ + height * cameraDistance / n;
		float x = width / 2;

		float[] vertices = {
				-x, topY, topZ,
				-x, 0, centerZ,
				x, 0, centerZ,
				x, topY, topZ, };
		short[] indices = { 0, 1, 2, 0, 2, 3 };
		float[] texCoords = {
				0, 0,
				0, 1,
				1, 1,
				1, 0, };

		mVertexBuffer = TurnTableUtil.getFloatBufferFromFloatArray(vertices);
		mIndexBuffer = TurnTableUtil.getShortBufferFromShortArray(indices);
		mTextureBuffer = TurnTableUtil.getFloatBufferFromFloatArray(texCoords);
	}

	public FloatBuffer getVertexBuffer() {
		return mVertexBuffer;
	}

	public ShortBuffer getIndexBuffer() {
		return mIndexBuffer;
	}

	public FloatBuffer getTextureBuffer() {
		return mTextureBuffer;
	}
}
