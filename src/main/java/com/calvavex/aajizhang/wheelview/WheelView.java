/*
 * Custom view that draws adapter items around a highlighted centre row and changes the selection
 * by drag or tap. A drag builds up a pixel offset, and each full row of offset steps currentItem
 * through setCurrentItem. setCurrentItem wraps in cyclic mode, clamps otherwise and notifies the
 * changing listeners. Scrolling listeners hear when a drag starts and finishes. Measuring and
 * drawing both recompute paint sizes from TEXT_SIZE, so a change to it shows at the next layout.
 */
package com.calvavex.aajizhang.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器：竖直拖动切换选项，松手后对齐到最近的一项
 */
public class WheelView extends View {
	/**
	 * Rows shown in the measured height; drawing adds one extra row beyond each edge so that rows
	 * sliding in are painted.
	 */
	private static final int VISIBLE_ITEMS = 5;

	/** 文字大小 (sp)，可在显示前修改 */
	public int TEXT_SIZE = 20;

	private WheelAdapter adapter;
	private int currentItem;
	private boolean cyclic;
	private String label;
	private final Paint itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint centerPaint = new Paint();
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	/**
	 * lastY is the previous move position and downY is where the touch began. offset is the drag
	 * in pixels not yet turned into item steps; a positive value means the drag went down.
	 */
	private float lastY, downY, offset;
	private boolean scrolling;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		itemPaint.setColor(Color.DKGRAY);
		itemPaint.setTextAlign(Paint.Align.RIGHT);
		valuePaint.setColor(Color.BLACK);
		valuePaint.setFakeBoldText(true);
		centerPaint.setColor(0x22000000);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		int count = getCount();
		// Keeps the selection in range when the new adapter is shorter, e.g. item 30 with 12 items
		// becomes 11; listeners are not notified of this.
		if (currentItem >= count)
			currentItem = Math.max(count - 1, 0);
		offset = 0;
		requestLayout();
		invalidate();
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public void setLabel(String label) {
		this.label = label;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		int count = getCount();
		if (count == 0)
			return;
		// Cyclic mode also wraps negatives: with 12 items, -1 gives 11 and 13 gives 1. Non-cyclic
		// mode clamps to 0..count-1.
		index = cyclic ? ((index % count) + count) % count : Math.max(0, Math.min(index, count - 1));
		if (index == currentItem)
			return;
		int old = currentItem;
		currentItem = index;
		invalidate();
		// Iterating over a copy lets a listener add another listener during the callback without
		// breaking the loop.
		for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(changingListeners))
			l.onChanged(this, old, currentItem);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private int getCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private float textPx() {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE,
				getResources().getDisplayMetrics());
	}

	private int itemHeight() {
		// Rows are twice the text size in pixels; e.g. 20 sp at density 2 gives 40 px text and 80
		// px rows.
		return Math.round(textPx() * 2);
	}

	private void updatePaints() {
		float px = textPx();
		itemPaint.setTextSize(px);
		valuePaint.setTextSize(px);
	}

	private float itemsWidth() {
		// The width fits that many '0' characters, or two when there is no adapter.
		int len = adapter == null ? 2 : Math.max(adapter.getMaximumLength(), 1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++)
			sb.append('0');
		return itemPaint.measureText(sb.toString());
	}

	private float labelWidth() {
		// Adds a quarter-text-size gap, the same gap used when the label is drawn.
		return label == null || label.length() == 0 ? 0 : valuePaint.measureText(label) + textPx() / 4;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		updatePaints();
		// One extra text size of width is added as margin around the items and the label.
		int width = (int) Math.ceil(itemsWidth() + labelWidth() + textPx()) + getPaddingLeft() + getPaddingRight();
		int height = itemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count == 0)
			return;
		updatePaints();
		int itemH = itemHeight();
		// Centre of the padded content area; the highlight band spans one row around it.
		float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		canvas.drawRect(0, centerY - itemH / 2f, getWidth(), centerY + itemH / 2f, centerPaint);
		// Items are right-aligned at textRight so that the item column and label are centred as
		// one block and labels of different lengths line up at their right edge.
		float textRight = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()
				- itemsWidth() - labelWidth()) / 2f + itemsWidth();
		Paint.FontMetrics fm = itemPaint.getFontMetrics();
		// Shifts the baseline so the text is vertically centred on y.
		float baselineShift = -(fm.ascent + fm.descent) / 2;
		// half is 3 for five visible rows, so rows -3..3 are drawn: the centre row, two on each
		// side, and one row entering from each edge.
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (cyclic)
				index = ((index % count) + count) % count;
			else if (index < 0 || index >= count)
				continue;
			float y = centerY + i * itemH + offset;
			Paint paint = i == 0 ? valuePaint : itemPaint;
			// Reset on every row because the label drawing below switches valuePaint to LEFT.
			paint.setTextAlign(Paint.Align.RIGHT);
			// Fades by 70 alpha per row of distance, capped at 200 so far rows keep alpha 55; a
			// row one item away draws at 185.
			int alpha = 255 - (int) Math.min(200, Math.abs(y - centerY) / itemH * 70);
			paint.setAlpha(alpha);
			canvas.drawText(adapter.getItem(index), textRight, y + baselineShift, paint);
		}
		// valuePaint is shared with the rows, so its alpha is restored before the label is drawn.
		valuePaint.setAlpha(255);
		if (label != null && label.length() > 0) {
			valuePaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(label, textRight + textPx() / 4, centerY + baselineShift, valuePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getCount() == 0)
			return false;
		int itemH = itemHeight();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = downY = event.getY();
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!scrolling) {
				// Movement under a quarter row still counts as a possible tap, not a drag.
				if (Math.abs(event.getY() - downY) < itemH / 4f)
					return true;
				scrolling = true;
				for (OnWheelScrollListener l : scrollingListeners)
					l.onScrollingStarted(this);
			}
			// The offset follows the finger, and scrollOffset then turns whole rows of it into
			// item steps.
			offset += event.getY() - lastY;
			lastY = event.getY();
			scrollOffset(itemH);
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (scrolling) {
				// On release, more than half a row of leftover offset moves one more item, against
				// the sign of the offset: a drag down brings earlier items.
				if (Math.abs(offset) > itemH / 2f)
					step(offset > 0 ? -1 : 1);
				offset = 0;
				scrolling = false;
				invalidate();
				for (OnWheelScrollListener l : scrollingListeners)
					l.onScrollingFinished(this);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
				// A tap selects relative to the centre, e.g. 1.4 rows below steps +1 and 2.6 rows
				// above steps -3; on a non-cyclic wheel, step ignores targets past either end.
				step(Math.round((event.getY() - centerY) / itemH));
				performClick();
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	/** 拖动超过一项时切换选项 */
	private void scrollOffset(int itemH) {
		// Dragging down a full row moves to the previous item and takes that row out of the
		// offset. The loops cover fast moves of several rows, and a failed step at an end stops
		// them.
		while (offset >= itemH && step(-1))
			offset -= itemH;
		while (offset <= -itemH && step(1))
			offset += itemH;
		// At the ends of a non-cyclic list, offset toward the missing items is zeroed so the wheel
		// cannot be pulled past them.
		if (!cyclic) {
			if (currentItem == 0 && offset > 0)
				offset = 0;
			if (currentItem == getCount() - 1 && offset < 0)
				offset = 0;
		}
	}

	/** 移动 delta 项；不循环时到头返回 false */
	private boolean step(int delta) {
		// A zero delta changes nothing, so tapping the centre row keeps the selection.
		if (delta == 0)
			return false;
		int target = currentItem + delta;
		if (!cyclic && (target < 0 || target >= getCount()))
			return false;
		setCurrentItem(target);
		return true;
	}
}
