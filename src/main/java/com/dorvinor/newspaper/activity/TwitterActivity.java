/*
 * Full-screen web page for the Twitter URL held in resources, shown through the shared home web
 * activity.
 */
package com.dorvinor.newspaper.activity;

import android.os.Bundle;
import android.view.Window;

import com.dorvinor.newspaper.R;

public class TwitterActivity extends BaseHomeWebActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_home_web);
		setUrl(getString(R.string.magazine_twitter_url));
		// The window feature has to be requested before setContentView, and the layout and URL are
		// both in place before the base onCreate runs.
		super.onCreate(savedInstanceState);
	}

}
