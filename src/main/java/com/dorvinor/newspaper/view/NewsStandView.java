/*
 * Shows one newspaper issue as a list row and keeps it in step with a NewsFeedObj it observes.
 * Each update() stores the issue, posts its thumbnail, and calls refreshView(), which switches the
 * child views' visibility on the UI thread according to the issue's state. When the state changes,
 * and on the first draw after measurement, calcAndSetAttr() sizes the mask, hint and date text
 * from the thumbnail's measured height. A click either sends a click request to the download
 * service or asks the host activity to select this issue. refreshView() reads newsFeedObj, so
 * update() must run before it.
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
import com.dorvinor.newspaper.activity.MagazineFeedActivity;
import com.dorvinor.newspaper.model.NewsFeedObj;
import com.dorvinor.newspaper.service.DownloadService;

import java.util.Observable;
import java.util.Observer;

public class NewsStandView extends LinearLayout implements Observer {
	private static final String TAG = "NewsFeedView";

	protected View img_newsfeed_mask = null;
	protected ImageView img_newsfeed_thumb = null;
	protected AutoResizeTextView tv_newsfeed_date_info = null;
	protected AutoResizeTextView tv_newsfeed_hint = null;
	protected LinearLayout linear_newsfeed_hint = null;
	protected ProgressBar progbar_download = null;
	private String objId = "";
	private String pages_text = null;

	private Bitmap thumbnail_bm = null;
	private NewsFeedObj newsFeedObj = null;
	/**
	 * Stays 0 until a measured thumbnail height yields a width; onDraw treats 0 as the cue to size
	 * the children again.
	 */
	private int thumbnail_width = 0;

	/**
	 * Mask width is this fraction of the thumbnail height, e.g. a measured height of 400 gives
	 * (int)(400 * 0.74) = 296.
	 */
	private static final float MASK_WIDTH_RATIO = 0.74f;
	private static final float PAGE_INFO_RATIO = 0.5f;
	private static final int PROGRESSBAR_MAX_DOWNLOAD = 100;
	/**
	 * Minimum change in progress that is pushed to the bar, e.g. going from 40 to 41 is skipped
	 * but 40 to 42 is applied.
	 */
	private static final int PROGRESSBAR_UPDATE_INC = 2;
	private static final int LATEST_EDITION_COUNT = 2;

	/**
	 * Starts at notAvailable, so the first refresh in any other state counts as a change and runs
	 * calcAndSetAttr.
	 */
	private NewsFeedObj.NewsFeedState old_state = NewsFeedObj.NewsFeedState.notAvailable;

	protected Activity host_activity = null;

	public NewsStandView(Context context) {
		super(context);

		initView(context);
	}

	public NewsStandView(Context context, AttributeSet attr) {
		super(context, attr);

		initView(context);
	}

	public void initView(Context context) {
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = li.inflate(R.layout.list_item_newsstand, this, true);

		// The context is cast to Activity, so the view must be built with an Activity context; it
		// is used to post UI work and to reach the feed activity on click.
		host_activity = (Activity) this.getContext();
		pages_text = context.getString(R.string.text_newsfeed_pages_count);

		// find the child views
		img_newsfeed_mask = rowView.findViewById(R.id.img_newsfeed_mask);
		img_newsfeed_thumb = (ImageView) rowView.findViewById(R.id.img_newsfeed_thumb);
		tv_newsfeed_date_info = (AutoResizeTextView) rowView.findViewById(R.id.tv_newsfeed_date_info);
		tv_newsfeed_hint = (AutoResizeTextView) rowView.findViewById(R.id.tv_hint_download);
		linear_newsfeed_hint = (LinearLayout) rowView.findViewById(R.id.linear_download_hint);
		progbar_download = (ProgressBar) rowView.findViewById(R.id.progbar_download);
		// Progress is on a 0..100 scale, matching the clamp in changeProgress.
		progbar_download.setMax(PROGRESSBAR_MAX_DOWNLOAD);

		tv_newsfeed_date_info.setTextColor(getResources().getColor(R.color.newsstand_date));

		this.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (newsFeedObj != null) {
					// Acts only when the host's class name matches the feed activity's, so the
					// cast below holds.
					if (host_activity.getLocalClassName().equals(MagazineFeedActivity.getInstance().getLocalClassName())) {
						// check if the action is to change the state of
						// background service
						MagazineFeedActivity activity = (MagazineFeedActivity) host_activity;
						// If this row is the activity's current issue and the service is bound,
						// the click goes to the service; otherwise, including when the service is
						// null, the issue is selected instead.
						if (activity.getCurrentNewsFeedObj().eqaulsTo(newsFeedObj) && activity.getService() != null)
							activity.getService().requestChange(newsFeedObj, DownloadService.RequestEvent.click);
							// the action is to select the NewsFeed
						else
							activity.refreshIssueView(newsFeedObj);
					}
				}
			}
		});
	}

	public void setPagesText(String pages_text) {
		this.pages_text = pages_text;

	}

	public Bitmap getThumbnail_bm() {
		return thumbnail_bm;
	}

	public void setThumbnail_bm(Bitmap _thumbnail_bm) {
		this.thumbnail_bm = _thumbnail_bm;

		// An invisible thumbnail only has the bitmap stored; it is not pushed to the ImageView.
		if (img_newsfeed_thumb.getVisibility() == View.VISIBLE) {
			img_newsfeed_thumb.setImageBitmap(_thumbnail_bm);
		}
	}

	/**
	 * The state is read on the calling thread and the visibility changes are posted to the UI
	 * thread; nothing happens when there is no host activity.
	 */
	public synchronized void refreshView() {
		final NewsFeedObj.NewsFeedState state = newsFeedObj.getNewsFeedState();

		if (host_activity != null) {
			host_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					switch (state) {
					case notAvailable:
						img_newsfeed_thumb.setVisibility(View.INVISIBLE);
						tv_newsfeed_date_info.setVisibility(View.INVISIBLE);
						progbar_download.setVisibility(View.INVISIBLE);
						linear_newsfeed_hint.setVisibility(View.INVISIBLE);
						img_newsfeed_mask.setVisibility(View.VISIBLE);
						break;
					case available:

						progbar_download.setVisibility(View.INVISIBLE);
						linear_newsfeed_hint.setVisibility(View.INVISIBLE);
						img_newsfeed_thumb.setVisibility(View.VISIBLE);
						img_newsfeed_mask.setVisibility(View.VISIBLE);
						tv_newsfeed_date_info.setVisibility(View.VISIBLE);

						// Resets the bar so a later download starts drawing from 0.
						progbar_download.setProgress(0);
						break;
					case authenticating:
						progbar_download.setVisibility(View.INVISIBLE);
						linear_newsfeed_hint.setVisibility(View.INVISIBLE);
						img_newsfeed_mask.setVisibility(View.VISIBLE);
						img_newsfeed_thumb.setVisibility(View.VISIBLE);
						tv_newsfeed_date_info.setVisibility(View.VISIBLE);
						break;
					case downloading:

						// Visibility is set only on entering this state, while progress is
						// refreshed on every call.
						if (old_state != state) {
							tv_newsfeed_date_info.setVisibility(View.VISIBLE);
							linear_newsfeed_hint.setVisibility(View.VISIBLE);
							img_newsfeed_mask.setVisibility(View.VISIBLE);
							img_newsfeed_thumb.setVisibility(View.VISIBLE);
							progbar_download.setVisibility(View.VISIBLE);
						}

						changeProgress(newsFeedObj.getDownloadProgress());
						break;
					case queuedDownload:
						linear_newsfeed_hint.setVisibility(View.VISIBLE);
						progbar_download.setVisibility(View.INVISIBLE);
						img_newsfeed_mask.setVisibility(View.VISIBLE);
						img_newsfeed_thumb.setVisibility(View.VISIBLE);
						tv_newsfeed_date_info.setVisibility(View.VISIBLE);
						break;
					case pauseDownload:
						linear_newsfeed_hint.setVisibility(View.VISIBLE);
						progbar_download.setVisibility(View.VISIBLE);
						img_newsfeed_mask.setVisibility(View.VISIBLE);
						img_newsfeed_thumb.setVisibility(View.VISIBLE);
						tv_newsfeed_date_info.setVisibility(View.VISIBLE);
						break;
					case unzipping:
						progbar_download.setVisibility(View.INVISIBLE);
						linear_newsfeed_hint.setVisibility(View.INVISIBLE);
						img_newsfeed_mask.setVisibility(View.VISIBLE);
						img_newsfeed_thumb.setVisibility(View.VISIBLE);
						tv_newsfeed_date_info.setVisibility(View.VISIBLE);
						break;
					case goodToRead:
						linear_newsfeed_hint.setVisibility(View.INVISIBLE);
						progbar_download.setVisibility(View.INVISIBLE);
						img_newsfeed_mask.setVisibility(View.INVISIBLE);
						img_newsfeed_thumb.setVisibility(View.VISIBLE);
						tv_newsfeed_date_info.setVisibility(View.VISIBLE);
						break;
					default:
						break;
					}

					// re-calculate the dimension for each state
					if (old_state != state) {
						calcAndSetAttr();
						old_state = state;
					}
				}
			});

		}
	}

	public ImageView getThumbnailView() {
		return img_newsfeed_thumb;
	}

	public String getObjId() {
		return objId;
	}

	public void setObjId(String objId) {
		this.objId = objId;
	}

	// sizes the mask, the hint and the date text from the measured thumbnail height
	private void calcAndSetAttr() {
		if (newsFeedObj != null) {
			NewsFeedObj.NewsFeedState state = newsFeedObj.getNewsFeedState();
			ViewGroup.LayoutParams img_params = img_newsfeed_mask.getLayoutParams();
			// Before measurement the height is 0, so the width stays 0 and the mask's existing
			// layout width is left as it is.
			thumbnail_width = (int) (img_newsfeed_thumb.getMeasuredHeight() * MASK_WIDTH_RATIO);
			if (thumbnail_width > 0)
				img_params.width = thumbnail_width;

			if (img_newsfeed_mask.getVisibility() == VISIBLE) {
				if (img_params.width > 0) {
					img_newsfeed_mask.setLayoutParams(img_params);
				}
			}

			if (linear_newsfeed_hint.getVisibility() == VISIBLE) {
				if (img_params.width > 0) {
					ViewGroup.LayoutParams linear_param = linear_newsfeed_hint.getLayoutParams();
                    
					// The hint's params are written only when its width differs from the mask's,
					// so unchanged widths do not set them again.
					if(img_params.width!=linear_param.width){
                      linear_param.width = img_params.width;
                      linear_newsfeed_hint.setLayoutParams(linear_param);
					}

					// The hint text follows the state; in any other state the previous text stays.
					if (state == NewsFeedObj.NewsFeedState.downloading) {
						tv_newsfeed_hint.setText(R.string.text_downloading_newsstand);
					} else if (state == NewsFeedObj.NewsFeedState.pauseDownload) {
						tv_newsfeed_hint.setText(R.string.text_paused_newsstand);
					} else if(state == NewsFeedObj.NewsFeedState.queuedDownload){
						tv_newsfeed_hint.setText(R.string.text_queue_download_newsfeed);
					}

					// The hint text is fitted to the mask width, using a default length from
					// resources.
					tv_newsfeed_hint.adjustTextSize(img_params.width,getResources().getInteger(R.integer.default_length_download_hint));
				}
			}

			if (tv_newsfeed_date_info.getVisibility() == VISIBLE) {
				if (img_params.width > 0) {
					tv_newsfeed_date_info.setText(newsFeedObj.getDisplayDate());
					// The date text gets 20 more than the mask width to fit into.
					tv_newsfeed_date_info.adjustDateSize(img_params.width + 20);
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Catches the case where sizing ran before measurement and left the width at 0; once the
		// thumbnail has a measured width, the first draw sizes the children.
		if (thumbnail_width == 0 && img_newsfeed_thumb.getMeasuredWidth() > 0) {
			calcAndSetAttr();
		}
	}

	/**
	 * Runs on the UI thread when called from refreshView, and only while the bar is visible, e.g.
	 * a value of 150 is clamped to 100.
	 */
	public void changeProgress(int value) {
		if (progbar_download != null && progbar_download.getVisibility() == VISIBLE) {
			int old_progress = progbar_download.getProgress();
			if (value >= PROGRESSBAR_MAX_DOWNLOAD)
				value = PROGRESSBAR_MAX_DOWNLOAD;

			// only redraw when the progress moved by at least the increment
			if (java.lang.Math.abs(value - old_progress) >= PROGRESSBAR_UPDATE_INC) {
				progbar_download.setProgress(value);
				progbar_download.invalidate();

			}
		}
	}

	@Override
	public void update(Observable observable, Object data) {

		// The observable must be a NewsFeedObj; it becomes the issue this row shows and clicks act
		// on.
		newsFeedObj = (NewsFeedObj) observable;

		// The thumbnail is posted before refreshView posts its own work, so both run on the UI
		// thread in that order.
		if (newsFeedObj.getThumbnail() != null) {
			if (host_activity != null) {
				host_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						img_newsfeed_thumb.setImageBitmap(newsFeedObj.getThumbnail());
					}
				});
			}

		}

		refreshView();
	}
}
