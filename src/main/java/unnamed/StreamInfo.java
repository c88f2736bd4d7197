package unnamed;

/**
 * What a stream's server tells about it: the song now on, its listeners and its audio format.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    /** Non-zero when a relay serves the stream rather than its origin. */
    public int relay;
    public int senderId;
    public int listeners;
    public int bitrate;
    public int channels;
    public int frameSize;
    String title = "";

    /** The one instance that stands for "nothing known", compared by identity. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }
}
