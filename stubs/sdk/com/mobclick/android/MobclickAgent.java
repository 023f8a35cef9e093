/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent.
 * The real SDK is not served by any package registry reachable here and its analytics
 * service cannot be reached from here, so every method does nothing.
 */
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {
	private MobclickAgent() {
	}

	public static void updateOnlineConfig(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
