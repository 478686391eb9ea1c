/*
 * Sets up a WebView screen. onCreate looks up the WebView, a loading spinner and a refresh button,
 * enables JavaScript, a transparent background and wide-viewport scaling, and then loads mUrl. A
 * WebViewClient shows the spinner while a page loads and keeps followed links inside the same
 * WebView. setUrl normalizes the address and must run before this onCreate, because mUrl is loaded
 * there.
 */
package com.dorvinor.newspaper.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dorvinor.newspaper.MainApplicatoin;
import com.dorvinor.newspaper.R;

public abstract class BaseWebActivity extends FragmentActivity {
	protected String mUrl = null;
	protected WebView mWebView_linkbox = null;
	public static final String HTTP_HEAD = "http://";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These lookups need a content view containing these ids to be set before this onCreate
		// runs.
		final ImageView btn_refresh_website = (ImageView) findViewById(R.id.btn_refresh_website);
		mWebView_linkbox = (WebView) findViewById(R.id.wv_linkbox);
		final ProgressBar progbar_loading = (ProgressBar) findViewById(R.id.progbar_linkbox_loading);
		mWebView_linkbox.getSettings().setJavaScriptEnabled(true);
		mWebView_linkbox.setBackgroundColor(Color.TRANSPARENT);
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB){
			// On API levels above 11, rendering switches to a software layer.
			mWebView_linkbox.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		//For scaling web content
		mWebView_linkbox.getSettings().setUseWideViewPort(true);
		
		// Starts the page zoomed out so its full width fits the view.
		mWebView_linkbox.getSettings().setLoadWithOverviewMode(true);
		
		mWebView_linkbox.setWebViewClient(new WebViewClient(){

			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progbar_loading.setVisibility(View.VISIBLE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link here and returning true keeps navigation in this WebView
				// instead of passing the URL to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progbar_loading.setVisibility(View.INVISIBLE);
			}
			
		});
		mWebView_linkbox.loadUrl(mUrl);
		btn_refresh_website.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				//Play click animation
				btn_refresh_website.startAnimation(((MainApplicatoin)getApplicationContext()).getNormalClickAnim());
				mWebView_linkbox.reload();
			}
		});
	}
	
	protected void setUrl(String url){
		if(!url.startsWith(HTTP_HEAD) && !url.startsWith("https://")){
			mUrl = HTTP_HEAD + url;
		}else{
			mUrl = url;
		}
	}
}
