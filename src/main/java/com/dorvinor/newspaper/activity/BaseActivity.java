package com.dorvinor.newspaper.activity;

import android.support.v4.app.FragmentActivity;

import com.dorvinor.newspaper.CONFIG;

/**
 * Base of the tab screens, the newsstand and the reader. Subclasses assign TAG. Window focus is
 * reported to CONFIG as the foreground state, as BaseSplashActivity does, so the download service
 * shows its dialogs only while the app is in front.
 */
public class BaseActivity extends FragmentActivity {

	protected String TAG = "BaseActivity";

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		CONFIG.setIsAppFore(hasFocus);
	}
}
