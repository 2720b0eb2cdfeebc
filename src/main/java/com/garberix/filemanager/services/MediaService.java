package com.garberix.filemanager.services;

import android.content.Intent;
import android.os.IBinder;

import com.garberix.filemanager.utils.Tools;

/**
 * Brings the media store up to date for one path (a file, or a folder with everything below it).
 */
public class MediaService extends AbstractSimpleIntentService {

    public MediaService() {
        super("MediaService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Tools.scanMediaPath(intent.getStringExtra("com.garberix.filemanager.services.EXTRA_DESTINATION_FOLDER"), this);
        }
    }
}
