/*
 * Feed item view that, when tapped, plays the click animation on its thumbnail and asks the host
 * NewsFeedActivity's DownloadService to handle a click event for this item's objId.
 */
package com.dorvinor.newspaper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.dorvinor.newspaper.MainApplicatoin;
import com.dorvinor.newspaper.activity.NewsFeedActivity;
import com.dorvinor.newspaper.service.DownloadService;

public class NewsFeedView extends BaseFeedView {

	public NewsFeedView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NewsFeedView(Context context) {
		super(context);
	}

	@Override
	public void initView(Context context) {
		super.initView(context);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				img_newsfeed_thumb.startAnimation(((MainApplicatoin) getContext()
						.getApplicationContext()).getNormalClickAnim());
				NewsFeedActivity activity = ((NewsFeedActivity) host_activity);
				// Nothing is requested when the host activity or its service is null, so a tap
				// before the service is available only animates.
				if (activity != null && activity.getService() != null) {
					activity.getService().requestChange(objId,
							DownloadService.RequestEvent.click);
				}
				
			}
		});

	}

}
