// Stand-in for com.android.vending.licensing.LicenseCheckerCallback (Android licence library, not served by any registry).
package com.android.vending.licensing;

/** Receives the answer of LicenseChecker.checkAccess. */
public interface LicenseCheckerCallback {

	void allow();

	void dontAllow();

	void applicationError(ApplicationErrorCode errorCode);

	/** Faults in the app's own set-up that stop a check from being made. */
	public enum ApplicationErrorCode {
		INVALID_PACKAGE_NAME, NON_MATCHING_UID, NOT_MARKET_MANAGED, CHECK_IN_PROGRESS, INVALID_PUBLIC_KEY,
		MISSING_PERMISSION
	}
}
