// Stands in for the Dropbox Android SDK 1.x ProgressListener (com.dropbox.client2), which no registry serves.
package com.dropbox.client2;

/**
 * Told how far a transfer has got. onProgress is called at most once per progressInterval()
 * milliseconds while bytes move, and once more when the transfer ends.
 */
public abstract class ProgressListener {

    public abstract void onProgress(long bytes, long total);

    public long progressInterval() {
        return 500;
    }
}
