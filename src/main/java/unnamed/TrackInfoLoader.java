package unnamed;

/**
 * Callbacks of the task that reads a stream's frame header.
 */
public final class TrackInfoLoader {
    private TrackInfoLoader() {
    }

    public interface Listener {
        /** A failed read: -1 when the stream could not be opened, -3 when it held no audio frame. */
        void onResult(String html, int result);

        void onTrackInfo(TrackInfo trackInfo);
    }
}
