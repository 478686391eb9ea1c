/*
 * Stores and loads one serialised object per file name in the app's private files folder. Both
 * methods hold the same static lock, so within this process a read never overlaps a write.
 * Failures are only logged: a failed write tells the caller nothing, and a failed read returns
 * null, the same as a missing file.
 */
package com.dorvinor.newspaper.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps objects with Java serialisation in the app's private files folder
 * (Context.getFilesDir()).
 */
public class LocalPersistence {

	private static final String TAG = "LocalPersistence";
	/**
	 * One lock for all file names, so a write to one file also waits for a read of another.
	 */
	private static final Object mLock = new Object();

	public static void writeObjectToFile(Context context, Object object, String fileName) {
		synchronized (mLock) {
			ObjectOutputStream out = null;
			try {
				// FileOutputStream replaces any existing file of this name rather than appending
				// to it.
				out = new ObjectOutputStream(new FileOutputStream(context.getFileStreamPath(fileName)));
				out.writeObject(object);
			} catch (Exception e) {
				LOG.e(TAG, "Can not write %s : %s", fileName, e.toString());
			} finally {
				FileManager.closeQuietly(out);
			}
		}
	}

	/**
	 * Returns null when the file is absent or can not be read back.
	 */
	public static Object readObjectFromFile(Context context, String fileName) {
		synchronized (mLock) {
			File file = context.getFileStreamPath(fileName);
			if (!file.exists()) {
				return null;
			}
			ObjectInputStream in = null;
			try {
				in = new ObjectInputStream(new FileInputStream(file));
				// The object is returned before the finally block closes the stream.
				return in.readObject();
			} catch (Exception e) {
				LOG.e(TAG, "Can not read %s : %s", fileName, e.toString());
				return null;
			} finally {
				FileManager.closeQuietly(in);
			}
		}
	}
}
