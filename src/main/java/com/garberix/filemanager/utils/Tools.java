/*
 * Static helpers that the file manager's screens call for recurring platform chores. They list and
 * launch installed apps, build intents for sharing, rating, feedback and links, and find storage
 * folders, sizes and free space. They guess MIME types and archive status from names, and keep the
 * platform media index in step with file changes. Long jobs (extract, back up, compress, delete,
 * create folder) all follow one pattern: make a unique receiver id, show a progress dialog
 * fragment created with that id, then start the matching service with the same id in EXTRA_UID.
 * Deletion also parks its path list in DeleteService's pending map under that id before the
 * service starts.
 */
package com.garberix.filemanager.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.garberix.filemanager.MainActivity;
import com.garberix.filemanager.fragments.DialogBackingUpFragment;
import com.garberix.filemanager.fragments.DialogCompressingFragment;
import com.garberix.filemanager.fragments.DialogCreatingFolderFragment;
import com.garberix.filemanager.fragments.DialogDeletingFragment;
import com.garberix.filemanager.fragments.DialogExtractingFragment;
import com.garberix.filemanager.providers.FileManagerProvider;
import com.garberix.filemanager.services.BackupService;
import com.garberix.filemanager.services.CompressService;
import com.garberix.filemanager.services.DeleteService;
import com.garberix.filemanager.services.ExtractService;
import com.garberix.filemanager.services.FolderService;
import com.garberix.filemanager.storage.IFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

/**
 * Every member is static and the class declares no fields, so calls share no state here beyond
 * what the platform and the referenced services hold.
 */
public class Tools {
	/**
	 * Walks every installed application and keeps an entry when it is an updated system app, or
	 * not a system app at all, or a system app that has a launch intent. A null context yields an
	 * empty list, and so does a failure of the whole query; a failure on one app skips only that
	 * app.
	 */
	public static List<ApplicationInfo> getLaunchableApps(final Context context, final boolean loadTitle) {
		final List<ApplicationInfo> installedApps = new ArrayList<ApplicationInfo>();

		if (context == null) {
			logMessage("Could not load apps: context is null");
			return installedApps;
		}

		final PackageManager pm = context.getPackageManager();
		try {
			for (final ApplicationInfo appInfo : pm.getInstalledApplications(0)) {
				// Each app is checked inside its own try, so one package that throws while being
				// probed or labelled does not drop the apps after it.
				try {
					boolean isGood = false;

					// Updated system apps are checked first because they also carry FLAG_SYSTEM;
					// without this branch they would fall through to the launch-intent test.
					if ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
						isGood = true;

					} else if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
						isGood = true;

					} else {
						final Intent i = pm.getLaunchIntentForPackage(appInfo.packageName);
						if (i != null) {
							isGood = true;
						} else {
							isGood = false;
						}
					}

					if (isGood) {
						if (loadTitle) {
							// The label is stored in nonLocalizedLabel, which loadLabel returns
							// directly when it is set, so later label reads on this entry skip the
							// resource lookup.
							appInfo.nonLocalizedLabel = appInfo.loadLabel(pm);
						}
						installedApps.add(appInfo);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			logMessage("Could not load apps.");
		}

		return installedApps;
	}

	/**
	 * Picks the largest unit not above the size: decimal steps of 1000 when SI is true, binary
	 * steps of 1024 otherwise, and two decimals in the default locale. Sizes below one unit,
	 * including zero and negative values, come back as plain bytes, for example 999 gives "999 B".
	 */
	public static String formatFileSize(long size, final boolean SI) {
		final int unit = SI ? 1000 : 1024;
		if (size < unit) {
			return size + " B";
		}
		// The exponent is floor(log(size)/log(unit)); for 1536 bytes with unit 1024 it is 1 (about
		// 1.058 truncated), giving 1536/1024 = 1.50 and "1.50 KB"; with SI the same size gives
		// "1.54 kB".
		final int exp = (int) (Math.log(size) / Math.log(unit));
		// Index exp - 1 selects the prefix letter, so exponent 1 is k or K and exponent 6 is E; SI
		// uses a lower-case k for kilo.
		final String pre = (SI ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + "";
		return String.format("%.2f %sB", size / Math.pow(unit, exp), pre);
	}

	@TargetApi(9)
	public static String getStorageName(final Context context) {
		String name = "";
		if (context == null) {
			return name;
		}

		// Starts from one string resource and switches to a second one only on API 9 and later
		// when the primary external storage reports itself removable; a null context gives an
		// empty string.
		name = context.getString(2131165264);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			if (Environment.isExternalStorageRemovable()) {
				name = context.getString(2131165269);
			}
		}
		return name;
	}

	public static void logMessage(final String message) {
		// Logging is disabled.
	}

	public static Bitmap getApkIcon(final Context context, String path) {
		if (path == null) {
			return null;
		}

		if (!path.endsWith(".apk")) {
			return null;
		}

		if (path.startsWith("file://")) {
			path = path.substring("file://".length());
		}

		final PackageManager pi = context.getPackageManager();
		final PackageInfo packageInfo = pi.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
		if (packageInfo != null) {
			final ApplicationInfo appInfo = packageInfo.applicationInfo;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				// Pointing sourceDir and publicSourceDir at the archive lets loadIcon read the
				// icon resource from the uninstalled APK file; this is done only from API 8.
				appInfo.sourceDir = path;
				appInfo.publicSourceDir = path;
			}
			final Drawable icon = appInfo.loadIcon(context.getPackageManager());
			if (icon != null) {
				return ((BitmapDrawable) icon).getBitmap();
			}
		}

		return null;
	}

