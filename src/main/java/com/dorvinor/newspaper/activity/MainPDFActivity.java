package com.dorvinor.newspaper.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterViewFlipper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFCore;
import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.R;
import com.dorvinor.newspaper.adapter.NewsPageAdapter;
import com.dorvinor.newspaper.adapter.SearchEditionListAdapter;
import com.dorvinor.newspaper.model.ArticleArticle;
import com.dorvinor.newspaper.model.EditionStateKeeper;
import com.dorvinor.newspaper.model.NewsFeedObj;
import com.dorvinor.newspaper.model.SearchTask;
import com.dorvinor.newspaper.model.SearchTaskResult;
import com.dorvinor.newspaper.service.DownloadService;
import com.dorvinor.newspaper.util.DatabaseHelper;
import com.dorvinor.newspaper.util.FileManager;
import com.dorvinor.newspaper.util.LOG;
import com.dorvinor.newspaper.view.ContentDialog;
import com.dorvinor.newspaper.view.PDFPageView;
import com.dorvinor.newspaper.view.SearchResultDialog;

import java.util.List;

/**
 * The reader of one edition. Started by DownloadService.startToRead with the extras file_key,
 * newsfeed_id, date_info, page_num (1-based; 0 or none opens where the reader left the edition)
 * and article_id (when not empty, that article's popup opens too).
 * <p>
 * Pages turn by a sideways swipe over the pages, or through jumpToPage and the search. In
 * landscape one pager position shows two pages (see NewsPageAdapter): position 0 shows page 1 on
 * the right half, position p shows pages 2p and 2p+1.
 */
public class MainPDFActivity extends BaseActivity {

	private static MainPDFActivity mInstance = null;

	private MuPDFCore mCore = null;
	private DatabaseHelper mHelper = null;
	private AdapterViewFlipper mDocView = null;
	private View mSearchFrame = null;
	private EditText mSearchField = null;
	private ListView mSearchList = null;
	private TextView mPageRange = null;

	private String mFileKey = null;
	private String mNewsFeedId = null;
	private String mDateInfo = null;
	private NewsFeedObj mNewsFeedObj = null;
	/** Pager position shown, and the page index (0-based) kept for it: the left page in landscape. */
	private int mPosition = 0;
	private int mPageIdx = 0;

	private String mSearchText = null;
	private SearchTask mSearchTask = null;
	/** Hits of the last marked search, in PDF points; null when none are marked. */
	private SearchTaskResult mSearchResult = null;

	/** Where a touch went down on the pages, for the swipe; null when it did not. */
	private PointF mSwipeStart = null;

