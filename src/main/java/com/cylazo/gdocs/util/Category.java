package com.cylazo.gdocs.util;

import com.google.api.client.util.Key;

/** A category of an entry, e.g. the "starred" label. Its values are the XML attributes. */
public class Category {
	@Key("@label")
	public String label;

	@Key("@scheme")
	public String scheme;

	@Key("@term")
	public String term;
}
