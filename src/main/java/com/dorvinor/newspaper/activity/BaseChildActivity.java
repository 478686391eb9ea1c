/*
 * Builds a child screen whose layout and title come from the starting intent: onCreate inflates
 * the layout named by the LAYOUT_RES_ID extra, falling back to the news-feed layout when it is
 * absent, then writes the ACTIVITY_TITLE extra into the tv_title view of that layout.
 */
package com.dorvinor.newspaper.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.dorvinor.newspaper.R;

public class BaseChildActivity extends BaseActivity {
	private TextView mTV_Title = null;
	
	/**
	 * Intent extra keys. HelpActivity writes both into its own intent before it calls
	 * super.onCreate.
	 */
	protected static final String LAYOUT_RES_ID = "layout_res_id";
	protected static final String ACTIVITY_TITLE = "activity_title";
	protected String mTitle = null;
	protected BaseChildActivity mInstance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInstance = this;
		int layoutResId = getIntent().getIntExtra(LAYOUT_RES_ID, R.layout.activity_newsfeed);
		String activityTitle = getIntent().getStringExtra(ACTIVITY_TITLE);
		setContentView(layoutResId); //Must come before looking up the title view
		mTV_Title = (TextView) findViewById(R.id.tv_title);
		mTV_Title.setText(activityTitle);
	}
}