	public static MainPDFActivity getInstance() {
		return mInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		TAG = "MainPDFActivity";
		super.onCreate(savedInstanceState);
		mInstance = this;
		setContentView(R.layout.activity_main);

		mDocView = (AdapterViewFlipper) findViewById(R.id.doc_view);
		// The page comes back through openEdition; the flipper's own restore would bring back the
		// position of the other orientation.
		mDocView.setSaveEnabled(false);
		mPageRange = (TextView) findViewById(R.id.tv_page_range);
		mSearchFrame = findViewById(R.id.frame_search_field);
		mSearchField = (EditText) findViewById(R.id.et_search_field);
		mSearchList = (ListView) findViewById(R.id.list_search_lib);

		if (CONFIG.IS_SEARCH_AVAILABLE) {
			mSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// The enter key comes as a down and an up event: the search starts on the down.
					if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
							|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
						if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
							searchEdition(v.getText().toString());
						}
						return true;
					}
					return false;
				}
			});
		} else {
			mSearchFrame.setVisibility(View.GONE);
		}

		// A recreated reader (e.g. turned) keeps its edition and page and does not open the
		// article again.
		if (savedInstanceState != null) {
			openEdition(savedInstanceState, false);
		} else {
			openEdition(getIntent().getExtras(), true);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		openEdition(intent.getExtras(), true);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("file_key", mFileKey);
		outState.putString("newsfeed_id", mNewsFeedId);
		outState.putString("date_info", mDateInfo);
		outState.putInt("page_num", mPageIdx + 1);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EditionStateKeeper.getInstance(this).saveArticleToPersist();
		// The article text sizes that ContentDialog changed, read back by MainApplicatoin.
		getSharedPreferences(getPackageName(), MODE_PRIVATE).edit()
				.putFloat(CONFIG.PREF_FIELD_ARTICLE_TITLE_SIZE, CONFIG.articleTitleSize)
				.putFloat(CONFIG.PREF_FIELD_ARTICLE_CONTENT_SIZE, CONFIG.articleContentSize).commit();
		// Keeps the page reached (NewsFeedObj.currentPageNum) for the next opening.
		DownloadService service = DownloadService.getInstance();
		if (service != null) {
			service.saveDownloadInfo();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mSearchTask != null) {
			mSearchTask.cancel(true);
		}
		if (mCore != null) {
			mCore.onDestroy();
			mCore = null;
		}
		// A newer reader may use the database already.
		if (mInstance == this) {
			mInstance = null;
			if (mHelper != null) {
				mHelper.close();
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (mSearchList.getVisibility() == View.VISIBLE) {
			mSearchList.setVisibility(View.GONE);
			return;
		}
		super.onBackPressed();
	}

	/** A sideways move over the pages longer than a sixth of their width turns the page. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mSwipeStart = isOnPages(ev) ? new PointF(ev.getX(), ev.getY()) : null;
				break;
			case MotionEvent.ACTION_UP:
				if (mSwipeStart != null) {
					float dx = ev.getX() - mSwipeStart.x;
					float dy = ev.getY() - mSwipeStart.y;
					mSwipeStart = null;
					if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > mDocView.getWidth() / 6) {
						LOG.d(TAG, "Swipe of %f", dx);
						showPosition(dx < 0 ? mPosition + 1 : mPosition - 1);
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				mSwipeStart = null;
				break;
			default:
				break;
		}
		return super.dispatchTouchEvent(ev);
	}

	public String getDateInfo() {
		return mDateInfo;
	}

	public String getFileKey() {
		return mFileKey;
	}

	/** Goes to the page (1-based) and, for an article id, shows that article's popup. */
	public void jumpToPage(int page, String articleId) {
		LOG.d(TAG, "Jump to page %d, article %s", page, articleId);
		showPage(page - 1);
		if (articleId != null && articleId.length() > 0) {
			showArticle(articleId);
		}
	}

	/**
	 * A search result was tapped: goes to the article's page, marks the searched word on it and
	 * shows the article with the word highlighted.
	 */
	public void finishSearch(List<ArticleArticle> articleList, int position) {
		ArticleArticle article = articleList.get(position);
		mSearchList.setVisibility(View.GONE);
		showPage(article.getPage_No() - 1);
		markHits(article.getPage_No() - 1, mSearchText);

		SearchResultDialog dialog = SearchResultDialog.getInstance();
		dialog.setData(article);
		dialog.setHighLightWord(mSearchText);
		dialog.show(getSupportFragmentManager(), "");
	}

	/** Opens the edition of the extras (unless it is open) at the page asked for. */
	private void openEdition(Bundle extras, boolean showArticle) {
		String fileKey = extras != null ? extras.getString("file_key") : null;
		if (fileKey == null) {
			LOG.e(TAG, "No edition to open");
			finish();
			return;
		}
		mNewsFeedId = extras.getString("newsfeed_id");
		mDateInfo = extras.getString("date_info");
		String articleId = extras.getString("article_id");
		int pageNum = extras.getInt("page_num", 0);
		mNewsFeedObj = findNewsFeedObj(mNewsFeedId);
		if (pageNum <= 0) {
			pageNum = mNewsFeedObj != null ? mNewsFeedObj.getCurrentPageNum() : CONFIG.PAGE_NUM_START;
		}
		LOG.d(TAG, "Open edition %s at page %d", fileKey, pageNum);

		if (mCore == null || !fileKey.equals(mFileKey)) {
			if (mCore != null) {
				mCore.onDestroy();
				mCore = null;
			}
			String editionDir = FileManager.getArchiveDir() + fileKey + "/";
			try {
				mCore = new MuPDFCore(this, editionDir + fileKey + CONFIG.PDF_NAME);
			} catch (Exception e) {
				LOG.e(TAG, "Can not open edition %s : %s", fileKey, e.toString());
				Toast.makeText(this, R.string.open_failed, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			mHelper = DatabaseHelper.getInstance();
			mHelper.open(fileKey);
			mFileKey = fileKey;
			clearSearch();
			mDocView.setAdapter(new NewsPageAdapter(this, mCore, mHelper));
		}
		showPage(pageNum - 1);
		if (showArticle && articleId != null && articleId.length() > 0) {
			showArticle(articleId);
		}
	}

	/** The edition's entry in the download service, where the page reached is kept. */
	private NewsFeedObj findNewsFeedObj(String newsFeedId) {
		DownloadService service = DownloadService.getInstance();
		if (service == null || newsFeedId == null) {
			return null;
		}
		NewsFeedObj retVal = NewsFeedObj.getObj(service.getNewsFeedObjList(), newsFeedId);
		if (retVal == null) {
			retVal = NewsFeedObj.getObj(service.getStoredNewsFeed(), newsFeedId);
		}
		return retVal;
	}

	private void showArticle(String articleId) {
		ArticleArticle article = mHelper.getArticleInfo(articleId);
		if (article == null) {
			LOG.e(TAG, "No article %s", articleId);
			return;
		}
		ContentDialog dialog = ContentDialog.getInstance();
		dialog.setData(article);
		if (dialog.isVisible()) {
			dialog.dismiss();
		}
		dialog.show(getSupportFragmentManager(), "");
	}

	private boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/** Position showing the page index: in landscape 0 for index 0, (idx + 1) / 2 after. */
	private int getPositionOfPage(int pageIdx) {
		return isLandscape() ? (pageIdx + 1) / 2 : pageIdx;
	}

	/** Page index kept for the position: in landscape its left page (2p - 1), or 0. */
	private int getPageOfPosition(int position) {
		if (isLandscape()) {
			return position > 0 ? position * 2 - 1 : 0;
		}
		return position;
	}

	private void showPage(int pageIdx) {
		showPosition(getPositionOfPage(pageIdx));
	}

	/** Shows the position (kept within the edition) and writes the page reached back. */
	private void showPosition(int position) {
		if (mCore == null || mCore.countPages() <= 0) {
			return;
		}
		int lastPosition = getPositionOfPage(mCore.countPages() - 1);
		position = Math.max(0, Math.min(position, lastPosition));
		mPosition = position;
		mPageIdx = getPageOfPosition(position);
		if (mDocView.getDisplayedChild() != position || mDocView.getCurrentView() == null) {
			mDocView.setDisplayedChild(position);
		}
		if (mNewsFeedObj != null) {
			mNewsFeedObj.setCurrentPageNum(mPageIdx + 1);
		}
		updatePageRange();
		showSearchBoxes();
	}

	private void updatePageRange() {
		int count = mCore.countPages();
		int first = mPageIdx + 1;
		if (isLandscape() && mPosition > 0 && first < count) {
			mPageRange.setText(String.format("%d-%d / %d", first, first + 1, count));
		} else {
			mPageRange.setText(String.format("%d / %d", first, count));
		}
	}

	private PDFPageView getCurrentPageView() {
		View view = mDocView.getCurrentView();
		// The flipper wraps each page in a frame of its own.
		if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0
				&& ((ViewGroup) view).getChildAt(0) instanceof PDFPageView) {
			return (PDFPageView) ((ViewGroup) view).getChildAt(0);
		}
		return null;
	}

	private boolean isOnPages(MotionEvent ev) {
		if (mSearchList.getVisibility() == View.VISIBLE) {
			return false;
		}
		Rect searchRect = new Rect();
		if (mSearchFrame.getVisibility() == View.VISIBLE && mSearchFrame.getGlobalVisibleRect(searchRect)
				&& searchRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
			return false;
		}
		return true;
	}

	/** Lists the articles of this edition holding the text, or says that none does. */
	private void searchEdition(String text) {
		final String searchText = text.trim();
		if (searchText.length() == 0 || mHelper == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
		clearSearch();
		mSearchText = searchText;
		AsyncTask<Void, Void, List<ArticleArticle>> searchTask = new AsyncTask<Void, Void, List<ArticleArticle>>() {
			@Override
			protected List<ArticleArticle> doInBackground(Void... params) {
				return mHelper.searchKeyword(searchText);
			}

			@Override
			protected void onPostExecute(List<ArticleArticle> articleList) {
				if (isFinishing()) {
					return;
				}
				LOG.d(TAG, "%d articles hold %s", articleList.size(), searchText);
				if (articleList.isEmpty()) {
					mSearchList.setVisibility(View.GONE);
					Toast.makeText(MainPDFActivity.this,
							String.format(getString(R.string.text_no_result_found_for), searchText),
							Toast.LENGTH_SHORT).show();
				} else {
					mSearchList.setAdapter(new SearchEditionListAdapter(MainPDFActivity.this, articleList,
							MainPDFActivity.this));
					mSearchList.setVisibility(View.VISIBLE);
				}
			}
		};
		searchTask.execute();
	}

	/** Finds the text on the page in the background and marks it when found. */
	private void markHits(final int pageIdx, String text) {
		if (mSearchTask != null) {
			mSearchTask.cancel(true);
		}
		mSearchResult = null;
		showSearchBoxes();
		if (text == null) {
			return;
		}
		mSearchTask = new SearchTask(mCore, this, text) {
			@Override
			protected void onTextFound(SearchTaskResult result) {
				mSearchResult = result;
				showSearchBoxes();
			}

			@Override
			protected void onTextNotFound(int page) {
				LOG.d(TAG, "Text not found on page %d", page + 1);
			}
		};
		mSearchTask.execute(pageIdx);
	}

	private void clearSearch() {
		if (mSearchTask != null) {
			mSearchTask.cancel(true);
			mSearchTask = null;
		}
		mSearchText = null;
		mSearchResult = null;
		showSearchBoxes();
	}

	/** Puts the marked hits on the page view when their page is shown; clears them otherwise. */
	private void showSearchBoxes() {
		PDFPageView pageView = getCurrentPageView();
		if (pageView == null) {
			return;
		}
		if (mSearchResult == null || getPositionOfPage(mSearchResult.pageNumber) != mPosition) {
			pageView.setSearchBoxes(null);
			return;
		}
		pageView.setSearchBoxes(toPageUnits(mSearchResult, pageView.getPageSize()));
	}

	/**
	 * Turns the boxes from PDF points into the page view's units (those of the database), moved
	 * onto the right half for the right page of a landscape spread (index 0 and even indexes).
	 */
	private RectF[] toPageUnits(SearchTaskResult result, PointF viewSize) {
		float ratioX = CONFIG.SIZE_RATIO_REAL_TO_DB;
		float ratioY = CONFIG.SIZE_RATIO_REAL_TO_DB;
		PointF dbSize = mHelper.getPageDimensions(result.pageNumber);
		if (dbSize != null && result.sizeOfPDF.x > 0 && result.sizeOfPDF.y > 0) {
			ratioX = dbSize.x / result.sizeOfPDF.x;
			ratioY = dbSize.y / result.sizeOfPDF.y;
		}
		int dx = 0;
		if (isLandscape() && result.pageNumber % 2 == 0 && viewSize != null) {
			dx = (int) (viewSize.x / 2);
		}
		RectF[] boxes = new RectF[result.searchBoxes.length];
		for (int idx = 0; idx < boxes.length; idx++) {
			RectF box = result.searchBoxes[idx];
			boxes[idx] = new RectF(box.left * ratioX + dx, box.top * ratioY, box.right * ratioX + dx, box.bottom * ratioY);
		}
		return boxes;
	}
}
