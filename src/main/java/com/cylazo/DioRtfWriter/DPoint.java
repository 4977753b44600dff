/*
 * Mutable integer point whose two coordinates both start at zero.
 */
package com.cylazo.DioRtfWriter;

public class DPoint {

	public int x;
	public int y;

	public DPoint() {
		x = 0;
		y = 0;
	}
	
	public DPoint(int nX, int nY){
		x = nX;
		y = nY;
	}
}
