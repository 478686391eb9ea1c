/*
 * A LinearLayout list item that observes one NewsFeedObj and mirrors its download state on screen.
 * Each notification stores the object, posts its thumbnail to the UI thread and calls refreshView.
 * refreshView then sets widget visibility for the current state on the UI thread. On a state
 * change, calcAndSetAttr derives the mask width from the thumbnail height and uses it to fill and
 * size the hint, page and date texts. onDraw retries that sizing until the thumbnail has been
 * measured, and changeProgress throttles progress bar updates while downloading.
 */
package com.dorvinor.newspaper.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.model.NewsFeedObj;
import com.dorvinor.newspaper.model.NewsFeedObj.NewsFeedState;

import java.util.Observable;
import java.util.Observer;

public class BaseFeedView extends LinearLayout implements Observer{
	
	protected static String TAG = "NewsFeedView";
	
    /**
     * Progress values above this are clamped to it, so the bar always reads 0 to 100.
     */
    private static final int PROGRESSBAR_MAX_DOWNLOAD = 100;
    /**
     * Minimum change, in points, before the bar is redrawn: going from 40 to 41 is skipped, while
     * 40 to 42 is applied.
     */
    private static final int PROGRESSBAR_UPDATE_INC = 2;
	/**
	 * Because the layout is inflated with attachToRoot true, inflate returns the root, so this
	 * refers to this view itself.
	 */
	protected View rowView;
	
    /** mask view over the thumbnail; its width is derived from the thumbnail height */
	protected View img_newsfeed_mask=null;
	
    /** thumbnail image of the newsfeed */
	protected ImageView img_newsfeed_thumb=null;
	
    /** download hint icon */
	protected ImageView img_hint_download=null;
	
    /** download hint text (pause/resume/queued) */
	protected AutoResizeTextView tv_hint_download=null;
	
    /** page count and file size info */
	protected AutoResizeTextView tv_info_page=null;
	
    /** display date of the newsfeed */
	protected AutoResizeTextView tv_newsfeed_date_info=null;
	
    /** progress indicator shown while the thumbnail is refreshing, authenticating or unzipping */
	protected ProgressBar progbar_refresh_thumbenail=null;
	
    /** progress bar showing the download completion rate */
	protected ProgressBar progbar_download=null;
	
	/** file object id of this newsfeed */
	protected String objId = "";
	/**
	 * Suffix appended to the page count in tv_info_page, for example 12 plus this text; it is
	 * loaded from resources in initView.
	 */
	private String pages_text = null;
	/**
	 * Items with getIdx 0 and 1 get the date fitted to mask width plus 20 px; all later items get
	 * plus 40 px.
	 */
	private static final int LATEST_EDITION_COUNT = 2;   //items with a lower index get a narrower date width
	
	/** current thumnail image to be displayed on this thumbnail view */
	private Bitmap thumbnail_bm = null;
	/**
	 * Set only by update, so it is null until the first notification arrives.
	 */
	protected NewsFeedObj newsFeedObj = null;
	/** newsfeed mask and page info text view width*/
	private int thumbnail_width = 0;
	/** mask width relative to the thumbnail height */
	protected static final float MASK_WIDTH_RATIO = (float) 0.74;
	/** page info text width relative to the mask width */
	private static final float PAGE_INFO_RATIO = (float) 0.5;
	/**
	 * State for which sizing last ran. Because it starts as notAvailable, a first refresh in that
	 * state skips calcAndSetAttr, while any other first state runs it.
	 */
	private NewsFeedState old_state = NewsFeedState.notAvailable;
	
	/**
	 * The view's context is cast to Activity, so this view must be created with an Activity
	 * context or initView throws ClassCastException.
	 */
	protected Activity host_activity = null;
	
	/** layout inflated for this view; 0 means the default newsfeed layout */
	protected int layoutId = 0;

	public BaseFeedView(Context context) {
		super(context);
		// initView is overridable and runs inside the superclass constructor, so a subclass
		// override executes before that subclass's own field initializers and constructor body.
		initView(context);
	}

