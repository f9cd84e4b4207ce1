/*
 * Packs the top-level files of a folder into a zip archive, and extracts a zip archive into a
 * folder, reporting success as a boolean. I/O failures are logged through AnalyticsTracker with a
 * per-site code and become false rather than an exception.
 */
package com.dralavia.periodcalendar.util;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	/**
	 * Only direct children with nonzero length are stored, each under its bare file name, so empty
	 * files are skipped. A missing or unreadable source folder yields an empty archive and still
	 * returns true.
	 */
	public boolean zipFolder(Context context, String sourcepath, String zippath) {
		FileOutputStream dest = null;
		BufferedOutputStream buffout = null;
		ZipOutputStream out = null;
		// get a list of files from directory
		File folder = new File(sourcepath);
		File[] listFiles = folder.listFiles();
		File zipFile = new File(zippath);
		try {
			if (!zipFile.exists()) {
				zipFile.createNewFile();
			}
			dest = new FileOutputStream(zipFile);
			buffout = new BufferedOutputStream(dest);
			out = new ZipOutputStream(buffout);

			if (listFiles != null) {
				for (File file : listFiles) {
					if (file.length() > 0) {
						String name = file.getName();
						// create ZipEntry and put it to ZipOutputStream
						ZipEntry zipEntry = new ZipEntry(name);
						out.putNextEntry(zipEntry);

						// read a file and write to ZipOutputStream
						FileInputStream in = new FileInputStream(file);
						try {
							int read = 0;
							byte[] buff = new byte[1024 * 8];
							while ((read = in.read(buff)) != -1) {
								out.write(buff, 0, read);
							}
						} finally {
							// close
							in.close();
						}
						out.closeEntry();
					}
				}
			}
			return true;
		} catch (FileNotFoundException e) {
			AnalyticsTracker.getInstance().logError(context, "ZipUtils", 0, e, "");
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			AnalyticsTracker.getInstance().logError(context, "ZipUtils", 1, e, "");
			e.printStackTrace();
			return false;
		} finally {
			try {
				// Closing the zip stream first writes its central directory through the buffer
				// into the file, before the lower streams close.
				if (out != null) out.close();
				if (buffout != null) buffout.close();
				if (dest != null) dest.close();
			} catch (IOException e) {
				AnalyticsTracker.getInstance().logError(context, "ZipUtils", 2, e, "");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each entry is written to target plus its name, overwriting an existing file of that name. An
	 * entry named "temp.zip" is skipped, and any IOException makes the method return false after
	 * cleanup.
	 */
	public boolean unzip(Context context, String source, String target) {

		FileInputStream fin = null;
		ZipInputStream zin = null;

		try {
			File f = new File(source);
			fin = new FileInputStream(f);
			zin = new ZipInputStream(fin);

			if (zin.available() <= 0) {
				return false;
			}
			ZipEntry ze;
			while ((ze = zin.getNextEntry()) != null) {
				if(ze.getName().equals("temp.zip")){
					continue;
				}
				File file = new File(target+"/"+ze.getName());
				// skip entries that would end up outside the target folder
				if (!file.getCanonicalPath().startsWith(new File(target).getCanonicalPath() + File.separator)) {
					continue;
				}
				if(!file.exists()) {
					file.createNewFile();
				}
				FileOutputStream out = new FileOutputStream(file);
				try {
					byte []buff = new byte[8 * 1024];
					int length;
					// Copies the current entry until read() reports its end; a zero-length read
					// also stops the copy.
					while((length = zin.read(buff)) != -1 && length != 0) {
						out.write(buff, 0, length);
					}
					out.flush();
				} finally {
					out.close();
				}
				zin.closeEntry();

			}
			return true;
		}
		catch (IOException e) {
			AnalyticsTracker.getInstance().logError(context, "ZipUtils", 3, e, "");
			e.printStackTrace();
		} finally {
			try {
				if(zin != null) zin.close();
				if(fin != null) fin.close();
			} catch (IOException e) {
				AnalyticsTracker.getInstance().logError(context, "ZipUtils", 4, e, "");
				e.printStackTrace();
			}
		}
		return false;
	}
}
