package com.dorvinor.newspaper.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;

import com.dorvinor.newspaper.CONFIG;
import com.dorvinor.newspaper.model.ArticleArticle;
import com.dorvinor.newspaper.model.NewsFeedObj;
import com.dorvinor.newspaper.model.PageLink;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the database of the open edition. The edition folder
 * {@code FileManager.getArchiveDir() + fileKey + "/"} holds {@code <fileKey>.pdf},
 * {@code <fileKey>.sqlite}, {@code pagepng/} (page pictures) and {@code ImageGallery/} (gallery
 * pictures). The database, opened read-only:
 * <pre>
 * CREATE TABLE pages (page_no INTEGER PRIMARY KEY, width REAL, height REAL, png TEXT);
 * CREATE TABLE articles (article_id TEXT PRIMARY KEY, page_no INTEGER, headline1 TEXT, headline2 TEXT,
 *         byline TEXT, content TEXT, continuation_id TEXT);
 * CREATE TABLE links (page_no INTEGER, type INTEGER, left INTEGER, top INTEGER, right INTEGER,
 *         bottom INTEGER, article_id TEXT, target TEXT, title TEXT, name TEXT);
 * CREATE TABLE gallery (title TEXT, name TEXT, caption TEXT, ord INTEGER);
 * </pre>
 * page_no counts from 1. pages.png is a file name inside pagepng/, gallery.name one inside
 * ImageGallery/. links.type is a PageLink.TYPE_OF_* value: 1 article (article_id), 2 url
 * (target), 4 continuation (article_id of the continued part), 8 gallery (title), 16 video
 * (target), 32 picture (title and name of a gallery picture). Link rectangles are in the units of
 * the page's width and height, with the origin at the page's top left corner.
 * <p>
 * The page methods take the 0-based page index the pager uses (index = page_no - 1); an index
 * with no page gives null or an empty list.
 */
public class DatabaseHelper {
	private static final String TAG = "DatabaseHelper";

	private static final String LINK_COLUMNS = "\"left\", top, \"right\", bottom, article_id, target, title, name";
	private static final String ARTICLE_COLUMNS = "article_id, headline1, headline2, byline, content, continuation_id, page_no";

	private static DatabaseHelper mInstance = null;

	private SQLiteDatabase mDatabase = null;
	private String mFileKey = null;
	private String mEditionDir = null;

	private DatabaseHelper() {
	}

	public static synchronized DatabaseHelper getInstance() {
		if (mInstance == null) {
			mInstance = new DatabaseHelper();
		}
		return mInstance;
	}

	/**
	 * Opens the database of the edition with this file key, closing the one open before; an
	 * edition without a database leaves none open.
	 */
	public synchronized void open(String fileKey) {
		if (fileKey != null && fileKey.equals(mFileKey) && mDatabase != null && mDatabase.isOpen()) {
			return;
		}
		close();
		String editionDir = getEditionDir(fileKey);
		String path = editionDir + fileKey + CONFIG.SQLITE_NAME;
		if (!new File(path).isFile()) {
			LOG.e(TAG, "No database for edition %s", fileKey);
			return;
		}
		mDatabase = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		mFileKey = fileKey;
		mEditionDir = editionDir;
		LOG.d(TAG, "Opened %s", path);
	}

	public synchronized void close() {
		if (mDatabase != null) {
			mDatabase.close();
		}
		mDatabase = null;
		mFileKey = null;
		mEditionDir = null;
	}

	/** Width and height of the page, or null. */
	public synchronized PointF getPageDimensions(int pageIdx) {
		PointF retVal = null;
		if (mDatabase == null) {
			return null;
		}
		Cursor cursor = mDatabase.rawQuery("SELECT width, height FROM pages WHERE page_no = ?",
				new String[] { String.valueOf(pageIdx + 1) });
		if (cursor.moveToFirst()) {
			retVal = new PointF(cursor.getFloat(0), cursor.getFloat(1));
		}
		cursor.close();
		return retVal;
	}

