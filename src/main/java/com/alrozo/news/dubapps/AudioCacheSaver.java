package com.alrozo.news.dubapps;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;


/**
 * Writes the map registered under a cache file's name to that file in the app's internal storage,
 * in the foreground, and reports SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.goForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /** A service started as a foreground service shows the cache's notification while it works. */
    static void goForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.channel_audio_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).build();
        service.startForeground(R.id.notification_audio_cache, notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.alrozo.news.dubapps.extra.FILENAME");
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.findCache(fileName);
        if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.alrozo.news.dubapps.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.alrozo.news.dubapps.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }

    /** Writes to a new file first, so a failed write leaves the old file whole. */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        File temp = context.getFileStreamPath(fileName + ".new");
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(temp.getName(), MODE_PRIVATE))) {
            map.writeTo(out);
        }
        if (!temp.renameTo(context.getFileStreamPath(fileName))) {
            throw new IOException("Cannot replace " + fileName);
        }
    }
}
