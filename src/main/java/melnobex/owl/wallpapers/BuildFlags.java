package melnobex.owl.wallpapers;

public final class BuildFlags {
    /**
     * This is the full build.
     */
    public static boolean isLite() {
        return false;
    }
}
