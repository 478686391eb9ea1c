/*
 * Shows a splash screen with a progress wheel and closes it when a countdown ends or when a
 * broadcast with the action in mSwitchAction arrives. onCreate reads an optional wait time from
 * the intent. onResume registers the receiver once and starts a timer that advances the wheel on
 * each tick. Both paths end in switchToHome, where mIsSwitching lets only the first caller finish
 * the activity, and onDestroy unregisters the receiver.
 */
package com.dorvinor.newspaper.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Window;

import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.view.ProgressWheel;

public abstract class BaseSplashActivity extends Activity {
	
	/**
	 * Total countdown in milliseconds, which the TIME_TO_WAIT extra can override. With the default
	 * of 20000 and the 55 ms tick, the timer gives about 363 ticks, enough to reach the 361-step
	 * wheel limit.
	 */
	private long SPLASH_SHOW_TIME = 20000;
	private static final long SPLASH_INTERVAL = 55;
	/**
	 * mProgress counts wheel increments and stops at this limit, so a longer wait leaves the wheel
	 * full instead of pushing it further.
	 */
	private static final int CIRCLE_UPPER_LIMIT = 361;
	protected String TAG = "BaseSplashActivity";
	
	protected boolean mRegisteredListener = false;
	protected SplashListener mListener;
	
	protected ProgressWheel mProgressWheel = null;
	protected int mProgress = 0;
	protected boolean mIsSwitching = false;
	protected String mSwitchAction = null;
	protected BaseSplashActivity mInstance;
	
	public static final String TIME_TO_WAIT = "time_to_last";
	public static final String SWITCH_TO_HOME = "switch_to_home";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInstance = this;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		SPLASH_SHOW_TIME = getIntent().getLongExtra(TIME_TO_WAIT, SPLASH_SHOW_TIME);
		mListener = new SplashListener();
		
		mProgressWheel = (ProgressWheel)findViewById(R.id.progbar_login);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		//register for the switch-to-home action
		if(!mRegisteredListener){
			// The filter is built from mSwitchAction as it stands at the first resume. The flag
			// stops later resumes from registering the same receiver again.
			registerReceiver(mListener, new IntentFilter(mSwitchAction));
			mRegisteredListener = true;
		}
		
		// A new timer is created and started every time onResume runs.
		CountDownTimer show_splash_timer = new CountDownTimer(SPLASH_SHOW_TIME, SPLASH_INTERVAL) {

			@Override
			public void onTick(long millisUntilFinished) {
				if(mProgress < CIRCLE_UPPER_LIMIT){
					mProgressWheel.incrementProgress();
					mProgress++;
				}
			}

			@Override
			public void onFinish() {
				// switchToHome runs on the UI thread because it updates the wheel view and
				// finishes the activity.
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						//switch to home
						switchToHome();
					}
				});
			}
		};
		show_splash_timer.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mRegisteredListener) //Need to unregister the switch broadcast receiver
		{
			unregisterReceiver(mListener);
			mRegisteredListener = false;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		CONFIG.setIsAppFore(hasFocus);
	}
	
	protected void switchToHome()
	{
		switchToHome(getIntent());
	}
	
	protected void switchToHome(Intent intent)
	{
		if(!mIsSwitching)
		{
			mIsSwitching = true;
			// Fills the wheel to the limit before finishing, so it also looks complete when a
			// broadcast cuts the countdown short.
			mProgressWheel.setProgress(CIRCLE_UPPER_LIMIT);
			finish();
		}	
	}
	
	protected class SplashListener extends BroadcastReceiver{

		@Override
		public void onReceive(Context con, Intent intent) {
			// compareTo returns 0 only for an action string that matches exactly.
			if(intent.getAction().compareTo(mSwitchAction) == 0)
				switchToHome(intent);
		}
	}
}
