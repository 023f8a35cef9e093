/*
 * Stand-in for achartengine's GraphicalView (the pie chart view).
 * No achartengine jar is served by any package registry reachable here. This view draws
 * the series as pie slices, slice i in the colour of series renderer i, with each slice's
 * category as a label beside it, and a legend below when the renderer shows one.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

public class GraphicalView extends View {
	private final CategorySeries series;
	private final DefaultRenderer renderer;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public GraphicalView(Context context, CategorySeries series, DefaultRenderer renderer) {
		super(context);
		this.series = series;
		this.renderer = renderer;
	}

	private int colorAt(int index) {
		return index < renderer.getSeriesRendererCount()
				? renderer.getSeriesRendererAt(index).getColor() : Color.GRAY;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = series.getItemCount();
		int[] m = renderer.getMargins();
		float left = m != null && m.length > 1 ? m[1] : 0;
		float top = m != null && m.length > 0 ? m[0] : 0;
		float right = getWidth() - (m != null && m.length > 3 ? m[3] : 0);
		float bottom = getHeight() - (m != null && m.length > 2 ? m[2] : 0);

		// Legend: one line per category at the bottom.
		if (renderer.isShowLegend()) {
			float size = renderer.getLegendTextSize();
			float lineHeight = size * 1.5f;
			paint.setTextSize(size);
			paint.setTextAlign(Paint.Align.LEFT);
			float y = bottom - lineHeight * count;
			for (int i = 0; i < count; i++) {
				y += lineHeight;
				paint.setColor(colorAt(i));
				canvas.drawRect(left, y - size, left + size, y, paint);
				canvas.drawText(series.getCategory(i), left + size * 1.5f, y, paint);
			}
			bottom -= lineHeight * count + size;
		}

		double total = 0;
		for (int i = 0; i < count; i++) {
			total += series.getValue(i);
		}
		if (total <= 0 || right <= left || bottom <= top) {
			return;
		}

		float labelSize = renderer.getLabelsTextSize();
		float cx = (left + right) / 2;
		float cy = (top + bottom) / 2;
		float radius = Math.min(right - left, bottom - top) / 2 * renderer.getScale();
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		paint.setTextSize(labelSize);
		float angle = 0;
		for (int i = 0; i < count; i++) {
			float sweep = (float) (series.getValue(i) / total * 360);
			paint.setColor(colorAt(i));
			paint.setStyle(Paint.Style.FILL);
			canvas.drawArc(oval, angle, sweep, true, paint);

			// Label just outside the slice's middle, on the side the slice faces.
			double mid = Math.toRadians(angle + sweep / 2);
			float lx = cx + (float) Math.cos(mid) * (radius + labelSize / 2);
			float ly = cy + (float) Math.sin(mid) * (radius + labelSize / 2) + labelSize / 3;
			paint.setColor(renderer.getLabelsColor());
			paint.setTextAlign(Math.cos(mid) >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
			canvas.drawText(series.getCategory(i), lx, ly, paint);
			angle += sweep;
		}
	}
}
