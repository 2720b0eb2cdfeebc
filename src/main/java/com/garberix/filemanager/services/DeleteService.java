/*
 * Deletes a list of local or remote files and directories in the background, under a foreground
 * notification. The paths are not read from the intent: onHandleIntent takes them from the static
 * pendingDeletes map under the job uid and passes them to deleteFiles. deleteFiles walks the list,
 * recursing through directories with deleteEntries and clearing media entries for local paths. It
 * posts EventBus events that this service also receives, to update or replace its notification,
 * and EventCanceledByUser sets a flag that stops the loops at the next item.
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
import com.garberix.filemanager.storage.IFile;
import com.garberix.filemanager.utils.Tools;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

public class DeleteService extends AbstractSimpleIntentService {

  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;
  /**
   * Static, so it is shared across service instances. It maps a job uid to the paths to delete and
   * is created lazily by getPendingDeletes.
   */
  private static HashMap<String, ArrayList<String>> pendingDeletes;
  /**
   * Set by the EventCanceledByUser handler and read by the delete loops, which break rather than
   * throw. It is reset for each intent.
   */
  private volatile boolean canceled = false;

  public DeleteService() {
    super("DeleteService");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    EventBus.getDefault().register(this, 0);
    notificationBuilder = new NotificationCompat.Builder(this);
    notificationManager = (NotificationManager) getSystemService(
      Context.NOTIFICATION_SERVICE);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  public void onEvent(EventUpdate event) {
    Tools.logMessage("EventUpdate");
    // Uses the same fixed ID as startForeground, so the ongoing notification is updated in place
    // with the current file name.
    notificationManager.notify(2131165560, buildNotification(
      event.uid,
      event.destinationFolder, event.fileName));
  }

  public void onEvent(EventCanceledByUser event) {
    Tools.logMessage("EventCanceledByUser");
    canceled = true;
  }

  public void onEvent(EventError event) {
    Tools.logMessage("EventError");
    stopForeground(true);
    notificationManager.cancel(2131165560);
    // Skipped on a user abort, using the flag carried by the event.
    if (!event.canceled) {
      //show notification only when not a user abort
      NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
      notificationBuilder.setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle(getString(R.string.notification_error_deleting))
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

  public void onEvent(EventFinished event) {
    Tools.logMessage("EventFinished");
    stopForeground(true);
    notificationManager.cancel(2131165560);
    // deleteFiles still posts EventFinished after a cancel, because it only breaks its loop; this
    // check of the service flag prevents a done notification then.
    if (!canceled) {
      //show notification only when not a user abort
      NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
      notificationBuilder.setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle(getString(R.string.notification_done_deleting,event.deletedCount))
        .setContentText(getString(R.string.notification_tap_for_more_info))
        .setOnlyAlertOnce(true)
        .setAutoCancel(true);

      Intent intent = new Intent(this, MainActivity.class);
      intent.putExtra("com.garberix.filemanager.activities.EXTRA_PATH", event.destinationFolder);
      intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      PendingIntent contentIntent = PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
      notificationBuilder.setContentIntent(contentIntent);
      // The time-derived ID keeps this result separate from the fixed progress ID cancelled above.
      String tag = "" + System.currentTimeMillis();
      notificationManager.notify(tag.hashCode(), notificationBuilder.build());
    }
  }
  
  /**
   * Reuses the one builder field to produce an indeterminate ongoing notification. Tapping it
   * opens MainActivity at the folder, passing the delete-dialog flag and the job uid.
   */
  private Notification buildNotification(String uid, String destinationFolder, String contentText){
    notificationBuilder
      .setSmallIcon(R.drawable.ic_launcher)
      .setContentTitle(getText(R.string.title_deleting))
      .setContentText(contentText)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setProgress(100, 100, true);

    Intent intent = new Intent(this, MainActivity.class);
    intent.putExtra("com.garberix.filemanager.activities.EXTRA_PATH", destinationFolder);
    intent.putExtra("com.garberix.filemanager.activities.EXTRA_SHOW_DIALOG_DELETE", true);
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
      canceled = false;
      String uid = intent.getStringExtra(Intent.EXTRA_UID);
      String destinationFolder = intent.getStringExtra("com.garberix.filemanager.services.EXTRA_DESTINATION_FOLDER");
        // The foreground starts before the paths are looked up, so even a job with no stored paths
        // shows the preparing notification until stopForeground below.
        startForeground(2131165560,buildNotification(uid, destinationFolder, getString(R.string.preparing)));
      try {
        //trying to get files from memory
        ArrayList<String> paths = getPendingDeletes().remove(uid);
        deleteFiles(uid,destinationFolder,paths);
      }catch(Exception e){
        //nothing
      }finally{
        //deleting from memory
        if (uid!=null) getPendingDeletes().remove(uid);
      }
      stopForeground(true);
    }
  }

  @Override
  public void onDestroy() {
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }

  public int deleteFiles(String uid, String destinationFolder, ArrayList<String> paths) {
    int count = 0;

    //short delay before starting
    try {
      // Fixed 600 ms pause before deleting; an interrupt is ignored.
      Thread.sleep(600);
    } catch (Exception e) {}

    try {
        //keeping track of deleted
        ArrayList<String> deletedPaths = new ArrayList<String>();
        //looping and deleting
      for (String path : paths) {
        //listing thru array
        if (canceled) break;
        IFile file = IFile.fromPath(path);
        // Refreshes the file's state before the exists, isLocal and isDirectory checks read it.
        file.refresh(this);
        Tools.logMessage("Deleting: " + file.getPath());
        // Paths that no longer exist are skipped silently, yet they still count toward the size
        // reported in EventFinished.
        if (file.exists()) {
          EventBus.getDefault().post(new EventUpdate(this, uid, file.getName(),destinationFolder));
          
          //local deletion
          if (file.isLocal()){
            // For a local directory, its contents are deleted first through deleteEntries and the
            // media entries under it are removed. The directory itself is then deleted by the same
            // call used for plain files.
            if (file.isDirectory()){
              // deletedPaths receives local directories and every existing remote path, added
              // before the delete call whatever its result; local plain files are not added.
              deletedPaths.add(file.getPath());
              //getting the array of entries to recurse and delete each on of them
              count += deleteEntries(file.listFiles(DeleteService.this));
                //delete media file entry after directory delete
                Tools.removeMediaForPath(file.getPath(), this,false);
            }
            // count adds this top-level delete to the successful nested deletes from
            // deleteEntries. Example: a folder with two files, all deleted, adds 3.
            if (file.delete(this)){
              count++;
              //delete media file entry
              Tools.deleteMediaForPaths(new String[] {file.getPath()}, this,false);
            }
          }
          //remote deletion
          else{
            deletedPaths.add(file.getPath());
            if (file.delete(this)){
              count++;
            }
          }
        }
      }
      // Posted after a normal run and also after a cancel, because a cancel only breaks the loop.
      EventBus.getDefault().post(new EventFinished(this, uid, destinationFolder, deletedPaths
                                        ,paths.size()));
        //refreshing folders after delete
        Tools.sendMediaMountedBroadcast(getApplicationContext(), Environment.getExternalStorageDirectory());
    } catch (Exception e) {

      e.printStackTrace();
      // Any exception ends the job with EventError, and the count reached so far is still
      // returned.
      EventBus.getDefault().post(new EventError(this, uid, destinationFolder, canceled));
    }
    return count;
  }

  /**
   * Children are handled before their directory. Returns how many delete calls returned true; a
   * cancel returns the partial count.
   */
  private int deleteEntries(IFile[] files){
    int count = 0;
    // A cancel during a nested call stops that call's loop, and each outer level stops at its own
    // next check.
    for(IFile file:files){
        if (canceled) break;
        if (file.isDirectory()){
            count += deleteEntries(file.listFiles(DeleteService.this));
        }
        if (file.delete(this)){
            count++;
        }
    }
      return count;
  }

  /**
   * Lazily creates the shared map on first access; later calls return the same instance.
   */
  public static HashMap<String, ArrayList<String>> getPendingDeletes() {
    if (pendingDeletes == null) {
      pendingDeletes = new HashMap<String, ArrayList<String>>();
    }
    return pendingDeletes;
  }

  public static class EventCanceledByUser {}

  /**
   * Failure report. Its canceled field lets onEvent(EventError) suppress the notification after a
   * user abort.
   */
  public static class EventError {

    public String uid;
    public String destinationFolder;
    public boolean canceled = false;
    final DeleteService service;

    public EventError(DeleteService service, String uid, String destinationFolder, boolean canceled) {
      this.service = service;
      this.uid = uid;
      this.destinationFolder = destinationFolder;
      this.canceled = canceled;
    }

  }

  /**
   * deletedPaths holds the list built in deleteFiles, and deletedCount is the requested path
   * count.
   */
  public static class EventFinished {
    public String uid;
    public String destinationFolder; // path
    public ArrayList<String> deletedPaths;
    public int deletedCount;
    final DeleteService service;

    public EventFinished(DeleteService service, String uid, String destinationFolder, ArrayList deletedPaths, int deletedCount) {
      this.service = service;
      this.uid = uid;
      this.destinationFolder = destinationFolder; // path
      this.deletedPaths = deletedPaths;
      this.deletedCount = deletedCount;
    }
  }

  /**
   * Progress event. fileName receives the name of the file being deleted and is shown as
   * notification text.
   */
  public static class EventUpdate {
    public String uid;
    public String destinationFolder;
    public String fileName;
    final DeleteService service;

    public EventUpdate(DeleteService service, String uid, String fileName, String destinationFolder) {
      this.service = service;
      this.uid = uid;
      this.fileName = fileName;
      this.destinationFolder = destinationFolder;
    }
  }
}
