/*
 * Tests the Podcast31472_Episode screen under Robolectric through Host. setUp opens the Podcast
 * screen, waits for its four stub rows, taps row 1, and builds the episode screen from the intent
 * that tap started. Each test therefore begins on the second episode, with the shared AudioService
 * and AudioCacheService that Host keeps. Tests act through buttons and options items, running Host
 * after each one, and check the screen's texts against the player's and the cache's state.
 */
package com.alrozo.news.dubapps;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The episode screen, opened by a tap in the Podcast list. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeTest {
    private static final String EPISODE_2 = "http://127.0.0.1:18765/podcast/ep2.mp3";
    private Host host;
    private Podcast31472 podcast;
    private Podcast31472_Episode episode;
    private AudioService player;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        podcast = host.openPodcast();
        player = host.service(AudioService.class);
        cache = host.service(AudioCacheService.class);
        Host.row((RecyclerView) podcast.findViewById(R.id.recycler_view), 1).performClick();
        // Robolectric records started activities without launching them, so the episode screen is
        // built here from the recorded intent.
        episode = Robolectric.buildActivity(Podcast31472_Episode.class, shadowOf(podcast).getNextStartedActivity()).setup().get();
        host.run();
    }

    private String text(int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        episode.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        episode.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    @Test
    public void theScreenShowsTheEpisodesDetails() {
        assertEquals("Episode 2: The news", text(R.id.titleTextView));
        // Row 1 of four is shown counting from one, as 2 of 4.
        assertEquals("2 of 4", text(R.id.positionTextView));
        assertEquals("The news of the month.", text(R.id.descriptionTextView));
        assertEquals("0:03", text(R.id.durationView));
        assertFalse(text(R.id.updateDateTextView).isEmpty());
    }

    @Test
    public void theEpisodePlaysPausesSeeksRestartsAndStops() {
        // Playing without a download streams the episode's URL. The status line follows each step:
        // Streaming, Paused, then Streaming again.
        click(R.id.playButton);
        host.runUntil(() -> player.isPlaying());
        assertTrue(player.isStreaming());
        assertEquals(EPISODE_2, player.getCurrentItem().uri);
        assertEquals("Streaming", text(R.id.statusView));
        click(R.id.pauseButton);
        assertTrue(player.isPaused());
        assertEquals("Paused", text(R.id.statusView));
        click(R.id.playButton);
        host.runUntil(() -> player.isPlaying());
        assertEquals("Streaming", text(R.id.statusView));

        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekBar);
        // A user seek to 1000 ms moves the player and is also stored as the episode's progress in
        // the cache. The play menu item restarts the episode, putting both back to 0.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        host.run();
        assertEquals(1000, player.getPosition());
        assertEquals(1000, cache.getProgress(EPISODE_2));
        menu(R.id.playMenuItem);
        assertEquals(0, player.getPosition());
        assertEquals(0, cache.getProgress(EPISODE_2));
        menu(R.id.stopMenuItem);
        assertTrue(player.isStopped());
    }

    @Test
    public void aDownloadShowsItsProgressThenItsFile() {
        menu(R.id.downloadMenuItem);
        // While downloading, the status starts with Downloading and the bar is visible. Once the
        // file is cached, the status reads Downloaded and the bar is gone.
        host.runUntil(() -> text(R.id.statusView).startsWith("Downloading "));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.downloadProgressBar).getVisibility());
        host.runUntil(() -> cache.isCached(EPISODE_2));
        assertEquals("Downloaded", text(R.id.statusView));
        assertEquals(View.GONE, episode.findViewById(R.id.downloadProgressBar).getVisibility());
    }

    @Test
    public void aDownloadIsCancelled() {
        menu(R.id.downloadMenuItem);
        // The cancel comes straight after the request; the status line reports it and nothing
        // stays cached.
        menu(R.id.cancelDownloadMenuItem);
        host.runUntil(() -> "Download cancelled".equals(text(R.id.statusView)));
        assertFalse(cache.isCached(EPISODE_2));
    }

    @Test
    public void theDownloadIsDeleted() {
        menu(R.id.downloadMenuItem);
        host.runUntil(() -> cache.isCached(EPISODE_2));
        File file = new File(cache.getFilePath(EPISODE_2));
        // The options menu is rebuilt so the delete item, shown for a cached episode, can be
        // checked.
        episode.invalidateOptionsMenu();
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.deleteCacheMenuItem).isVisible());
        menu(R.id.deleteCacheMenuItem);
        host.runUntil(() -> !file.exists());
        assertEquals("Download deleted", text(R.id.statusView));
        assertEquals(episode.getString(R.string.podcast_detail_cache_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withTheDownloadPreferenceAPlayDownloadsAndTheNextPlaysTheFile() {
        // commit writes the preference synchronously before the screen is built, so the new
        // screen, opened at track index 1, reads DOWNLOAD mode. The first play then only
        // downloads, and once the file is cached the second play plays the local file.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        episode = Robolectric.buildActivity(Podcast31472_Episode.class, new Intent(host.app, Podcast31472_Episode.class).putExtra("TRACK_INDEX", 1)).setup().get();
        host.run();
        click(R.id.playButton);
        assertEquals(episode.getString(R.string.download_track_request_sent), ShadowToast.getTextOfLatestToast());
        host.runUntil(() -> cache.isCached(EPISODE_2));
        assertFalse(player.isPlaying());
        click(R.id.playButton);
        host.runUntil(() -> player.isPlaying());
        assertTrue(player.isPlayingFile());
    }

    @Test
    public void goToPlayingShowsThePlayersEpisodeAndTheScreenFollowsItsTrack() {
        // Group 14 with track 0 on the Podcast list starts playback. goToPlaying then shows the
        // player's episode, Episode 3, and after a skip the screen follows the player to Episode
        // 2.
        podcast.onContextItemSelected(Host.contextItem(14, 0));
        host.runUntil(() -> player.isPlaying());
        menu(R.id.goToPlaying);
        assertEquals("Episode 3: Next steps", text(R.id.titleTextView));
        player.skipNext();
        host.run();
        assertEquals("Episode 2: The news", text(R.id.titleTextView));
    }

    @Test
    public void theEpisodeIsSharedAndTheSettingsOpen() {
        menu(R.id.shareAction);
        String text = shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // Only the opening, the title with artist and album, and the trailing URL are checked; the
        // middle of the text is left open.
        assertTrue(text, text.startsWith("Listen to this: Episode 2: The news (Dub Apps, Dub Apps podcast, "));
        assertTrue(text, text.endsWith(" " + EPISODE_2));
        menu(R.id.settingsAction);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    }
}