	/** The picture of the page from pagepng/, or null. */
	public synchronized Bitmap getPageThumbnail(int pageIdx) {
		Bitmap retVal = null;
		if (mDatabase == null) {
			return null;
		}
		Cursor cursor = mDatabase.rawQuery("SELECT png FROM pages WHERE page_no = ?",
				new String[] { String.valueOf(pageIdx + 1) });
		if (cursor.moveToFirst() && !cursor.isNull(0)) {
			String path = mEditionDir + CONFIG.PNG_FOLDER_NAME + cursor.getString(0);
			if (new File(path).isFile()) {
				retVal = BitmapFactory.decodeFile(path);
			}
		}
		cursor.close();
		return retVal;
	}

	public List<PageArticle> getArticleDimensionsForPage(int pageIdx) {
		List<PageArticle> retList = new ArrayList<PageArticle>();
		for (String[] each : getLinks(pageIdx, PageLink.TYPE_OF_ARTICLE)) {
			retList.add(new PageArticle(toRect(each), each[4]));
		}
		return retList;
	}

	public List<PageUrl> getUrlDimensionsForPage(int pageIdx) {
		List<PageUrl> retList = new ArrayList<PageUrl>();
		for (String[] each : getLinks(pageIdx, PageLink.TYPE_OF_URL)) {
			retList.add(new PageUrl(toRect(each), each[5]));
		}
		return retList;
	}

	public List<PageContinuation> getContinuationDimensionsForPage(int pageIdx) {
		List<PageContinuation> retList = new ArrayList<PageContinuation>();
		for (String[] each : getLinks(pageIdx, PageLink.TYPE_OF_CONTINUATION)) {
			retList.add(new PageContinuation(toRect(each), each[4]));
		}
		return retList;
	}

	public List<PageVideo> getVideoDimensionsForPage(int pageIdx) {
		List<PageVideo> retList = new ArrayList<PageVideo>();
		for (String[] each : getLinks(pageIdx, PageLink.TYPE_OF_VIDEO)) {
			retList.add(new PageVideo(toRect(each), each[5]));
		}
		return retList;
	}

	public List<PageGallery> getGalleryDimensionsForPage(int pageIdx) {
		List<PageGallery> retList = new ArrayList<PageGallery>();
		for (String[] each : getLinks(pageIdx, PageLink.TYPE_OF_GALLERY)) {
			retList.add(new PageGallery(toRect(each), each[6]));
		}
		return retList;
	}

	public List<PagePic> getPictureDimensionsForPage(int pageIdx) {
		List<PagePic> retList = new ArrayList<PagePic>();
		for (String[] each : getLinks(pageIdx, PageLink.TYPE_OF_PICTURE)) {
			retList.add(new PagePic(toRect(each), each[6], each[7]));
		}
		return retList;
	}

	/* The addOffset methods give copies moved right by dx, for the right page of a spread. */

	public List<PageArticle> addOffset(List<PageArticle> list, int dx) {
		List<PageArticle> retList = new ArrayList<PageArticle>();
		for (PageArticle each : list) {
			retList.add(new PageArticle(offsetRect(each.getRect(), dx), each.getArticleId()));
		}
		return retList;
	}

	public List<PageUrl> addOffsetForUrl(List<PageUrl> list, int dx) {
		List<PageUrl> retList = new ArrayList<PageUrl>();
		for (PageUrl each : list) {
			retList.add(new PageUrl(offsetRect(each.getRect(), dx), each.getTarget()));
		}
		return retList;
	}

	public List<PageContinuation> addOffsetForContinuation(List<PageContinuation> list, int dx) {
		List<PageContinuation> retList = new ArrayList<PageContinuation>();
		for (PageContinuation each : list) {
			retList.add(new PageContinuation(offsetRect(each.getRect(), dx), each.getArticleId()));
		}
		return retList;
	}

