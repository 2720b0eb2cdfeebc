package com.garberix.filemanager.services;

import android.content.Intent;

/**
 * Carries the system crop-and-set intent; the wallpaper changes only if a subscriber starts it.
 */
public class SetWallpaperService$EventIntent {
        final SetWallpaperService wallpaperService;
        public Intent intent;

        public SetWallpaperService$EventIntent(SetWallpaperService wallpaperService, Intent intent) {
            this.wallpaperService = wallpaperService;
            this.intent = intent;
        }
    }
