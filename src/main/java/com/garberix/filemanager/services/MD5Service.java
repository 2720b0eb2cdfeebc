/*
 * Computes the MD5 checksum of one file per intent on the worker thread and reports it in a
 * broadcast on the MD5 action that carries the file path and a result code.
 */
package com.garberix.filemanager.services;

import android.app.Activity;
import android.content.Intent;
import android.os.IBinder;

import com.garberix.filemanager.utils.MD5Checksum;

import java.io.File;

public class MD5Service extends AbstractSimpleIntentService {
    public MD5Service() {
        super("MD5Service");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String path = intent.getStringExtra("com.garberix.filemanager.services.EXTRA_FILE");
            // A missing file extra arrives as null and still ends in a RESULT_CANCELED broadcast.
            broadcastMd5(path);
        }
    }

    /**
     * Always sends exactly one MD5 broadcast for path, limited to this app's package: result
     * RESULT_OK for a readable regular file, otherwise RESULT_CANCELED.
     */
    public void broadcastMd5(String path){
        // Pauses 600 ms before checking the file; an interrupt ends the pause early and is
        // ignored.
        try { Thread.sleep(600); } catch (Exception e) {}

        try {
            // A null path throws here and is caught, which leads to the RESULT_CANCELED broadcast.
            File file = new File(path);

            if (file.exists()
                    && file.isFile()
                    && file.canRead()) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.garberix.filemanager.intent.action.MD5");
                broadcastIntent.putExtra("com.garberix.filemanager.services.EXTRA_RETURN_RESULT", Activity.RESULT_OK);
                broadcastIntent.putExtra("com.garberix.filemanager.services.EXTRA_FILE", path);
                String md5 = MD5Checksum.getFileMd5(file.getAbsolutePath());
                // A null checksum still reports RESULT_OK but leaves out EXTRA_TEXT, so receivers
                // have to check for that extra as well as the result code.
                if (md5 != null) {
                    broadcastIntent.putExtra(Intent.EXTRA_TEXT, md5);
                }
                broadcastIntent.setPackage("com.garberix.filemanager");
                sendBroadcast(broadcastIntent);
                return;
            }
        } catch (Exception ex) {            }

        // Reached for a missing, non-regular or unreadable file, and after any exception,
        // including one from getFileMd5.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.garberix.filemanager.intent.action.MD5");
        broadcastIntent.putExtra("com.garberix.filemanager.services.EXTRA_RETURN_RESULT", Activity.RESULT_CANCELED);
        broadcastIntent.putExtra("com.garberix.filemanager.services.EXTRA_FILE", path);
        broadcastIntent.setPackage("com.garberix.filemanager");
        sendBroadcast(broadcastIntent);
    }
}
