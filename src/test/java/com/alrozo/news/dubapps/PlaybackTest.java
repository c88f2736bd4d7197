/*
 * Robolectric tests for two media services. SoundboardService is driven by start intents and
 * AudioService is called directly. The tests check the state broadcasts, the track index and the
 * MediaPlayer that the service creates. Every test gets a fresh Host that records STATE_CHANGED
 * broadcasts, and a shadow create listener keeps the newest player. After each intent or call, the
 * test runs the host before asserting, so the service's queued work has finished.
 */
package com.alrozo.news.dubapps;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The players: SoundboardService driven by its intents, AudioService by a bound client. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    /**
     * Recorded STATE_CHANGED broadcasts in arrival order; state() reads only the newest one.
     */
    private List<Intent> states;
    /**
     * Set by the create listener in setUp, so it is the player most recently created by any
     * service, and it stays null until a service creates one.
     */
    private MediaPlayer player;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        states = host.listen("com.alrozo.news.dubapps.broadcast.STATE_CHANGED");
        // Registered before any service starts, otherwise the first player would be created unseen
        // and player would stay null.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
    }

    private String state() {
        // Reads the newest broadcast's STATE extra; with no broadcast yet, get(-1) throws
        // IndexOutOfBoundsException.
        return states.get(states.size() - 1).getStringExtra("com.alrozo.news.dubapps.extra.STATE");
    }

    /**
     * Builds a two-track asset playlist on a fresh SoundboardService: index 0 is "Morning beat"
     * and index 1 is "Bass walk".
     */
    private SoundboardService soundboard() {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.name = "Audio472890/soundboard";
        builder.tracks.add(new AudioItem("track_1.mp3", "Morning beat", null, AudioItem.Type.ASSET));
        builder.tracks.add(new AudioItem("track_2.mp3", "Bass walk", null, AudioItem.Type.ASSET));
        SoundboardService soundboard = host.service(SoundboardService.class);
        soundboard.setPlaylist(builder.build());
        return soundboard;
    }

    private void send(String action) {
        // The action name is appended to the soundboard action prefix, so "PLAY" becomes
        // "com.alrozo.news.dubapps.soundboard.action.PLAY".
        host.app.startService(new Intent("com.alrozo.news.dubapps.soundboard.action." + action, null, host.app, SoundboardService.class));
        // Runs the host so the started service handles the intent before the caller reads its
        // state.
        host.run();
    }

    @Test
    public void theSoundboardPlaysPausesSkipsRewindsAndStops() {
        SoundboardService soundboard = soundboard();
        send("PLAY");
        assertEquals("Playing", state());
        assertEquals(0, soundboard.trackIndex);
        assertTrue(player.isPlaying());
        send("PAUSE");
        assertEquals("Paused", state());
        // SKIP from the paused state both moves to index 1 and resumes, as the next two asserts
        // show.
        send("SKIP");
        assertEquals("Playing", state());
        assertEquals(1, soundboard.trackIndex);
        // From index 1, REWIND goes back to index 0.
        send("REWIND");
        assertEquals(0, soundboard.trackIndex);
        send("STOP");
        assertEquals("Stopped", state());
    }

    @Test
    public void playWhilePlayingStartsTheSoundOver() {
        SoundboardService soundboard = soundboard();
        send("PLAY");
        // Advances the main looper clock by two seconds, so the playing sound's position reaches
        // at least 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(soundboard.getPosition() >= 2000);
        // A second PLAY restarts at position 0 instead of toggling the player off, and the state
        // stays Playing.
        send("PLAY");
        assertEquals(0, soundboard.getPosition());
        assertEquals("Playing", state());
    }

    @Test
    public void theSoundboardPausesWhenTheOutputBecomesNoisy() {
        soundboard();
        send("PLAY");
        // The system's noisy-output broadcast is delivered to the app, and the host run lets the
        // service react to it.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.run();
        assertEquals("Paused", state());
    }

    @Test
    public void theSoundboardPausesWhileAnotherAppHasTheAudioFocus() {
        SoundboardService soundboard = soundboard();
        send("PLAY");
        assertEquals(AudioService.FocusState.Focused, soundboard.focusState);
        // The focus callbacks are called directly. A transient loss pauses, and the following gain
        // resumes.
        soundboard.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        host.run();
        assertEquals("Paused", state());
        soundboard.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.run();
        assertEquals("Playing", state());
        // After a permanent loss, a later gain does not resume, so the state stays Paused.
        soundboard.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        soundboard.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.run();
        assertEquals("Paused", state());
    }

    @Test
    public void aPlaylistFromResourcesPlaysAndMovesOnByItsRepeatMode() {
        AudioService service = host.service(AudioService.class);
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.name = "Audio472890/playlist";
        // The playlist is built from four resource arrays. Its second item is "Bass walk", as the
        // asserts after the start show.
        Playlist playlist = builder.fromResources(host.app, R.array.audio_472890_file_metadata, R.array.audio_472890_image_metadata,
                R.array.assets_description_text, R.array.audio_track_format).build();
        service.setPlaylist(playlist);
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.alrozo.news.dubapps.extra.TRACK_INDEX", 1));
        host.run();
        assertEquals("Playing", state());
        assertEquals("Bass walk", service.getCurrentItem().title);
        assertTrue(player.isPlaying());

        // Completion is called directly with the captured player. Under the repeat mode at this
        // point, it advances from index 1 to 2.
        service.onCompletion(player);
        host.run();
        assertEquals(2, service.trackIndex);
        // With ONE_TRACK, completion replays the same track, so the index stays 2.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        service.onCompletion(player);
        host.run();
        assertEquals(2, service.trackIndex);

        // Moves to the last item so the next completion tests the wrap: ALL_TRACKS goes back to
        // index 0.
        playlist.setCurrentIndex(playlist.size() - 1);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        service.onCompletion(player);
        host.run();
        assertEquals(0, service.trackIndex);
        // Back on the last item, with OFF set, completion ends playback and broadcasts Stopped.
        playlist.setCurrentIndex(playlist.size() - 1);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        service.onCompletion(player);
        host.run();
        assertEquals("Stopped", state());
    }
}
