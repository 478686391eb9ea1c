/*
 * Shows the settings screen, which reads and writes the app's private SharedPreferences file named
 * after the package and controls a bound DownloadService. onCreate binds the service, fills the
 * labels and toggles from stored values and attaches listeners. Each toggle listener flips its
 * stored boolean, and the auto-download toggle also starts or stops auto-download in the service.
 * Logout resets the account keys, launches WaitActivity and finishes this screen. The auto-delete
 * button opens a popup list, and the index of the chosen entry is stored as an int.
 */
package com.dorvinor.newspaper.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.MainApplicatoin;
import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.service.DownloadService;

public class SettingsActivity extends BaseChildActivity {

	private ToggleButton mAutoDownloadSwtich = null;
	private ToggleButton mWifiOnlySwitch = null;
	private ToggleButton mShowHighlightSwitch = null;
	private ImageButton mBtn_Logout = null;
	
	//add auto delete
	private Button mBtn_Auto_Delete = null;
	
	/**
	 * Passed to WaitActivity as the long extra "time_to_last" on logout.
	 */
	private static final long TIME_TO_WAIT = 2000;
	private HomeActivity mHomeActivity = null;

	/** 0.333 = 2 / 6 */
	private static final float LIST_SECTION_WIDTH_RATIO = 0.333f;

	/**
	 * Stays null until onServiceConnected runs, and each use checks for null first.
	 */
	private DownloadService mService = null;
	private boolean mBound = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TAG = "SettingsActivity";

		Intent i = getIntent();
		i.putExtra("layout_res_id", R.layout.activity_settings);
		i.putExtra("activity_title", getString(R.string.title_name_settings));
		
		super.onCreate(savedInstanceState);
		
	    Intent serIntent = new Intent(getString(R.string.action_download_service));
	    // Binds through the application context, which is the same context onDestroy uses to
	    // unbind.
	    getApplicationContext().bindService(serIntent, mConnection, Context.BIND_AUTO_CREATE);
		
		mAutoDownloadSwtich = (ToggleButton)findViewById(R.id.swt_auto_download);
		mWifiOnlySwitch = (ToggleButton)findViewById(R.id.swt_wifi_only);
		mShowHighlightSwitch = (ToggleButton)findViewById(R.id.swt_highlight);
		mBtn_Logout = (ImageButton) findViewById(R.id.btn_logout);
		
		//add auto delete
		mBtn_Auto_Delete=(Button) findViewById(R.id.btn_auto_delete_time);
		
		TextView tv_login_name = (TextView) findViewById(R.id.tv_settings_login_name);
		TextView tv_subscription_name = (TextView) findViewById(R.id.tv_settings_subscription_name);
		
		
		mBtn_Logout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the login keys and resets the email to CONFIG.TRAIL_EMAIL_ADDR. commit
				// writes synchronously, so the values are stored before WaitActivity is started.
				SharedPreferences preferences = SettingsActivity.this.getSharedPreferences(SettingsActivity.this.getPackageName(), Context.MODE_PRIVATE);
				
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("authenticated", false);
				editor.putString("displayname", "");
				editor.putString("subscriptionname", "");
				editor.putString("changepassword", "");
				editor.putString("accessToDb", "");
				editor.putString("email", CONFIG.TRAIL_EMAIL_ADDR);
				editor.commit();
				
				Intent i = new Intent(mInstance, WaitActivity.class);
				i.putExtra("time_to_last", TIME_TO_WAIT);
				i.putExtra("switch_to_home", true);
				mInstance.startActivity(i);
				
				// If the service is not yet bound, the service calls are skipped, but the
				// preferences have already been cleared.
				if(mService != null){
					mService.logout();
					mService.cancelAllDownloading();
				}
				
