package unnamed;

/**
 * How the download cache keeps itself in line with the files on disk.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /** Downloads whose file has gone are no longer counted as downloaded. */
    public static boolean isAutoPurge() {
        return true;
    }

    /** Downloads left queued are started again. */
    public static boolean isAutoResume() {
        return true;
    }
}
