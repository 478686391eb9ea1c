package com.dorvinor.newspaper.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.MainApplicatoin;
import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.model.NewsFeedObj;
import com.dorvinor.newspaper.service.DownloadService;
import com.dorvinor.newspaper.util.FileManager;
import com.dorvinor.newspaper.util.LOG;
import com.dorvinor.newspaper.view.TrialNewsFeedView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Tab 1 while nobody is signed in: e-mail and password sent to the bound DownloadService's login,
 * and one TrialNewsFeedView showing the latest issue, which the trial may download and read. The
 * trial view is filled when the service connects and again on each refresh broadcast.
 */
public class LoginActivity extends BaseChildActivity {

	private EditText mET_Email = null;
	private EditText mET_Pwd = null;
	private TrialNewsFeedView mTrialNewsFeedView = null;

	private DownloadService mService = null;

	private BroadcastReceiver mListener = null;
	private boolean mRegisteredListener = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TAG = "LoginActivity";

		// Read by BaseChildActivity.onCreate; activity_login holds tv_title.
		Intent i = getIntent();
		i.putExtra(LAYOUT_RES_ID, R.layout.activity_login);
		i.putExtra(ACTIVITY_TITLE, getString(R.string.title_name_newsstand));

		super.onCreate(savedInstanceState);

		// Bound through the application context, so onDestroy unbinds through it too.
		Intent serIntent = new Intent(getString(R.string.action_download_service));
		getApplicationContext().bindService(serIntent, mConnection, Context.BIND_AUTO_CREATE);

		mListener = new LoginListener();

		mET_Email = (EditText) findViewById(R.id.et_emial);
		mET_Pwd = (EditText) findViewById(R.id.et_pwd);
		mTrialNewsFeedView = (TrialNewsFeedView) findViewById(R.id.nfv_1);

		final View btn_signin = findViewById(R.id.btn_signin);
		btn_signin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//Play click animation
				btn_signin.startAnimation(((MainApplicatoin) getApplicationContext()).getNormalClickAnim());
				signIn();
			}
		});
	}

	/**
	 * Sends what was typed, empty or not: the server answers a wrong sign-in with the error that
	 * the service shows in its warning dialog.
	 */
	private void signIn() {
		if (mService == null) {
			LOG.d(TAG, "signIn: download service not bound yet");
			return;
		}
		String email = mET_Email.getText().toString().trim();
		String password = mET_Pwd.getText().toString();
		LOG.d(TAG, "signIn: %s", email);

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mET_Pwd.getWindowToken(), 0);

		mService.requestLogin(email, password, CONFIG.getDeviceId(this), this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mService != null) {
			mService.closeFloatView();
		}

		if (!mRegisteredListener) {
			registerReceiver(mListener, new IntentFilter(getString(R.string.action_refresh_newsfeed)));
			mRegisteredListener = true;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mRegisteredListener) {
			unregisterReceiver(mListener);
			mRegisteredListener = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getApplicationContext().unbindService(mConnection);
	}

	public DownloadService getService() {
		return mService;
	}

	/**
	 * Binds the trial view to the newest issue of the service's list (sorted by date on a copy, so
	 * the service's own order stays) and shows its cover, cached or downloaded.
	 */
	private void refreshTrialNewsFeedViewUI() {
		if (mService == null) {
			return;
		}

		List<NewsFeedObj> objList = new ArrayList<NewsFeedObj>(mService.getNewsFeedObjList());
		if (objList.size() == 0) {
			return;
		}
		NewsFeedObj.sortObjListByDate(objList);
		NewsFeedObj latestObj = objList.get(0);
		LOG.d(TAG, "refreshTrialNewsFeedViewUI: latest issue %s", latestObj.getId());

		// As in NewsFeedActivity, the view becomes the only observer.
		latestObj.deleteObservers();
		latestObj.addObserver(mTrialNewsFeedView);
		mTrialNewsFeedView.setObjId(latestObj.getId());

		Bitmap thumbnailBm = latestObj.getThumbnail();
		if (thumbnailBm == null) {
			File imgFile = FileManager.getImgCache(latestObj.getId());
			if (imgFile != null) {
				thumbnailBm = BitmapFactory.decodeFile(imgFile.getPath());
			}
		}

		if (thumbnailBm != null) {
			setNewsFeedObjBitmapAndUpdate(thumbnailBm, latestObj);
		} else {
			new DownloadImageTask(latestObj).execute(latestObj.getItemThumbPath());
		}
	}

	/**
	 * An issue still notAvailable goes through the service, which makes it available; any other
	 * state only tells its observers.
	 */
	private void setNewsFeedObjBitmapAndUpdate(Bitmap bm, NewsFeedObj newsFeedObj) {
		newsFeedObj.setThumbnail(bm);
		if (newsFeedObj.getNewsFeedState() == NewsFeedObj.NewsFeedState.notAvailable && mService != null) {
			mService.requestChange(newsFeedObj, DownloadService.RequestEvent.notify);
		} else {
			newsFeedObj.stateChanged();
		}
	}

	ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
			mService = binder.getService();
			refreshTrialNewsFeedViewUI();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mService = null;
		}
	};

	/**
	 * Loads a cover off the UI thread; null when it cannot be read.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

		private NewsFeedObj mNewsFeedObj;

		public DownloadImageTask(NewsFeedObj newsFeedObj) {
			mNewsFeedObj = newsFeedObj;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			Bitmap bm = null;
			try {
				InputStream in = new URL(urls[0]).openStream();
				try {
					bm = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				LOG.e(TAG, "cover %s not loaded: %s", urls[0], e);
			}
			return bm;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			setNewsFeedObjBitmapAndUpdate(result, mNewsFeedObj);
			FileManager.saveImgCache(mNewsFeedObj.getId(), result);
		}
	}

	protected class LoginListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A false is_refresh_error (set after an error dialog) skips the refresh, as in
			// NewsFeedActivity.
			if (intent.getAction().compareTo(getString(R.string.action_refresh_newsfeed)) == 0
					&& intent.getBooleanExtra("is_refresh_error", true)) {
				refreshTrialNewsFeedViewUI();
			}
		}
	}
}
