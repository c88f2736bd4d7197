package unnamed;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file at a URL.
 */
public class RemoteTrackInfoTask extends MediaInfoTask<String> {

    public RemoteTrackInfoTask(MediaInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri) {
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
