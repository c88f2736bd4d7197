package unnamed;

/**
 * How a remote episode is played: streamed, or downloaded first and then played.
 */
public enum PlayerMode {
    STREAM, DOWNLOAD
}
