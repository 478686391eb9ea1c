package com.dorvinor.newspaper.view;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.model.ArticleArticle;

/**
 * The <code>SearchListDecor</code> class is for on/off drop down list view.
 */
public class SearchListDecor {

	/** The instance. */
	private volatile static SearchListDecor mInstance;

	/** The window manager hosting the floating list. */
	private WindowManager mWindowManager;
	private PopupWindow mPopupWindow = null;
	private View mView;
	/**
	 * Direction of the next toggle tap. False means the next tap collapses the list to the arrow
	 * icon's width, and true means it restores the full width. Each new list starts it false and
	 * only the toggle flips it.
	 */
	private boolean mIsCollapsed = false;

	/** The m application. */
	private Application mApplication = null;

	/** The m list view. */
	private ListView mListView = null;
	
	private boolean mIsShowing = false;
	/**
	 * Instantiates a new search list decor.
	 */
	private SearchListDecor() {
	}

	/**
	 * Gets the single instance of SearchListDecor object.
	 * @return single instance of SearchListDecor
	 */
	public static SearchListDecor getInstance() {
		
		// The volatile field makes this unsynchronized first read see a fully built instance.
		if (mInstance == null) {
			synchronized (SearchListDecor.class) {
				if (mInstance == null) {
					mInstance = new SearchListDecor();
				}
			}
		}
		return mInstance;
	}

	/**
	 * Checks if is showing state.
	 *
	 * @return true, if is showing
	 */
	public boolean isIsShowing() {
		return mIsShowing;
	}
	/**
	 * Sets the list decor. Any currently shown floating view is closed first.
	 * 
	 * @param windowManager the window manager
	 * @param windowView the window view
	 * @param application the application
	 */
	public void setListDecor(WindowManager windowManager, View windowView, Application application) {
		// The old view is removed with the old window manager before both are replaced. Otherwise
		// it would stay attached with nothing left to remove it.
		closeFloatView();
		mWindowManager = windowManager;
		mView = windowView;
		mApplication = application;
	}

	/**
	 * Gets the list view.
	 * 
	 * @return the list view
	 */
	public ListView getListView() {
		return mListView;
	}

	/**
	 * Adds the on/off feature for a list view.
	 * 
	 * @param adapter the adapter
	 * @param searchText the search text
	 * @return the view
	 */
	public View addFuncForList(final ArrayAdapter<ArticleArticle> adapter, String searchText) {
		// Builds and attaches the floating result list. setListDecor must have supplied the
		// application first, because the window manager is always fetched again from it here.
		// A list still shown is closed first, as its view is replaced below.
		closeFloatView();
		mIsCollapsed = false;
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
		mWindowManager = (WindowManager) mApplication.getSystemService(Context.WINDOW_SERVICE);

		// A system-alert window floats above activities, and FLAG_NOT_FOCUSABLE leaves key input
		// with the window underneath.
		wmParams.type = LayoutParams.TYPE_SYSTEM_ALERT;

		wmParams.format = PixelFormat.RGBA_8888;
		wmParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE;
		wmParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		wmParams.x = 0;
		wmParams.y = 0;
		int orientation = mApplication.getResources().getConfiguration().orientation;
		
		// On a 1080x1920 portrait display this gives 1080x768. On a 1920x1080 landscape display it
		// gives 768x918.
		wmParams.width = (int) (mWindowManager.getDefaultDisplay().getWidth() * ((orientation == Configuration.ORIENTATION_PORTRAIT) ? 1 : 0.4f));
		wmParams.height = (int) (mWindowManager.getDefaultDisplay().getHeight() * ((orientation == Configuration.ORIENTATION_PORTRAIT) ? 0.4f : 0.85f));
		// The full width is kept so the toggle can restore it after a collapse.
		final int wmWidthWithResult = wmParams.width;
		LayoutInflater inflater = LayoutInflater.from(mApplication);
		mView = inflater.inflate(R.layout.list_search_library, null);
		// The view is attached before its children are looked up, and it replaces any view passed
		// to setListDecor.
		mWindowManager.addView(mView, wmParams);

		final ListView listView_search_lib = (ListView) mView.findViewById(R.id.list_search_lib);
		final TextView tv_no_result_found = (TextView) mView.findViewById(R.id.tv_no_result_found);
		mListView = listView_search_lib;
		// An empty adapter shows a "no result" message that includes the search text, and the
		// empty list is still attached.
		if (adapter.getCount() <= 0) {
			tv_no_result_found.setVisibility(View.VISIBLE);
			tv_no_result_found.setText(String.format(mApplication.getString(R.string.text_no_result_found_for), searchText));
		} else {
			tv_no_result_found.setVisibility(View.GONE);
		}
		listView_search_lib.setAdapter(adapter);
		listView_search_lib.setItemsCanFocus(false);
		mView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		LinearLayout linearLayout_on_off_list = (LinearLayout) mView.findViewById(R.id.linear_on_off_list);

		final ImageView up_imageView = (ImageView) mView.findViewById(R.id.img_on_off_list_up);
		final ImageView down_imageView = (ImageView) mView.findViewById(R.id.img_on_off_list_down);

		linearLayout_on_off_list.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				ViewGroup.LayoutParams layoutParams = mView.getLayoutParams();
				if (mIsCollapsed) {
					layoutParams.width = wmWidthWithResult;
					up_imageView.setImageResource(R.drawable.btn_collapse_list);
					down_imageView.setImageResource(R.drawable.btn_collapse_list);

					listView_search_lib.setSelected(true);
				} else {

					// When collapsed, only the arrow strip stays visible.
					layoutParams.width = up_imageView.getWidth();
					up_imageView.setImageResource(R.drawable.btn_expand_list);
					down_imageView.setImageResource(R.drawable.btn_expand_list);

				}
				// After closeFloatView the window manager is null, so no window layout update is
				// sent.
				if (mWindowManager != null) {
					mWindowManager.updateViewLayout(mView, layoutParams);
				}
				else if (mPopupWindow != null) {
					mPopupWindow.update(layoutParams.width, layoutParams.height);
				}
				mIsCollapsed = !mIsCollapsed;
			}

		});

		ImageView img_close_list = (ImageView) mView.findViewById(R.id.img_close_search_list);

		img_close_list.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				closeFloatView();
			}
		});
		mIsShowing = true;
		return mView;
	}

	/**
	 * Close float view.
	 */
	public void closeFloatView() {
		// A second call does nothing, because both references are cleared together.
		if(mWindowManager != null && mView != null) {
			mWindowManager.removeView(mView);
			mIsShowing = false;
			mView = null;
			mWindowManager = null;
		}
	}
}
