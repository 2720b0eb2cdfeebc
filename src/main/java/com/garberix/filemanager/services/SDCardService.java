/*
 * On Android 5.0 and later, rebuilds StorageManager's list of external volumes this app cannot
 * write to; on older versions it only logs the start.
 */
package com.garberix.filemanager.services;

import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.garberix.filemanager.utils.StorageManager;
import com.garberix.filemanager.utils.Tools;

import java.util.ArrayList;

public class SDCardService extends AbstractSimpleIntentService {
    public SDCardService() {
        super("SDCardService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        Tools.logMessage("Starting SDCardService...");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ArrayList<String> volumes = StorageManager.getInstance().findExternalVolumes(this);
            // Cleared before the checks so the list reflects only this run; an exception stops the
            // loop with only the volumes checked so far recorded.
            StorageManager.getInstance().clearUngrantedPaths();
            try {
                for (String volume : volumes) {
                    // Each volume that canWriteFile rejects is recorded as ungranted; writable
                    // ones are only logged.
                    if (!StorageManager.getInstance().canWriteFile(this, volume)) {
                        Tools.logMessage("SDCardService: Read only SD Card: " + volume);
                        StorageManager.getInstance().addUngrantedPath(volume);
                    } else {
                        Tools.logMessage("SDCardService: Writable SD Card: " + volume);
                    }
                }
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
            Tools.logMessage("Finished SDCardService.");
        }
    }
}
