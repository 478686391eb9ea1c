/*
 * Base home screen for a tabbed layout. onCreate binds to the download service, loads the layout
 * named by an intent extra, and sizes fonts from the screen and ratios kept in string resources.
 * It then calls addTabs, which subclasses use to fill mTabInfoList and the TabHost, and links the
 * RadioGroup so that checking a button switches to the tab with the matching tag and swaps every
 * button's icon. A broadcast of the restart action finishes the activity, and onDestroy then
 * launches home again. Static fields expose the current instance, the orientation and the button
 * font size to other classes.
 */
package com.dorvinor.newspaper.activity;

import android.app.ActivityManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Display;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.flurry.android.FlurryAgent;
import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.service.DownloadService;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends TabActivity implements RadioGroup.OnCheckedChangeListener {

	private static final String TAG = "HomeActivity";
	/**
	 * Tab tags for subclasses; onCheckedChanged finds a tab again by the name stored in its
	 * TabInfo.
	 */
	protected static final String TAB_1_NAME = "1";
	protected static final String TAB_2_NAME = "2";
	protected static final String TAB_3_NAME = "3";
	protected static final String TAB_4_NAME = "4";
	protected static final String TAB_5_NAME = "5";
	protected static final String TAB_6_NAME = "6";
	protected static final String TAB_7_NAME = "7";
	protected static final String TAB_8_NAME = "8";
	protected static final String TAB_9_NAME = "9";

	private static final long REFRESH_TIMER_INTERVAL = 500;
	private static final long REFRESH_TIMER_LENGTH = 1500;
	/**
	 * Intent extra key holding the layout resource id for setContentView; when it is absent,
	 * activity_home is used.
	 */
	protected static final String LAYOUT_RES_ID = "layout_res_id";

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at the instance being
	 * destroyed, so a newer instance keeps its reference.
	 */
	protected static HomeActivity mInstance = null;
	/**
	 * Static, so every onCreate overwrites it and getButtonFontSize returns the value from the
	 * last instance created.
	 */
	private static int BUTTONFONTSIZE = 12;
	private static int mOrientation;
	private static final String OLD_ORIENTATION = "old_orientation";

	/**
	 * Filled from string resources in onCreate and 0 until then.
	 */
	private static float FONT_GENERAL_RATIO = 0.0f;
	private static float FONT_BUTTON_TABLET_RATIO = 0.0f;
	private static float FONT_BUTTON_PHONE_RATIO = 0.0f;

	protected DownloadService mService = null;
	protected TabHost mTabHost;
	protected ServiceConnection mConnection;
	protected boolean mBound;

	protected List<TabInfo> mTabInfoList = null;
	private RadioGroup mMainTab;

	private int mGeneralFontSize = 0;
	/**
	 * Set by restartHome so that onDestroy starts the home activity again after finish().
	 */
	private boolean mNeedRestart = false;
	private String mSwitchAction = null;
	/**
	 * Keeps registerReceiver and unregisterReceiver paired: onResume registers only once, and
	 * onDestroy unregisters only if registered.
	 */
	private boolean mRegisteredListener = false;
	private BroadcastReceiver mListener = null;

	public static HomeActivity getInstance() {
		return mInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, which runs later in this
		// method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mInstance = this;
		// Created before addTabs runs, because subclasses add their tabs to this list.
		mTabInfoList = new ArrayList<TabInfo>();
		super.onCreate(savedInstanceState);
		// The same action string filters the receiver in onResume and is checked again in
		// HomeListener.onReceive.
		mSwitchAction = this.getString(R.string.action_restart_home);
		mListener = new HomeListener();
		// Start download service and sync library in background
		mConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				// We've bound to DownloadService, cast the IBinder and get
				// DownloadService instance
				DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
				mService = binder.getService();
				mBound = true;
				// onResume calls startAutoDownload only when mService is already set, so the first
				// download after binding starts here.
				mService.startAutoDownload();
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				mBound = false;
			}
		};
		Intent intent = new Intent(this.getString(R.string.action_download_service));
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		// A subclass can put its own layout id under LAYOUT_RES_ID before this runs.
		int layout_id = getIntent().getIntExtra(LAYOUT_RES_ID, R.layout.activity_home);
		setContentView(layout_id);

		Resources ressources = getResources();
		mOrientation = ressources.getConfiguration().orientation;
		Display display = getWindowManager().getDefaultDisplay();
		int screen_width = display.getWidth();
		int screen_height = display.getHeight();
		// Float.valueOf throws NumberFormatException if a resource string is not a number.
		FONT_GENERAL_RATIO = Float.valueOf(getString(R.string.font_general_ratio));
		FONT_BUTTON_TABLET_RATIO = Float.valueOf(getString(R.string.font_button_tablet_ratio));
		FONT_BUTTON_PHONE_RATIO = Float.valueOf(getString(R.string.font_button_phone_ratio));

		// Portrait measures from the width and landscape from the height, so on a typical screen
		// both use the shorter side. Example: a width of 720 and a ratio of 0.03 give a font size
		// of 21.
		if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
			mGeneralFontSize = (int) (screen_width * FONT_GENERAL_RATIO);
			if (CONFIG.isTablet(this) == true) {
				BUTTONFONTSIZE = (int) (screen_width * FONT_BUTTON_TABLET_RATIO);
			} else {
				BUTTONFONTSIZE = (int) (screen_width * FONT_BUTTON_PHONE_RATIO);
			}
		} else {

			mGeneralFontSize = (int) (screen_height * FONT_GENERAL_RATIO);
			if (CONFIG.isTablet(this) == true) {
				BUTTONFONTSIZE = (int) (screen_height * FONT_BUTTON_TABLET_RATIO);
			} else {
				BUTTONFONTSIZE = (int) (screen_height * FONT_BUTTON_PHONE_RATIO);
			}
		}

		// Android tab set up
		mTabHost = getTabHost();
		// Subclasses must add at least one TabInfo here; with an empty list, get(0) below throws
		// IndexOutOfBoundsException.
		addTabs();

		mTabHost.setCurrentTab(0);

		mMainTab = (RadioGroup) findViewById(R.id.main_tab);
		mMainTab.setOnCheckedChangeListener(this);

		TabInfo firstTabInfo = mTabInfoList.get(0);
		// The listener is already attached, so this check also runs onCheckedChanged, which
		// selects the tab and sets the icons.
		mMainTab.check(firstTabInfo.getRadioButtonId());
		((RadioButton) findViewById(firstTabInfo.getRadioButtonId())).setCompoundDrawablesWithIntrinsicBounds(0, firstTabInfo.getSelectedDrawable(), 0, 0);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Starts the analytics session; onStop ends it.
		FlurryAgent.onStartSession(this, getString(R.string.flurry_app_key));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(OLD_ORIENTATION, mOrientation);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Saves the service's download state before unbinding.
		if (mService != null) {
			mService.saveDownloadInfo();
		}
		if (mRegisteredListener == true) {
			this.unregisterReceiver(mListener);
			mRegisteredListener = false;
		}
		this.unbindService(mConnection);
		synchronized (this) {
			if (mInstance == this) {
				mInstance = null;
			}
		}
		// Relaunches home with SINGLE_TOP after a restart broadcast.
		if (mNeedRestart == true) {
			Intent intent = new Intent(CONFIG.HOME_ACTION);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		if (mService != null) {
			ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
			// Looks at the top activity of the front task. The float view stays open only when
			// that activity is MainPDFActivity.
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			if (MainPDFActivity.class.getName().compareTo(taskInfo.get(0).topActivity.getClassName()) != 0) {
				mService.closeFloatView();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mRegisteredListener == false) {
			// The receiver is not unregistered on pause, so it keeps receiving restart broadcasts
			// in the background until onDestroy.
			this.registerReceiver(mListener, new IntentFilter(mSwitchAction));
			mRegisteredListener = true;
		}
		// Try to sync newsfeed info in this activity then the subclass can just read it later.
		if (mService != null) {
			mService.startAutoDownload();
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// findViewById returns null if a TabInfo names a button that is not in the layout; the
		// resulting NullPointerException is only printed.
		try {
			// Uncheck all radioButtons first and check which tab it is
			for (TabInfo tabInfo : mTabInfoList) {
				if (checkedId == tabInfo.getRadioButtonId()) {
					mTabHost.setCurrentTabByTag(tabInfo.getTabName());
					((RadioButton) findViewById(tabInfo.getRadioButtonId())).setCompoundDrawablesWithIntrinsicBounds(0, tabInfo.getSelectedDrawable(), 0, 0);
				} else {
					((RadioButton) findViewById(tabInfo.getRadioButtonId())).setCompoundDrawablesWithIntrinsicBounds(0,
							tabInfo.getUnSelectedDrawable(), 0, 0);
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}

	public DownloadService getService() {
		return this.mService;
	}

	/**
	 * This method is implemented by different activities
	 */
	protected void addTabs() {

	}

	public static int getOrientation() {
		return mOrientation;
	}

	/**
	 * Describes one tab: the tag used by the TabHost, the radio button id, the two icon drawables
	 * and an activity class.
	 */
	protected class TabInfo {
		public Class getActivityClass() {
			return mActivityClass;
		}

		public void setActivityClass(Class mActivityClass) {
			this.mActivityClass = mActivityClass;
		}

		public String getTabName() {
			return mTabName;
		}

		public void setTabName(String mTabName) {
			this.mTabName = mTabName;
		}

		public int getRadioButtonId() {
			return mRadioButtonId;
		}

		public void setRadioButtonId(int mRadioButtonId) {
			this.mRadioButtonId = mRadioButtonId;
		}

		public int getSelectedDrawable() {
			return mSelectedDrawable;
		}

		public void setSelectedDrawable(int mSelectedDrawable) {
			this.mSelectedDrawable = mSelectedDrawable;
		}

		public int getUnSelectedDrawable() {
			return mUnSelectedDrawable;
		}

		public void setUnSelectedDrawable(int mUnSelectedDrawable) {
			this.mUnSelectedDrawable = mUnSelectedDrawable;
		}

		private String mTabName;
		private int mRadioButtonId = 0;
		private int mSelectedDrawable = 0;
		private int mUnSelectedDrawable = 0;
		private Class mActivityClass = null;

		public TabInfo(String tabName, int radioButtonId, int selectedDrawable, int unSelectedDrawable, Class activityClass) {
			this.mTabName = tabName;
			this.mRadioButtonId = radioButtonId;
			this.mSelectedDrawable = selectedDrawable;
			this.mUnSelectedDrawable = unSelectedDrawable;
			this.mActivityClass = activityClass;

		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	protected class HomeListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().compareTo(mSwitchAction) == 0) {
				restartHome();
			}
		}

	}

	/**
	 * Sets the restart flag before finishing so that onDestroy, which runs after finish, launches
	 * home again.
	 */
	public void restartHome() {
		mNeedRestart = true;
		finish();
	}

	public int getGeneralFontSize() {
		return mGeneralFontSize;
	}

	public static int getButtonFontSize() {
		return BUTTONFONTSIZE;
	}

}
