/*
 * Ordered list of colors that renders as an RTF \colortbl group, looked up by matching components.
 */
package com.cylazo.DioRtfWriter;

import java.util.ArrayList;

public class DioRtfColorTbl {

	public ArrayList<DioColor> arColor = new ArrayList<DioColor>();

	/**
	 * Seeds black at position 0 and white at position 1, so added colors start at position 2.
	 */
	public DioRtfColorTbl(){
		
		DioColor dioColor = new DioColor(0, 0, 0);
		arColor.add(dioColor);
		dioColor = new DioColor(255, 255, 255);
		arColor.add(dioColor);
	}

	public void AddColorInfo(DioColor dioColor){
		arColor.add(dioColor);
	}

	/**
	 * Linear search that returns the first position whose components match, or -1 when none does.
	 */
	public int GetColorIdx(DioColor dioColor){ 

		int nColor = -1;
		for(int i=0; i<this.arColor.size(); i++){

			if(dioColor.equal(arColor.get(i))) {
				nColor = i;
				break;
			}
		}

		return nColor;

	}

	public StringBuilder GetRtfFormatString(){

		StringBuilder sbColorTbl = new StringBuilder();
		if(arColor.size() > 0){
			// The ';' right after the keyword writes an empty first entry before the listed
			// colors.
			sbColorTbl.append("{\\colortbl ;");
			for(int i=0; i<arColor.size(); i++){
				sbColorTbl.append(arColor.get(i).GetRtfFormatString());
				// each color table entry is terminated by a semicolon
				sbColorTbl.append(";");
			}
			sbColorTbl.append("}");
		}
		return sbColorTbl;
	}
}
