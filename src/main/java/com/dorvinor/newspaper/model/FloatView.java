package com.dorvinor.newspaper.model;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dorvinor.newspaper.CONFIG;

public abstract class FloatView {
	protected PageLink mPageLink = null;
	protected Rect mZoomCoords = null;
	private Paint mPaint = null;

	protected FloatView(PageLink pageLink) {
		mPageLink = pageLink;
	}

	/** Set the relative coordinates when item zoomed for easy touch. */
	public void setZoomCoords(Rect rcZoomCoords) {
		mZoomCoords = rcZoomCoords;
	}

	/** Return the relative coordinates when item zoomed for easy touch. */
	public Rect getZoomCoords() {
		return mZoomCoords;
	}

	public PageLink getPageLink() {
		return mPageLink;
	}

	/** Handle tap to perform appropriate action. */
	public abstract void handleTap();

	/**
	 * Get Paint to draw link highlight
	 */
	public Paint getPaint() {
		// Created on first use and then reused for every draw; the CONFIG entries are passed as
		// alpha, red, green, blue in that order.
		if (mPaint == null) {
			mPaint = new Paint();
			mPaint.setARGB(
					CONFIG.DEFAULT_HIGHLIGHT_HEADLINE_COLOR[0],
					CONFIG.DEFAULT_HIGHLIGHT_HEADLINE_COLOR[1],
					CONFIG.DEFAULT_HIGHLIGHT_HEADLINE_COLOR[2],
					CONFIG.DEFAULT_HIGHLIGHT_HEADLINE_COLOR[3]
				);
		}
		return mPaint;
	}

	/** Draw Item overlaid to the page, with adjusted RectF. */
	public void drawView(Canvas canvas, RectF rfOverlay) {
		// Corners are rounded with a radius of 4 on both axes, in canvas units.
		canvas.drawRoundRect(rfOverlay, 4, 4, getPaint());
	}
}
