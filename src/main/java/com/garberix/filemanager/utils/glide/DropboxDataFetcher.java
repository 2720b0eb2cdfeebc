/*
 * Glide 3 fetcher for Dropbox files. The constructor maps the target width to a Dropbox thumbnail
 * size. loadData then opens either a thumbnail stream of that size or the full file stream, and
 * cleanup closes whichever stream was stored. getId includes the chosen size, so each size bucket
 * of a file is cached separately.
 */
package com.garberix.filemanager.utils.glide;

import android.content.Context;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.dropbox.client2.DropboxAPI;
import com.garberix.filemanager.storage.DropboxFile;
import com.garberix.filemanager.storage.IFile;
import com.garberix.filemanager.utils.Tools;

import java.io.IOException;
import java.io.InputStream;

public class DropboxDataFetcher implements DataFetcher<InputStream> {

    private InputStream stream;
    private DropboxAPI.ThumbSize thumbSize;

    Context context;
    DropboxFile file;
    int height;
    int width;

    public DropboxDataFetcher(final Context context, final DropboxFile file,
                              final int width, final int height) {
        this.context = context;
        this.file = file;
        this.width = width;
        this.height = height;
        // Every branch below overwrites this default.
        this.thumbSize = DropboxAPI.ThumbSize.BESTFIT_1024x768;

        // Getting most accurate thumbnail size
        if (width <= 0) {
            this.thumbSize = null;
        } else if (width <= 64) {
            this.thumbSize = DropboxAPI.ThumbSize.ICON_64x64;
        } else if (width <= 128) {
            this.thumbSize = DropboxAPI.ThumbSize.ICON_128x128;
        } else if (width <= 320) {
            this.thumbSize = DropboxAPI.ThumbSize.BESTFIT_320x240;
        } else if (width <= 480) {
            this.thumbSize = DropboxAPI.ThumbSize.BESTFIT_480x320;
        } else if (width <= 640) {
            this.thumbSize = DropboxAPI.ThumbSize.BESTFIT_640x480;
        } else if (width <= 960) {
            this.thumbSize = DropboxAPI.ThumbSize.BESTFIT_960x640;
        } else {
            this.thumbSize = DropboxAPI.ThumbSize.BESTFIT_1024x768;
        }
    }

    @Override
    public void cleanup() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void cancel() {
        // Do nothing
    }

    @Override
    public InputStream loadData(Priority priority) {

        if (context == null) {
            throw new NullPointerException("Context has been cleared: " + file);
        }

        // Checking if we're using thumbnail streams or normal I/O stream
        if (width > 0 && !(file.getMimeType().contains("image/gif")
                && width > IFile.THUMBNAIL_SIZE)) {

            // Getting thumbnail stream
            Tools.logMessage("Dropbox thumbnail image targetWidth: " + width + ", resized to: " + thumbSize.toAPISize());
            // Both branches pass String.valueOf(file.getThumbnail(0, 0)) as the Dropbox reference.
            stream = DropboxFile.getThumbnailStream(context, String.valueOf(
                    file.getThumbnail(0, 0)), thumbSize);

        } else {

            Tools.logMessage("Dropbox image targetWidth: " + width);

            // Opening file
            stream = DropboxFile.openFileStream(context, String.valueOf(file.getThumbnail(0, 0)));
        }

        // Returning the stream
        return stream;
    }

    @Override
    public String getId() {
        // A null thumbSize is concatenated as the text "null", which still yields a stable key.
        return String.valueOf((file.getPath()
                + file.getSize() + file.getLastModified() + thumbSize).hashCode());
    }
}
