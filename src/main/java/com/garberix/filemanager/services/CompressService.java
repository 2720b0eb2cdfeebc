/*
 * Builds a zip archive in a destination folder from a list of file and directory paths, in the
 * background and under a foreground notification. onHandleIntent reads the job's uid, folder and
 * paths; compressFiles then writes everything into a hidden temporary file and renames it to a
 * unique archive name once it is complete. Progress, completion and failure go out as EventBus
 * events that this service also subscribes to, and its handlers turn them into notification
 * updates. An EventCanceledByUser event sets a flag that the copy loops check.
 */
package com.garberix.filemanager.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.garberix.filemanager.MainActivity;
import com.garberix.filemanager.R;
import com.garberix.filemanager.storage.FileTools;
import com.garberix.filemanager.storage.LocalFile;
import com.garberix.filemanager.utils.Tools;
import com.garberix.filemanager.utils.UserCanceledException;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CompressService extends AbstractSimpleIntentService {

  /**
   * Job identifier taken from the intent's EXTRA_UID and copied into every posted event and into
   * the notification's tap intent.
   */
  String uid;
  String destinationFolder;
  /**
   * A single builder reused by buildNotification, so each progress update rewrites the same
   * ongoing notification instead of creating a new one.
   */
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;
  /**
   * Set by the EventCanceledByUser handler and polled by the zip loops on the worker thread;
   * volatile so a write from the posting thread is seen there. It is reset at the start of each
   * intent.
   */
  private volatile boolean canceled = false;
  /**
   * Final archive target, reassigned whenever a name clash forces a unique name. The progress
   * updates and the error path also read it.
   */
  LocalFile archiveFile = null;
  /**
   * Time of the last throttled progress post. Because it starts at 0, the first
   * postThrottledUpdate call posts immediately; it is not reset between intents.
   */
  long lastUpdateTime=0; //in ms

  public CompressService() {
    super("CompressService");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Registers the onEvent handlers below, so the events posted by compressFiles come back here
    // to drive the notification. onDestroy unregisters them.
    EventBus.getDefault().register(this, 0);
    notificationBuilder = new NotificationCompat.Builder(this);
    notificationManager = (NotificationManager) getSystemService(
      Context.NOTIFICATION_SERVICE);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Updates the ongoing notification in place under the same ID that startForeground used, with
   * the archive name as its text.
   */
  public void onEvent(EventUpdate event) {
    Tools.logMessage("EventUpdate");
    notificationManager.notify(2131165559, buildNotification(
      event.uid,
      event.destinationFolder, event.archiveName));
  }

  public void onEvent(EventCanceledByUser event) {
    Tools.logMessage("EventCanceledByUser");
    canceled = true;
  }

  public void onEvent(EventError event) {
    Tools.logMessage("EventError");
    // Drops the foreground state and the progress notification before posting a separate result
    // notification.
    stopForeground(true);
    notificationManager.cancel(2131165559);
    if (!event.canceled) {
      //show notification only when not a user abort
      NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
      notificationBuilder.setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle(getString(R.string.notification_error_compressing))
        .setContentText(getString(R.string.notification_tap_for_more_info))
        .setOnlyAlertOnce(true)
        .setAutoCancel(true);

      Intent intent = new Intent(this, MainActivity.class);
      intent.putExtra("com.garberix.filemanager.activities.EXTRA_PATH", event.destinationFolder);
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the tap
      // opens MainActivity at the latest folder.
      PendingIntent contentIntent = PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
      notificationBuilder.setContentIntent(contentIntent);
      // The result notification gets a time-derived ID rather than the fixed progress ID. The
      // cancel above therefore doesn't remove it, and successive results usually stay separate.
      String tag = "" + System.currentTimeMillis();
      notificationManager.notify(tag.hashCode(), notificationBuilder.build());
    }
  }

  public void onEvent(EventFinished event) {
    Tools.logMessage("EventFinished");
    stopForeground(true);
    notificationManager.cancel(2131165559);
    // Unlike the error handler, this reads the service's own canceled flag rather than a flag
    // carried by the event.
    if (!canceled) {
      //show notification only when not a user abort
      NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
      notificationBuilder.setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle(getString(R.string.notification_done_compressing,event.archiveName))
        .setContentText(getString(R.string.notification_tap_for_more_info))
        .setOnlyAlertOnce(true)
        .setAutoCancel(true);

      Intent intent = new Intent(this, MainActivity.class);
      intent.putExtra("com.garberix.filemanager.activities.EXTRA_PATH", event.destinationFolder);
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      PendingIntent contentIntent = PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
      notificationBuilder.setContentIntent(contentIntent);
      String tag = "" + System.currentTimeMillis();
      notificationManager.notify(tag.hashCode(), notificationBuilder.build());
    }
  }
  
  /**
   * Builds an ongoing notification that alerts only once; setProgress with indeterminate true
   * shows an unmeasured progress bar. Tapping it opens MainActivity at the folder, passing the
   * compressing-dialog flag and the job uid.
   */
  private Notification buildNotification(String uid, String destinationFolder, String contentText){
    notificationBuilder
      .setSmallIcon(R.drawable.ic_launcher)
      .setContentTitle(getText(R.string.title_compressing))
      .setContentText(contentText)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setProgress(100, 100, true);

    Intent intent = new Intent(this, MainActivity.class);
    intent.putExtra("com.garberix.filemanager.activities.EXTRA_PATH", destinationFolder);
    intent.putExtra("com.garberix.filemanager.activities.EXTRA_SHOW_DIALOG_COMPRESSING", true);
    intent.putExtra(Intent.EXTRA_UID, uid);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent contentIntent = PendingIntent.getActivity(this,0
                                                              , intent
                                                              , PendingIntent.FLAG_UPDATE_CURRENT);
    notificationBuilder.setContentIntent(contentIntent);
    return notificationBuilder.build();
  }
  

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      // Cleared for each intent so that a cancel from an earlier job doesn't abort this one.
      canceled = false;
      uid = intent.getStringExtra(Intent.EXTRA_UID);
      destinationFolder = intent.getStringExtra("com.garberix.filemanager.services.EXTRA_DESTINATION_FOLDER");
      ArrayList<String> paths = intent.getStringArrayListExtra("com.garberix.filemanager.services.EXTRA_FILES");
      // Enters the foreground before the slow work, using the same notification ID that the event
      // handlers later update and cancel.
      startForeground(2131165559, buildNotification(uid, destinationFolder, getString(R.string.preparing)));
      // Exceptions are caught inside compressFiles, so control returns here to leave the
      // foreground state.
      compressFiles(paths);
      stopForeground(true);
    }
  }

  @Override
  public void onDestroy() {
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }

  public void compressFiles(ArrayList<String> paths) {
    // Read buffer for top-level files; addDirectoryToZip allocates its own.
    byte[] buffer = new byte[2048];
    ZipOutputStream out = null;

    //short delay before starting
    try {
      // Fixed 600 ms pause before any work; an interrupt is ignored.
      Thread.sleep(600);
    } catch (Exception e) {}

      //trying finding name
      String name;
      // Example: the single existing path /sdcard/Docs/report.pdf gives report.pdf.zip, while two
      // paths, a null list or a missing file give archive.zip.
      if (paths != null && paths.size() == 1){
        File inputFile = new File(paths.get(0));
        if (inputFile.exists()){
          //name of first file
          name = inputFile.getName();
        }else{
          //default name of archive
          name = "archive";
        }
      }else{
        //default name of archive
        name = "archive";
      }


    String suffix = ".zip";
    LocalFile tempArchiveFile = null;
    try {
      LocalFile destinationFolderFile = new LocalFile(destinationFolder);
      //reformating name to avoid duplicates
      archiveFile = new LocalFile(destinationFolder + File.separator + name + suffix);
      // If the target name is taken, FileTools.generateUniqueName picks another one based on the
      // folder's current listing.
      if (archiveFile.exists()){
        String uniqueName = FileTools.generateUniqueName(archiveFile,destinationFolderFile,
                                                              destinationFolderFile.listFiles(this));
        //using the new unique file
        archiveFile = new LocalFile(destinationFolder + File.separator + uniqueName);
      }

      //creating temp file
      //reformating name to avoid duplicates
      tempArchiveFile = new LocalFile(destinationFolder + File.separator + "." + name + suffix);
      if (tempArchiveFile.exists()){
        String uniqueName = FileTools.generateUniqueName(tempArchiveFile,destinationFolderFile,
                                                              destinationFolderFile.listFiles(this));
        //using the new unique file
        tempArchiveFile = new LocalFile(destinationFolder + File.separator + uniqueName);
      }

      //send to notifier with new archive name
      EventBus.getDefault().post(new EventUpdate(this, uid, archiveFile.getName(),destinationFolder));
      //creating zip on disk
      out = new ZipOutputStream(new BufferedOutputStream(tempArchiveFile.openOutputStream(this)));

      //looping and making the zip
      for (String path : paths) {
        //update path name
        EventBus.getDefault().post(new EventUpdate(this, uid, archiveFile.getName(),destinationFolder));
        // Cancel is checked before each path and again for each 2048-byte block, so an abort takes
        // effect mid-file. A null paths list throws at the loop and likewise ends in the catch
        // block.
        if (canceled) throw new UserCanceledException("Canceled by user");
        File file = new File(path);
        //avoid missing files
        if (file.exists()) {
          // A directory gets its own entry, named with a trailing separator. addDirectoryToZip
          // then adds its contents.
          if (file.isDirectory()) {
            out.putNextEntry(new ZipEntry(file.getName() + File.separator));
            //recursive call to add to zip
            addDirectoryToZip(file,destinationFolder, out);
          } else {
            FileInputStream in = new FileInputStream(file);
            InputStream origin = new BufferedInputStream(in, 2048);
            // Top-level files are stored under their bare name. ZipOutputStream rejects a repeated
            // entry name with an exception, which ends the job through the catch block.
            out.putNextEntry(new ZipEntry(file.getName()));
            int count;
            while ((count = origin.read(buffer, 0, 2048)) != -1) {
              if (canceled) throw new UserCanceledException("Canceled by user");
              out.write(buffer, 0, count);
              // Runs once per block, so it is throttled to at most one EventUpdate per 600 ms.
              postThrottledUpdate(uid,archiveFile.getName(),destinationFolder);
            }
            origin.close();
          }
        }
      }
      //closing zip before rename
      out.close();

        //need to make another uniqueness check
      if (archiveFile.exists()){
        // Checked again after writing, because a file with the target name may have appeared while
        // compressing.
        String uniqueName = FileTools.generateUniqueName(archiveFile,destinationFolderFile,
                                                              destinationFolderFile.listFiles(this));
        //using the new unique file
        archiveFile = new LocalFile(destinationFolder + File.separator + uniqueName);
      }
        //renaming from temp
      tempArchiveFile.rename(this,archiveFile.getName());

      //send to notifier to finish
      EventBus.getDefault().post(new EventFinished(this, uid, archiveFile.getName(), destinationFolder
                                        , archiveFile.getPath()));
        //refresh folder after compress
        Tools.sendMediaMountedBroadcast(getApplicationContext(), Environment.getExternalStorageDirectory());
    } catch (Exception e) {
      // On any failure or cancel, the stream is closed and the target and temp files are deleted
      // before reporting. The error event carries the canceled flag so that the handler can stay
      // silent on a user abort.
      if (out != null) {
        try {
          out.close();
        } catch (IOException e1) {
        }
      }
      if (archiveFile != null) archiveFile.delete(this);
      //deleting temp file
      if (tempArchiveFile != null) tempArchiveFile.delete(this);
      e.printStackTrace();
        if (archiveFile != null) {
            EventBus.getDefault().post(new EventError(this, uid, archiveFile.getName(),destinationFolder, canceled));
        }else{
            EventBus.getDefault().post(new EventError(this, uid, "", destinationFolder, canceled));
        }
    }
  }
 
  /*  check the time passed since last update
    post the update then if needed.
    this is to not Flood the UI with update actions (by limiting
      the max ammount for bounding each 0.6 seconds)
  */
  private void postThrottledUpdate(String uid, String name, String destinationFolder) {
    //check the time passed since last update
    if ((System.currentTimeMillis()-lastUpdateTime) > 600)
    {
        // Example: calls 0.2 s and 0.5 s after a post are dropped, and the first call more than
        // 600 ms after it posts and restarts the timer.
        EventBus.getDefault().post(new EventUpdate(this, uid, name,destinationFolder));
        lastUpdateTime = System.currentTimeMillis();
    }
  }

  /**
   * Recursively writes every child of file into out. Each entry name is the absolute path with
   * destinationFolder plus a separator removed, so with /sdcard/Docs, /sdcard/Docs/photos/a.jpg
   * becomes photos/a.jpg; a path outside that folder keeps its absolute form.
   */
  private void addDirectoryToZip(File file, String destinationFolder, ZipOutputStream out)
    throws UserCanceledException, IOException {
    File[] childFiles = file.listFiles();

    byte[] buffer = new byte[2048];
    for (int i = 0; i < childFiles.length; i++) {
      // Cancel checks here and per block mirror compressFiles. The thrown exception unwinds every
      // recursion level up to the catch block in compressFiles.
      if (canceled) throw new UserCanceledException("Canceled by user");
      
      //adding a file
      if (!childFiles[i].isDirectory()){
        FileInputStream in =
          new FileInputStream(childFiles[i]);
        InputStream origin = new BufferedInputStream(in, 2048);

        out.putNextEntry(new ZipEntry(
                    childFiles[i].getAbsolutePath()
                    .replace(destinationFolder+File.separator,"")));

        int count;
        while ((count = origin.read(buffer, 0, 2048)) != -1) {
          if (canceled) throw new UserCanceledException("Canceled by user");
          out.write(buffer, 0, count);
          // Uses the field this.destinationFolder for the event; the parameter of the same name
          // only shapes entry names.
          postThrottledUpdate(uid,archiveFile.getName(),this.destinationFolder);
        }
        origin.close();
      }else{
        // Each subdirectory gets an entry with a trailing separator, so empty folders still appear
        // in the archive; recursion happens only when there are children.
        out.putNextEntry(new ZipEntry(
                          childFiles[i].getAbsolutePath().
                          replace(destinationFolder+File.separator,"")
                          + File.separator));
        //Going recursive to append files in directory if it has children
        if (childFiles[i].listFiles().length > 0){
          addDirectoryToZip(childFiles[i],destinationFolder, out);
        }
      }
    }
  }

  /**
   * Progress event. archiveName is the archive's file name and is shown as notification text.
   */
  public static class EventUpdate {
    public String uid;
    public String destinationFolder;
    public String archiveName;
    final CompressService service;

    public EventUpdate(CompressService service, String uid, String archiveName, String destinationFolder) {
      this.service = service;
      this.uid = uid;
      this.archiveName = archiveName;
      this.destinationFolder=destinationFolder;
    }
  }

  /**
   * Handling this event sets canceled, which the zip loops turn into UserCanceledException.
   */
  public static class EventCanceledByUser {}

  /**
   * Failure report. Its canceled field tells onEvent(EventError) whether to suppress the error
   * notification, and archiveName is empty when archiveFile was null.
   */
  public static class EventError {

    public String uid;
    public String destinationFolder;
    public String archiveName;
    public boolean canceled = false;
    final CompressService service;

    public EventError(CompressService service, String uid, String archiveName, String destinationFolder,boolean canceled) {
      this.service = service;
      this.uid = uid;
      this.archiveName = archiveName;
      this.destinationFolder=destinationFolder;
      this.canceled = canceled;
    }

  }

  /**
   * Completion report with the archive's final name and full path, after the rename.
   */
  public static class EventFinished {
    public String uid;
    public String destinationFolder; // path
    public String archivePath;
    public String archiveName;
    final CompressService service;

    public EventFinished(CompressService service, String uid, String archiveName, String destinationFolder, String archivePath) {
      this.service = service;
      this.uid = uid;
      this.archiveName = archiveName;
      this.destinationFolder = destinationFolder; // path
      this.archivePath = archivePath;
    }
  }
}
