/*
 * Stand-in for Universal Image Loader's ImageLoaderConfiguration (contact avatars).
 * No UIL version served by a package registry reachable here has the listener methods the
 * app overrides, so the app uses this small stand-in; this class only has what it needs.
 */
package com.nostra13.universalimageloader.core;

import android.content.Context;

public final class ImageLoaderConfiguration {
	final Context context;

	private ImageLoaderConfiguration(Context context) {
		this.context = context;
	}

	public static ImageLoaderConfiguration createDefault(Context context) {
		return new ImageLoaderConfiguration(context.getApplicationContext());
	}
}
