/*
 * Reads a source's tags off the main thread. A subclass only says how to point the retriever at
 * its kind of source; doInBackground then copies artist, album, year, title and bitrate into a
 * MediaInfo, and onPostExecute hands it, or null, to the listener on the main thread.
 */
package unnamed;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a file's tags with a MediaMetadataRetriever; the listener gets null when it cannot.
 */
abstract class MediaInfoTask<P> extends TrackInfoTask<P, MediaInfo> {
    private final MediaInfoListener listener;

    MediaInfoTask(MediaInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Any RuntimeException thrown here, for example on a source the retriever cannot open, makes
     * the whole result null.
     */
    abstract void setDataSource(MediaMetadataRetriever retriever, P source);

    @SafeVarargs
    @Override
    protected final MediaInfo doInBackground(P... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
            MediaInfo info = new MediaInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.title = title == null ? "" : title;
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (bitrate != null) {
                // The retriever gives bits per second, so "128000" becomes 128 kilobits; a
                // non-numeric value throws NumberFormatException and the result becomes null.
                info.bitrate = Integer.parseInt(bitrate) / 1000;
            }
            return info;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs in finally so the retriever is released on success and on failure alike.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // Nothing is held any more.
            }
        }
    }

    @Override
    protected void onPostExecute(MediaInfo info) {
        listener.onMediaInfo(info);
    }
}
