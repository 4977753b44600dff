// Stand-in for com.android.vending.licensing.ServerManagedPolicy (Android licence library, not served by any registry).
package com.android.vending.licensing;

import android.content.Context;

/** Allows access only while the server's last answer was "licensed". Nothing is stored across starts. */
public class ServerManagedPolicy implements Policy {
	private boolean mLicensed;

	public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
		// The answer is kept in memory only, so there is nothing for the obfuscator to hide.
		mLicensed = false;
	}

	@Override
	public void processServerResponse(boolean licensed) {
		mLicensed = licensed;
	}

	@Override
	public boolean allowAccess() {
		return mLicensed;
	}
}
