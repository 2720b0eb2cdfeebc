package android.app.wallpaper;

/**
 * Stands in for the API 36 class that Robolectric 4.18's ShadowWallpaperManager names in its
 * methods; the API 35 android-all the tests run on lacks it, so WallpaperManager could not load.
 */
public final class WallpaperDescription {
}
