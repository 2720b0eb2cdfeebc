/*
 * Copies or moves a list of paths into a destination folder as a foreground service, reporting
 * progress and the result through EventBus and notifications. onHandleIntent resets the
 * per-request state, starts the foreground notification, walks the sources once to total their
 * size and file count, and then calls transferFiles, which reports back through onProgress.
 * onProgress turns each per-file fraction into a running byte count and an overall percent and
 * posts EventUpdate. The service's own handlers, registered in onCreate, throttle those updates
 * into the progress notification and show a result notification on EventFinished or EventError.
 */
package com.garberix.filemanager.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.garberix.filemanager.MainActivity;
import com.garberix.filemanager.R;
import com.garberix.filemanager.storage.IFile;
import com.garberix.filemanager.utils.Tools;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;

public class PasteService extends AbstractIntentService {

    /**
     * Time of the last shown progress notification; onEvent(EventUpdate) uses it to skip updates
     * that arrive within 250 ms.
     */
    private long lastNotifyTime = 0;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Title for progress notifications, switched per request between copying and moving and copied
     * into each EventUpdate.
     */
    int titleResId = R.string.paste_notification_copying;

    String requestId;
    String destinationFolder;
    /**
     * Rounded per-file fraction from the previous onProgress call; -1 means none yet, so the first
     * call of a request adds no bytes.
     */
    double lastProgress = -1d;
    String lastFileName = null;

    public PasteService() {
        super("NewPasteService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        EventBus.getDefault().register(this, 0);

        this.notificationBuilder = new NotificationCompat.Builder(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    public void onEvent(EventUpdate event) {
        Tools.logMessage("EventUpdate");

        // Updates arriving within 250 ms of the last shown one are dropped, not queued; the next
        // one after the gap shows the latest numbers.
        if (System.currentTimeMillis() - lastNotifyTime > 250) {
            String title = getString(event.titleResId, event.fileIndex + 1, event.totalFiles);
            String subtitle;
            String totalSize;
            if (event.totalSize > 0) {
                totalSize = Tools.formatFileSize(event.totalSize, false);
            }
            else {
                totalSize = getString(R.string.size_unknown);
            }

            subtitle = getString(R.string.paste_notification_progress, Tools.formatFileSize(event.uploadedSize, false), totalSize);
            Notification notification = createProgressNotification(event.requestId, event.destinationPath, title, subtitle, event.percent);
            this.notificationManager.notify(2131165564, notification);
            lastNotifyTime = System.currentTimeMillis();
        }
    }

    /**
     * Reuses the shared builder, so every progress notification, including the initial foreground
     * one, is built from the same object; progress is a percent out of 100.
     */
    private Notification createProgressNotification(String requestId, String destinationPath, String title, String subtitle, int progress) {
        this.notificationBuilder.setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(title)
                .setContentText(subtitle)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, progress, false);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("com.garberix.filemanager.activities.EXTRA_PATH", destinationPath);
        intent.putExtra("com.garberix.filemanager.activities.EXTRA_SHOW_DIALOG_PASTE", true);
        intent.putExtra(Intent.EXTRA_UID, requestId);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this activity
        // intent and replaces its extras with the latest path and request id.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        this.notificationBuilder.setContentIntent(pi);

        return this.notificationBuilder.build();
    }

    public void onEvent(EventCanceledByUser event) {
        Tools.logMessage("EventCanceledByUser");
        // Sets the flag that collectFiles, countFiles and onProgress check; while the flag is set,
        // onProgress posts this event again, and it lands here.
        this.canceled = true;
    }

    public void onEvent(EventError event) {
        Tools.logMessage("EventError");
        // Leaving the foreground and cancelling the progress id clears the ongoing notification
        // before any result is shown.
        stopForeground(true);
        this.notificationManager.cancel(2131165564);
        if (!event.canceled) {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setContentTitle(getString(R.string.paste_notification_error))
                    .setContentText(getString(R.string.notification_tap_to_return))
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true);

            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("com.garberix.filemanager.activities.EXTRA_PATH", event.path);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Sharing request code 0 with the progress notification means each new PendingIntent
            // replaces the extras of the earlier ones, so an older result notification opens the
            // latest path.
            PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pi);

            // An id from the current time keeps each result as its own notification; results in
            // the same millisecond share one id.
            String id = Long.toString(System.currentTimeMillis());
            this.notificationManager.notify(id.hashCode(), notificationBuilder.build());
        }
    }

