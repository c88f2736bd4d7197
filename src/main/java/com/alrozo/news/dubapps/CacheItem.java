package com.alrozo.news.dubapps;

import android.content.Context;

/**
 * What the download cache knows about one track.
 */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR;

        /** The text shown for the status; empty for NONE and READY. */
        public String getLabel(Context context) {
            return context.getResources().getStringArray(R.array.cache_status_labels)[ordinal()];
        }
    }

    private static final CacheItem EMPTY = new CacheItem();

    public Status state = Status.NONE;
    /** The saved playback position in milliseconds, -1 when none. */
    public int progress = -1;
    public boolean downloaded;
    /** The file's name in the cache directory. */
    public String fileName;

    /** The item of a track the cache does not know. */
    public static CacheItem empty() {
        return EMPTY;
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.progress = progress;
        item.downloaded = downloaded;
        item.fileName = fileName;
        return item;
    }
}
