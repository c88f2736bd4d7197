package unnamed;

import android.media.MediaPlayer;

/**
 * The transport controls a prepared player offers.
 */
public class PlayerControls {

    public enum Action { SEEK_TO }

    private final MediaPlayer player;
    private final boolean seekable;

    /** A live stream has no position to seek to. */
    public PlayerControls(MediaPlayer player, boolean seekable) {
        this.player = player;
        this.seekable = seekable;
    }

    public boolean isActionSupported(Action action) {
        return action == Action.SEEK_TO && seekable;
    }

    public void seekTo(int milliseconds) {
        player.seekTo(milliseconds);
    }
}
