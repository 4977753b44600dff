/*
 * Holds a date and time, caps each setter's input at an upper limit, and renders year, month, day,
 * hour and minute as RTF control words.
 */
package com.cylazo.DioRtfWriter;

public class DioRtfDocTime
{
	private int nYear;
	private int nMonth;
	private int nDay;
	private int nHour;
	private int nMin;
	private int nSec;
	
	public DioRtfDocTime()
	{
		nYear  = 1980;
		nMonth = 1;
		nDay   = 1;
		nHour  = 0;
		nMin   = 0;
		nSec   = 0;
	}
	public DioRtfDocTime(int yr, int nMon, int nD, int nH, int nM, int nS)
	{
		nYear	= yr;
		nMonth	= nMon;
		nDay	= nD;
		nHour	= nH;
		nMin	= nM;
		nSec	= nS;
	}

	public void SetDate(int nYr, int nM, int nD)
	{
		// Only values above the limit are capped; zero and negative values are kept as given.
		nYear = (nYr>2100)?2100:nYr;
		nMonth = (nM>12)?12:nM;
		nDay = (nD>31)?31:nD;
	}
	public void SetYear(int nYr)
	{
		nYear = (nYr>2100)?2100:nYr;
	}
	public void SetMonth(int nM)
	{
		nMonth = (nM>12)?12:nM;
	}
	public void SetDay(int nD)
	{
		nDay = (nD>31)?31:nD;
	}
	public void SetTime(int nH, int nM, int nS)
	{
		// For example, SetTime(25, 61, 5) stores 24, 60 and 5; the caps allow 24 and 60
		// themselves.
		nHour = (nH>24)?24:nH;
		nMin = (nM>60)?60:nM;
		nSec = (nS>60)?60:nS;
	}
	public void SetHour(int nH)
	{
		nHour = (nH>24)?24:nH;
	}
	public void SetMin(int nM)
	{
		nMin = (nM>60)?60:nM;
	}
	public void SetSec(int nS)
	{
		nSec = (nS>60)?60:nS;
	}
	public int Year()
	{
		return nYear;
	}
	public int Month()
	{
		return nMonth;
	}
	public int Day()
	{
		return nDay;
	}
	public int Hour()
	{
		return nHour;
	}
	public int Min()
	{
		return nMin;
	}
	public int Sec()
	{
		return nSec;
	}
	
	public StringBuilder GetRtfFormatString()
	{	
		StringBuilder	sb = new StringBuilder();	

		// The defaults render as \yr1980\mo1\dy1\hr0\min0; nSec is not appended.
		sb.append("\\yr");
		sb.append(nYear);
		sb.append("\\mo");
		sb.append(nMonth);
		sb.append("\\dy");
		sb.append(nDay);
		sb.append("\\hr");
		sb.append(nHour);
		sb.append("\\min");
		sb.append(nMin);

		return sb;
	}
}
