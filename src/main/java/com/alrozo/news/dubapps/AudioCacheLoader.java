package com.alrozo.news.dubapps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;


/**
 * Reads a cache file from the app's internal storage into a new map, registers the map under the
 * file's name and reports LOADED, FILE_NOT_FOUND or ERROR, each with the FILENAME and
 * MERGE_AND_DELETE of the request.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.alrozo.news.dubapps.extra.FILENAME");
        String result = "ERROR";
        try (DataInputStream in = new DataInputStream(openFileInput(fileName))) {
            AudioCacheService.registerCache(fileName, AudioCacheMap.readFrom(in));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.alrozo.news.dubapps.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.alrozo.news.dubapps.extra.FILENAME", fileName);
        broadcast.putExtra("com.alrozo.news.dubapps.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.alrozo.news.dubapps.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