	public BaseFeedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	/**
	 * Initialize this newsfeed view. Includes: 
	 * 1. inflate the layout
	 * 2. assign image view's member
	 */
	public void initView(Context context) {
        host_activity = (Activity) BaseFeedView.this.getContext();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 1. get layout from xml for displaying
		if(layoutId == 0)
		layoutId = R.layout.list_item_newsfeed;
		// A layoutId preset by a subclass before this runs is kept; only 0 falls back to the
		// default newsfeed layout.
		rowView = inflater.inflate(layoutId, this, true);
		pages_text = context.getString(R.string.text_newsfeed_pages_count);
		
		// 2. initialize member views
		img_newsfeed_mask = rowView.findViewById(R.id.img_newsfeed_mask);
	    // Every cast below requires the inflated layout to contain these ids with matching widget
	    // types.
	    img_newsfeed_thumb = (ImageView) rowView.findViewById(R.id.img_newsfeed_thumb);
	    img_hint_download = (ImageView) rowView.findViewById(R.id.img_hint_download);
	    tv_hint_download = (AutoResizeTextView) rowView.findViewById(R.id.tv_hint_download);
	    tv_info_page = (AutoResizeTextView) rowView.findViewById(R.id.tv_info_page);
	    tv_newsfeed_date_info = (AutoResizeTextView) rowView.findViewById(R.id.tv_newsfeed_date_info);
	    progbar_download = (ProgressBar) rowView.findViewById(R.id.progbar_download);
	    progbar_refresh_thumbenail = (ProgressBar) rowView.findViewById(R.id.progbar_refresh_thumbnail);
	    progbar_download.setMax(PROGRESSBAR_MAX_DOWNLOAD);
	    
	    tv_newsfeed_date_info.setTextColor(getResources().getColor(R.color.newsfeed_date));
	}
	
    /**
     * Set page count text view content
     */
    public void setPagesText(String text) {
        // Takes effect only the next time calcAndSetAttr rebuilds the page info text.
        pages_text = text;
    }
	
	/**
	 * Return the bitmap shown on this thumbnail view
	 */
	public Bitmap getThumbnail_bm() {
		return thumbnail_bm;
	}

	/**
	 * Set given bitmap to be shown on this thumbnail view
	 */
	public void setThumbnail_bm(Bitmap thumbnail_bm) {
		this.thumbnail_bm = thumbnail_bm;
		// While the thumbnail view is hidden, the bitmap is only kept in the field and the
		// ImageView keeps its previous image.
		if(img_newsfeed_thumb.getVisibility() == View.VISIBLE) {
			img_newsfeed_thumb.setImageBitmap(thumbnail_bm);
		}
	}
	
