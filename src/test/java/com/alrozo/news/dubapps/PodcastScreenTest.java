package com.alrozo.news.dubapps;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import unnamed.PlaylistStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Podcast screen, as the launcher opens it, with the stub server's feed. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreenTest {
    /**
     * The stub server's URL for episode 3, the item at row 0.
     */
    private static final String EPISODE_3 = "http://127.0.0.1:18765/podcast/ep3.mp3";
    private Host host;
    private Podcast31472 podcast;
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        podcast = host.openPodcast();
        player = host.service(AudioService.class);
        cache = host.service(AudioCacheService.class);
    }

    private RecyclerView list() {
        return (RecyclerView) podcast.findViewById(R.id.recycler_view);
    }

    private View row(int position) {
        return Host.row(list(), position);
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /**
     * Selects a context-menu item with the given group code for the given row, then runs the host
     * so the screen and services act on it.
     */
    private void contextItem(int group, int track) {
        podcast.onContextItemSelected(Host.contextItem(group, track));
        host.run();
    }

    /**
     * Clicks the view with that id on the screen and lets the host process what the click started.
     */
    private void click(int id) {
        podcast.findViewById(id).performClick();
        host.run();
    }

    @Test
    public void theFeedsEpisodesAreListedAndSaved() {
        assertEquals("Episode 3: Next steps", rowText(0, R.id.track_title));
        assertEquals("Episode 1: Welcome", rowText(2, R.id.track_title));
        assertEquals("Dub Apps live", rowText(3, R.id.track_title));
        // The playlist file is written after the list shows, so the test waits for SAVED before
        // checking that the file exists.
        host.runUntil(() -> Podcast31472_PlaylistManager.getStatus(podcast) == PlaylistStatus.SAVED);
        assertTrue(host.app.getFileStreamPath("Podcast31472_playlist.json").exists());
    }

    @Test
    public void refreshExpandsTheFeedAgain() {
        // Listening starts before refresh so the PLAYLIST_EXPANDED broadcast cannot be missed.
        List<Intent> expanded = host.listen("com.alrozo.news.dubapps.Podcast31472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        podcast.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        host.runUntil(() -> expanded.size() == 1);
        // After one expansion there are still 4 items, so refresh replaces the list and does not
        // append to it.
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void shuffleIsKeptWhenTheFeedIsRefreshed() {
        List<Intent> expanded = host.listen("com.alrozo.news.dubapps.Podcast31472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        click(R.id.shuffle_button);
        // The first runnable refreshes the feed and the second starts playback;
        // Host.shuffledPlayOrder returns the resulting play order.
        List<Integer> order = host.shuffledPlayOrder(() -> {
            // The count is taken inside the runnable so that each call waits for its own new
            // broadcast, not one from earlier.
            int before = expanded.size();
            podcast.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
            host.runUntil(() -> expanded.size() > before);
        }, () -> click(R.id.play_button));
        // Sorted to 0..3, the order holds each of the four items exactly once.
        assertEquals(Arrays.asList(0, 1, 2, 3), order.stream().sorted().collect(Collectors.toList()));
        // Not equal to 0..3, so shuffle survived the refresh.
        assertNotEquals(Arrays.asList(0, 1, 2, 3), order);
    }

    @Test
    public void aTapOpensTheEpisode() {
        row(1).performClick();
        Intent episode = shadowOf(podcast).getNextStartedActivity();
        assertEquals(Podcast31472_Episode.class.getName(), episode.getComponent().getClassName());
        // The episode activity gets the tapped row's position, 1, as TRACK_INDEX.
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void aDownloadShowsInItsRowAndCanBeDeleted() {
        contextItem(12, 0);
        // Group 12 on row 0 is followed by waiting until EPISODE_3 is cached, and the row status
        // then reads Downloaded.
        host.runUntil(() -> cache.isCached(EPISODE_3));
        assertEquals("Downloaded", rowText(0, R.id.track_status));
        File file = new File(cache.getFilePath(EPISODE_3));
        assertTrue(file.exists());
        contextItem(19, 0);
        // Both conditions are needed: the file gone from disk and the cache no longer listing the
        // URL.
        host.runUntil(() -> !file.exists() && !cache.isCached(EPISODE_3));
        assertEquals(podcast.getString(R.string.podcast_detail_cache_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndPlayPlaysTheFileWhenItIsThere() {
        contextItem(11, 0);
        host.runUntil(() -> player.isPlaying());
        assertTrue(cache.isCached(EPISODE_3));
        // The file plays from the cache, while the current item still reports the remote URL.
        assertTrue(player.isPlayingFile());
        assertEquals(EPISODE_3, player.getCurrentItem().uri);
    }

    @Test
    public void aCancelledDownloadIsNotKept() {
        // Row 1 is episode 2. Group 12 and then group 13 leave it in the CANCELLED state and not
        // cached.
        contextItem(12, 1);
        contextItem(13, 1);
        host.runUntil(() -> cache.getState("http://127.0.0.1:18765/podcast/ep2.mp3") == CacheItem.Status.CANCELLED);
        assertFalse(cache.isCached("http://127.0.0.1:18765/podcast/ep2.mp3"));
    }

    @Test
    public void anEpisodeStreamsPausesRewindsAndStops() {
        contextItem(14, 0);
        host.runUntil(() -> player.isPlaying());
        assertTrue(player.isStreaming());
        assertEquals("Playing", rowText(0, R.id.track_status));
        contextItem(16, 0);
        // No wait is needed here, because contextItem already ran the host.
        assertTrue(player.isPaused());
        // Seeks to 5000 ms first, so that position 0 after group 18 shows a real jump back.
        player.seekTo(5000);
        contextItem(18, 0);
        host.run();
        assertEquals(0, player.getPosition());
        contextItem(17, 0);
        assertTrue(player.isStopped());
    }

    @Test
    public void thePlayerButtonsDriveThePlayer() {
        click(R.id.play_button);
        host.runUntil(() -> player.isPlaying());
        assertEquals(0, player.trackIndex);
        click(R.id.pause_button);
        assertTrue(player.isPaused());
        // Shuffle sets SHUFFLE and reset returns to SEQUENTIAL.
        click(R.id.shuffle_button);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player.getPlaylistMode());
        click(R.id.reset_button);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, player.getPlaylistMode());
        // Each repeat click steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF. The menu item
        // then sets ALL_TRACKS directly.
        click(R.id.repeat_button);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        click(R.id.repeat_button);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        click(R.id.repeat_button);
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
        podcast.onOptionsItemSelected(new RoboMenuItem(R.id.menu_repeat_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        click(R.id.stop_button);
        assertTrue(player.isStopped());
    }

    @Test
    public void anEpisodeIsShared() {
        contextItem(4, 0);
        String text = shadowOf(podcast).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // Only the start and the trailing " " plus the episode URL are checked; the text between
        // them is not.
        assertTrue(text, text.startsWith("Listen to this: Episode 3: Next steps (Dub Apps podcast, Dub Apps, "));
        assertTrue(text, text.endsWith(" " + EPISODE_3));
    }

    private String infoDialogText(int id) {
        // Waits for a showing AlertDialog and then reads a TextView from it. Later calls find the
        // same dialog again.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsAnEpisodesTags() {
        contextItem(6, 0);
        assertEquals("Dub Apps", infoDialogText(R.id.artist));
        assertEquals("2026", infoDialogText(R.id.year));
    }

    @Test
    public void trackInfoShowsAStreamsFormat() {
        // Row 3 is the live stream. Its info dialog shows the stream format, and title_text_1
        // holds the stream's title twice, separated by a blank line.
        contextItem(6, 3);
        String format = infoDialogText(R.id.shoutcast_info);
        assertTrue(format, format.contains("MPEG 2 layer 3"));
        assertTrue(format, format.contains("22050 Hz"));
        assertEquals("Dub Apps live\n\nDub Apps live", infoDialogText(R.id.title_text_1));
    }

    @Test
    public void nowPlayingOpensThePlayingEpisode() {
        podcast.onOptionsItemSelected(new RoboMenuItem(R.id.goToPlaying));
        // With nothing playing yet, the menu item only shows the invalid-track toast and starts no
        // activity.
        assertEquals(podcast.getString(R.string.error_invalid_track_num), ShadowToast.getTextOfLatestToast());
        contextItem(14, 2);
        host.runUntil(() -> player.isPlaying());
        podcast.onOptionsItemSelected(new RoboMenuItem(R.id.goToPlaying));
        // After row 2 starts playing, the menu opens the episode with TRACK_INDEX 2.
        assertEquals(2, shadowOf(podcast).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void settingsOpenThePreferences() {
        podcast.onOptionsItemSelected(new RoboMenuItem(R.id.settingsAction));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(podcast).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePreferencesKeepTheDefaultPlayMode() {
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        android.support.v7.preference.PreferenceFragmentCompat fragment = (android.support.v7.preference.PreferenceFragmentCompat)
                preferences.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The summary follows the chosen value: "Stream" before the change and "Download, then
        // play" after setting DOWNLOAD, and getPlayerMode reads DOWNLOAD back.
        android.support.v7.preference.ListPreference mode = (android.support.v7.preference.ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", mode.getSummary().toString());
        mode.setValue("DOWNLOAD");
        assertEquals("Download, then play", mode.getSummary().toString());
        assertEquals(unnamed.PlayerMode.DOWNLOAD, PodcastPreferences.getPlayerMode(host.app));
    }

    /**
     * Asks the playlist manager to load the saved file if it is no older than maxAge ms. It waits
     * for one more result broadcast than before and returns that broadcast's action.
     */
    private String load(long maxAge, List<Intent> results) {
        host.app.startService(new Intent(Podcast31472_PlaylistManager.ACTION_LOAD, null, host.app, Podcast31472_PlaylistManager.class)
                .putExtra(Podcast31472_PlaylistManager.EXTRA_FILENAME, "Podcast31472_playlist.json")
                .putExtra(Podcast31472_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge));
        // The count is taken before the host runs, so the wait only ends on the result of this
        // load.
        int before = results.size();
        host.runUntil(() -> results.size() > before);
        return results.get(results.size() - 1).getAction();
    }

    @Test
    public void theManagerLoadsTheSavedFeedOnlyWhileItIsFresh() throws Exception {
        // Waits for SAVED so that the file the loads read already exists.
        host.runUntil(() -> Podcast31472_PlaylistManager.getStatus(podcast) == PlaylistStatus.SAVED);
        List<Intent> results = host.listen(Podcast31472_PlaylistManager.BROADCAST_PLAYLIST_LOADED, Podcast31472_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        // 86400000 ms is one day, so the file written moments ago is fresh and loads with its 4
        // items.
        assertEquals(Podcast31472_PlaylistManager.BROADCAST_PLAYLIST_LOADED, load(86400000L, results));
        assertEquals(4, Podcast31472_PlaylistManager.getCurrentPlaylist().size());
        assertEquals("Episode 3: Next steps", Podcast31472_PlaylistManager.getCurrentPlaylist().getItem(0).title);
        // After a 5 ms sleep the file is older than the 1 ms limit. The load is refused and the
        // status becomes STALE.
        Thread.sleep(5);
        assertEquals(Podcast31472_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, load(1L, results));
        assertEquals(PlaylistStatus.STALE, Podcast31472_PlaylistManager.getStatus(podcast));
    }
}