    public void onEvent(EventFinished event) {
        Tools.logMessage("EventFinished");
        stopForeground(true);
        this.notificationManager.cancel(2131165564);
        // Unlike EventError, which reads the flag carried by the event, this reads the service's
        // canceled field at delivery time.
        if (!canceled) {
            // fileCount is the number of paths in the request, not the recursive totalFiles.
            int successMsgRes = event.isCut ? R.string.paste_notification_finished_move : R.string.paste_notification_finished_copy;

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setContentTitle(getString(successMsgRes, event.fileCount))
                    .setContentText(getString(R.string.notification_tap_to_return))
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true);

            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("com.garberix.filemanager.activities.EXTRA_PATH", event.destinationPath);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pi);

            String id = Long.toString(System.currentTimeMillis());
            this.notificationManager.notify(id.hashCode(), notificationBuilder.build());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // All per-request counters and last-progress markers are reset, since the same
            // instance can handle further intents.
            canceled = false;
            moveMode = false;
            bytesDone = 0;
            totalFiles = 0;
            filesDone = 0;
            uploadedBytes = 0;
            lastProgress = -1d;
            lastFileName = null;
            requestId = intent.getStringExtra(Intent.EXTRA_UID);

            ArrayList<String> filesToReplace = intent.getStringArrayListExtra("com.garberix.filemanager.services.PasteService.EXTRA_FILES_TO_REPLACE");
            destinationFolder = intent.getStringExtra("com.garberix.filemanager.services.EXTRA_DESTINATION_FOLDER");
            ArrayList<String> files = intent.getStringArrayListExtra("com.garberix.filemanager.services.EXTRA_FILES");
            moveMode = intent.getBooleanExtra("com.garberix.filemanager.services.PasteService.EXTRA_IS_CUT", false);
            titleResId = moveMode ? R.string.paste_notification_moving : R.string.paste_notification_copying;

            startForeground(2131165564, createNotification(requestId, destinationFolder, moveMode));

            // Adds the total size to bytesDone and the file count to totalFiles, both reset above;
            // a cancel during the walk leaves partial totals.
            collectFiles(files);

            Tools.logMessage("Total files: " + this.totalFiles + "; Total size: " + Tools.formatFileSize(this.bytesDone, false));
            boolean success = transferFiles(files, destinationFolder, filesToReplace);
            if (success) {
                Tools.logMessage("Paste successful");
                EventBus.getDefault().post(new EventFinished(this, requestId, destinationFolder, moveMode, files.size()));
            }
            else {
                Tools.logMessage("Paste not successful");
                Tools.logMessage("Canceled by user: " + this.canceled);
                // The canceled flag travels with the error, so the handler can skip the error
                // notification after a user cancel.
                EventBus.getDefault().post(new EventError(this, requestId, destinationFolder, moveMode, this.canceled));
            }

