/*
 * Opens a web link region: on tap, starts LinkBoxActivity with the link's target passed under the
 * extra key "extra_url".
 */
package com.dorvinor.newspaper.view.floatview;

import android.content.Context;
import android.content.Intent;

import com.dorvinor.newspaper.activity.LinkBoxActivity;
import com.dorvinor.newspaper.util.DatabaseHelper;

public class UrlFloatView extends FloatView {

	public UrlFloatView(Context context, DatabaseHelper.PageUrl pageLink) {
		super(context, pageLink);    
	}

	@Override
	public void handleTap() {
		DatabaseHelper.PageUrl link = (DatabaseHelper.PageUrl)mPageLink;
		Intent intent = new Intent(mContext, LinkBoxActivity.class);
		intent.putExtra("extra_url", link.getTarget());
		mContext.startActivity(intent); 	
	}
}
