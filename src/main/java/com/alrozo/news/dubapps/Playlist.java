/*
 * Keeps an ordered list of AudioItem tracks with a current index, and maps positions in play order
 * to track indices through shuffleOrder while shuffling; a shuffle order of the wrong length is
 * rebuilt on first use. Builder fills a playlist from index-aligned resource arrays. Expander does
 * the same but replaces podcast entries with the episodes of their RSS feeds, fetched on the
 * caller's thread. Storage writes a playlist to a JSON file in internal storage and reads it back.
 * Expander and Storage keep a volatile state, which another thread can change to stop a running
 * expansion or load between reads.
 */
package com.alrozo.news.dubapps;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with the current one, the play order and the repeat mode. A playlist's
 * id comes from its name, so two playlists built for the same screen are the same playlist
 * (isSameAs) even when they are different objects (matches).
 */
public class Playlist {
    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Feeds in the playlist are expanded into their episodes by the playlist's manager. */
    public enum ExpandMode { AUTOMATIC }

    /** What moves the playlist to another track: the user. */
    public enum Trigger { MANUAL }

    /** Where the playlist's entries come from: the app's resources. */
    public enum Source { MANUAL }

    /**
     * Compared by isSameAs and saved by Storage. Builder uses the name when no id was given.
     */
    public final String id;
    public final String name;
    /** The assets folder of the playlist's bundled files: the part of its name before the '/'. */
    public final String folder;
    /** The screen that owns the playlist, the same part of its name. */
    public final String activityName;
    /** The activity the player's notification opens. */
    public String activityClassName;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public Source source = Source.MANUAL;
    /**
     * Replacing or resizing this list makes the next navigation call rebuild shuffleOrder when
     * shuffling.
     */
    public List<AudioItem> tracks = new ArrayList<>();
    /** Track indices in play order while shuffling. */
    public List<Integer> shuffleOrder;
    public AudioService.State state = AudioService.State.Stopped;
    /**
     * metadata, options and extras are only copied from an Expander and saved; description,
     * imageUrl, author and website can come from a feed's channel.
     */
    public String metadata;
    public String options;
    public String extras;
    public String description;
    public String imageUrl;
    public String author;
    public String website;
    /**
     * -1 means no track is current; navigation from -1 starts at the first position in play order.
     */
    private int currentIndex = -1;

    /**
     * A null name becomes "". For "news/daily", activityName and folder are both "news"; for
     * "news", activityName is "news" and folder is null.
     */
    Playlist(String id, String name) {
        this.id = id;
        this.name = name == null ? "" : name;
        int slash = this.name.indexOf('/');
        this.activityName = slash < 0 ? this.name : this.name.substring(0, slash);
        this.folder = slash < 0 ? null : activityName;
    }

    /** True when a track type names a podcast feed that is listed with a URL. */
    public static boolean isExpandable(Context context, int trackTypesRes, int filesRes) {
        // Pairs types with files only up to the shorter array. A podcast type whose file entry is
        // empty does not count.
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.of(types[i]) == AudioItem.Type.PODCAST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Called before a playlist is compared with the player's; playlists need no preparation. */
    public static void sync() {
    }

    public int size() {
        return tracks.size();
    }

    /** The same playlist, whether or not the same object. */
    public boolean isSameAs(Playlist other) {
        // TextUtils.equals treats two null ids as equal.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The very same object. */
    public boolean matches(Object other) {
        return this == other;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /** Null for an index the playlist does not have. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * Goes by the first track whose matches accepts the item; -1 when none does.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first track with an equal uri; a null uri finds the first track whose uri is null.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            if (TextUtils.equals(tracks.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * No range check. An index the playlist lacks makes getCurrentItem return null.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /**
     * -1 never counts as current, even when no track is current.
     */
    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** A playlist set to shuffle gets a shuffled order when it has none for its tracks. */
    private boolean isShuffled() {
        // Has a side effect: when shuffling with no order, or with one of the wrong length (for
        // example 4 entries for 5 tracks), it builds a new order before answering.
        if (playlistMode == PlaylistMode.SHUFFLE && (shuffleOrder == null || shuffleOrder.size() != tracks.size())) {
            shuffle();
        }
        return playlistMode == PlaylistMode.SHUFFLE;
    }

    /** Position of a track in play order. */
    private int positionOf(int index) {
        // With no current track both branches give -1 (indexOf(-1) finds nothing), so next() then
        // moves to position 0.
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    private int move(int position) {
        // A position becomes a track index through shuffleOrder, and the result is stored as
        // current.
        currentIndex = isShuffled() ? shuffleOrder.get(position) : position;
        return currentIndex;
    }

    /** Moves to the next track in play order; past the last only when repeating all. -1 when there is none. */
    public int next() {
        // With 3 tracks in order and track 2 current, the position is 3. OFF and ONE_TRACK both
        // return -1 and keep track 2 current; ALL_TRACKS wraps to position 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= tracks.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS || tracks.isEmpty()) {
                return -1;
            }
            position = 0;
        }
        return move(position);
    }

    /**
     * Moves to the previous track in play order. Before the first, repeating all goes to the last;
     * otherwise a manual move stays on the first.
     */
    public int previous(Trigger trigger) {
        // Also reached from no current track, where the position is -2.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (tracks.isEmpty()) {
                return -1;
            }
            // Repeating all wraps to the last position. Otherwise MANUAL stays at position 0, and
            // any other trigger gets -1.
            position = repeatMode == RepeatMode.ALL_TRACKS ? tracks.size() - 1 : trigger == Trigger.MANUAL ? 0 : -1;
        }
        return position < 0 ? -1 : move(position);
    }

