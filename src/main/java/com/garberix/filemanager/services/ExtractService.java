/*
 * Runs archive extraction jobs as a service, one intent at a time. Each intent names an archive,
 * an optional destination and an optional password. extractArchive unpacks the archive into a
 * fresh staging folder under the app's temp directory, choosing a zip, rar, tar, tar.gz, tar.bz2
 * or gzip routine by file suffix or MIME type, then hands the result to transferFiles to move it
 * into the destination. Progress, completion, errors and cancel requests travel as EventBus events
 * that this same service subscribes to; its handlers keep one ongoing notification current and
 * post a separate result notification at the end. The canceled flag links the cancel handler, the
 * extraction loops and onProgress, and is reset at the start of every intent.
 */
package com.garberix.filemanager.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.crashlytics.android.Crashlytics;
import com.garberix.filemanager.MainActivity;
import com.garberix.filemanager.storage.FileTools;
import com.garberix.filemanager.storage.IFile;
import com.garberix.filemanager.utils.Tools;
import com.garberix.filemanager.utils.UserCanceledException;
import com.github.junrar.Archive;
import com.github.junrar.impl.FileVolumeManager;
import com.github.junrar.rarfile.FileHeader;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.progress.ProgressMonitor;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class ExtractService extends AbstractIntentService {
    /**
     * Per-intent state, overwritten by onHandleIntent and extractArchive for each job; onProgress
     * also reads taskUid and destinationPath when it builds update events.
     */
    String taskUid = null;
    String destinationPath = null;
    String archivePath = null, password = null, archiveName = null;
    /**
     * lastProgress and lastFileName remember what onProgress last reported, so repeated identical
     * reports post no new event.
     */
    double lastProgress = 0;
    String lastFileName = null;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Time of the last progress notification, used by onEvent(EventUpdate) to throttle redraws.
     */
    private long lastNotifyTime = 0;

    /**
     * One id is shared by startForeground, the throttled progress updates and the cancel calls in
     * the finish and error handlers, so all of them replace or remove the same notification.
     */
    private static final int NOTIFICATION_ID = 2131165562;

    public ExtractService() {
        super("ExtractService");
    }

    /**
     * Registering here, with priority 0, lets this service receive the events that it posts
     * itself; the builder created here is reused by every buildNotification call.
     */
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this, 0);
        notificationBuilder = new NotificationCompat.Builder(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; work arrives only through intents handled by onHandleIntent.
        return null;
    }

    /**
     * Redraws at most once every 250 ms and drops updates that arrive sooner instead of queuing
     * them. For example, updates at 0, 100 and 300 ms after a redraw give redraws only at 0 and
     * 300. The first update always passes, because lastNotifyTime starts at 0.
     */
    public void onEvent(EventUpdate event) {
        Tools.logMessage("EventUpdate");
        if ((System.currentTimeMillis() - lastNotifyTime) > 250) {
            notificationManager.notify(NOTIFICATION_ID, buildNotification(event.taskUid, event.destinationPath, event.fileName));
            lastNotifyTime = System.currentTimeMillis();
        }
    }

    /**
     * The shared builder is modified in place, so each call overwrites the previous title, text
     * and content intent. The returned notification is ongoing and alerts only once. Tapping it
     * opens MainActivity at the destination folder, with a flag asking it to show the extract
     * dialog for this task uid.
     */
    private Notification buildNotification(String taskUid, String destinationPath, String fileName) {
        notificationBuilder
            .setSmallIcon(2130837695)
            .setContentTitle(getText(2131165414))
            .setContentText(fileName)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(100, 1000, true);

        // Intent to launch an activity when the extraction is in progress
        Intent i = new Intent(this, MainActivity.class);
        i.putExtra("com.garberix.filemanager.activities.EXTRA_PATH", destinationPath);
        i.putExtra("com.garberix.filemanager.activities.EXTRA_SHOW_DIALOG_EXTRACT", true);
        i.putExtra(Intent.EXTRA_UID, taskUid);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, a matching existing PendingIntent is reused
        // and its extras are replaced, so the tap always carries the latest path and task uid.
        PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pi);
        return notificationBuilder.build();
    }

    /**
     * Only sets the flag; extractRar, extractZip and the checks in extractArchive poll it to stop
     * work.
     */
    public void onEvent(EventCanceledByUser event) {
        Tools.logMessage("EventCanceledByUser");
        canceled = true;
    }

    /**
     * Removes the ongoing progress notification first, then, unless the job was canceled, posts a
     * dismissible success notification that opens MainActivity at the destination.
     */
    public void onEvent(EventFinished event) {
        Tools.logMessage("EventFinished");
        stopForeground(true);
        notificationManager.cancel(NOTIFICATION_ID);

        if (!canceled) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setSmallIcon(2130837695)
                    .setContentTitle(this.getString(2131165412))
                    .setContentText(this.getString(2131165373))
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true);

            // Intent to start Main Activity
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("com.garberix.filemanager.activities.EXTRA_PATH", event.destinationPath);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pendingIntent);

            // The id comes from the hash of the current time's text, so later completions normally
            // get new ids and do not replace earlier result notifications.
            String s = System.currentTimeMillis() + "";
            notificationManager.notify(s.hashCode(), mBuilder.build());
        }
    }

    /**
     * Same flow as the finish handler, with an error title. It tests the canceled value captured
     * in the event when it was posted, not the live field, so a canceled job ends without an error
     * notification.
     */
    public void onEvent(EventError event) {
        Tools.logMessage("EventError");
        stopForeground(true);
        notificationManager.cancel(NOTIFICATION_ID);

        if (!event.canceled) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setSmallIcon(2130837695)
                    .setContentTitle(this.getString(2131165413))
                    .setContentText(this.getString(2131165373))
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true);

            // Intent to start Main Activity
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("com.garberix.filemanager.activities.EXTRA_PATH", event.destinationPath);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pendingIntent);

            String s = System.currentTimeMillis() + "";
            notificationManager.notify(s.hashCode(), mBuilder.build());
        }
    }

    /**
     * Posted only after a successful move; sourcePath holds the archive path and fileName the
     * archive's name.
     */
    public static class EventFinished {
        final ExtractService service;
        public String taskUid, destinationPath;
        public String sourcePath, fileName;

        public EventFinished(ExtractService service, String taskUid, String destinationPath, String fileName, String sourcePath) {
            this.service = service;
            this.taskUid = taskUid;
            this.destinationPath = destinationPath;
            this.sourcePath = sourcePath;
            this.fileName = fileName;
        }
    }

    /**
     * canceled records whether the failure came from a user cancel, which decides whether
     * onEvent(EventError) shows an error notification.
     */
    public static class EventError {
        final ExtractService service;
        public String taskUid, destinationPath;
        public boolean canceled = false;

        public EventError(ExtractService service, String taskUid, String destinationPath, boolean canceled) {
            this.service = service;
            this.canceled = false;
            this.taskUid = taskUid;
            this.destinationPath = destinationPath;
            this.canceled = canceled;
        }
    }

    /**
     * onProgress fills fileName with the archive's name, not the name of the entry being
     * extracted.
     */
    public static class EventUpdate {
        final ExtractService service;
        public String taskUid, fileName, destinationPath;

        public EventUpdate(ExtractService service, String taskUid, String fileName, String destinationPath) {
            this.service = service;
            this.taskUid = taskUid;
            this.fileName = fileName;
            this.destinationPath = destinationPath;
        }
    }

    /**
     * Posted by onProgress whenever it is called while canceled is set; its handler sets the same
     * flag.
     */
    public static class EventCanceledByUser {
        public EventCanceledByUser() {
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            canceled = false;
            taskUid = intent.getStringExtra(Intent.EXTRA_UID);
            // We create a notification to let the user knows what we are doing.
            destinationPath = intent.getStringExtra("com.garberix.filemanager.services.EXTRA_DESTINATION_FOLDER");
            archivePath = intent.getStringExtra("com.garberix.filemanager.services.EXTRA_FILE");
            password = intent.getStringExtra("com.garberix.filemanager.services.EXTRA_PASSWORD");
            startForeground(NOTIFICATION_ID, buildNotification(taskUid, destinationPath, this.getString(2131165431)));

            File tempFolder = extractArchive();

            if (tempFolder != null) {
                // Done, we delete the temporal folder
                try {
                    // Removes the staging folder together with anything transferFiles left in it;
                    // a failed delete is only logged.
                    FileUtils.deleteDirectory(tempFolder);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            stopForeground(true);
        }
    }

    @Override
    public void onDestroy() {
        // Mirrors the registration in onCreate, so a destroyed service stops receiving events.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Returns the staging folder for the caller to delete. It returns null when the archive is
     * missing or is not a file, or when a failure happens before the staging folder is made. Every
     * exit posts either EventFinished or EventError.
     */
    private File extractArchive() {
        try {
            // Delays the start by 600 ms; an interrupt only ends the wait early.
            Thread.sleep(600);
        } catch (Exception e) {
        }
        IFile file;
        File hiddenDestinationFolder = null;

        try {
            file = IFile.fromPath(archivePath);
            file.refresh(this);

            // Keys attached to crash reports; the leading "" turns a null value into the text
            // "null" rather than failing.
            Crashlytics.getInstance().core.setString("path", "" + archivePath);
            Crashlytics.getInstance().core.setString("dest", "" + destinationPath);
            Crashlytics.getInstance().core.setString("size", "" + file.getSize());

            // When no destination is given, the archive's parent folder becomes the destination.
            if (TextUtils.isEmpty(destinationPath)) {
                destinationPath = file.getParentPath(this).toString();
            }

            // A missing archive, or a path that is a directory, posts an error and returns null,
            // so onHandleIntent has nothing to delete.
            if (!file.exists() || !file.isFile()) {
                EventBus.getDefault().post(new EventError(this, taskUid, destinationPath, canceled));
                return null;
            }

            archiveName = file.getName();
            // Reports zero progress for the archive before any work, which posts the first update
            // event.
            onProgress(archiveName, 0, file.getSize());

            // Folder name for the staging area. For example, "photos.tar.gz" gives "photos.tar"
            // from getBaseName, and the suffix check trims it to "photos"; "data.zip" gives
            // "data".
            String target = FilenameUtils.getBaseName(archiveName);
            try {
                if (archiveName.toLowerCase().endsWith(".tar.gz")) {
                    target = archiveName.substring(0, archiveName.length() - ".tar.gz".length());
                } else if (archiveName.toLowerCase().endsWith(".tar.bz2")) {
                    target = archiveName.substring(0, archiveName.length() - ".tar.bz2".length());
                }
            } catch (Exception e) {
                target = FilenameUtils.getBaseName(archiveName);
            }
            // The staging path is the temp directory, then the current time in milliseconds, then
            // the target name, so two jobs started in different milliseconds never share a folder.
            hiddenDestinationFolder = new File(FileTools.getTempDirectory(this) + File.separator + System.currentTimeMillis() + File.separator + target);
            hiddenDestinationFolder.mkdirs();

            // Check for common formats
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FilenameUtils.getExtension(file.getName().toLowerCase(Locale.US)));
            // Branch order matters: ".tar.gz" is tested before ".gz", and ".tar.bz2" before
            // ".tar", so compound names are not taken as plain gzip or tar. The suffix checks are
            // case-sensitive, but the MIME lookup uses the lowercased extension, so "A.ZIP" still
            // reaches the zip branch through "application/zip".
            if (archiveName.endsWith(".zip") || (mime != null && mime.equals("application/zip"))) {
                // Implemented using Zip4J library
                if (file.getUri().toString().startsWith("content://")) {
                    file = copyToExternalCache(file);
                    if (file == null) {
                        throw new Exception();
                    }
                }
                extractZip(file, hiddenDestinationFolder, password);
            } else if (archiveName.endsWith(".rar") || (mime != null && mime.equals("application/rar"))) {
                // RAR extraction is refused below Gingerbread and ends as an error event.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                    // Not supported for API < GINGERBREAD
                    throw new Exception();
                }

                // Implemented using UnRAR library
                if (file.getUri().toString().startsWith("content://")) {
                    file = copyToExternalCache(file);
                    if (file == null) {
                        throw new Exception();
                    }
                }
                extractRar(file, hiddenDestinationFolder);
            } else if (archiveName.endsWith(".tar.gz") || (mime != null && mime.equals("application/x-gtar"))) {
                // Implemented using apache.commons-compress library
                extractTarGz(file, hiddenDestinationFolder);
            } else if (archiveName.endsWith(".tar.bz2") || archiveName.endsWith(".tbz")) {
                // Implemented using apache.commons-compress library
                extractTarBz2(file, hiddenDestinationFolder);
            } else if (archiveName.endsWith(".tar") || (mime != null && mime.equals("application/x-tar"))) {
                // Implemented using apache.commons-compress library
                extractTar(file, hiddenDestinationFolder);
            } else if (archiveName.endsWith(".gz") || (mime != null && (mime.equals("application/gzip") || mime.equals("application/x-gzip")))) {
                // Implemented using apache.commons-compress library
                extractGzip(file, hiddenDestinationFolder);
            } else {
                // Unsupported archive file extension
                throw new Exception();
            }

            // A cancel that arrives after the extract routines have returned still aborts here,
            // before anything is moved; the error event then carries canceled=true, so no error
            // notification is shown.
            if (canceled) {
                throw new Exception();
            }

            // Create the destination folder (if it doesn't exists) and move the extracted files.
            final ArrayList<String> list = new ArrayList<String>();
            boolean moved = false;
            moveMode = true;
            // With exactly one top-level entry, that entry is moved on its own. Otherwise the
            // whole staging folder, named after the archive, is moved so that the entries stay
            // together. For example, "pics.zip" holding only a folder "pics" yields
            // destination/pics, and one holding a.txt and b.txt yields destination/pics containing
            // both files.
            if (hiddenDestinationFolder.listFiles().length == 1) {
                list.add(hiddenDestinationFolder.listFiles()[0].getAbsolutePath());
                moved = transferFiles(list, destinationPath, null);
            } else {
                list.add(hiddenDestinationFolder.getAbsolutePath());
                moved = transferFiles(list, destinationPath, null);
            }

            // A failed move or a late cancel posts an error, but the staging folder is still
            // returned so the caller cleans it up.
            if (!moved || canceled) {
                EventBus.getDefault().post(new EventError(this, taskUid, destinationPath, canceled));
                return hiddenDestinationFolder;
            }

            // file.getName() is the same whether or not the archive was copied to the cache first,
            // because the copy keeps the original name.
            EventBus.getDefault().post(new EventFinished(this, taskUid, destinationPath, file.getName(), archivePath));
            return hiddenDestinationFolder;
        } catch (UserCanceledException e) {
            // Cancels raised by the RAR and zip loops land here and are reported without a stack
            // trace.
            EventBus.getDefault().post(new EventError(this, taskUid, destinationPath, canceled));
            return hiddenDestinationFolder;
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new EventError(this, taskUid, destinationPath, canceled));
            return hiddenDestinationFolder;
        }
    }

    /**
     * Copy an DocumentFile to external cache and returns the new IFile (File API) object.
     *
     * @return the new IFile pointing to the new (copied) file. Otherwise returns null.
     */
    private IFile copyToExternalCache(IFile file) {
        // The copy goes to the first external cache directory, inside a new extract_<millis>
        // folder, under the archive's original name. On any failure the partial copy is deleted
        // and null is returned; FileUtils.deleteQuietly accepts a null file, which covers a
        // failure before the target was chosen.
        IFile copiedFile = null;
        InputStream source = null;
        File copied = null;

        try {
            File cacheFolder = ContextCompat.getExternalCacheDirs(this)[0];
            if (!cacheFolder.exists()) {
                cacheFolder.mkdirs();
            }

            try {
                // The .nomedia marker keeps media scanners out of the cache folder; failing to
                // create it is ignored.
                File nomedia = new File(cacheFolder, ".nomedia");
                if (!nomedia.exists()) {
                    nomedia.createNewFile();
                }
            } catch (IOException e) {
            }

            File extractFolder = new File(cacheFolder, "extract_" + System.currentTimeMillis());
            if (!extractFolder.exists()) {
                extractFolder.mkdirs();
            }
            copied = new File(extractFolder, file.getName());

            source = file.openInputStream(this);
            FileUtils.copyInputStreamToFile(source, copied);
            copiedFile = IFile.fromPath(copied.getAbsolutePath());
        } catch (Exception e) {
            // The copy failed, we remove what was written
            FileUtils.deleteQuietly(copied);
        } finally {
            try {
                if (source != null) {
                    source.close();
                }
            } catch (IOException e) {
            }
        }
        return copiedFile;
    }

    /**
     * Reads headers until nextFileHeader returns null and checks for a cancel before each one.
     * Encrypted entries are skipped, since no password is passed to the RAR reader. Exceptions for
     * a single entry are swallowed, so one bad entry does not stop the rest. Directory entries
     * only create folders.
     */
    private void extractRar(IFile srcFile, File outputFolder) throws Exception {
        Archive rar = null;
        rar = new Archive(new FileVolumeManager(new File(srcFile.getPath())));

        if (rar != null) {
            while (true) {
                if (canceled) {
                    throw new UserCanceledException("Unrar canceled");
                }
                FileHeader fileHeader = rar.nextFileHeader();
                if (fileHeader == null) {
                    break;
                }

                try {
                    if (!fileHeader.isEncrypted()) {
                        if (!fileHeader.isDirectory()) {
                            // We create the file
                            File f = getRarEntryFile(fileHeader, outputFolder);
                            // A null file means the entry would land outside the output folder, so
                            // it is skipped.
                            if (f != null) {
                                OutputStream stream = new FileOutputStream(f);
                                rar.extractFile(fileHeader, stream);
                                // Close the stream
                                stream.close();
                            }
                        } else {
                            ensureRarDirectory(fileHeader, outputFolder);
                        }
                    }
                } catch (FileNotFoundException e) {
                } catch (Exception e) {
                }
            }
        }
        rar.close();
    }

    /**
     * setRunInThread makes extractAll return at once while zip4j works on its own thread. The loop
     * below then polls the progress monitor for cancels and progress until it leaves the busy
     * state. A password is set only when the archive is encrypted and one was given. ZipExceptions
     * become a generic "Cannot unzip file" exception; any other exception is printed and rethrown
     * unchanged.
     */
    private void extractZip(IFile srcFile, File outputFolder, String password) throws Exception {
        try {
            ZipFile zipFile = new ZipFile(srcFile.getPath());
            if (zipFile.isEncrypted() && !TextUtils.isEmpty(password)) {
                zipFile.setPassword(password);
            }
            zipFile.setRunInThread(true);
            ProgressMonitor progressMonitor = zipFile.getProgressMonitor();
            zipFile.extractAll(outputFolder.getAbsolutePath());
            // This busy-wait repeats without sleeping; onProgress posts an event only when the
            // rounded percentage changes.
            while (progressMonitor.getState() == ProgressMonitor.STATE_BUSY) {
                if (canceled) {
                    progressMonitor.cancelAllTasks();
                    throw new UserCanceledException("Unzip canceled");
                }
                onProgress(srcFile.getName(), progressMonitor.getPercentDone(), srcFile.getSize());
            }
            // zip4j reports extraction failures through the monitor's result, not as a thrown
            // exception, so the result is checked after the loop ends.
            if (progressMonitor.getResult() == ProgressMonitor.RESULT_ERROR) {
                throw new ZipException();
            }
        } catch (ZipException e) {
            throw new Exception("Cannot unzip file");
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns the first free path for filename inside folder, adding " 2", " 3" and so on before
     * the extension. For example, with "a.tar.gz" already present, the base name is "a.tar" and
     * the extension "gz", so "a.tar 2.gz" is tried next; a name without an extension such as
     * "data" becomes "data 2".
     */
    private String uniqueFileName(File folder, String filename) {
        String basename = FilenameUtils.getBaseName(filename);
        String ext = FilenameUtils.getExtension(filename);

        File dest = new File(File.separator + folder.getAbsolutePath() + File.separator + filename);
        if (dest.exists()) {
            for (int i = 2; dest.exists(); i++) {
                String finalFilename = File.separator + folder + File.separator + basename + " " + i;
                if (ext != null && !ext.trim().equals("")) {
                    finalFilename += "." + ext;
                }
                dest = new File(finalFilename);
            }
        }
        return dest.getAbsolutePath();
    }

    /**
     * Get the File for a RAR entry, creating its parent folders when needed.
     */
    private File getRarEntryFile(FileHeader fileHeader, File hiddenDestinationFolder) {
        // The Unicode name is used when the header has one. The containment check runs on the name
        // with backslashes turned into the platform separator, so entries that climb out of the
        // folder return null. New entries have each folder level created from the backslash-split
        // name and an empty file made; for example "docs\a.txt" creates /docs and then
        // /docs/a.txt. An existing file is returned as is and is overwritten by the caller.
        String filename = "";
        if (fileHeader.isFileHeader() && fileHeader.isUnicode()) {
            filename = fileHeader.getFileNameW();
        } else {
            filename = fileHeader.getFileNameString();
        }
        if (!isInsideFolder(hiddenDestinationFolder, new File(hiddenDestinationFolder, filename.replace('\\', File.separatorChar)))) {
            return null;
        }
        File f = new File(hiddenDestinationFolder, filename);
        if (!f.exists()) {
            try {
                // Try to create the file and its folders from the backslash-separated name
                String[] dirs = filename.split("\\\\");
                if (dirs != null) {
                    String path = "";
                    if (dirs.length == 1) {
                        // The file is in the root of the archive.
                        f = new File(hiddenDestinationFolder, filename);
                    } else if (dirs.length > 1) {
                        for (int i = 0; i < dirs.length - 1; i++) {
                            path += File.separator + dirs[i];
                            f = new File(hiddenDestinationFolder, path);
                            // mkdir also fails for folders that already exist, so its result is
                            // ignored.
                            if (!f.mkdir()) {
                            }
                        }
                        f = new File(hiddenDestinationFolder, path + File.separator + dirs[dirs.length - 1]);
                        if (!f.createNewFile()) {
                        }
                    } else {
                        // No name parts at all
                        f = null;
                    }
                }
            } catch (IOException e) {
                // If creating the file fails, the plain name is returned and the caller's
                // FileOutputStream gets one more try at it.
                f = new File(hiddenDestinationFolder, filename);
            }
        }
        return f;
    }

    /**
     * Ensures that the folder of a RAR directory entry exists.
     */
    private void ensureRarDirectory(FileHeader fileHeader, File hiddenDestinationFolder) {
        // This is a directory
        if (fileHeader.isDirectory() && fileHeader.isUnicode()) {
            if (!(new File(hiddenDestinationFolder, fileHeader.getFileNameW()).exists())) {
                // Split filename by \ and create all needed directories.
                // RAR filenames aren't encoded with File.separator
                createDirectories(hiddenDestinationFolder, fileHeader.getFileNameW());
            }
        } else if (fileHeader.isDirectory() && !fileHeader.isUnicode()) {
            if (!(new File(hiddenDestinationFolder, fileHeader.getFileNameString()).exists())) {
                // Split filename by \ and create all needed directories.
                // RAR filenames aren't encoded with File.separator
                createDirectories(hiddenDestinationFolder, fileHeader.getFileNameString());
            }
        }
    }

    /**
     * Rejects names that resolve outside the folder, then creates each prefix in turn; for example
     * "a\b\c" makes /a, then /a/b, then /a/b/c. Levels that already exist make mkdir fail
     * harmlessly.
     */
    private void createDirectories(File hiddenDestinationFolder, String filename) {
        if (!isInsideFolder(hiddenDestinationFolder, new File(hiddenDestinationFolder, filename.replace('\\', File.separatorChar)))) {
            return;
        }
        String[] dirs = filename.split("\\\\");
        if (dirs != null) {
            String path = "";
            for (String dir : dirs) {
                File f;
                path += File.separator + dir;
                f = new File(hiddenDestinationFolder, path);
                if (!f.mkdir()) {
                }
            }
        }
    }

    /**
     * Returns true if the given file resolves to the folder itself or to a location inside it.
     */
    private static boolean isInsideFolder(File folder, File f) {
        // Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
        // on the prefix keeps a sibling such as /tmp/out2 from passing as inside /tmp/out. Any
        // IOException counts as outside.
        try {
            String base = folder.getCanonicalPath();
            String path = f.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Entries are written under outputDir in archive order. An entry that would land outside
     * outputDir aborts the whole extraction with an IOException, unlike RAR, which skips such an
     * entry. IOUtils.copy reads only the current entry's bytes, because the tar stream ends each
     * entry at its stored size.
     */
    private void extractTar(IFile file, File outputDir) throws IOException, ArchiveException {
        final InputStream is = file.openInputStream(this);
        final TarArchiveInputStream tarInputStream = (TarArchiveInputStream) new ArchiveStreamFactory().createArchiveInputStream("tar", is);
        TarArchiveEntry entry = null;
        while ((entry = (TarArchiveEntry) tarInputStream.getNextEntry()) != null) {
            if (canceled) {
                tarInputStream.close();
            }
            // Progress here is always 0 under one name, so after the first call onProgress posts
            // nothing new for the later entries.
            onProgress(file.getName(), 0, file.getSize());
            final File outputFile = new File(outputDir, entry.getName());
            if (!isInsideFolder(outputDir, outputFile)) {
                tarInputStream.close();
                throw new IOException(String.format("Entry %s is outside of the target directory.", entry.getName()));
            }
            if (entry.isDirectory()) {
                if (!outputFile.exists() && !outputFile.mkdirs()) {
                    throw new IllegalStateException(String.format("Couldn't create directory %s.", outputFile.getAbsolutePath()));
                }
            } else {
                final OutputStream outputFileStream = new FileOutputStream(outputFile);
                IOUtils.copy(tarInputStream, outputFileStream);
                outputFileStream.close();
            }
        }
        tarInputStream.close();
    }

    /**
     * Works in two phases: gunzip into an intermediate file inside outputDir, then unpack that
     * file with extractTar into the same folder. The intermediate keeps the archive's own name,
     * for example outputDir/site.tar.gz, and gets ".tar" appended only when that name has no
     * extension.
     */
    private void extractTarGz(IFile file, File outputDir) throws IOException, ArchiveException {
        GzipCompressorInputStream is = null;
        String target = uniqueFileName(outputDir, file.getName());

        if (TextUtils.isEmpty(FilenameUtils.getExtension(target))) {
            target += ".tar";
        }
        final File f = new File(target);
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(f);
            // GzipCompressorInputStream decompress the gzip
            is = new GzipCompressorInputStream(new BufferedInputStream(file.openInputStream(this)));
            // We copy the decompressed .tar to the output folder
            final byte[] buf = new byte[2048];
            int n = 0;
            while (-1 != (n = is.read(buf))) {
                if (canceled) {
                    is.close();
                }
                fos.write(buf, 0, n);
                onProgress(file.getName(), 0, file.getSize());
            }
            try {
                fos.close();
            } catch (IOException e) {
            }
            try {
                is.close();
            } catch (IOException e) {
            }

            // We extract the decompressed .tar
            file = IFile.fromPath(f.getAbsolutePath());

            extractTar(file, outputDir);
            // The intermediate must be removed before extractArchive moves outputDir's contents,
            // or it would be moved to the destination with the extracted entries.
            FileUtils.deleteQuietly(f);
        } catch (Exception e) {
            // There was an i/o error so we delete the .tar
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e2) {
                }
            }
            // On any failure the intermediate is deleted and the exception rethrown, so
            // extractArchive posts an error.
            FileUtils.deleteQuietly(f);
            throw e;
        } finally {
            // We close the stream
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Same two-phase flow as extractTarGz, but the first phase decompresses bzip2 before
     * extractTar unpacks the result.
     */
    private void extractTarBz2(IFile file, File outputDir) throws IOException, ArchiveException {
        BZip2CompressorInputStream is = null;
        String target = uniqueFileName(outputDir, file.getName());
        if (TextUtils.isEmpty(FilenameUtils.getExtension(target))) {
            target += ".tar";
        }
        final File f = new File(target);
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(f);
            // BZip2CompressorInputStream decompress the bzip2
            is = new BZip2CompressorInputStream(new BufferedInputStream(file.openInputStream(this)));
            // We copy the decompressed .tar to the output folder
            final byte[] buf = new byte[2048];
            int n = 0;
            while (-1 != (n = is.read(buf))) {
                if (canceled) {
                    is.close();
                }
                fos.write(buf, 0, n);
                onProgress(file.getName(), 0, file.getSize());
            }
            try {
                fos.close();
            } catch (IOException e) {
            }
            try {
                is.close();
            } catch (IOException e) {
            }

            // We extract the decompressed .tar
            file = IFile.fromPath(f.getAbsolutePath());

            extractTar(file, outputDir);
            // Deleted for the same reason as in extractTarGz: otherwise it would be moved to the
            // destination along with the entries.
            FileUtils.deleteQuietly(f);
        } catch (Exception e) {
            // There was an i/o error so we delete the .tar
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e2) {
                }
            }
            FileUtils.deleteQuietly(f);
            throw e;
        } finally {
            // We close the stream
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * A plain gzip holds a single stream, so the output name is the archive name minus its last
     * extension; for example "log.txt.gz" becomes "log.txt". On failure the partial output is
     * deleted and the exception rethrown.
     */
    private void extractGzip(IFile file, File outputDir) throws IOException {
        GzipCompressorInputStream is = null;
        String filename = FilenameUtils.removeExtension(file.getName());
        final File outputFile = new File(outputDir, filename);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outputFile);
            is = new GzipCompressorInputStream(new BufferedInputStream(file.openInputStream(this)));

            // We copy the decompressed data to the output file
            final byte[] buf = new byte[2048];
            int n = 0;
            while (-1 != (n = is.read(buf))) {
                if (canceled) {
                    is.close();
                }
                fos.write(buf, 0, n);
                onProgress(file.getName(), 0, file.getSize());
            }
        } catch (Exception e) {
            // There was an i/o error so we delete the output file
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e2) {
                }
            }
            FileUtils.deleteQuietly(outputFile);
            throw e;
        } finally {
            // We close the stream
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public void onProgress(String fileName, double progress, long size) {
        try {
            if (canceled) {
                EventBus.getDefault().post(new EventCanceledByUser());
            } else {
                // Post an update event when the progress or the file changes
                double rounded = Tools.roundTo(progress, 3);
                // For example, reporting 12 twice under the same name posts once, and a later 13
                // posts again; a new file name posts even when the progress value stays the same.
                if (lastProgress != rounded || !TextUtils.equals(lastFileName, fileName)) {
                    Tools.logMessage("Service extract progress: " + progress);
                    EventBus.getDefault().post(new EventUpdate(this, taskUid, archiveName, destinationPath));
                    lastProgress = rounded;
                    // Concatenating "" stores the text "null" for a null name, so lastFileName
                    // itself is never null after this line.
                    lastFileName = fileName + "";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
