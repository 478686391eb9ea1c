/*
 * Full-screen WebView that loads the video page whose address arrives in the video_url extra, with
 * JavaScript and plugins enabled.
 */
package com.dorvinor.newspaper.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dorvinor.newspaper.R;

public class VideoWebActivity extends FragmentActivity {

	public final static String HTTP_HEAD = "http://";
	/**
	 * Intent extra key for the page address.
	 */
	public final static String VIDEO_URL = "video_url";

	protected WebView mWebView = null;
	protected String mUrl = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		// The URL is normalised before the WebView loads it.
		setUrl(getIntent().getStringExtra(VIDEO_URL));
		mWebView = (WebView) findViewById(R.id.wv_video);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWebView.loadUrl(mUrl);
		mWebView.setWebChromeClient(new WebChromeClient());
	}

	protected void setUrl(String url) {
		if (!url.startsWith(HTTP_HEAD) && !url.startsWith("https://")) {
			mUrl = HTTP_HEAD + url;
		} else {
			mUrl = url;
		}
	}
}
