// Stand-in: Robolectric 4.18.1's WallpaperManager shadow names this SDK 36 class, which
// android-all 15 lacks, so WallpaperManager.getInstance fails without it. It is left empty.
package android.app.wallpaper;

public final class WallpaperDescription {
}
