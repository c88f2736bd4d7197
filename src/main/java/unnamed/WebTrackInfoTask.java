/*
 * Makes two requests per run. The status page, at the same host and query with the path set to
 * /7.html, gives listeners, bitrate and song title; then the stream itself is opened and its first
 * frames give the channel count and frame size. open is shared with ShoutcastInfoTask, so both use
 * the same timeouts and header, and url and result carry a failure to onPostExecute.
 */
package unnamed;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast station's status page, /7.html on the stream's server, whose body is
 * "listeners,status,peak,max,unique,bitrate,song title", and the format of the stream's first
 * frames.
 */
public class WebTrackInfoTask extends TrackInfoTask<String, StreamInfo> {
    private final WebRequest.Listener listener;
    private String url;
    private int result;

    public WebTrackInfoTask(WebRequest.Listener listener) {
        this.listener = listener;
    }

    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Ten-second limits, so a silent server ends the task rather than holding it.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // SHOUTcast answers a status page only to a browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        return connection;
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        url = uris[0];
        Uri stream = Uri.parse(url);
        // Picks one stream on a server that hosts several; without it the sender id is 1.
        String sid = stream.getQueryParameter("sid");
        try {
            // Keeps the scheme, host, port and query and replaces only the path.
            HttpURLConnection page = open(stream.buildUpon().path("/7.html").build().toString());
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = page.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            // Removes everything up to <body> and from </body> on, ignoring case and across lines;
            // the limit of 7 keeps commas of the song title in the last field, e.g.
            // "12,1,30,100,9,128,Artist, Song" gives the title "Artist, Song".
            String[] fields = body.toString("UTF-8").replaceAll("(?is).*<body>|</body>.*", "").trim().split(",", 7);
            if (fields.length < 7) {
                result = -3;
                return null;
            }
            StreamInfo info = new StreamInfo();
            info.listeners = Integer.parseInt(fields[0].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.title = fields[6];
            info.senderId = sid == null ? 1 : Integer.parseInt(sid);
            HttpURLConnection audio = open(url);
            try (InputStream in = audio.getInputStream()) {
                TrackInfo frame = TrackInfo.read(in);
                if (frame != null) {
                    // Channel mode 3 is mono; every other mode counts as two channels.
                    info.channels = frame.channelMode == 3 ? 1 : 2;
                    info.frameSize = frame.frameSize;
                }
            } finally {
                audio.disconnect();
            }
            return info;
        } catch (IOException e) {
            result = -1;
            return null;
        } catch (RuntimeException e) {
            // A field that is not a number arrives here as NumberFormatException and is reported
            // as an unreadable page.
            result = -3;
            return null;
        }
    }

    /** A failure is reported with the stream's URL, then the empty information is shown. */
    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            listener.onError(url, result);
            info = StreamInfo.empty();
        }
        listener.onResult(info);
    }
}
