// Stand-in for com.android.vending.licensing.AESObfuscator (Android licence library, not served by any registry).
package com.android.vending.licensing;

/** The Obfuscator the app hands to ServerManagedPolicy; the stand-in policy stores nothing to hide. */
public class AESObfuscator implements Obfuscator {

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
		// No key is derived: nothing is ever obfuscated under the stand-in (deviceId may be null).
	}
}
