package com.dorvinor.newspaper.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dorvinor.newspaper.R;

/**
 * A ring that fills clockwise from the top as the progress grows. Progress counts degrees, so 360
 * is a full ring; larger values draw a full ring. barColor and rimColor come from the layout
 * (R.styleable.ProgressWheel).
 */
public class ProgressWheel extends View {

	private static final int FULL_CIRCLE = 360;
	/** The bar starts at twelve o'clock. */
	private static final float START_ANGLE = -90f;
	private static final float DEFAULT_WIDTH_DP = 8f;

	private int mProgress = 0;
	private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mCircleBounds = new RectF();

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		float width = DEFAULT_WIDTH_DP * getResources().getDisplayMetrics().density;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel);
		mBarPaint.setStyle(Paint.Style.STROKE);
		mBarPaint.setColor(a.getColor(R.styleable.ProgressWheel_barColor, 0));
		mBarPaint.setStrokeWidth(width);
		mRimPaint.setStyle(Paint.Style.STROKE);
		mRimPaint.setColor(a.getColor(R.styleable.ProgressWheel_rimColor, 0));
		mRimPaint.setStrokeWidth(width);
		a.recycle();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The ring is the largest circle that fits inside the padding, with the stroke kept
		// inside the view.
		int contentWidth = w - getPaddingLeft() - getPaddingRight();
		int contentHeight = h - getPaddingTop() - getPaddingBottom();
		float diameter = Math.min(contentWidth, contentHeight);
		float inset = mBarPaint.getStrokeWidth() / 2;
		float left = getPaddingLeft() + (contentWidth - diameter) / 2 + inset;
		float top = getPaddingTop() + (contentHeight - diameter) / 2 + inset;
		mCircleBounds.set(left, top, left + diameter - 2 * inset, top + diameter - 2 * inset);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mCircleBounds.width() <= 0) {
			return;
		}
		canvas.drawArc(mCircleBounds, 0, FULL_CIRCLE, false, mRimPaint);
		canvas.drawArc(mCircleBounds, START_ANGLE, Math.min(mProgress, FULL_CIRCLE), false, mBarPaint);
	}

	/**
	 * Adds one degree. Called from the UI thread.
	 */
	public void incrementProgress() {
		mProgress++;
		invalidate();
	}

	/**
	 * Sets the progress in degrees. Called from the UI thread.
	 */
	public void setProgress(int progress) {
		mProgress = progress;
		invalidate();
	}
}
