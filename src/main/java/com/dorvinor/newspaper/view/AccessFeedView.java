/*
 * A list item view for a news feed entry that adds a lock state to the inherited item display.
 * While the entry is locked, it shows a lock icon and hides the mask, download hint and page info.
 * Taps go to the hosting NewsFeedActivity: an unlocked entry that is ready to read first opens a
 * validation dialog, and the tap is then reported to the download service as a click on this
 * item's id.
 */
package com.dorvinor.newspaper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.dorvinor.newspaper.MainApplicatoin;
import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.activity.NewsFeedActivity;
import com.dorvinor.newspaper.model.NewsFeedObj.NewsFeedState;
import com.dorvinor.newspaper.service.DownloadService;

/**
 * View for displaying a news feed item container
 * (by default) 
 * News feed item include: 
 * thumbnail image
 * download info/state/time/progress
 * date
 * optional info
 */
public class AccessFeedView extends NewsFeedView {
	
	protected ImageView img_lock;
	
    private float LOCK_ICON_RATIO = (float) 0.2;
    
	public AccessFeedView(Context context) {
		super(context);
	}

	public AccessFeedView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initView(Context context) {
	    // Assigned before delegating, so the layout id is already in place when the inherited
	    // initialization runs.
	    layoutId = R.layout.list_item_accessfeed;
		super.initView(context);
		this.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
            		img_newsfeed_thumb.startAnimation(((MainApplicatoin)getContext().getApplicationContext()).getNormalClickAnim());
                    NewsFeedActivity activity = (NewsFeedActivity) host_activity;
                    // Without an activity or a service nothing is reported, and no dialog is shown
                    // either; only the animation above still plays.
                    if(activity != null && activity.getService() != null) {
                        if(AccessFeedView.this.newsFeedObj != null) {
                            if(AccessFeedView.this.newsFeedObj.getNewsFeedState() == NewsFeedState.goodToRead 
                            		&& !AccessFeedView.this.newsFeedObj.isLocked()) {
                            	// Shown only for an unlocked goodToRead entry, and always before
                            	// the click request below is sent.
                            	activity.popValidateDialog(AccessFeedView.this.newsFeedObj);
                            }
                        }
                        activity.getService().requestChange(objId, DownloadService.RequestEvent.click);
                    }
                }
            });
    }
	
	public synchronized void refreshView() {
        super.refreshView();
        if(host_activity != null) {
            // Looked up again on every refresh; newsFeedObj is read without a null check here, so
            // an object must already be set.
            img_lock = (ImageView) rowView.findViewById(R.id.img_newsfeed_lock);
            if(newsFeedObj.isLocked()) {
                img_newsfeed_mask.setVisibility(View.INVISIBLE);
                img_hint_download.setVisibility(View.INVISIBLE);
                tv_hint_download.setVisibility(View.INVISIBLE);
                tv_info_page.setVisibility(View.INVISIBLE);
                img_lock.setVisibility(View.VISIBLE);
            } else {
                img_lock.setVisibility(View.INVISIBLE);
            }
        }
    }
	
	protected void calcAndSetAttr() {
        super.calcAndSetAttr();
    }
}
