/*
 * Holds one color as separate red, green and blue ints, set either per component or from a packed
 * 0xRRGGBB int. It renders the color as packed RGB565, as packed RGB888, or as an RTF color-table
 * entry.
 */
package com.cylazo.DioRtfWriter;

public class DioColor {
	
	private int nRed;
	private int nBlue;
	private int nGreen;
	

	public DioColor() {
		super();
		this.nRed = 0;
		this.nBlue = 0;
		this.nGreen = 0;
	}
	
	public DioColor (int r, int g , int b){
		this.nRed = r;
		this.nGreen = g;
		this.nBlue = b;
	}
	
	/**
	 * Unpacks 0xRRGGBB; for example, 0x336699 gives red 51, green 102 and blue 153.
	 */
	public DioColor (int c){
		this.nRed = ((0xFF0000 & c) >> 16);
		this.nGreen = ((0xFF00 & c) >> 8); 
		this.nBlue =  ((0xFF & c));
	}

	public void SetColor( int r, int g, int b ){
		this.nRed = r;
		this.nGreen = g;
		this.nBlue = b;
	}

	public void Setcolor( int c ){
		this.nRed = ((0xFF0000 & c) >> 16);
		this.nGreen = ((0xFF00 & c) >> 8); 
		this.nBlue =  ((0xFF & c));
	}

	public boolean equal(DioColor in) {
		if(in.GetColorRed() == this.nRed 
			&& in.GetColorGreen() == this.nGreen 
			&& in.GetColorBlue() == this.nBlue ) {
			return true;
		} else {
			return false;
		}

	}

	public void setRedColor(byte in) {
		this.nRed = in;
	}

	public void setGreenColor(byte in) {
		this.nGreen = in;
	}

	public void setBlueColor(byte in) {
		this.nBlue = in;
	}

	/**
	 * Keeps the top 5 bits of red, 6 of green and 5 of blue; for example, white gives
	 * 0xF800|0x07E0|0x001F = 0xFFFF.
	 */
	public int GetColorRGB565() {
		int c1 = (nRed & 0xf8)<<8;
		int c2 = (nGreen & 0xfc)<<3;
		int c3 = nBlue  >>3;
		int nColor = c1 | c2 | c3;
		return nColor;

	}
	
	public int GetColorRGB888(){
		int nColor = 0xFFFFFFFF & 
				( ((0 << 24) | (nRed << 16) | 
						(nGreen << 8) | nBlue));
		
		return nColor;
	}
	
	public int GetColorRed(){
		return nRed;
	}
	
	public int GetColorGreen(){
		return nGreen;
	}
	
	public int GetColorBlue(){
		return nBlue;
	}
	
	public StringBuilder GetRtfFormatString(){
		
		StringBuilder 	sbRtfColor = new StringBuilder();
		
		// For example, this yields "\red51\green102\blue153" with no trailing semicolon, which the
		// color table appends.
		sbRtfColor.append("\\red");sbRtfColor.append(nRed);
		sbRtfColor.append("\\green");sbRtfColor.append(nGreen);
		sbRtfColor.append("\\blue");sbRtfColor.append(nBlue);
		
		return sbRtfColor;
		
	}
}
