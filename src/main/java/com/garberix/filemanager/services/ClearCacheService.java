/*
 * Empties or trims every folder that ContextCompat.getExternalCacheDirs returns, then makes sure
 * each has a .nomedia file. With EXTRA_DELETE_ALL set, top-level files are deleted and subfolders
 * other than the temp directory are emptied. Otherwise files are kept newest first up to
 * Prefs.getMaxCacheSize, and empty subfolders older than a day are removed.
 */
package com.garberix.filemanager.services;

import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;

import com.garberix.filemanager.storage.FileTools;
import com.garberix.filemanager.utils.Prefs;
import com.garberix.filemanager.utils.Tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class ClearCacheService extends AbstractSimpleIntentService {

	public ClearCacheService() {
		super("ClearCacheService");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Skips the whole run, .nomedia step included, while other services are running.
		if (Tools.hasRunningServices(this)) {
			Tools.logMessage("Cannot clear cache, other services are running and might need the files...");
			return;
		}

		// A null intent selects the size-limiting mode.
		final boolean deleteAll = intent != null
			? intent.getBooleanExtra("com.garberix.filemanager.services.ClearCacheService.EXTRA_DELETE_ALL", false)
			: false;

		final File[] caches = ContextCompat.getExternalCacheDirs(this);

		for (int i = 0; i < caches.length; i++) {
			if (deleteAll) {
				Tools.logMessage("Deleting all cached files...");

				try {
					final File[] files = caches[i].listFiles();

					for (int j = 0; j < files.length; j++) {
						File file = files[j];

						if (file.isFile()) {
							file.delete();
						}
						else if (file.isDirectory()) {
							// The temp directory is left intact; other subfolders stay but lose
							// their contents.
							if (!file.getAbsolutePath().equals(FileTools.getTempDirectory(this))) {
								FileUtils.cleanDirectory(file);
							}
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				try {
					Tools.logMessage("Limiting size of cached files...");

					final List<File> cachedFiles = new ArrayList<>(Arrays.asList(caches[i].listFiles()));
					// Newest first, so the running total keeps the most recently modified files.
					Collections.sort(cachedFiles, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
					Tools.logMessage("Cached files: " + cachedFiles.size());

					long cacheSize = 0;
					final long maxCacheSize = Prefs.getMaxCacheSize(this);

					for (int j = 0; j < cachedFiles.size(); j++) {
						File cachedFile = cachedFiles.get(j);

						if (cachedFile.isFile()) {
							// Compare each file and the running total size with the maximum cache size
							Tools.logMessage("Cached file: " + cachedFile.getName() + ", size: " + cachedFile.length() +
								", cacheSize: " + cacheSize + ", maxSize: " + maxCacheSize);

							if (cachedFile.length() >= maxCacheSize) {
								// A single cached file exceeds the cache size
								Tools.logMessage("Deleting cached file (maxSize): " + cachedFile.getName());
								cachedFile.delete();
							}
							else {
								// Add up all file sizes and delete cached files when exceeding the cache size
								cacheSize += cachedFile.length();

								// With a 100-byte limit and newest-first sizes 40, 50, 30, 120: 40
								// and 50 are kept (total 90). Then 30 brings the total to 120 and
								// is deleted. The 120-byte file is deleted by the single-file
								// check and never added. Deleted sizes stay in the total, so every
								// older file after the crossing is deleted too.
								if (cacheSize >= maxCacheSize) {
									Tools.logMessage("Deleting cached file: " + cachedFile.getName());
									cachedFile.delete();
								}
							}
						}
						else if (cachedFile.isDirectory()) {
							// Delete empty folders which were modified more than one day ago
							if (!cachedFile.getAbsolutePath().equals(FileTools.getTempDirectory(this))
								&& cachedFile.listFiles().length == 0
								&& cachedFile.lastModified() < System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS) {
								// Subfolder contents never count toward cacheSize.
								cachedFile.delete();
							}
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Create .nomedia files in the cache folders
		for (int i = 0; i < caches.length; i++) {
			try {
				// Each folder has its own try, so this runs even when the cleanup threw; .nomedia
				// keeps the media scanner out of the folder.
				final File nomedia = new File(caches[i], ".nomedia");

				if (!nomedia.exists()) {
					nomedia.createNewFile();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
