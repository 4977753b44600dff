package com.cylazo.gdocs.util;

import com.google.api.client.googleapis.GoogleTransport;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.util.Key;

import java.io.IOException;
import java.util.List;

/** A feed of the user's documents. */
public class UserFeed {
	/** The entries of the feed; null when the feed has none. */
	@Key("entry")
	public List<DocsEntry> documents;

	public static UserFeed executeGet(GoogleTransport transport, DocsUrl url)
			throws IOException {
		HttpRequest request = transport.buildGetRequest();
		request.url = url;
		return request.execute().parseAs(UserFeed.class);
	}
}
