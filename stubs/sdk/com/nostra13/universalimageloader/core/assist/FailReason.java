/*
 * Stand-in for Universal Image Loader's FailReason (contact avatars).
 * No UIL version served by a package registry reachable here has the listener methods the
 * app overrides, so the app uses this small stand-in; this class only has what it needs.
 */
package com.nostra13.universalimageloader.core.assist;

public class FailReason {
	private final Throwable cause;

	public FailReason(Throwable cause) {
		this.cause = cause;
	}

	public Throwable getCause() {
		return cause;
	}
}
