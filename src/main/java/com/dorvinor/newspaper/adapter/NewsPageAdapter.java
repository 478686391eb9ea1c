/*
 * Supplies the page views for a pager over a PDF newspaper edition. Each view gets its size, its
 * tappable link regions and its thumbnail from the DatabaseHelper. In portrait, one adapter
 * position is one page. In landscape, a position shows two pages side by side, and the right
 * page's links are shifted by half the combined width. When the database has no size for a page,
 * the size is taken from the MuPDF core. A background sizing task exists for a page with no known
 * size; it reports back through the shared pageView field, which each getView call overwrites.
 */
package com.dorvinor.newspaper.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.artifex.mupdfdemo.MuPDFCore;
import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.model.PageLink;
import com.dorvinor.newspaper.task.SafeAsyncTask;
import com.dorvinor.newspaper.util.DatabaseHelper;
import com.dorvinor.newspaper.util.DatabaseHelper.PageArticle;
import com.dorvinor.newspaper.util.DatabaseHelper.PageContinuation;
import com.dorvinor.newspaper.util.DatabaseHelper.PageGallery;
import com.dorvinor.newspaper.util.DatabaseHelper.PagePic;
import com.dorvinor.newspaper.util.DatabaseHelper.PageUrl;
import com.dorvinor.newspaper.util.DatabaseHelper.PageVideo;
import com.dorvinor.newspaper.util.ImageUtil;
import com.dorvinor.newspaper.util.LOG;
import com.dorvinor.newspaper.view.PDFPageView;

import java.util.ArrayList;
import java.util.List;

public class NewsPageAdapter extends BaseAdapter
{
	private static final String TAG = "NewsPageAdapter";
	
    private final Context      mContext;
    private final MuPDFCore    mCore;
    private DatabaseHelper mHelper;
    /**
     * Page sizes from the background sizing task, stored by adapter position.
     */
    private final SparseArray<PointF> mPageSizes = new SparseArray<PointF>();
	/**
	 * Holds the view that the latest getView call returned. The sizing task reads it when it
	 * finishes, so by then it may already point at a view for another position.
	 */
	private PDFPageView pageView = null;
    
    public NewsPageAdapter(Context c,MuPDFCore core, DatabaseHelper helper)
    {   
        mContext = c;
        mCore  = core;
        mHelper = helper;
    }
    
    /**
     * The count is the core's page count in landscape too, even though a landscape position covers
     * two pages.
     */
    public int getCount()
    {
        return mCore.countPages();
    }
    
    /**
     * Pages are addressed only by position, so no item object or stable id is provided.
     */
    public Object getItem(int position)
    {
        return null;
    }
    
    public long getItemId(int position)
    {
        return 0;
    }
    
    public Context getContext()
    {
        return mContext;
    }
        
	public View getView(final int position, View convertView, ViewGroup parent) {				
				// reuse old view
		if (convertView == null)
		{
				// A new view is sized to the parent's current width and height; a recycled view
				// keeps the size it was created with.
				pageView = new PDFPageView(mContext, mCore, new Point(parent.getWidth(), parent.getHeight()));
		}
		else
		{
				pageView = (PDFPageView) convertView;
		}				
				
		PointF pageSize = null;
		// Orientation is read on every call, so after a rotation the next getView switches between
		// the one-page and two-page mapping.
		int orientation = getContext().getResources().getConfiguration().orientation;
		if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
			/* there are two real page number in one index of PagerAdapter under Landscape mode */
			PointF page1Size = mHelper.getPageDimensions(position*2-1);
			PointF page2Size = mHelper.getPageDimensions(position*2);
			// The combined size is twice the wider page's width by the taller page's height.
			// Example: position 3 shows pages 5 (300x400) and 6 (320x410), giving 640x410. When
			// only one page is stored, its width is doubled.
			if(page1Size!=null || page2Size!=null){
				if(page1Size==null)
					pageSize = new PointF(page2Size.x*2, page2Size.y);
				else if(page2Size==null)
					pageSize = new PointF(page1Size.x*2, page1Size.y);
				else
					pageSize = new PointF(Math.max(page1Size.x, page2Size.x)*2, Math.max(page1Size.y, page2Size.y));
				
				/* both page size exist and are not always the same */
				if(page1Size!=null && page2Size!=null && page1Size.y!=page2Size.y)
					pageView.setPagesSizeDifferent(true,page1Size, page2Size);			
				else
					pageView.setPagesSizeDifferent(false,null, null);
					
			}else{
				/* page size of both are not orginially stored into db */
				PointF tmp = mCore.getPageSize(position);
				// Neither page is stored, so the core's size for this position is scaled by
				// CONFIG.SIZE_RATIO_REAL_TO_DB on both axes.
				pageSize = new PointF(tmp.x*CONFIG.SIZE_RATIO_REAL_TO_DB, tmp.y*CONFIG.SIZE_RATIO_REAL_TO_DB);
			}
						
		} /* else portrait mode */
		else {
			// In portrait the adapter position is the page number itself.
			pageSize = mHelper.getPageDimensions(position);
			if(pageSize==null) {
				PointF tmp = mCore.getPageSize(position);
				pageSize = new PointF(tmp.x*CONFIG.SIZE_RATIO_REAL_TO_DB, tmp.y*CONFIG.SIZE_RATIO_REAL_TO_DB);
			}
		}
		
