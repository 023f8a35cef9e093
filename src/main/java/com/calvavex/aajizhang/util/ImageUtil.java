/*
 * Bitmap helpers: stacking two bitmaps vertically, encoding a PNG that is halved until it fits a
 * byte limit, and masking a copy to rounded corners. Each returns a new bitmap or byte array. Only
 * bmpToByteArray recycles anything: the copies it made itself, and the input when asked to.
 */
package com.calvavex.aajizhang.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;

/**
 * 位图处理
 */
public class ImageUtil {
	/**
	 * Byte limit for the PNG output, 32768 bytes.
	 */
	private static final int MAX_THUMB_BYTES = 32 * 1024;

	/** 上下拼接两张图，返回新图；null 或已回收的一侧当作空 */
	public static Bitmap toConformBitmap(Bitmap upper, Bitmap lower) {
		if (upper != null && upper.isRecycled())
			upper = null;
		if (lower != null && lower.isRecycled())
			lower = null;
		int upperH = upper == null ? 0 : upper.getHeight();
		int lowerH = lower == null ? 0 : lower.getHeight();
		// The wider input sets the width, and the narrower one leaves transparent space on its
		// right. Both sides are kept at least 1, so two empty inputs give a 1x1 bitmap.
		int width = Math.max(upper == null ? 0 : upper.getWidth(), lower == null ? 0 : lower.getWidth());
		Bitmap result = Bitmap.createBitmap(Math.max(width, 1), Math.max(upperH + lowerH, 1),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		if (upper != null)
			canvas.drawBitmap(upper, 0, 0, null);
		if (lower != null)
			canvas.drawBitmap(lower, 0, upperH, null);
		return result;
	}

	/** 编码成 PNG 字节（过大时缩小，保持在 32KB 以内） */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		Bitmap current = bmp;
		byte[] bytes;
		while (true) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			current.compress(Bitmap.CompressFormat.PNG, 100, out);
			bytes = out.toByteArray();
			// The loop also stops once either side is 16 or less, so the output can exceed the
			// limit. For example, a 400x300 image at 60 KB is retried at 200x150 and, if still
			// over, at 100x75.
			if (bytes.length <= MAX_THUMB_BYTES || current.getWidth() <= 16 || current.getHeight() <= 16)
				break;
			Bitmap smaller = Bitmap.createScaledBitmap(current, current.getWidth() / 2,
					current.getHeight() / 2, true);
			// Only intermediate scaled copies are recycled here; the caller's bitmap is left to
			// needRecycle.
			if (current != bmp)
				current.recycle();
			current = smaller;
		}
		if (current != bmp)
			current.recycle();
		if (needRecycle)
			bmp.recycle();
		return bytes;
	}

	/** 圆角图片的副本 */
	public static Bitmap toRoundCorner(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, w, h);
		// The radius is a sixth of the shorter side, e.g. 120 px for a 720x1280 image.
		float radius = Math.min(w, h) / 6f;
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		// SRC_IN keeps bitmap pixels only where the rounded rectangle was painted.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
