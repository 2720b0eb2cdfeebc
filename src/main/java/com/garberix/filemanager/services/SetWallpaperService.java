/*
 * Sets one image file as the wallpaper per intent and reports the outcome as an EventBus event. On
 * Android 4.4 and later with a media content Uri, it posts EventIntent carrying WallpaperManager's
 * crop-and-set intent for a subscriber to launch, and sets nothing itself. Otherwise it decodes
 * the image with Glide, calls setBitmap and posts EventFinished. A path that is not an existing
 * image file, or any exception, posts EventError.
 */
package com.garberix.filemanager.services;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import com.bumptech.glide.Glide;
import com.garberix.filemanager.storage.IFile;
import com.garberix.filemanager.utils.Tools;

import de.greenrobot.event.EventBus;

public class SetWallpaperService extends AbstractSimpleIntentService {
    public SetWallpaperService() {
        super("SetWallpaper");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent posts nothing.
        if (intent != null) {
            IFile file = IFile.fromPath(intent.getStringExtra("com.garberix.filemanager.services.EXTRA_FILE"));
            if (file != null && !file.isDirectory() && file.exists() && Tools.isImage(file)) {
                try {
                    WallpaperManager wpm = WallpaperManager.getInstance(this);
                    // A null Uri sends newer devices down the Glide path as well.
                    Uri uri = Tools.getMediaContentUri(file, this);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && uri != null) {
                        //crop
                        Intent cropWallpaperIntent = wpm.getCropAndSetWallpaperIntent(uri);
                        EventBus.getDefault().post(new EventIntent(this, cropWallpaperIntent));
                    }
                    else {
                        // get() blocks the worker thread until Glide has decoded the bitmap, and a
                        // load failure surfaces as an exception caught below.
                        Bitmap bitmap = Glide
                                .with(this)
                                .load(file)
                                .asBitmap()
                                .into(-1, -1)
                                .get();

                        wpm.setBitmap(bitmap);
                        EventBus.getDefault().post(new EventFinished(this));
                    }
                } catch (Exception e) {
                    EventBus.getDefault().post(new EventError(this));
                    e.printStackTrace();
                }
            }
            else {
                EventBus.getDefault().post(new EventError(this));
            }
        }
    }

    public static class EventIntent {
        final SetWallpaperService wallpaperService;
        public Intent intent;

        public EventIntent(SetWallpaperService wallpaperService, Intent intent) {
            this.wallpaperService = wallpaperService;
            this.intent = intent;
        }
    }

    public static class EventFinished {
        final SetWallpaperService wallpaperService;

        public EventFinished(SetWallpaperService wallpaperService) {
            this.wallpaperService = wallpaperService;
        }
    }

    /**
     * Posted for every failure, with no detail beyond the sending service.
     */
    public static class EventError {
        final SetWallpaperService wallpaperService;

        public EventError(SetWallpaperService wallpaperService) {
            this.wallpaperService = wallpaperService;
        }
    }
}
