/*
 * Describes one RTF border as a style keyword, a width, a color-table index and an optional
 * spacing. It serializes them as border control words. By default it is a single-thickness border
 * of width 10 with color index 1 and no spacing.
 */
package com.cylazo.DioRtfWriter;

public class DioRtfDocBrdr {
	
	private BrdrTypeT eBrdrType;
	private int nBrdrWidth;
	private int nBrdrSpace;
	private int nBrdrColorIdx;
	
	public DioRtfDocBrdr(){
		
		eBrdrType = BrdrTypeT.BDT_SINGLE_THICKNESS;
		nBrdrWidth = 10;
		// -1 means no spacing, so GetRtfFormatString omits \brdrsp.
		nBrdrSpace = -1;
		nBrdrColorIdx = 1;
	}

	/**
	 * Arguments come in the order type, width, color index, spacing; the last two are not in field
	 * order.
	 */
	public DioRtfDocBrdr(BrdrTypeT eBt , int nWidth, int nIdx, int nSpc){
		
		eBrdrType = eBt;
		nBrdrWidth = nWidth;
		nBrdrColorIdx = nIdx;
		nBrdrSpace = nSpc;
	}
	
	public void SetBrdrType(BrdrTypeT eBt){
		eBrdrType = eBt;
	}
	
	public void SetBrdrwidth(int nWidth){
		nBrdrWidth = nWidth;
	}
	
	public void SetBrdrSpace(int nSpace){
		nBrdrSpace = nSpace;
	}
	
	public void SetBrdrColor(int nIdx){
		nBrdrColorIdx = nIdx;
	}
	
	public BrdrTypeT GetBrdrType(){
		return eBrdrType;
	}

	public int GetBrdrwidth(){
		return nBrdrWidth;
	}
	
	public int GetBrdrSpace(){
		return nBrdrSpace;
	}
	
	public int GetBrdrColor(){
		return nBrdrColorIdx;
	}
	
	/**
	 * Writes style, width, color and then optional spacing; the default border gives
	 * "\brdrs\brdrw10\brdrcf1".
	 */
	public StringBuilder GetRtfFormatString(){
		
		StringBuilder sb = new StringBuilder();
		
		// BDT_MAX carries an empty keyword, so it is skipped and no style word is written.
		if(BrdrTypeT.BDT_MAX != eBrdrType) {
			sb.append(this.eBrdrType.getVal());
		}
		
		sb.append("\\brdrw");sb.append(this.nBrdrWidth);
		sb.append("\\brdrcf");sb.append(this.nBrdrColorIdx);
		
		if(nBrdrSpace != -1){
			sb.append("\\brdrsp");sb.append(this.nBrdrSpace);
		}

		return sb;
	}

	/**
	 * Each constant carries its RTF border-style control word, which is appended verbatim.
	 */
	public enum BrdrTypeT {

		BDT_NO_BORDER("\\brdrnone"),
		BDT_SINGLE_THICKNESS("\\brdrs"),
		BDT_DOUBLE_THICKNESS("\\brdrth"),
		BDT_DOUBLE("\\brdrdb"),
		BDT_TRIPLE("\\brdrtriple"),
		BDT_SHADOWED("\\brdrsh"),
		BDT_DOTTED("\\brdrdot"),
		BDT_DASHED("\\brdrdash"),
		BDT_DASHED_SMALL("\\brdrdashsm"),
		BDT_HAIRLINE("\\brdrhair"),
		BDT_DOT_DASHED("\\brdrdashd"),
		BDT_DOT_DOT_DASHED("\\brdrdashdd"),
		BDT_INSET("\\brdrinset"),
		BDT_OUTSET("\\brdroutset"),
		BDT_THICK_THIN_S("\\brdrtnthsg"),
		BDT_THIN_THICK_S("\\brdrthtnsg"),
		BDT_THIN_THICK_THIN_S("\\brdrtnthtnsg"),
		BDT_THICK_THIN_M("\\brdrtnthmg"),
		BDT_THIN_THICK_M("\\brdrthtnmg"),
		BDT_THIN_THICK_THIN_M("\\brdrtnthtnmg"),
		BDT_THICK_THIN_L("\\brdrtnthlg"),
		BDT_THIN_THICK_L("\\brdrthtnlg"),
		BDT_THIN_THICK_THIN_L("\\brdrtnthtnlg"),
		BDT_WAVY("\\brdrwavy"),
		BDT_DOUBLE_WAVY("\\brdrwavydb"),
		BDT_STRIPED("\\brdrdashdotstr"),
		BDT_EMBOSSED("\\brdremboss"),
		BDT_ENGRAVED("\\brdrengrave"),
		BDT_NIL("\\brdrnil"),
		BDT_TBL_NOBRDR("\\brdrtbl"),
		
		/**
		 * Sentinel with an empty keyword rather than a border style.
		 */
		BDT_MAX("");
		
	    private String strVal;

	    private BrdrTypeT(String _s) { strVal = _s; }

	    public String getVal() { return this.strVal; }

	}
}
