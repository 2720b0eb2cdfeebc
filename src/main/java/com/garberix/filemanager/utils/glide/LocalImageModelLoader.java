/*
 * Connects LocalFile models to Glide 3's stream loading. Glide obtains the loader through the
 * nested Factory, and each request gets a new LocalDataFetcher built around the loader's context.
 */
package com.garberix.filemanager.utils.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.garberix.filemanager.storage.LocalFile;

import java.io.InputStream;

/**
 * Glide 3 stream loader for LocalFile models; each request gets a new LocalDataFetcher.
 */
@SuppressWarnings("deprecation")
public class LocalImageModelLoader implements StreamModelLoader<LocalFile> {

    /**
     * Handed to every fetcher this loader creates.
     */
    private final Context context;

    public LocalImageModelLoader(Context context) {
        this.context = context;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(LocalFile file, int width, int height) {
        // Width and height are not passed on, so the fetcher loads the source at full size.
        return new LocalDataFetcher(context, file);
    }

    @SuppressWarnings("deprecation")
    public static class Factory implements ModelLoaderFactory<LocalFile, InputStream> {
        @Override
        public ModelLoader<LocalFile, InputStream> build(Context context,
            GenericLoaderFactory factories) {
            // The factory keeps no state, so teardown is empty.
            return new LocalImageModelLoader(context);
        }

        @Override
        public void teardown() {
            // Do nothing
        }
    }
}
