/*
 * Holds the document-level RTF settings together with a font table and a color table, and renders
 * them as one header string. Setters only store values without checking them, and the header text
 * is built fresh on each GetRtfFormatString call.
 */
package com.cylazo.DioRtfWriter;

public class DioRtfHeader
{
	/**
	 * Each constant carries the control word written for its character set.
	 */
	public enum RtfCharSet
	{
		DIO_ANSI("\\ansi"),
		DIO_MAC("\\mac"),
		DIO_PC("\\pc"),
		DIO_PCA("\\pca"),
		;
		
		private String strVal;
		
		RtfCharSet(String str)
		{
			strVal = str;
		}
		
		public String getVal()
		{
			return strVal;
		}
	}
	
	public DioRtfFontTable	Fonttbl;
	public DioRtfColorTbl	Colortbl;
	
	private int			RtfVer;				//RTF Syntax의 version번호
	private RtfCharSet	Charset;			//Character Set
	private int			CodePage;			//Code Page
	private int			DefaultLang;		//Language ID of Default Text Formatting Properties
	private int			DefaultLangEA;
	private int			DefaultFont;		//Default Font ID
	private int			UnicodeN;	
	
	public DioRtfHeader()
	{
		Fonttbl		= new DioRtfFontTable();
		Colortbl	= new DioRtfColorTbl();
		RtfVer		= 1;
		Charset		= RtfCharSet.DIO_ANSI;
		CodePage	= 949;
		DefaultLang = 1033;
		DefaultLangEA	= 1042;
		DefaultFont	= 0;
		UnicodeN	= 1;
	}
	
	public void SetRtfVer(int nVer)
	{
		RtfVer = nVer;
	}
	
	public void SetCharSet(RtfCharSet charset)
	{
		Charset = charset;
	}
	
	public void SetCodePage(int nCP)
	{
		CodePage = nCP;
	}
	
	public void SetDefaultLang(int nLangIdx)
	{
		DefaultLang = nLangIdx;
	}
	
	public void SetDefaultFont(int nFontIdx)
	{
		DefaultFont = nFontIdx;
	}
	
	public int GetRtfVer()
	{
		return RtfVer;
	}
	
	public RtfCharSet GetCharacterSet()
	{
		return Charset;
	}
	
	public int GetCodePage()
	{
		return CodePage;
	}
	
	public int GetDefaultLangIdx()
	{
		return DefaultLang;
	}
	
	public int GetDefaultFontIdx()
	{
		return DefaultFont;
	}
	
	public int GetUnicodeN()
	{
		return UnicodeN;
	}	
	public StringBuilder GetRtfFormatString()
	{
		StringBuilder	sb = new StringBuilder();
		
		sb.append("\\rtf");
		sb.append(RtfVer);
		sb.append(Charset.getVal());
		sb.append("\\ansicpg");
		sb.append(CodePage);
		sb.append("\\deff");
		sb.append(DefaultFont);
		sb.append("\\deflang");
		sb.append(DefaultLang);		
		sb.append("\\deflangfe");
		sb.append(DefaultLangEA);
		sb.append("\\uc");
		sb.append(UnicodeN);
		sb.append(Fonttbl.GetRtfFormatString());
		sb.append("\n");
		sb.append(Colortbl.GetRtfFormatString());
		
		return sb;
	}
}
