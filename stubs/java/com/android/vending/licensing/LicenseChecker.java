// Stand-in for com.android.vending.licensing.LicenseChecker (Android licence library, not served by any registry).
// No licence server is reachable in this build: its stand-in always answers "not licensed".
package com.android.vending.licensing;

import android.content.Context;

/** Asks the licence server whether this app is licensed and tells the callback what the policy decides. */
public class LicenseChecker {
	private final Policy mPolicy;

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
		mPolicy = policy;
	}

	/** Answers on the calling thread; with the refusing server stand-in the answer is dontAllow(). */
	public synchronized void checkAccess(LicenseCheckerCallback callback) {
		mPolicy.processServerResponse(false);
		if (mPolicy.allowAccess()) {
			callback.allow();
		} else {
			callback.dontAllow();
		}
	}
}
