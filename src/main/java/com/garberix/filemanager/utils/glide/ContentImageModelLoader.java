/*
 * Connects ContentFile models to Glide 3. The registered factory builds a loader holding the
 * context, and that loader creates a new ContentDataFetcher for every request with its width and
 * height.
 */
package com.garberix.filemanager.utils.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.garberix.filemanager.storage.ContentFile;

import java.io.InputStream;

@SuppressWarnings("deprecation")
public class ContentImageModelLoader implements StreamModelLoader<ContentFile> {

    private final Context context;

    public ContentImageModelLoader(Context context) {
        this.context = context;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(ContentFile file, int width, int height) {
        return new ContentDataFetcher(context, file, width, height);
    }

    @SuppressWarnings("deprecation")
    public static class Factory implements ModelLoaderFactory<ContentFile, InputStream> {
        @Override
        public ModelLoader<ContentFile, InputStream> build(Context context,
            GenericLoaderFactory factories) {
            return new ContentImageModelLoader(context);
        }

        /**
         * The factory holds no state, so there is nothing to release here.
         */
        @Override
        public void teardown() {
            // Do nothing
        }
    }
}
