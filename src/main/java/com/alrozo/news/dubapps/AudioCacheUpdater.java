/*
 * Runs each SET_DOWNLOADED request on the IntentService's worker thread, one at a time. The map
 * comes from AudioCacheService's registry when the file is loaded there; otherwise it is read from
 * internal storage, or started empty when the file does not exist. The KEY entry gets its file
 * name, the downloaded flag and the DOWNLOADED state, and AudioCacheSaver.write replaces the file.
 * The reply starts as ERROR and becomes SAVED only after the write returns.
 */
package com.alrozo.news.dubapps;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;


/**
 * Records a finished download in a cache file other than the selected one: marks the KEY
 * downloaded to PATH and saves the file, in the foreground. Reports SAVED with KEY, PATH, AUTOPLAY
 * and AUTOPLAY_INTENT, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Goes to the foreground before super queues the intent for the worker; onHandleIntent leaves
     * the foreground when it is done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.goForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are ignored.
        if (intent == null || !"com.alrozo.news.dubapps.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.alrozo.news.dubapps.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.alrozo.news.dubapps.extra.KEY");
        String path = intent.getStringExtra("com.alrozo.news.dubapps.extra.PATH");
        Intent broadcast = new Intent("com.alrozo.news.dubapps.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.findCache(fileName);
            // A registered map is changed in place, so everything holding it sees the download;
            // only otherwise is the file read.
            if (map == null) {
                try (DataInputStream in = new DataInputStream(openFileInput(fileName))) {
                    map = AudioCacheMap.readFrom(in);
                } catch (FileNotFoundException e) {
                    // Only a missing file gives a fresh map; a file that readFrom rejects throws
                    // IOException and the reply stays ERROR.
                    map = new AudioCacheMap(null);
                }
            }
            // Only the last path segment is kept, because getFilePath joins it to getDirectory();
            // a PATH ending in "/audio/ab12cd34_ep1.mp3" stores "ab12cd34_ep1.mp3".
            map.setFileName(key, Uri.parse(path).getLastPathSegment());
            map.setDownloaded(key, true);
            // setState also tells the map's status listener, if one is set.
            map.setState(key, CacheItem.Status.DOWNLOADED);
            // Writes through a temporary file and a rename, so a failed write leaves the old file
            // in place.
            AudioCacheSaver.write(this, fileName, map);
            // PATH, AUTOPLAY and AUTOPLAY_INTENT go only with SAVED.
            broadcast.setAction("com.alrozo.news.dubapps.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra("com.alrozo.news.dubapps.extra.PATH", path);
            broadcast.putExtra("com.alrozo.news.dubapps.extra.AUTOPLAY", intent.getBooleanExtra("com.alrozo.news.dubapps.extra.AUTOPLAY", false));
            broadcast.putExtra("com.alrozo.news.dubapps.extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra("com.alrozo.news.dubapps.extra.AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY goes with both outcomes.
        broadcast.putExtra("com.alrozo.news.dubapps.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
