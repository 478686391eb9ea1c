/*
 * Shows the newsstand screen. It binds to DownloadService and, once connected, takes the service's
 * issue list and puts issue n into layout slot n. Each issue gets its slot and this activity as
 * observers, and a thumbnail is loaded from memory, then the file cache, then the network. The
 * first issue fills the detail panel, which redraws when update() reports a change to that same
 * issue. Broadcasts received between onResume and onPause trigger the same refresh. The panel's
 * buttons forward click, delete and refresh requests to the service.
 */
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.model.NewsFeedObj;
import com.dorvinor.newspaper.service.DownloadService;
import com.dorvinor.newspaper.util.FileManager;
import com.dorvinor.newspaper.view.NewsStandView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MagazineFeedActivity extends BaseActivity implements Observer {

	private final static String TAG = "MagazineFeedActivity";

	protected DownloadService mService;
	private boolean mBound = false;
	private BroadcastReceiver mListener = null;
	/**
	 * Keeps register and unregister paired, because unregisterReceiver throws
	 * IllegalArgumentException for a receiver that is not registered.
	 */
	private boolean mRegisteredListener = false;

	// Singleton
	protected static MagazineFeedActivity mInstance;

	/**
	 * Returns null before onCreate has run and after onDestroy has cleared it.
	 */
	public static MagazineFeedActivity getInstance() {
		return mInstance;
	}

	/**
	 * Values for mMultiBtnFlag, set by refreshIssueView to match the icon on the multi-function
	 * button. The click handler always sends the same click event and lets the service choose the
	 * action.
	 */
	private final static int MULTI_DOWNLOAD_BTN = 1;
	private final static int MULTI_PAUSE_BTN = 2;
	private final static int MULTI_READ_BTN = 3;

	private TextView mMagazineDateView;
	private TextView mMagazinePagesView;
	private ProgressBar mDownloadProgressBar;
	private TextView mMagazineProgressView;
	private ImageView mMagazineCoverView;
	private ImageButton mDeleteBtn;
	private ImageButton mMultiFuncBtn;

	private int mMultiBtnFlag = MULTI_DOWNLOAD_BTN;

	/**
	 * Slots in layout order; index n shows issue n of the service's list.
	 */
	protected List<NewsStandView> mNewsStandViewList = null;
	/**
	 * Issue shown in the detail panel; update() redraws only for an issue that eqaulsTo this one.
	 */
	protected NewsFeedObj mCurrentNewsFeedObj;

	private View mIssueView;

	/**
	 * The cast in onServiceConnected only succeeds for a service running in this process that
	 * returns its LocalBinder.
	 */
	ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Bound to DownloadService, cast the IBinder and get the
			// service instance
			DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;
			// The issue list lives in the service, so the slots can only be filled once it is
			// connected.
			refreshNewsStandViewUI();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBound = false;
			mService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newsstand);

		// Set before binding so the observer that refreshNewsStandViewUI registers through
		// mInstance is this activity.
		mInstance = this;

		// Bound through the application context, so onDestroy must unbind through that same
		// context.
		Intent serviceIntent = new Intent(
				getString(R.string.action_download_service));

		// Bind service to activity
		getApplicationContext().bindService(serviceIntent, mConnection,
				Context.BIND_AUTO_CREATE);

		// Create listener, registered in onResume
		mListener = new NewsFeedListener();

		// The slot list is built before the connection callback can run, because that callback
		// arrives on the main thread after onCreate returns.
		mNewsStandViewList = new ArrayList<NewsStandView>();
		addViewsToList();
		setupViews();
	}

	/**
	 * Adds the fourteen slots in layout order; changing this order changes which issue each slot
	 * shows.
	 */
	protected void addViewsToList() {
		NewsStandView nfv1 = (NewsStandView) findViewById(R.id.nfv_1);
		NewsStandView nfv2 = (NewsStandView) findViewById(R.id.nfv_2);

		NewsStandView nfv3 = (NewsStandView) findViewById(R.id.nfv_3);
		NewsStandView nfv4 = (NewsStandView) findViewById(R.id.nfv_4);
		NewsStandView nfv5 = (NewsStandView) findViewById(R.id.nfv_5);
		NewsStandView nfv6 = (NewsStandView) findViewById(R.id.nfv_6);
		NewsStandView nfv7 = (NewsStandView) findViewById(R.id.nfv_7);
		NewsStandView nfv8 = (NewsStandView) findViewById(R.id.nfv_8);
		NewsStandView nfv9 = (NewsStandView) findViewById(R.id.nfv_9);
		NewsStandView nfv10 = (NewsStandView) findViewById(R.id.nfv_10);
		NewsStandView nfv11 = (NewsStandView) findViewById(R.id.nfv_11);
		NewsStandView nfv12 = (NewsStandView) findViewById(R.id.nfv_12);
		NewsStandView nfv13 = (NewsStandView) findViewById(R.id.nfv_13);
		NewsStandView nfv14 = (NewsStandView) findViewById(R.id.nfv_14);
		mNewsStandViewList.add(nfv1);
		mNewsStandViewList.add(nfv2);
		mNewsStandViewList.add(nfv3);
		mNewsStandViewList.add(nfv4);
		mNewsStandViewList.add(nfv5);
		mNewsStandViewList.add(nfv6);
		mNewsStandViewList.add(nfv7);
		mNewsStandViewList.add(nfv8);
		mNewsStandViewList.add(nfv9);
		mNewsStandViewList.add(nfv10);
		mNewsStandViewList.add(nfv11);
		mNewsStandViewList.add(nfv12);
		mNewsStandViewList.add(nfv13);
		mNewsStandViewList.add(nfv14);

	}

	private void setupViews() {

		mIssueView = findViewById(R.id.news_stand_issue_view);

		mMagazineDateView = (TextView) findViewById(R.id.magazine_newsstand_date);
		mMagazinePagesView = (TextView) findViewById(R.id.magazine_newsstand_page_num);
		mMagazineProgressView = (TextView) findViewById(R.id.newsstand_download_progress_value);
		mDownloadProgressBar = (ProgressBar) findViewById(R.id.newsstand_download_progress_bar);
		mMagazineCoverView = (ImageView) findViewById(R.id.news_stand_magazine_cover);

		mMultiFuncBtn = (ImageButton) findViewById(R.id.magazine_newsstand_multi_func_btn);
		mMultiFuncBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends only the issue id and a click event; the service decides whether that
				// means download, pause or read.
				if (mCurrentNewsFeedObj != null && mService != null) {
					mService.requestChange(mCurrentNewsFeedObj.getId(),
							DownloadService.RequestEvent.click);
				}

			}
		});
		mDeleteBtn = (ImageButton) findViewById(R.id.magazine_newsstand_delete_btn);
		mDeleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The service is told first, then the edition's files are removed by the issue's
				// file key.
				if (mService != null) {
					mService.requestChange(mCurrentNewsFeedObj,
							DownloadService.RequestEvent.delete);
				}
				if (mCurrentNewsFeedObj != null) {
					FileManager.deleteEdition(mCurrentNewsFeedObj.getFileKey());
				}
			}
		});

		ImageButton refreshBtn = (ImageButton) findViewById(R.id.magazine_list_refresh_btn);
		refreshBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mService != null) {
					// The result of the refresh comes back as a broadcast that NewsFeedListener
					// handles.
					mService.startRefresh();
				}

			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The issues outlive this activity in the service, so they stop notifying it and its slots.
		if (mService != null) {
			// Removes both this activity and every slot from each issue, because
			// refreshNewsStandViewUI registered all of them.
			for (NewsFeedObj obj : mService.getNewsFeedObjList()) {
				obj.deleteObserver(this);
				for (NewsStandView view : mNewsStandViewList) {
					obj.deleteObserver(view);
				}
			}
		}
		// Unbind service from activity
		getApplicationContext().unbindService(mConnection);
		mBound = false;
		mInstance = null;
	}

	@Override
	protected void onStart() {
		super.onStart();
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
	protected void onResume() {
		super.onResume();
		if (mService != null) {
			// Asks the service to close its floating view whenever this screen returns to the
			// foreground.
			mService.closeFloatView();
		}
		if (mRegisteredListener == false) {
			registerReceiver(mListener, new IntentFilter(
					getString(R.string.action_refresh_newsfeed)));
			mRegisteredListener = true;
		}
	}

	/**
	 * Fills the detail panel from one issue and makes it current. For example, a page count of 48
	 * shows "48 Pages". The issue's state then picks which controls are visible and which icon the
	 * multi-function button shows.
	 */
	public void refreshIssueView(NewsFeedObj obj) {
		mCurrentNewsFeedObj = obj;
		mMagazineDateView.setText(obj.getDisplayDate());
		mMagazinePagesView.setText(obj.getPagesCount() + " Pages");

		mMagazineCoverView.setImageBitmap(obj.getThumbnail());

		NewsFeedObj.NewsFeedState feedState = obj.getNewsFeedState();
		switch (feedState) {
		case notAvailable:
			mIssueView.setVisibility(View.INVISIBLE);
			break;
		// Leaves every control as it was.
		case authenticating:
			break;
		// Resets the progress to 0 and hides it, and offers the download icon with the delete
		// button hidden.
		case available:
			mDownloadProgressBar.setProgress(0);
			mMagazineProgressView.setText("0 %");

			mDownloadProgressBar.setVisibility(View.INVISIBLE);
			mMagazineProgressView.setVisibility(View.INVISIBLE);
			mIssueView.setVisibility(View.VISIBLE);
			mMultiFuncBtn.setVisibility(View.VISIBLE);
			mDeleteBtn.setVisibility(View.INVISIBLE);

			mMultiFuncBtn.setImageResource(R.drawable.newsstand_download_btn_selector);
			mMultiBtnFlag = MULTI_DOWNLOAD_BTN;
			break;
		// A finished issue shows the read icon and the delete button.
		case goodToRead:
			mDownloadProgressBar.setProgress(0);
			mMagazineProgressView.setText("0 %");

			mDownloadProgressBar.setVisibility(View.INVISIBLE);
			mMagazineProgressView.setVisibility(View.INVISIBLE);
			mIssueView.setVisibility(View.VISIBLE);
			mMultiFuncBtn.setVisibility(View.VISIBLE);
			mDeleteBtn.setVisibility(View.VISIBLE);

			mMultiFuncBtn.setImageResource(R.drawable.newsstand_read_btn_selector);
			mMultiBtnFlag = MULTI_READ_BTN;
			break;
		// The bar becomes visible, but the percentage text keeps its current visibility and value.
		case queuedDownload:
			mDeleteBtn.setVisibility(View.INVISIBLE);
			mIssueView.setVisibility(View.VISIBLE);
			mMultiFuncBtn.setVisibility(View.VISIBLE);
			mDownloadProgressBar.setVisibility(View.VISIBLE);

			mMultiFuncBtn
					.setImageResource(R.drawable.newsstand_pause_btn_selector);
			mMultiBtnFlag = MULTI_PAUSE_BTN;
			break;
		case downloading:

			mDeleteBtn.setVisibility(View.INVISIBLE);
			mIssueView.setVisibility(View.VISIBLE);
			mMultiFuncBtn.setVisibility(View.VISIBLE);
			mDownloadProgressBar.setVisibility(View.VISIBLE);
			mMagazineProgressView.setVisibility(View.VISIBLE);

			mMultiBtnFlag = MULTI_PAUSE_BTN;
			mMultiFuncBtn
					.setImageResource(R.drawable.newsstand_pause_btn_selector);

			// Updates only when the value changed and is below the bar's maximum. With a bar at
			// 40, max 100 and progress 55, both become 55 and the text reads "55 %". At progress
			// 100 nothing changes, so the bar keeps its last value.
			if (Math.abs(obj.getDownloadProgress()
					- mDownloadProgressBar.getProgress()) > 0
					&& obj.getDownloadProgress() < mDownloadProgressBar.getMax()) {
				mMagazineProgressView.setText(obj.getDownloadProgress() + " %");
				mDownloadProgressBar.setProgress(obj.getDownloadProgress());
			}
			break;
		// Shows the saved progress without the change check, together with the download icon and
		// the delete button.
		case pauseDownload:
			mDownloadProgressBar.setVisibility(View.VISIBLE);
			mIssueView.setVisibility(View.VISIBLE);
			mMultiFuncBtn.setVisibility(View.VISIBLE);
			mDeleteBtn.setVisibility(View.VISIBLE);
			mMultiFuncBtn
					.setImageResource(R.drawable.newsstand_download_btn_selector);
			mMultiBtnFlag = MULTI_DOWNLOAD_BTN;
			mMagazineProgressView.setText(obj.getDownloadProgress() + " %");
			mDownloadProgressBar.setProgress(obj.getDownloadProgress());
			break;
		// Only makes the panel visible; the other controls keep their previous state.
		case unzipping:
			mIssueView.setVisibility(View.VISIBLE);
			break;
		default:
			mIssueView.setVisibility(View.INVISIBLE);
			break;
		}
	}

	/**
	 * Does nothing when unbound or when the list is null or empty. Otherwise issue n goes to slot n,
	 * and slots beyond the end of a shorter list are left as they are.
	 */
	public void refreshNewsStandViewUI() {
		if (mService == null) {
			return;
		}
		List<NewsFeedObj> latestObjList = mService.getNewsFeedObjList();
		if (latestObjList == null || latestObjList.size() == 0) {
			return;
		}

		// The first issue becomes current before the loop, so any update() fired while thumbnails
		// are set in the loop is compared against it.
		mCurrentNewsFeedObj = latestObjList.get(0);

		// Stops at the shorter of the two lists. With 20 issues, only the first 14 are shown; with
		// 5, slots 6 to 14 are untouched.
		for (int idx = 0; idx < mNewsStandViewList.size() && idx < latestObjList.size(); idx++) {

			final NewsStandView latestView = mNewsStandViewList.get(idx);
			final NewsFeedObj latestObj = latestObjList.get(idx);
			// deleteObservers removes every previous observer, so repeated refreshes never
			// register a slot or this activity twice on one issue.
			latestObj.deleteObservers();
			latestObj.addObserver(latestView);
			latestObj.addObserver(mInstance);
			latestView.setObjId(latestObj.getId());
			downloadOrGetThumbnail(latestObj, latestView);

		}
		refreshIssueView(latestObjList.get(0));
	}

	/**
	 * Looks for a thumbnail first on the issue, then in the file cache keyed by issue id, and only
	 * then starts a network download.
	 */
	protected void downloadOrGetThumbnail(final NewsFeedObj latestObj,
			final NewsStandView latestView) {
		// On the main thread, runOnUiThread runs the block at once rather than posting it; both
		// callers run there.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Bitmap thumbnailBm = null;
				if (latestObj.getThumbnail() != null) {
					thumbnailBm = latestObj.getThumbnail();
				} else {
					File f = FileManager.getImgCache(latestObj.getId());
					if (f != null) {
						// decodeFile returns null for a file it cannot decode, which falls through
						// to the network download.
						thumbnailBm = BitmapFactory.decodeFile(f.getPath());
					}
				}

				if (thumbnailBm != null) {
					setNewsFeedObjBitmapAndUpdate(thumbnailBm, latestObj);
				} else {
					// The download runs in the background and hands its bitmap to onPostExecute on
					// the main thread.
					new DownloadImageTask(latestView, latestObj)
							.execute(latestObj.getItemThumbPath());
				}
			}
		});
	}

	public DownloadService getService() {
		return mService;
	}

	public NewsFeedObj getCurrentNewsFeedObj() {
		return mCurrentNewsFeedObj;
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		NewsStandView newsStandView;
		NewsFeedObj newsFeedObj;

		public DownloadImageTask(NewsStandView nsView, NewsFeedObj nfObj) {
			this.newsStandView = nsView;
			this.newsFeedObj = nfObj;

		}

		/**
		 * Any failure while opening or decoding is printed and gives a null bitmap.
		 */
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap bitmap = null;
			InputStream in = null;
			try {
				in = new URL(urldisplay).openStream();
				bitmap = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				FileManager.closeQuietly(in);
			}
			return bitmap;
		}

		/**
		 * Stores the result on the issue and in the file cache under the issue id, so the next
		 * refresh finds it without the network.
		 */
		protected void onPostExecute(Bitmap result) {
			setNewsFeedObjBitmapAndUpdate(result, newsFeedObj);
			FileManager.saveImgCache(newsFeedObj.getId(), result);
		}
	}

	/**
	 * An issue still in the notAvailable state is passed to the service with a notify event; for
	 * any other state the issue's own stateChanged() runs.
	 */
	private void setNewsFeedObjBitmapAndUpdate(Bitmap bm,
			NewsFeedObj newsFeedObj) {
		if (newsFeedObj != null) {
			newsFeedObj.setThumbnail(bm);
			//Service might not be bound here
			if (newsFeedObj.getNewsFeedState() == NewsFeedObj.NewsFeedState.notAvailable) {
				mService.requestChange(newsFeedObj, DownloadService.RequestEvent.notify);
			} else {
				// Update
				newsFeedObj.stateChanged();
			}
		}
	}

	/**
	 * Notifications may come from any thread, so the redraw is posted to the main thread.
	 */
	@Override
	public void update(Observable observable, Object data) {
		final NewsFeedObj newsFeedObj = (NewsFeedObj) observable;
		if (newsFeedObj.eqaulsTo(mCurrentNewsFeedObj)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshIssueView(newsFeedObj);
				}
			});

		}
	}

	/**
	 * Registered only between onResume and onPause, so broadcasts sent while the screen is paused
	 * do not refresh it.
	 */
	protected class NewsFeedListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().compareTo(
					getString(R.string.action_refresh_newsfeed)) == 0) {
				// Refreshes when the extra is true, and also when the extra is absent, because the
				// default is true.
				if (intent.getBooleanExtra("is_refresh_error", true)) {
					refreshNewsStandViewUI();
				}
			}
		}
	}

}
