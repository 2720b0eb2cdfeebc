/*
 * Connects ApplicationInfo models to Glide 3. The registered factory builds a loader holding the
 * context, and each request gets a new InstalledAppDataFetcher for that app.
 */
package com.garberix.filemanager.utils.glide;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import java.io.InputStream;

@SuppressWarnings("deprecation")
public class InstalledAppImageModelLoader implements StreamModelLoader<ApplicationInfo> {

    private final Context context;

    public InstalledAppImageModelLoader(Context context) {
        this.context = context;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(ApplicationInfo appInfo, int width, int height) {
        return new InstalledAppDataFetcher(context, appInfo);
    }

    @SuppressWarnings("deprecation")
    public static class Factory implements ModelLoaderFactory<ApplicationInfo, InputStream> {
        @Override
        public ModelLoader<ApplicationInfo, InputStream> build(Context context,
            GenericLoaderFactory factories) {
            return new InstalledAppImageModelLoader(context);
        }

        @Override
        public void teardown() {
            // Do nothing
        }
    }
}
