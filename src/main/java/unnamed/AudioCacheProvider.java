package unnamed;

import com.alrozo.news.dubapps.CacheItem;

/**
 * What the download cache tells about a track, keyed by the track's URL.
 */
public interface AudioCacheProvider {
    CacheItem.Status getState(String key);

    /** The saved playback position in milliseconds, or -1. */
    int getProgress(String key);

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status state);
    }
}
