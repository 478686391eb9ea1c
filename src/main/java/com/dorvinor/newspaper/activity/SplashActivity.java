/*
 * Splash screen that binds to the download service and moves on to the home screen if the service
 * already holds a news feed whose first item has an id. Whether or not it moves on, each
 * connection then starts the service's automatic download. The binding is made in onCreate and
 * released in onDestroy. The switch action string is handed to the base class.
 */
package com.dorvinor.newspaper.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.service.DownloadService;

public class SplashActivity extends BaseSplashActivity {

	ServiceConnection mConnection = null;
	DownloadService mService = null;
	/**
	 * True from onServiceConnected until onServiceDisconnected.
	 */
	boolean mBound = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = "SplashActivity";
		mConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				// Bound to DownloadService, cast the IBinder and get the
				// service instance
				DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
				mService = binder.getService();
				mBound = true;
				// Switches only when the list is non-null and non-empty and its first item has an
				// id; a list whose single item has a null id keeps the splash showing.
				if (mService.getNewsFeedObjList() != null
						&& mService.getNewsFeedObjList().size() > 0
						&& mService.getNewsFeedObjList().get(0).getId() != null) {
					switchToHome();
				}
				if (mService != null) {
					// Runs on every connection, whether or not the switch above happened.
					mService.startAutoDownload();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				mBound = false;
			}

		};
		Intent intent = new Intent(getString(R.string.action_download_service));
		// BIND_AUTO_CREATE creates the service if it is not running; the service is found through
		// the action string from resources.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		mSwitchAction = getString(R.string.action_refresh_newsfeed);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the bindService call in onCreate.
		unbindService(mConnection);
	}

	@Override
	public void switchToHome(Intent intent) {
		// mIsSwitching comes from the base class and stops a second home activity from being
		// started.
		if (!mIsSwitching) {
			super.switchToHome(intent);
			Intent homeIntent = new Intent(
					getString(R.string.action_home_activity));
			startActivity(homeIntent);
		}
	}
}
