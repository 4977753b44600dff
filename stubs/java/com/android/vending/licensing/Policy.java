// Stand-in for com.android.vending.licensing.Policy (Android licence library, not served by any registry).
package com.android.vending.licensing;

/** Decides from the licence server's answers whether the app may run. */
public interface Policy {

	void processServerResponse(boolean licensed);

	boolean allowAccess();
}
