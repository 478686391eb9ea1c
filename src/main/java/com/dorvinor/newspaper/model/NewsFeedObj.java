/*
 * Model for one feed item that extends java.util.Observable so that views can watch it, and is
 * Serializable for storage. Its state moves through NewsFeedState values, and setNewsFeedState and
 * updateStateOfObj end in stateChanged, which notifies registered observers on the calling thread.
 * Static helpers search, filter and date-sort lists of items, and setOrDownloadBitmapForView fills
 * an ImageView from memory, from the image cache or through a caller-supplied AsyncTask.
 * Observable is not Serializable, so its no-arg constructor runs on deserialization and a restored
 * item has no observers until they register again.
 */
package com.dorvinor.newspaper.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.dorvinor.newspaper.activity.HomeActivity;
import com.dorvinor.newspaper.service.DownloadService;
import com.dorvinor.newspaper.util.Downloader;
import com.dorvinor.newspaper.util.FileManager;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Observable;

public class NewsFeedObj extends Observable implements Serializable {
	/**
	 * Fixed version stamp for Java serialization; changing it makes items written under the old
	 * value fail to deserialize.
	 */
	private static final long serialVersionUID = 1025L;

	/**
	 * New items start notAvailable, the state that updateStateOfObj treats as needing a request to
	 * the download service.
	 */
	public NewsFeedState newsFeedState = NewsFeedState.notAvailable;
	public Event newsFeedEvent = Event.normal;
	public String itemThumbPath = null;
	public String itemFileSize = null;
	public int pagesCount = 0;
	public int downloadProgress = 0;
	public int idx = 0; //position of item in list
	public String date = null;
	public String displayDate = null;
	public String id = null;
	public String url = null;
	public String downloadFileName = null;
	public String unzipFilePath = null;
	public String fileKey = null; //key to read file on store
	public long fileSizeNum = 0;
	public long finishedFileSizeNum = 0;

	private transient Downloader downloader = null;
	/**
	 * Bitmap does not implement Serializable, so this field must stay transient or writing the
	 * item throws NotSerializableException.
	 */
	private transient Bitmap thumbnail_bm = null;

	private boolean isSpecial = false;
	private boolean isLocked = true;

	private int version = -1;
	private String md5Value = null;

	/**
	 * Page numbering for this field starts at 1, not 0.
	 */
	private int currentPageNum = 1;

	/**
	 * notify all its observers that its state has changed.
	 */
	public void stateChanged() {
		// setChanged must come first: without it notifyObservers returns without calling anyone,
		// and notifyObservers clears the flag again afterwards.
		setChanged();
		notifyObservers();
	}

	/**
	 * Linear scan using eqaulsTo, so a match is by id alone; returns false when either the list or
	 * obj is null.
	 */
	public static boolean hasObj(List<NewsFeedObj> objList, NewsFeedObj obj) {

		boolean retVal = false;

		if (objList != null && obj != null) {
			Iterator<NewsFeedObj> iterator = objList.iterator();
			while (iterator.hasNext()) {
				NewsFeedObj eachObj = iterator.next();
				if (eachObj.eqaulsTo(obj)) {
					retVal = true;
					break;
				}
			}
		}

		return retVal;
	}

	/**
	 * Returns the first element whose id equals the given id, or null when the list or id is null
	 * or nothing matches; with ids "a", "b", "a" and id "a", the element at index 0 is returned.
	 */
	public static NewsFeedObj getObj(List<NewsFeedObj> objList, String id) {

		NewsFeedObj retVal = null;

		if (objList != null && id != null) {
			for (NewsFeedObj eachObj : objList) {
				if (eachObj.getId().equals(id)) {
					retVal = eachObj;
					break;
				}
			}
		}

		return retVal;
	}

