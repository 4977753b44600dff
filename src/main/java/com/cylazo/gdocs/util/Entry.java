package com.cylazo.gdocs.util;

import com.cylazo.mobireader.GDocsActivity;
import com.google.api.client.googleapis.GoogleHeaders;
import com.google.api.client.googleapis.GoogleTransport;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.util.DataUtil;
import com.google.api.client.util.Key;
import com.google.api.client.xml.atom.AtomContent;
import com.google.api.data.docs.v3.atom.GoogleDocumentsListAtom;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class Entry implements Cloneable {
	/** Title of the document. */
	@Key
	public String title;

	/** Updated timestamp of the entry. */
	@Key("updated")
	public String updated;

	/** Resource ID of the document. */
	@Key("gd:resourceId")
	public String resourceId;

	/** Unique ID of the document. */
	@Key
	public String id;

	/**
	 * Sharing Mode.
	 */
	@Key("gd:sharing")
	public String sharing;

	/** List of links relevant to the document. */
	@Key("link")
	public List<Link> links;

	@Key("@gd:etag")
	public String etag;

	@Override
	protected Entry clone() {
		return DataUtil.clone(this);

	}

	public void executeDelete(GoogleTransport transport) throws IOException {
		HttpRequest request = transport.buildDeleteRequest();
		request.setUrl(getEditLink());
		// Sending the etag as If-Match makes the server refuse the delete when the entry changed
		// since it was read.
		request.headers.ifMatch = etag;
		request.execute().ignore();
	}

	Entry executePatchRelativeToOriginal(GoogleTransport transport,
			Entry original) throws IOException {
		HttpRequest request = transport.buildPutRequest();
		request.setUrl(getEditLink());
		request.headers.ifMatch = etag;
		AtomContent content = new AtomContent();
		content.entry = this;
		content.namespaceDictionary = GoogleDocumentsListAtom.NAMESPACE_DICTIONARY;
		request.content = content;
		// Parsed as the runtime class, so a subclass such as DocsEntry gets its own type back.
		return request.execute().parseAs(getClass());
	}
	
	/**
	 * Issues an insert request.
	 * This function reads the file as input stream and assigns it as the file content,
	 * so the file contents are streamed directly without loading them into memory.
	 * @param transport authorized transport
	 * @param entry the new entry
	 * @param inserturl href attribute used to do insert
	 * @param filepath the file path from which the file contents will be sent.
	 * @param filetype file type: 1 for PDF, 2 for plain text, 3 for RTF.
	 **/
	public static Entry executeInsert(GoogleTransport transport, Entry entry,
            String inserturl, String filepath, int filetype)
            throws IOException,IllegalStateException {
        HttpRequest request = transport.buildPostRequest();
        request.setUrl(inserturl);
        // The entry title travels in the Slug header and names the uploaded document.
        GoogleHeaders.setSlug(request.headers, entry.title);
        
        InputStreamContent isc = new InputStreamContent();
        isc.setFileInput(new File(filepath));
        // Any filetype other than 1, 2 or 3 leaves the content type unset.
        switch (filetype){
        
            case GDocsActivity.ISPDF:		 // For PDF
                            isc.type = "application/pdf";
                            break;
            case GDocsActivity.ISTEXT:  // For Plain Text
                            isc.type = "text/plain";
                            break;
            case GDocsActivity.ISRTF: 	 // For RTF documents
                            isc.type = "application/rtf";
                            break;
        }
        request.content = isc;
        // Parsed as the class of the passed entry rather than Entry, so the caller's subtype comes
        // back.
        return request.execute().parseAs(entry.getClass());
	}

	private String getEditLink() {
		// Delete and update both send to the URL found under "edit" in the entry's links.
		return Link.find(links, "edit");
	}
}
