package com.dorvinor.newspaper.util;

import android.graphics.Bitmap;
import android.os.Environment;

import com.dorvinor.newspaper.CONFIG;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * Folders of the app on external storage, all under CONFIG.MAIN_FOLDER:
 * "download/" holds the edition zips while they download, "archive/" the unzipped editions (one
 * folder per file key) and "imgcache/" the cover pictures (one PNG per issue id). The folders are
 * made when they are asked for; each path handed out ends with a separator.
 */
public class FileManager {

	private static final String TAG = "FileManager";
	private static final String DOWNLOAD_FOLDER_NAME = "download/";
	private static final String ARCHIVE_FOLDER_NAME = "archive/";
	private static final String IMG_CACHE_FOLDER_NAME = "imgcache/";
	private static final String IMG_CACHE_SUFFIX = ".png";

	public static String getDownloadDir() {
		return getFolder(DOWNLOAD_FOLDER_NAME);
	}

	public static String getArchiveDir() {
		return getFolder(ARCHIVE_FOLDER_NAME);
	}

	/**
	 * Removes the archive folder of this file key with all it holds. A null, empty or
	 * path-like key is ignored, so nothing outside that one folder can go.
	 */
	public static void deleteEdition(String fileKey) {
		if (!isPlainName(fileKey)) {
			LOG.d(TAG, "No edition to delete for file key %s", fileKey);
			return;
		}
		File editionFolder = new File(getArchiveDir() + fileKey);
		if (editionFolder.exists()) {
			boolean isDeleted = deleteRecursively(editionFolder);
			LOG.d(TAG, "Delete edition %s : %s", fileKey, isDeleted);
		}
	}

	/**
	 * Returns the cached cover picture of this issue, or null when none is kept.
	 */
	public static File getImgCache(String id) {
		if (!isPlainName(id)) {
			return null;
		}
		File imgFile = new File(getFolder(IMG_CACHE_FOLDER_NAME) + id + IMG_CACHE_SUFFIX);
		if (imgFile.isFile() && imgFile.length() > 0) {
			return imgFile;
		}
		return null;
	}

	/**
	 * Keeps the cover picture of this issue as a PNG; a null picture is ignored.
	 */
	public static void saveImgCache(String id, Bitmap bitmap) {
		if (bitmap == null || !isPlainName(id)) {
			return;
		}
		File imgFile = new File(getFolder(IMG_CACHE_FOLDER_NAME) + id + IMG_CACHE_SUFFIX);
		OutputStream out = null;
		try {
			out = new FileOutputStream(imgFile);
			if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
				LOG.d(TAG, "Cover of %s saved to %s", id, imgFile.getPath());
			}
		} catch (Exception e) {
			LOG.e(TAG, "Can not save cover of %s : %s", id, e.toString());
		} finally {
			closeQuietly(out);
		}
	}

	/**
	 * Returns the MD5 of the file as 32 lower case hex digits, or null when it can not be read.
	 */
	public static String getMD5Checksum(String path) {
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(path);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				digest.update(buffer, 0, read);
			}
			StringBuilder hex = new StringBuilder();
			for (byte eachByte : digest.digest()) {
				hex.append(String.format("%02x", eachByte & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			LOG.e(TAG, "Can not get the MD5 of %s : %s", path, e.toString());
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	/** Closes what was opened, if anything; a failure to close is only printed. */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static String getFolder(String folderName) {
		File folder = new File(Environment.getExternalStorageDirectory(),
				CONFIG.MAIN_FOLDER + "/" + folderName);
		if (!folder.exists() && !folder.mkdirs()) {
			LOG.e(TAG, "Can not make the folder %s", folder.getPath());
		}
		return folder.getPath() + "/";
	}

	private static boolean isPlainName(String name) {
		return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0;
	}

	static boolean deleteRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		return file.delete();
	}
}
