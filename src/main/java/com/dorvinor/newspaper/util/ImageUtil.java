package com.dorvinor.newspaper.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class ImageUtil {

	/**
	 * Puts two page pictures side by side in one picture of two equal halves, each as wide as the
	 * wider picture; both sit at the top of their half. A missing picture leaves its half empty
	 * (transparent) and takes the other's size; with both missing the result is null.
	 * Example: 600x800 and 620x790 give 1240x800, the right picture starting at x 620.
	 */
	public static Bitmap combineImages(Bitmap left, Bitmap right) {
		if (left == null && right == null) {
			return null;
		}
		int halfWidth = Math.max(left != null ? left.getWidth() : 0, right != null ? right.getWidth() : 0);
		int height = Math.max(left != null ? left.getHeight() : 0, right != null ? right.getHeight() : 0);

		Bitmap combined = Bitmap.createBitmap(halfWidth * 2, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(combined);
		if (left != null) {
			canvas.drawBitmap(left, 0f, 0f, null);
		}
		if (right != null) {
			canvas.drawBitmap(right, halfWidth, 0f, null);
		}
		return combined;
	}
}
