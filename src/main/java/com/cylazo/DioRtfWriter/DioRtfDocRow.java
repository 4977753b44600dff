/*
 * Models one table row for an RTF writer: it stores row-level layout values (index, gap, indent,
 * width, padding, look flags, indent type) and an ordered list of cells, and GetRtfFormatString
 * turns them into RTF control words. Callers build the row with the setters and CreateNewCell,
 * then fill each returned cell before rendering, since rendering reads the cells' paragraph lists
 * at that moment. Rendering can write the full row, with cell contents placed before the row
 * definition, or only the row definition. Padding values of -1 are left out of the output, and the
 * three row widths are left out while auto-fit is on.
 */
package com.cylazo.DioRtfWriter;

import java.util.LinkedList;

/** row document object class */
public class DioRtfDocRow
{
	/**
	 * Rendered by ordinal through \tblindtype, so the constant order fixes the number written:
	 * TBT_AUTO is 0 and TBT_PCT is 3.
	 */
	public enum TBlindtype
	{
		TBT_AUTO,
		TBT_DXA,
		TBT_NIL,
		TBT_PCT,
		TBT_MAX
	}

	public enum TRPatternTypeT
	{
		TRPT_BACKWARD_DIAGONAL,
		TRPT_CROSS,
		TRPT_DIAGONAL_CROSS,
		TRPT_FORWARD_DIAGONAL,
		TRPT_HORIZONTAL,
		TRPT_VERTICAL,
		TRPT_DARK_BACKWARD_DIAGONAL,
		TRPT_DARK_CROSS,
		TRPT_DARK_DIAGONAL_CROSS,
		TRPT_DARK_FOWARD_DIAGONAL,
		TRPT_DARK_HORIZONTAL,
		TRPT_DARK_VERTICAL,
		TRPT_MAX
	}
	
	public enum TRAlignedT
	{
		TRA_CENTER,
		TRA_LEFT,
		TRA_RIGHT
	}
	
	/**
	 * Bit flags combined by OR into nTrAftFlag; each set bit adds one \tbllk control word in
	 * GetRtfFormatString.
	 */
	public enum TRAftFlagT
	{
		TAF_FORAMT_BORDERS(0x0001),
		TAF_AFFECT_SHADING(0x0002),
		TAF_AFFECT_FONT(0x0004),
		TAF_AFFECT_COLOR(0x0008),
		TAF_APPLY_BEST_FIT(0x0010),
		TAF_FORMAT_THE_FIRST_ROW(0x0020),
		TAF_FORMAT_THE_LAST_ROW(0x0040),
		TAF_FORMAT_THE_FIRST_COL(0x0080),
		TAF_FORMAT_THE_LAST_COLUMN(0x0100),
		TAF_NOROWBAND(0x0200),
		TAF_NOCOLBAND(0x0400),
		TAF_MAX(0xFFFF);
		
		private int value;
		private TRAftFlagT(int nVal) {
			value = nVal;
		}
		public int getVal() {
			return value;
		}
	}
	public enum TRBT
	{
		TRBT_LEFT(0x0001),
		TRBT_RIGHT(0x0002),
		TRBT_TOP(0x0004),
		TRBT_BOTTOM(0x0008),
		TRBT_VERTICAL(0x0010),
		TRBT_HORIZONTAL(0x0020),
		/**
		 * Union of the six single-side bits: 1|2|4|8|0x10|0x20 gives 0x3F.
		 */
		TRBT_ALL( TRBT_LEFT.getVal() | TRBT_RIGHT.getVal() | TRBT_TOP.getVal() | TRBT_BOTTOM.getVal() | 
		    TRBT_VERTICAL.getVal() | TRBT_HORIZONTAL.getVal());
		private int value;
		private TRBT(int nVal) {
			value = nVal;
		}
		public int getVal() {
			return value;
		}
	}
	
	/**
	 * When true, the rendered row definition starts with \trowd.
	 */
	private boolean		bSetTblDefault;
	private int			 nIrow;
	private int			 nIrowband;
	private boolean		bIsLast;
	private boolean		bIsL2Rflow;
	private int			 nTrGapH;
	private int			 nTrLeft;

