/*
 * Represents one paragraph as a DioRtfDocParaFmt plus an ordered list of DioRtfDocChar, with
 * index-based insertion, range formatting and text extraction. GetRtfFormatString writes the
 * format prefix and then each character's own RTF, in list order. Characters created from a string
 * are built one after another, each constructed from the one made just before it.
 */
package com.cylazo.DioRtfWriter;

import java.util.LinkedList;

public class DioRtfDocParagraph {
	
	public DioRtfDocParaFmt ParaFmt;
	/**
	 * All indexes in this class are positions in this list. LinkedList.get walks the list, so the
	 * index loops take time growing with the square of the length.
	 */
	public LinkedList<DioRtfDocChar> CharList = new LinkedList<DioRtfDocChar>();
	
	{
		ParaFmt = new DioRtfDocParaFmt();
	}
	
	public DioRtfDocParagraph() {
		CharList.clear();
	}
	
	public DioRtfDocParagraph(String str) {
		this(str, true);
	}
	
	public DioRtfDocParagraph(String str, boolean bIsNew) {
		this();
		
		DioRtfDocChar dChar = null;
		char Char;

		// False leaves out the \par that would otherwise precede this paragraph.
		ParaFmt.SetNewPara(bIsNew);
		
		for (int i = 0; i < str.length(); i++) {
			Char = str.charAt(i);
			
			// The first character gets null as its predecessor; each later one gets the character
			// created just before it.
			dChar = new DioRtfDocChar(dChar, Char);

			CharList.addLast(dChar);
		}
	}

	public DioRtfDocChar CharacterAt(int nIdx) {
        return CharList.get(nIdx);
    }

	/**
	 * Inserts at nX + i so the string keeps its order, and returns the first inserted char. nX
	 * must be in 0..size. With an empty string nothing is added and the char already at nX is
	 * returned, or null when nX is the size.
	 */
	public DioRtfDocChar InsertString (int nX, String str) {
		DioRtfDocChar dChar = null;
		char Char;
		
		int nPos = nX;
		
		for (int i = 0; i < str.length(); i++) {
			Char = str.charAt(i);
			
			dChar = new DioRtfDocChar(dChar, Char);
			
			CharList.add(nX + i, dChar);
		}
		
		return nPos < CharList.size() ? CharList.get(nPos) : null;
	}

	public DioRtfDocChar InsertChar (int nX, char Char) {
		// nX must be in 0..size, else LinkedList.add throws IndexOutOfBoundsException. The
		// inserted char is returned.
		CharList.add(nX, new DioRtfDocChar(Char));
		return CharList.get(nX);
	}
	
	public DioRtfDocChar InsertChar (int nX, DioRtfDocChar pChar) {
		CharList.add(nX, pChar);
		return CharList.get(nX);
	}

	/**
	 * Applies attr to the half-open range nSX..nEX-1, where -1 stands for the list start or end.
	 * SetAttribute(2, -1, a) on five chars touches indexes 2, 3 and 4. SetFontIdx and SetFontSize
	 * map their bounds the same way.
	 */
	public void SetAttribute(int nSX, int nEX, int attr) {
		if (nSX == -1) {
			nSX = 0;
		}
		
		if (nEX == -1) {
			nEX = CharList.size();
		}
		
		for (int i = nSX; i < nEX; i++) {
			CharList.get(i).SetAttribute(attr);
		}
	}

	public int GetAttribute(int nX) {
		return CharList.get(nX).GetAttribute();
	}
	
	public void SetFontIdx(int nSX, int nEX, int nFontIdx) {
		if (nSX == -1) {
			nSX = 0;
		}
		
		if (nEX == -1) {
			nEX = CharList.size();
		}
		
		for (int i = nSX; i < nEX; i++) {
			CharList.get(i).SetFontIdx(nFontIdx);
		}
	}

	public void SetFontSize(int nSX, int nEX, int nFontSize) {
		if (nSX == -1) {
			nSX = 0;
		}
		
		if (nEX == -1) {
			nEX = CharList.size();
		}
		
		for (int i = nSX; i < nEX; i++) {
			CharList.get(i).SetFontSize(nFontSize);
		}
	}

	public void SetColor(int nSX, int nEX, int nClrIdx) {		
		// Unlike the setters above, -1 is not mapped here, so both bounds must be real indexes.
		for (int i = nSX; i< nEX; i++) {
			CharList.get(i).SetForeColorIdx(nClrIdx);
		}
	}
	
	public String GetString(int nSX, int nEX) {
		String strBuff = new String();
		
		// The end index is exclusive, so GetString(1, 3) on "hello" returns "el".
		for (int i = nSX; i < nEX; i++) {
			strBuff += CharList.get(i).GetChar();
		}
		
		return strBuff;
	}
	
	public String GetString() {
		String strBuff = new String();
		
		for (int i = 0; i < CharList.size(); i++) {
			strBuff += CharList.get(i).GetChar();
		}
		
		return strBuff;
	}
	
	public StringBuilder GetRtfFormatString() {
		StringBuilder strTmp = new StringBuilder();
		
		strTmp.append(ParaFmt.GetRtfFormatString());
		
		for (int i = 0; i < CharList.size(); i++) {
			strTmp.append(CharList.get(i).GetRtfFormatString());
		}
		return	strTmp;
	}
}