	/**
	 * Returns a new list in input order, empty rather than null when objList is null; the state is
	 * compared by identity, which is exact for enum constants.
	 */
	public static List<NewsFeedObj> getObjList(List<NewsFeedObj> objList,
											   NewsFeedState state) {

		List<NewsFeedObj> retList = new ArrayList<NewsFeedObj>();

		if (objList != null) {
			for (NewsFeedObj eachOjb : objList) {
				if (eachOjb.getNewsFeedState() == state) {
					retList.add(eachOjb);
				}
			}
		}

		return retList;

	}

	/**
	 * Sorts the caller's list in place with NewsFeedObjComparator, newest date first; a null list
	 * is left alone.
	 */
	public static void sortObjListByDate(List<NewsFeedObj> objList) {
		if (objList != null) {
			Collections.sort(objList, new NewsFeedObjComparator());
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDownloadFileName() {
		return downloadFileName;
	}

	public void setDownloadFileName(String downloadFileName) {
		this.downloadFileName = downloadFileName;
	}

	public String getUnzipFilePath() {
		return unzipFilePath;
	}

	public void setUnzipFilePath(String unzipFilePath) {
		this.unzipFilePath = unzipFilePath;
	}

	public long getFileSizeNum() {
		return fileSizeNum;
	}

	public void setFileSizeNum(long fileSizeNum) {
		this.fileSizeNum = fileSizeNum;
	}

	public long getFinishedFileSizeNum() {
		return finishedFileSizeNum;
	}

	public void setFinishedFileSizeNum(long finishedFileSizeNum) {
		this.finishedFileSizeNum = finishedFileSizeNum;
	}

	public int getPagesCount() {
		return pagesCount;
	}

	public void setPagesCount(int pagesCount) {
		this.pagesCount = pagesCount;
	}

	public int getDownloadProgress() {
		return downloadProgress;
	}

	public void setDownloadProgress(int downloadProgress) {
		this.downloadProgress = downloadProgress;
	}

	public NewsFeedState getNewsFeedState() {
		return newsFeedState;
	}

	/**
	 * Every call notifies observers, even when the new state equals the old one.
	 */
	public void setNewsFeedState(NewsFeedState newsFeedState) {

		this.newsFeedState = newsFeedState;
		stateChanged();
	}

	public String getItemFileSize() {
		return itemFileSize;
	}

	public void setItemFileSize(String itemFileSize) {
		this.itemFileSize = itemFileSize;
	}

	public String getItemThumbPath() {
		return itemThumbPath;
	}

	public void setItemThumbPath(String itemThumbPath) {
		this.itemThumbPath = itemThumbPath;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDisplayDate() {
		return displayDate;
	}

	public void setDisplayDate(String string) {
		this.displayDate = string;
	}

	public int getIdx() {
		return idx;
	}

	public void setIdx(int idx) {
		this.idx = idx;
	}

	/**
	 * Compares ids only, so two items with the same id count as equal however their other fields
	 * differ.
	 */
	public boolean eqaulsTo(NewsFeedObj obj) {
		return this.id.equals(obj.id);
	}

	public Downloader getDownloader() {
		return downloader;
	}

	public void setDownloader(Downloader downloader) {
		this.downloader = downloader;
	}

	public String getFileKey() {
		return fileKey;
	}

	public void setFileKey(String fileKey) {
		this.fileKey = fileKey;
	}

	public Bitmap getThumbnail() {
		return thumbnail_bm;
	}

	public void setThumbnail(Bitmap thumbnail_bm) {
		this.thumbnail_bm = thumbnail_bm;
	}

	public boolean isSpecial() {
		return isSpecial;
	}

	public void setSpecial(boolean isSpecial) {
		this.isSpecial = isSpecial;
	}

	public boolean isLocked() {
		return isLocked;
	}

	public void setLocked(boolean isLocked) {
		this.isLocked = isLocked;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getMd5Value() {
		return md5Value;
	}

	public void setMd5Value(String md5Value) {
		this.md5Value = md5Value;
	}

	public int getCurrentPageNum() {
		return currentPageNum;
	}

	public void setCurrentPageNum(int curPageNum) {
		this.currentPageNum = curPageNum;
	}

	/**
	 * Looks for a thumbnail in three places in order: the in-memory bitmap, then the image cache
	 * file keyed by the item's id, then task, started with the thumbnail path as its only
	 * parameter. Nothing happens when imgView or newsFeedObj is null.
	 */
	public static void setOrDownloadBitmapForView(ImageView imgView,
			AsyncTask task, NewsFeedObj newsFeedObj) {
		if (imgView != null && newsFeedObj != null) {
			Bitmap thumbnailBm = null;

			if (newsFeedObj.getThumbnail() != null) {
				thumbnailBm = newsFeedObj.getThumbnail();
			} else {
				File imgFile = FileManager.getImgCache(newsFeedObj.getId());
				if (imgFile != null) {
					// A decoded bitmap is kept on the item so later calls skip the file;
					// decodeFile returns null for an undecodable file, which falls through to the
					// task.
					thumbnailBm = BitmapFactory.decodeFile(imgFile.getPath());
					newsFeedObj.setThumbnail(thumbnailBm);
				}
			}

			if (thumbnailBm != null) {
				imgView.setImageBitmap(thumbnailBm);
				// After the image is shown, the item's state is pushed out so observers can
				// refresh.
				updateStateOfObj(newsFeedObj);
			} else {
				String[] taskParam = { newsFeedObj.getItemThumbPath() };
				// An AsyncTask can be executed only once, so each call reaching this branch needs
				// a fresh task.
				task.execute(taskParam);
			}
		}
	}

	/**
	 * An item still notAvailable is passed to the download service as a notify request when
	 * HomeActivity and its service both exist. In every other case, including a notAvailable item
	 * with no service, the item just notifies its own observers.
	 */
	public static void updateStateOfObj(NewsFeedObj newsFeedObj) {

		if (newsFeedObj != null) {
			if (newsFeedObj.getNewsFeedState() == NewsFeedState.notAvailable
					&& HomeActivity.getInstance() != null
					&& HomeActivity.getInstance().getService() != null) {
				HomeActivity.getInstance().getService()
						.requestChange(newsFeedObj, DownloadService.RequestEvent.notify);
			} else {
				newsFeedObj.stateChanged();
			}
		}

	}

	public enum NewsFeedState {
		/**
		 * Initial state
		 */
		notAvailable,

		/**
		 * Cached or non cached state. Only used for caching ..
		 */
		available,

		/**
		 * Loading on network, but no data yet. After requested, before data is
		 * coming.
		 */
		authenticating,

		/**
		 * Downloading actual file.
		 */
		downloading,

		/**
		 * Pause Download.
		 */
		pauseDownload,

		/** Download queued */
		queuedDownload,

		/**
		 * unzipping
		 */
		unzipping,

		/**
		 * can read
		 */
		goodToRead,

		/**
		 * check on server..
		 */
		checking,
	}

	public enum Event {
		/**
		 * Never means something from service to activity. Normal - activity to
		 * service.
		 */
		normal,

		/**
		 * When item touched, clicked, etc. activity - to service.
		 */
		click,

		/**
		 * Informing what state has changed. service - to activity.
		 */
		notify,

		/**
		 * Some error happened. service - to activity.
		 */
		error,

		
		/**
		 * the user has to wait to read, wait until some dialog is finished and closed.
		 */
		block,
	}
	
	/**
	 * Orders items by date, newest first.
	 */
	public static class NewsFeedObjComparator implements Comparator<NewsFeedObj> {

		/**
		 * Compares rhs against lhs, reversing natural order: if lhs has the later date the result
		 * is negative, so lhs sorts ahead.
		 */
		@Override
		public int compare(NewsFeedObj lhs, NewsFeedObj rhs) {
			// Stays 0 when a date fails to parse, so such a pair is reported as equal.
			int ret = 0;
			try {
				Date l_Date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
						.parse(lhs.getDate());
				ret = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
						.parse(rhs.getDate()).compareTo(l_Date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return ret;

		}

	}

}
