/*
 * Extends the base Atom entry with the access level and category list read from the feed, and
 * narrows the results of clone, update and insert to DocsEntry by casting what the base class
 * returns.
 */
package com.cylazo.gdocs.util;

import com.google.api.client.googleapis.GoogleTransport;
import com.google.api.client.util.Key;

import java.io.IOException;
import java.util.List;

public class DocsEntry extends Entry {
	/** ACL access level. */
	@Key("gd:access")
	public String access;
	@Key("category")
	public List<Category> category;
	public boolean alreadyDeleted = false;
	public DocsEntry(){
		super();
	}
	
	@Override
	public DocsEntry clone() {
		return (DocsEntry) super.clone();
	}

	public DocsEntry executePatchRelativeToOriginal(GoogleTransport transport,
			DocsEntry original) throws IOException {
		return (DocsEntry) super.executePatchRelativeToOriginal(transport, original);
	}

	public DocsEntry executeInsert(GoogleTransport transport, Entry entry,
			String inserturl, String filepath, String filename, int filetype)
			throws IOException {
		// The base method parses the response as entry's runtime class, so this cast holds only
		// when entry is a DocsEntry.
		return (DocsEntry) Entry.executeInsert(transport, entry, inserturl, filepath, filetype);
	}
}
