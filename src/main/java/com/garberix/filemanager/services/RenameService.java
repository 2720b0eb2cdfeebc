/*
 * Keeps the media index in step with a rename: for each intent with the old and new path, it
 * starts MediaService on the new path and removes the media entries of the old one.
 */
package com.garberix.filemanager.services;

import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.garberix.filemanager.utils.Tools;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class RenameService extends AbstractSimpleIntentService {
    public RenameService() {
        super("RenameService");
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
            String currentPath = intent.getStringExtra("com.garberix.filemanager.services.EXTRA_FILE");
            String newPath = intent.getStringExtra("com.garberix.filemanager.services.EXTRA_FILE_NEW");

            updateMediaAfterRename(currentPath, newPath);
        }
    }

    /**
     * Returns false for an empty path, when FilenameUtils.equals is true for the two absolute
     * paths, or on any exception; otherwise true.
     */
    private boolean updateMediaAfterRename(String currentPath, String newPath){
        boolean ret = false;

        if (TextUtils.isEmpty(currentPath) || TextUtils.isEmpty(newPath)) {
            return ret;
        }

        try {
            File fCurrent = new File(currentPath);
            File fNew = new File(newPath);

            if (FilenameUtils.equals(fCurrent.getAbsolutePath(), fNew.getAbsolutePath())) {
                return ret;
            }

            // MediaService receives the new absolute path under the destination-folder extra.
            Intent intent = new Intent(this, MediaService.class);
            intent.putExtra("com.garberix.filemanager.services.EXTRA_DESTINATION_FOLDER", fNew.getAbsolutePath());
            startService(intent);

            // A regular file at the new path has its old entry deleted by path; anything else,
            // such as a folder or a path that no longer exists, goes through removeMediaForPath.
            if (fNew.isFile()){
                Tools.deleteMediaForPaths(new String[] { currentPath }, this);
            }
            else{
                Tools.removeMediaForPath(currentPath, this);
            }

            ret = true;
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return ret;
    }
}
