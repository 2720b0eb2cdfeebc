/*
 * Glide 3 fetcher that loads an installed app's icon. loadData asks PackageManager for the icon of
 * appInfo's package, then uses Tools helpers to turn the drawable into a bitmap and the bitmap
 * into a stream. It keeps that stream so cleanup can close it after Glide has read it.
 */
package com.garberix.filemanager.utils.glide;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.garberix.filemanager.utils.Tools;

import java.io.IOException;
import java.io.InputStream;

public class InstalledAppDataFetcher implements DataFetcher<InputStream> {

    private InputStream stream;

    private Context context;
    private ApplicationInfo appInfo;

    public InstalledAppDataFetcher(final Context context, final ApplicationInfo appInfo) {
        this.context = context;
        this.appInfo = appInfo;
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
    public InputStream loadData(Priority priority) throws PackageManager.NameNotFoundException {

        if (context == null) {
            throw new NullPointerException("Context has been cleared: " + appInfo);
        }

        PackageManager pm = context.getPackageManager();
        Drawable d = pm.getApplicationIcon(appInfo.packageName);

        // Getting bitmap
        Bitmap bitmap = Tools.drawableToBitmap(d);

        // Creating the stream
        stream = Tools.bitmapToStream(bitmap);

        // Returning stream
        return stream;
    }

    @Override
    public String getId() {
        // The key is the hash of the package name alone, so an icon keeps the same cache entry
        // across app updates.
        return String.valueOf(appInfo.packageName.hashCode());
    }
}
