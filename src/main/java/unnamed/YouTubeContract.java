package unnamed;

import android.net.Uri;

/**
 * The YouTube provider's tables. Channels: _id, title, link, last_update. Videos: _id,
 * channel_id, title, video_id, description, pubdate, thumb, last_update.
 */
public final class YouTubeContract {
    public static final String AUTHORITY = "com.alrozo.news.dubapps.youtube";

    private YouTubeContract() {
    }

    public static final class Channels {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");

        private Channels() {
        }
    }

    public static final class Videos {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/videos");

        private Videos() {
        }
    }
}
