/*
 * Reads screen width from the display metrics, either in pixels or in dp rounded to whole units;
 * e.g. 1080 px at density 3 gives 360 dp.
 */
package com.calvavex.aajizhang.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸
 */
public class ScreenUtil {
	/** 屏幕宽度 (dp) */
	public static int getWidthDip(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return Math.round(dm.widthPixels / dm.density);
	}

	/** 屏幕宽度 (像素) */
	public static int getWindowWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
