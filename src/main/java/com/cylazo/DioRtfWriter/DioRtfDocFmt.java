/*
 * Holds document-wide RTF format settings and turns them into a run of RTF control words through
 * GetRtfFormatString. The settings are default tab width, view kind and zoom, paper size, margins
 * and protection flags. Sizes are in twips, the RTF unit. Most values are written only when they
 * differ from their initial value; view kind and zoom kind are always written, as enum ordinals.
 */
package com.cylazo.DioRtfWriter;

public class DioRtfDocFmt {
	/* document format property */
	private int DefaultTabWidth = 720;
	private ViewKindT eViewkind = ViewKindT.VK_PAGE_LAYOUT;
	private int nViewScale = 100;
	private ZoomKindT eZoomKind = ZoomKindT.ZK_NONE;
	private boolean bViewbksp = false;
	
	private int nPaperW = 12240;
	private int nPaperH = 15840;
	
	private int nLMargin = 1800;	
	private int nRMargin = 1800;
	private int nTMargin = 1440;
	private int nBMargin = 1440;
	
	private boolean bFacingp = false;
	int nGutterWidth = 0;
	private boolean bRtlGutter =false;
	private boolean bGutterPrl = false;
	private boolean bMarginMirror = false;
	private boolean bLandscape = false;
	
	private int nPgNStarts = 1;
	
	private boolean bReadProtect = false;
	private boolean bAnnotProtect = false;
	private boolean bStyleLock = false;
	private boolean bStyleLockenforced = false;
	private boolean bStylelockbackcomp = false;
	private boolean bAutofmtoverride = false;
	
	public enum ViewKindT {
		VK_NONE,
		VK_PAGE_LAYOUT,
		VK_OUTLINE,
		VK_MASTER_DOCUMENT,
		VK_DRAFT,
		VK_ONLINE_LAYOUT,
		VK_MAX;
	}
	
	public enum ZoomKindT {
		ZK_NONE,
		ZK_FULL_PAGE,
		ZK_BEST_FIT,
		ZK_TEXT_WIDTH,
		ZK_MAX;
	}

	public int GetPaperwidth() {
		return nPaperW;
	}
	
	/**
	 * Any other direction value yields 0, and a null direction makes the switch throw
	 * NullPointerException.
	 */
	public int GetMargin(DioRtfDirectionT direction) {
		int nMargin;
		
		switch(direction) {
		case DIRECT_LEFT: nMargin = nLMargin; break;
		case DIRECT_RIGHT: nMargin = nRMargin; break;
		case DIRECT_TOP: nMargin = nTMargin; break;
		case DIRECT_BOTTOM: nMargin = nBMargin; break;
		default: nMargin = 0; break;
		}
		
		return	nMargin;
	}
	
	public StringBuilder GetRtfFormatString() {
		StringBuilder strTmp = new StringBuilder();
		
		// Values equal to the RTF defaults are skipped to keep the output short: the initial 720
		// writes nothing, while 360 would write \deftab360.
		if (DefaultTabWidth != 720)	{
			strTmp.append("\\deftab"); strTmp.append(DefaultTabWidth);
		}
		// The ordinal is written, so the constant order must match RTF's numbering: VK_PAGE_LAYOUT
		// is ordinal 1 and gives \viewkind1. Reordering the constants changes the output, and the
		// same holds for \viewzk below.
		strTmp.append("\\viewkind"); strTmp.append(eViewkind.ordinal());
		if (nViewScale != 100) {
			strTmp.append("\\viewscale"); strTmp.append(nViewScale);
		}
		strTmp.append("\\viewzk");	strTmp.append(eZoomKind.ordinal());
		if (bViewbksp) {
			strTmp.append("\\viewbksp1");
		}
		if (nPaperW != 12240) {
			strTmp.append("\\paperw"); strTmp.append(nPaperW);
		}
		if (nPaperH != 15840) {
			strTmp.append("\\paperh"); strTmp.append(nPaperH);
		}
		
		if (nLMargin != 1800) {
			strTmp.append("\\margl"); strTmp.append(nLMargin);
		}
		if (nRMargin != 1800) {
			strTmp.append("\\margr"); strTmp.append(nRMargin);
		}
		if (nTMargin != 1440) {
			strTmp.append("\\margt"); strTmp.append(nTMargin);
		}
		if (nBMargin != 1440) {
			strTmp.append("\\margb"); strTmp.append(nBMargin);
		}

		if (bReadProtect) {
			strTmp.append("\\readprot");
		}
		
		return strTmp;
	}
}
