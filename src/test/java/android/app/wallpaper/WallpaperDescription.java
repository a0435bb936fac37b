package android.app.wallpaper;

/**
 * Host part: Robolectric 4.18.1's wallpaper shadow names this class, which the android-all 15
 * jar lacks; without it every WallpaperManager call fails under Robolectric.
 */
public final class WallpaperDescription {
}
