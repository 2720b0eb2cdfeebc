/*
 * Turns a FacebookFile into an image URL that Glide's URL loader downloads. The factory builds the
 * loader, and getUrl passes to getThumbnailUrl, which picks between the file's size-specific
 * source URL and its plain thumbnail URL.
 */
package com.garberix.filemanager.utils.glide;

import android.content.Context;

import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;
import com.garberix.filemanager.storage.FacebookFile;
import com.garberix.filemanager.storage.IFile;
import com.garberix.filemanager.utils.Tools;

import java.io.InputStream;

public class FacebookImageModelLoader extends BaseGlideUrlLoader<FacebookFile> {

    public FacebookImageModelLoader(Context context) {
        super(context);
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected String getUrl(FacebookFile model, int width, int height) {
        return getThumbnailUrl(model, width, height);
    }

    public static class Factory implements ModelLoaderFactory<FacebookFile, InputStream> {
        @Override
        public ModelLoader<FacebookFile, InputStream> build(Context context,
            GenericLoaderFactory factories) {
            return new FacebookImageModelLoader(context);
        }

        @Override
        public void teardown() {
        }
    }

    /**
     * getSourceUrl receives height first and width second, the reverse of this method's parameter
     * order. Its result is always computed, even when it is then replaced for small targets.
     */
    protected String getThumbnailUrl(FacebookFile file, int width, int height) {

        // Getting thumbnail string
        String thumb = file.getSourceUrl(height, width);

        // Targets up to IFile.THUMBNAIL_SIZE wide use the file's plain thumbnail URL. Wider ones
        // keep the size-specific one from getSourceUrl.
        if (width <= IFile.THUMBNAIL_SIZE) {
            thumb = file.getThumbnailUrl();
        }

        // Returning the thumbnail string
        Tools.logMessage("Glide Facebook Url: " + thumb);
        // The chosen URL is logged before Glide requests it.
        return thumb;
    }
}
