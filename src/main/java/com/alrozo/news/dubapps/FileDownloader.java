/*
 * Runs HTTP downloads asked for by start intents on a single worker thread, so they run one at a
 * time in the order they arrive, and reports each step as a local broadcast whose action is the
 * prefix, "FileDownloader.broadcast." and the result name. onStartCommand only records a cancel or
 * queues the work. download does the checks, writes the body into a ".part" file and renames it.
 * The concurrent cancelled set, keyed by source URL, is how the main thread reaches a download
 * that is queued or running.
 */
package com.alrozo.news.dubapps;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;


/**
 * Downloads files over HTTP, one at a time, each to the path its request names. A CANCEL is acted
 * on at once, whether the download is waiting or running. Every broadcast carries the request's
 * extras (FROM_URI, TO_PATH, AUTOPLAY, AUTOPLAY_INTENT, AUDIO_CACHE_FILENAME...): DOWNLOADING when
 * a download starts, PROGRESS with PROGRESS_BYTES and TOTAL_BYTES, then DOWNLOADED, CANCELLED or
 * ERROR with ERROR_MESSAGE.
 */
public class FileDownloader extends Service {
    private static final String PREFIX = "com.alrozo.news.dubapps.";
    /**
     * PROGRESS broadcasts come at least this far apart, except the one for the last byte of a body
     * whose length is known.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * One thread, so a second request waits until the first has ended, and two requests for the
     * same URL are both queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Keyed by URL alone, so a cancel is used up by whichever download of that URL checks the set
     * first.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent is skipped.
        if (intent != null) {
            String url = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
                // Only marks the URL. The worker sees the mark before the download starts or
                // between reads.
                cancelled.add(url);
            } else {
                // Clears an older cancel for this URL that found nothing to stop, so it cannot
                // stop this new request.
                cancelled.remove(url);
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        download(intent);
                    }
                });
            }
        }
        // The system does not recreate the service after killing it, so queued requests are not
        // delivered again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Interrupts the running download and drops the queued ones; those get no broadcast.
        worker.shutdownNow();
        super.onDestroy();
    }

    private void send(String result, Intent request) {
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the given intent, so receivers can tell requests apart by FROM_URI
        // or TO_PATH.
        intent.putExtras(request);
        broadcaster.sendBroadcast(intent);
    }

    private void download(Intent request) {
        String url = request.getStringExtra(PREFIX + "extra.FROM_URI");
        File target = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
        // A cancel that arrived while the request waited in the queue.
        if (cancelled.remove(url)) {
            send("CANCELLED", request);
            return;
        }
        // File.length is 0 for a missing file. So without OVERWRITE only a missing or empty target
        // is fetched, and a non-empty one is reported DOWNLOADED at once, with no connection made.
        if (!request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false) && target.length() > 0) {
            send("DOWNLOADED", request);
            return;
        }
        send("DOWNLOADING", request);
        // The body goes into the ".part" file and is renamed to the target only after it has all
        // been read, so a failed or cancelled download never leaves partial bytes under the target
        // name.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status but 200 ends in ERROR, with a message such as "HTTP 404".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before ";" is compared, lowercased: "Audio/MPEG; charset=x"
            // becomes "audio/mpeg". The refused list must therefore hold lowercase types.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // -1 when the server sends no length. TOTAL_BYTES is then -1, done never equals it,
            // and only the time rule sends PROGRESS.
            long total = connection.getContentLength();
            long done = 0;
            long lastReport = 0;
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked before each write, so a cancel takes effect after at most one more
                    // buffer. The stream is closed before the ".part" file is deleted.
                    if (cancelled.remove(url)) {
                        out.close();
                        part.delete();
                        send("CANCELLED", request);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first buffer always reports. If later buffers
                    // arrive 100 and 300 ms after it, the first of these is skipped and the second
                    // reports.
                    if (now - lastReport >= PROGRESS_INTERVAL_MILLIS || done == total) {
                        lastReport = now;
                        // A new intent carries the counts, so the request itself stays unchanged
                        // for the DOWNLOADED or ERROR broadcast that follows.
                        Intent progress = new Intent().putExtras(request);
                        progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                        progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                        send("PROGRESS", progress);
                    }
                }
            }
            if (!part.renameTo(target)) {
                throw new IOException("Cannot write " + target);
            }
            send("DOWNLOADED", request);
        } catch (IOException e) {
            // Deletes the partial file. The exception's message, for example "HTTP 404" or
            // "Unacceptable content type ...", goes out as ERROR_MESSAGE.
            part.delete();
            Intent error = new Intent().putExtras(request);
            error.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage());
            send("ERROR", error);
        } finally {
            if (connection != null) {
                // Runs on every path, the cancel return included.
                connection.disconnect();
            }
        }
    }
}
