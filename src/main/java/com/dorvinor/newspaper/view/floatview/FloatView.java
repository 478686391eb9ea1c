/*
 * Base for tappable overlay regions drawn on a page, each holding its context, its page link and
 * optional zoom coordinates. Subclasses must supply handleTap and may replace drawView or getPaint
 * to change how the region looks.
 */
package com.dorvinor.newspaper.view.floatview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.model.PageLink;

public abstract class FloatView {
	/**
	 * Static, so one paint object serves every instance of every subclass that keeps the base
	 * getPaint.
	 */
	protected static Paint mPaint = null;
	protected Context mContext;
	protected PageLink mPageLink = null;
	/**
	 * Stays null until setZoomCoords is called; the given Rect is stored as is.
	 */
	protected Rect mZoomCoords = null;

	protected FloatView(Context context, PageLink pageLink) {
		super();
		mContext = context;
		mPageLink = pageLink;
	}

	public void setZoomCoords(Rect zoomCoords) {
		this.mZoomCoords = zoomCoords;
	}

	public Rect getZoomCoords() {
		return mZoomCoords;
	}

	public PageLink getPageLink() {
		return mPageLink;
	}

	// Shared highlight paint, created lazily for all instances
	public Paint getPaint() {
		if (mPaint == null) {
			mPaint = new Paint();
			mPaint.setARGB(CONFIG.DEFAULT_HIGHLIGHT_HEADLINE_COLOR[0],
					CONFIG.DEFAULT_HIGHLIGHT_HEADLINE_COLOR[1],
					CONFIG.DEFAULT_HIGHLIGHT_HEADLINE_COLOR[2],
					CONFIG.DEFAULT_HIGHLIGHT_HEADLINE_COLOR[3]);
		}
		return mPaint;
	}

	public abstract void handleTap();

	public void drawView(Canvas canvas, RectF rect) {
		// Fills the rect with 4-pixel rounded corners, calling getPaint() instead of reading
		// mPaint so that a subclass override such as PicFloatView's takes effect.
		canvas.drawRoundRect(rect, 4, 4, getPaint());
	}
}
