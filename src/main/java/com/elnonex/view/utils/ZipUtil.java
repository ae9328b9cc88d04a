/*
 * Packs a list of files into one ZIP archive, either plainly through java.util.zip or
 * AES-encrypted with a password through winzipaes. Both methods open the output once, copy the
 * inputs in turn and skip, after logging, any input that cannot be opened. Other I/O errors are
 * logged rather than rethrown, and the streams are closed in finally blocks.
 */
package com.elnonex.view.utils;

import android.net.Uri;

import com.elnonex.commonlib.utils.L;

import de.idyl.winzipaes.AesZipFileEncrypter;
import de.idyl.winzipaes.impl.AESEncrypterBC;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Functions helpful for ZIP files
 */
public final class ZipUtil {
	private ZipUtil() {
	}

	/**
	 * Compress multiple files to one archive.
	 *
	 * @param files    File lists for compressing.
	 * @param filename Output filename.
	 */
	public static void logsToArchive(final List<Uri> files, final Uri filename) throws FileNotFoundException {
		FileInputStream fileIs;
		BufferedInputStream fileBis;
		ZipOutputStream zipOs = null;
		FileOutputStream fileOs = null;
		ZipEntry zipEntry;

		int count;
		// Each file is copied in 2048-byte chunks through one reused buffer.
		final int BUFFER_SIZE = 2048;
		byte data[] = new byte[BUFFER_SIZE];

		try {
			fileOs = new FileOutputStream(filename.getPath());
			zipOs = new ZipOutputStream(new BufferedOutputStream(fileOs));
			for (Uri file : files) {
				fileIs = null;
				fileBis = null;
				try {
					fileIs = new FileInputStream(file.getPath());
					fileBis = new BufferedInputStream(fileIs, BUFFER_SIZE);
					// Entries are named by the last path segment only. Two inputs with the same
					// name in different folders clash, and the second fails with a ZipException
					// that is logged.
					zipEntry = new ZipEntry(file.getLastPathSegment());
					zipOs.putNextEntry(zipEntry);
					// Writes only count bytes, because the last chunk can be shorter than the
					// buffer.
					while ((count = fileBis.read(data, 0, BUFFER_SIZE)) != -1) {
						zipOs.write(data, 0, count);
					}
				} catch (final FileNotFoundException e) {
					L.e(e.getMessage(), e);
				} catch (final IOException e) {
					L.e(e.getMessage(), e);
				} finally {
					if (fileBis != null) {
						try {
							fileBis.close();
						} catch (final IOException e) {
							L.e(e.getMessage(), e);
						}
					}
					if (fileIs != null) {
						try {
							fileIs.close();
						} catch (final IOException e) {
							L.e(e.getMessage(), e);
						}
					}
				}
			}
		} catch (final IOException e) {
			L.e(e.getMessage(), e);
		} finally {
			// Closing zipOs finishes the archive and also closes fileOs through the buffered
			// stream.
			if (zipOs != null) {
				try {
					zipOs.close();
				} catch (final IOException e) {
					L.e(e.getMessage(), e);
				}
			}
			if (fileOs != null) {
				try {
					fileOs.close();
				} catch (final IOException e) {
					L.e(e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Compress multiple files to one password-protected archive.
	 *
	 * @param files    File lists for compressing.
	 * @param filename Output filename.
	 */
	public static void logsToPasswordedArchive(final List<Uri> files, final Uri filename, final String password) throws FileNotFoundException {
		AesZipFileEncrypter zipOs = null;
		try {
			zipOs = new AesZipFileEncrypter(filename.getPath(), new AESEncrypterBC());
			for (Uri uri : files) {
				File file = new File(uri.getPath());
				// A missing input file is logged and skipped, as in logsToArchive.
				FileInputStream input;
				try {
					input = new FileInputStream(file);
				} catch (final FileNotFoundException e) {
					L.e(e.getMessage(), e);
					continue;
				}
				try {
					// The entry name here is the full input path, unlike logsToArchive.
					zipOs.add(file.getPath(), input, password);
				} finally {
					// The input is closed even when add fails; that IOException then reaches the
					// outer catch, so the remaining files are not added.
					input.close();
				}
			}

		} catch (final IOException e) {
			L.e(e.getMessage(), e);
		} finally {
			// Runs after an error too, so the output file is released.
			if (zipOs != null) {
				try {
					zipOs.close();
				} catch (final IOException e) {
					L.e(e.getMessage(), e);
				}
			}
		}
	}
}
