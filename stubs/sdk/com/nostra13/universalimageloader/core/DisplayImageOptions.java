/*
 * Stand-in for Universal Image Loader's DisplayImageOptions (contact avatars).
 * No UIL version served by a package registry reachable here has the listener methods the
 * app overrides, so the app uses this small stand-in; this class only has what it needs.
 * The stand-in loader caches nothing, so cacheInMemory and cacheOnDisc have no effect.
 */
package com.nostra13.universalimageloader.core;

public final class DisplayImageOptions {
	/** Drawable resource shown while loading and on failure; 0 for none. */
	final int stubImage;

	private DisplayImageOptions(Builder builder) {
		stubImage = builder.stubImage;
	}

	public static class Builder {
		private int stubImage;

		public Builder showStubImage(int stubImageRes) {
			stubImage = stubImageRes;
			return this;
		}

		public Builder cacheInMemory() {
			return this;
		}

		public Builder cacheOnDisc() {
			return this;
		}

		public DisplayImageOptions build() {
			return new DisplayImageOptions(this);
		}
	}
}