	/**
	 * refresh newsfeed view according to its UI-state
	 */
	public synchronized void refreshView() {
		// The state is read on the calling thread before posting, so the runnable uses this
		// snapshot; the download progress inside it, however, is read live when the runnable runs.
		final NewsFeedState state = newsFeedObj.getNewsFeedState();
		if(host_activity != null) {
			// runOnUiThread runs at once when already on the UI thread and otherwise queues the
			// work; the synchronized lock covers only this read and the posting.
			host_activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Not yet available: only the mask and the refresh spinner show, with no
					// thumbnail.
					if(state == NewsFeedState.notAvailable) {
						img_hint_download.setVisibility(View.INVISIBLE);
				        img_newsfeed_thumb.setVisibility(View.INVISIBLE);
						tv_hint_download.setVisibility(View.INVISIBLE);
						tv_info_page.setVisibility(View.INVISIBLE);
						tv_newsfeed_date_info.setVisibility(View.INVISIBLE);
						progbar_download.setVisibility(View.INVISIBLE);
						img_newsfeed_mask.setVisibility(View.VISIBLE);
					    progbar_refresh_thumbenail.setVisibility(View.VISIBLE);
					} else if(state == NewsFeedState.queuedDownload) {
						img_hint_download.setVisibility(View.INVISIBLE);
						progbar_download.setVisibility(View.INVISIBLE);
						progbar_refresh_thumbenail.setVisibility(View.INVISIBLE);
						img_newsfeed_thumb.setVisibility(View.VISIBLE);
						img_newsfeed_mask.setVisibility(View.VISIBLE);
						tv_info_page.setVisibility(View.VISIBLE);
						tv_hint_download.setVisibility(View.VISIBLE);
						tv_newsfeed_date_info.setVisibility(View.VISIBLE);
					} else if(state == NewsFeedState.pauseDownload) {
						progbar_refresh_thumbenail.setVisibility(View.INVISIBLE);
						progbar_download.setVisibility(View.VISIBLE);
						img_newsfeed_mask.setVisibility(View.VISIBLE);
						img_hint_download.setVisibility(View.VISIBLE);
				        img_newsfeed_thumb.setVisibility(View.VISIBLE);
						tv_hint_download.setVisibility(View.VISIBLE);
						tv_info_page.setVisibility(View.VISIBLE);
						tv_newsfeed_date_info.setVisibility(View.VISIBLE);
					} else if(state == NewsFeedState.downloading) {
					    // Visibility is reset only on entering downloading; repeated refreshes
					    // while downloading only move the bar.
					    if(old_state != state) {
                            img_hint_download.setVisibility(View.INVISIBLE);
                            tv_info_page.setVisibility(View.INVISIBLE);
                            progbar_refresh_thumbenail.setVisibility(View.INVISIBLE);
                            tv_newsfeed_date_info.setVisibility(View.VISIBLE);
                            img_newsfeed_mask.setVisibility(View.VISIBLE);
                            img_newsfeed_thumb.setVisibility(View.VISIBLE);
                            progbar_download.setVisibility(View.VISIBLE);
                            tv_hint_download.setVisibility(View.VISIBLE);
					    }
					    // Runs after the bar has been made visible above, because changeProgress
					    // ignores calls while the bar is hidden.
					    changeProgress(newsFeedObj.getDownloadProgress());
					} else if(state == NewsFeedState.unzipping) {
					    img_hint_download.setVisibility(View.INVISIBLE);
						progbar_download.setVisibility(View.INVISIBLE);
						tv_info_page.setVisibility(View.INVISIBLE);
						tv_hint_download.setVisibility(View.INVISIBLE);
					    progbar_refresh_thumbenail.setVisibility(View.VISIBLE);
						img_newsfeed_mask.setVisibility(View.VISIBLE);
				        img_newsfeed_thumb.setVisibility(View.VISIBLE);
				        tv_newsfeed_date_info.setVisibility(View.VISIBLE);
					} else if(state == NewsFeedState.authenticating) {
					    img_hint_download.setVisibility(View.INVISIBLE);
						progbar_download.setVisibility(View.INVISIBLE);
						tv_info_page.setVisibility(View.INVISIBLE);
						tv_hint_download.setVisibility(View.INVISIBLE);
					    progbar_refresh_thumbenail.setVisibility(View.VISIBLE);
					    img_newsfeed_mask.setVisibility(View.VISIBLE);
					    img_newsfeed_thumb.setVisibility(View.VISIBLE);
						tv_newsfeed_date_info.setVisibility(View.VISIBLE);
					} else if(state == NewsFeedState.available) {
					    progbar_download.setVisibility(View.INVISIBLE);
					    progbar_refresh_thumbenail.setVisibility(View.INVISIBLE);
						img_newsfeed_thumb.setVisibility(View.VISIBLE);
						img_hint_download.setVisibility(View.VISIBLE);
						img_newsfeed_mask.setVisibility(View.VISIBLE);
						tv_hint_download.setVisibility(View.VISIBLE);
						tv_info_page.setVisibility(View.VISIBLE);
						tv_newsfeed_date_info.setVisibility(View.VISIBLE);
						progbar_download.setProgress(0);           //reset progress bar
					} else if(state == NewsFeedState.goodToRead) {
					    progbar_download.setVisibility(View.INVISIBLE);
					    progbar_refresh_thumbenail.setVisibility(View.INVISIBLE);
						img_newsfeed_mask.setVisibility(View.INVISIBLE);
				        img_hint_download.setVisibility(View.INVISIBLE);
				        tv_hint_download.setVisibility(View.INVISIBLE);
						tv_info_page.setVisibility(View.INVISIBLE);
				        img_newsfeed_thumb.setVisibility(View.VISIBLE);
				        tv_newsfeed_date_info.setVisibility(View.VISIBLE);
					} 
					// Sizing runs only on a state transition, and only after the visibility
					// changes above, because calcAndSetAttr fills only the views that are
					// currently visible.
					if(old_state != state) {
						calcAndSetAttr();
						old_state = state;
					}
				
				}
			});
		}
	}
	
	/**
	 * Return image view which contains thumbnail image of this file
	 */
	public ImageView getThumbnailView() {
		return this.img_newsfeed_thumb;
	}
	
	/**
	 * Return resoure id of this newsfeed
	 */
	public String getObjId() {
		return objId;
	}

	/**
	 * Set resource id
	 */
	public void setObjId(String objId) {
		this.objId = objId;
	}
	
    /**
     * Calculate and set sizes and texts of the dynamic views
     */
    protected void calcAndSetAttr() {
        // Does nothing until update has supplied an object.
        if(newsFeedObj != null) {
            NewsFeedState state = newsFeedObj.getNewsFeedState();
            //1. enable mask image
            //1.1 calculate from thumbnail height    
            ViewGroup.LayoutParams params = img_newsfeed_mask.getLayoutParams();
            // The mask width comes from the thumbnail's measured height: a height of 200 px gives
            // 148 px. Before measurement this is 0, so the existing layout width is kept.
            thumbnail_width = (int) (img_newsfeed_thumb.getMeasuredHeight()*MASK_WIDTH_RATIO);
            if(thumbnail_width > 0)
                params.width = thumbnail_width;
            //1.2 set layout(width)
            if(img_newsfeed_mask.getVisibility() == View.VISIBLE && params.width > 0) {
                img_newsfeed_mask.setLayoutParams(params);
            }

            //2. set text view(s), adjusting their size to the width
            //2.1 set text for dynamic texts
            if(tv_hint_download.getVisibility() == View.VISIBLE && params.width > 0) {
                if(state == NewsFeedState.available) {
                    tv_hint_download.setText(R.string.text_hint_download_newsfeed);
                }
                else if(state == NewsFeedState.downloading) {
                    tv_hint_download.setText(R.string.text_pause_download_newsfeed);
                }
                else if(state == NewsFeedState.pauseDownload) {
                    tv_hint_download.setText(R.string.text_resume_download_newsfeed);
                } else if(state == NewsFeedState.queuedDownload) {
                    tv_hint_download.setText(R.string.text_queue_download_newsfeed);
                }          
                //2.2 adjust text size dynamically
                tv_hint_download.adjustTextSize(params.width);
            }
            if(tv_info_page.getVisibility() == View.VISIBLE && params.width > 0) {
                // Page count and suffix, with the trimmed file size on a second line when known;
                // the text is fitted to half the mask width, for example 74 px for a 148 px mask.
                String info = newsFeedObj.getPagesCount() + pages_text;
                if(newsFeedObj.getItemFileSize() != null) {
                	info += "\n" +newsFeedObj.getItemFileSize().trim();
                }
                tv_info_page.setText(info);
                tv_info_page.adjustTextSize(params.width * PAGE_INFO_RATIO);
            }
            // The date is scaled against a fixed sample date string rather than its own text; a
            // 148 px mask gives 168 px for the first two items and 188 px for the rest.
            if(tv_newsfeed_date_info.getVisibility() == View.VISIBLE && params.width > 0) {
                tv_newsfeed_date_info.setText(newsFeedObj.getDisplayDate());
                if(newsFeedObj.getIdx() < LATEST_EDITION_COUNT) {
                    tv_newsfeed_date_info.adjustDateSize(params.width + 20);
                } else {
                	tv_newsfeed_date_info.adjustDateSize(params.width + 40);
                }
            }
        }
    }
    
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // thumbnail_width stays 0 until calcAndSetAttr finds a measured thumbnail height, so this
        // retries on every draw until that happens.
        if(thumbnail_width == 0 && img_newsfeed_thumb.getMeasuredWidth() > 0) {
            calcAndSetAttr();
        }
    }
    
    /**
     * Updates are dropped while the bar is hidden; values of 100 or more clamp to 100, so a
     * progress of 130 shows as 100.
     */
    public void changeProgress(int progress) {
        if(progbar_download != null && progbar_download.getVisibility() == View.VISIBLE) {
            int currentPorgress = progbar_download.getProgress();
            if(progress >= PROGRESSBAR_MAX_DOWNLOAD) {
                progress = PROGRESSBAR_MAX_DOWNLOAD;
            }
            if(Math.abs(progress - currentPorgress) >= PROGRESSBAR_UPDATE_INC) {
                progbar_download.setProgress(progress);
                progbar_download.invalidate();   //force redraw
            }
        }
    }

	@Override
	public void update(Observable observable, Object data) {
		// The data argument is ignored; the observable itself must be a NewsFeedObj, and each
		// notification replaces the held object.
		newsFeedObj = (NewsFeedObj) observable;
        // The thumbnail is pushed directly, bypassing thumbnail_bm and the visibility check used
        // by setThumbnail_bm.
        if(newsFeedObj.getThumbnail() != null && host_activity != null) {
            host_activity.runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    img_newsfeed_thumb.setImageBitmap(newsFeedObj.getThumbnail());
                }
            });
        }
		// Called after newsFeedObj is assigned, because refreshView dereferences it immediately.
		refreshView();
	}
	

}
