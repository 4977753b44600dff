package com.cylazo.DioRtfWriter;

/**
 * Plain mutable integer rectangle. The no-argument constructor gives an empty rectangle at the
 * origin.
 */
public class DRect {

	public int left;
	public int top;
	public int right;
	public int bottom;

	public DRect() {
		left = 0;
		top = 0;
		right = 0;
		bottom = 0;
	}
}
