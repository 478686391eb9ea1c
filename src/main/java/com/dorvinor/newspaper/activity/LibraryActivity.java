/*
 * Library grid of downloaded editions that are ready to read, sorted by date, with the data
 * supplied by DownloadService bound through the application context. The grid and its adapter are
 * built only once the service connects, and onResume refills the adapter when the number of ready
 * editions has changed. Each cell takes its thumbnail from the edition object, then the disk
 * cache, then a download that reshapes the image to a fixed aspect ratio. The edit button flips
 * mIsEditable and shows or hides a delete icon on each row kept in mViewList; deleting asks the
 * service to drop the edition and removes its files. When search is enabled, the Enter key runs a
 * service search in the background and shows the results in a float view.
 */
package com.dorvinor.newspaper.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.MainApplicatoin;
import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.model.ArticleArticle;
import com.dorvinor.newspaper.model.NewsFeedObj;
import com.dorvinor.newspaper.service.DownloadService;
import com.dorvinor.newspaper.util.FileManager;
import com.dorvinor.newspaper.util.LOG;
import com.dorvinor.newspaper.view.AutoResizeTextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class LibraryActivity extends BaseChildActivity {

	GridView mGridView = null;
	LibraryGridAdapter mAdapter = null;
	
	/**
	 * Read by getView for new rows and flipped by changeEditable.
	 */
	AtomicBoolean mIsEditable = new AtomicBoolean(false);
	
	/**
	 * Width-to-height ratio of the drawn thumbnail, used to place the delete icon over the image's
	 * left edge.
	 */
	private static final float NEWSFEDD_THUMBNAIL_SIZE_RATIO = (float) 0.76;
	/**
	 * Target width-to-height ratio for downloaded thumbnails.
	 */
	private static float WIDTH_RATIO = (float) 0.729;
	private HomeActivity mHomeActivity = null;
	private DownloadService mService = null;
	private boolean mBound = false;
	/**
	 * Row views that getView has returned, without duplicates; changeEditable walks this list to
	 * show or hide the delete icons.
	 */
	private List<View> mViewList = null;
	private ImageButton mBtn_Edit = null;
	private EditText mET_Search_Lib = null;
	

	/**
	 * Downloads one thumbnail, stores it on the edition, and shows it only if the ImageView still
	 * belongs to the same edition.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		String id;
		ImageView img_thumbnail;
		AutoResizeTextView dateView;
		NewsFeedObj newsFeedObj;

		public DownloadImageTask(NewsFeedObj newsFeedObj, ImageView thumbnail_img, AutoResizeTextView dateView) {
			this.newsFeedObj = newsFeedObj;
			this.id = newsFeedObj.getId();
			this.img_thumbnail = thumbnail_img;
			this.dateView = dateView;
		}

		/**
		 * Returns null on any failure, and onPostExecute then does nothing.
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

		@SuppressLint("NewApi")
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				// Example for a 300x450 image: the ratio is 0.667, below 0.729, so the height
				// becomes 300/0.729 = 411. A 400x400 image has a ratio of 1.0, above 0.734, so the
				// width becomes 291. Ratios between 0.729 and 0.734 leave the image unscaled.
				float ratio = (float) result.getWidth() / result.getHeight();
				LOG.d(TAG, "The ratio is %f, width is %d, height is %d", ratio, result.getWidth(), result.getHeight());
				if (ratio < WIDTH_RATIO) {
					//Need to long the image.
					int destHeight = (int) (result.getWidth() / WIDTH_RATIO);
					result = Bitmap.createScaledBitmap(result, result.getWidth(), destHeight, false);
				}
				else if (ratio > WIDTH_RATIO + 0.005f) {
					//Need to narrow the image.
					int destWidth = (int) (result.getHeight() * WIDTH_RATIO);
					result = Bitmap.createScaledBitmap(result, destWidth, result.getHeight(), false);
				}

				// Stored on the object so that getView reuses it later without the disk or the
				// network.
				newsFeedObj.setThumbnail(result);
				// A recycled row may show another edition by now; then only the object keeps it.
				if (id.equals(img_thumbnail.getTag())) {
					img_thumbnail.setImageBitmap(result);				
					dateView.setContentType(AutoResizeTextView.DATE);
					dateView.setNeedAutoAdjust(true);
				}
			}
		}
	}

	private class LibraryGridAdapter extends ArrayAdapter<NewsFeedObj> {
		Context context;

		public LibraryGridAdapter(Context context, List<NewsFeedObj> objects) {

			super(context, R.layout.list_item_library, objects);
			this.context = context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			if(rowView == null){
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.list_item_library, parent, false);
			}
			
			final ImageView thumbnailView = (ImageView) rowView.findViewById(R.id.img_library_item);
			final ImageView deleteView = (ImageView) rowView.findViewById(R.id.img_delete_item);
			AutoResizeTextView dateTextView = (AutoResizeTextView) rowView.findViewById(R.id.tv_newsfeed_date_info);
			
			
			final NewsFeedObj newsFeedObj = getItem(position);
			if (newsFeedObj != null) {

				Bitmap thumbnailBm = null;
				// The tag is set before any loading starts, so a running DownloadImageTask can
				// tell whether this view now shows another edition.
				thumbnailView.setTag(newsFeedObj.getId());
				if (newsFeedObj.getThumbnail() != null) {
					thumbnailBm = newsFeedObj.getThumbnail();
				} else {
					File imgFile = FileManager.getImgCache(newsFeedObj.getId());
					if (imgFile != null) {
						thumbnailBm = BitmapFactory.decodeFile(imgFile.getPath());
					}
				}
				if (thumbnailBm == null) {
					// Reached only when neither the object nor the disk cache has a bitmap; it
					// fetches from the edition's thumbnail path.
					new DownloadImageTask(newsFeedObj, thumbnailView, dateTextView).execute(newsFeedObj.getItemThumbPath());
				} else {
					thumbnailView.setImageBitmap(thumbnailBm);
				}
				
				thumbnailView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						thumbnailView.startAnimation(((MainApplicatoin) getApplicationContext()).getNormalClickAnim());						
						if (mService != null) {
							// Opening the edition for reading is handed to the service; nothing
							// happens while it is unbound.
							mService.startToRead(newsFeedObj);
						}
												
					}

				});
				
				final View finalRowView = rowView;
				deleteView.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// Drops the row so that later edit toggles no longer touch it.
						mViewList.remove(finalRowView);
						removeNewsFeed(newsFeedObj);
					}
					
				});
				
				dateTextView.setText(newsFeedObj.getDisplayDate());
				// Rows made while editing show their delete icon too.
				deleteView.setVisibility(mIsEditable.get() ? View.VISIBLE : View.INVISIBLE);

			}
			// Recycled views come back through convertView, so the contains check keeps each view
			// in the list once.
			if(mViewList.contains(rowView) == false){
				mViewList.add(rowView);
			}
			return rowView;
		}      

	}
	
	/**
	 * The service request and the adapter update happen only while the service is bound. The
	 * edition's files are deleted in either case.
	 */
	private void removeNewsFeed(NewsFeedObj newsFeedObj){
		if (mService != null){
			mService.requestChange(newsFeedObj, DownloadService.RequestEvent.delete);
			mAdapter.remove(newsFeedObj);
			mAdapter.notifyDataSetChanged();
		}
		FileManager.deleteEdition(newsFeedObj.getFileKey());
	}
	/**
	 * Builds the grid when the service connects. It uses the stored newsfeed when that is
	 * non-empty, otherwise the newsfeed list, otherwise an empty list. Only goodToRead editions
	 * are kept, and they are sorted by date.
	 */
	ServiceConnection mConnection = new ServiceConnection() {       

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// We've bound to DownloadService, cast the IBinder and get
			// DownloadService instance
			DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;
			List<NewsFeedObj> objList = null;
			if(mService.getStoredNewsFeed() != null && 
					mService.getStoredNewsFeed().size() > 0){
				objList = NewsFeedObj.getObjList(mService.getStoredNewsFeed(), 
						NewsFeedObj.NewsFeedState.goodToRead);
			}else if(mService.getNewsFeedObjList() != null && 
					mService.getNewsFeedObjList().size() > 0){
				objList = NewsFeedObj.getObjList(mService.getNewsFeedObjList(), 
						NewsFeedObj.NewsFeedState.goodToRead);
			}else{
				objList = new ArrayList<NewsFeedObj>();
			}
			NewsFeedObj.sortObjListByDate(objList);
			mAdapter = new LibraryGridAdapter(mInstance, objList);
			mGridView = (GridView) findViewById(R.id.library_gridView);
			mGridView.setAdapter(mAdapter);
			
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clearing mService makes the click, delete, search and resume paths skip their
			// service calls.
			mBound = false;
			mService = null;
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so that logging during setup uses this name.
		TAG = "LibraryActivity";
		Intent intent = getIntent();
		// Put on the intent before super.onCreate runs. The key equals HomeActivity.LAYOUT_RES_ID.
		intent.putExtra("layout_res_id", R.layout.activity_library);
		intent.putExtra("activity_title", getString(R.string.title_name_library));
		super.onCreate(savedInstanceState);
		Intent serviceIntent = new Intent(this.getString(R.string.action_download_service));
		// Bound through the application context, so onDestroy must unbind through the same
		// context.
		getApplicationContext().bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
		mViewList = new ArrayList<View>();
		
		final InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		mBtn_Edit = (ImageButton)findViewById(R.id.btn_edit_feed);
		mET_Search_Lib = (EditText)findViewById(R.id.btn_search_feed);
		mBtn_Edit.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The icon reflects the state before the flip: leaving edit mode restores the edit
				// icon, and entering it shows the done icon.
				if(mIsEditable.get() == true){
					mBtn_Edit.setImageResource(R.drawable.btn_edit_lib);
				}else{
					mBtn_Edit.setImageResource(R.drawable.btn_done_lib);
				}
				changeEditable();
			}
			
		});
		
		if (CONFIG.IS_SEARCH_AVAILABLE == true) {
			mET_Search_Lib.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Runs on both gaining and losing focus, so the field is emptied either way.
					mET_Search_Lib.setText("");
					
				}

			});

			mET_Search_Lib.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {

					// Only the key-down of Enter starts a search and consumes the event; every
					// other key returns false so the field handles it.
					if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
						imm.hideSoftInputFromWindow(mET_Search_Lib.getWindowToken(), 0);
						// The text is read before the field is cleared, and the background task
						// uses this copy.
						final String searchText = mET_Search_Lib.getText().toString();
						mET_Search_Lib.setText("");
						final ProgressBar progbar_search_lib = (ProgressBar) findViewById(R.id.progbar_search_lib);
						// The progress bar takes the field's place until the results arrive.
						progbar_search_lib.setVisibility(View.VISIBLE);
						mET_Search_Lib.setVisibility(View.INVISIBLE);

						AsyncTask<Void, Void, List<ArticleArticle>> searchTask = new AsyncTask<Void, Void, List<ArticleArticle>>() {

							@Override
							protected List<ArticleArticle> doInBackground(Void... params) {
								List<ArticleArticle> searchResultList = null;
								if (mService != null) {
									searchResultList = mService.searchLib(searchText);
								}
								return searchResultList;
							}

							@Override
							protected void onPostExecute(List<ArticleArticle> articleList) {
								// The float view is shown and the field restored only while the
								// service is still bound.
								if (mService != null) {
									mService.createFloatView(articleList, searchText);
									progbar_search_lib.setVisibility(View.INVISIBLE);
									mET_Search_Lib.setVisibility(View.VISIBLE);
								}
							}
						};
						searchTask.execute();
						return true;

					}
					return false;
				}

			});

		} else {
			findViewById(R.id.framelayout_search).setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mService != null) {
			// Refills only when the count differs. Example: the adapter holds 5 editions and 6 are
			// ready, so it is cleared and all 6 are re-added in date order.
			List<NewsFeedObj> objList = NewsFeedObj.getObjList(mService.getStoredNewsFeed(), NewsFeedObj.NewsFeedState.goodToRead);
			if (objList != null){
				// The adapter is null until onServiceConnected has run.
				if(mAdapter != null){
					if(objList.size() != mAdapter.getCount()){
						//Draw newsfeed again here.
						mAdapter.clear();
						NewsFeedObj.sortObjListByDate(objList);
						for(NewsFeedObj obj:objList){
							mAdapter.add(obj);
						}
					}
				}
			}

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mHomeActivity != null) {
			mHomeActivity = null;
		}
		getApplicationContext().unbindService(mConnection);
		mBound = false;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void changeEditable(){
		boolean isEditable = mIsEditable.get();
		mIsEditable.set(!isEditable);
		for(View view : mViewList){
			
			if (mIsEditable.get() == true) {
				final ImageView thumbView = (ImageView) view.findViewById(R.id.img_library_item);
				final ImageView deleteView = (ImageView) view.findViewById(R.id.img_delete_item);
				if(thumbView != null && deleteView != null){ 				
					
					// View.setLeft and setTop need API 11 (Honeycomb); on older versions the icon
					// only becomes visible.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						int heightOfThumb = thumbView.getHeight();
						// Example: a thumbnail 200 high in a view 300 wide draws about 152 wide,
						// so the padding is (300-152)/2 = 74.
						int widthOfThumb = (int)(heightOfThumb * NEWSFEDD_THUMBNAIL_SIZE_RATIO);
						int leftPadding = (thumbView.getWidth() - widthOfThumb) / 2;
						// Clamped to 0 when the view is not wider than the drawn image, for
						// example before layout when its width is 0.
						if(leftPadding <= 0){leftPadding = 0;}
				        deleteView.setLeft(leftPadding);
				        deleteView.setTop(0);
					} 
					deleteView.setVisibility(View.VISIBLE);					
				}
			} else {				
				final ImageView deleteView = (ImageView) view.findViewById(R.id.img_delete_item);
				if(deleteView != null){
					deleteView.setVisibility(View.INVISIBLE);
				}
			}
		}
	}


}