	public List<PageVideo> addOffsetForPageVideo(List<PageVideo> list, int dx) {
		List<PageVideo> retList = new ArrayList<PageVideo>();
		for (PageVideo each : list) {
			retList.add(new PageVideo(offsetRect(each.getRect(), dx), each.getTarget()));
		}
		return retList;
	}

	public List<PageGallery> addOffsetForPageGallery(List<PageGallery> list, int dx) {
		List<PageGallery> retList = new ArrayList<PageGallery>();
		for (PageGallery each : list) {
			retList.add(new PageGallery(offsetRect(each.getRect(), dx), each.getTitle()));
		}
		return retList;
	}

	public List<PagePic> addOffsetForPagePic(List<PagePic> list, int dx) {
		List<PagePic> retList = new ArrayList<PagePic>();
		for (PagePic each : list) {
			retList.add(new PagePic(offsetRect(each.getRect(), dx), each.getTitle(), each.getName()));
		}
		return retList;
	}

	/** The article with this id, its page_no 1-based; null when the edition has none. */
	public synchronized ArticleArticle getArticleInfo(String articleId) {
		ArticleArticle retVal = null;
		if (mDatabase == null || articleId == null) {
			return null;
		}
		Cursor cursor = mDatabase.rawQuery("SELECT " + ARTICLE_COLUMNS + " FROM articles WHERE article_id = ?",
				new String[] { articleId });
		if (cursor.moveToFirst()) {
			retVal = toArticle(cursor);
		}
		cursor.close();
		return retVal;
	}

	public synchronized String getGalleryDir() {
		return mEditionDir + CONFIG.GALLERY_FOLDER_NAME;
	}

	/** Fills names (full paths) and captions of the gallery's pictures, in their order. */
	public synchronized void getPicturesForGallery(String title, List<String> names, List<String> captions) {
		if (mDatabase == null) {
			return;
		}
		Cursor cursor = mDatabase.rawQuery("SELECT name, caption FROM gallery WHERE title = ? ORDER BY ord",
				new String[] { title });
		while (cursor.moveToNext()) {
			names.add(getGalleryDir() + cursor.getString(0));
			captions.add(cursor.isNull(1) ? "" : cursor.getString(1));
		}
		cursor.close();
	}

	/** Articles of the open edition whose headline or text holds the keyword. */
	public synchronized List<ArticleArticle> searchKeyword(String keyword) {
		if (mDatabase == null) {
			return new ArrayList<ArticleArticle>();
		}
		return searchKeyword(mDatabase, keyword);
	}

	/**
	 * Articles of each edition whose headline or text holds the keyword, edition by edition,
	 * each with its NewsFeedObj set. Opens each edition's database by itself, so no edition
	 * needs to be open; an edition without a database is skipped.
	 */
	public List<ArticleArticle> searchKeywordInAllDatabase(List<NewsFeedObj> newsFeedObjList, String keyword) {
		List<ArticleArticle> retList = new ArrayList<ArticleArticle>();
		for (NewsFeedObj eachObj : newsFeedObjList) {
			String fileKey = eachObj.getFileKey();
			String path = getEditionDir(fileKey) + fileKey + CONFIG.SQLITE_NAME;
			if (!new File(path).isFile()) {
				LOG.d(TAG, "No database to search in %s", path);
				continue;
			}
			SQLiteDatabase database = null;
			try {
				database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
				for (ArticleArticle eachArticle : searchKeyword(database, keyword)) {
					eachArticle.setNewsFeedOjb(eachObj);
					retList.add(eachArticle);
				}
			} catch (Exception e) {
				LOG.e(TAG, "Can not search %s : %s", path, e.toString());
			} finally {
				if (database != null) {
					database.close();
				}
			}
		}
		return retList;
	}

