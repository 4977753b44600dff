/*
 * Names the four sides of a box, with DIRECT_MAX placed after them.
 */
package com.cylazo.DioRtfWriter;

/** 방향 */
enum DioRtfDirectionT {
	DIRECT_LEFT,
	DIRECT_RIGHT,
	DIRECT_TOP,
	DIRECT_BOTTOM,

	DIRECT_MAX
}
