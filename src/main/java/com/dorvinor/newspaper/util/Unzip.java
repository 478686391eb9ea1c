package com.dorvinor.newspaper.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts a downloaded edition. An edition zip holds one top folder named after its file key
 * ("<fileKey>/<fileKey>.pdf", ...); that folder is made in the output folder (an older copy of it
 * is removed first) and its path, without a trailing separator, is returned, so its last segment
 * is the file key, taken from the first entry. Entries that would land outside that folder fail
 * the whole extraction. Once extracted, the zip itself is removed; on failure it is kept and the
 * half-made folder is removed.
 */
public class Unzip {

	private static final String TAG = "Unzip";
	private static final int BUFFER_SIZE = 16 * 1024;

	/**
	 * Returns the path of the edition folder made, or null on failure.
	 */
	public static String unZipIt(String zipPath, String outputFolder) {
		File zipFileOnDisk = new File(zipPath);
		ZipFile zipFile = null;
		File editionFolder = null;
		try {
			zipFile = new ZipFile(zipFileOnDisk);
			String firstName = zipFile.entries().nextElement().getName();
			editionFolder = new File(outputFolder, firstName.substring(0, firstName.indexOf('/')));
			String editionPath = editionFolder.getCanonicalPath() + File.separator;
			if (editionFolder.exists()) {
				FileManager.deleteRecursively(editionFolder);
			}
			if (!editionFolder.mkdirs()) {
				LOG.e(TAG, "Can not make the folder %s", editionFolder.getPath());
				return null;
			}

			byte[] buffer = new byte[BUFFER_SIZE];
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(outputFolder, entry.getName());
				if (!(target.getCanonicalPath() + File.separator).startsWith(editionPath)) {
					throw new IOException("Entry outside the edition folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					if (!target.isDirectory() && !target.mkdirs()) {
						throw new IOException("Can not make " + target.getPath());
					}
					continue;
				}
				File parent = target.getParentFile();
				if (!parent.isDirectory() && !parent.mkdirs()) {
					throw new IOException("Can not make " + parent.getPath());
				}
				InputStream in = zipFile.getInputStream(entry);
				OutputStream out = new FileOutputStream(target);
				try {
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
				} finally {
					out.close();
					in.close();
				}
			}
			zipFile.close();
			zipFile = null;
			if (!zipFileOnDisk.delete()) {
				LOG.d(TAG, "Can not remove %s", zipPath);
			}
			LOG.d(TAG, "%s extracted to %s", zipPath, editionFolder.getPath());
			return editionFolder.getPath();
		} catch (Exception e) {
			LOG.e(TAG, "Can not extract %s : %s", zipPath, e.toString());
			if (editionFolder != null && editionFolder.exists()) {
				FileManager.deleteRecursively(editionFolder);
			}
			return null;
		} finally {
			FileManager.closeQuietly(zipFile);
		}
	}
}
