package unnamed;

public interface MediaInfoListener {
    /** Called on the main thread; null when the file could not be read. */
    void onMediaInfo(MediaInfo info);
}
