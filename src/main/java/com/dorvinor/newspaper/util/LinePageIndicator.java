package com.dorvinor.newspaper.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one short line per page of a ViewPager, side by side and centred, with the current page's
 * line in the selected colour. setViewPager makes this view the pager's page-change listener; the
 * support-v4 ViewPager keeps only one, so a listener set on the pager before it no longer hears
 * page changes.
 */
public class LinePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private ViewPager mViewPager = null;
	private int mCurrentPage = 0;
	private float mLineWidth;
	private float mGapWidth;
	private final Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mUnselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LinePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mLineWidth = 16 * density;
		mGapWidth = 6 * density;
		mSelectedPaint.setStrokeWidth(3 * density);
		mUnselectedPaint.setStrokeWidth(3 * density);
	}

	/**
	 * Follows the given pager from its current page on. Its adapter gives the number of lines.
	 */
	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
		mViewPager.setOnPageChangeListener(this);
		mCurrentPage = mViewPager.getCurrentItem();
		invalidate();
	}

	public void setSelectedColor(int selectedColor) {
		mSelectedPaint.setColor(selectedColor);
		invalidate();
	}

	public void setUnselectedColor(int unselectedColor) {
		mUnselectedPaint.setColor(unselectedColor);
		invalidate();
	}

	private int getPageCount() {
		if (mViewPager == null) {
			return 0;
		}
		PagerAdapter adapter = mViewPager.getAdapter();
		return adapter == null ? 0 : adapter.getCount();
	}

	/** Width of all lines and the gaps between them. */
	private float getLinesWidth(int count) {
		return count * mLineWidth + Math.max(count - 1, 0) * mGapWidth;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		if (count == 0) {
			return;
		}
		int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		float x = getPaddingLeft() + (contentWidth - getLinesWidth(count)) / 2;
		float y = getPaddingTop() + contentHeight / 2f;
		for (int idx = 0; idx < count; idx++) {
			Paint paint = (idx == mCurrentPage) ? mSelectedPaint : mUnselectedPaint;
			canvas.drawLine(x, y, x + mLineWidth, y, paint);
			x += mLineWidth + mGapWidth;
		}
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentPage = position;
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
