/*
 * Copies a local file or bundled asset into the shared ringtone, alarm or notification folder,
 * registers it in the media store and makes it the system default for that kind of sound.
 * onHandleIntent maps the requested kind both to a RingtoneManager type and to a public directory.
 * On Android 10 and later it writes through the store; on older releases it writes the folder
 * directly and then registers the path. The outcome is always sent on the local broadcast bus, and
 * copy does the byte transfer for both storage paths.
 */
package com.alrozo.news.dubapps;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;


/**
 * Makes a track the phone's ringtone (type 1), alarm (2) or notification sound (4): copies it into
 * the media store, in the shared folder for that kind of sound, and sets it as the default.
 * Reports RINGTONE_SET or ERROR on the local bus.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes the three extra keys and both result actions, so callers must build their names the
     * same way.
     */
    private static final String PREFIX = "com.alrozo.news.dubapps.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing extra, or any value other than 2 or 4, means a ringtone: for example 3 gives
        // TYPE_RINGTONE and DIRECTORY_RINGTONES.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 1);
        // The screens number an alarm 2 and a notification sound 4; RingtoneManager the other way round.
        int ringtoneType = type == 2 ? RingtoneManager.TYPE_ALARM : type == 4 ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_RINGTONE;
        String directory = type == 2 ? Environment.DIRECTORY_ALARMS : type == 4 ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // Stays ERROR unless every step below succeeds.
        String result = "ERROR";
        try {
            // Only local files and bundled assets can be copied, so streams, remote items and a
            // missing item take the ERROR path.
            if (item == null || item.type.isStream() || item.isRemote()) {
                throw new IOException("Not a file");
            }
            String name = new File(item.uri).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // An empty title falls back to the file name.
            values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
            Uri uri;
            // Asset paths are relative to the assets root, so a non-empty folder is prefixed, as
            // in "sounds/bell.mp3".
            try (InputStream in = item.isAsset() ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                    : new FileInputStream(item.uri)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The media store makes the file; the app writes it through the store.
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // A null uri from insert makes copy throw, which leads to ERROR.
                    copy(in, uri == null ? null : getContentResolver().openOutputStream(uri));
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // The result of mkdirs is ignored; if the folder can't be made, the
                    // FileOutputStream below throws.
                    dir.mkdirs();
                    File target = new File(dir, name);
                    // FileOutputStream truncates an existing file of the same name and replaces
                    // its contents.
                    copy(in, new FileOutputStream(target));
                    values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                }
            }
            if (uri == null) {
                throw new IOException("Not added to the media store");
            }
            // This runs only after the audio bytes are in place, so the default never points at an
            // empty entry.
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Closes the output stream, but leaves the input stream for the caller to close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        if (out == null) {
            throw new IOException("Nowhere to write");
        }
        try (OutputStream target = out) {
            byte[] buffer = new byte[16384];
            // Stops when read returns -1 at end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                target.write(buffer, 0, n);
            }
        }
    }
}
