/*
 * Turns a DriveFile into an image URL, and Glide's URL loader does the actual download. The
 * factory builds the loader, and getUrl hands off to getThumbnailUrl.
 */
package com.garberix.filemanager.utils.glide;

import android.content.Context;

import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;
import com.garberix.filemanager.storage.DriveFile;
import com.garberix.filemanager.storage.IFile;
import com.garberix.filemanager.utils.Tools;

import java.io.InputStream;

public class DriveImageModelLoader extends BaseGlideUrlLoader<DriveFile> {

    public DriveImageModelLoader(Context context) {
        super(context);
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected String getUrl(DriveFile model, int width, int height) {
        return getThumbnailUrl(model, width, height);
    }

    public static class Factory implements ModelLoaderFactory<DriveFile, InputStream> {
        @Override
        public ModelLoader<DriveFile, InputStream> build(Context context,
            GenericLoaderFactory factories) {
            return new DriveImageModelLoader(context);
        }

        @Override
        public void teardown() {
            // Do nothing
        }
    }

    /**
     * The size-specific URL from thumbnailForSize is always computed first. When the target width
     * is at most IFile.THUMBNAIL_SIZE it is replaced by the file's plain thumbnail URL, while
     * wider targets keep it. Height reaches only thumbnailForSize.
     */
    protected String getThumbnailUrl(DriveFile file, int width, int height) {

        String thumb = file.thumbnailForSize(width, height);

        if (width <= IFile.THUMBNAIL_SIZE) {
            thumb = file.getThumbnailUrl();
        }

        Tools.logMessage("Glide Drive Url: " + thumb);
        return thumb;
    }
}
