package unnamed;

/**
 * A file's own tags, with the format figures a stream would give.
 */
public class MediaInfo extends StreamInfo {
    public String artist;
    public String album;
    public String year;
}
