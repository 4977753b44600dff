/*
 * Owns a document's info and format blocks plus ordered lists of sections and shapes, and renders
 * them in that order: info, format, every shape, then every section. All section helpers go
 * through CreateNewSectionAt. Starting or ending a column therefore inserts a new section next to
 * an existing one, then gives it a column count or a column break.
 */
package com.cylazo.DioRtfWriter;

import java.util.ArrayList;

public class DioRtfDocuments
{					
	public DioRtfDocInfo	DocInfo;
	public DioRtfDocFmt		DocFmt;
	
	public ArrayList<DioRtfDocSection>	SectionList;
	public ArrayList<DioRtfDocShape>	ShapeList;
	
	public DioRtfDocuments()
	{
		DocInfo = new DioRtfDocInfo();
		DocFmt  = new DioRtfDocFmt();
		SectionList = new ArrayList<DioRtfDocSection>();
		ShapeList = new ArrayList<DioRtfDocShape>();
	}

	public DioRtfDocSection CreateNewSectionAt(int nIndex)
	{
		DioRtfDocSection	section = null;
		// The first section ignores nIndex, is marked as not starting a new section and gets break
		// type SBK_MAX. Later calls insert at nIndex, which throws IndexOutOfBoundsException when
		// nIndex is above the list size.
		if (SectionList.size() == 0)
		{
			DioRtfDocSection	pNewSection;

			pNewSection = new DioRtfDocSection();
			
			pNewSection.SectionFmt.SetNewSection(false);
			pNewSection.SectionFmt.SetSectionBk(DioRtfDocSectionFmt.SectionBkT.SBK_MAX);
			
			SectionList.add(pNewSection);
			
			section = SectionList.get(0);
		}
		else
		{
			SectionList.add(nIndex, new DioRtfDocSection());
			section = SectionList.get(nIndex);
		}
		return section;
	}

	public DioRtfDocSection CreateNewSectionBefore(DioRtfDocSection section)
	{
		int nIndex = SectionList.indexOf(section);

		// A section not in the list maps to index 0, so the new section goes first.
		if (nIndex < 0)	nIndex = 0;
		
		return CreateNewSectionAt(nIndex);
	}
	
	public DioRtfDocSection CreateNewSectionAfter(DioRtfDocSection section)
	{
		// A section not in the list gives -1 + 1 = 0, which inserts at the front; a section found
		// at index 2 gives 3.
		int nIndex = SectionList.indexOf(section) + 1;

		if (nIndex < 0)	nIndex = 0;
		
		return CreateNewSectionAt(nIndex);
	}
	
	public DioRtfDocSection GetSection(int nIdx)
	{
		return SectionList.get(nIdx);
	}
	
	public DioRtfDocSection GetLastSectionPtr()
	{
		// Throws when no section exists yet.
		return SectionList.get(SectionList.size()-1);
	}
	
	public DioRtfDocSection StartNewColumn(int nSection, int nColCnt)
	{
		DioRtfDocSection	NewSection = CreateNewSectionAt(nSection);
			
		NewSection.SectionFmt.SetColumnCnt(nColCnt);
			
		return NewSection;
	}
	public DioRtfDocSection StartNewColumn(DioRtfDocSection section, int nColCnt)
	{
		DioRtfDocSection	NewSection = CreateNewSectionAfter(section);

		NewSection.SectionFmt.SetColumnCnt(nColCnt);

		return NewSection;
	}
	
	public DioRtfDocSection EndColumn(DioRtfDocSection section)
	{
		DioRtfDocSection	TmpSection = CreateNewSectionAfter(section);
		
		TmpSection.SectionFmt.SetSectionBk(DioRtfDocSectionFmt.SectionBkT.SBK_COLUMN);
		
		return TmpSection;
	}
		
	public DioRtfDocShape CreateNewShape(DRect rect)
	{
		DioRtfDocShape	Shape = new DioRtfDocShape(rect);
		
		ShapeList.add(Shape);
		return Shape;
	}
	public void DeleteShape(DioRtfDocShape shape)
	{
		ShapeList.remove(shape);
	}
	
	public StringBuilder GetRtfFormatString()
	{
		StringBuilder	sb = new StringBuilder();
		int				i;
		
		sb.append(DocInfo.GetRtfFormatString());
		sb.append("\n");
		sb.append(DocFmt.GetRtfFormatString());
		sb.append("\n");
		
		for (i=0; i<ShapeList.size(); i++)
		{
			sb.append(ShapeList.get(i).GetRtfFormatString());
		}
		
		for (i=0; i<SectionList.size(); i++)
		{
			sb.append(SectionList.get(i).GetRtfFormatString());
		}
		
		return sb;
	}
}
