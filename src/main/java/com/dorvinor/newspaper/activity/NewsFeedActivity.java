/*
 * Shows fourteen news-feed slots whose content comes from a bound DownloadService. onCreate passes
 * the layout and title to the base activity through the launching intent, binds the service and
 * collects the slot views in a fixed order. When the service connects, or a refresh broadcast
 * arrives while the screen is resumed, refreshNewsFeedViewUI pairs each feed object with the view
 * at the same index and makes the view observe it. It then fills the thumbnail from memory, from
 * the disk cache or by a background download. A version-validation progress dialog is opened by
 * popValidateDialog and closed by a finish broadcast or by onStop.
 */
package com.dorvinor.newspaper.activity;

import android.app.ProgressDialog;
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

import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.model.NewsFeedObj;
import com.dorvinor.newspaper.service.DownloadService;
import com.dorvinor.newspaper.util.FileManager;
import com.dorvinor.newspaper.view.NewsFeedView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class NewsFeedActivity extends BaseChildActivity {
	
	/**
	 * Number of feed slots in the layout; it sizes mNewsFeedViewList and matches the fourteen
	 * views gathered in onCreate.
	 */
	private static final int NEWSFEED_NUM = 14; 

	private List<NewsFeedView> mNewsFeedViewList = null;
	private ImageButton mTV_Refresh_News;
	private boolean mBound = false;
    private DownloadService mService;
	
	private BroadcastReceiver mListener = null;
	private boolean mRegisteredListener = false;
	
	private ProgressDialog mValidateProgressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TAG = "NewsFeedActivity";
		
		Intent i = getIntent();
		// The extras go on the launching intent before super.onCreate runs, so they are already in
		// place when the base class starts.
		i.putExtra("layout_res_id", R.layout.activity_newsfeed);
		i.putExtra("activity_title", getString(R.string.title_name_newsstand));
		
		super.onCreate(savedInstanceState);
		
	    Intent serIntent = new Intent(getString(R.string.action_download_service));
	    // Binding goes through the application context, so onDestroy has to unbind through that
	    // same context. The connection arrives asynchronously, so mService stays null until
	    // onServiceConnected runs.
	    getApplicationContext().bindService(serIntent, mConnection, Context.BIND_AUTO_CREATE);
	    
	    this.mListener = new NewsFeedListener();
	    
		// List order sets the index mapping: indexes 0 and 1 are the two latest slots and 2 to 13
		// the previous ones. refreshNewsFeedViewUI puts feed object n into view n.
		mNewsFeedViewList = new ArrayList<NewsFeedView>(NEWSFEED_NUM);
		NewsFeedView latest_view_1 = (NewsFeedView)findViewById(R.id.nfv_1);
		NewsFeedView latest_view_2 = (NewsFeedView)findViewById(R.id.nfv_2);
		NewsFeedView previous_view_1 = (NewsFeedView)findViewById(R.id.nfv_3);
		NewsFeedView previous_view_2 = (NewsFeedView)findViewById(R.id.nfv_4);
		NewsFeedView previous_view_3 = (NewsFeedView)findViewById(R.id.nfv_5);
		NewsFeedView previous_view_4 = (NewsFeedView)findViewById(R.id.nfv_6);
		NewsFeedView previous_view_5 = (NewsFeedView)findViewById(R.id.nfv_7);
		NewsFeedView previous_view_6 = (NewsFeedView)findViewById(R.id.nfv_8);
		NewsFeedView previous_view_7 = (NewsFeedView)findViewById(R.id.nfv_9);
		NewsFeedView previous_view_8 = (NewsFeedView)findViewById(R.id.nfv_10);
		NewsFeedView previous_view_9 = (NewsFeedView)findViewById(R.id.nfv_11);
		NewsFeedView previous_view_10 = (NewsFeedView)findViewById(R.id.nfv_12);
		NewsFeedView previous_view_11 = (NewsFeedView)findViewById(R.id.nfv_13);
		NewsFeedView previous_view_12 = (NewsFeedView)findViewById(R.id.nfv_14);
		mNewsFeedViewList.add(latest_view_1);
		mNewsFeedViewList.add(latest_view_2);
		mNewsFeedViewList.add(previous_view_1);
		mNewsFeedViewList.add(previous_view_2);
		mNewsFeedViewList.add(previous_view_3);
		mNewsFeedViewList.add(previous_view_4);
		mNewsFeedViewList.add(previous_view_5);
		mNewsFeedViewList.add(previous_view_6);
		mNewsFeedViewList.add(previous_view_7);
		mNewsFeedViewList.add(previous_view_8);
		mNewsFeedViewList.add(previous_view_9);
		mNewsFeedViewList.add(previous_view_10);
		mNewsFeedViewList.add(previous_view_11);
		mNewsFeedViewList.add(previous_view_12);
		
		mTV_Refresh_News = (ImageButton) findViewById(R.id.tv_refresh_news);
		mTV_Refresh_News.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button does nothing until the service connection has delivered the service.
				if (mService != null)
					mService.startRefresh();
			}
			
		});
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // Unbind from the service
	    getApplicationContext().unbindService(mConnection);
	    
	    mBound = false;
	    
        // Drops the mInstance reference so it no longer points at this destroyed activity.
        mInstance = null;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// The receiver is registered only between onResume and onPause. The flag keeps
		// registration and unregistration paired, because unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		if (mRegisteredListener) {
			this.unregisterReceiver(mListener);
			mRegisteredListener = false;
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		dismissValidateDialog();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	    // On the first resume after onCreate the asynchronous binding has usually not completed,
	    // so this step only takes effect on later resumes.
	    if (mService != null) {
	    	mService.closeFloatView();
	    }
		
		if (!mRegisteredListener) {
			this.registerReceiver(mListener, new IntentFilter(getString(R.string.action_refresh_newsfeed)));
			this.registerReceiver(mListener, new IntentFilter(getString(R.string.action_validate_version_finish)));
			mRegisteredListener = true;
		}
	}

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }
    
    /**
     * Returns without changes when the service is unbound or its list is null or empty. Otherwise
     * it walks the service list by index; for example, three objects fill slots 0 to 2 and leave
     * the other eleven untouched.
     */
    public void refreshNewsFeedViewUI() {
    	
    	if (mService == null)
    		return;
    	
    	List<NewsFeedObj> latesObjList = mService.getNewsFeedObjList();
    	
    	if (latesObjList == null || latesObjList.size() == 0) {
    		return;
    	}
    	
    	for(int idx = 0; idx < latesObjList.size(); idx++) {
    		
    		final NewsFeedView latestView = mNewsFeedViewList.get(idx);
    		final NewsFeedObj latestObj = latesObjList.get(idx);
    		
    		// Remove all observers before adding the new one
    		latestObj.deleteObservers();
    		
    		// The view observes the object so that later stateChanged notifications reach it.
    		// Deleting observers first keeps a view from an earlier refresh from staying
    		// subscribed.
    		latestObj.addObserver(latestView);
    		latestView.setObjId(latestObj.getId());
    		
    		
            // Thumbnail lookup order is the bitmap already held by the object, then the disk cache
            // file for the object's id, then a network download. A download starts only when both
            // earlier sources miss.
            runOnUiThread(new Runnable() {
                public void run() {
                	Bitmap thumbnailBm = null;
                	
                	//Begin to load cached thumbnail
	            	if (latestObj.getThumbnail() != null) {
	            		thumbnailBm = latestObj.getThumbnail();
	            	} else {
		            	File imgFile = FileManager.getImgCache(latestObj.getId());
		            	if (imgFile != null) {
		            		thumbnailBm = BitmapFactory.decodeFile(imgFile.getPath());
		            	}
	            	}
	            	
	            	if(thumbnailBm != null) {
	            		NewsFeedActivity.this.setNewsFeedObjBitmapAndUpdate(thumbnailBm, latestObj);
	            	} else {
	                	new DownloadImageTask(latestView, latestObj).execute(latestObj.getItemThumbPath());
	            	}
                }
            });
    	}
    }
    
    public DownloadService getService() {
    	return mService;
    }
    
    /**
     * Stores the bitmap on the object. Objects in the notAvailable state are passed to the service
     * with a notify request; all other states notify their observers directly through
     * stateChanged. A null object is ignored.
     */
    private void setNewsFeedObjBitmapAndUpdate(Bitmap bm, NewsFeedObj newsFeedObj) {
    	if ( newsFeedObj != null ) {
    		newsFeedObj.setThumbnail(bm);
    		if (newsFeedObj.getNewsFeedState() == NewsFeedObj.NewsFeedState.notAvailable) {
    			mService.requestChange(newsFeedObj, DownloadService.RequestEvent.notify);
    		} else {
    			newsFeedObj.stateChanged();
    		}
    	}
    }
    
    /**
     * When the service connects, the slots are filled at once. When it disconnects, mService is
     * cleared, which turns the refresh button and refreshNewsFeedViewUI into no-ops.
     */
    ServiceConnection mConnection = new ServiceConnection() {

    	@Override
        public void onServiceConnected(ComponentName className, 
                IBinder service) {
            // Bound to DownloadService, cast the IBinder and get the service instance
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            
            refreshNewsFeedViewUI();
        }

    	@Override
        public void onServiceDisconnected(ComponentName arg0) {
        	mBound = false;
        	mService = null;
        }
    };
    
    /**
     * Fetches one bitmap from urls[0] on a background thread. Any exception is printed and yields
     * a null result, and the stream is closed in finally whether or not decoding succeeded.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    	
    	NewsFeedView newsFeedView;
    	NewsFeedObj newsFeedObj;
    	
        public DownloadImageTask(NewsFeedView newsFeedView, NewsFeedObj newsFeedObj) {
        	this.newsFeedView = newsFeedView;
        	this.newsFeedObj = newsFeedObj;
        }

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
         * Runs on the UI thread. It attaches the bitmap and notifies observers, then writes the
         * disk cache under the object's id, so the next refresh finds the image through
         * getImgCache without downloading it.
         */
        protected void onPostExecute(Bitmap result) {
        	
        	NewsFeedActivity.this.setNewsFeedObjBitmapAndUpdate(result, newsFeedObj);
        	
            //save it.
        	FileManager.saveImgCache(newsFeedObj.getId(), result);
            
        }
    }

    public void popValidateDialog(NewsFeedObj newsFeedObj) {		
    	// The dialog is indeterminate: the back key cancels it, but touches outside it do not.
    	mValidateProgressDialog = ProgressDialog.show(this, getString(R.string.title_validat_version), getString(R.string.text_validat_version), true);
    	mValidateProgressDialog.setCancelable(true);
    	mValidateProgressDialog.setCanceledOnTouchOutside(false);
	}
    
    protected void dismissValidateDialog() {
    	// The null check makes repeated calls harmless. The reference is cleared only when a
    	// showing dialog was dismissed.
    	if (mValidateProgressDialog != null && mValidateProgressDialog.isShowing()) {
    		mValidateProgressDialog.dismiss();
    		mValidateProgressDialog = null;
    	}
    }
    
	/**
	 * Handles the two actions registered in onResume. A refresh action reloads the slots when
	 * "is_refresh_error" is true or absent, and a validate-finish action closes the progress
	 * dialog.
	 */
	protected class NewsFeedListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if( intent.getAction().compareTo(getString(R.string.action_refresh_newsfeed)) == 0 
					&& intent.getBooleanExtra("is_refresh_error", true)) {
				refreshNewsFeedViewUI();
			}
			else if (intent.getAction().compareTo(getString(R.string.action_validate_version_finish)) == 0) {
				dismissValidateDialog();
			}
		}
		
	}
}
