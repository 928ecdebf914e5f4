/*
 * Workaround for a Robolectric fault, not app code: 4.18.1's ShadowWallpaperManager names
 * android.app.wallpaper.WallpaperDescription, a class of Android 16 that the SDK 35 jar lacks, so
 * WallpaperManager.getInstance (MainActivity.onCreate) throws NoClassDefFoundError without it.
 */
package android.app.wallpaper;

public class WallpaperDescription {
}
