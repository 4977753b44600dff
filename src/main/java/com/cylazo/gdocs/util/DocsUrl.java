package com.cylazo.gdocs.util;

import com.google.api.client.googleapis.GoogleUrl;
import com.google.api.data.docs.v3.GoogleDocumentsList;

/** A URL of the Google Documents List feeds. */
public class DocsUrl extends GoogleUrl {

	public DocsUrl(String url) {
		super(url);
	}

	/** @return the URL of the feed at the given path below the feeds root. */
	public static DocsUrl fromRelativePath(String relativePath) {
		return new DocsUrl(GoogleDocumentsList.ROOT_URL + relativePath);
	}
}
