package com.cylazo.DioRtfWriter;

public class DioRtfFontInfo
{
	/**
	 * Only the enum type is used here; GetRtfFormatString always writes \fmodern.
	 */
	public enum eFontFamily
	{
		DEFAULT,
		ROMAN,			//variable-width-font
		SWISS,			//variable-width-font
		MODERN,			//fixed-width-font
		SCRIPT,
		DECOR,
		TECH,			//Technical, symbol, mathematical 
		BIDI,			//Arabic, Hebrew 
		FONTFAMILY_MAX
	}
	/**
	 * ordinal() minus one is written as the \fprq number, so the order of these values sets the output.
	 * DEFAULT_PITCH writes 0; DUMMY_PITCH also writes 0.
	 */
	public enum eFontPitch
	{
		DUMMY_PITCH,
		DEFAULT_PITCH,	//Default pitch of the font
		FIXED_PITCH,	//fixed width font
		VARIABLE_PITCH	//variable width font
	}
	public enum eThemeFont
	{
	    FLOMAJOR,
	    FHIMAJOR,
	    FDBMAJOR,
	    FBIMAJOR,
	    FLOMINOR,
	    FHIMINOR,
	    FDBMINOR,
	    FBIMINOR,
	    THEMEFONT_MAX
	}
	
	/**
	 * Not set by the constructor, so it is null until SetThemeFont is called.
	 */
	eThemeFont	Themefont;					// Theme font
	int			nFntIdx;					// Font Index
	int			CharSet;					// 글꼴 Character Set Index
	eFontPitch	Fprq;						// Pitch
	eFontFamily FontFamily;					// Font Family
	String		FontName;					// 글꼴 이름
		
	//*******************************************************************************
	// Constructor
	public DioRtfFontInfo(int nIdx, int ChSet, String fName, eFontFamily fF, eFontPitch fP)
	{
		nFntIdx = nIdx;
		CharSet = ChSet;
		Fprq	= fP;
		FontFamily = fF;
		FontName = fName;
	}
	
	//*******************************************************************************
	// Setter and Getter
	
	public void			SetThemeFont(eThemeFont tfont)		{ Themefont = tfont; }
	public void			SetFontFamily(eFontFamily ff)		{ FontFamily = ff; }
	public void			setCharacterSet(int nCS)			{ CharSet = nCS; }
	public void			SeteFontPitch(eFontPitch fp)		{ Fprq = fp; }
	public void			setFontName(String fName)			{ FontName = fName; }

	public eThemeFont	GetThemeFont()						{ return Themefont; }
	public eFontFamily	GetFontFamily()						{ return FontFamily; }
	public int			GetCharacterSet()					{ return CharSet; }
	public int			GetFontIdx()						{ return nFntIdx; }
	public String		GetFontName()						{ return FontName; }
	
	public StringBuilder GetRtfFormatString()
	{
		StringBuilder	sb = new StringBuilder();

		sb.append("{\\f");
		sb.append(nFntIdx);
		sb.append("\\fmodern");
		sb.append("\\fcharset");
		sb.append(CharSet);
		sb.append("\\fprq");
		sb.append(Fprq == eFontPitch.DUMMY_PITCH ? 0 : Fprq.ordinal() - 1);
		sb.append(" ");
		// FontName must not be null; the escape loop calls length() on it.
		sb.append(getStringforRTF(FontName));
		sb.append("}");
		
		return sb;
	}
	
	// Escapes RTF control characters and writes non-ASCII characters as \\u escapes
	private String getStringforRTF(String str)
	{
		String tmpStr = new String();
	
		for (int i=0;i<str.length();i++)
		{	
			if ((int)str.charAt(i) < 128)
			{
				if (str.charAt(i) == '\\' || str.charAt(i) == '{' || str.charAt(i) == '}')
				{					
					tmpStr = tmpStr + "\\" + str.charAt(i);
				}
				else
				{
					tmpStr = tmpStr + str.charAt(i);
				}
			}
			else
			{
				tmpStr = tmpStr + "\\u" + (int)str.charAt(i) + " ?"; 
			}
		}
		
		return tmpStr;
	}
}
