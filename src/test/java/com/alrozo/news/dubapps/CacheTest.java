/*
 * Exercises AudioCacheService through Host against the local stub server. It covers downloads of
 * one 12579-byte episode, answers from the cache, forced replacement, deletion, cancellation, an
 * HTML error, and the saving and merging of state files. setUp creates the service, points it at
 * audio_cache.dat and records its four outcome broadcasts, whose action suffix lastEvent reads.
 * Each test calls the service's methods and then lets Host run services and the looper until the
 * expected state or broadcast shows up.
 */
package com.alrozo.news.dubapps;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioCacheService, through its binder and intents, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String EPISODE = "http://127.0.0.1:18765/podcast/ep1.mp3";
    private static final String BROADCAST = "com.alrozo.news.dubapps.AudioCache.broadcast.";
    private Host host;
    private AudioCacheService cache;
    private List<Intent> events;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        cache = host.service(AudioCacheService.class);
        cache.selectFile("audio_cache.dat");
        host.run();
        events = host.listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "ERROR");
    }

    /**
     * For example, the prefix followed by DOWNLOADED yields DOWNLOADED. This reads the latest
     * event only, so callers wait until one has arrived.
     */
    private String lastEvent() {
        return events.get(events.size() - 1).getAction().substring(BROADCAST.length());
    }

    /**
     * download returns true when the request is accepted, and the file path is read only once
     * isCached holds.
     */
    private File download() {
        assertTrue(cache.download(EPISODE, false));
        host.runUntil(() -> cache.isCached(EPISODE));
        return new File(cache.getFilePath(EPISODE));
    }

    @Test
    public void aDownloadFillsTheCacheWithProgressAndStartsTheAutoplay() {
        PendingIntent autoplay = PendingIntent.getActivity(host.app, 1, new Intent(host.app, MainActivity.class), 0);
        // With autoplay requested and the PendingIntent given, the test expects MainActivity to
        // start once the file is cached. The progress notification's maximum matches the episode's
        // 12579 bytes.
        assertTrue(cache.startDownload(EPISODE, false, true, autoplay));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        host.runUntil(() -> {
            Notification progress = shadowOf(notifications).getNotification(R.id.notification_audio_cache);
            return progress != null && progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 12579;
        });
        host.runUntil(() -> cache.isCached(EPISODE));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getState(EPISODE));
        assertEquals("DOWNLOADED", lastEvent());
        assertEquals(12579, new File(cache.getFilePath(EPISODE)).length());
        assertEquals(MainActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCachedFileIsAnsweredFromTheCache() throws Exception {
        File file = download();
        // Asking again for a cached file answers at once with ALREADY_IN_CACHE, carries the file's
        // path, and leaves the service out of the foreground.
        assertTrue(cache.download(EPISODE, false));
        host.run();
        assertEquals("ALREADY_IN_CACHE", lastEvent());
        assertEquals(file.getPath(), events.get(events.size() - 1).getStringExtra("com.alrozo.news.dubapps.extra.TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A forced download replaces the cached file.
        Files.write(file.toPath(), new byte[]{1});
        int answered = events.size();
        // true as the second argument forces the download even though the one-byte file counts as
        // cached; the size returning to 12579 shows the file was replaced.
        assertTrue(cache.startDownload(EPISODE, true, false, null));
        host.runUntil(() -> events.size() > answered);
        assertEquals("DOWNLOADED", lastEvent());
        assertEquals(12579, new File(cache.getFilePath(EPISODE)).length());
    }

    @Test
    public void deletingRemovesTheFile() {
        File file = download();
        assertTrue(cache.deleteFile(EPISODE));
        host.runUntil(() -> !events.isEmpty() && "DELETED".equals(lastEvent()));
        assertFalse(file.exists());
        assertFalse(cache.isCached(EPISODE));
    }

    @Test
    public void aCancelledDownloadLeavesNoFile() {
        assertTrue(cache.download(EPISODE, false));
        // The cancel follows the request before Host has run anything. The item ends as CANCELLED
        // and no file is left behind.
        cache.cancelDownload(EPISODE);
        host.runUntil(() -> cache.getState(EPISODE) == CacheItem.Status.CANCELLED);
        assertFalse(cache.isCached(EPISODE));
        assertFalse(new File(cache.getFilePath(EPISODE)).exists());
    }

    @Test
    public void anHtmlAnswerEndsInAnError() {
        // The stub answers this URL with an HTML page. The ERROR broadcast names the requested URL
        // and mentions the content type in its message.
        String page = "http://127.0.0.1:18765/error.html";
        assertTrue(cache.download(page, false));
        host.runUntil(() -> cache.getState(page) == CacheItem.Status.ERROR);
        host.runUntil(() -> !events.isEmpty());
        Intent error = events.get(events.size() - 1);
        assertEquals("ERROR", lastEvent());
        assertEquals(page, error.getStringExtra("com.alrozo.news.dubapps.extra.FILE"));
        assertTrue(error.getStringExtra("com.alrozo.news.dubapps.extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(cache.isCached(page));
    }

    @Test
    public void theCacheStateSurvivesARestartOfTheService() throws Exception {
        List<Intent> saved = host.listen(BROADCAST + "SAVED");
        cache.setProgressAndState(EPISODE, 1234, CacheItem.Status.PAUSED);
        // saveCacheIfChanged only starts the saver service, so the test takes that intent and runs
        // AudioCacheSaver's work itself.
        AudioCacheService.saveCacheIfChanged(host.app, cache);
        // The saver writes the file; a change made before its answer arrives goes in the next save.
        Intent save = shadowOf(host.app).getNextStartedService();
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        Thread.sleep(5);
        // This second change comes after the first save was handled, so the next save has to write
        // it, which produces the second SAVED broadcast.
        cache.setProgressAndState(EPISODE, 2345, CacheItem.Status.STOPPED);
        host.run();
        AudioCacheService.saveCacheIfChanged(host.app, cache);
        host.runUntil(() -> saved.size() == 2);
        // Clearing the registration, as Host does before each test, leaves the restarted service
        // only the saved file to read 2345 and STOPPED from.
        AudioCacheService.registerCache("audio_cache.dat", null);

        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.selectFile("audio_cache.dat");
        host.runUntil(() -> restarted.getProgress(EPISODE) == 2345);
        assertEquals(CacheItem.Status.STOPPED, restarted.getState(EPISODE));
    }

    @Test
    public void aSecondStateFileMergesInAndIsDeleted() throws Exception {
        String other = "http://127.0.0.1:18765/podcast/ep2.mp3";
        // A map with one entry, progress 77 for the second episode, is written under the Podcast
        // screen's state file name. loadAndMerge must bring that entry in and delete the file.
        AudioCacheMap podcast = new AudioCacheMap(null);
        podcast.setProgress(other, 77);
        AudioCacheSaver.write(host.app, "Podcast31472_cache.dat", podcast);
        cache.loadAndMerge("Podcast31472_cache.dat");
        host.runUntil(() -> cache.getProgress(other) == 77 && !host.app.getFileStreamPath("Podcast31472_cache.dat").exists());
    }
}
