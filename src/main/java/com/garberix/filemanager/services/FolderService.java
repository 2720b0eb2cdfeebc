/*
 * Creates one new folder per started intent on the service's worker thread and reports the outcome
 * as EventBus events. createFolder posts EventUpdate, then either EventFinished or EventError.
 * Because the service registers itself in onCreate, its own onEvent handlers turn these events
 * into an ongoing progress notification and a result notification, and other subscribers can
 * observe the same events. The canceled flag is reset for each intent and set from
 * EventCanceledByUser; it blocks the directory creation and suppresses the error notification.
 */
package com.garberix.filemanager.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.garberix.filemanager.MainActivity;
import com.garberix.filemanager.R;
import com.garberix.filemanager.storage.IFile;
import com.garberix.filemanager.utils.Tools;

import de.greenrobot.event.EventBus;

public class FolderService extends AbstractSimpleIntentService {

    /**
     * Read by createFolder and set by the EventCanceledByUser handler; onHandleIntent resets it to
     * false, so a cancel posted before a request begins is cleared by that reset.
     */
    private boolean canceled = false;
    private NotificationManager notificationManager;
    /**
     * Kept for the life of the service and reused by every EventUpdate, so the ongoing
     * notification is rebuilt in place; the result notifications create their own builders
     * instead.
     */
    private NotificationCompat.Builder notificationBuilder;

    public FolderService() {
        super("NewFolderService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registering before any intent is handled lets the events that createFolder posts reach
        // this instance; onDestroy unregisters it.
        EventBus.getDefault().register(this);

        this.notificationBuilder = new NotificationCompat.Builder(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Shows an ongoing, indeterminate bar under the id 2131165563; tapping reopens MainActivity at
     * the path with the new-folder dialog and the request id.
     */
    public void onEvent(EventUpdate event) {
        Tools.logMessage("EventUpdate");

        // With an indeterminate bar, the 100 and 100 passed here are ignored, and the bar only
        // shows that work is running.
        this.notificationBuilder
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(event.folderName)
                .setContentText(getText(R.string.processing))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, 100, true);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("com.garberix.filemanager.activities.EXTRA_PATH", event.path);
        intent.putExtra("com.garberix.filemanager.activities.EXTRA_SHOW_DIALOG_NEW_FOLDER", true);
        intent.putExtra(Intent.EXTRA_UID, event.requestId);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent for this activity
        // intent and replaces its extras with this event's path and request id.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        this.notificationBuilder.setContentIntent(pi);

        Notification note = this.notificationBuilder.build();
        this.notificationManager.notify(2131165563, note);
    }

    public void onEvent(EventCanceledByUser event) {
        Tools.logMessage("EventCanceledByUser");
        this.canceled = true;
    }

    public void onEvent(EventError event) {
        Tools.logMessage("EventError");
        // The progress notification is removed in every case, including a user cancel, which then
        // leaves no notification at all.
        this.notificationManager.cancel(2131165563);
        if (!event.canceled) {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setContentTitle(getString(R.string.new_folder_error))
                    .setContentText(getString(R.string.notification_tap_to_return))
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true);

            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("com.garberix.filemanager.activities.EXTRA_PATH", event.path);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // One PendingIntent per folder, so an older result still opens its own path.
            PendingIntent pi = PendingIntent.getActivity(this, event.path.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pi);

            // A fresh id from the current time keeps each result as its own notification instead
            // of replacing the previous one; two results in the same millisecond share an id.
            String id = Long.toString(System.currentTimeMillis());
            this.notificationManager.notify(id.hashCode(), notificationBuilder.build());
        }
    }

    public void onEvent(EventFinished event) {
        Tools.logMessage("EventFinished");
        // Unlike the error path, success shows its notification whatever canceled holds, since
        // createFolder posts EventFinished only after createDirectory returned a directory.
        this.notificationManager.cancel(2131165563);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(getString(R.string.new_folder_finished, event.folderName))
                .setContentText(getString(R.string.notification_tap_to_return))
                .setOnlyAlertOnce(true)
                .setAutoCancel(true);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("com.garberix.filemanager.activities.EXTRA_PATH", event.path);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // One PendingIntent per folder, so an older result still opens its own path.
        PendingIntent pi = PendingIntent.getActivity(this, event.path.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pi);

        String id = Long.toString(System.currentTimeMillis());
        this.notificationManager.notify(id.hashCode(), notificationBuilder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            this.canceled = false;
            String requestId = intent.getStringExtra(Intent.EXTRA_UID);
            String destinationFolder = intent.getStringExtra("com.garberix.filemanager.services.EXTRA_DESTINATION_FOLDER");
            String newFolder = intent.getStringExtra("com.garberix.filemanager.services.EXTRA_FILE");

            createFolder(requestId, destinationFolder, newFolder);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void createFolder(String requestId, String destinationFolder, String newFolder) {
        // Pauses 600 ms before any work; an interrupt ends the pause early and is ignored.
        try { Thread.sleep(600); } catch (Exception e) {}
        // The constructor order is (requestId, folderName, path), so newFolder becomes the
        // notification title and destinationFolder becomes path.
        EventBus.getDefault().post(new EventUpdate(this, requestId, newFolder, destinationFolder));

        try {
            IFile dest = IFile.fromPath(destinationFolder);
            dest.refresh(this);
            // Check if there is already a folder with the same name
            if (IFile.containsName(dest.listFiles(this), newFolder)) {
                // A name clash is reported as an error without creating anything; canceled is
                // passed along only to decide whether the error notification appears.
                EventBus.getDefault().post(new EventError(this, requestId, destinationFolder, this.canceled));
                return;
            }

            // Cancel is checked once, here; a cancel that arrives after createDirectory starts
            // does not stop it.
            if (!canceled) {
                IFile resolved = dest.createDirectory(newFolder, this);
                // A null result means no directory was created, and control falls through to the
                // EventError post below.
                if (resolved != null) {
                    // EventFinished takes (requestId, path, folderName), the reverse order of
                    // EventUpdate's last two arguments.
                    EventBus.getDefault().post(new EventFinished(this, requestId, destinationFolder, newFolder));
                    return;
                }
            }
        }
        catch (Exception e) {
            // Any exception, including one from resolving or listing the destination, is only
            // printed and then reported as EventError.
            e.printStackTrace();
        }

        EventBus.getDefault().post(new EventError(this, requestId, destinationFolder, this.canceled));
    }

    public static class EventCanceledByUser { }

    public static class EventError {
        final FolderService folderService;
        public String requestId;
        public String path;
        public boolean canceled = false;
        public EventError(FolderService folderService, String requestId, String path, boolean canceled){
            this.folderService = folderService;
            this.requestId = requestId;
            this.path = path;
            this.canceled = canceled;
        }
    }

    public static class EventFinished {
        final FolderService folderService;
        public String requestId;
        public String path;
        public String folderName;

        public EventFinished(FolderService folderService, String requestId, String path, String folderName){
            this.folderService = folderService;
            this.requestId = requestId;
            this.path = path;
            this.folderName = folderName;
        }
    }

    public static class EventUpdate {
        final FolderService folderService;
        public String requestId;
        public String folderName;
        public String path;

        public EventUpdate(FolderService folderService, String requestId, String folderName, String path){
            this.folderService = folderService;
            this.requestId = requestId;
            this.folderName = folderName;
            this.path = path;
        }
    }
}
