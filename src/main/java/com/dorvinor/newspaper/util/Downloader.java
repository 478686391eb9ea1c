package com.dorvinor.newspaper.util;

import java.net.URL;
import java.util.Observable;

/**
 * A download of one file that its observers can watch. Observers are told (with the downloader as
 * the observable) whenever the progress moves and whenever the state changes; they read the state
 * with getState(). Notifications come from whichever thread makes the change, often a download
 * thread.
 */
public abstract class Downloader extends Observable {

	private static final String TAG = "Downloader";

	public static final int DOWNLOADING = 0;
	public static final int QUEUED = 1;
	public static final int PAUSED = 2;
	public static final int COMPLETE = 3;
	public static final int ERROR = 5;

	/** Names of the states, indexed by the state values above. */
	private static final String[] STATE_NAMES = { "Downloading", "Queued", "Paused", "Complete",
			"Cancelled", "Error" };

	public static final int ERROR_NONE = 0;
	/** The output folder or file can not be made or written. */
	public static final int ERROR_STORAGE = 1;
	/** The server could not be reached or did not send the whole file. */
	public static final int ERROR_NETWORK = 2;

	protected final URL mURL;
	protected final String mId;
	protected volatile long mFileSize = -1;
	protected volatile long mDownloaded = 0;
	protected volatile int mErrorCode = ERROR_NONE;
	/** Guards mState and mGeneration, so a state change and its check are one step. */
	protected final Object mStateLock = new Object();
	private volatile int mState;
	/**
	 * Counts the state changes. A download thread keeps the value it started with and stops as
	 * soon as it differs, so a pause or a queue followed at once by a resume can not leave two
	 * threads writing.
	 */
	private int mGeneration = 0;

	protected Downloader(URL url, String id) {
		mURL = url;
		mId = id;
		mState = DOWNLOADING;
	}

	/**
	 * Returns the name of a state value, or "Unknown".
	 */
	public static String getState(int state) {
		if (state >= 0 && state < STATE_NAMES.length) {
			return STATE_NAMES[state];
		}
		return "Unknown";
	}

	public String getId() {
		return mId;
	}

	public int getState() {
		return mState;
	}

	/**
	 * Returns how much of the file is here, from 0 to 100 (0 while the size is unknown).
	 */
	public float getProgress() {
		long fileSize = mFileSize;
		if (fileSize <= 0) {
			return 0f;
		}
		return Math.min(100f, mDownloaded * 100f / fileSize);
	}

	public String getURL() {
		return mURL.toString();
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	/**
	 * Stops a running or queued download; resume() continues it from where it stopped.
	 */
	public void pause() {
		changeState(PAUSED, DOWNLOADING, QUEUED);
	}

	/**
	 * Continues a download that is paused, queued or failed, from the bytes already here.
	 */
	public void resume() {
		if (changeState(DOWNLOADING, PAUSED, QUEUED, ERROR)) {
			download();
		}
	}

	/**
	 * Stops a running download and marks it as waiting for a free slot; resume() starts it again.
	 */
	public void queue() {
		changeState(QUEUED, DOWNLOADING, PAUSED);
	}

	/**
	 * Starts moving the bytes in the background while the state stays DOWNLOADING; see
	 * getGeneration() and isCurrent(int).
	 */
	protected abstract void download();

	/**
	 * Returns the current generation while the download should run, or -1 when it should not.
	 */
	protected int getGeneration() {
		synchronized (mStateLock) {
			return mState == DOWNLOADING ? mGeneration : -1;
		}
	}

	/**
	 * Whether a download thread started in this generation may go on.
	 */
	protected boolean isCurrent(int generation) {
		synchronized (mStateLock) {
			return mState == DOWNLOADING && mGeneration == generation;
		}
	}

	/**
	 * Ends the download of this generation with COMPLETE or ERROR (and its error code), unless
	 * the state has changed since.
	 */
	protected boolean finish(int generation, int state, int errorCode) {
		synchronized (mStateLock) {
			if (mState != DOWNLOADING || mGeneration != generation) {
				return false;
			}
			mErrorCode = errorCode;
			mState = state;
			mGeneration++;
		}
		LOG.d(TAG, "Download %s is %s", mId, getState(state));
		stateChanged();
		return true;
	}

	/**
	 * Moves to the new state when the current one is one of fromStates, and tells the observers.
	 */
	private boolean changeState(int state, int... fromStates) {
		synchronized (mStateLock) {
			boolean isAllowed = false;
			for (int eachState : fromStates) {
				if (mState == eachState) {
					isAllowed = true;
				}
			}
			if (!isAllowed) {
				return false;
			}
			if (state == DOWNLOADING) {
				mErrorCode = ERROR_NONE;
			}
			mState = state;
			mGeneration++;
		}
		LOG.d(TAG, "Download %s is %s", mId, getState(state));
		stateChanged();
		return true;
	}

	/**
	 * Tells the observers.
	 */
	protected void stateChanged() {
		setChanged();
		notifyObservers();
	}
}
