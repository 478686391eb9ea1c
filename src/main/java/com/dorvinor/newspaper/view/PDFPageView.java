package com.dorvinor.newspaper.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.artifex.mupdfdemo.MuPDFCore;
import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.model.PageLink;
import com.dorvinor.newspaper.util.DatabaseHelper;
import com.dorvinor.newspaper.util.LOG;
import com.dorvinor.newspaper.view.floatview.ArticleFloatView;
import com.dorvinor.newspaper.view.floatview.ContinuationFloatView;
import com.dorvinor.newspaper.view.floatview.FloatView;
import com.dorvinor.newspaper.view.floatview.GalleryFloatView;
import com.dorvinor.newspaper.view.floatview.PicFloatView;
import com.dorvinor.newspaper.view.floatview.UrlFloatView;
import com.dorvinor.newspaper.view.floatview.VideoFloatView;

import java.util.ArrayList;
import java.util.List;

/**
 * One pager position: the page picture (in landscape two pages side by side), the links of the
 * page as float views and the boxes of a search. The page size, the link rectangles and the
 * search boxes are all in page units (those of the edition database); the page is drawn scaled
 * to fit the view and centred. A tap inside a link's zoom box calls the link's handleTap.
 */
public class PDFPageView extends View implements IPDFView {
	private static final String TAG = "PDFPageView";

	private int mPageNumber = -1;
	private PointF mPageSize = null;
	private boolean mIsPagesSizeDifferent = false;
	private PointF mLeftPageSize = null;
	private PointF mRightPageSize = null;
	private Bitmap mThumbnail = null;
	private final List<FloatView> mFloatViews = new ArrayList<FloatView>();
	private RectF[] mSearchBoxes = null;
	private float mScale = CONFIG.ORIGINAL_SCALE_VALUE;

	private final Paint mPagePaint;
	private final Paint mBitmapPaint;
	private Paint mSearchPaint = null;
	private final GestureDetector mGestureDetector;

