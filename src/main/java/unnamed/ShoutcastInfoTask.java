/*
 * Opens the stream with the connection settings shared with WebTrackInfoTask and scans its first
 * 16 KB for frame headers through TrackInfo.read. On success the result takes its description from
 * the server's icy-name header. doInBackground sets url and result, and onPostExecute reads them
 * on the main thread to report a failure before it shows the empty information.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Reads a stream's name from its icy-name header and its format from its first frames.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoLoader.Listener listener;
    private String url;
    /**
     * -1 when the stream could not be opened, -3 when no frame header was found; read only when
     * doInBackground returned null.
     */
    private int result;

    public ShoutcastInfoTask(TrackInfoLoader.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = WebTrackInfoTask.open(url);
            TrackInfo info;
            try (InputStream in = connection.getInputStream()) {
                info = TrackInfo.read(in);
            }
            if (info == null) {
                result = -3;
                return null;
            }
            String name = connection.getHeaderField("icy-name");
            info.description = name == null ? "" : name;
            return info;
        } catch (IOException e) {
            result = -1;
            return null;
        } finally {
            if (connection != null) {
                // Runs in finally, so the connection is closed on the success path and on every
                // failure path.
                connection.disconnect();
            }
        }
    }

    /** A failure is reported with the stream's URL, then the empty information is shown. */
    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info == null) {
            listener.onResult(url, result);
            info = TrackInfo.empty();
        }
        listener.onTrackInfo(info);
    }
}
