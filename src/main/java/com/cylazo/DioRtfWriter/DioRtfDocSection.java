/*
 * Holds one section: its format object and an ordered list of paragraphs, tables and pictures that
 * the create and insert methods append to. GetRtfFormatString writes the section format first,
 * then each item in insertion order.
 */
package com.cylazo.DioRtfWriter;

import java.util.ArrayList;

/** section class */
public class DioRtfDocSection
{
	public DioRtfDocSectionFmt SectionFmt;
	/**
	 * Items are stored as Object; rendering recognises only paragraphs, tables and pictures, and
	 * any other object added directly contributes nothing.
	 */
	public ArrayList<Object> ItemList;
	
	public DioRtfDocSection()
	{
		SectionFmt = new DioRtfDocSectionFmt();
		ItemList = new ArrayList<Object>();
	}

	/**
	 * Adds an empty new paragraph to ItemList through CreateParagraph, then marks it with a column
	 * break before returning it.
	 */
	public DioRtfDocParagraph EndParaColumn()
	{
		DioRtfDocParagraph newPara;

		newPara = CreateParagraph(true, "");

		newPara.ParaFmt.SetParaBreakT(DioRtfDocParaFmt.ParaBreakT.PB_COLUMN);

		return newPara;
	}

	public DioRtfDocTable	CreateTable(int nRowCnt, int nColCnt, int nWidth)
	{
	   DioRtfDocTable table = new DioRtfDocTable(nRowCnt, nColCnt, nWidth);
	    
		ItemList.add(table);
		
		return table;
	}

	public DioRtfDocParagraph CreateParagraph(boolean bNewParagraph, String str)
	{
	   DioRtfDocParagraph para = new DioRtfDocParagraph(str, bNewParagraph);
	    
		ItemList.add(para);
		
		return para;
	}

	public DioRtfDocPicture InsertPicture(byte[] pData, int nSize, int nW, int nH, DioRtfDocPicture.PicSourceT eType)
	{
	    DioRtfDocPicture pic = new DioRtfDocPicture(eType, nW, nH, pData, nSize);
        
  		ItemList.add(pic);
  		
  		return pic;
	}

	public StringBuilder GetRtfFormatString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(SectionFmt.GetRtfFormatString());

		for ( int i=0;  i<ItemList.size();  i++ ){
			Object ObjItem = ItemList.get(i);
			if ( ObjItem instanceof DioRtfDocParagraph ) {
				DioRtfDocParagraph para = (DioRtfDocParagraph)ObjItem;
				sb.append(para.GetRtfFormatString());
			}
			else if ( ObjItem instanceof DioRtfDocTable ) {
				DioRtfDocTable table = (DioRtfDocTable)ObjItem;
				sb.append(table.GetRtfFormatString());
			}
			else if ( ObjItem instanceof DioRtfDocPicture ) {
				DioRtfDocPicture pic = (DioRtfDocPicture)ObjItem;
				sb.append(pic.GetRtfFormatString());
			}
		}

		return sb;
	}
}
