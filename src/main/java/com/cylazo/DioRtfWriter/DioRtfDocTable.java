/*
 * Builds a grid of rows and cells with equal integer widths at construction, lets callers reach a
 * cell by row and column, and renders the grid by concatenating each row's RTF output in list
 * order.
 */
package com.cylazo.DioRtfWriter;

import java.util.ArrayList;

public class DioRtfDocTable
{
	private int nRowCnt;
	private int nColCnt;
	
	private int nWidth;
	private int nHeight;

	private DioRtfDocBrdr BrdrL;
	private DioRtfDocBrdr BrdrT;
	private DioRtfDocBrdr BrdrR;
	private DioRtfDocBrdr BrdrB;
	
	public ArrayList<DioRtfDocRow> RowList;
	
	public DioRtfDocTable()
	{
		this(2, 2, 0);
	}
	public DioRtfDocTable(int nRowCnt, int nColCnt)
	{
		this(nRowCnt, nColCnt, 0);
	}
	public DioRtfDocTable(int nRCnt, int nCCnt, int nW)
	{
		nRowCnt = nRCnt;
		nColCnt = nCCnt;
		nWidth	= nW;
		nHeight = 0;
		
		BrdrL = null;
		BrdrT = null;
		BrdrR = null;
		BrdrB = null;

		RowList = new ArrayList<DioRtfDocRow>();
		
		DioRtfDocRow	row = null;
		DioRtfDocCell	cell = null;
		// Integer division: a width of 1000 over 3 columns gives 333 per cell, with right edges at
		// 333, 666 and 999. A column count of zero throws ArithmeticException.
		int				nCellW = nWidth/nColCnt;
		for (int i=0; i<nRCnt; i++)
		{
			row = new DioRtfDocRow();
			RowList.add(row);
			
			for (int j=0; j<nCCnt; j++)
			{
				cell = new DioRtfDocCell();
				row.pCell.add(cell);
				cell.SetClWidth(nCellW);
				cell.SetCellX((j+1)*nCellW);
			}
		}
		
		// Marks only the last row built, and is skipped when nRCnt is zero or less.
		if (row != null)	{row.SetLastRow(true);}
	}
	
	public DioRtfDocCell getCellPtr(int nRow, int nCol)
	{
		return RowList.get(nRow).pCell.get(nCol);
	}
	
	public StringBuilder GetRtfFormatString()
	{	
		StringBuilder	sb = new StringBuilder();	

		sb.append(RowList.get(0).GetRtfFormatString(true));
		for (int i=0; i<RowList.size(); i++)
		{
			sb.append(RowList.get(i).GetRtfFormatString(false));
		}
		return sb;
	}
}
