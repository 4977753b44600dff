/*
 * Collects document metadata through setters and getters and renders it as one RTF {\info ...}
 * group. The metadata is descriptive strings, a keyword list, version numbers, four timestamps,
 * editing minutes, statistics and an ID. GetRtfFormatString writes each string or time only when
 * it is non-null, escaping text through getStringforRTF and taking time groups from DioRtfDocTime.
 * The numeric fields are always written, so a fresh object still yields \version0, \vern0,
 * \edmins0 and zero statistics. Setters store what they are given, and the Add methods accumulate
 * onto the current value.
 */
package com.cylazo.DioRtfWriter;

import java.util.ArrayList;

public class DioRtfDocInfo {
	private	String Title = null;
	private	String Subject = null;
	private	String Author = null;
	private	String Manager = null;
	private	String Company = null;
	private	String Operator = null;
	private	String Category = null;
	// keywords is {\keywords ...}
	private	ArrayList<String> Keywords = null;
	private	String Comment = null;

	// Document version number
	private int DocVersionNum = 0;
	
	// keyword is {\doccomm}
	private	String DocComments = null;
	
	// Internal RTF version number
	private int nVersionNum = 0;

	/**
	 * All four times start as null, so no time group is written until its setter is called.
	 */
	private	DioRtfDocTime CreationTime;
	private	DioRtfDocTime RevisionTime;
	private	DioRtfDocTime Printtime;
	private	DioRtfDocTime Backuptime;
	
	// Editing Time
	private	int nEditingTime = 0;
	
	// Document Statistics
	private int nNumOfPages = 0;
	private int nNumOfWords = 0;
	private int nNumOfChars = 0;
	private int nNumOfCharsws = 0;
	
	// Current Unique Document ID
	private	int nID = 0;

	/**
	 * The assignments restate the field initializers. After them Author and Company get fixed
	 * strings, so both appear in the info group unless a caller replaces them or sets them to
	 * null.
	 */
	public	DioRtfDocInfo() {
		Title = null;
		Subject = null;
		Author = null;
		Manager = null;
		Company = null;
		Operator = null;
		Category = null;
		Keywords = null;
		Comment = null;
		DocVersionNum = 0;
		DocComments = null;
		nVersionNum = 0;
		nEditingTime = 0;
		nNumOfPages = 0;
		nNumOfWords = 0;
		nNumOfChars = 0;
		nNumOfCharsws = 0;
		nID = 0;
		
		Author = new String("EXAMPLECO");
		Company = new String("EXAMPLECO Co.,Ltd.");
	}
	
	public	void SetTitle(String title) {Title = title;}

	public	void SetSubject(String subject) {Subject = subject;}

	public	void SetAuthor(String author) {Author = author;}

	public	void SetManager(String manager) {Manager = manager;}

	public	void SetCompany(String company) {Company = company;}

	public	void SetOperator(String op)	{Operator = op;}

	public	void SetCategory(String category) {Category = category;}

	/**
	 * Adds the keyword unless an equal one is already stored, keeping first-insertion order, and
	 * returns true in both cases. A null keyword passes the equals check and is stored;
	 * GetRtfFormatString later throws when getStringforRTF reads its length.
	 */
	public	boolean SetKeywords(String	keyword) {
		
		if (Keywords == null) {
			Keywords	= new	ArrayList<String>();
		}
		
		for (int i =0; i< Keywords.size(); i++) {
			if (Keywords.get(i).equals(keyword)) {
				return	true;
			}
		}
		Keywords.add(keyword);

		return	true;
	}

	public	void SetComment(String comment)	{Comment = comment;}

	public	void SetDocVersion(int nVer) {DocVersionNum = nVer;}
	
	public	void SetInternalVer(int nVer) {nVersionNum = nVer;}

	public	void SetSummery(String summery)	{DocComments = summery;}

	public	void SetCreateTime(DioRtfDocTime time) {CreationTime = time;}

	public	void SetModifyTime(DioRtfDocTime time) {RevisionTime = time;}

	public	void SetPrintTime(DioRtfDocTime	time) {Printtime = time;}

	public	void SetBackupTime(DioRtfDocTime time) {Backuptime = time;}
	
	/**
	 * Adds to the running total: a negative argument subtracts, and int overflow wraps.
	 */
	public	void AddEditingTime(int	nMin) {nEditingTime += nMin;}

	public	void SetNumOfPages(int nPage) {nNumOfPages = nPage;}
	
	public	void SetNumOfWords(int nWord) {nNumOfWords = nWord;}
	
	public	void SetNumOfChars(int nChar) {nNumOfChars = nChar;}

	public	void AddNumOfPages(int nPage) {nNumOfPages += nPage;}

	public	void AddNumOfWords(int nWord) {nNumOfWords += nWord;}

	public	void AddNumOfChars(int nChar) {nNumOfChars += nChar;}

	public	void SetInternalID(int nid) {nID = nid;}

	public	String GetTitle() {return Title;}

	public	String GetSubject() {return Subject;}
	
	public	String GetAuthor() {return Author;}
	
	public	String GetManager() {return Manager;}

	public	String GetCompany() {return Company;}

	public	String GetOperator() {return Operator;}

	public	String GetCategory() {return Category;}

	/**
	 * n must be in 0..count-1 of the added keywords, else ArrayList throws
	 * IndexOutOfBoundsException.
	 */
	public	String GetKeywords(int n) {return Keywords.get(n);}
	
	public	String GetComment()	{return Comment;}
	
