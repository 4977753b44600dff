/*
 * Holds section layout settings with defaults and renders them as RTF section control words. The
 * constructor sets sentinels, -1 for unset sizes and margins and 720 for column spacing and
 * page-number position, and GetRtfFormatString writes a value only when it differs from its
 * sentinel. Setters change the section start, break kind, column count and column separator line,
 * and GetMargin and GetPageWidth read back stored values. Output begins with \sect and \sectd
 * while their flags keep their default of true.
 */
package com.cylazo.DioRtfWriter;

/** section format class */
public class DioRtfDocSectionFmt
{
	/**
	 * Each constant carries its control word; SBK_MAX holds an empty string and is the one value
	 * GetRtfFormatString skips.
	 */
	public enum SectionBkT
	{
		SBK_NONE("\\sbknone"),
		SBK_COLUMN("\\sbkcol"),
		SBK_PAGE("\\sbkpage"),
		SBK_EVEN("\\sbkeven"),
		SBK_ODD("\\sbkodd"),
		SBK_MAX("");

		private String strVal;
		private SectionBkT(String str) {
			strVal = str;
		}
		public String getVal() {
			return strVal;
		}
	}

	// Page Number Format
	public enum PgNumFmtT
	{
		PNF_DECIMAL,
		PNF_UROMAN_NUMERAL,
		PNF_LROMAN_NUMERAL,
		PNF_ULETTER,
		PNF_LLETTER,
		
		PNF_BIDIA,
		PNF_BIDIB,
		
		PNF_KOR_CHOSUNG,
		PNF_KOR_GANADA,
		PNF_KOR_DASHES,
		PNF_CIRCLE_NUMBERING,
		
		PNF_KANJI_1,
		PNF_KANJI_2,
		PNF_KANJI_3,
		PNF_KANJI_4,
		PNF_CHN_1,
		PNF_CHN_2,
		PNF_CHN_3,
		PNF_CHN_4,
		PNF_CHN_ZODIAC_1,
		PNF_CHN_ZODIAC_2,
		PNF_CHN_ZODIAC_3,
		PNF_HINDI_VOWEL,
		PNF_HINDI_CONSONANTS,
		PNF_HINDI_DIGIT,
		PNF_HINDI_DESCRIPTIVE,
		PNF_THAI_LETTER,
		PNF_THAI_DIGIT,
		PNF_THAI_DESCRIPTIVE,
		PNF_MAX
	}

	// Page Separate Character
	public enum PgSepCharT
	{
		PSC_HYPEN,
		PSC_PERIOD,
		PSC_COLON,
		PSC_EMDASH,
		PSC_ENDASH,
		PSC_MAX
	}

	// Page Border
	public enum PgBorderT
	{
		/**
		 * Single-bit values, so several sides can be OR-ed into one int.
		 */
		PGBRDR_TOP(0x0001),
		PGBRDR_BOTTOM(0x0002),
		PGBRDR_LEFT(0x0004),
		PGBRDR_RIGHT(0x0008);
		
		private int nVal;
		private PgBorderT(int n) {
			nVal = n;
		}
		
		public int getVal() { return nVal; }
	}

	public enum VertAlignTV
	{
		VALIGN_BOTTOM,
		VALIGN_TOP,
		VALIGN_CENTER,
		VALIGN_JUSTIFIED
	}

	private boolean		bNewSection;	// sect control word
	private boolean		bDefaultProp;
	private SectionBkT		eSbk;
	private int			nCols;
	private int			nColsx;
	private int			nColno;
	private int			nColsr;
	private int			nColw;
	private boolean		bLinebetcol;
	private int			nLinemod;
	private int			nLinex;
	private int			nLinestarts;
	private boolean		bLinerestart;
	private boolean		bLineppage;
	private boolean		bLinecont;

	private int			nPageWidth;
	private int			nPageHeight;
	private int			nLMargin;
	private int			nRMargin;
	private int			nTMargin;
	private int			nBMargin;
	private int			nGutterWidth;
	private boolean		bMarginMirror;
	private boolean		bLandScape;
	private boolean		bTitlePg;
	private int			nHeaderY;
	private int			nFooterY;
	private int			nPgNStarts;
	private boolean		bPgNCont;
	private boolean		bPgNReset;
	private int			nPgNX;
	private int			nPgNY;
	
	private PgNumFmtT		ePgnfmt;
	private int			nPgnHn;
	private PgSepCharT		ePgSpChar;
	private VertAlignTV	eVertAlign;
	private boolean		bPgBrdrHead;
	private boolean		bPgBrdrFoot;
	private int			nPgBrdr;
	private int			nPgBrdrArt;
	private int			nPgBrdrOpt;
	private boolean		bPgBrdrSnap;
	
