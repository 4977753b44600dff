/*
 * Holds shared constants for the GL map: compass range, floor radius, grid spacing and camera
 * height limits.
 */
package com.cylazo.mobireader.ar;

public class GLConfigure {
	/** GLMap configuration **/
	public static final int COMPASS_MAX = 360;

	/** GLMap floor configuration **/
	public static final float GL_FLOOR_RADIUS = 200.0f;
	public static final float GL_GRID_FLOOR_INTERVER = 10.0f;

	public static final float LAID_VIEW_CAMERA_HEIGHT_MIN = 60.0f;
	public static final float LAID_VIEW_CAMERA_HEIGHT_MAX = 440.0f;
}
