/*
 * Models one entry of a navigation list of storage locations, and builds that list from three
 * sources: rows from the bookmarks content provider, fixed device folders and mounted volumes, and
 * list-only rows such as buttons and section headers. getBookmarks is the entry point. It combines
 * getDatabaseBookmarks, getAllDatabaseBookmarks and getDefaultBookmarks; getDefaultBookmarks in
 * turn pulls in getStorageBookmarks and getUsbBookmarks. Equality and hashing use only the path,
 * so removeAll and contains treat two entries with the same path as one. Headers carry an icon of
 * -1, which BookmarksAdapter draws as a section title that cannot be clicked.
 */
package com.garberix.filemanager.adapters;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.garberix.filemanager.R;
import com.garberix.filemanager.storage.ContentFile;
import com.garberix.filemanager.storage.IFile;
import com.garberix.filemanager.utils.Prefs;
import com.garberix.filemanager.utils.StorageManager;
import com.garberix.filemanager.utils.Tools;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class Bookmark {
	
	/**
	 * Provider address used both to insert rows (columns bookmark_path and bookmark_name) and to
	 * query them; queries read the path from column 0 and the name from column 1.
	 */
	public static final Uri BOOKMARKS_URI = Uri.parse("content://com.garberix.filemanager.providers.BookmarksProvider/bookmarks");

	/**
	 * Secondary line under the name; null or empty hides that line in BookmarksAdapter.
	 */
	String detail = null;
	String name;
	String path;
	/**
	 * Drawable resource id; zero or less marks a section header rather than a location.
	 */
	int iconRes;
	/**
	 * True only for entries built from provider rows; defaults, volumes and list-only rows use the
	 * three-argument constructor and get false.
	 */
	boolean stored;
	/**
	 * Callers here set this false for headers, the add button and several device entries.
	 */
	boolean shown;
	boolean highlighted;
	/**
	 * Marks the list-only row that starts adding a remote account rather than pointing at a
	 * location.
	 */
	boolean addButton;

	/**
	 * Every new entry starts shown, not highlighted and not an add button; only the stored flag
	 * comes from the caller.
	 */
	public Bookmark(String name, String path, int iconRes, boolean stored) {
		this.name = name;
		this.path = path;
		this.iconRes = iconRes;
		this.stored = stored;

		shown = true;
		addButton = false;
		highlighted = false;
	}
	public Bookmark(String name, String path, int iconRes) {
		this(name, path, iconRes, false);
	}
	
	public boolean isStored() {
		return stored;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	/**
	 * The installed-apps pseudo path always counts as available, a null path never does, and any
	 * other path is checked with File.exists, which treats it as a local file path.
	 */
	public boolean isAvailable() {
		if (getPath() == null)
			return false;
		else if ("apps://installed".equals(getPath()))
			return true;
		else
			return new File(getPath()).exists();
	}

	public int getIcon() {
		return iconRes;
	}

	@Override
	public String toString() {
		// Returning the path lets equals, which compares against o.toString(), match another
		// Bookmark with the same path and also a plain String equal to that path.
		return getPath();
	}

	public void setShown(boolean shown) {
		this.shown = shown;
	}

	public boolean isShown() {
		return shown;
	}

	@Override
	public boolean equals(Object o) {
		// A null own path or a null argument throws inside the try and yields false instead of an
		// exception.
		try {
			return getPath().equals(o.toString());
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Hashes the path to stay consistent with equals; entries without a path fall back to
		// identity hashing.
		return getPath() != null ? getPath().hashCode() : super.hashCode();
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	/**
	 * For the root of a remote storage (not a ContentFile), its space left replaces any detail set
	 * earlier. If resolving the path throws, the stored detail is returned.
	 */
	public String getDetail(Context c) {
		try {
			IFile file = IFile.fromPath(path);
			// Recomputed on every call, so BookmarksAdapter, which calls this twice per row, asks
			// the IFile for its space left each time.
			if (!file.isLocal() && file.isRoot() && !(file instanceof ContentFile))
				return file.getSpaceLeft(c, false);
		} catch (Exception e) {}

		return detail;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public void setAddButton(boolean addButton) {
		this.addButton = addButton;
	}

	public boolean isAddButton() {
		return addButton;
	}
		
	/**
	 * Applies the remote-storage rule; call addBookmarkIgnoringCloudRule with true to skip it.
	 */
	public static boolean addBookmark(String path, String name, Context context) {
		return addBookmarkIgnoringCloudRule(path, name, context, false);
	}
	/**
	 * The target must exist and be a directory. When ff.isLocal() is false and bypassCloudRule is
	 * false, the path is accepted only if an existing database bookmark resolves to the same
	 * getRootPath. Any exception returns false.
	 */
	public static boolean addBookmarkIgnoringCloudRule(String path, String name, Context context, boolean bypassCloudRule) {
		try {
			IFile ff = IFile.fromPath(path);
			if (!ff.exists() || !ff.isDirectory())
				return false;
			
			// Example: a remote folder is accepted only if some stored remote root shares its
			// getRootPath, so a folder can be bookmarked only inside a storage that is already
			// listed.
			if (!ff.isLocal() && !bypassCloudRule) {
				boolean invalid = true;
				for (Bookmark b : getDatabaseBookmarks(context))
					if (IFile.fromPath(b.getPath()).getRootPath().equals(ff.getRootPath())) {
						invalid = false;
						break;
					}
				
				if (invalid) {
					Tools.logMessage("Not allowed to add cloud path to bookmarks");
					return false;
				}
			}
			
			// Clears the hidden flag under the raw path argument so a re-added location shows
			// again, while the inserted row stores ff.getPath().
			Prefs.setBookmarkHidden(path, false, context);
	
			ContentResolver cr = context.getContentResolver();
			ContentValues values = new ContentValues();
			values.put("bookmark_path", ff.getPath());
			values.put("bookmark_name", name);
			// Success means the provider returned a row Uri; a null result counts as failure.
			return cr.insert(BOOKMARKS_URI, values) != null;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Throws when called on the main thread because it runs provider queries and file checks, so
	 * call it from a worker. Result order: stored remote roots, then other stored entries, then
	 * defaults. With newButtons true, an optional upgrade row and the hidden add row come first,
	 * and header rows precede the last two groups.
	 */
	public static List<Bookmark> getBookmarks(Context c, boolean newButtons) {
		if(Looper.getMainLooper().getThread() == Thread.currentThread()) {
			throw new RuntimeException();
		}

		Vector<Bookmark> result = new Vector<Bookmark>();

		List<Bookmark> dbBookmarks = getDatabaseBookmarks(c);
		List<Bookmark> defBookmarks = getDefaultBookmarks(c);
		List<Bookmark> otherStored = getAllDatabaseBookmarks(c);
		// Removal goes through equals, so a stored entry whose path matches a default or a remote
		// root is dropped here and listed only in that other group.
		otherStored.removeAll(defBookmarks);
		otherStored.removeAll(dbBookmarks);

		boolean dark = Prefs.isDarkTheme(c);

		// All four must hold: buttons requested, not a pro user, this row not hidden, and the
		// named package installed.
		if (newButtons && !Prefs.isPro(c) && !Prefs.isBookmarkHidden("button://upgrade", c) && Tools.isPackageInstalled(c, "com.android.vending")) {
			// upgrade entry: highlighted, so a tap opens the store
			Bookmark bookmarkUpgrade = new Bookmark(c.getString(R.string.upgrade), "button://upgrade", dark ? R.drawable.bk_drawer_upgrade_dark : R.drawable.bk_drawer_upgrade_light);
			bookmarkUpgrade.setHighlighted(true);
			result.add(bookmarkUpgrade);
		}

		if (newButtons) {
			// add button
			Bookmark bookmarkAdd = new Bookmark(c.getString(R.string.add_cloud_account), "button://add_cloud", dark ? R.drawable.bk_drawer_add_dark : R.drawable.bk_drawer_add_light);
			bookmarkAdd.setShown(false);
			bookmarkAdd.setAddButton(true);
			result.add(bookmarkAdd);
		}
		
		// Bookmarks
		result.addAll(dbBookmarks);

		// Non-Default Bookmarks
		if (otherStored.size() > 0 && newButtons) {
			// Header row with an empty path and icon -1, upper-cased with a fixed locale so the
			// casing rule does not depend on the device language.
			Bookmark bookmarkSpacer = new Bookmark(c.getString(R.string.non_default_bookmarks).toUpperCase(Locale.US), "", -1);
			bookmarkSpacer.setShown(false);
			result.add(bookmarkSpacer);
		}
		result.addAll(otherStored);

		// Default Bookmarks
		if (newButtons) {			
			// Unlike the header above, this one is added whenever buttons are requested, even if
			// no default entries follow.
			Bookmark bookmarkSpacer = new Bookmark(c.getString(R.string.default_bookmarks).toUpperCase(Locale.US), "", -1);
			bookmarkSpacer.setShown(false);
			result.add(bookmarkSpacer);
		}
		result.addAll(defBookmarks);

		return result;
	}
	/**
	 * Keeps entries whose path starts with the prefix matched below, in input order; the two
	 * filters that follow differ only in that prefix, and header rows with an empty path never
	 * match.
	 */
	public static List<Bookmark> getDriveBookmarks(List<Bookmark> list) {
		List<Bookmark> result = new Vector<Bookmark>();
		for (Bookmark b : list)
			if (b.getPath().startsWith("drive"))
				result.add(b);
		return result;
	}
	public static List<Bookmark> getDropboxBookmarks(List<Bookmark> list) {
		List<Bookmark> result = new Vector<Bookmark>();
		for (Bookmark b : list)
			if (b.getPath().startsWith("dropbox"))
				result.add(b);
		return result;
	}
	public static List<Bookmark> getFacebookBookmarks(List<Bookmark> list) {
		List<Bookmark> result = new Vector<Bookmark>();
		for (Bookmark b : list)
			if (b.getPath().startsWith("facebook"))
				result.add(b);
		return result;
	}
	/**
	 * Returns only entries whose IFile is non-null, not local, and a storage root. The list is sorted by
	 * name and the cursor is closed once iteration ends.
	 */
	public static List<Bookmark> getDatabaseBookmarks(Context c) {
		boolean darkTheme = Prefs.isDarkTheme(c);
		Vector<Bookmark> result = new Vector<Bookmark>();

		ContentResolver cr = c.getContentResolver();
		// Each row gives its path from column 0 and its display name from column 1; a null cursor
		// yields an empty list.
		Cursor cur = cr.query(BOOKMARKS_URI, null, null, null, null);
		while (cur != null && cur.moveToNext()) {
			IFile ff = IFile.fromPath(cur.getString(0));
			if (ff == null || ff.isLocal() || !ff.isRoot())
				continue;
			
			Bookmark b = new Bookmark(cur.getString(1), ff.getPath(), ff.getIconResource(darkTheme), true);

			// When the space text is empty, detail stays null; getDetail recomputes it for remote
			// roots anyway.
			String text = ff.getSpaceLeft(c, false);
			if (!TextUtils.isEmpty(text))
				b.setDetail(text);

			result.add(b);
		}
		if (cur != null)
			cur.close();

		if (result.size() > 1)
			Collections.sort(result, new BookmarksComparator());
		

		return result;
	}
	/**
	 * Local entries are kept only if they exist and use the file's own name. Remote folders are
	 * kept under the stored name; the roots of remote storages are skipped.
	 */
	public static List<Bookmark> getAllDatabaseBookmarks(Context c) {
		boolean darkTheme = Prefs.isDarkTheme(c);
		Vector<Bookmark> result = new Vector<Bookmark>();
		
		ContentResolver cr = c.getContentResolver();
		Cursor cur = cr.query(BOOKMARKS_URI, null, null, null, null);
		while (cur != null && cur.moveToNext()) {
			// Example: a local row whose directory was deleted is dropped by isAvailable, and a
			// remote root row is skipped here because getDatabaseBookmarks lists those.
			IFile ff = IFile.fromPath(cur.getString(0));
			if (ff != null) {
				if (ff.isLocal()) {
					// Local entries take the file's own name, not the name stored in the row.
					Bookmark b = new Bookmark(ff.getName(), ff.getPath(), ff.getIconResource(darkTheme), true);
					if (b.isAvailable())
						result.add(b);
				} else {
					String name = cur.getString(1);
					if (ff.isRoot()) {
						// cloud storage
					} else {
						// a folder inside a remote storage
						if (name == null)
							name = "";
						
						Bookmark b = new Bookmark(name, ff.getPath(), ff.getIconResource(darkTheme), true);
						result.add(b);
					}
				}
			}
		}
		if (cur != null)
			cur.close();

		if (result.size() > 0)
			Collections.sort(result, new BookmarksComparator());

		return result;
	}
	/**
	 * Builds the fixed device entries. Most folders are added only if they exist and are not
	 * hidden in Prefs. The installed-apps row is always added but not shown. The backup,
	 * screenshots and media folders from Tools are checked only when external storage is writable.
	 * Volume entries whose path is already present are skipped, and the merged list is sorted by
	 * name.
	 */
	public static List<Bookmark> getDefaultBookmarks(Context c) {
		boolean darkTheme = Prefs.isDarkTheme(c);
		Vector<Bookmark> result = new Vector<Bookmark>();

		Vector<Bookmark> list = new Vector<Bookmark>();

		// apps bookmark
		Bookmark bookmarkApps = new Bookmark(c.getString(R.string.installed_apps), "apps://installed", darkTheme ? R.drawable.bk_drawer_apps_dark : R.drawable.bk_drawer_apps_light);
		bookmarkApps.setShown(false);
		list.add(bookmarkApps);

		// root bookmark
		if (new File(File.separator).exists() && !Prefs.isBookmarkHidden(File.separator, c))
			list.add(new Bookmark(c.getString(R.string.filesystem), new File(File.separator).getAbsolutePath().toString(), darkTheme ? R.drawable.bk_drawer_root_dark : R.drawable.bk_drawer_root_light));

		// sdcard
		File sdcardFile = Environment.getExternalStorageDirectory();
		if (sdcardFile != null && sdcardFile.exists() && sdcardFile.canWrite()) {
	    	String storageName = Tools.getStorageName(c);
			Bookmark bookmarkSdcard = new Bookmark(storageName, sdcardFile.getAbsolutePath().toString(), darkTheme ? R.drawable.bk_drawer_sdcard_dark : R.drawable.bk_drawer_sdcard_light);
			bookmarkSdcard.setShown(false);

			// Detail text is built from the free space and then the total space of the external
			// storage, each formatted by Tools.
			String du = Tools.formatFileSize(Tools.getTotalSpace(sdcardFile), false);
			bookmarkSdcard.setDetail(c.getString(R.string.device_free_space, Tools.formatFileSize(Tools.getFreeSpace(sdcardFile), false), du));
			list.add(bookmarkSdcard);

			File backupFile = Tools.getBackupDirectory();
			if (backupFile != null && backupFile.exists() && !Prefs.isBookmarkHidden(backupFile.getAbsolutePath(), c))
				list.add(new Bookmark(c.getString(R.string.backup_folder), backupFile.getAbsolutePath().toString(), darkTheme ? R.drawable.bk_drawer_backup_dark : R.drawable.bk_drawer_backup_light));

			File whatsAppFile = Tools.getWhatsAppMediaDirectory();
			if (whatsAppFile != null && whatsAppFile.exists() && !Prefs.isBookmarkHidden(whatsAppFile.getAbsolutePath(), c))
				list.add(new Bookmark("WhatsApp", whatsAppFile.getAbsolutePath().toString(), darkTheme ? R.drawable.bk_drawer_whatsapp_dark : R.drawable.bk_drawer_whatsapp_light));

			File screenshotsFile = Tools.getScreenshotsDirectory();
			if (screenshotsFile != null && screenshotsFile.exists() && !Prefs.isBookmarkHidden(screenshotsFile.getAbsolutePath(), c))
				list.add(new Bookmark(c.getString(R.string.screenshots_folder), screenshotsFile.getAbsolutePath().toString(), darkTheme ? R.drawable.bk_drawer_screenshots_dark : R.drawable.bk_drawer_screenshots_light));
		}

		// downloads
		File downloadsFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if (downloadsFile != null && downloadsFile.exists() && !Prefs.isBookmarkHidden(downloadsFile.getAbsolutePath(), c))
			list.add(new Bookmark(c.getString(R.string.downloaded_files_folder), downloadsFile.getAbsolutePath().toString(), darkTheme ? R.drawable.bk_drawer_downloads_dark : R.drawable.bk_drawer_downloads_light));

		// camera
		File dcimFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		if (dcimFile != null && dcimFile.exists() && !Prefs.isBookmarkHidden(dcimFile.getAbsolutePath(), c))
			list.add(new Bookmark(c.getString(R.string.camera_folder), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath().toString(), darkTheme ? R.drawable.bk_drawer_dcim_dark : R.drawable.bk_drawer_dcim_light));

		// pictures
		File picturesFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		if (picturesFile != null && picturesFile.exists() && !Prefs.isBookmarkHidden(picturesFile.getAbsolutePath(), c))
			list.add(new Bookmark(c.getString(R.string.pictures_folder), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath().toString(), darkTheme ? R.drawable.bk_drawer_screenshots_dark : R.drawable.bk_drawer_screenshots_light));

		// music
		File musicFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		if (musicFile != null && musicFile.exists() && !Prefs.isBookmarkHidden(musicFile.getAbsolutePath(), c))
			list.add(new Bookmark(c.getString(R.string.musics_folder), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath().toString(), darkTheme ? R.drawable.bk_drawer_music_dark : R.drawable.bk_drawer_music_light));

		// movies
		File moviesFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		if (moviesFile != null && moviesFile.exists() && !Prefs.isBookmarkHidden(moviesFile.getAbsolutePath(), c))
			list.add(new Bookmark(c.getString(R.string.movies_folder), Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath().toString(), darkTheme ? R.drawable.bk_drawer_movies_dark : R.drawable.bk_drawer_movies_light));

		try {
			// A volume failure is logged and ignored, so the defaults still return without volume
			// entries; contains compares by path.
			List<Bookmark> storageBookmarks = Bookmark.getStorageBookmarks(c, darkTheme);
			for (Bookmark b : storageBookmarks)
				if (!list.contains(b))
					list.add(b);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Sorting by name interleaves the installed-apps row, folders and volumes alphabetically.
		Collections.sort(list, new BookmarksComparator());

		result.addAll(list);
		return result;
	}

	@SuppressLint("NewApi") @SuppressWarnings("deprecation")
	private static Vector<Bookmark> getStorageBookmarks(Context c, boolean darkTheme) {
		Vector<Bookmark> list = new Vector<Bookmark>();
		try {
			List<String> volumes = StorageManager.getInstance().getVolumes(c);
			File[] externalDirs = null;
			if (volumes != null && volumes.size() > 0) {
				for (String volume_path : volumes) {

					Tools.logMessage("Mounting: " + volume_path);

					File volume = new File(volume_path);
					int icon = darkTheme ? R.drawable.bk_drawer_sdcard_dark : R.drawable.bk_drawer_sdcard_light;
					// Only KitKat gets the alternate icon; other versions keep the default sdcard
					// icon.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
						icon = darkTheme ? R.drawable.bk_drawer_sdcard_kitkat_dark : R.drawable.bk_drawer_sdcard_kitkat_light;
					}

	    			Bookmark b = new Bookmark(c.getString(R.string.external_storage), volume_path, icon);

		    		b.setShown(false);
	    			String freeSpace = Tools.formatFileSize(Tools.getFreeSpace(volume), false);
	    			String totalSpace = Tools.formatFileSize(Tools.getTotalSpace(volume), false);
	    			b.setDetail(c.getString(R.string.device_free_space, freeSpace, totalSpace));
    				list.add(b);

			    	// adds external application sandbox directories
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						if (externalDirs == null) // loads external directories only once
							externalDirs = ContextCompat.getExternalFilesDirs(c, null);
						
						for (File externalDir : externalDirs) {
							if (externalDir != null && externalDir.getAbsolutePath().startsWith(volume_path)) {
								if (!Prefs.isBookmarkHidden(externalDir.getAbsolutePath(), c)) {
									externalDir.mkdirs();
									boolean usable = false;
									// A null listing throws and leaves usable false.
									try { usable = externalDir.listFiles().length >= 1; } catch (Exception ex) {}
									
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && usable)) {
		
										Tools.logMessage("Mounting sandbox: " + externalDir.getAbsolutePath());
										
										b = new Bookmark(c.getString(R.string.external_storage_private), externalDir.getAbsolutePath(), darkTheme ? R.drawable.bk_drawer_sdcard_dark : R.drawable.bk_drawer_sdcard_light);
							    		b.setShown(true);
						    			b.setDetail(c.getString(R.string.device_free_space, freeSpace, totalSpace));
										list.add(b);
									}
									// Stops at the first matching non-hidden directory whether or
									// not it was added; hidden matches are skipped and the search
									// continues.
									break;
								}
							}
						}
					}
				}
			}
			
			// USB entries need Lollipop; a failure earlier in the method also skips them, since
			// the whole body shares one catch.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				list.addAll(getUsbBookmarks(c, darkTheme));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}

	@SuppressLint("NewApi")
	public static Vector<Bookmark> getUsbBookmarks(Context c, boolean darkTheme) {
		Vector<Bookmark> result = new Vector<Bookmark>();
		
		try {
			UsbManager usbManager = (UsbManager)c.getSystemService(Context.USB_SERVICE);
			
			Collection<UsbDevice> deviceList = usbManager.getDeviceList().values();
			for (UsbDevice device : deviceList) {
				try {
					UsbInterface ui = device.getConfiguration(0).getInterface(0);
					if (ui.getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
						Tools.logMessage("Mounting USB: " + device.getDeviceName());
		
						int icon = darkTheme ? R.drawable.bk_drawer_usb_dark : R.drawable.bk_drawer_usb_light;
						String path = "usb://" + device.getSerialNumber();
		
				    	Bookmark b = new Bookmark(c.getString(R.string.external_storage_usb), path, icon);
			    		b.setShown(false);
			    		b.setDetail(device.getProductName());
						result.add(b);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			// in case 'android.hardware.usb.UsbManager' is not supported
		}

		return result;
	}
}
