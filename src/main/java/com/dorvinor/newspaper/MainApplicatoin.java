/*
 * Runs once at application start to copy resource values and saved user preferences into CONFIG's
 * static fields, so code that reads CONFIG afterwards sees the configured values instead of the
 * declared defaults. It then starts the download service and binds to it. mConnection records the
 * service reference and the bound flag when the binding completes or is lost. The shared click
 * animation is loaded once and handed out through getNormalClickAnim.
 */
package com.dorvinor.newspaper;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.IBinder;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dorvinor.newspaper.service.DownloadService;

import java.util.Calendar;

public class MainApplicatoin extends Application {

	/**
	 * Filled in asynchronously by mConnection, so this is null until onServiceConnected runs and
	 * becomes null again after a disconnect.
	 */
	private DownloadService mService = null;
	private boolean mBound = false;
	private Intent mServiceIntent = null;
	private Animation normal_click_anim = null;
	private boolean mHomeNeedRestart = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// The preferences file is named after the package. The keys read from it are CONFIG's
		// SHOWHIGHLIGHT and PREF_FIELD_ARTICLE_* constants.
		SharedPreferences sharedPrefs = getSharedPreferences(getPackageName(),
				Context.MODE_PRIVATE);
		Resources res = getResources();
		CONFIG.TRAIL_EMAIL_ADDR = getString(R.string.trail_email_addr);
		CONFIG.FEEDBACK_EMAIL_ADDR = getString(R.string.feedback_emial_addr);
		CONFIG.WEBARTICLEURL = getString(R.string.web_article_url);
		CONFIG.MAIN_FOLDER = getString(R.string.main_folder);
		CONFIG.HOME_ACTION = getString(R.string.action_home_activity);
		CONFIG.BASE_URL = getString(R.string.base_url);

		CONFIG.URL_MAP = res.getStringArray(R.array.url_map);
		CONFIG.NEED_AUTHENTICATION = res.getBoolean(R.bool.need_authentication);
		CONFIG.SHOW_ARTICLE_BOX = res.getBoolean(R.bool.show_article_box);
		// As in SettingsActivity, the stored highlight choice counts only where its switch is shown.
		if (res.getBoolean(R.bool.show_highlight_switch)) {
			CONFIG.SHOW_ARTICLE_BOX = sharedPrefs.getBoolean(CONFIG.SHOWHIGHLIGHT, CONFIG.SHOW_ARTICLE_BOX);
		}
		CONFIG.SIZE_RATIO_REAL_TO_DB = Float.parseFloat(res
				.getString(R.string.size_ratio_real_to_db));
		CONFIG.APPVER = res.getString(R.string.app_version);
		CONFIG.COPYRIGHT_STR = String.format(
				res.getString(R.string.text_copyright), Calendar.getInstance()
						.get(Calendar.YEAR));
		CONFIG.IS_TWITTER_AVAILABLE = res
				.getBoolean(R.bool.is_twitter_available);
		CONFIG.IS_FACEBOOK_AVAILABLE = res
				.getBoolean(R.bool.is_facebook_avaiable);
		CONFIG.IS_SEARCH_AVAILABLE = res.getBoolean(R.bool.is_search_avaiable);
		CONFIG.IS_SECTION_AVAILABLE = res
				.getBoolean(R.bool.is_section_avaiable);
		// Each read falls back to CONFIG's declared value, so without a saved choice the sizes
		// stay 32, 22 and 3.0.
		CONFIG.articleTitleSize = sharedPrefs.getFloat(CONFIG.PREF_FIELD_ARTICLE_TITLE_SIZE,
				CONFIG.articleTitleSize);
		CONFIG.articleContentSize = sharedPrefs.getFloat(
				CONFIG.PREF_FIELD_ARTICLE_CONTENT_SIZE, CONFIG.articleContentSize);
		CONFIG.articleZoomScale = sharedPrefs.getFloat(
				CONFIG.PREF_FIELD_ARTICLE_ZOOM_SCALE, CONFIG.articleZoomScale);
		CONFIG.ZOOM_WITH_RECT_FACTOR = Float.parseFloat(getString(R.string.zoom_with_rect_factor));
		CONFIG.FLOAT_VIEW_FLAG = res.getInteger(R.integer.flag_for_float_view);
		
		mServiceIntent = new Intent(getString(R.string.action_download_service));
		// Starting the service before binding makes it a started service, so it keeps running even
		// after this binding ends.
		startService(mServiceIntent);
		bindService(mServiceIntent, mConnection, BIND_AUTO_CREATE);
		normal_click_anim = AnimationUtils.loadAnimation(this,
				R.animator.normal_click_anim);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		unbindService(mConnection);
	}

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast expects the service to return its LocalBinder, which only works when the
			// service runs in this same process.
			DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBound = false;
			mService = null;
		}
	};

	public Animation getNormalClickAnim() {
		return normal_click_anim;
	}
}
