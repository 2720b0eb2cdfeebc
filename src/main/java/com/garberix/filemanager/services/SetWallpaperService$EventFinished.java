package com.garberix.filemanager.services;

/**
 * Posted after the bitmap has been set directly as wallpaper.
 */
public class SetWallpaperService$EventFinished { final SetWallpaperService wallpaperService; public SetWallpaperService$EventFinished(SetWallpaperService wallpaperService) { this.wallpaperService = wallpaperService; } }
