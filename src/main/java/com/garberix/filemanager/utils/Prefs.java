/*
 * Reads and writes every app setting through the default SharedPreferences, each getter reading
 * afresh with its own default and each setter applying at once. Global settings use fixed keys;
 * sort mode, sort order and hidden bookmarks use a prefix followed by the path, and
 * clearPathSettings removes those keys for one path or a whole subtree. Purchase flags, one per
 * SKU, combine into the ad-free, storage, premium and pro checks. isInterstitialEnabled throttles
 * ads with a stored timestamp that registerInterstitialEvent advances, and bindPreferences wires
 * the settings screen's clicks and summaries.
 */
package com.garberix.filemanager.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.garberix.filemanager.R;

import java.util.ArrayList;

/**
 * The app's settings, kept in the default SharedPreferences under the keys of res/xml/app_settings.
 * Per-path settings (sort mode and order, hidden bookmarks) are stored under a prefix followed by
 * the path.
 */
@SuppressWarnings("deprecation")
public class Prefs {

    /**
     * Renaming any of these keys orphans the value stored under the old one, and reads then fall
     * back to their defaults.
     */
    static final String KEY_DARK_THEME = "dark_theme";
    static final String KEY_CRASH_REPORTING = "crash_reporting";
    static final String KEY_SHOW_HIDDEN_FILES = "show_hidden_files";
    static final String KEY_DIRECTORY_FIRST = "directory_first";
    static final String KEY_SHOW_DATE_TIME = "show_date_time";
    static final String KEY_SHOW_THUMBNAILS = "show_thumbnails";
    static final String KEY_WRAP_FILE_NAMES = "wrap_file_names";
    static final String KEY_SHOW_FAVORITE_FOLDERS = "show_favorite_folders";
    static final String KEY_IMAGE_VIEWER = "image_viewer";
    static final String KEY_EXTRACT_ARCHIVES = "extract_archives";
    static final String KEY_START_FOLDER = "start_folder";
    static final String KEY_SHARE_SIGNATURE = "share_signature";
    static final String KEY_MAX_CACHE_SIZE = "max_cache_size";
    static final String KEY_SHOW_CUT_INFO = "show_cut_info";
    static final String KEY_LAST_INTERSTITIAL = "last_interstitial";

    // Per-path keys: prefix + path
    static final String PREFIX_SORT_MODE = "sort_mode:";
    /**
     * The path is appended exactly as given, so "/sdcard/Music" and "/sdcard/Music/" are two
     * separate keys holding separate settings.
     */
    static final String PREFIX_SORT_ASCENDING = "sort_ascending:";
    static final String PREFIX_BOOKMARK_HIDDEN = "bookmark_hidden:";

    /**
     * A completed purchase stores true under this prefix + the SKU.
     */
    static final String PREFIX_PURCHASED = "purchased:";
    /**
     * SKU_EVERYTHING satisfies every check below, SKU_PREMIUM only the ad-free and premium checks,
     * and SKU_STORAGE only the storage and premium checks.
     */
    static final String SKU_EVERYTHING = "android.clean.fm.everything";
    static final String SKU_PREMIUM = "android.clean.fm.premium";
    static final String SKU_STORAGE = "android.clean.fm.storage";

    /**
     * At most one interstitial in this time.
     */
    static final long INTERSTITIAL_INTERVAL = 10 * 60 * 1000;

    /**
     * Default max cache size in MB, as in the max_cache_size list.
     */
    static final String DEFAULT_MAX_CACHE_SIZE = "100";

