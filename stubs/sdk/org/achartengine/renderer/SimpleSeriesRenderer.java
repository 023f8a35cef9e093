/*
 * Stand-in for achartengine's SimpleSeriesRenderer (colour of one pie slice).
 * No achartengine jar is served by any package registry reachable here; this class only
 * has what the app and the stand-in chart view use.
 */
package org.achartengine.renderer;

import android.graphics.Color;

public class SimpleSeriesRenderer {
	private int color = Color.BLUE;

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}
}