				finish();
				
			}
			
		});
		
		
		addListenrForAutoDelete();

		
		SharedPreferences preferences = 
				getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		
		// read preference data where key 'displayname' and default value is ""
		String login_name = preferences.getString("displayname", "");
		String subscription_name = preferences.getString("subscriptionname", "");
		// Defaults: wifi-only comes from a resource boolean, auto-download is false, and highlight
		// takes the current CONFIG.SHOW_ARTICLE_BOX value.
		boolean isWifiOnly = preferences.getBoolean("iswifionly", getResources().getBoolean(R.bool.default_wifi_only_value));
		boolean isAutoDownload = preferences.getBoolean("isautodownload", false);
		boolean showHighlight = preferences.getBoolean("showhighlight", CONFIG.SHOW_ARTICLE_BOX);
		
		LinearLayout highlightLayout = (LinearLayout) findViewById(R.id.highlightLayout);
		// The stored highlight value overrides CONFIG.SHOW_ARTICLE_BOX only when the switch is
		// shown. Otherwise CONFIG keeps its current value.
		if (getResources().getBoolean(R.bool.show_highlight_switch)) {
			highlightLayout.setVisibility(LinearLayout.VISIBLE);
			CONFIG.SHOW_ARTICLE_BOX = showHighlight;
		} else {
			highlightLayout.setVisibility(LinearLayout.GONE);
		}
		
		tv_login_name.setText(login_name);
		tv_subscription_name.setText(subscription_name);
		mWifiOnlySwitch.setChecked(isWifiOnly);
		mAutoDownloadSwtich.setChecked(isAutoDownload);
		mShowHighlightSwitch.setChecked(showHighlight);

		
		// Each toggle listener re-reads the stored value and writes its negation instead of
		// reading the toggle's checked state. For example, a stored false becomes true, and
		// CONFIG.SHOW_ARTICLE_BOX is set to true.
		mShowHighlightSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean theshowHighlight = preferences.getBoolean("showhighlight", showHighlight);
				
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("showhighlight", !theshowHighlight);
				editor.commit();
				
				CONFIG.SHOW_ARTICLE_BOX = !theshowHighlight;
			}
			
		});
		
		mWifiOnlySwitch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean isWifiOnly = preferences.getBoolean("iswifionly", getResources().getBoolean(R.bool.default_wifi_only_value));
				
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("iswifionly", !isWifiOnly);
				editor.commit();
			}
			
		});
		
		mAutoDownloadSwtich.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean isAutoDownload = preferences.getBoolean("isautodownload", false);
				
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("isautodownload", !isAutoDownload);
				editor.commit();
				
				// isAutoDownload holds the value from before the click. False means the switch was
				// just turned on, so auto-download starts; true means it was turned off. The
				// preference is written even when the service is unbound.
				if (mService != null) {
					if (!isAutoDownload) {
						mService.startAutoDownload();
					} else {
						mService.stopAutoDownload();
					}
				}
			}
			
		});
	}

	//add auto delete
	private void addListenrForAutoDelete() {
		// When the layout has no auto-delete button, none of the popup setup happens.
		if (mBtn_Auto_Delete != null) {
			
			final SharedPreferences preferences = 
					getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
			// The stored int is used as an index into auto_delete_text_map, so it must be a valid
			// index for that array. Its default comes from a resource integer.
			int type_auto_del = preferences.getInt("auto_delete_time_type", getResources().getInteger(R.integer.default_auto_download_wifi_only_choice));
			final String[] array_auto_delete = this.getResources().getStringArray(R.array.auto_delete_text_map);
			mBtn_Auto_Delete.setText(array_auto_delete[type_auto_del]);

			
			ArrayAdapter<String> adapter_auto_delete = new ArrayAdapter<String>(this, R.layout.list_item_auto_delete, array_auto_delete);

			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final View view_auto_delete = inflater.inflate(R.layout.list_auto_delete, null);

			final ListView listView_auto_delete = (ListView) view_auto_delete.findViewById(R.id.listview_auto_delete);
			listView_auto_delete.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView_auto_delete.setSelector(android.R.drawable.screen_background_light_transparent);
			listView_auto_delete.setAdapter(adapter_auto_delete);
			
			
			// Passing height 0 makes generateListWindow use WRAP_CONTENT for the height.
			final PopupWindow outlineWindow = generateListWindow(view_auto_delete, 
					(int) (getWindow().getWindowManager().getDefaultDisplay().getWidth() * LIST_SECTION_WIDTH_RATIO), 0);

			
			mBtn_Auto_Delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					mBtn_Auto_Delete.startAnimation(((MainApplicatoin)SettingsActivity.this.getApplicationContext()).getNormalClickAnim());

					outlineWindow.showAsDropDown(v, 0, 0);
					outlineWindow.update();
				
					// The item listener is attached again each time the popup opens, replacing the
					// previous one. The list position is stored directly; for example, picking the
					// third entry stores 2.
					listView_auto_delete.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,	final int position, long arg3) {
							arg1.startAnimation(((MainApplicatoin)SettingsActivity.this.getApplicationContext()).getNormalClickAnim());

							outlineWindow.dismiss();
							mBtn_Auto_Delete.setText(array_auto_delete[position]);
							
							// write preference data where key 'auto_delete_time_type'
							SharedPreferences.Editor editor = preferences.edit();
							editor.putInt("auto_delete_time_type", position);
							editor.commit();	
						}
					});
				}
				
			});
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	    if (mService != null) {
	    	mService.closeFloatView();
	    }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(mHomeActivity != null) {
			mHomeActivity = null;
		}
		
	    // Unbind from the service
	    getApplicationContext().unbindService(mConnection);
	    mBound = false;
	}

	/**
	 * A width or height of 0 means WRAP_CONTENT. The window is focusable and outside-touchable,
	 * and a background drawable is set, which PopupWindow needs on older platforms before outside
	 * touches and the back key dismiss it.
	 */
	private PopupWindow generateListWindow(View listView, int width, int height) {

		PopupWindow outlineWindow = new PopupWindow(listView);
		outlineWindow.setTouchable(true);
		outlineWindow.setContentView(listView);
		outlineWindow.setFocusable(true);
		outlineWindow.setOutsideTouchable(true);
		outlineWindow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.border));

		if (width != 0) {
			outlineWindow.setWidth(width);
		} else {
			outlineWindow.setWidth(LayoutParams.WRAP_CONTENT);
		}

		if (height != 0) {
			outlineWindow.setHeight(height);
		} else {
			outlineWindow.setHeight(LayoutParams.WRAP_CONTENT);
		}

		return outlineWindow;
	}

	/**
	 * Holds the bound service only between connect and disconnect. Unlike the feed screen, nothing
	 * is refreshed on connect.
	 */
	ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, 
				IBinder service) {
			// Bound to DownloadService, cast the IBinder and get the service instance
			DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
			mService = null;
		}
	};
}