	public 	int GetDocVersion() {return DocVersionNum;}

	public	String GetSummery()	{return DocComments;}

	public	int GetInternalVer() {return nVersionNum;}

	public	DioRtfDocTime GetCreateTime() {return CreationTime;}

	public	DioRtfDocTime GetModifyTime() {return RevisionTime;}

	public	DioRtfDocTime GetPrintTime() {return Printtime;}

	public	DioRtfDocTime GetBackupTime() {return Backuptime;}
	
	public	int GetEditingTime() {return nEditingTime;}
	
	public	int GetNumOfPages() {return nNumOfPages;}

	public	int GetNumOfWords() {return nNumOfWords;}

	public	int GetNumOfChars() {return nNumOfChars;}

	public	int GetInternalID() {return nID;}
	
	public StringBuilder GetRtfFormatString() {
		StringBuilder strBuf = new StringBuilder();
		
		// Opens the info group. Every optional subgroup below closes itself, and the final brace
		// appended before the return closes this one.
		strBuf.append("{\\info");
		// Title
		if (Title != null) {
			strBuf.append("{\\title "); strBuf.append(getStringforRTF(Title));	strBuf.append("}");
		}
		// Subject
		if (Subject != null) {
			strBuf.append("{\\subject "); strBuf.append(getStringforRTF(Subject));	strBuf.append("}");
		}
		// Author
		if (Author != null) {
			strBuf.append("{\\author "); strBuf.append(getStringforRTF(Author));	strBuf.append("}");
		}
		// manager
		if (Manager != null) {
			strBuf.append("{\\manager "); strBuf.append(getStringforRTF(Manager));	strBuf.append("}");
		}
		// Company
		if (Company != null) {
			strBuf.append("{\\company "); strBuf.append(getStringforRTF(Company));	strBuf.append("}");
		}
		// Operator
		if (Operator != null) {
			strBuf.append("{\\operator "); strBuf.append(getStringforRTF(Operator));	strBuf.append("}");
		}
		// Category
		if (Category != null) {
			strBuf.append("{\\category "); strBuf.append(getStringforRTF(Category));	strBuf.append("}");
		}
		// keywords
		if ((Keywords != null) && (Keywords.size() > 0)) {
			// Keywords follow the control word, each preceded by one space: stored "alpha" and
			// "beta" give {\keywords alpha beta}.
			strBuf.append("{\\keywords");
			for (int i = 0; i < Keywords.size(); i++) {
				strBuf.append(" ");
				strBuf.append(getStringforRTF(Keywords.get(i)));
			}
			strBuf.append("}");
		}
		// Comment
		if (Comment != null) {
			strBuf.append("{\\comment "); strBuf.append(getStringforRTF(Comment));	strBuf.append("}");
		}

		// DocVersionNum
		strBuf.append("\\version");	strBuf.append(DocVersionNum);
		// DocComments
		if (DocComments != null) {
			strBuf.append("{\\doccomm "); strBuf.append(getStringforRTF(DocComments));	strBuf.append("}");
		}

		// nVersionNum
		strBuf.append("\\vern");	strBuf.append(nVersionNum);
		
		// CreationTime
		if (CreationTime != null) {
			// The time text comes unchanged from DioRtfDocTime.GetRtfFormatString, without the
			// escaping applied to strings.
			strBuf.append("{\\creatim "); strBuf.append(CreationTime.GetRtfFormatString());	strBuf.append("}");
		}
		// RevisionTime
		if (RevisionTime != null) {
			strBuf.append("{\\revtim "); strBuf.append(RevisionTime.GetRtfFormatString());	strBuf.append("}");
		}
		// Printtime
		if (Printtime != null) {
			strBuf.append("{\\printim "); strBuf.append(Printtime.GetRtfFormatString());	strBuf.append("}");
		}
		// Backuptime
		if (Backuptime != null) {
			strBuf.append("{\\buptim "); strBuf.append(Backuptime.GetRtfFormatString());	strBuf.append("}");
		}
		
		// nEditingTime
		strBuf.append("\\edmins");	strBuf.append(nEditingTime);
		// nNumOfPages
		strBuf.append("\\nofpages");	strBuf.append(nNumOfPages);
		// nNumOfWords
		strBuf.append("\\nofwords");	strBuf.append(nNumOfWords);
		// nNumOfChars
		strBuf.append("\\nofchars");	strBuf.append(nNumOfChars);
		// nNumOfCharsws
		strBuf.append("\\nofcharsws");	strBuf.append(nNumOfCharsws);
		
		// nID
		strBuf.append("\\id");	strBuf.append(nID);
		
		// Generator
		strBuf.append("\n{\\*\\generator Exampleco RTFWriter ver. 0.3;}\n");
		
		// end
		strBuf.append("}");
		
		// The caller receives the builder to append into the enclosing RTF. A generator group,
		// with a newline on each side, sits just before the closing brace.
		return	strBuf;
	}

	private	StringBuilder getStringforRTF(String str) {
		StringBuilder strBuf = new	StringBuilder();
		
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) < 0x80) {
				if ((str.charAt(i) == '\\') || (str.charAt(i) == '{') || (str.charAt(i) == '}'))	{
					strBuf.append("\\");
					strBuf.append(str.charAt(i));
				} else {
					strBuf.append(str.charAt(i));
				}
			} else {
				strBuf.append("\\u");
				strBuf.append((int)str.charAt(i));
				strBuf.append("?");
			}
		}
		
		return	strBuf;
	}

}
