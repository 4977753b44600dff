// Stand-in for com.kaf.GeneralException (KT ShowApp DRM library, not served by any registry).
package com.kaf;

/** A failure of the ShowApp DRM service. */
public class GeneralException extends Exception {
	private static final long serialVersionUID = 1L;
}
