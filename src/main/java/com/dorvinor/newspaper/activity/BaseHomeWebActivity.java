/*
 * Adds back and forward history buttons to the web screen that BaseWebActivity sets up. Each
 * button plays the application's shared click animation and then moves the WebView one step
 * through its history.
 */
package com.dorvinor.newspaper.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dorvinor.newspaper.MainApplicatoin;
import com.dorvinor.newspaper.R;

public abstract class BaseHomeWebActivity extends BaseWebActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super.onCreate has to run first because it looks up mWebView_linkbox and assigns it, and
		// both click handlers use that field.
		super.onCreate(savedInstanceState);
		final ImageView imgNavBack = (ImageView) findViewById(R.id.btn_back_morning_report);
		final ImageView imgNavForward = (ImageView) findViewById(R.id.btn_forward_morning_report);
		imgNavBack.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				//Play click animation
				imgNavBack.startAnimation(((MainApplicatoin)getApplicationContext()).getNormalClickAnim());
				mWebView_linkbox.goBack();
			}
		});
		
		imgNavForward.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				//Play click animation
				imgNavForward.startAnimation(((MainApplicatoin)getApplicationContext()).getNormalClickAnim());
				mWebView_linkbox.goForward();
			}
		});
	}
}
