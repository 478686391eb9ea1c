package com.dorvinor.newspaper.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps objects with Java serialisation in the app's private files folder
 * (Context.getFilesDir()). A write goes to a temporary file first and then replaces the old one,
 * so a write cut short never leaves a broken file behind.
 */
public class LocalPersistence {

	private static final String TAG = "LocalPersistence";
	private static final Object mLock = new Object();

	public static void writeObjectToFile(Context context, Object object, String fileName) {
		if (context == null || fileName == null) {
			return;
		}
		synchronized (mLock) {
			File file = context.getFileStreamPath(fileName);
			File tempFile = new File(file.getPath() + ".tmp");
			ObjectOutputStream out = null;
			try {
				File folder = file.getParentFile();
				if (folder != null && !folder.exists()) {
					folder.mkdirs();
				}
				out = new ObjectOutputStream(new FileOutputStream(tempFile));
				out.writeObject(object);
				out.close();
				out = null;
				if (!tempFile.renameTo(file)) {
					file.delete();
					if (!tempFile.renameTo(file)) {
						LOG.e(TAG, "Can not replace %s", file.getPath());
					}
				}
			} catch (Exception e) {
				LOG.e(TAG, "Can not write %s : %s", fileName, e.toString());
				tempFile.delete();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Returns null when the file is absent or can not be read back.
	 */
	public static Object readObjectFromFile(Context context, String fileName) {
		if (context == null || fileName == null) {
			return null;
		}
		synchronized (mLock) {
			File file = context.getFileStreamPath(fileName);
			if (!file.exists()) {
				return null;
			}
			ObjectInputStream in = null;
			try {
				in = new ObjectInputStream(new FileInputStream(file));
				return in.readObject();
			} catch (Exception e) {
				LOG.e(TAG, "Can not read %s : %s", fileName, e.toString());
				return null;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