	/**
	 * Auto-fit decides whether the three width values are written: while true they are omitted and
	 * \trautofit1 is appended instead.
	 */
	private boolean		bAutoFit;
	private int			 nRowWidth;
	private DioRtfUnitType	eRowWidthType;
	private int			 nRowWidthB;
	private DioRtfUnitType	eRowWidthBType;
	private int			 nRowWidthA;
	private DioRtfUnitType	eRowWidthAType;

	/**
	 * Padding values use -1 to mean unset; unset sides are skipped, while the four padding unit
	 * words are always written.
	 */
	private int			 nTrpaddb;
	private int			 nTrpaddl;
	private int			 nTrpaddr;
	private int			 nTrpaddt;
	private DioRtfUnitType	eTrpaddfb;
	private DioRtfUnitType	eTrpaddfl;
	private DioRtfUnitType	eTrpaddfr;
	private DioRtfUnitType	eTrpaddft;

	private int			 nTrAftFlag;
	private int			 nTblind;
	private TBlindtype		eTblindType;

	/**
	 * Public and shared with callers; list position is the cell index used by GetCell and the
	 * order in which cells are rendered.
	 */
	public LinkedList<DioRtfDocCell> pCell;
	private DioRtfDocBrdr		cTrBrdrT;
	private DioRtfDocBrdr		cTrBrdrB;
	private DioRtfDocBrdr		cTrBrdrL;
	private DioRtfDocBrdr		cTrBrdrR;
	private DioRtfDocBrdr		cTrBrdrH;
	private DioRtfDocBrdr		cTrBrdrV;
	
	public DioRtfDocRow()
	{
		bSetTblDefault = true;
		nIrow = 0;
		nIrowband = 0;
		bIsLast = false;
		bIsL2Rflow = true;
		nTrGapH = 99;
		nTrLeft = 0;

		bAutoFit = true;
		nRowWidth = -1;
		eRowWidthType = DioRtfUnitType.DUT_AUTO;
		nRowWidthB = -1;
		eRowWidthBType = DioRtfUnitType.DUT_TWIPS;
		nRowWidthA = -1;
		eRowWidthAType = DioRtfUnitType.DUT_TWIPS;

		nTrpaddb = -1;
		nTrpaddl = 108;
		nTrpaddr = 108;
		nTrpaddt = -1;
		eTrpaddfb = DioRtfUnitType.DUT_TWIPS;
		eTrpaddfl = DioRtfUnitType.DUT_TWIPS;
		eTrpaddfr = DioRtfUnitType.DUT_TWIPS;
		eTrpaddft = DioRtfUnitType.DUT_TWIPS;

		// Default 0x0020|0x0080|0x0400 = 0x04A0, which renders as
		// \tbllkhdrrows\tbllkhdrcols\tbllknocolband.
		nTrAftFlag = TRAftFlagT.TAF_FORMAT_THE_FIRST_ROW.getVal() | TRAftFlagT.TAF_FORMAT_THE_FIRST_COL.getVal() | TRAftFlagT.TAF_NOCOLBAND.getVal();
		nTblind = 0;
		eTblindType = TBlindtype.TBT_PCT;

		pCell = new LinkedList<DioRtfDocCell>();
		pCell.clear();
		
		cTrBrdrT = new DioRtfDocBrdr();
		cTrBrdrB = new DioRtfDocBrdr();
		cTrBrdrL = new DioRtfDocBrdr();
		cTrBrdrR = new DioRtfDocBrdr();
		cTrBrdrH = new DioRtfDocBrdr();
		cTrBrdrV = new DioRtfDocBrdr();
	}

	/**
	 * Sets \irow and \irowband to the same value; index 0 also makes a row-only render start with
	 * a paragraph mark.
	 */
	public void	SetRowIndex(int n)
	{
		nIrow = n;
		nIrowband = n;
	}

	public void SetLastRow(boolean bSet)
	{
		bIsLast = bSet;
	}

	public void SetTextFlow(boolean bL2R)
	{
		bIsL2Rflow = bL2R;
	}

