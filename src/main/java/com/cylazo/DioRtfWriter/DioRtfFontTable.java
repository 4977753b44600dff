/*
 * Keeps a list of font entries, starting with two defaults whose indices are 0 and 1. It looks up
 * an index by exact name and renders a font table group from every entry in list order.
 */
package com.cylazo.DioRtfWriter;

import java.util.ArrayList;

public class DioRtfFontTable
{
	private ArrayList<DioRtfFontInfo>	FontInfo;
	
	public DioRtfFontTable()
	{
		FontInfo = new ArrayList<DioRtfFontInfo>();
		FontInfo.add(new DioRtfFontInfo(0, 129, "네이버사전", DioRtfFontInfo.eFontFamily.MODERN, DioRtfFontInfo.eFontPitch.DEFAULT_PITCH));
		FontInfo.add(new DioRtfFontInfo(1, 128, "MS PGothic", DioRtfFontInfo.eFontFamily.MODERN, DioRtfFontInfo.eFontPitch.DEFAULT_PITCH));
	}
	
	public void AddFontInfo(DioRtfFontInfo FInfo)
	{
		FontInfo.add(FInfo);
	}
	public int GetFontIdx(String FontName)
	{
		// Returns the stored index of the first name match, or -1 when none matches. The stored
		// index can differ from the list position that GetFontInfo uses.
		int	nFontIdx = -1;
		
		for (int i=0; i< FontInfo.size(); i++)
		{
			if (FontInfo.get(i).GetFontName().equals(FontName))
			{
				nFontIdx = FontInfo.get(i).GetFontIdx();
				break;
			}
		}
		
		return nFontIdx;
	}
	public DioRtfFontInfo GetFontInfo(int nIdx)
	{
		return FontInfo.get(nIdx);
	}
	public String GetRtfFontName(int nIdx)
	{
		return FontInfo.get(nIdx).GetFontName();
	}
	
	public StringBuilder GetRtfFormatString()
	{		
		StringBuilder	sb = new StringBuilder();
		
		if (FontInfo.size() > 0)
		{
			sb.append("{\\fonttbl");

			for (int i=0; i<FontInfo.size(); i++)
			{
				sb.append(FontInfo.get(i).GetRtfFormatString());			
			}
			
			sb.append("}");
		}
		
		return sb;
	}
}
