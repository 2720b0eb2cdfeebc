/*
 * Computes the size of one file or directory, named by a path in the EXTRA_FILE extra, and reports
 * it in a broadcast with the SIZE action, limited to the app's own package. Directories are summed
 * recursively through calculateSize, while plain files use getSize. Each non-null intent leads to
 * one broadcast: either RESULT_OK with the size, or RESULT_CANCELED with -1 if anything throws.
 */
package com.garberix.filemanager.services;

import android.app.Activity;
import android.content.Intent;
import android.os.IBinder;

import com.garberix.filemanager.storage.IFile;

public class SizeService extends AbstractSimpleIntentService {

    public SizeService() {
        super("SizeService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound, so it is driven only by intents.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent produces no broadcast at all.
        if (intent != null) {
            broadcastSize(intent.getStringExtra("com.garberix.filemanager.services.EXTRA_FILE"));

        }
    }

    private void broadcastSize(String file) {
        try {
            // Pauses 600 ms before resolving the file; an interrupt during the pause is swallowed
            // and the work goes on.
            Thread.sleep(600);
        } catch (Exception e) { }

        try {
            IFile f = IFile.fromPath(file);
            f.refresh(this);
            long size = -1;
            if (f != null && f.isDirectory())
                size = f.calculateSize(this, null);
            else if (f != null)
                size = f.getSize();
            Intent intent = new Intent();
            intent.setAction("com.garberix.filemanager.intent.action.SIZE");
            intent.putExtra("com.garberix.filemanager.services.EXTRA_RETURN_RESULT", Activity.RESULT_OK);
            // The requested path is echoed back so a receiver can match the size to the file it
            // asked about.
            intent.putExtra("com.garberix.filemanager.services.EXTRA_FILE", file);
            intent.putExtra("com.garberix.filemanager.services.EXTRA_SIZE", size);
            intent.setPackage("com.garberix.filemanager");
            sendBroadcast(intent);
        } catch (Exception e) {
            // Any failure while resolving, refreshing or measuring is still answered, with
            // RESULT_CANCELED and a size of -1.
            e.printStackTrace();
            Intent intent = new Intent();
            intent.setAction("com.garberix.filemanager.intent.action.SIZE");
            intent.putExtra("com.garberix.filemanager.services.EXTRA_RETURN_RESULT", Activity.RESULT_CANCELED);
            intent.putExtra("com.garberix.filemanager.services.EXTRA_FILE", file);
            intent.putExtra("com.garberix.filemanager.services.EXTRA_SIZE", -1l);
            intent.setPackage("com.garberix.filemanager");
            sendBroadcast(intent);
        }
    }

}