	/**
	 * Because eSbk starts at SBK_NONE rather than SBK_MAX, a default section still writes
	 * \sbknone.
	 */
	public DioRtfDocSectionFmt()
	{
		bNewSection = true;
		bDefaultProp  = true;
		eSbk = SectionBkT.SBK_NONE;
		nCols = 1;
		nColsx = 720;
		nColno = 1;
		nColsr = -1;
		nColw = -1;
		bLinebetcol =  false;
		nLinemod = 1;
		nLinex = 360;
		nLinestarts = 1;
		bLinerestart = false;
		bLineppage = false;
		bLinecont = false;

		nPageWidth = -1;
		nPageHeight = -1;
		nLMargin = -1;
		nRMargin = -1;
		nTMargin = -1;
		nBMargin = -1;
		nGutterWidth = -1;
		bMarginMirror = false;
		bLandScape = false;
		bTitlePg = false;
		nHeaderY = 720;
		nFooterY = 720;
		nPgNStarts = 1;
		bPgNCont = true;
		bPgNReset = false;
		nPgNX = 720;
		nPgNY = 720;

		ePgnfmt = PgNumFmtT.PNF_MAX;
		nPgnHn = 0;
		ePgSpChar = PgSepCharT.PSC_MAX;
		eVertAlign = VertAlignTV.VALIGN_JUSTIFIED;
		bPgBrdrHead = false;
		bPgBrdrFoot = false;
		nPgBrdr = 0;
		nPgBrdrArt = 1;
		nPgBrdrOpt = 8;
		bPgBrdrSnap = false;
	}
	
	public void	SetNewSection(boolean bSet)
	{
		bNewSection = bSet;
	}

	/**
	 * Only counts above 1 reach the output, so 1, 0 or negative values all leave \cols out.
	 */
	public void	SetColumnCnt(int nNum)
	{
		nCols = nNum;
	}

	public void	SetLineBetween(boolean bSet)
	{
		bLinebetcol = bSet;
	}

	public void SetSectionBk(SectionBkT bk)
	{
		eSbk = bk;
	}

	/**
	 * Returns -1 while the width is still at its constructor value.
	 */
	public int GetPageWidth()
	{
		return nPageWidth;
	}

	/**
	 * Unset margins come back as -1; a direction outside the four cases returns 0, and a null
	 * argument makes the switch throw NullPointerException.
	 */
	public int GetMargin(DioRtfDirectionT eDirec)
	{
		int nRet = 0;
		switch ( eDirec ) {
		case DIRECT_LEFT:
			nRet = nLMargin;
			break;
		case DIRECT_RIGHT:
			nRet = nRMargin;
			break;
		case DIRECT_TOP:
			nRet = nTMargin;
			break;
		case DIRECT_BOTTOM:
			nRet = nBMargin;
			break;
		}
		return nRet;
	}

	public StringBuilder GetRtfFormatString()
	{
		StringBuilder sb = new StringBuilder();

		// SetNewSection(false) drops only \sect; \sectd is still written, since bDefaultProp has
		// no setter.
		if (bNewSection)
			sb.append("\\sect");
		if (bDefaultProp)
			sb.append("\\sectd");

		// Example: nPgNX at 720 writes nothing, while 1440 would write \pgnx1440.
		if (nPgNX != 720) { sb.append("\\pgnx"); sb.append(nPgNX); }
		if (nPgNY != 720) { sb.append("\\pgny"); sb.append(nPgNY); }
		if (eSbk != SectionBkT.SBK_MAX)	sb.append(eSbk.getVal());
		if (nCols > 1) { sb.append("\\cols"); sb.append(nCols); }
		if (nColsx != 720) { sb.append("\\colsx"); sb.append(nColsx); }
		if (bLinebetcol)	sb.append("\\linebetcol");

		// Page size and the four margins below use -1 as unset; any other value, including 0, is
		// written.
		if (nPageWidth != -1) { sb.append("\\pgwsxn"); sb.append(nPageWidth); }
		if (nPageHeight != -1) { sb.append("\\pghsxn"); sb.append(nPageHeight); }

		if (nLMargin != -1) { sb.append("\\marglsxn"); sb.append(nLMargin); }
		if (nRMargin != -1) { sb.append("\\margrsxn"); sb.append(nRMargin); }
		if (nTMargin != -1) { sb.append("\\margtsxn"); sb.append(nTMargin); }
		if (nBMargin != -1) { sb.append("\\margbsxn"); sb.append(nBMargin); }

		return sb;
	}
}
