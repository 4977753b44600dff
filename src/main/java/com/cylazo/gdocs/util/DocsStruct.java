package com.cylazo.gdocs.util;

/** One row of the document list: what is shown and what the user has changed in it. */
public class DocsStruct {
	public boolean isDeleted;
	public String fileName;
	public boolean isStarred;
	public String upDatedDate;
	/** Index of the entry in the fetched document list; -1 for a placeholder row. */
	public int originalIndex;
	public String fileID;
	public boolean isNameChanged = false;
	public boolean isDateIndexChanged = false;

	public DocsStruct(boolean isDeleted, String fileName, boolean isStarred,
			String upDatedDate, int originalIndex, String fileID) {
		this.isDeleted = isDeleted;
		this.fileName = fileName;
		this.isStarred = isStarred;
		this.upDatedDate = upDatedDate;
		this.originalIndex = originalIndex;
		this.fileID = fileID;
	}

	public String getFilename() {
		return fileName;
	}
}
