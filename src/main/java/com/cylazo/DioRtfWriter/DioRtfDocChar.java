/*
 * Holds one character with its formatting: an attribute bit set, highlight and text color-table
 * indices, a font index and a size. A character can link to the one before it and copies that
 * character's formatting when constructed. GetRtfFormatString then writes only the italic, bold,
 * underline, strikethrough and size control words that differ from the previous character,
 * followed by the escaped character. Chaining characters this way keeps the output to changes
 * only.
 */
package com.cylazo.DioRtfWriter;

public class DioRtfDocChar implements Cloneable{

	private char UniCodeChar;
	private int Attr;
	private int nBackColorIdx; //하이라이트
	private int nForeColorIdx; //글자 color
	private int nFontIdx;
	private int nSize;
	
	/**
	 * Previous character in the run; when null, size is always written and every attribute counts
	 * as off before this character.
	 */
	private DioRtfDocChar pPrevChar;
	
	/**
	 * Copies the formatting from prevChar and links to it; with null, it keeps the no-argument
	 * defaults and stays unlinked.
	 */
	public DioRtfDocChar( DioRtfDocChar prevChar, char cChar ){
		this();
		UniCodeChar = cChar;
		if(prevChar != null){
			Attr 					= prevChar.GetAttribute();
			nBackColorIdx = prevChar.GetBackColorIdx();
			nForeColorIdx = prevChar.GetForeColorIdx();
			nFontIdx 				= prevChar.GetFontIdx();
			nSize 						= prevChar.GetFontSize();
			pPrevChar 			= prevChar;
		}
	}

	
	public DioRtfDocChar( char cChar){
		this();
		UniCodeChar = cChar;
	}

	public DioRtfDocChar(){

		UniCodeChar 		= (char) 0;
		Attr 					= 0;
		nBackColorIdx 	= 0;
		// Text color index 1 and size 20 are the defaults; RTF \fs counts half-points, so 20 means
		// 10 pt.
		nForeColorIdx 	= 1;
		nFontIdx 				= 0;
		nSize 				= 20;
		pPrevChar 			= null;
		
	}
	
	public void SetPrevChar( DioRtfDocChar _prevChar ){
		pPrevChar = _prevChar;
	}
	
	public void SetChar(char _nUniCode){
		UniCodeChar = _nUniCode;
	}
	/**
	 * Keeps only CA_MASK bits (0x30FF) and ORs them in, so it never clears anything. Example:
	 * CA_UNDEF 0xFFFF sets 0x30FF.
	 */
	public void SetAttribute( int _nAttr ){
		Attr |= (CharAttributeT.CA_MASK.GetVal() & _nAttr);
	}

	public void UnSetAttribute( int _nAttr ){
	
		
		// Clears only bits inside CA_MASK; for example, unsetting CA_DSTRIKETHROUGH 0x1008 clears
		// 0x1000 and 0x0008, so plain strikethrough goes too.
		Attr &= ~(CharAttributeT.CA_MASK.GetVal() & _nAttr);
	}

	public void SetBackColorIdx( int _nIdx ){
		nBackColorIdx = _nIdx;
	}

	public void SetForeColorIdx( int _nIdx ){
		nForeColorIdx = _nIdx;
	}

	public void SetFontIdx( int _nIdx ){
		nFontIdx = _nIdx;
	}
	public void SetFontSize( int _nSize ){
		nSize = _nSize;
	}

	public char GetChar(){
		return UniCodeChar;
	}
	public int GetAttribute(){
		return Attr;
	}
	public int GetBackColorIdx(){
		return nBackColorIdx;
	}
	public int GetForeColorIdx(){
		return nForeColorIdx;
	}
	public int GetFontIdx(){
		return nFontIdx;
	}
	int GetFontSize(){
		return nSize;
	}

	/**
	 * Several constants add a 0x1000 or 0x2000 flag on top of another's low bit; for example,
	 * CA_SUPERSCRIPTS 0x1080 contains CA_SUBSCRIPTS 0x0080, so a mask test for one also matches
	 * the other.
	 */
	public enum CharAttributeT{
		
	    CA_NORMAL			( 0x0000 ),

	    CA_ITALIC			( 0x0001 ),
	    CA_ATTR_BOLD			( 0x0002 ),

	    CA_UNDERLINE		( 0x0004 ),
	    CA_STRIKETHROUGH	( 0x0008 ),
	    CA_DSTRIKETHROUGH	( 0x1008 ),

	    CA_CAPITAL			( 0x0010 ),	//대문자
	    CA_SCAPITAL			( 0x1010 ),  // small capitals.

	    CA_SHADOW			( 0x0020 ), //그림자

	    CA_EMBOSS			( 0x0040 ),
	    CA_ENGRAVE			( 0x1040 ),

	    CA_OUTLINE			( 0x2040 ),

	    CA_SUBSCRIPTS		( 0x0080 ), //하첨자
	    CA_SUPERSCRIPTS		( 0x1080 ), //상첨자

	    CA_MASK				( 0x30FF ),
	    CA_UNDEF			( 0xFFFF );

		private int value;

		private CharAttributeT( int _n ) {
			value = _n;
		}

		public int GetVal() {
			return value;
		}

	}

