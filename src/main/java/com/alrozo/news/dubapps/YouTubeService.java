/*
 * Fetches a channel's Atom video feed and mirrors its entries into the video provider under the
 * given channel id. onHandleIntent broadcasts that work is starting, gets the parsed entries from
 * read, and inserts or updates each one. It can also delete the channel's videos the feed no
 * longer lists. The final FEED_PROCESSED broadcast is sent even when the download or parsing
 * fails.
 */
package com.alrozo.news.dubapps;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.DateHelper;
import unnamed.YouTubeContract;

/**
 * Downloads a channel's video feed (Atom) and writes its videos for CHANNEL_ID; with
 * REMOVE_ITEMS_NOT_IN_FEED it removes the channel's videos the feed no longer lists. Broadcasts
 * FEED_STARTING, then FEED_PROCESSED with STARTING true, and FEED_PROCESSED with STARTING false
 * when done, each with the feed's URL.
 */
public class YouTubeService extends IntentService {
    private static final String ACTION = "com.alrozo.news.dubapps.intent.action.";

    public YouTubeService() {
        super("YouTubeService");
    }

    /**
     * setPackage keeps the broadcast inside this app. A null starting leaves the STARTING extra
     * off, which FEED_STARTING relies on.
     */
    private void send(String action, String url, Boolean starting) {
        Intent intent = new Intent(ACTION + action).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
        intent.putExtra("URL", url);
        if (starting != null) {
            intent.putExtra("STARTING", starting);
        }
        sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra("URL");
        // Without the extra, the videos are filed under channel -1.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        send("FEED_STARTING", url, null);
        send("FEED_PROCESSED", url, true);
        try {
            List<ContentValues> videos = read(url);
            ContentResolver resolver = getContentResolver();
            // One timestamp shared by every video in this run.
            String now = DateHelper.currentDate();
            List<String> ids = new ArrayList<>();
            for (ContentValues video : videos) {
                String videoId = video.getAsString("video_id");
                ids.add(videoId);
                video.put("channel_id", channelId);
                video.put("last_update", now);
                // Update first and insert only when no row matched, so each channel and video id
                // pair keeps a single row.
                if (resolver.update(YouTubeContract.Videos.CONTENT_URI, video, "channel_id = ? AND video_id = ?",
                        new String[]{String.valueOf(channelId), videoId}) == 0) {
                    resolver.insert(YouTubeContract.Videos.CONTENT_URI, video);
                }
            }
            if (intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false)) {
                // The channel id goes first to bind the first placeholder, and the remaining ids
                // fill the NOT IN list. For example, three videos give four arguments and "?,?,?".
                ids.add(0, String.valueOf(channelId));
                resolver.delete(YouTubeContract.Videos.CONTENT_URI, "channel_id = ? AND video_id NOT IN ("
                        + TextUtils.join(",", Collections.nCopies(ids.size() - 1, "?")) + ")", ids.toArray(new String[0]));
            }
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            send("FEED_PROCESSED", url, false);
        }
    }

    /** The feed's entries: video_id, title, description, pubdate and thumb. */
    private static List<ContentValues> read(String url) throws IOException, XmlPullParserException {
        List<ContentValues> videos = new ArrayList<>();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            XmlPullParser parser = Playlist.Expander.feed(connection);
            ContentValues video = null;
            // Collects one ContentValues per entry element; a start tag outside an entry is
            // ignored because video is null there.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("entry".equals(tag)) {
                        video = new ContentValues();
                    } else if (video != null && "media:thumbnail".equals(tag)) {
                        video.put("thumb", parser.getAttributeValue(null, "url"));
                    } else if (video != null) {
                        String column = "yt:videoId".equals(tag) ? "video_id" : "title".equals(tag) ? "title"
                                : "media:description".equals(tag) ? "description" : "published".equals(tag) ? "pubdate" : null;
                        if (column != null) {
                            // nextText reads the element's text and leaves the parser on its end
                            // tag.
                            video.put(column, parser.nextText().trim());
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && "entry".equals(tag)) {
                    // Entries without a video id are dropped, since the upsert and the NOT IN list
                    // both key on it.
                    if (video.getAsString("video_id") != null) {
                        videos.add(video);
                    }
                    video = null;
                }
            }
        } finally {
            connection.disconnect();
        }
        return videos;
    }
}
