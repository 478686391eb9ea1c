/*
 * Shows the pictures of a titled gallery in a swipeable pager with a caption. onCreate needs the
 * PIC_TITLE extra, fills picture paths and captions from DatabaseHelper, and finds the start index
 * from PIC_NAME. The pager is bound only after its first layout pass, when its size is known. An
 * AsyncTask then creates the adapter and, on the UI thread, attaches it and jumps to the start
 * index. The adapter decodes each page's file on demand, downsampled by calculateInSampleSize to
 * the pager's size.
 */
package com.dorvinor.newspaper.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.util.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class GalleryActivity extends FragmentActivity {
	private ViewPager vp;
	private ViewPagerAdapter vpAdapter;
	/**
	 * Pager size recorded at the first global layout and used as the downsampling target. It stays
	 * zero until then.
	 */
	protected int mPagerWidth = 0;
	protected int mPagerHeight = 0;
	/**
	 * Start page. It stays 0 when PIC_NAME is not found among the paths.
	 */
	protected int mIdx = 0;
	/**
	 * Both lists are filled by getPicturesForGallery. Pages and captions are read at the same
	 * pager position.
	 */
	protected List<String> mPicNames, mCaptionNames;
	protected TextView mTvCaption;
	public static final String PIC_TITLE = "PIC_TITLE";
	public static final String PIC_NAME = "PIC_NAME";
	protected GalleryActivity mInstance;
	
	/**
	 * Set once the pager has been measured, so the adapter is bound only once even though global
	 * layout fires many times.
	 */
	private boolean mLateBind = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		mInstance = this;
		// requestWindowFeature must come before setContentView, which throws otherwise.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery);
		
		Intent intent = getIntent();
		String pic_title = intent.getStringExtra(PIC_TITLE);
		String pic_name = intent.getStringExtra(PIC_NAME);
		
		vp = (ViewPager) findViewById(R.id.pager_gallery);
		
		//Deny to create activity if no desired picture parameter passed
		if(pic_title==null){
			finish();
			return;
		}
		
		mPicNames = new ArrayList<String>();
		
		//Retrieve all pictures for current title
		mCaptionNames = new ArrayList<String>();
		DatabaseHelper db = DatabaseHelper.getInstance();
		db.getPicturesForGallery(pic_title, mPicNames, mCaptionNames);
		
		//Get index of desired picture
		pic_name = db.getGalleryDir()+pic_name;
		if (pic_name != null) {
			// indexOf returns -1 when nothing matches, and that case falls back to the first
			// picture.
			mIdx = mPicNames.indexOf(pic_name);
			if (mIdx < 0)
				mIdx = 0;
		}

		ImageButton closeBtn = (ImageButton) findViewById(R.id.btn_close);
		closeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		mTvCaption = (TextView) findViewById(R.id.tv_pic_caption);
		mTvCaption.setText(mCaptionNames.get(0));
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Keeps the caption in step with the page being shown.
				mTvCaption.setText(mCaptionNames.get(position));
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		final AsyncTask<Void, Void, Void> loadImgTask = new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void... params) {
				vpAdapter = new ViewPagerAdapter(null); // null: pages come from mPicNames
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result){
				// This runs on the UI thread, where the pager may be touched. The adapter has to
				// be set before setCurrentItem can move to mIdx.
				vp.setAdapter(vpAdapter);
				vp.setCurrentItem(mIdx);
			}
		};
		
		// Bind the adapter once the pager has been measured
		vp.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

			@Override
			public void onGlobalLayout() {
				if(!mLateBind){
					mPagerWidth = vp.getWidth();
					mPagerHeight = vp.getHeight();
					// The task starts here so that mPagerWidth and mPagerHeight are known before
					// the first pages are decoded.
					loadImgTask.execute();
					mLateBind = true;
				}
			}
			
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public class ViewPagerAdapter extends PagerAdapter {

		/**
		 * When null, the page count and page content come from mPicNames.
		 */
		private List<View> views;

		public ViewPagerAdapter(List<View> views) {
			this.views = views;
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return this.views != null ? this.views.size() : mPicNames.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page is keyed by its own ImageView, which instantiateItem returns.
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
			
			//Calculate for required image sampling size
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        // This first decode only reads the image's dimensions into options and allocates no
	        // pixels, so the sample size can be chosen before the full decode.
	        options.inJustDecodeBounds = true;
	        BitmapFactory.decodeFile(mPicNames.get(position), options);
	        
	        options.inSampleSize = calculateInSampleSize(options, mPagerWidth, mPagerHeight);
	        
	        options.inJustDecodeBounds = false;
			Bitmap bm = BitmapFactory.decodeFile(mPicNames.get(position), options);
			options.inPreferredConfig = Bitmap.Config.ALPHA_8;
			
			imageView.setImageBitmap(bm);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Adds the page to the pager and returns it as the key used by isViewFromObject and
			// destroyItem.
			container.addView(imageView, 0);
			return imageView;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return super.getPageTitle(position);
		}
		
		@Override
		public void destroyItem(ViewGroup collection, int position, Object o) {
			View view = (View) o;
			// Removes the page view when the pager discards that position.
			collection.removeView(view);
			view.destroyDrawingCache();
		}
	}
	
	/**
	 * Returns the largest power of two that keeps the halved image above the requested size in
	 * both dimensions, or 1 when the image already fits. Example: a 4000x3000 image for a 1000x800
	 * pager has halves of 2000 and 1500. Both exceed the request, so the size becomes 2. Then
	 * 1500/2=750 is not above 800, so 2 is returned and the image decodes at 2000x1500.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
