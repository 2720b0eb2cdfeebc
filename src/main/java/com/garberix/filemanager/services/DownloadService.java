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
import com.garberix.filemanager.storage.FileUploadProgressListener;
import com.garberix.filemanager.storage.IFile;
import com.garberix.filemanager.utils.Tools;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Brings the local cache copies of cloud files up to date as a foreground job, then hands the
 * local copies on (open, share, wallpaper or other apps) through EventFinished. Local files come
 * back unchanged.
 */
public class DownloadService extends AbstractIntentService {

    /**
     * DialogDownloadingFileFragment cancels this id.
     */
    private static final int NOTIFICATION_ID = 2131165561;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private long lastNotifyTime = 0;

    String taskUid;
    String destinationFolder;
    /**
     * Bytes of all the files to download; bytesDone counts the finished files.
     */
    long bytesTotal = 0;
    /**
     * Last posted update; an update is posted only when the percentage or the file changes.
     */
    int lastPercent = -1;
    String lastFileName = null;

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this, 0);
        notificationBuilder = new NotificationCompat.Builder(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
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

    public void onEvent(EventUpdate event) {
        // Updates closer together than 250 ms are dropped.
        if (System.currentTimeMillis() - lastNotifyTime > 250) {
            String title = getString(R.string.downloading_number_file, event.index + 1, event.total);
            String text = getString(R.string.downloaded_bytes, Tools.formatFileSize(event.bytesDone, false),
                    Tools.formatFileSize(event.bytesTotal, false));
            notificationManager.notify(NOTIFICATION_ID, buildNotification(title, text, event.percent, false));
            lastNotifyTime = System.currentTimeMillis();
        }
    }

    /**
     * Only sets the flag; the download closes its stream at the next progress callback.
     */
    public void onEvent(EventCanceledByUser event) {
        Tools.logMessage("EventCanceledByUser");
        canceled = true;
    }

    /**
     * Reached only when no dialog took the event: the result is shown as a notification.
     */
    public void onEvent(EventError event) {
        Tools.logMessage("EventError");
        stopForeground(true);
        notificationManager.cancel(NOTIFICATION_ID);
        if (!canceled) {
            showResult(getString(R.string.cannot_download_file), event.uid);
        }
    }

    public void onEvent(EventFinished event) {
        Tools.logMessage("EventFinished");
        stopForeground(true);
        notificationManager.cancel(NOTIFICATION_ID);
        if (!canceled) {
            showResult(getString(R.string.notification_download_finished), event.uid);
        }
    }

    private void showResult(String title, String uid) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(title)
                .setContentText(getString(R.string.notification_tap_to_return))
                .setOnlyAlertOnce(true)
                .setAutoCancel(true);
        builder.setContentIntent(createMainIntent());

        // A time-based id keeps each result notification separate.
        String id = Long.toString(System.currentTimeMillis());
        notificationManager.notify(id.hashCode(), builder.build());
    }

    private PendingIntent createMainIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("com.garberix.filemanager.activities.EXTRA_PATH", destinationFolder);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification buildNotification(String title, String text, int percent, boolean indeterminate) {
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, percent, indeterminate);
        notificationBuilder.setContentIntent(createMainIntent());
        return notificationBuilder.build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Fields persist between intents handled by the same instance.
            canceled = false;
            bytesDone = 0;
            bytesTotal = 0;
            totalFiles = 0;
            filesDone = 0;
            lastNotifyTime = 0;
            lastPercent = -1;
            lastFileName = null;
            taskUid = intent.getStringExtra(Intent.EXTRA_UID);
            String action = intent.getStringExtra(Intent.EXTRA_INTENT);
            destinationFolder = intent.getStringExtra("com.garberix.filemanager.services.EXTRA_DESTINATION_FOLDER");
            ArrayList<IFile> files = intent.getParcelableArrayListExtra("com.garberix.filemanager.services.EXTRA_FILES");

            startForeground(NOTIFICATION_ID, buildNotification(getString(R.string.downloading_file),
                    getString(R.string.preparing), 0, true));

            ArrayList<IFile> localFiles = downloadFiles(files);
            if (localFiles != null) {
                EventBus.getDefault().post(new EventFinished(taskUid, localFiles, action, destinationFolder));
            } else {
                Tools.logMessage("Download not successful, canceled by user: " + canceled);
                EventBus.getDefault().post(new EventError(taskUid));
            }

            stopForeground(true);
        }
    }

    /**
     * Returns the local copies in the order of files, or null on failure or cancel. A partly
     * written copy is deleted.
     */
    private ArrayList<IFile> downloadFiles(ArrayList<IFile> files) {
        if (files == null) {
            return null;
        }

        try {
            // Metadata is reloaded first: unparcelled files carry only their path and name.
            for (IFile file : files) {
                file.refresh(this);
                if (!file.isLocal()) {
                    bytesTotal += Math.max(file.getSize(), 0);
                }
            }
            totalFiles = files.size();

            ArrayList<IFile> localFiles = new ArrayList<>();
            for (int i = 0; i < files.size() && !canceled; i++) {
                final IFile file = files.get(i);
                filesDone = i;

                if (file.isLocal()) {
                    localFiles.add(file);
                    continue;
                }

                IFile localCopy = file.getCacheFile(this);
                if (!file.isCached(this)) {
                    IFile cacheDir = file.getCacheDir(this);
                    new File(cacheDir.getPath()).mkdirs();

                    onProgress(file.getName(), 0.0, file.getSize());

                    final InputStream stream = file.openInputStream(this);
                    if (stream == null) {
                        return null;
                    }

                    // On cancel, the listener closes the stream so the copy stops early.
                    IFile written = cacheDir.uploadStream(this, stream, file, localCopy.getName(), new FileUploadProgressListener() {
                        @Override
                        public void reportProgress(final double progress) {
                            if (canceled) {
                                try {
                                    stream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                DownloadService.this.onProgress(file.getName(), progress, file.getSize());
                            }
                        }
                    });

                    if (written == null || canceled) {
                        new File(localCopy.getPath()).delete();
                        return null;
                    }
                    localCopy = written;
                }

                bytesDone += Math.max(file.getSize(), 0);
                onProgress(file.getName(), 0.0, 0);
                localFiles.add(localCopy);
            }

            return canceled ? null : localFiles;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * percent is the fraction of the current file; size its size in bytes.
     */
    @Override
    public void onProgress(String filename, double percent, long size) {
        long done = bytesDone + (long) (percent * size);
        if (done > bytesTotal) {
            done = bytesTotal;
        }
        int totalPercent = bytesTotal > 0 ? (int) (done * 100 / bytesTotal) : 0;
        if (totalPercent == lastPercent && TextUtils.equals(filename, lastFileName)) {
            return;
        }
        lastPercent = totalPercent;
        lastFileName = filename;
        EventBus.getDefault().post(new EventUpdate(taskUid, filesDone, totalFiles, totalPercent,
                done, bytesTotal, filename));
    }

    public static class EventUpdate {
        public String uid;
        public int index;
        public int total;
        public int percent;
        public long bytesDone;
        public long bytesTotal;
        public String sourcePath;

        public EventUpdate(String uid, int index, int total, int percent, long bytesDone, long bytesTotal, String sourcePath) {
            this.uid = uid;
            this.index = index;
            this.total = total;
            this.percent = percent;
            this.bytesDone = bytesDone;
            this.bytesTotal = bytesTotal;
            this.sourcePath = sourcePath;
        }
    }

    public static class EventError {
        public String uid;

        public EventError(String uid) {
            this.uid = uid;
        }
    }

    /**
     * files are the local copies; intent is the EXTRA_INTENT word ("share", "wallpaper",
     * "other_apps" or null to open the file).
     */
    public static class EventFinished {
        public String uid;
        public ArrayList<IFile> files;
        public String intent;
        public String destinationFolder;

        public EventFinished(String uid, ArrayList<IFile> files, String intent, String destinationFolder) {
            this.uid = uid;
            this.files = files;
            this.intent = intent;
            this.destinationFolder = destinationFolder;
        }
    }

    public static class EventCanceledByUser {
        public EventCanceledByUser() {
        }
    }
}
