package com.garberix.filemanager.utils.glide;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.module.GlideModule;
import com.garberix.filemanager.storage.ContentFile;
import com.garberix.filemanager.storage.DriveFile;
import com.garberix.filemanager.storage.DropboxFile;
import com.garberix.filemanager.storage.FacebookFile;
import com.garberix.filemanager.storage.LocalFile;

import java.io.InputStream;

/**
 * Glide 3 module that sets the decode format and disk cache and registers one InputStream loader
 * per file model type.
 */
public class CleanGlideModule implements GlideModule {

    /**
     * Glide 3.x configuration.
     *
     * @param context Application context
     * @param builder Glide configuration builder
     */
    @SuppressWarnings("deprecation")
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {

        // Using ARGB 8888 format
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);

        // Using a 100 MB disk cache
        int diskCacheSize = 1024 * 1024 * 100;
        // 1024 * 1024 * 100 = 104,857,600 bytes, kept in the app's internal cache directory, which
        // the system may clear.
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, diskCacheSize));
    }

    /**
     * Register model loaders for the supported file types.
     *
     * @param context Application context
     * @param glide Glide implementation
     */
    @SuppressWarnings("deprecation")
    @Override
    public void registerComponents(Context context, Glide glide) {

        // Registering ApplicationInfo loader
        glide.register(ApplicationInfo.class, InputStream.class,
                new InstalledAppImageModelLoader.Factory());

        // Registering Dropbox loader
        glide.register(DropboxFile.class, InputStream.class,
                new DropboxImageModelLoader.Factory());

        // Registering local loader
        glide.register(LocalFile.class, InputStream.class,
                new LocalImageModelLoader.Factory());

        // Registering Google Drive loader
        glide.register(DriveFile.class, InputStream.class,
                new DriveImageModelLoader.Factory());

        // Registering Facebook loader
        glide.register(FacebookFile.class, InputStream.class,
                new FacebookImageModelLoader.Factory());

        // Registering content loader
        glide.register(ContentFile.class, InputStream.class,
                new ContentImageModelLoader.Factory());
    }
}
