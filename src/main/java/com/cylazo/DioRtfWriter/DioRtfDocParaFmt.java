/*
 * Holds a paragraph's RTF settings and renders them as the control-word prefix written before the
 * paragraph's characters. The settings are new-paragraph and reset flags, table membership,
 * alignment, break kind and bullet numbering. With the initial values, the prefix is a newline,
 * \par\pard and \plain followed by a space.
 */
package com.cylazo.DioRtfWriter;

public class DioRtfDocParaFmt {
	private boolean bNewPara = true;
	private boolean bReset = true;
	private boolean bInTable = false;
	
	private ParaAlignT eParaAlign = ParaAlignT.PA_LEFT;
	private ParaFontAlignT eFontAlign = ParaFontAlignT.PFA_AUTO;
	
	private int nFirstIndent = 0;
	private int nFirstIndentC = -1;
	private int nLeftIndent = 0;
	private int nLeftIndentC = -1;
	private int nRightIndent = 0;
	private int nRightIndentC = -1;
	private boolean bIndMirror = false;
	
	private int nSpaceBefore = 0;
	private int nSpaceBeforeC = -1;
	private int nSpaceAfter = 0;
	private int nSpaceAfterC = -1;
	private boolean bAutoSpacingB = false;
	private boolean bAutoSpacingA = false;
	
	private int nSpaceLine = 0;
	
	private ParaBreakT ePbk = ParaBreakT.PB_NONE;

	private boolean bIsBullets = false;
	private int nPnLevel = 3;
	private	int nPnStartNum = 1;
	private int nPnSpace = 300;
	/**
	 * Octal escape for 0x95. GetRtfFormatString writes it in hex after \', giving \'95.
	 */
	private char cPnTextb = '\225';
	
	public	enum ParaAlignT {
		PA_CENTERD("\\qc"),
		PA_JUSTIFIED("\\qj"),
		PA_LEFT("\\ql"),
		PA_RIGHT("\\qr"),
		PA_DISTRIBUTED("\\qd");
		
		private String strVal;
		ParaAlignT(String str) {strVal = str;};
		public	String getVal() {return strVal;}
	}
	
	public enum ParaBreakT {
		PB_NONE (""),
		PB_PAGE ("\\page"),
		PB_COLUMN ("\\column"),
		PB_LINE ("\\line");
		
		private	String strVal;
		ParaBreakT(String str) {strVal = str;};
		public	String getVal() {return strVal;}
	}
	
	public enum ParaFontAlignT {
		PFA_AUTO,
		PFA_HANGING,
		PFA_CENTER,
		PFA_ROMAN,
		PFA_VARIABLE,
		PFA_FIXED,
		PFA_MAX;
	}

	public	void SetNewPara(boolean bSet) {bNewPara = bSet;}

	public	void SetParaBreakT(ParaBreakT epb) {ePbk = epb;}

	public void SetParaAlign(ParaAlignT epa) {eParaAlign = epa;}

	public void SetIsTableString(boolean bSet) {bInTable = bSet;}

	public boolean	IsTableString() { return bInTable;}

	public void SetParaNumbering(boolean bSet) {bIsBullets	= bSet;}

	public void SetParaNumberingChar(char cTxt) {cPnTextb = cTxt;}

	public void SetParaNumberingLevel(int nLvl) {nPnLevel = nLvl;}
	
	public StringBuilder GetRtfFormatString() {
		StringBuilder strTmp = new StringBuilder();;

		strTmp.append("\n");
		// SetNewPara(false) drops \par, so the text is not preceded by a paragraph mark.
		if (bNewPara != false) {strTmp.append("\\par");}
		if (bReset) {strTmp.append("\\pard");}
		
		// The trailing space ends the control word so that following text is not read as part of
		// it.
		strTmp.append(bInTable ?  "\\intbl " : "\\plain ");
			
		if (ePbk != ParaBreakT.PB_NONE) {strTmp.append(ePbk.getVal());}
			
		// Left alignment is not written, because \pard has just reset the paragraph to the
		// left-aligned default.
		if (eParaAlign != ParaAlignT.PA_LEFT) {strTmp.append(eParaAlign.getVal());}

		if (bInTable) {
			// Table paragraphs get these wrap words after any break and alignment words.
			strTmp.append("\\wrapdefault\\nowwrap");
		}

		if (bIsBullets) {
			// With the initial level, spacing and char, this writes {\*\pn\pnlvl3\pnsp300{\pntxtb
			// \'95}}.
			strTmp.append("{\\*\\pn\\pnlvl");
			strTmp.append(nPnLevel);
			strTmp.append("\\pnsp");
			strTmp.append(nPnSpace);
			strTmp.append("{\\pntxtb \\'");
			strTmp.append(Integer.toHexString(cPnTextb));
			strTmp.append("}}");
		}
		
		return	strTmp;
	}
}
