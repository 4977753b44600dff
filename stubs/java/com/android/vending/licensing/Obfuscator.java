// Stand-in for com.android.vending.licensing.Obfuscator (Android licence library, not served by any registry).
package com.android.vending.licensing;

/**
 * Hides the stored answers of a Policy. The stand-in policy stores nothing, so this type has no
 * members; it only names what ServerManagedPolicy takes.
 */
public interface Obfuscator {
}
