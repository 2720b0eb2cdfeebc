/*
 * Copies the APK files of the apps passed in the intent into an apps folder under the backup
 * directory, running as a foreground IntentService with one ongoing notification. The service
 * registers itself on the default EventBus and posts its own EventUpdate, EventError and
 * EventFinished events. The handlers in this class turn progress into notification updates and
 * outcomes into a final tappable notification. EventCanceledByUser sets the shared canceled flag,
 * which the copy loop checks before each app.
 */
package com.garberix.filemanager.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.garberix.filemanager.MainActivity;
import com.garberix.filemanager.R;
import com.garberix.filemanager.fragments.BookmarksFragment;
import com.garberix.filemanager.storage.FileTools;
import com.garberix.filemanager.storage.IFile;
import com.garberix.filemanager.utils.Tools;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class BackupService extends AbstractIntentService {

	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Time of the last ongoing-notification update; starting at 0 lets the first EventUpdate
	 * through.
	 */
	private long lastNotifyTime = 0;
	private String backupDir;
	private String uid;
	/**
	 * Last rounded progress and file name seen by onProgress; an update is posted only when one of
	 * them changes.
	 */
	double lastProgress = 0.0;
	String lastFileName = null;

	public BackupService() {
		super("BackupService");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Subscribes before any work, so the events this service posts reach its own onEvent
		// handlers; onDestroy unregisters it.
		EventBus.getDefault().register(this, 0);
		notificationBuilder = new NotificationCompat.Builder(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void onEvent(final EventUpdate event) {
		Tools.logMessage("EventUpdate");

		// Throttles updates: after a notify at 1000 ms, an event at 1100 ms is dropped and one at
		// 1300 ms is shown.
		if (System.currentTimeMillis() - lastNotifyTime > 250) {
			// Uses the id passed to startForeground, so each update replaces the ongoing
			// notification instead of adding one.
			notificationManager.notify(2131165558, buildNotification(event.uid,
					event.path,
					getString(R.string.backing_up),
					event.fileName));
			lastNotifyTime = System.currentTimeMillis();
		}
	}

	public void onEvent(final EventCanceledByUser event) {
		Tools.logMessage("EventCanceledByUser");
		// Only sets the flag; backupApps sees it before the next app and stops.
		canceled = true;
	}

	/**
	 * Show backup error notification.
	 */
	public void onEvent(final EventError event) {
		Tools.logMessage("EventError");
		// Leaves the foreground state and removes the ongoing notification before any result is
		// shown.
		stopForeground(true);
		notificationManager.cancel(2131165558);

		// No error message is shown when the user canceled the backup.
		if (!event.canceled) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setSmallIcon(R.drawable.ic_gear_white)
				   .setContentTitle(getText(R.string.backup_failed))
				   .setContentText(getString(R.string.tap_for_details))
				   .setOnlyAlertOnce(true)
				   .setAutoCancel(true);

			// Create a PendingIntent to go to the destination file location.
			Intent descIntent = new Intent(this, MainActivity.class);
			descIntent.putExtra("com.garberix.filemanager.activities.EXTRA_PATH", event.path);
			descIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent descPendingIntent = PendingIntent.getActivity(this, 0, descIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			builder.setContentIntent(descPendingIntent);

			// The id is the hash of the current time in milliseconds, so the result appears
			// separately from the ongoing notification and usually from earlier results.
			final String tag = "" + System.currentTimeMillis();
			notificationManager.notify(tag.hashCode(), builder.build());
		}
	}

	/**
	 * Show backup finished notification.
	 */
	public void onEvent(final EventFinished event) {
		Tools.logMessage("EventFinished");
		stopForeground(true);
		notificationManager.cancel(2131165558);

		// Reads the service's own flag; backupApps passes that same value into setCanceled.
		if (!canceled) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setSmallIcon(R.drawable.ic_gear_white)
				   .setContentTitle(getText(R.string.backup_successful))
				   .setContentText(getString(R.string.tap_for_details))
				   .setOnlyAlertOnce(true)
				   .setAutoCancel(true);

			// Create a PendingIntent to go to the destination file location.
			Intent descIntent = new Intent(this, MainActivity.class);
			descIntent.putExtra("com.garberix.filemanager.activities.EXTRA_PATH", event.path);
			descIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent descPendingIntent = PendingIntent.getActivity(this, 0, descIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			builder.setContentIntent(descPendingIntent);

			final String tag = "" + System.currentTimeMillis();
			notificationManager.notify(tag.hashCode(), builder.build());
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// IntentService reuses one instance for queued intents, so the previous job's state is
			// reset here. lastProgress starts at -1, so the first rounded progress always differs.
			canceled = false;
			moveMode = false;
			bytesDone = 0;
			totalFiles = 0;
			filesDone = 0;
			uploadedBytes = 0;
			lastProgress = -1.0;
			lastFileName = null;
			uid = intent.getStringExtra(Intent.EXTRA_UID);

			try {
				// A null list still reaches backupApps, where apps.size() throws inside its try
				// and an EventError is posted.
				final ArrayList<ApplicationInfo> apps = (ArrayList<ApplicationInfo>) intent.getSerializableExtra(
						"com.garberix.filemanager.services.EXTRA_APPS");

				backupApps(uid, apps);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			// Runs after every job, failures included.
			stopForeground(true);
		}
	}

	/**
	 * Reuses one builder. Tapping opens MainActivity at path, with the backup-dialog flag and the
	 * uid.
	 */
	private Notification buildNotification(String uid, String path, String title, String text) {
		// An indeterminate, ongoing bar (max and progress 0) shows activity without a percentage.
		notificationBuilder.setSmallIcon(R.drawable.ic_gear_white)
						   .setContentTitle(title)
						   .setContentText(text)
						   .setOngoing(true)
						   .setOnlyAlertOnce(true)
						   .setProgress(0, 0, true);

		final Intent descIntent = new Intent(this, MainActivity.class);
		descIntent.putExtra("com.garberix.filemanager.activities.EXTRA_PATH", path);
		descIntent.putExtra("com.garberix.filemanager.activities.EXTRA_SHOW_DIALOG_BACKUP", true);
		descIntent.putExtra(Intent.EXTRA_UID, uid);
		descIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take
		// this call's extras.
		PendingIntent descPendingIntent = PendingIntent.getActivity(this, 0, descIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(descPendingIntent);

		return notificationBuilder.build();
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	public void backupApps(final String uid, final ArrayList<ApplicationInfo> apps) {
		// Any interruption is swallowed and the backup continues.
		try {
			// Sleep some time to wait for the progress dialog
			Thread.sleep(600);
		}
		catch (Exception e) {}

		backupDir = Tools.getBackupDirectory().getAbsolutePath() + "/apps";
		File backupFolder = new File(backupDir);
		if(!backupFolder.exists()){
			backupFolder.mkdirs();
		}

		// Enters the foreground before the checks; the exits below post EventError or
		// EventFinished, and their handlers call stopForeground.
		startForeground(2131165558, buildNotification(uid,
				backupDir,
				getString(R.string.backing_up),
				getString(R.string.checking_storage_permissions)));

		try {
			// A folder that is missing, not a directory or not writable aborts before any copy.
			if (!(backupFolder.exists() && backupFolder.isDirectory() && backupFolder.canWrite())) {
				EventBus.getDefault().post(new EventError(this, uid, backupDir, canceled));
				return;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			EventBus.getDefault().post(new EventError(this, uid, backupDir, canceled));
			return;
		}

		try {
			int appCount = apps.size();

			// Only a non-empty list reaches the success path; an empty list falls through to the
			// EventError at the end.
			if (appCount > 0) {
				PackageManager packageManager = getPackageManager();
				IFile backupDirFile = IFile.fromPath(backupDir);

				for (ApplicationInfo app : apps) {
					if (canceled) {
						break;
					}

					// Apps are skipped silently while the external storage root does not exist,
					// and the loop still ends with EventFinished.
					if (Environment.getExternalStorageDirectory().exists()) {
						File apk = new File(app.sourceDir);
						Tools.logMessage("Backup source: " + apk.getAbsolutePath());

						EventBus.getDefault().post(new EventUpdate(this, uid, app.nonLocalizedLabel.toString().trim(), backupDir));

						String versionName = packageManager.getPackageInfo(app.packageName, 0).versionName;
						// The name is label, space, version name and .apk; for example, label
						// Notes with version 2.1 gives "Notes 2.1.apk".
						IFile dest = IFile.fromPath(backupDir + File.separator + app.nonLocalizedLabel + " " + versionName + ".apk");

						// An existing file is not overwritten; the name is replaced by the one
						// FileTools.generateUniqueName derives from the folder's current listing.
						if (dest.exists()) {
							final String destName = FileTools.generateUniqueName(dest, backupDirFile, backupDirFile.listFiles(this));
							dest = IFile.fromPath(backupDir + File.separator + destName);
						}

						FileUtils.copyFile(apk, new File(dest.getPath()));
					}
				}

				// A cancel in mid-loop also ends here with canceled set, so no success
				// notification is shown.
				EventBus.getDefault().post(new EventFinished(this, uid, backupDir).setCanceled(canceled));

				BookmarksFragment.requestBookmarksUpdate(this);
				return;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Reached for an empty list or any exception in the loop, such as an unknown package or a
		// failed copy.
		EventBus.getDefault().post(new EventError(this, uid, backupDir, canceled));

	}

	@Override
	public void onProgress(final String filename, final double percent, final long size) {
		try {
			// While canceled, each call reposts EventCanceledByUser instead of an update.
			if (canceled) {
				EventBus.getDefault().post(new EventCanceledByUser());
			}
			else {
				// Values that round to the same result with Tools.roundTo(percent, 3) post no new
				// event.
				double roundedProgress = Tools.roundTo(percent, 3);

				if (lastProgress != roundedProgress || !TextUtils.equals(lastFileName, filename)) {
					Tools.logMessage("Service backup progress: " + percent);
					EventBus.getDefault().post(new EventUpdate(this, uid, filename, backupDir));
					lastProgress = roundedProgress;
					lastFileName = "" + filename;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static class EventUpdate {
		final BackupService service;

		public String uid;
		public String fileName;
		public String path;

		public EventUpdate(BackupService service, String uid, String fileName, String path) {
			this.service = service;
			this.uid = uid;
			this.fileName = fileName;
			this.path = path;
		}
	}

	/**
	 * Marker event with no data; its handler sets the canceled flag.
	 */
	public static class EventCanceledByUser {
	}

	/**
	 * The canceled field suppresses the error notification when the user stopped the backup.
	 */
	public static class EventError {
		final BackupService service;

		public boolean canceled = false;
		public String uid;
		public String path;

		public EventError(BackupService service, String uid, String path, boolean canceled) {
			this.service = service;
			this.canceled = false;
			this.uid = uid;
			this.path = path;
			this.canceled = canceled;
		}
	}

	public static class EventFinished {
		final BackupService service;

		public boolean canceled = false;
		public String uid;
		public String path;

		public EventFinished(BackupService service, String uid, String path) {
			this.service = service;
			this.canceled = false;
			this.uid = uid;
			this.path = path;
		}

		/**
		 * Returns this so the call can be chained onto the constructor when posting.
		 */
		public EventFinished setCanceled(boolean canceled) {
			this.canceled = canceled;
			return this;
		}
	}
}
