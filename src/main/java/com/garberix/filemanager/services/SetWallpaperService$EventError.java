package com.garberix.filemanager.services;

/**
 * Posted for a missing or unsuitable image or a failed attempt.
 */
public class SetWallpaperService$EventError { final SetWallpaperService wallpaperService; public SetWallpaperService$EventError(SetWallpaperService wallpaperService) { this.wallpaperService = wallpaperService; } }
