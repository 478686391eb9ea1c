package com.dorvinor.newspaper.util;

import android.os.Handler;
import android.os.Looper;

import com.dorvinor.newspaper.service.DownloadService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file over HTTP into outputFolder + the file name of the URL, on a thread of its
 * own. It starts on construction: the start is posted to the constructing thread's Looper (the
 * service's main thread), so the caller can finish setting the download up (take it into its
 * list, observe it, or queue() it at once) before any byte or state change comes back.
 * resume() continues with a "Range: bytes=N-" request and writes on at byte N of the same file;
 * a server that answers the whole file instead (200) has the file written again from the start.
 * One connection is used whatever numConnections says.
 */
public class HttpDownloader extends Downloader {

	private static final String TAG = "HttpDownloader";
	private static final int BUFFER_SIZE = 16 * 1024;
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	private final File mOutputFile;
	private volatile Thread mThread = null;

	public HttpDownloader(URL url, String outputFolder, int numConnections, String id) {
		super(url, id);
		mOutputFile = new File(outputFolder, DownloadService.getFileNameFromPath(url.toString()));
		download();
	}

	@Override
	protected void download() {
		final int generation = getGeneration();
		if (generation < 0) {
			return;
		}
		new Handler(Looper.myLooper()).post(new Runnable() {
			@Override
			public void run() {
				startThread(generation);
			}
		});
	}

	private synchronized void startThread(final int generation) {
		if (!isCurrent(generation)) {
			return;
		}
		final Thread previousThread = mThread;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// A thread of an earlier generation may still be finishing its last write.
				if (previousThread != null) {
					try {
						previousThread.join();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (isCurrent(generation)) {
					transfer(generation);
				}
			}
		}, "HttpDownloader-" + mId);
		mThread.start();
	}

	private void transfer(int generation) {
		RandomAccessFile file = null;
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			try {
				file = new RandomAccessFile(mOutputFile, "rw");
			} catch (IOException e) {
				LOG.e(TAG, "Can not write %s : %s", mOutputFile.getPath(), e.toString());
				finish(generation, ERROR, ERROR_STORAGE);
				return;
			}
			long start = Math.min(mDownloaded, file.length());

			connection = (HttpURLConnection) mURL.openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			if (start > 0) {
				connection.setRequestProperty("Range", "bytes=" + start + "-");
			}
			int responseCode = connection.getResponseCode();
			LOG.d(TAG, "%s from byte %d answers %d", mURL, start, responseCode);

			if (responseCode == 416 && start > 0) {
				// Nothing after byte start: whole when the server's size is start.
				long total = getTotalFromContentRange(connection.getHeaderField("Content-Range"));
				connection.disconnect();
				connection = null;
				if (total == start || (total < 0 && start == mFileSize)) {
					mFileSize = start;
					file.close();
					file = null;
					finish(generation, COMPLETE, ERROR_NONE);
				} else {
					// The file on the server is not the one begun: begin again.
					mDownloaded = 0;
					file.close();
					file = null;
					transfer(generation);
				}
				return;
			} else if (responseCode == HttpURLConnection.HTTP_PARTIAL && start > 0) {
				String contentRange = connection.getHeaderField("Content-Range");
				if (getStartFromContentRange(contentRange) != start) {
					LOG.e(TAG, "Asked from %d, got %s", start, contentRange);
					finish(generation, ERROR, ERROR_NETWORK);
					return;
				}
				long total = getTotalFromContentRange(contentRange);
				long length = connection.getContentLength();
				mFileSize = total > 0 ? total : (length >= 0 ? start + length : -1);
			} else if (responseCode == HttpURLConnection.HTTP_OK) {
				start = 0;
				long length = connection.getContentLength();
				mFileSize = length >= 0 ? length : -1;
			} else {
				LOG.e(TAG, "%s answers %d", mURL, responseCode);
				finish(generation, ERROR, ERROR_NETWORK);
				return;
			}

			try {
				file.setLength(start);
				file.seek(start);
			} catch (IOException e) {
				LOG.e(TAG, "Can not write %s : %s", mOutputFile.getPath(), e.toString());
				finish(generation, ERROR, ERROR_STORAGE);
				return;
			}
			mDownloaded = start;

			in = connection.getInputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			int lastProgress = (int) getProgress();
			int read;
			while (isCurrent(generation) && (read = in.read(buffer)) != -1) {
				try {
					file.write(buffer, 0, read);
				} catch (IOException e) {
					LOG.e(TAG, "Can not write %s : %s", mOutputFile.getPath(), e.toString());
					finish(generation, ERROR, ERROR_STORAGE);
					return;
				}
				mDownloaded += read;
				int progress = (int) getProgress();
				if (progress != lastProgress && isCurrent(generation)) {
					lastProgress = progress;
					stateChanged();
				}
			}
			if (!isCurrent(generation)) {
				// Paused or queued meanwhile; mDownloaded says where to go on.
				return;
			}
			if (mFileSize >= 0 && mDownloaded < mFileSize) {
				LOG.e(TAG, "%s ended at %d of %d bytes", mURL, mDownloaded, mFileSize);
				finish(generation, ERROR, ERROR_NETWORK);
				return;
			}
			mFileSize = mDownloaded;
			file.close();
			file = null;
			finish(generation, COMPLETE, ERROR_NONE);
		} catch (IOException | RuntimeException e) {
			LOG.e(TAG, "Download of %s failed : %s", mURL, e.toString());
			finish(generation, ERROR, ERROR_NETWORK);
		} finally {
			FileManager.closeQuietly(in);
			FileManager.closeQuietly(file);
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * "bytes 100-999/1000" gives 100; anything else -1.
	 */
	private static long getStartFromContentRange(String contentRange) {
		try {
			String range = contentRange.trim().substring("bytes".length()).trim();
			return Long.parseLong(range.substring(0, range.indexOf('-')).trim());
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * "bytes 100-999/1000" gives 1000, as does the form a 416 answer carries; anything else -1.
	 */
	private static long getTotalFromContentRange(String contentRange) {
		try {
			return Long.parseLong(contentRange.substring(contentRange.lastIndexOf('/') + 1).trim());
		} catch (Exception e) {
			return -1;
		}
	}
}
