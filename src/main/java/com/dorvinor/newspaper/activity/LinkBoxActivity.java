package com.dorvinor.newspaper.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dorvinor.newspaper.R;

/**
 * Shows the address of a page's url box (extra "extra_url", put by UrlFloatView) in a web view,
 * with the address, a loading bar, refresh (BaseWebActivity) and a close button that finishes.
 */
public class LinkBoxActivity extends BaseWebActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Layout and URL are set before super.onCreate, which looks up the views and loads mUrl.
		setContentView(R.layout.activity_linkbox);
		setUrl(getIntent().getStringExtra("extra_url"));
		super.onCreate(savedInstanceState);

		TextView tv_website_addr = (TextView) findViewById(R.id.tv_website_addr);
		tv_website_addr.setText(mUrl);

		findViewById(R.id.btn_close_website).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
