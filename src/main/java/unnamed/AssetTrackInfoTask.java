package unnamed;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a file bundled in the app's assets.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, MediaInfo> {
    private final MediaInfoListener listener;

    public AssetTrackInfoTask(MediaInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected MediaInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return RemoteTrackInfoTask.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            RemoteTrackInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(MediaInfo info) {
        listener.onMediaInfo(info);
    }
}