	/**
	 * Only italic, bold, underline and strikethrough are compared; the other attribute bits and
	 * the color and font indices are stored but produce no control words here.
	 */
	public StringBuilder GetRtfFormatString() {

		StringBuilder sb = new StringBuilder();

		int PrevAttr = 0;
		if( pPrevChar != null ){
			PrevAttr = pPrevChar.GetAttribute();
		}

		// Turns an attribute on only when this character has it and the previous lacks it, and off
		// in the reverse case; an unchanged attribute writes nothing. For example, a previous
		// character of 0x0000 and this one at 0x0003 give "\i \b ".
		if( (Attr & CharAttributeT.CA_ITALIC.GetVal()) 
				== CharAttributeT.CA_ITALIC.GetVal()
				&&
				(CharAttributeT.CA_ITALIC.GetVal() & PrevAttr) 
				!= CharAttributeT.CA_ITALIC.GetVal() 
				){
			sb.append("\\i ");
			
		} else if( (Attr & CharAttributeT.CA_ITALIC.GetVal()) 
				!= CharAttributeT.CA_ITALIC.GetVal()
				&&
				(CharAttributeT.CA_ITALIC.GetVal() & PrevAttr) 
				== CharAttributeT.CA_ITALIC.GetVal() 
				){
			sb.append("\\i0 ");
		} 

		if( (Attr & CharAttributeT.CA_ATTR_BOLD.GetVal()) 
				== CharAttributeT.CA_ATTR_BOLD.GetVal()
				&&
				(CharAttributeT.CA_ATTR_BOLD.GetVal() & PrevAttr) 
				!= CharAttributeT.CA_ATTR_BOLD.GetVal() 
				){
			sb.append("\\b ");
		} else if( (Attr & CharAttributeT.CA_ATTR_BOLD.GetVal()) 
				!= CharAttributeT.CA_ATTR_BOLD.GetVal()
				&&
				(CharAttributeT.CA_ATTR_BOLD.GetVal() & PrevAttr) 
				== CharAttributeT.CA_ATTR_BOLD.GetVal() 
				){
			sb.append("\\b0 ");
		}


		if( (Attr & CharAttributeT.CA_UNDERLINE.GetVal()) 
				== CharAttributeT.CA_UNDERLINE.GetVal()
				&&
				(CharAttributeT.CA_UNDERLINE.GetVal() & PrevAttr) 
				!= CharAttributeT.CA_UNDERLINE.GetVal() 
				){
			sb.append("\\ul ");
			
		} else if( (Attr & CharAttributeT.CA_UNDERLINE.GetVal()) 
				!= CharAttributeT.CA_UNDERLINE.GetVal()
				&&
				(CharAttributeT.CA_UNDERLINE.GetVal() & PrevAttr) 
				== CharAttributeT.CA_UNDERLINE.GetVal() 
				){
			sb.append("\\ulnone ");
			
		} 

		// Tests the 0x0008 bit, so CA_DSTRIKETHROUGH 0x1008 also emits plain \strike.
		if( (Attr & CharAttributeT.CA_STRIKETHROUGH.GetVal()) 
				== CharAttributeT.CA_STRIKETHROUGH.GetVal()
				&&
				(CharAttributeT.CA_STRIKETHROUGH.GetVal() & PrevAttr) 
				!= CharAttributeT.CA_STRIKETHROUGH.GetVal() 
				){
			sb.append("\\strike ");
			
		} else if( (Attr & CharAttributeT.CA_STRIKETHROUGH.GetVal()) 
				!= CharAttributeT.CA_STRIKETHROUGH.GetVal()
				&&
				(CharAttributeT.CA_STRIKETHROUGH.GetVal() & PrevAttr) 
				== CharAttributeT.CA_STRIKETHROUGH.GetVal() 
				){
			sb.append("\\strike0 ");
		} 

		// Size is written when the previous character's size differs or when there is no previous
		// character.
		if( pPrevChar != null ){

			if( nSize != pPrevChar.GetFontSize() ){
				sb.append("\\fs");
				sb.append(nSize);
				sb.append(" ");
			}
		} else {
			sb.append("\\fs");
			sb.append(nSize);
			sb.append(" ");
		}

		// ASCII goes out literally, except backslash and braces, which RTF escapes with a leading
		// backslash.
		if(UniCodeChar < 128){
			
			if(UniCodeChar == '\\' || UniCodeChar == '{' || UniCodeChar == '}') {
				sb.append("\\");
				sb.append(UniCodeChar);
			} else {
				sb.append(UniCodeChar);
			}
		}else{
			
			sb.append("\\u");
			sb.append((int)UniCodeChar);
			sb.append(" ?");
		}

		return sb;
	}
	
	public enum CharUndLineTypeT {
	    CUL_DOTTED,
	    CUL_DASHED,
	    CUL_DASH_DOTTED,
	    CUL_DASH_DOT_DOTTED,
	    CUL_DOUBLE,
	    CUL_HEAVY_WAVE,
	    CUL_LONG_DASHED,
	    CUL_THICK,
	    CUL_THICK_DOTTED,
	    CUL_THICK_DASHED,
	    CUL_THICK_DASH_DOTTED, 
	    CUL_THICK_DASH_DOT_DOTTED,
	    CUL_THICK_LONG_DASHED,
	    CUL_DOUBLE_WAVE,
	    CUL_WORD,
	    CUL_WAVE
	}
}
