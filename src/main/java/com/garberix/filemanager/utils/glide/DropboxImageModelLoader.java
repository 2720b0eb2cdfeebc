/*
 * Connects DropboxFile models to Glide 3. The registered factory builds a loader holding the
 * context, and that loader makes a new DropboxDataFetcher for each request, passing width and
 * height so the fetcher can pick a thumbnail size.
 */
package com.garberix.filemanager.utils.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.garberix.filemanager.storage.DropboxFile;

import java.io.InputStream;

@SuppressWarnings("deprecation")
public class DropboxImageModelLoader implements StreamModelLoader<DropboxFile> {

    private final Context context;

    public DropboxImageModelLoader(Context context) {
        this.context = context;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(DropboxFile file, int width, int height) {
        return new DropboxDataFetcher(context, file, width, height);
    }

    @SuppressWarnings("deprecation")
    public static class Factory implements ModelLoaderFactory<DropboxFile, InputStream> {
        @Override
        public ModelLoader<DropboxFile, InputStream> build(Context context,
            GenericLoaderFactory factories) {
            return new DropboxImageModelLoader(context);
        }

        @Override
        public void teardown() {
            // Do nothing
        }
    }
}
