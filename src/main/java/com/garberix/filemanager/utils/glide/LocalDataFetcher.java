package com.garberix.filemanager.utils.glide;

import android.content.Context;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.garberix.filemanager.storage.LocalFile;
import com.garberix.filemanager.utils.Tools;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads images for files on the device: the file itself for images, the media store thumbnail
 * for videos and the app icon for APKs.
 */
public class LocalDataFetcher implements DataFetcher<InputStream> {

    private InputStream stream;

    private Context context;
    private LocalFile file;

    public LocalDataFetcher(final Context context, final LocalFile file) {
        this.context = context;
        this.file = file;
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
    public InputStream loadData(Priority priority) throws IOException {

        if (context == null) {
            throw new NullPointerException("Context has been cleared: " + file);
        }

        String type = file.getMimeType();

        if (type != null && type.startsWith("video")) {
            // Videos not yet in the media store have no thumbnail, and the load fails.
            stream = Tools.bitmapToStream(Tools.getVideoThumbnail(context.getContentResolver(), file.getPath()));
        } else if (type != null && type.contains("vnd.android.package-archive")) {
            stream = Tools.bitmapToStream(Tools.getApkIcon(context, file.getPath()));
        } else {
            stream = new FileInputStream(file.getPath());
        }

        return stream;
    }

    @Override
    public String getId() {
        // The key includes modification time and size, so an edited file gets a new cache entry.
        return String.valueOf((file.getPath() + file.getSize() + file.getLastModified()).hashCode());
    }
}
