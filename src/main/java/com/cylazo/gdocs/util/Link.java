package com.cylazo.gdocs.util;

import com.google.api.client.util.Key;

import java.util.List;

/** A link of an entry or feed. Its values are the XML attributes. */
public class Link {
	@Key("@href")
	public String href;

	@Key("@rel")
	public String rel;

	/**
	 * @return the href of the first link with the given rel, or null when there is none (also for a
	 *         null list).
	 */
	public static String find(List<Link> links, String rel) {
		if (links != null) {
			for (Link link : links) {
				if (rel.equals(link.rel)) {
					return link.href;
				}
			}
		}
		return null;
	}
}