            stopForeground(true);
        }
    }

    private Notification createNotification(String requestId, String destinationPath, boolean isCut) {
        return createProgressNotification(requestId, destinationPath, getString(isCut ? R.string.paste_notification_preparing_move : R.string.paste_notification_preparing_copy), getString(R.string.paste_notification_collecting_files), 0);
    }

    /**
     * Resolves each path to a refreshed IFile and hands the array to countFiles; a path that fails
     * to resolve stays null in its slot and is skipped there. Null input or an earlier cancel
     * leaves the totals at zero.
     */
    private void collectFiles(ArrayList<String> files) {
        if (files == null) {
            return;
        }

        if (this.canceled) {
            return;
        }

        IFile[] iFiles = new IFile[files.size()];
        for (int i = 0; i < files.size(); i++) {
            if (this.canceled) {
                return;
            }

            String path = files.get(i);
            try {
                IFile f = IFile.fromPath(path);
                f.refresh(this);
                iFiles[i] = f;
            } catch (Exception e) { }
        }

        countFiles(iFiles);
    }

    /**
     * Depth-first walk with an explicit stack, so deep trees do not grow the call stack; stops
     * once canceled, and directories that fail to list are skipped. In this service bytesDone
     * holds the total size of the files counted here, and uploadedBytes the bytes copied so far.
     */
    private void countFiles(IFile[] files) {
        Stack<IFile> toProcess = new Stack<IFile>();
        toProcess.addAll(Arrays.asList(files));

        while (!toProcess.isEmpty() && !canceled) {
            IFile f = toProcess.pop();

            if (f != null && f.isDirectory()) {
                try {
                    IFile[] items = f.listFiles(this);
                    toProcess.addAll(Arrays.asList(items));
                }
                catch (Exception e) { }

            }
            else if (f != null && f.isFile()) {
                // Only regular files add to the totals; directories contribute their children but
                // no size or count of their own.
                bytesDone += f.getSize();
                totalFiles++;
            }
        }
    }

    /**
     * Receives a file's name, its fraction done and its size in bytes, converts the change in
     * fraction since the last call into bytes, and posts an EventUpdate with the overall totals.
     * Example: if the rounded fraction of a 1000-byte file moves from 0.25 to 0.5, increment is
     * (0.5 - 0.25) * 1000 = 250, and with 250 of 1000 total bytes done the percent is 25.
     */
    @Override
    public void onProgress(String fileName, double progress, long size) {
        try {
            if (this.canceled) {
                // While canceled, no progress is posted, and the cancel event is sent instead on
                // every call.
                EventBus.getDefault().post(new EventCanceledByUser());
                return;
            }

            progress = Tools.roundTo(progress, 2);
            // Only a change in the rounded fraction or in the file name produces an update, which
            // filters out repeated callbacks with the same value.
            if (this.lastProgress != progress || !TextUtils.equals(this.lastFileName, fileName)) {
                long increment;
                if (this.lastProgress >= 0) {
                    increment = (long)((progress - this.lastProgress) * size);
                }
                else {
                    increment = 0;
                }
                // A drop in fraction, as when a new file starts below where the previous one
                // ended, gives a negative increment that is not added.
                if (increment > 0) {
                    uploadedBytes += increment;
                }

                // calculate progress (%)
                int percProgress = (int) ((Tools.roundTo(uploadedBytes / (double) bytesDone, 2)) * 100);

                EventUpdate step = new EventUpdate(this, requestId, fileName, destinationFolder);
                step.totalFiles = totalFiles;
                // Negative values are clamped to 0 before they reach the notification, and
                // uploadedSize is capped at totalSize below.
                step.totalSize = bytesDone >= 0 ? bytesDone : 0;
                step.fileIndex = filesDone;
                step.percent = percProgress >= 0 ? percProgress : 0;
                step.uploadedSize = uploadedBytes >= 0 ? uploadedBytes : 0;
                step.fileProgress = progress >= 0 ? progress : 0;
                step.fileSize = size;
                step.titleResId = titleResId;

                if (step.uploadedSize > step.totalSize) {
                    step.uploadedSize = step.totalSize;
                }

                EventBus.getDefault().post(step);
                Tools.logMessage("Count: " + filesDone + " of " + totalFiles);
                Tools.logMessage("Total - size: " + bytesDone + ", uploaded: " + uploadedBytes + ", progress: " + percProgress);
                Tools.logMessage("File - size: " + size + ", uploaded: " + uploadedBytes + ", progress: " + progress);

                lastProgress = progress;
                // Concatenating with "" stores the text "null" for a null name, which
                // TextUtils.equals then treats as different from a later null name.
                lastFileName = "" + fileName;
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    public static class EventCanceledByUser { }

    public static class EventError {
        final PasteService pasteService;
        public String requestId;
        public String path;
        public boolean isCut;
        public boolean canceled = false;

        public EventError(PasteService pasteService, String requestId, String path, boolean isCut, boolean canceled) {
            this.pasteService = pasteService;
            this.requestId = requestId;
            this.path = path;
            this.isCut = isCut;
            this.canceled = canceled;
        }
    }

    /**
     * Success result; fileCount is the number of top-level paths, and isCut picks the moved or the
     * copied message.
     */
    public static class EventFinished {
        final PasteService pasteService;
        public int fileCount;
        public String requestId;
        public String destinationPath;
        public boolean isCut;

        public EventFinished(PasteService pasteService, String requestId, String destinationPath, boolean isCut, int fileCount) {
            this.pasteService = pasteService;
            this.requestId = requestId;
            this.destinationPath = destinationPath;
            this.isCut = isCut;
            this.fileCount = fileCount;
        }
    }

    /**
     * Progress snapshot built by onProgress; sizes are in bytes, percent is clamped at 0 from
     * below, and fileProgress is the rounded fraction of the current file.
     */
    public static class EventUpdate {
        final PasteService pasteService;
        public int titleResId;
        public String requestId;
        public String fileName;
        public String destinationPath;
        public int totalFiles;
        public long totalSize;
        public int fileIndex;
        public int percent;
        public long uploadedSize;
        public long fileSize;
        public double fileProgress;

        public EventUpdate(PasteService pasteService, String requestId, String fileName, String destinationPath) {
            this.pasteService = pasteService;
            this.titleResId = R.string.paste_notification_copying;
            this.requestId = requestId;
            this.fileName = fileName;
            this.destinationPath = destinationPath;
        }
    }
}
