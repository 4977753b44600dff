/*
 * Holds one shading setting for a paragraph or a table cell and turns it into RTF control words.
 * Density, a percentage, and brush pattern are never both set: the setters and the full
 * constructor let a pattern replace a density. -1 marks an unset density or colour index.
 * GetRtfFormatString uses the shading type to choose the paragraph or the cell spelling of each
 * word.
 */
package com.cylazo.DioRtfWriter;

public class DioRtfDocShading {
	
	// Shading Type
	public enum ShadingT
	{
		/**
		 * Chooses the control-word family in GetRtfFormatString; ST_MAX falls to the default case
		 * and yields an empty builder.
		 */
		ST_IN_PARAGRAPH,
		ST_IN_CELL,
		
		ST_MAX,
	}
	
	// Shading Brush Pattern
	public enum SBPT
	{
		/**
		 * Each value is a control word without its backslash; the cell form adds a cl prefix, so
		 * SBP_CROSS is written as \bgcross in a paragraph or \clbgcross in a cell.
		 */
		SBP_NIL("shdrawnil"),
		SBP_HORIZONTAL("bghoriz"),
		SBP_VERTICAL("bgvert"),
		SBP_FORWARD_DIAGONAL("bgfdiag"),
		SBP_BACKWARD_DIAGONAL("bgbdiag"),
		SBP_CROSS("bgcross"),
		SBP_DIAGONAL_CROSS("bgdcross"),
		SBP_DARK_HORIZONTAL("bgdkhoriz"),
		SBP_DARK_VERTICAL("bgdkvert"),
		SBP_DARK_FORWARD_DIAGONAL("bgdkfdiag"),
		SBP_DARK_BACKWARD_DIAGONAL("bgdkbdiag"),
		SBP_DARK_CROSS("bgdkcross"),
		SBP_DARK_DIAGONAL_CROSS("bgdkdcross"),
		
		SBP_MAX(""),
		;
		
		private SBPT(String str)
		{
			strVal = str;
		}
		
		private String	strVal;
		
		public String getVal()
		{
			return strVal;
		}
	}
	
	private ShadingT eShadingType;
	
	/**
	 * 0 to 100 when set through SetShdDensity, or -1 when unset or replaced by a pattern.
	 */
	private int nShading;
	
	private SBPT	eShadingBp;
	/**
	 * Both colour indexes use -1 for none, and nothing is written for a negative index.
	 */
	private int nFillClrIdx;
	private int nBkClrIdx;
	
	public DioRtfDocShading()
	{
		eShadingType = ShadingT.ST_IN_PARAGRAPH;
		nShading = -1;
		eShadingBp = SBPT.SBP_NIL;
		nFillClrIdx = -1;
		nBkClrIdx = -1;
	}
	
	public DioRtfDocShading( ShadingT eShd )
	{
		this();
		
		eShadingType = eShd;
	}
	
	/**
	 * When both a pattern and a non-negative density are given, the pattern wins: (ST_IN_CELL, 30,
	 * SBP_CROSS, -1, 2) stores density -1 and writes \clbgcross\clcbpat2.
	 */
	public DioRtfDocShading( ShadingT eShd, int nShd, SBPT eBp, int nFc, int nBc )
	{
		eShadingType = eShd;
		
		nShading = nShd;
		eShadingBp = eBp;
		nFillClrIdx = nFc;
		nBkClrIdx = nBc;
		
		// check pattern and Shading(density)
		if( eShadingBp != SBPT.SBP_NIL && nShading >= 0 )
			nShading = -1;
	}

	public void SetShdType( ShadingT eShdType )
	{
		eShadingType = eShdType;
	}
	
	/**
	 * Clamps to 0..100, so 150 becomes 100 and -5 becomes 0. Clears any pattern so that the
	 * density is what gets written.
	 */
	public void SetShdDensity( int nShd )
	{
		if( nShd < 0 ) nShd = 0;
		if( nShd > 100 ) nShd = 100;
		eShadingBp = SBPT.SBP_NIL;
		nShading = nShd;
	}
	
	/**
	 * Passing SBP_NIL leaves the density untouched; any other pattern discards it.
	 */
	public void SetShdBPattern( SBPT eBpt )
	{
		if( eBpt != SBPT.SBP_NIL ) nShading = -1;
		eShadingBp = eBpt;
	}
	
	public void SetShdClrIdx( int nFc )
	{
		nFillClrIdx = nFc;
	}
	
	public void SetShdBkClrIdx( int nBc )
	{
		nBkClrIdx = nBc;
	}
	
	public ShadingT GetShdType()
	{
		return eShadingType;
	}
	
	public int GetShdDensity()
	{
		return nShading;
	}
	
	public SBPT GetShdBPattern()
	{
		return eShadingBp;
	}
	
	public int GetShdClrIdx()
	{
		return nFillClrIdx;
	}
	
	public int GetShdBkClrIdx()
	{
		return nBkClrIdx;
	}
	
	/**
	 * Density 20 with fill index 3 gives \shading20\cfpat3 in a paragraph and \clshdng20\clcfpat3
	 * in a cell. The background index is written only after a pattern, while the fill index is
	 * written in either case.
	 */
	public StringBuilder GetRtfFormatString()
	{
		StringBuilder ShdFormatString = new StringBuilder();
		
		switch ( eShadingType )
		{
		case ST_IN_PARAGRAPH:
			
			// shading density
			if( nShading >= 0 && eShadingBp == SBPT.SBP_NIL )
			{
				ShdFormatString.append( "\\shading" );
				ShdFormatString.append( nShading );
			}
			// shading pattern
			else if( eShadingBp != SBPT.SBP_NIL && nShading < 0 )
			{
				ShdFormatString.append( "\\" );
				ShdFormatString.append( eShadingBp.getVal() );
				
				// back pattern_color
				if( nBkClrIdx >= 0 )
				{
					ShdFormatString.append( "\\cbpat" );
					ShdFormatString.append( nBkClrIdx );
				}
			}

			// fore pattern_color
			if( nFillClrIdx >= 0 )
			{
				ShdFormatString.append( "\\cfpat" );
				ShdFormatString.append( nFillClrIdx );
			}

			break;
		case ST_IN_CELL:
			
			// shading density
			if( nShading >= 0 && eShadingBp == SBPT.SBP_NIL )
			{
				ShdFormatString.append( "\\clshdng" );
				ShdFormatString.append( nShading );
			}
			// shading pattern
			else if( eShadingBp != SBPT.SBP_NIL && nShading < 0 )
			{
				ShdFormatString.append( "\\cl" );
				ShdFormatString.append( eShadingBp.getVal() );
				
				// back pattern_color
				if( nBkClrIdx >= 0 )
				{
					ShdFormatString.append( "\\clcbpat" );
					ShdFormatString.append( nBkClrIdx );
				}
			}
			else if( eShadingBp == SBPT.SBP_NIL && nShading < 0 )
			{
				ShdFormatString.append( "\\cl" );
				ShdFormatString.append( eShadingBp.getVal() );
			}
			
			// fore pattern_color
			if( nFillClrIdx >= 0 )
			{
				ShdFormatString.append( "\\clcfpat" );
				ShdFormatString.append( nFillClrIdx );
			}
			
			break;
		default:
			break;
		}
		
		
		return ShdFormatString;		
	}
}