    /** Shuffles the play order; the current track comes first, so it goes on playing. */
    public void shuffle() {
        // Switching to SHUFFLE happens here too, so calling shuffle is enough to start shuffling.
        playlistMode = PlaylistMode.SHUFFLE;
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // The cast makes this remove(Object), removing the value rather than the element at
            // that position. With 4 tracks and track 2 current, [3, 2, 0, 1] becomes [3, 0, 1] and
            // then [2, 3, 0, 1].
            order.remove((Integer) currentIndex);
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /** Back to the tracks' own order. */
    public void reset() {
        // Play order becomes track order again, so a shuffle after this gets a new order.
        playlistMode = PlaylistMode.SEQUENTIAL;
        shuffleOrder = null;
    }

    /**
     * A null array, or one shorter than the index, gives "" instead of an exception.
     */
    private static String at(String[] values, int index) {
        return values != null && index < values.length ? values[index] : "";
    }

    /**
     * Builds a playlist from index-aligned arrays of files, titles, descriptions and track types.
     */
    public static class Builder {
        public String name;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public Source source = Source.MANUAL;
        /** The building activity, unless set otherwise. */
        public String activityClassName;
        /**
         * Set only by Expander; build falls back to the name when it is null.
         */
        String id;
        final List<AudioItem> tracks = new ArrayList<>();

        public Builder(Context context) {
            // The class name of the context that builds the playlist, or null with no context.
            activityClassName = context == null ? null : context.getClass().getName();
        }

        /**
         * The files array sets the number of tracks; titles, descriptions or types that are
         * missing for an index become "".
         */
        public Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(trackTypesRes);
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.of(at(types, i))));
            }
            return this;
        }

        public Playlist build() {
            // The playlist gets its own list, but the AudioItem objects are shared with this
            // builder.
            Playlist playlist = new Playlist(id != null ? id : name, name);
            playlist.activityClassName = activityClassName;
            playlist.expandMode = expandMode;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.source = source;
            playlist.tracks.addAll(tracks);
            return playlist;
        }
    }

    /**
     * Builds a playlist whose podcast entries are replaced by the episodes of their feeds, fetched
     * over the network on the caller's thread.
     */
    public static class Expander extends Builder {
        public String metadata;
        public String options;
        public String extras;
        public String description;
        public String imageUrl;
        public String author;
        public String website;
        /**
         * Reuses Storage's states; volatile so cancel from another thread is seen by the loops
         * below.
         */
        private volatile Storage.State state = Storage.State.PENDING;

        public Expander(String id, String name) {
            // No context, so activityClassName starts as null and must be set by the caller.
            super(null);
            this.id = id;
            this.name = name;
        }

        /**
         * For a podcast entry the file is the feed URL and the entry's title and description are
         * not used. The loop checks the state before each entry, so a cancel stops it between
         * entries.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = Storage.State.RUNNING;
            try {
                for (int i = 0; i < files.length && state == Storage.State.RUNNING; i++) {
                    AudioItem.Type type = AudioItem.Type.of(at(trackTypes, i));
                    if (type == AudioItem.Type.PODCAST) {
                        addFeed(files[i]);
                    } else {
                        tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
                // A cancel during the loop leaves CANCELLED rather than FINISHED.
                if (state == Storage.State.RUNNING) {
                    state = Storage.State.FINISHED;
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                state = Storage.State.FAILED;
            }
            return this;
        }

        /** Null when expanding failed or was cancelled. */
        @Override
        public Playlist build() {
            if (state != Storage.State.FINISHED) {
                return null;
            }
            Playlist playlist = super.build();
            playlist.metadata = metadata;
            playlist.options = options;
            playlist.extras = extras;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.website = website;
            return playlist;
        }

        public void cancel() {
            // Only changes the state. It takes effect at the next check between entries or parser
            // events, not during a blocking read.
            state = Storage.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == Storage.State.CANCELLED;
        }

        public boolean isPending() {
            return state == Storage.State.PENDING;
        }

        public boolean isRunning() {
            return state == Storage.State.RUNNING;
        }

        /** Adds the items of an RSS feed that have an enclosure, in the feed's order. */
        private void addFeed(String url) throws IOException, XmlPullParserException {
            // Tags seen before the first item describe the channel; item is non-null only between
            // an item's start and end tags.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                XmlPullParser parser = feed(connection);
                String channelTitle = null;
                String channelAuthor = null;
                AudioItem item = null;
                // Stops at the end of the document or as soon as the state is no longer RUNNING.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && state == Storage.State.RUNNING; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            // A new episode starts with no uri and takes album and artist from the
                            // channel title and author read so far.
                            item = new AudioItem(null, "", "", AudioItem.Type.FILE);
                            item.album = channelTitle;
                            item.artist = channelAuthor;
                        } else if ("enclosure".equals(tag) && item != null) {
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if ("itunes:image".equals(tag) && item == null) {
                            imageUrl = parser.getAttributeValue(null, "href");
                        } else if ("title".equals(tag) || "description".equals(tag) || "pubDate".equals(tag)
                                || "itunes:duration".equals(tag) || "itunes:author".equals(tag) || "link".equals(tag)) {
                            // nextText reads the element's text and leaves the parser on its end
                            // tag, so the loop's next() moves past it.
                            String text = parser.nextText().trim();
                            if (item == null) {
                                // At channel level pubDate and itunes:duration are read but not
                                // kept. itunes:author sets both the playlist author and the
                                // default artist of later episodes.
                                if ("title".equals(tag)) {
                                    channelTitle = text;
                                } else if ("description".equals(tag)) {
                                    description = text;
                                } else if ("itunes:author".equals(tag)) {
                                    channelAuthor = author = text;
                                } else if ("link".equals(tag)) {
                                    website = text;
                                }
                            } else if ("title".equals(tag)) {
                                item.title = text;
                            } else if ("description".equals(tag)) {
                                item.description = text;
                            } else if ("pubDate".equals(tag)) {
                                item.pubDate = text;
                            } else if ("itunes:author".equals(tag)) {
                                item.artist = text;
                            } else if ("itunes:duration".equals(tag)) {
                                item.duration = parseDuration(text);
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        // An episode with no enclosure URL is dropped.
                        if (item.uri != null) {
                            tracks.add(item);
                        }
                        item = null;
                    }
                }
            } finally {
                // Runs even when parsing throws, and also closes the parser's input.
                connection.disconnect();
            }
        }

        /** A parser over a feed that keeps the prefixes of names ("itunes:duration"); disconnecting closes it. */
        static XmlPullParser feed(HttpURLConnection connection) throws IOException, XmlPullParserException {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, prefixed names such as "itunes:duration" reach addFeed
            // unchanged.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the document.
            parser.setInput(connection.getInputStream(), null);
            return parser;
        }

        /** "h:mm:ss", "m:ss" or seconds; 0 when unreadable. */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Saves a playlist as a JSON file in the app's internal storage and reads it back.
     */
    public static class Storage {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * save writes this playlist, and getPlaylist reads from the JSON that load kept.
         */
        private Playlist playlist;
        private JSONObject json;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            // The read loop checks the state before each write, so changing it from another thread
            // stops reading.
            state = State.RUNNING;
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && state == State.RUNNING; ) {
                    text.write(buffer, 0, n);
                }
                json = new JSONObject(text.toString("UTF-8"));
                // The timestamp is required: a file without one fails with state FAILED and an
                // IOException.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            // Another thread's state change during the read is not overwritten by FINISHED.
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
        }

        /** The playlist that load read. */
        public Playlist getPlaylist(Context context) throws IOException {
            // load must have run first, since this reads the JSON it kept.
            try {
                // id, name, playlistMode, repeatMode and tracks are required, as are uri and type
                // for each track. A missing key or an unknown enum name sets FAILED and throws an
                // IOException. expandMode and source are not stored, so they keep their defaults.
                Playlist playlist = new Playlist(json.getString("id"), json.getString("name"));
                // Optional keys come back as null and duration as 0. save gives the same result
                // for null values, because org.json's put with a null value removes the key.
                playlist.activityClassName = json.optString("activityClassName", null);
                playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.metadata = json.optString("metadata", null);
                playlist.options = json.optString("options", null);
                playlist.extras = json.optString("extras", null);
                playlist.description = json.optString("description", null);
                playlist.imageUrl = json.optString("imageUrl", null);
                playlist.author = json.optString("author", null);
                playlist.website = json.optString("website", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    item.pubDate = track.optString("pubDate", null);
                    item.duration = track.optInt("duration");
                    playlist.tracks.add(item);
                }
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                // Enums are stored by name so that valueOf in getPlaylist reads them back. The
                // timestamp is the time of this save.
                JSONObject json = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("activityClassName", playlist.activityClassName)
                        .put("playlistMode", playlist.playlistMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("metadata", playlist.metadata)
                        .put("options", playlist.options)
                        .put("extras", playlist.extras)
                        .put("description", playlist.description)
                        .put("imageUrl", playlist.imageUrl)
                        .put("author", playlist.author)
                        .put("website", playlist.website);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("type", item.type.name())
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("pubDate", item.pubDate)
                            .put("duration", item.duration));
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces an existing file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