	private static List<ArticleArticle> searchKeyword(SQLiteDatabase database, String keyword) {
		List<ArticleArticle> retList = new ArrayList<ArticleArticle>();
		if (keyword == null || keyword.trim().length() == 0) {
			return retList;
		}
		// LIKE ignores case; the wildcards of the keyword itself are escaped.
		String pattern = "%" + keyword.trim().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
		Cursor cursor = database.rawQuery("SELECT " + ARTICLE_COLUMNS + " FROM articles"
				+ " WHERE headline1 LIKE ? ESCAPE '\\' OR headline2 LIKE ? ESCAPE '\\' OR content LIKE ? ESCAPE '\\'"
				+ " ORDER BY page_no, article_id", new String[] { pattern, pattern, pattern });
		while (cursor.moveToNext()) {
			retList.add(toArticle(cursor));
		}
		cursor.close();
		return retList;
	}

	private static ArticleArticle toArticle(Cursor cursor) {
		return new ArticleArticle(cursor.getString(0), cursor.getString(1), cursor.getString(2),
				cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6));
	}

	private static String getEditionDir(String fileKey) {
		return FileManager.getArchiveDir() + fileKey + "/";
	}

	/** Rows of left, top, right, bottom, article_id, target, title, name. */
	private synchronized List<String[]> getLinks(int pageIdx, int type) {
		List<String[]> retList = new ArrayList<String[]>();
		if (mDatabase == null) {
			return retList;
		}
		Cursor cursor = mDatabase.rawQuery("SELECT " + LINK_COLUMNS + " FROM links WHERE page_no = ? AND type = ?",
				new String[] { String.valueOf(pageIdx + 1), String.valueOf(type) });
		while (cursor.moveToNext()) {
			String[] row = new String[8];
			for (int idx = 0; idx < row.length; idx++) {
				row[idx] = cursor.getString(idx);
			}
			retList.add(row);
		}
		cursor.close();
		return retList;
	}

	private static Rect toRect(String[] row) {
		return new Rect(Integer.parseInt(row[0]), Integer.parseInt(row[1]), Integer.parseInt(row[2]),
				Integer.parseInt(row[3]));
	}

	private static Rect offsetRect(Rect rect, int dx) {
		Rect retVal = new Rect(rect);
		retVal.offset(dx, 0);
		return retVal;
	}

	/** A link's type and box; each kind below adds the columns it uses. */
	private static abstract class Link implements PageLink {
		private final int mType;
		private final Rect mRect;

		Link(int type, Rect rect) {
			mType = type;
			mRect = rect;
		}

		public int getType() {
			return mType;
		}

		public Rect getRect() {
			return mRect;
		}
	}

	public static class PageArticle extends Link {
		private final String mArticleId;

		public PageArticle(Rect rect, String articleId) {
			super(TYPE_OF_ARTICLE, rect);
			mArticleId = articleId;
		}

		public String getArticleId() {
			return mArticleId;
		}
	}

	public static class PageUrl extends Link {
		private final String mTarget;

		public PageUrl(Rect rect, String target) {
			super(TYPE_OF_URL, rect);
			mTarget = target;
		}

		public String getTarget() {
			return mTarget;
		}
	}

	public static class PageContinuation extends Link {
		private final String mArticleId;

		public PageContinuation(Rect rect, String articleId) {
			super(TYPE_OF_CONTINUATION, rect);
			mArticleId = articleId;
		}

		public String getArticleId() {
			return mArticleId;
		}
	}

	public static class PageVideo extends Link {
		private final String mTarget;

		public PageVideo(Rect rect, String target) {
			super(TYPE_OF_VIDEO, rect);
			mTarget = target;
		}

		public String getTarget() {
			return mTarget;
		}
	}

	public static class PageGallery extends Link {
		private final String mTitle;

		public PageGallery(Rect rect, String title) {
			super(TYPE_OF_GALLERY, rect);
			mTitle = title;
		}

		public String getTitle() {
			return mTitle;
		}
	}

	public static class PagePic extends Link {
		private final String mTitle;
		private final String mName;

		public PagePic(Rect rect, String title, String name) {
			super(TYPE_OF_PICTURE, rect);
			mTitle = title;
			mName = name;
		}

		public String getTitle() {
			return mTitle;
		}

		public String getName() {
			return mName;
		}
	}
}
