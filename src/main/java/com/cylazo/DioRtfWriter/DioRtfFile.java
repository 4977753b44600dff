package com.cylazo.DioRtfWriter;

/**
 * One RTF file: the header (font and color tables) followed by the document, in one group.
 */
public class DioRtfFile
{
	private DioRtfHeader	header;
	public DioRtfDocuments	doc;
	
	public DioRtfFile()
	{
		header	= new DioRtfHeader();
		doc		= new DioRtfDocuments();
	}
	
	/**
	 * Neither the header nor the document opens or closes the outer group, so the braces are
	 * added here.
	 */
	public StringBuilder GetRtfFormatString()
	{
		StringBuilder	sb = new StringBuilder();
		
		sb.append("{");
		sb.append(header.GetRtfFormatString());
		sb.append("\n");
		sb.append(doc.GetRtfFormatString());
		sb.append("}");
		
		return sb;
	}
}