	/**
	 * Builds a send intent with a fixed recipient, a subject from resources and a body that leaves
	 * blank lines for the user's text above a block of device details.
	 */
	public static Intent createFeedbackIntent(final Context c) {
		final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("plain/text");
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "feedback@filemanager.example" });
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, c.getString(2131165310));

		String body = "";
		body += "\n\n----------------------------\n";

		body += "SDK: " + Build.VERSION.SDK_INT + "\n";
		body += "RELEASE: " + Build.VERSION.RELEASE + "\n";
		body += "MANUFACTURER: " + Build.MANUFACTURER + "\n";
		body += "MODEL: " + Build.MODEL + "\n";
		body += "LOCALE: " + Locale.getDefault().getLanguage() + "\n";

		try {
			final String packageName = c.getPackageName();
			final PackageInfo packageInfo = c.getPackageManager().getPackageInfo(packageName, 0);
			// If the package lookup throws, the empty catch leaves out only the app version line
			// and keeps the rest of the body.
			body += "APP VERSION: " + packageInfo.versionCode + "\n";
		} catch (final Exception e) {
		}

		body += "----------------------------\n\n";

		intent.putExtra(Intent.EXTRA_TEXT, body);
		return intent;
	}

	/**
	 * Probes whether a specific package is installed; if it is, the page link is wrapped in that
	 * app's own URI scheme, and if the probe throws, the plain web link is used instead.
	 */
	public static Intent createFacebookIntent(final Context c) {
		Intent intent;
		try {
			c.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + "http://www.facebook.com/" + "ExampleAppPage"));
		} catch (final Exception e) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/" + "ExampleAppPage"));
		}
		return intent;
	}

	/**
	 * Creates a "Share..." intent for sharing the app.
	 */
	public static Intent createShareAppIntent(final Context c) {
		final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("plain/text");
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, c.getString(2131165509));
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, c.getString(2131165508));
		return sharingIntent;
	}

	/**
	 * Creates an intent to open this app's page in Google Play.
	 */
	public static Intent createRateAppIntent(final Context c) {
		// Prepare the Google Play link.
		final String packageName = c.getPackageName().toLowerCase(Locale.US);
		// The package name is lower-cased with the US locale so the result does not depend on the
		// device language.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
	}

	/**
	 * Creates an intent to view.
	 * 
	 * @param urlString
	 *            URL.
	 * @return the Intent.
	 */
	public static Intent createViewIntent(final String urlString) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
	}

	/**
	 * Creates an intent to view the terms of service.
	 */
	public static Intent createTermsIntent() {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/tos.html"));
	}

	/**
	 * Tries to open a given app in the Google Play store.
	 */
	public static void openAppInMarket(final String packageName, final Context c) {
		if (c == null || packageName == null) {
			return;
		}

		try {
			final String referrerSource = c.getString(2131165254);
			String marketUrl = "market://details?id=" + packageName;

			// The referrer source is URL-encoded before insertion; for example "my app" becomes
			// "my+app".
			final String appId = URLEncoder.encode(referrerSource, "UTF-8");
			// The inner separators are written pre-encoded (%3D for "=" and %26 for "&") so the
			// utm parameters stay inside the single referrer value instead of becoming top-level
			// query parameters.
			final String referrer = "&referrer=utm_source%3D" + appId + "%26utm_medium%3Ddevice%26utm_campaign%3D" + appId;
			marketUrl += referrer;

			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			c.startActivity(intent);

			// The success toast runs only after startActivity returns; any exception, such as no
			// activity handling the market scheme, shows the other toast instead.
			Toast.makeText(c, 2131165427, Toast.LENGTH_SHORT).show();
		} catch (final Exception e) {
			Toast.makeText(c, 2131165366, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * getApplicationInfo throws when the package is absent, so the catch maps "not installed" and
	 * any other failure to false; a null context or name also gives false.
	 */
	public static boolean isPackageInstalled(final Context context, final String packageName) {
		if (context == null || packageName == null) {
			return false;
		}

		try {
			context.getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (final Exception e) {
			return false;
		}
	}

	public static void launchApp(final String packageName, final Context context) {
		if (context == null || packageName == null) {
			return;
		}

		final PackageManager packageManager = context.getPackageManager();
		// Does nothing for packages that are not installed; any exception while starting the
		// launch intent is turned into a short toast.
		final boolean isPackageInstalled = isPackageInstalled(context, packageName);
		if (isPackageInstalled) {
			try {
				context.startActivity(packageManager.getLaunchIntentForPackage(packageName));
			} catch (final Exception ex) {
				Toast.makeText(context, 2131165363, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public static void uninstallApp(final String packageName, final Context context) {
		// Sends ACTION_DELETE with a "package:" URI, so the platform asks the user to confirm the
		// uninstall; there is no null check on either argument.
		context.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
	}

	/**
	 * Returns the "backups" folder under the external storage root, or new File("") when that root
	 * does not exist; the folder itself is not created here.
	 */
	public static File getBackupDirectory() {
		if (Environment.getExternalStorageDirectory().exists()) {
			return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "backups");

		} else {
			return new File("");
		}
	}

	public static File getWhatsAppMediaDirectory() {
		if (Environment.getExternalStorageDirectory().exists()) {
			return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WhatsApp"
					+ File.separator + "Media");

		} else {
			return new File("");
		}
	}

	public static File getScreenshotsDirectory() {
		// A null or missing public pictures folder yields new File(""); otherwise the
		// "Screenshots" subfolder path is returned whether or not it exists.
		final File imageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		if (imageDir == null || !imageDir.exists()) {
			return new File("");
		}

		return new File(imageDir.getAbsolutePath() + File.separator + "Screenshots");
	}

	/**
	 * Collects getPath of each file in list order, so the result holds full paths, not bare names.
	 */
	public static ArrayList<String> getFileNames(final ArrayList<IFile> files) {
		final ArrayList<String> filenames = new ArrayList<String>();
		for (final IFile f : files) {
			filenames.add(f.getPath());
		}
		return filenames;
	}

	public static ArrayList<String> getFileNames(final IFile[] files) {
		final ArrayList<String> filenames = new ArrayList<String>();
		for (final IFile f : files) {
			filenames.add(f.getPath());
		}
		return filenames;
	}

	/**
	 * Keeps only keys whose value is true, in the array's key order; for example {2:true, 5:false,
	 * 7:true} gives [2, 7].
	 */
	public static ArrayList<Integer> getCheckedPositions(final SparseBooleanArray array) {
		final ArrayList<Integer> positions = new ArrayList<Integer>();
		for (int i = 0; i < array.size(); i++) {
			if (array.valueAt(i)) {
				positions.add(array.keyAt(i));
			}
		}
		return positions;
	}

	/**
	 * Returns silently when the activity, file or destination is null; the password is optional
	 * and only added to the intent when given.
	 */
	public static void startExtraction(final FragmentActivity activity, final IFile fileToExtract, final String destinationFolder,
			final String password) {

		if (activity == null || fileToExtract == null || destinationFolder == null) {
			return;
		}

		// The id is a fixed prefix plus the current time in milliseconds; the dialog and the
		// service both receive it, which ties them to the same job, and two calls in the same
		// millisecond would produce the same id.
		final String receiverId = "extractReceiver" + System.currentTimeMillis();

		// Create and show the dialog.
		final DialogExtractingFragment dialog = DialogExtractingFragment.newInstance(receiverId);

		dialog.show(activity.getSupportFragmentManager(), "extracting_dialog");
		Tools.logMessage("Extracting: " + fileToExtract.getPath() + "; to: " + destinationFolder);

		final Intent intent = new Intent(activity, ExtractService.class);
		intent.putExtra(Intent.EXTRA_UID, receiverId);
		intent.putExtra("com.garberix.filemanager.services.EXTRA_FILE", fileToExtract.getPath());
		intent.putExtra("com.garberix.filemanager.services.EXTRA_DESTINATION_FOLDER", destinationFolder);
		if (password != null) {
			intent.putExtra("com.garberix.filemanager.services.EXTRA_PASSWORD", password);
		}

		activity.startService(intent);
	}

	public static void startBackup(final FragmentActivity activity, final ArrayList<ApplicationInfo> applications) {

		// A null or empty application list starts nothing and shows no dialog.
		if (activity == null || applications == null || applications.size() <= 0) {
			return;
		}

		final String receiverId = "backupReceiver" + System.currentTimeMillis();

		// Create and show the dialog.
		final DialogBackingUpFragment dialog = DialogBackingUpFragment.newInstance(receiverId);
		dialog.show(activity.getSupportFragmentManager(), "backing_up_dialog");

		final Intent intent = new Intent(activity, BackupService.class);
		intent.putExtra(Intent.EXTRA_UID, receiverId);
		intent.putExtra("com.garberix.filemanager.services.EXTRA_APPS", applications);

		activity.startService(intent);
	}

	public static void startCompression(final FragmentActivity activity, final ArrayList<String> pathsToCompress,
			final String destinationPath) {

		if (activity == null || pathsToCompress == null || pathsToCompress.size() <= 0) {
			return;
		}

		String finalDestination = destinationPath;
		// A null or empty destination falls back to the backup folder's absolute path.
		if (TextUtils.isEmpty(destinationPath)) {
			finalDestination = getBackupDirectory().getAbsolutePath();
		}

		final String receiverId = "compressReceiver" + System.currentTimeMillis();

		// Create and show the dialog.
		final DialogCompressingFragment dialog = DialogCompressingFragment.newInstance(receiverId);
		dialog.show(activity.getSupportFragmentManager(), "compressing_dialog");

		final Intent intent = new Intent(activity, CompressService.class);
		intent.putExtra(Intent.EXTRA_UID, receiverId);
		intent.putExtra("com.garberix.filemanager.services.EXTRA_FILES", pathsToCompress);
		intent.putExtra("com.garberix.filemanager.services.EXTRA_DESTINATION_FOLDER", finalDestination);

		activity.startService(intent);
	}

	public static void startDeletion(final FragmentActivity activity, final ArrayList<String> pathsToDelete, final String destinationFolder) {

		if (activity == null || pathsToDelete == null || pathsToDelete.size() <= 0) {
			return;
		}

		final String receiverId = "deleteReceiver" + System.currentTimeMillis();

		final DialogDeletingFragment dialog = DialogDeletingFragment.newInstance(receiverId);
		// Showing a dialog fragment on an activity that is finishing can fail, so the dialog is
		// skipped then, but the service is still started.
		if (!activity.isFinishing()) {
			dialog.show(activity.getSupportFragmentManager(), "deleting_dialog");
		}

		final Intent intent = new Intent(activity, DeleteService.class);
		intent.putExtra(Intent.EXTRA_UID, receiverId);
		// A null destination is replaced by the folder stored in Prefs for deletions.
		if (destinationFolder != null) {
			intent.putExtra("com.garberix.filemanager.services.EXTRA_DESTINATION_FOLDER", destinationFolder);
		} else {
			intent.putExtra("com.garberix.filemanager.services.EXTRA_DESTINATION_FOLDER", Prefs.getDeleteDestinationFolder(activity));
		}

		// The paths travel through DeleteService's static pending map keyed by the receiver id,
		// not through the intent. They are stored before startService so the entry exists by the
		// time the service is asked to run.
		DeleteService.getPendingDeletes().put(receiverId, pathsToDelete);
		activity.startService(intent);
	}

	public static void startFolderCreation(final FragmentActivity activity, final String folderName, final String destinationFolder) {

		if (activity == null || folderName == null || destinationFolder == null) {
			return;
		}

		final String receiverId = "newFolderReceiver" + System.currentTimeMillis();
		// The folder name goes in EXTRA_FILE and the parent folder in EXTRA_DESTINATION_FOLDER;
		// the dialog is shown before the service starts.
		DialogCreatingFolderFragment.newInstance(receiverId).show(activity.getSupportFragmentManager(), "creating_folder_dialog");

		final Intent intent = new Intent(activity, FolderService.class);
		intent.putExtra(Intent.EXTRA_UID, receiverId);
		intent.putExtra("com.garberix.filemanager.services.EXTRA_FILE", folderName);
		intent.putExtra("com.garberix.filemanager.services.EXTRA_DESTINATION_FOLDER", destinationFolder);
		activity.startService(intent);
	}

	/**
	 * True only when the path resolves to an IFile that exists and can be read; any exception
	 * while resolving or checking gives false.
	 */
	public static boolean isReadableFile(final String path) {
		try {
			final IFile f = IFile.fromPath(path);
			if (f.exists() && f.canRead()) {
				return true;
			}
		} catch (final Exception e) {
			return false;
		}

		return false;
	}

	/**
	 * Hashes the string's bytes in the platform default charset and returns 32 lower-case hex
	 * digits, or null if the digest cannot be created; a null input throws inside the try and also
	 * yields null.
	 */
	public final static String md5Hex(final String str) {
		try {
			final MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(str.getBytes());
			final byte[] array = md.digest();
			final StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				// Adding 0x100 forces three hex digits and substring(1) keeps the last two, so a
				// byte 0x0A becomes "10a" and then "0a", keeping leading zeros.
				sb.append(Integer.toString((array[i] & 0xFF) + 0x100, 16).substring(1));
			}
			return sb.toString();
		} catch (final Exception e) {
		}

		return null;
	}

	/**
	 * Returns true as soon as an "su" process starts and accepts "exit" on its input; only a
	 * failure to start it or to write, such as no su binary, gives false. The process's exit
	 * status is not read.
	 */
	public static boolean hasRootAccess() {
		try {
			final Process process = Runtime.getRuntime().exec(new String[] { "su", "-c" });
			final OutputStreamWriter streamWriter = new OutputStreamWriter(process.getOutputStream());
			streamWriter.write("exit");
			streamWriter.flush();
			return true;
		} catch (final Exception e) {
			return false;
		}
	}

	/**
	 * A null file or empty name is never an archive; otherwise the name suffixes are tried first,
	 * then the listed MIME types. A ".zip" name on its own does not match; zip is recognised only
	 * through its MIME type.
	 */
	public static boolean isArchive(final IFile file, final String mimeType) {
		if (file == null) {
			return false;
		}

		if (TextUtils.isEmpty(file.getName())) {
			return false;
		}

		// Names are compared case-sensitively, so "BACKUP.TAR.GZ" matches none of these suffixes
		// and depends on the MIME checks below.
		if (file.getName().endsWith(".tar.bz2") || file.getName().endsWith(".tbz")) {
			return true;
		}

		if (file.getName().endsWith(".tar.gz") || file.getName().endsWith(".gz")) {
			return true;
		}

		if (mimeType != null && mimeType.equals("application/gzip")) {
			return true;
		}

		if (mimeType != null && mimeType.equals("application/x-gzip")) {
			return true;
		}

		if (mimeType != null && mimeType.equals("application/zip")) {
			return true;
		}

		if (mimeType != null && mimeType.equals("application/x-gtar")) {
			return true;
		}

		if (mimeType != null && mimeType.equals("application/x-tar")) {
			return true;
		}

		// RAR, by ".rar" suffix or MIME type, counts only from API 9.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && (file.getName().endsWith(".rar") || mimeType != null && mimeType.equals("application/rar"))) {
			return true;
		}

		return false;
	}

	public static boolean isArchive(final IFile file) {
		return isArchive(file, file.getMimeType());
	}

	/**
	 * Maps the six Office Open XML document, presentation and spreadsheet types (documents and
	 * templates) to the older Word, PowerPoint and Excel types. Input is trimmed only for
	 * comparison; any other value, including null, is returned exactly as given.
	 */
	private static String normalizeMimeType(final String t) {
		if (t == null) {
			return null;
		} else if (t.trim().equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
			return "application/msword";
		} else if (t.trim().equals("application/vnd.openxmlformats-officedocument.wordprocessingml.template")) {
			return "application/msword";
		} else if (t.trim().equals("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
			return "application/vnd.ms-powerpoint";
		} else if (t.trim().equals("application/vnd.openxmlformats-officedocument.presentationml.template")) {
			return "application/vnd.ms-powerpoint";
		} else if (t.trim().equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
			return "application/vnd.ms-excel";
		} else if (t.trim().equals("application/vnd.openxmlformats-officedocument.spreadsheetml.template")) {
			return "application/vnd.ms-excel";
		} else {
			return t;
		}
	}

	public static void removeMediaForPath(final String path, final Context context) {
		// Shorthand that also sends the media-mounted broadcast afterwards.
		removeMediaForPath(path, context, true);
	}

	/**
	 * path is a folder: the LIKE pattern matches what lies below it, so every images, audio and
	 * video entry in it or its subfolders is removed, and none of a sibling whose name merely starts
	 * the same. Exceptions are swallowed.
	 */
	public static void removeMediaForPath(final String path, final Context context, final boolean sendBroadcast) {
		try {
			// For "/sdcard/DCIM" the pattern is "/sdcard/DCIM/%", so only rows whose data path
			// lies below that folder match, never the folder path itself.
			final String[] likeArgs = { path + File.separator + "%" };
			context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data LIKE ?", likeArgs);
			context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data LIKE ?", likeArgs);
			context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data LIKE ?", likeArgs);

			// The broadcast goes out only after all three collections have been purged; the
			// default overload sets the flag to true.
			if (sendBroadcast) {
				sendMediaMountedBroadcast(context, Environment.getExternalStorageDirectory());
			}
		} catch (final Exception e) {
		}
	}

	public static void deleteMediaForPaths(final String[] paths, final Context context) {
		deleteMediaForPaths(paths, context, true);
	}

	/**
	 * Removes the images, audio and video index entries whose data path exactly equals one of the
	 * given paths, deleting each match by its id. Null or empty input does nothing, and any
	 * failure ends the work silently, leaving the later collections untouched.
	 */
	public static void deleteMediaForPaths(final String[] paths, final Context context, final boolean sendBroadcast) {
		String where = "";
		final String[] projection = { MediaStore.MediaColumns._ID };

		try {
			if (paths == null || paths.length == 0) {
				return;
			}

			// One "_data=?" clause per path.
			for (final String path : paths) {
				// One placeholder is built per path, so three paths give "_data=? OR _data=? OR
				// _data=?" and the paths array itself supplies the bind arguments in the same
				// order.
				if (!where.equals("")) {
					where += " OR ";
				}
				where += MediaColumns.DATA + "=?";
			}

			Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			// Each matching row is deleted through its own id URI appended to the same collection
			// it was found in, and the cursor is closed before the next collection is queried.
			Cursor cursor = context.getContentResolver().query(uri, projection, where, paths, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				final int columnIndex = cursor.getColumnIndex(MediaColumns._ID);
				final int id = cursor.getInt(columnIndex);
				uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
				context.getContentResolver().delete(uri, null, null);
				cursor.moveToNext();
			}

			cursor.close();

			uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			cursor = context.getContentResolver().query(uri, projection, where, paths, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				final int columnIndex = cursor.getColumnIndex(MediaColumns._ID);
				final int id = cursor.getInt(columnIndex);
				uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
				context.getContentResolver().delete(uri, null, null);
				cursor.moveToNext();
			}

			cursor.close();

			uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			cursor = context.getContentResolver().query(uri, projection, where, paths, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				final int columnIndex = cursor.getColumnIndex(MediaColumns._ID);
				final int id = cursor.getInt(columnIndex);
				uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
				context.getContentResolver().delete(uri, null, null);
				cursor.moveToNext();
			}

			cursor.close();

			// The media-mounted broadcast is sent once, after all three collections have been
			// processed.
			if (sendBroadcast) {
				sendMediaMountedBroadcast(context, Environment.getExternalStorageDirectory());
			}
		} catch (final Exception ex) {
		}
	}

	public static void scanMediaPath(final String path, final Context context) {
		scanMediaPath(path, context, true);
	}

	/**
	 * Walks a folder recursively and asks the media scanner to scan each file whose
	 * extension-based MIME type is image, video or audio; a null path does nothing.
	 */
	public static void scanMediaPath(final String path, final Context context, final boolean sendBroadcast) {
		logMessage("Adding media resource to Media Storage: " + path);

		if (path != null) {
			final File file = new File(path);
			// A folder that cannot be listed, or any failure below it, is swallowed, so the scan
			// stops for that subtree without an error.
			if (file.isDirectory()) {
				try {
					final File[] files = file.listFiles();
					for (final File f : files) {
						scanMediaPath(f.getAbsolutePath(), context, sendBroadcast);
					}
				} catch (final Exception e) {
				}
			} else {

				final IFile f = IFile.fromPath(file.getAbsolutePath());
				final String mime = getMimeType(f);

				if (mime.startsWith("image") || mime.startsWith("video") || mime.startsWith("audio")) {
					final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					intent.setData(Uri.fromFile(file));
					context.getApplicationContext().sendBroadcast(intent);
				}
			}

			// The flag is passed down the recursion, so with sendBroadcast true the mounted
			// broadcast is sent after every file and folder visited, not once per call tree;
			// callers scanning large trees can pass false.
			if (sendBroadcast) {
				sendMediaMountedBroadcast(context, Environment.getExternalStorageDirectory());
			}
		}
	}

	public static Bitmap getVideoThumbnail(final ContentResolver cr, String path) {
		Bitmap bitmap = null;

		if (cr != null && path != null) {
			if (path.startsWith("file://")) {
				path = path.substring("file://".length());
			}

			final Cursor ca = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.MediaColumns._ID }, MediaColumns.DATA
					+ "=?", new String[] { path }, null);
			if (ca != null && ca.moveToFirst()) {
				final int id = ca.getInt(ca.getColumnIndex(MediaColumns._ID));
				ca.close();
				// The cursor is closed before the thumbnail call, and the else branch closes it
				// when there is no row, so it is released on both paths.
				bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, id, MediaStore.Video.Thumbnails.MICRO_KIND, null);

			} else if (ca != null) {
				ca.close();
			}
		}

		return bitmap;
	}

	/**
	 * Sends ACTION_MEDIA_MOUNTED for the given root with its absolute path in a "path" extra,
	 * through the application context; any exception, including one from a null file, is
	 * swallowed.
	 */
	public static void sendMediaMountedBroadcast(final Context context, final File sdcard) {
		try {
			final Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(sdcard));
			intent.putExtra("path", sdcard.getAbsolutePath());
			context.getApplicationContext().sendBroadcast(intent);
		} catch (final Exception ex) {
		}
	}

	/**
	 * Returns the audio content URI of the given file, or the audio collection URI when no entry matches.
	 */
	public static Uri getAudioContentUri(final String filePath, final Context context) {
		try {
			final String[] projection = { MediaStore.MediaColumns._ID };
			final String[] filter = { filePath };

			// A null path returns null instead of querying with a null bind argument.
			if (filePath == null) {
				return null;
			}

			Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			final Cursor ca = context.getContentResolver().query(uri, projection, MediaColumns.DATA + "=?", filter, null);
			ca.moveToFirst();
			// When several rows share the path, each pass overwrites the URI, so the last row's id
			// is returned.
			while (!ca.isAfterLast()) {
				final int columnIndex = ca.getColumnIndex(MediaColumns._ID);
				final int id = ca.getInt(columnIndex);
				uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
				ca.moveToNext();
			}

			ca.close();

			return uri;
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Only files whose MIME type starts with image, audio or video are looked up; anything else, a
	 * missing file, or any exception, including one from a null MIME type, gives null.
	 */
	@SuppressLint("NewApi")
	public static Uri getMediaContentUri(final IFile file, final Context context) {
		try {
			boolean found = false;
			final String[] projection = { MediaStore.MediaColumns._ID };

			if (file == null) {
				return null;
			}

			if (!file.exists()) {
				return null;
			}

			final String mime = file.getMimeType();
			final String path = file.getPath();

			Uri uri;
			Cursor cursor;
			String[] filter;

			if (mime.startsWith("image") || mime.startsWith("audio") || mime.startsWith("video")) {
				filter = new String[] { path };

				// From API 11 a single query on the external files collection covers all media
				// types, and its id URI is returned.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					uri = MediaStore.Files.getContentUri("external");
					cursor = context.getContentResolver().query(uri, projection, MediaColumns.DATA + "=?", filter, null);
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						final int columnIndex = cursor.getColumnIndex(MediaColumns._ID);
						final int id = cursor.getInt(columnIndex);
						uri = ContentUris.withAppendedId(uri, id);
						found = true;
						cursor.moveToNext();
					}

					cursor.close();

					if (found) {
						return uri;
					}

				} else {
					// Before API 11 the images, audio and video collections are tried in that
					// order, and the first one with a match wins.
					uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					cursor = context.getContentResolver().query(uri, projection, MediaColumns.DATA + "=?", filter, null);
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						final int columnIndex = cursor.getColumnIndex(MediaColumns._ID);
						final int id = cursor.getInt(columnIndex);
						uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
						found = true;
						cursor.moveToNext();
					}

					cursor.close();

					if (found) {
						return uri;
					}

					uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					cursor = context.getContentResolver().query(uri, projection, MediaColumns.DATA + "=?", filter, null);
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						final int columnIndex = cursor.getColumnIndex(MediaColumns._ID);
						final int id = cursor.getInt(columnIndex);
						uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
						found = true;
						cursor.moveToNext();
					}

					cursor.close();

					if (found) {
						return uri;
					}

					uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					cursor = context.getContentResolver().query(uri, projection, MediaColumns.DATA + "=?", filter, null);
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						final int columnIndex = cursor.getColumnIndex(MediaColumns._ID);
						final int id = cursor.getInt(columnIndex);
						uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
						found = true;
						cursor.moveToNext();
					}

					cursor.close();

					if (found) {
						return uri;
					}
				}
			}

			// Reached for non-media types or when no collection had a row for the path.
			return null;
		} catch (final Exception e) {
			return null;
		}
	}

	/**
	 * Total bytes of the filesystem holding the path; any failure, such as a path StatFs cannot
	 * open, returns 0.
	 */
	public static long getTotalSpace(final File path) {
		try {
			final StatFs fileStats = new StatFs(path.getPath());
			final long blockSize = fileStats.getBlockSize();
			final long totalBlocks = fileStats.getBlockCount();
			// Both factors are held in long variables before multiplying, so 4096-byte blocks ×
			// 1,000,000 blocks gives 4,096,000,000 without int overflow.
			return blockSize * totalBlocks;
		} catch (final Exception e) {
			return 0;
		}
	}

	public static long getFreeSpace(File path) {
		// An existing regular file is swapped for its parent folder, so its free space is measured
		// on the folder that holds it.
		if (path.exists() && path.isFile()) {
			path = path.getParentFile();
		}

		try {
			final StatFs fileStats = new StatFs(path.getPath());
			final long blockSize = fileStats.getBlockSize();
			final long availableBlocks = fileStats.getAvailableBlocks();
			return blockSize * availableBlocks;
		} catch (final Exception e) {
			return 0;
		}
	}

	/**
	 * Computed from two separate StatFs reads; a 0 from either failed call feeds straight into the
	 * subtraction.
	 */
	public static long getUsedSpace(final File path) {
		return getTotalSpace(path) - getFreeSpace(path);
	}

	/**
	 * Broadcasts a launcher install-shortcut request that opens MainActivity with the target in
	 * EXTRA_PATH. It returns true once the broadcast is sent, and false for a path that is not an
	 * existing folder or for any exception.
	 */
	public static boolean createShortcut(final Context context, final String uri, final String label) {
		boolean created = false;
		try {
			context.getString(2131165254);
			final String myAppClass = MainActivity.class.getName();
			final String packageName = context.getPackageName();
			String shortcutName = label;
			Intent shortcutIntent;

			// The installed-apps target skips the file checks and takes its label from resources
			// instead of the passed label.
			if ("apps://installed".equals(uri)) {
				shortcutName = context.getString(2131165258);
				shortcutIntent = new Intent();
				shortcutIntent.setComponent(new ComponentName(context.getPackageName(), myAppClass));
				shortcutIntent.putExtra("com.garberix.filemanager.activities.EXTRA_PATH", uri);
				shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			} else {
				// Only existing folders qualify; a regular file or a missing path returns false
				// before anything is sent.
				final IFile file = IFile.fromPath(uri);
				if (!file.exists()) {
					return false;
				}

				if (!file.isDirectory()) {
					return false;
				}

				// The filesystem root and the external storage root replace the caller's label
				// with resource-based names, the latter via getStorageName.
				if (File.separator.equals(uri)) {
					shortcutName = context.getString(2131165270);
				}

				try {
					if (Environment.getExternalStorageDirectory().getAbsolutePath().equals(uri)) {
						shortcutName = Tools.getStorageName(context);
					}
				} catch (final Exception ex) {
				}

				shortcutIntent = new Intent();
				shortcutIntent.setComponent(new ComponentName(packageName, myAppClass));
				shortcutIntent.putExtra("com.garberix.filemanager.activities.EXTRA_PATH", uri);
				shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}

			// NEW_TASK and CLEAR_TOP on the inner intent let the shortcut start the app from the
			// launcher and bring an existing MainActivity to the front.
			final Intent intent = new Intent();
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "" + shortcutName);
			final Parcelable iconResource = Intent.ShortcutIconResource.fromContext(context, 2130837686);
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
			intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			context.sendBroadcast(intent);
			created = true;

		} catch (final Exception ex) {
		}

		return created;
	}

	/**
	 * An active network that is connected or still connecting counts as available; a null context,
	 * no active network, or any exception gives false.
	 */
	public static boolean isNetworkAvailable(final Context context) {
		if (context == null) {
			return false;
		}

		try {
			final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {
				return true;
			}
		} catch (final Exception ex) {
		}

		return false;
	}

	/**
	 * True only for an existing non-folder whose lower-cased extension maps to a MIME type
	 * containing "image"; the file contents are not inspected.
	 */
	public static boolean isImage(final IFile f) {
		if (f != null && f.exists() && !f.isDirectory()) {
			String type = null;
			try {
				type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FilenameUtils.getExtension(f.getName().toLowerCase(Locale.US)));
			} catch (final Exception e) {
			}

			if (type != null && type.contains("image")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * A BitmapDrawable hands back its own bitmap with no copy; any other drawable is drawn onto a
	 * new ARGB_4444 bitmap at its intrinsic size.
	 */
	public static Bitmap drawableToBitmap(final Drawable drawable) {
		if (drawable == null) {
			return null;
		}

		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}

		try {
			// Drawables with no intrinsic size report -1, so bitmap creation throws and the catch
			// returns null.
			final Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_4444);
			final Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
			return bitmap;
		} catch (final Exception e) {
			return null;
		}
	}

	private static String getMimeTypeFromExtension(final String extension) {
		String mime = null;

		try {
			mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			if (TextUtils.isEmpty(mime)) {
				mime = "*/*";
			}
		} catch (final Exception ex) {
			mime = "*/*";
		}

		logMessage("Mime: " + mime);
		return mime;
	}

	/**
	 * Null files and folders get an empty string; other files are looked up by lower-cased
	 * extension and then passed through normalizeMimeType.
	 */
	public static String getMimeType(final IFile f) {
		if (f == null) {
			return "";
		}

		if (f.isDirectory()) {
			return "";
		}

		String type = "*/*";
		try {
			type = getMimeTypeFromExtension(FilenameUtils.getExtension(f.getName().toLowerCase(Locale.US)));
		} catch (final Exception e) {

		}

		// For "Report.DOCX" the extension becomes "docx"; if the platform map returns the Office
		// Open XML document type, the caller receives "application/msword".
		return normalizeMimeType(type);
	}

	/**
	 * Finds the first element of prev, in prev's order, that also occurs in cur, and returns the
	 * element just before it in prev. For example prev [a, b, c] and cur [c, x] give "b". Null
	 * lists or no common element give null.
	 */
	public static String getItemBefore(final List<String> prev, final List<String> cur) {
		if (prev != null && cur != null) {
			for (final String s : prev) {
				try {
					if (cur.contains(s)) {
						final int index = prev.indexOf(s);
						// When the match is prev's first element, index - 1 is -1, the get throws,
						// and the catch turns that into null.
						return prev.get(index - 1);
					}

				} catch (final IndexOutOfBoundsException outOfBoundsException) {
					return null;
				}
			}
		}

		return null;
	}

	/**
	 * Builds a single-file send intent whose stream is the media index URI when one exists,
	 * otherwise a provider document URI from API 23 or the file's own URI on older releases; it is
	 * shown through a chooser.
	 */
	public static void shareFile(final IFile file, final Activity activity) {
		final Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_SEND);

		final Uri mediaUri = getMediaContentUri(file, activity);

		if (mediaUri != null) {
			logMessage("Share intent: " + mediaUri.toString());
			intent.putExtra(android.content.Intent.EXTRA_STREAM, mediaUri);
		} else {
			logMessage("Share intent: " + file.getUri());

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				intent.putExtra(android.content.Intent.EXTRA_STREAM, FileManagerProvider.getDocumentUri(file));
			} else {
				intent.putExtra(android.content.Intent.EXTRA_STREAM, file.getUri());
			}
		}

		final String mimeType = file.getMimeType();
		if (TextUtils.isEmpty(mimeType)) {
			intent.setType("*/*");

		} else if (mimeType.contains("vnd.android.package-archive")) {
			intent.setType("application/zip");

		} else {
			intent.setType(mimeType);
		}

		// The promotional text is added unless the share signature is turned off in Prefs or a
		// specific package is installed; otherwise EXTRA_TEXT is set to an empty string.
		if (!Prefs.isShareSignatureDisabled(activity) && !isPackageInstalled(activity, "com.pushbullet.android")) {
			final String advertisement = activity.getString(2131165442);
			intent.putExtra(Intent.EXTRA_TEXT, "\n\n" + advertisement + "\n" + "https://play.google.com/store/apps/details?id=com.garberix.filemanager" + "\n\n");

		} else {
			intent.putExtra(Intent.EXTRA_TEXT, "");
		}

		intent.putExtra(Intent.EXTRA_SUBJECT, "" + file.getName());
		intent.putExtra(Intent.EXTRA_TITLE, "" + file.getName());
		// FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content or provider URI
		// placed in EXTRA_STREAM.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
				| Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(Intent.createChooser(intent, activity.getString(2131165299)));
	}

	/**
	 * Shares several files in one send-multiple intent, resolving each file's URI the same way as
	 * shareFile; the promotional text depends only on the Prefs switch.
	 */
	public static void shareFiles(final ArrayList<IFile> files, final Activity activity) {
		final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		boolean advert = false;
		if (!Prefs.isShareSignatureDisabled(activity)) {
			advert = true;
		}

		if (advert) {
			intent.putExtra(Intent.EXTRA_TEXT, "\n\n" + activity.getString(2131165442) + "\n"
					+ "https://play.google.com/store/apps/details?id=com.garberix.filemanager" + "\n\n");

		} else {
			intent.putExtra(Intent.EXTRA_TEXT, "");
		}

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		boolean uniqueMime = true;
		// The list must hold at least one file, since its first entry seeds the shared MIME type;
		// an empty list throws here.
		String uniqueFormat = files.get(0).getMimeType();
		if (TextUtils.isEmpty(uniqueFormat)) {
			uniqueFormat = "*/*";
		}

		final ArrayList<Uri> uris = new ArrayList<Uri>();
		for (final IFile file : files) {
			final String mimeType = file.getMimeType();
			// Once a file has a missing or different type, the shared type falls back to "*/*".
			if (mimeType == null || uniqueMime && !mimeType.equals(uniqueFormat)) {
				uniqueMime = false;
			}

			final Uri mediaUri = getMediaContentUri(file, activity);
			if (mediaUri != null) {
				uris.add(mediaUri);
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					uris.add(FileManagerProvider.getDocumentUri(file));
				} else {
					uris.add(file.getUri());
				}
			}
		}

		if (uniqueMime) {
			intent.setType(uniqueFormat);
		} else {
			intent.setType("*/*");
		}

		intent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
		activity.startActivity(Intent.createChooser(intent, activity.getString(2131165299)));
	}

	/**
	 * Rounds half up to the given number of decimals; a negative count throws
	 * IllegalArgumentException, and NaN or infinite values return 0.
	 */
	public static double roundTo(final double value, final int afterpoint) {
		if (afterpoint < 0)
			throw new IllegalArgumentException();
		try {
			// BigDecimal(double) keeps the exact binary value, so 2.675, stored just below 2.675,
			// rounds to 2.67 at two decimals.
			BigDecimal bigDecimal = new BigDecimal(value);
			bigDecimal = bigDecimal.setScale(afterpoint, RoundingMode.HALF_UP);
			return bigDecimal.doubleValue();
		} catch (final NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Uses the default locale, as formatFileSize does. For example, 4.98 with 2 decimals gives
	 * "4.98".
	 */
	public static String formatDecimal(final double value, final int decimals) {
		// The count is pasted into the pattern, so 3 builds "%.3f".
		return String.format("%." + decimals + "f", value);
	}

	/**
	 * Activity.isDestroyed exists from API 17. Older releases never report an activity as
	 * destroyed.
	 */
	@TargetApi(17)
	public static boolean isActivityDestroyed(final Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return activity.isDestroyed();
		}
		return false;
	}

	/**
	 * True when any running service's class name starts with the app's package prefix, apart from
	 * the four excluded background services; Integer.MAX_VALUE asks for the whole list.
	 */
	public static boolean hasRunningServices(final Context context) {
		final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		for (int i = 0; i < services.size(); i++) {
			final ActivityManager.RunningServiceInfo service = services.get(i);

			if (service.service.getClassName().startsWith("com.garberix.filemanager")
					&& !service.service.getClassName().contains("BookmarkUpdateService")
					&& !service.service.getClassName().contains("ClearCacheService") && !service.service.getClassName().contains("SizeService")
					&& !service.service.getClassName().contains("MD5Service")) {
				logMessage("Running service: " + service.service.getClassName());
				return true;
			}
		}

		return false;
	}

	/**
	 * Scales by densityDpi over the 160 dpi baseline; at 480 dpi the factor is 3.0, so 16 dp gives
	 * 48 px.
	 */
	public static float dpToPx(final float dp, final Context context) {
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return dp * (metrics.densityDpi / 160f);
	}

	public static InputStream bitmapToStream(final Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}

		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless and ignores the quality argument, so 0 does not reduce image quality;
		// the whole image is held in memory before the stream is returned.
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
		final byte[] bitmapdata = baos.toByteArray();
		return new ByteArrayInputStream(bitmapdata);
	}

	/**
	 * Checks whether the given package, which need not be this app, holds the
	 * read-external-storage permission.
	 */
	public static boolean hasStoragePermission(final Context context, final String packageName) {
		return (context.getPackageManager().checkPermission("android.permission.READ_EXTERNAL_STORAGE", packageName) == PackageManager.PERMISSION_GRANTED);
	}

}
