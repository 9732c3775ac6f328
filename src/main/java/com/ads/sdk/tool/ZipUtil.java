/*
 * Extracts every entry of a zip file on disk into a folder.
 */
package com.ads.sdk.tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

	/**
	 * Unpacks every entry of the zip file into folderPath, creating the folders it needs.
	 */
	public static void unzip(String zipPath, String folderPath) throws IOException {
		ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath));
		try {
			byte[] buffer = new byte[8 * 1024];
			ZipEntry entry;
			// getNextEntry moves to the next entry, and zip.read then returns only that entry's
			// bytes, ending with -1.
			while ((entry = zip.getNextEntry()) != null) {
				File file = new File(folderPath, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parents are created because an archive may list a file without a separate folder
				// entry.
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					int count;
					while ((count = zip.read(buffer)) > 0) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			zip.close();
		}
	}
}