	public void SetGapH(int n)
	{
		nTrGapH = n;
	}

	public void SetLeftPosition(int n)
	{
		nTrLeft = n;
	}

	public void SetBorder(int nBrdr, DioRtfDocBrdr.BrdrTypeT t, int nWidth, int nColor)
	{
	}

	public void SetAutoFit(boolean bSet)
	{
		bAutoFit = bSet;
	}

	/**
	 * Appends a blank cell at the end, so cells keep creation order; the caller fills the returned
	 * object.
	 */
	public DioRtfDocCell CreateNewCell()
	{
		DioRtfDocCell newCell = new DioRtfDocCell();

		pCell.addLast(newCell);

		return newCell;
	}

	/**
	 * Index is zero-based in creation order; an index outside 0..size-1 makes LinkedList.get throw
	 * IndexOutOfBoundsException.
	 */
	public DioRtfDocCell GetCell(int nCell)
	{
		return pCell.get(nCell);
	}

	/**
	 * With bRowOnly false, the output is each cell's paragraphs followed by \cell, then a
	 * brace-opened group holding the row definition, closed by \row }. With bRowOnly true, only
	 * the row definition is written, preceded by a newline and \par for row 0. In both modes, a
	 * last row ends with a newline, \pard and a newline.
	 */
	public StringBuilder GetRtfFormatString(boolean bRowOnly)
	{
		StringBuilder sb = new StringBuilder();
		if( nIrow == 0 && bRowOnly == true )
			sb.append("\n\\par");
		if ( bRowOnly == false ){
			// Cell text comes before the row definition and its cell definitions; one \cell is
			// written per cell even when that cell has no paragraphs.
			for ( int i=0;  i < pCell.size();  i++ ){
				DioRtfDocCell pTmpCell = pCell.get(i);
				for ( int j=0;  j < pTmpCell.ParagraphList.size();  j++ )
					sb.append(pTmpCell.ParagraphList.get(j).GetRtfFormatString());
				sb.append("\\cell\n");
			}
			sb.append("{");
		}
		
		if (bSetTblDefault)
			sb.append("\\trowd");

		sb.append("\\irow"); sb.append(nIrow);
		sb.append("\\irowband"); sb.append(nIrowband);

		if (bIsLast)
			sb.append("\\lastrow");

		sb.append(bIsL2Rflow ? "\\ltrrow" : "\\rtlrow");

		sb.append("\\trgaph"); sb.append(nTrGapH);
		sb.append("\\trleft"); sb.append(nTrLeft);
		sb.append("\n");

		// All six border groups are written unconditionally, each followed by a newline.
		sb.append("\\trbrdrt"); sb.append(cTrBrdrT.GetRtfFormatString());			sb.append("\n");
		sb.append("\\trbrdrb"); sb.append(cTrBrdrB.GetRtfFormatString());			sb.append("\n");
		sb.append("\\trbrdrl"); sb.append(cTrBrdrL.GetRtfFormatString());			sb.append("\n");
		sb.append("\\trbrdrr"); sb.append(cTrBrdrR.GetRtfFormatString());			sb.append("\n");
		sb.append("\\trbrdrh"); sb.append(cTrBrdrH.GetRtfFormatString());			sb.append("\n");
		sb.append("\\trbrdrv"); sb.append(cTrBrdrV.GetRtfFormatString());			sb.append("\n");

		if (!bAutoFit) {
			sb.append("\\trwWidth"); sb.append(nRowWidth);
			sb.append("\\trwWidthB"); sb.append(nRowWidthB);
			sb.append("\\trwWidthA"); sb.append(nRowWidthA);
		}
		// Unit types are written as enum ordinals, so reordering the DioRtfUnitType constants
		// changes these numbers.
		sb.append("\\trftsWidth");	sb.append(eRowWidthType.ordinal());
		sb.append("\\trftsWidthB");	sb.append(eRowWidthBType.ordinal());
		sb.append("\\trftsWidthA");	sb.append(eRowWidthAType.ordinal());

		if (bAutoFit)
			sb.append("\\trautofit1");

		if (nTrpaddb != -1) {
			sb.append("\\trpaddb"); sb.append(nTrpaddb);
		}
		if (nTrpaddl != -1) {
			sb.append("\\trpaddl"); sb.append(nTrpaddl);
		}
		if (nTrpaddr != -1) {
			sb.append("\\trpaddr"); sb.append(nTrpaddr);
		}
		if (nTrpaddt != -1) {
			sb.append("\\trpaddt"); sb.append(nTrpaddt);
		}
		sb.append("\\trpaddfb");	sb.append(eTrpaddfb.ordinal());
		sb.append("\\trpaddfl");	sb.append(eTrpaddfl.ordinal());
		sb.append("\\trpaddfr");	sb.append(eTrpaddfr.ordinal());
		sb.append("\\trpaddft");	sb.append(eTrpaddft.ordinal());

		// Each test masks one bit and compares the result with the flag value, so any combination
		// of flags yields the matching words in this fixed order.
		if ((nTrAftFlag&TRAftFlagT.TAF_FORAMT_BORDERS.getVal()) == TRAftFlagT.TAF_FORAMT_BORDERS.getVal() )
			sb.append("\\tbllkborder");
		if ((nTrAftFlag&TRAftFlagT.TAF_AFFECT_SHADING.getVal()) == TRAftFlagT.TAF_AFFECT_SHADING.getVal() )
			sb.append("\\tbllkshading");
		if ((nTrAftFlag&TRAftFlagT.TAF_AFFECT_FONT.getVal()) == TRAftFlagT.TAF_AFFECT_FONT.getVal() )
			sb.append("\\tbllkfont");
		if ((nTrAftFlag&TRAftFlagT.TAF_AFFECT_COLOR.getVal()) == TRAftFlagT.TAF_AFFECT_COLOR.getVal() )
			sb.append("\\tbllkcolor");
		if ((nTrAftFlag&TRAftFlagT.TAF_APPLY_BEST_FIT.getVal()) == TRAftFlagT.TAF_APPLY_BEST_FIT.getVal() )
			sb.append("\\tbllkbestfit");
		if ((nTrAftFlag&TRAftFlagT.TAF_FORMAT_THE_FIRST_ROW.getVal()) == TRAftFlagT.TAF_FORMAT_THE_FIRST_ROW.getVal() )
			sb.append("\\tbllkhdrrows");
		if ((nTrAftFlag&TRAftFlagT.TAF_FORMAT_THE_LAST_ROW.getVal()) == TRAftFlagT.TAF_FORMAT_THE_LAST_ROW.getVal() )
			sb.append("\\tbllklastrow");
		if ((nTrAftFlag&TRAftFlagT.TAF_FORMAT_THE_FIRST_COL.getVal()) == TRAftFlagT.TAF_FORMAT_THE_FIRST_COL.getVal() )
			sb.append("\\tbllkhdrcols");
		if ((nTrAftFlag&TRAftFlagT.TAF_FORMAT_THE_LAST_COLUMN.getVal()) == TRAftFlagT.TAF_FORMAT_THE_LAST_COLUMN.getVal() )
			sb.append("\\tbllklastcol");
		if ((nTrAftFlag&TRAftFlagT.TAF_NOROWBAND.getVal()) == TRAftFlagT.TAF_NOROWBAND.getVal() )
			sb.append("\\tbllknorowband");
		if ((nTrAftFlag&TRAftFlagT.TAF_NOCOLBAND.getVal()) == TRAftFlagT.TAF_NOCOLBAND.getVal() )
			sb.append("\\tbllknocolband");

		sb.append("\\tblind"); sb.append(nTblind);
		// With the defaults this writes \tblind0\tblindtype3, since TBT_PCT has ordinal 3.
		sb.append("\\tblindtype"); sb.append(eTblindType.ordinal());

		// Cell definitions follow the row properties, in list order.
		for (int i=0;  i < pCell.size();  i++)
			sb.append(pCell.get(i).GetRtfFormatString());
		if ( bRowOnly == false )
			sb.append("\\row }");
		if( bIsLast )
			sb.append("\n\\pard\n");

		return sb;
	}
}