    /**
     * There is no cache: each accessor reads the shared preferences again, so a value written with
     * apply() is seen by the next read in the same process.
     */
    private static SharedPreferences get(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c);
    }

    public static boolean isDarkTheme(Context c) {
        return get(c).getBoolean(KEY_DARK_THEME, false);
    }

    /**
     * The stored key means "enabled" and defaults to true, so this returns false until the user
     * switches reporting off.
     */
    public static boolean isCrashReportingDisabled(Context c) {
        return !get(c).getBoolean(KEY_CRASH_REPORTING, true);
    }

    /**
     * Hands the clicks of the clear history / clear cache entries to the listener and shows the
     * current start folder and cache size as summaries.
     */
    public static void bindPreferences(Context c, PreferenceManager manager,
                                       Preference.OnPreferenceClickListener listener) {
        // These two keys come from string resources, unlike the others here, and the entries are
        // skipped when the screen does not contain them.
        Preference clearHistory = manager.findPreference(c.getString(R.string.clear_history_key));
        if (clearHistory != null) {
            clearHistory.setOnPreferenceClickListener(listener);
        }
        Preference clearCache = manager.findPreference(c.getString(R.string.clear_cache_key));
        if (clearCache != null) {
            clearCache.setOnPreferenceClickListener(listener);
        }

        // Returning true lets the preference store the new value; the summary is set from that
        // value before it is saved.
        Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setSummary(preference, String.valueOf(newValue));
                return true;
            }
        };
        Preference startFolder = manager.findPreference(KEY_START_FOLDER);
        if (startFolder != null) {
            // Uses getStartFolder rather than the raw value, so an unset folder still shows the
            // storage path.
            startFolder.setSummary(getStartFolder(c));
            startFolder.setOnPreferenceChangeListener(summaryUpdater);
        }
        Preference maxCacheSize = manager.findPreference(KEY_MAX_CACHE_SIZE);
        if (maxCacheSize != null) {
            // With nothing stored, the summary reads "100 MB".
            setSummary(maxCacheSize, get(c).getString(KEY_MAX_CACHE_SIZE, DEFAULT_MAX_CACHE_SIZE));
            maxCacheSize.setOnPreferenceChangeListener(summaryUpdater);
        }
    }

    /**
     * The cache-size entry gets an " MB" suffix; for any other entry, an empty value shows the
     * primary external storage path, which is the same fallback getStartFolder uses.
     */
    private static void setSummary(Preference preference, String value) {
        if (KEY_MAX_CACHE_SIZE.equals(preference.getKey())) {
            preference.setSummary(value + " MB");
        } else if (TextUtils.isEmpty(value)) {
            preference.setSummary(Environment.getExternalStorageDirectory().getAbsolutePath());
        } else {
            preference.setSummary(value);
        }
    }

    /**
     * An absent key counts as not purchased.
     */
    private static boolean isPurchased(Context c, String sku) {
        return get(c).getBoolean(PREFIX_PURCHASED + sku, false);
    }

    /**
     * Written only from what the billing service reports: the products it lists as owned and a
     * completed purchase.
     */
    public static void setPurchased(String sku, Context c) {
        get(c).edit().putBoolean(PREFIX_PURCHASED + sku, true).apply();
    }

    public static boolean isAdFree(Context c) {
        return isAdFreeUnlocked(c);
    }

    /**
     * True if any one of the three SKUs is owned.
     */
    public static boolean isPremium(Context c) {
        return isPurchased(c, SKU_EVERYTHING) || isPurchased(c, SKU_PREMIUM) || isPurchased(c, SKU_STORAGE);
    }

    /**
     * Only the all-in-one SKU counts as pro.
     */
    public static boolean isPro(Context c) {
        return isPurchased(c, SKU_EVERYTHING);
    }

    public static boolean isAdFreeUnlocked(Context c) {
        return isPurchased(c, SKU_EVERYTHING) || isPurchased(c, SKU_PREMIUM);
    }

    public static boolean isStorageUnlocked(Context c) {
        return isPurchased(c, SKU_EVERYTHING) || isPurchased(c, SKU_STORAGE);
    }

    /**
     * True when the user is not ad-free and no interstitial was shown in the last
     * INTERSTITIAL_INTERVAL.
     */
    public static boolean isInterstitialEnabled(Context c) {
        // Ad-free users never get interstitials, whatever the timestamp says.
        if (isAdFree(c)) {
            return false;
        }
        // The default of 0 makes the first check after install return true.
        long last = get(c).getLong(KEY_LAST_INTERSTITIAL, 0);
        // With the 600,000 ms interval, an ad shown at time T blocks checks until T+600,000 ms. If
        // the clock is set back before T, the difference is negative and the result stays false
        // until the clock passes T again.
        return System.currentTimeMillis() - last >= INTERSTITIAL_INTERVAL;
    }

    /**
     * Callers must record each interstitial they show; otherwise the stored time never advances
     * and every check passes.
     */
    public static void registerInterstitialEvent(Context c) {
        get(c).edit().putLong(KEY_LAST_INTERSTITIAL, System.currentTimeMillis()).apply();
    }

    /**
     * Inverted like crash reporting: the key means "enabled" and defaults to true.
     */
    public static boolean isShareSignatureDisabled(Context c) {
        return !get(c).getBoolean(KEY_SHARE_SIGNATURE, true);
    }

    /**
     * The chosen start folder, or the primary external storage when none is set.
     */
    public static String getStartFolder(Context c) {
        // Both a missing value and an empty string fall back to the storage root.
        String folder = get(c).getString(KEY_START_FOLDER, null);
        if (TextUtils.isEmpty(folder)) {
            folder = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return folder;
    }

    /**
     * Folder reported after a deletion that named none: the start folder.
     */
    public static String getDeleteDestinationFolder(Context c) {
        return getStartFolder(c);
    }

    /**
     * In bytes; the setting is stored in MB.
     */
    public static long getMaxCacheSize(Context c) {
        // A stored value that is not a number falls back to the default of 100 MB instead of
        // throwing.
        long mb;
        try {
            mb = Long.parseLong(get(c).getString(KEY_MAX_CACHE_SIZE, DEFAULT_MAX_CACHE_SIZE));
        } catch (NumberFormatException e) {
            mb = Long.parseLong(DEFAULT_MAX_CACHE_SIZE);
        }
        // mb is a long, so the product cannot overflow int; the default of 100 gives 104,857,600
        // bytes.
        return mb * 1024 * 1024;
    }

    public static boolean isDirectoryFirst(Context c) {
        return get(c).getBoolean(KEY_DIRECTORY_FIRST, true);
    }

    public static boolean isSortAscending(Context c, String path) {
        return get(c).getBoolean(PREFIX_SORT_ASCENDING + path, true);
    }

    /**
     * 0 name, 1 size, 2 date, 3 type (for installed apps: 0 name, 1 size, 2 install date).
     */
    public static int getSortMode(Context c, String path) {
        // With no entry for the path, sorting is by name.
        return get(c).getInt(PREFIX_SORT_MODE + path, 0);
    }

    public static void setSortMode(String path, int mode, Context c) {
        get(c).edit().putInt(PREFIX_SORT_MODE + path, mode).apply();
    }

    public static void setSortAscending(String path, boolean ascending, Context c) {
        get(c).edit().putBoolean(PREFIX_SORT_ASCENDING + path, ascending).apply();
    }

    public static boolean isExtractArchivesEnabled(Context c) {
        return get(c).getBoolean(KEY_EXTRACT_ARCHIVES, true);
    }

    public static boolean isImageViewerEnabled(Context c) {
        return get(c).getBoolean(KEY_IMAGE_VIEWER, true);
    }

    public static boolean shouldShowCutInfo(Context c) {
        return get(c).getBoolean(KEY_SHOW_CUT_INFO, true);
    }

    public static void setShowCutInfo(boolean show, Context c) {
        get(c).edit().putBoolean(KEY_SHOW_CUT_INFO, show).apply();
    }

    public static boolean showHiddenFiles(Context c) {
        return get(c).getBoolean(KEY_SHOW_HIDDEN_FILES, false);
    }

    public static boolean showFavoriteFolders(Context c) {
        return get(c).getBoolean(KEY_SHOW_FAVORITE_FOLDERS, true);
    }

    public static boolean showDateTime(Context c) {
        return get(c).getBoolean(KEY_SHOW_DATE_TIME, true);
    }

    public static boolean showThumbnails(Context c) {
        return get(c).getBoolean(KEY_SHOW_THUMBNAILS, true);
    }

    public static boolean wrapFileNames(Context c) {
        return get(c).getBoolean(KEY_WRAP_FILE_NAMES, false);
    }

    public static boolean isBookmarkHidden(String path, Context c) {
        return get(c).getBoolean(PREFIX_BOOKMARK_HIDDEN + path, false);
    }

    /**
     * Unhiding removes the key instead of storing false, so the default applies and stale entries
     * do not accumulate.
     */
    public static void setBookmarkHidden(String path, boolean hidden, Context c) {
        if (hidden) {
            get(c).edit().putBoolean(PREFIX_BOOKMARK_HIDDEN + path, true).apply();
        } else {
            get(c).edit().remove(PREFIX_BOOKMARK_HIDDEN + path).apply();
        }
    }

    /**
     * Drops the per-path settings of path and, when recursive, of every path below it.
     */
    public static void clearPathSettings(String path, boolean recursive, Context c) {
        // A null path removes nothing.
        if (path == null) {
            return;
        }
        // The trailing slash limits matches to real children. For "/sdcard/Music",
        // "sort_mode:/sdcard/Music/Rock" is removed but "sort_mode:/sdcard/Musical" is kept.
        String below = path.endsWith("/") ? path : path + "/";
        SharedPreferences prefs = get(c);
        // Matching keys are gathered first and then removed through a single editor, so one apply
        // covers them all.
        ArrayList<String> toRemove = new ArrayList<>();
        for (String key : prefs.getAll().keySet()) {
            // Only the per-path prefixes are checked, so global settings and purchase flags are
            // never touched.
            for (String prefix : new String[]{PREFIX_SORT_MODE, PREFIX_SORT_ASCENDING, PREFIX_BOOKMARK_HIDDEN}) {
                if (key.startsWith(prefix)) {
                    String keyPath = key.substring(prefix.length());
                    // The path's own keys are removed whether or not recursive is set.
                    if (keyPath.equals(path) || (recursive && keyPath.startsWith(below))) {
                        toRemove.add(key);
                    }
                }
            }
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : toRemove) {
            editor.remove(key);
        }
        editor.apply();
    }
}
