/*
 * Keeps process-wide state that outlives any single activity: a clipboard of paths with a
 * cut-or-copy flag, an LRU cache of IFile objects keyed by string, a lazily built analytics
 * Tracker, and Drive and Dropbox clients stored under caller-chosen keys. onCreate builds the
 * cache and starts SDCardService on Lollipop and later, and onLowMemory empties the cache. reset()
 * clears the clipboard and drops the tracker, so the next getTracker() call builds a new one.
 * Activities reach this state by casting the application context.
 */
package com.garberix.filemanager;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.util.LruCache;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.garberix.filemanager.services.SDCardService;
import com.garberix.filemanager.storage.IFile;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.services.drive.Drive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Application object holding state shared by all activities: the clipboard of cut or copied
 * paths, a file cache, the analytics tracker and cloud clients stored per key.
 */
public class CleanApp extends MultiDexApplication {

    /**
     * Paired with clipboardFiles. reset() puts it back to false, which means copy.
     */
    private boolean cut = false;
    /**
     * Null until setClipboardFiles is called, and null again after reset(). getClipboardFiles
     * hands out this same list, not a copy.
     */
    private ArrayList<String> clipboardFiles;
    private FileCache fileCache;
    private Tracker tracker;
    private HashMap<String, Drive> driveServices;
    private HashMap<String, DropboxAPI<AndroidAuthSession>> dropboxApis;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * The list is cleared before the reference is dropped, so a caller still holding it from
     * getClipboardFiles sees it empty too.
     */
    public void reset() {
        cut = false;
        if (clipboardFiles != null)
            clipboardFiles.clear();
        clipboardFiles = null;
        tracker = null;
    }

    public ArrayList<String> getClipboardFiles() {
        return clipboardFiles;
    }

    public void setClipboardFiles(ArrayList<String> clipboardFiles) {
        this.clipboardFiles = clipboardFiles;
    }

    /**
     * True when the clipboard's paths were cut, so a paste moves them; false when they were copied.
     */
    public boolean isCut() {
        return cut;
    }

    public void setCut(boolean cut) {
        this.cut = cut;
    }

    /**
     * Scans the list and compares each stored path with file.getPath() by exact string equality,
     * so paths written differently do not match. A null list, an empty list or a null file gives
     * false. Example: a stored "/sdcard/a.txt" and a file whose path is "/sdcard/a.txt" give true.
     */
    public boolean isSelected(IFile file) {
        if (clipboardFiles == null)
            return false;
        if (clipboardFiles.size() <= 0)
            return false;
        if (file == null)
            return false;
        for (String path : clipboardFiles) {
            if (path.equals(file.getPath()))
                return true;
        }
        return false;
    }

    public void removeInvalidPaths() {
        if (clipboardFiles != null) {
            // Removal goes through Iterator.remove, because removing from the list inside a
            // for-each loop would throw ConcurrentModificationException. A null clipboard is left
            // as it is.
            Iterator<String> iterator = clipboardFiles.iterator();
            while (iterator.hasNext()) {
                String path = iterator.next();
                final IFile file = IFile.fromPath(path);
                if (!file.exists()) // remove the invalid path
                    iterator.remove();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        fileCache = new FileCache();
        // SDCardService is started only on API 21 or higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            startService(new Intent(this, SDCardService.class));
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (fileCache != null)
            fileCache.evictAll();
    }

    public LruCache<String, IFile> getFileCache() {
        return fileCache;
    }

    /**
     * LRU cache whose limit is worked out once, when the class loads, from the VM's maximum heap.
     * For a heap limit of 268435456 bytes, maxCacheSizeKb is 262144 and the constructor passes an
     * eighth of that, 32768.
     */
    public static class FileCache extends LruCache<String, IFile> {

        final static int maxCacheSizeKb = (int) (Runtime.getRuntime()
                .maxMemory() / 1024);

        public FileCache() {
            super(maxCacheSizeKb / 8);
        }

    }

    /**
     * Synchronized so that two threads cannot each build a tracker. It returns null while Google
     * Play Services is unavailable, and because the field stays null the check runs again on each
     * later call. A new tracker reports activities automatically, skips exception reports and
     * collects the advertising ID.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
                tracker = analytics.newTracker("UA-00000000-0");
                tracker.enableAutoActivityTracking(true);
                tracker.enableExceptionReporting(false);
                tracker.enableAdvertisingIdCollection(true);
            }
        }
        return tracker;
    }

    /**
     * Creates the map on first use. A null client is ignored, so it cannot replace one already
     * stored. A non-null client replaces any earlier entry under the same key.
     */
    public void putDriveService(String key, Drive driveService) {
        if (driveServices == null)
            driveServices = new HashMap<>();
        if (driveService != null)
            driveServices.put(key, driveService);
    }

    /**
     * Returns null for a key that was never stored. The map is created here too, so a lookup
     * before any put does not fail.
     */
    public Drive getDriveService(String key) {
        if (driveServices == null)
            driveServices = new HashMap<>();
        return driveServices.get(key);
    }

    public void putDropboxApi(String key, DropboxAPI<AndroidAuthSession> dropboxApi) {
        if (dropboxApis == null)
            dropboxApis = new HashMap<>();
        if (dropboxApi != null)
            dropboxApis.put(key, dropboxApi);
    }

    /**
     * Uses the same lookup rules as getDriveService, but for Dropbox clients.
     */
    public DropboxAPI<AndroidAuthSession> getDropboxApi(String key) {
        if (dropboxApis == null)
            dropboxApis = new HashMap<>();
        return dropboxApis.get(key);
    }

}