	public PDFPageView(Context context, MuPDFCore core, Point parentSize) {
		super(context);
		setBackgroundColor(CONFIG.PAGE_BG_COLOR);
		mPagePaint = new Paint();
		mPagePaint.setColor(Color.WHITE);
		mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return tapAt(e.getX(), e.getY());
			}
		});
	}

	/** Size of what this view shows, in page units (two pages wide in landscape). */
	public void setPageSize(PointF size) {
		mPageSize = size;
		invalidate();
	}

	public PointF getPageSize() {
		return mPageSize;
	}

	/**
	 * In landscape, the sizes of the left and right page when their heights differ: without a
	 * page picture each page is drawn white in its own size.
	 */
	public void setPagesSizeDifferent(boolean isDifferent, PointF leftPageSize, PointF rightPageSize) {
		mIsPagesSizeDifferent = isDifferent;
		mLeftPageSize = leftPageSize;
		mRightPageSize = rightPageSize;
		invalidate();
	}

	/** Makes one float view per link, by its type; its zoom box is the link grown by ZOOM_WITH_RECT_FACTOR. */
	public void setPageLinks(List<PageLink> pageLinks) {
		mFloatViews.clear();
		Context context = getContext();
		for (PageLink eachLink : pageLinks) {
			FloatView floatView = null;
			switch (eachLink.getType()) {
				case PageLink.TYPE_OF_ARTICLE:
					floatView = new ArticleFloatView(context, (DatabaseHelper.PageArticle) eachLink);
					break;
				case PageLink.TYPE_OF_URL:
					floatView = new UrlFloatView(context, (DatabaseHelper.PageUrl) eachLink);
					break;
				case PageLink.TYPE_OF_CONTINUATION:
					floatView = new ContinuationFloatView(context, (DatabaseHelper.PageContinuation) eachLink);
					break;
				case PageLink.TYPE_OF_GALLERY:
					floatView = new GalleryFloatView(context, (DatabaseHelper.PageGallery) eachLink);
					break;
				case PageLink.TYPE_OF_VIDEO:
					floatView = new VideoFloatView(context, (DatabaseHelper.PageVideo) eachLink);
					break;
				case PageLink.TYPE_OF_PICTURE:
					floatView = new PicFloatView(context, (DatabaseHelper.PagePic) eachLink);
					break;
			}
			if (floatView != null) {
				floatView.setZoomCoords(getZoomRect(eachLink.getRect()));
				mFloatViews.add(floatView);
			}
		}
		invalidate();
	}

	public void setPageThumbnail(Bitmap bm) {
		mThumbnail = bm;
		invalidate();
	}

	@Override
	public int getPage() {
		return mPageNumber;
	}

	/** Shows this pager position at this page size. */
	@Override
	public void setPage(int page, PointF size) {
		mPageNumber = page;
		mPageSize = size;
		invalidate();
	}

	@Override
	public void setScale(float scale) {
		mScale = scale;
		invalidate();
	}

	/** Boxes in page units, drawn over the page; null clears them. */
	@Override
	public void setSearchBoxes(RectF[] searchBoxes) {
		mSearchBoxes = searchBoxes;
		invalidate();
	}

	@Override
	public void releaseResources() {
		mThumbnail = null;
		mFloatViews.clear();
		mSearchBoxes = null;
	}

	/** An empty page while its size is not known yet. */
	@Override
	public void blank(int page) {
		mPageNumber = page;
		mPageSize = null;
		mThumbnail = null;
		mIsPagesSizeDifferent = false;
		mFloatViews.clear();
		mSearchBoxes = null;
		invalidate();
	}

	@Override
	public void update() {
		invalidate();
	}

	/** The page picture is the only layer: there is no sharper one to add or drop. */
	@Override
	public void addHq(boolean repaintNow) {
		if (repaintNow) {
			invalidate();
		}
	}

	@Override
	public void removeHq() {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mPageSize == null || mPageSize.x <= 0 || mPageSize.y <= 0) {
			return;
		}
		float scale = getPageScale();
		float left = getPageLeft(scale);
		float top = getPageTop(scale);

		if (mThumbnail != null) {
			canvas.drawBitmap(mThumbnail, new Rect(0, 0, mThumbnail.getWidth(), mThumbnail.getHeight()),
					new RectF(left, top, left + mPageSize.x * scale, top + mPageSize.y * scale), mBitmapPaint);
		} else if (mIsPagesSizeDifferent && mLeftPageSize != null && mRightPageSize != null) {
			// No picture (yet): white pages, each of its own size.
			float half = mPageSize.x / 2;
			canvas.drawRect(left, top, left + mLeftPageSize.x * scale, top + mLeftPageSize.y * scale, mPagePaint);
			canvas.drawRect(left + half * scale, top, left + (half + mRightPageSize.x) * scale,
					top + mRightPageSize.y * scale, mPagePaint);
		} else {
			canvas.drawRect(left, top, left + mPageSize.x * scale, top + mPageSize.y * scale, mPagePaint);
		}

		for (FloatView eachView : mFloatViews) {
			// The highlight setting only hides the article boxes; they still take taps.
			if (eachView.getPageLink().getType() == PageLink.TYPE_OF_ARTICLE && !CONFIG.SHOW_ARTICLE_BOX) {
				continue;
			}
			eachView.drawView(canvas, toViewRect(new RectF(eachView.getPageLink().getRect()), scale, left, top));
		}

		if (mSearchBoxes != null) {
			for (RectF eachBox : mSearchBoxes) {
				canvas.drawRect(toViewRect(eachBox, scale, left, top), getSearchPaint());
			}
		}
	}

	/** Calls handleTap of the smallest link whose zoom box holds the point; false when none does. */
	private boolean tapAt(float x, float y) {
		if (mPageSize == null) {
			return false;
		}
		float scale = getPageScale();
		int pageX = (int) ((x - getPageLeft(scale)) / scale);
		int pageY = (int) ((y - getPageTop(scale)) / scale);
		FloatView tapped = null;
		for (FloatView eachView : mFloatViews) {
			Rect zoomCoords = eachView.getZoomCoords();
			if (zoomCoords != null && zoomCoords.contains(pageX, pageY)) {
				if (tapped == null || area(zoomCoords) < area(tapped.getZoomCoords())) {
					tapped = eachView;
				}
			}
		}
		if (tapped != null) {
			LOG.d(TAG, "Tap on link of type %d at %d,%d", tapped.getPageLink().getType(), pageX, pageY);
			tapped.handleTap();
			return true;
		}
		return false;
	}

	private static long area(Rect rect) {
		return (long) rect.width() * rect.height();
	}

	private static Rect getZoomRect(Rect rect) {
		int dx = (int) (rect.width() * (CONFIG.ZOOM_WITH_RECT_FACTOR - 1) / 2);
		int dy = (int) (rect.height() * (CONFIG.ZOOM_WITH_RECT_FACTOR - 1) / 2);
		return new Rect(rect.left - dx, rect.top - dy, rect.right + dx, rect.bottom + dy);
	}

	private float getPageScale() {
		float fit = Math.min(getWidth() / mPageSize.x, getHeight() / mPageSize.y);
		return fit * mScale;
	}

	private float getPageLeft(float scale) {
		return (getWidth() - mPageSize.x * scale) / 2;
	}

	private float getPageTop(float scale) {
		return (getHeight() - mPageSize.y * scale) / 2;
	}

	private static RectF toViewRect(RectF pageRect, float scale, float left, float top) {
		return new RectF(left + pageRect.left * scale, top + pageRect.top * scale,
				left + pageRect.right * scale, top + pageRect.bottom * scale);
	}

	private Paint getSearchPaint() {
		if (mSearchPaint == null) {
			mSearchPaint = new Paint();
			mSearchPaint.setColor(getResources().getColor(R.color.search_keyword_highlight));
			// See-through, so the words under the boxes stay readable.
			mSearchPaint.setAlpha(Math.min(mSearchPaint.getAlpha(), 0x80));
		}
		return mSearchPaint;
	}
}
