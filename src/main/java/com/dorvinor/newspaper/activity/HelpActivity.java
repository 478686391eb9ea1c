/*
 * Shows a series of help images in a pager with a line indicator and a feedback button. onCreate
 * writes the help layout and title into its own intent before calling BaseChildActivity's
 * onCreate, and binds DownloadService through the application context. It builds the pager adapter
 * in an AsyncTask whose UI-thread step attaches the adapter and the indicator and hides the
 * loading spinner. Pages are decoded from the help_pages resource array as needed and padded in
 * portrait. The service binding closes the floating view on resume and is released in onDestroy.
 */
package com.dorvinor.newspaper.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.service.DownloadService;
import com.dorvinor.newspaper.util.LOG;
import com.dorvinor.newspaper.util.LinePageIndicator;

import java.util.List;

public class HelpActivity extends BaseChildActivity implements ViewPager.OnPageChangeListener {
	private ViewPager vp;
	private ViewPagerAdapter vpAdapter;
	private TypedArray mIcons_array;
	private DownloadService mService = null;
	private ImageButton mTV_Help_FeedBack = null;
	private boolean mBound = false;
	private LinePageIndicator mIndicator;
	private ProgressBar mLoadProgressBar;
	/**
	 * Margin in pixels added on every side of a help page in portrait.
	 */
	private static final int HELP_PAGE_PORTAIT_OFFSET = 100;

	/**
	 * Keeps mService set only while the service is connected. Binding is asynchronous, so mService
	 * stays null until onServiceConnected runs.
	 */
	ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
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

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		TAG = "HelpActivity";
		Intent intent = getIntent();
		// These extras must be in the intent before super.onCreate, which reads them to inflate
		// activity_help and set the title.
		intent.putExtra(LAYOUT_RES_ID, R.layout.activity_help);
		intent.putExtra(ACTIVITY_TITLE, getString(R.string.title_name_help));
		super.onCreate(savedInstanceState);
		Intent serviceIntent = new Intent(getString(R.string.action_download_service));
		// Bound through the application context, so the unbindService call in onDestroy uses the
		// application context as well.
		getApplicationContext().bindService(serviceIntent, mConnection, BIND_AUTO_CREATE);
		
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		mIcons_array = getResources().obtainTypedArray(R.array.help_pages);
		mLoadProgressBar = (ProgressBar) findViewById(R.id.help_progressBar);
		mTV_Help_FeedBack = (ImageButton) findViewById(R.id.tv_help_feedback);
		mTV_Help_FeedBack.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Opens an app chooser for an email prefilled with the feedback address and
				// subject.
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/html");
				sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{CONFIG.FEEDBACK_EMAIL_ADDR});
				
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Digital Edition feedback");
				startActivity(Intent.createChooser(sendIntent, "Send mail..."));
			}
			
		});
		
		final AsyncTask<Void, Void, Void> loadImgTask = new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				vpAdapter = new ViewPagerAdapter(null); // null: pages come from the help_pages array
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result){
				vp = (ViewPager) findViewById(R.id.pager_help);
				vp.setAdapter(vpAdapter);
				// mInstance is this activity, set in BaseChildActivity.onCreate, so the activity
				// itself receives page-change callbacks.
				vp.setOnPageChangeListener((HelpActivity)mInstance);
				mIndicator = (LinePageIndicator)findViewById(R.id.indicator_help);
				mIndicator.setViewPager(vp);
				mIndicator.setSelectedColor(Color.BLUE);
				mIndicator.setUnselectedColor(Color.WHITE);
				// The spinner is hidden only once the pager and indicator are ready.
				mLoadProgressBar.setVisibility(View.GONE);
			}
		};
		loadImgTask.execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		//turn off Floating view
		if (mService != null) 
			mService.closeFloatView(); 
	}

	@Override
	protected void onStop() {
		super.onStop();
		LOG.d(TAG, "onStop called!");
	}

	@Override
	protected void onPause() {
		super.onPause();
		LOG.d(TAG, "onPause called!");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getApplicationContext().unbindService(mConnection);
		mBound = false;
		mInstance = null;
	}
	
	private void setCurView(int position){
		// Positions outside the help_pages array are ignored.
		if(position < 0 || position >= mIcons_array.length()){
			return;
		}
		vp.setCurrentItem(position);
	}

	public class ViewPagerAdapter extends PagerAdapter {

		private List<View> views;

		public ViewPagerAdapter(List<View> views) {
			this.views = views;
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			// With null views, the page count comes from the help_pages array.
			return this.views != null ? this.views.size() : mIcons_array.length();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(mInstance);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Before API 11, pages decode at half width and half height. For example, 1600x1200
			// becomes 800x600, a quarter of the pixels.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				options.inSampleSize = 1;
			else
				options.inSampleSize = 2;
			options.inPreferredConfig = Bitmap.Config.ALPHA_8;
			Bitmap original_help_bm = BitmapFactory.decodeResource(getResources(), 
					mIcons_array.getResourceId(position, R.drawable.help_page_1), options);
			Bitmap bm = original_help_bm;
			// Padding applies only in portrait on API 11 and later. With the 100-pixel offset, an
			// 800x1200 page becomes 1000x1400.
			if(HomeActivity.getOrientation() == Configuration.ORIENTATION_PORTRAIT && 
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				//Pad the help page with margins in portrait
				bm = addOffsets(original_help_bm,
						original_help_bm.getWidth(),
						original_help_bm.getHeight(),
						HELP_PAGE_PORTAIT_OFFSET, HELP_PAGE_PORTAIT_OFFSET);
				// The original is recycled because only the padded copy is shown from here on.
				original_help_bm.recycle();
			}
			
			imageView.setImageBitmap(bm);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			container.addView(imageView, 0);
			return imageView;
		}
		
		@Override
		public void destroyItem(ViewGroup collection, int position, Object o) {
			LOG.d(TAG, "DestroyItem has been called!!!!");
			View view = (View)o;
			collection.removeView(view);
			view.destroyDrawingCache();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}
	
	public void onClick(View v){
		// The clicked view's tag must hold an Integer page index. A missing tag makes the unboxing
		// throw.
		int position = (Integer)v.getTag(); 
		setCurView(position);
	}

	@Override
	public void onPageSelected(int position) {
	}
	
	/**
	 * Returns a new bitmap with bmp's config. It is larger by xoffset on the left and right and by
	 * yoffset on the top and bottom, with bmp drawn at (xoffset, yoffset) and given width and
	 * height taken as bmp's size. bmp itself is left for the caller to recycle.
	 */
	public Bitmap addOffsets(Bitmap bmp, int width, int height,
			int xoffset, int yoffset) {
		Bitmap bmOffsets = Bitmap.createBitmap((xoffset*2) + width,
				(yoffset*2) + height, bmp.getConfig());
		Canvas bmOffsetsCanvas = new Canvas(bmOffsets);
		bmOffsetsCanvas.drawBitmap(bmp, xoffset, yoffset, null);
		return bmOffsets;
	}
}
