/*
 * Waiting screen built on the base splash activity; it listens for the switch-from-wait action and
 * opens the home screen only when the switching intent asks for it.
 */
package com.dorvinor.newspaper.activity;

import android.content.Intent;
import android.os.Bundle;

import com.dorvinor.newspaper.R;

public class WaitActivity extends BaseSplashActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TAG = "WaitActivity";
		mSwitchAction = getString(R.string.action_switch_from_wait);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public void switchToHome(Intent intent) {
		if (!mIsSwitching) {
			super.switchToHome(intent);
			// Without a true switch_to_home extra, the base switch still runs, but no home
			// activity is started.
			if (intent.getBooleanExtra("switch_to_home", false)) {
				Intent homeIntent = new Intent(
						getString(R.string.action_home_activity));
				startActivity(homeIntent);
			}
		}
	}

}
