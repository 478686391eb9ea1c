/*
 * A feed item whose tap plays the thumbnail click animation and sends a click request for its
 * objId to the host activity's download service. After each tap, and after each refresh, it clears
 * and hides the download hint. The refresh also hides the page info, date and mask, on the host
 * activity's UI thread.
 */
package com.dorvinor.newspaper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.dorvinor.newspaper.MainApplicatoin;
import com.dorvinor.newspaper.activity.LoginActivity;
import com.dorvinor.newspaper.service.DownloadService;

/**
 * The <code>TrialNewsFeedView</code> class.
 * 
 */
public class TrialNewsFeedView extends BaseFeedView {

	public TrialNewsFeedView(Context context) {
		super(context);
	}

	public TrialNewsFeedView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initView(Context context) {
		super.initView(context);
		// The request is sent only when the host activity and its service are non-null, but the
		// hint is cleared either way.
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				img_newsfeed_thumb.startAnimation(((MainApplicatoin) getContext().getApplicationContext()).getNormalClickAnim());
				LoginActivity activity = (LoginActivity) host_activity;
				if (null != activity && null != activity.getService()) {
					activity.getService().requestChange(objId, DownloadService.RequestEvent.click);
				}
				tv_hint_download.setText("");
				tv_hint_download.setVisibility(View.INVISIBLE);
				img_hint_download.setVisibility(View.INVISIBLE);
			}
		});
		// The hint starts cleared and hidden before any tap.
		tv_hint_download.setText("");
		tv_hint_download.setVisibility(View.INVISIBLE);
		img_hint_download.setVisibility(View.INVISIBLE);
	}
	@Override
	public void refreshView() {
		super.refreshView();
		// The hiding runs on the host activity's UI thread, after the base refresh has run.
		host_activity.runOnUiThread(new Runnable() {
			public void run() {
				tv_info_page.setVisibility(View.INVISIBLE);
				tv_newsfeed_date_info.setVisibility(View.GONE);
				img_hint_download.setVisibility(View.INVISIBLE);
				img_newsfeed_mask.setVisibility(View.INVISIBLE);
				tv_hint_download.setText("");
				tv_hint_download.setVisibility(View.INVISIBLE);
			}
		});
	}
}
