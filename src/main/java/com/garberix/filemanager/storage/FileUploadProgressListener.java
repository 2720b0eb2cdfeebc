/*
 * Adapts two upload-progress sources to the single abstract reportProgress. Dropbox byte counts
 * arrive through onProgress, and Google media uploader state changes arrive through
 * progressChanged. Subclasses implement only reportProgress.
 */
package com.garberix.filemanager.storage;

import com.dropbox.client2.ProgressListener;
import com.garberix.filemanager.utils.Tools;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;

import java.io.IOException;

/**
 * Feeds Dropbox and Google API upload progress into one callback, reportProgress, which takes a
 * fraction.
 */
public abstract class FileUploadProgressListener extends ProgressListener implements
        MediaHttpUploaderProgressListener {

    @Override
    public void progressChanged(MediaHttpUploader uploader) throws IOException {
        // Only MEDIA_IN_PROGRESS forwards a value; every other state just logs, so completion is
        // not reported as 1.0 from this path.
        switch (uploader.getUploadState()) {
            case INITIATION_STARTED: {
                Tools.logMessage("Initiation started!");
                break;
            }
            case INITIATION_COMPLETE: {
                Tools.logMessage("Initiation completed!");
                break;
            }
            case MEDIA_IN_PROGRESS: {
                Tools.logMessage("Upload is in progress: " + uploader.getProgress());
                reportProgress(uploader.getProgress());
                break;
            }
            case MEDIA_COMPLETE: {
                Tools.logMessage("Upload is Complete!");
                break;
            }
            case NOT_STARTED: {
                Tools.logMessage("Not started!");
                break;
            }
        }
    }

    @Override
    public void onProgress(long uploaded, long totalBytes) {
        // Casting before dividing makes 512 of 2048 bytes give 0.25 instead of integer 0.
        reportProgress((double) uploaded / totalBytes);
    }

    public abstract void reportProgress(double fraction);
}
