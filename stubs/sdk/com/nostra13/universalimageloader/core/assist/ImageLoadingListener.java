/*
 * Stand-in for Universal Image Loader's ImageLoadingListener (contact avatars).
 * No UIL version served by a package registry reachable here has these four methods, which
 * the app overrides, so the app uses this small stand-in.
 */
package com.nostra13.universalimageloader.core.assist;

public interface ImageLoadingListener {
	void onLoadingStarted();

	void onLoadingFailed(FailReason failReason);

	/** Called with the loaded image already set on the ImageView as a BitmapDrawable. */
	void onLoadingComplete();

	void onLoadingCancelled();
}