		// A known size lets the view be laid out, given links and given a thumbnail right away.
		if (pageSize != null)
		{
				// Page size found. Set it straight away
				pageView.setPageSize(pageSize);
				
				Bitmap bm = null;
				/* set PageLink for current page */
				if(orientation==Configuration.ORIENTATION_LANDSCAPE) {
							
						List<PageArticle> articleCoors = null;
						List<PageUrl> urlCoors = null;
						List<PageContinuation> continuationCoors = null;
						List<PageVideo> videoCoors = null;
						List<PageGallery>	galleryCoors = null;
						List<PagePic> picCoors = null;
						
						// Position 0 fills only the right half, so every link of page 0 is shifted
						// right by half the combined width.
						if(position==0) {
							/* The 1st view shows only the 1st page, on its right half */
							articleCoors = mHelper.addOffset(mHelper.getArticleDimensionsForPage(position), (int)(pageSize.x/2));
							urlCoors = mHelper.addOffsetForUrl(mHelper.getUrlDimensionsForPage(position), (int)(pageSize.x/2));
							continuationCoors = mHelper.addOffsetForContinuation(mHelper.getContinuationDimensionsForPage(position), (int)(pageSize.x/2));
							if(CONFIG.IS_FLOAT_VIEW_AVAILABLE(PageLink.TYPE_OF_VIDEO))
								videoCoors = mHelper.addOffsetForPageVideo(mHelper.getVideoDimensionsForPage(position), (int)(pageSize.x/2));   	
							if(CONFIG.IS_FLOAT_VIEW_AVAILABLE(PageLink.TYPE_OF_GALLERY))
								galleryCoors = mHelper.addOffsetForPageGallery(mHelper.getGalleryDimensionsForPage(position), (int)(pageSize.x/2));
							if(CONFIG.IS_FLOAT_VIEW_AVAILABLE(PageLink.TYPE_OF_PICTURE))
								picCoors = mHelper.addOffsetForPagePic(mHelper.getPictureDimensionsForPage(position), (int)(pageSize.x/2));
						}else{
							// Left-page links keep their coordinates, and right-page links are
							// shifted by (int)(width/2). For a width of 640 the shift is 320.
							// addAll appends to the list the helper returned for the left page.
							articleCoors = mHelper.getArticleDimensionsForPage(position*2-1);
							articleCoors.addAll(mHelper.addOffset(mHelper.getArticleDimensionsForPage(position*2), (int)(pageSize.x/2)));

							urlCoors = mHelper.getUrlDimensionsForPage(position*2-1);
							urlCoors.addAll(mHelper.addOffsetForUrl(mHelper.getUrlDimensionsForPage(position*2), (int)(pageSize.x/2)));

							continuationCoors = mHelper.getContinuationDimensionsForPage(position*2-1);
							continuationCoors.addAll(mHelper.addOffsetForContinuation(mHelper.getContinuationDimensionsForPage(position*2), (int)(pageSize.x/2)));

							// Video, gallery and picture links are fetched only when CONFIG
							// enables that float-view type. The same checks guard the merge below,
							// so a list left null is never added.
							if(CONFIG.IS_FLOAT_VIEW_AVAILABLE(PageLink.TYPE_OF_VIDEO)) {
								videoCoors = mHelper.getVideoDimensionsForPage(position*2-1);
								videoCoors.addAll(mHelper.addOffsetForPageVideo(mHelper.getVideoDimensionsForPage(position*2), (int)(pageSize.x/2)));								
							}
							
							if(CONFIG.IS_FLOAT_VIEW_AVAILABLE(PageLink.TYPE_OF_GALLERY)) {
								galleryCoors = mHelper.getGalleryDimensionsForPage(position*2-1);
								galleryCoors.addAll(mHelper.addOffsetForPageGallery(mHelper.getGalleryDimensionsForPage(position*2), (int)(pageSize.x/2)));
							}
							
							if(CONFIG.IS_FLOAT_VIEW_AVAILABLE(PageLink.TYPE_OF_PICTURE)) {
								picCoors = mHelper.getPictureDimensionsForPage(position*2-1);
								picCoors.addAll(mHelper.addOffsetForPagePic(mHelper.getPictureDimensionsForPage(position*2), (int)(pageSize.x/2)));
							}
						}
							
						/* split images are combined for next step displaying on screen */
						Bitmap leftBM = mHelper.getPageThumbnail(position*2-1);
						Bitmap rightBM = mHelper.getPageThumbnail(position*2);
						// The two page thumbnails are joined into one bitmap for the spread. At
						// position 0 this asks for pages -1 and 0.
						bm = ImageUtil.combineImages(leftBM, rightBM);
						
						// Links are merged in a fixed order: articles, URLs and continuations,
						// then any enabled video, gallery and picture links.
						List<PageLink> pageLinkList = new ArrayList<PageLink>();
						pageLinkList.addAll(articleCoors);
						pageLinkList.addAll(urlCoors);
						pageLinkList.addAll(continuationCoors);
						if(CONFIG.IS_FLOAT_VIEW_AVAILABLE(PageLink.TYPE_OF_VIDEO))
							pageLinkList.addAll(videoCoors);
						if(CONFIG.IS_FLOAT_VIEW_AVAILABLE(PageLink.TYPE_OF_GALLERY))
							pageLinkList.addAll(galleryCoors);
						if(CONFIG.IS_FLOAT_VIEW_AVAILABLE(PageLink.TYPE_OF_PICTURE))
							pageLinkList.addAll(picCoors);

						pageView.setPageLinks(pageLinkList);
						
				}else{
					// article links
					List<PageLink> coorsList = new ArrayList<PageLink>();
					// Portrait links are used as stored, with no offset.
					coorsList.addAll(mHelper.getArticleDimensionsForPage(position));
					coorsList.addAll(mHelper.getUrlDimensionsForPage(position));
					coorsList.addAll(mHelper.getContinuationDimensionsForPage(position));
					
					if(CONFIG.IS_FLOAT_VIEW_AVAILABLE(PageLink.TYPE_OF_VIDEO))
						coorsList.addAll(mHelper.getVideoDimensionsForPage(position));
					if(CONFIG.IS_FLOAT_VIEW_AVAILABLE(PageLink.TYPE_OF_GALLERY))
						coorsList.addAll(mHelper.getGalleryDimensionsForPage(position));
					if(CONFIG.IS_FLOAT_VIEW_AVAILABLE(PageLink.TYPE_OF_PICTURE))
						coorsList.addAll(mHelper.getPictureDimensionsForPage(position));
					
					pageView.setPageLinks(coorsList);
						
					// The portrait thumbnail is the single page's stored thumbnail.
					bm = mHelper.getPageThumbnail(position);
				}
				
				// The thumbnail is handed over before setPage.
				pageView.setPageThumbnail(bm);
				pageView.setPage(position, pageSize);
				
		}
		else
		{
				// No page size known yet: show a blank page and size it in the background
				pageView.blank(position);
				
				// Fetches the core's page size off the UI thread, then applies it on the UI
				// thread.
				SafeAsyncTask<Void, Void, PointF> sizingTask = new SafeAsyncTask<Void, Void, PointF>()
				{


						@Override
						protected PointF doInBackground(Void... arg0)
						{
							LOG.e(TAG, "Need to have a look, SizingTask is running!");
							return mCore.getPageSize(position);
						}

						@Override
						protected void onPostExecute(PointF result)
						{
								// A cancelled task drops its result and leaves the view untouched.
								if (!isCancelled())
								{
										mPageSizes.put(position, result);
										// The shared pageView may have been rebound to another
										// position meanwhile, so the size is applied only if it
										// still shows this one.
										if (pageView.getPage() == position)
												pageView.setPage(position, result);
								}
						}
				};
				sizingTask.safeExecute();
		}
		return pageView;
	}


		/* calculate the real page number by adapter position under Landscape mode*/
		private int getPageNumByPosInLandscape(int pos) {
			// Maps a landscape position to its first page number: 0 gives 0, and 3 gives 5.
			int retVal = 0;
			if(pos > 0) {
				retVal = pos*2 - 1;
			}
			return retVal;
		}
}
