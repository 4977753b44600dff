// Stand-in for com.kaf.KafManager (KT ShowApp DRM library, not served by any registry).
// No ShowApp store exists in this build, so its check always refuses.
package com.kaf;

import android.content.Context;

/** Checks with the ShowApp store whether this copy may run. */
public class KafManager {
	/** The store's "illegal copy" answer. */
	private static final int ILLEGAL_COPY = -3;

	private static KafManager sInstance;

	public static synchronized KafManager getInstance() {
		if (sInstance == null) {
			sInstance = new KafManager();
		}
		return sInstance;
	}

	/** Returns 0 when the copy is licensed, a negative code otherwise; the stand-in always refuses. */
	public int Initialize(Context context, int mode) throws IllegalAccessException, GeneralException {
		return ILLEGAL_COPY;
	}
}
