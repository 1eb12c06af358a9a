package melnobex.owl.wallpapers;

import android.app.Activity;
import android.content.Intent;

public final class WallpaperCompat {
    /**
     * This app has no legacy mode.
     */
    public static boolean isLegacy() {
        return false;
    }

    /**
     * No custom wallpaper handler ships with this app.
     */
    public static boolean hasFallbackHandler() {
        return false;
    }

    /**
     * Opens the system's wallpaper picker.
     */
    public static void openFallback(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
