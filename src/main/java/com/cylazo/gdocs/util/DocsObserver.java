package com.cylazo.gdocs.util;

/** Told when an upload to Google Docs has finished. */
public interface DocsObserver {
	/**
	 * @param errCode 0 succeeded, 1 file not found, 2 failed, 3 cancelled, 4 network error.
	 */
	void onFinishUpdate(int errCode);
}
