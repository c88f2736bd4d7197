/*
 * Drives the Audio472890 screen under Robolectric through Host, which runs the services the app
 * starts and idles the main looper. setUp opens the screen as the launcher would and waits until
 * its list holds six rows. Tests then act through clicks, options items and context items, where
 * the group selects the action and the id selects the track. They check the shared AudioService,
 * toasts, started intents and local broadcasts. open can be called again to replace the activity
 * while player stays the single instance Host keeps, which is how remembered settings are checked.
 */
package com.alrozo.news.dubapps;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import unnamed.PlaylistStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Audio screen, as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    private Host host;
    private Audio472890 audio;
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        open(new Intent(host.app, Audio472890.class));
    }

    private void open(Intent intent) {
        ActivityController<Audio472890> controller = Robolectric.buildActivity(Audio472890.class, intent).setup();
        audio = controller.get();
        // Host hands back the same AudioService every time, so player survives a reopen.
        player = host.service(AudioService.class);
        // The adapter may be missing or short right after setup, so this waits, for ten seconds at
        // most, until it holds six rows.
        host.runUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 6);
    }

    private RecyclerView list() {
        return (RecyclerView) audio.findViewById(R.id.recycler_view);
    }

    private View row(int position) {
        return Host.row(list(), position);
    }

    private String text(int id) {
        return ((TextView) audio.findViewById(id)).getText().toString();
    }

    /**
     * host.run afterwards delivers any service intents the click started and drains the main
     * looper before the test reads state.
     */
    private void click(int id) {
        audio.findViewById(id).performClick();
        host.run();
    }

    /**
     * The group picks the menu action and the id picks the track, as Host.contextItem builds them;
     * for example, group 4 with track 0 shares the first track.
     */
    private void contextItem(int group, int track) {
        audio.onContextItemSelected(Host.contextItem(group, track));
        host.run();
    }

    @Test
    public void theListShowsTheBundledTracksAndTheFeedsTunes() {
        // Row 0 is the first bundled asset, whose title tag Host registers, and row 3 is the
        // stream whose station info another test reads.
        assertEquals("Morning beat", ((TextView) row(0).findViewById(R.id.track_title)).getText().toString());
        assertEquals("Dub Apps live", ((TextView) row(3).findViewById(R.id.track_title)).getText().toString());
        assertEquals("Rain dance", ((TextView) row(5).findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void thePanelPlaysPausesSkipsAndSeeks() {
        row(0).performClick();
        host.run();
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals("Morning beat", text(R.id.now_playing_text));
        assertEquals(View.VISIBLE, audio.findViewById(R.id.pause_button).getVisibility());

        click(R.id.pause_button);
        assertEquals(AudioService.State.Paused, player.getState());
        // While paused, the position text is hidden and then shown again after 500 ms of looper
        // time; the test checks both states.
        assertEquals(View.INVISIBLE, audio.findViewById(R.id.position_text).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, audio.findViewById(R.id.position_text).getVisibility());

        click(R.id.play_button);
        assertEquals(AudioService.State.Playing, player.getState());
        // ff and rew each move the track index by one, here from 0 to 1 and back.
        click(R.id.ff_button);
        assertEquals(1, player.trackIndex);
        click(R.id.rew_button);
        assertEquals(0, player.trackIndex);

        SeekBar seekBar = (SeekBar) audio.findViewById(R.id.seek_bar);
        // The listener is called as a user drag would call it, with fromUser true and 60000 ms.
        // The label then reads 1:00, one minute and no seconds, well inside Host's 600000 ms track
        // length; the position check uses >= because playback may have moved on.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.run();
        assertTrue(player.getPosition() >= 60000);
        assertEquals("1:00", text(R.id.position_text));
    }

    @Test
    public void theMenuStopsThePlayerAndTellsWhatIsNew() {
        row(0).performClick();
        host.run();
        // Stop is reached as an options item, and the status line then falls back to the stopped
        // string.
        audio.onOptionsItemSelected(new RoboMenuItem(R.id.stop_button));
        host.run();
        assertEquals(AudioService.State.Stopped, player.getState());
        assertEquals(audio.getString(R.string.state_stopped), text(R.id.now_playing_text));
        audio.onOptionsItemSelected(new RoboMenuItem(R.id.menu_what_is_new));
        assertEquals(audio.getString(R.string.menu_widget_explanation), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatAreSetAndRemembered() {
        // The toasts name each new mode. After the menu sets repeat all, the screen is reopened
        // and clicked again, giving shuffle off and repeat off, which follows from the modes set
        // before the reopen.
        click(R.id.shuffle_button);
        assertEquals(audio.getString(R.string.shuffle_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, player.getPlaylistMode());
        click(R.id.repeat_button);
        assertEquals(audio.getString(R.string.repeat_one), ShadowToast.getTextOfLatestToast());
        audio.onOptionsItemSelected(new RoboMenuItem(R.id.menu_repeat_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        open(new Intent(host.app, Audio472890.class));
        click(R.id.shuffle_button);
        assertEquals(audio.getString(R.string.shuffle_off), ShadowToast.getTextOfLatestToast());
        click(R.id.repeat_button);
        assertEquals(audio.getString(R.string.repeat_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleIsKeptWhenTheScreenIsOpenedAgain() {
        click(R.id.shuffle_button);
        // Shuffle is turned on before the first reopen, so every order Host collects comes from a
        // reopened screen. Host retries up to five times while the order comes out sorted.
        List<Integer> order = host.shuffledPlayOrder(() -> open(new Intent(host.app, Audio472890.class)), () -> click(R.id.play_button));
        // The order must contain each of the six tracks exactly once, yet differ from 0 through 5
        // in sequence.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), order.stream().sorted().collect(Collectors.toList()));
        assertNotEquals(Arrays.asList(0, 1, 2, 3, 4, 5), order);
    }

    @Test
    public void aTrackAndTheAppAreShared() {
        // With no track chosen, the menu's share text is share_this_track filled with the app's
        // share text. Group 4 on track 0 then shares that track by its title.
        audio.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
        assertEquals(audio.getString(R.string.share_this_track, audio.getString(R.string.app_share_text)),
                shadowOf(audio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        contextItem(4, 0);
        assertEquals("Listen to this: Morning beat", shadowOf(audio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTrackBecomesTheRingtoneOnceSettingsMayBeWritten() {
        // Storage permission is granted first. Groups 1 and 2 then set track 1 as ringtone and
        // track 2 as alarm, and each ends with one more RINGTONE_SET broadcast counted in results.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<Intent> results = host.listen("com.alrozo.news.dubapps.SetRingtoneService.RINGTONE_SET");
        contextItem(1, 1);
        host.runUntil(() -> !results.isEmpty());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        contextItem(2, 2);
        host.runUntil(() -> results.size() == 2);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aNotificationSoundAsksForTheRightsItNeeds() {
        // Writing settings is refused through app ops, so choosing group 3 on track 0 first shows
        // a dialog. Its positive button opens the manage-write-settings screen for a result.
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE));
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        List<Intent> results = host.listen("com.alrozo.news.dubapps.SetRingtoneService.RINGTONE_SET");
        contextItem(3, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(audio).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

        // The op is allowed before the result comes back. The screen then asks for storage with
        // request code 3, and granting it lets the notification sound be set.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(audio).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(audio).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        audio.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.runUntil(() -> !results.isEmpty());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    private String infoDialogText(int id) {
        // The dialog appears only after looper work, so each read waits until the latest dialog is
        // a showing AlertDialog that contains the view.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsAnAssetsTags() {
        // Group 6 opens track info. For asset track 0, the title, artist, album and year are the
        // tags Host registers, and the station header is gone.
        contextItem(6, 0);
        assertEquals("Morning beat", infoDialogText(R.id.title_text_1));
        assertEquals("Dub Apps", infoDialogText(R.id.artist));
        assertEquals("Dub Apps tunes", infoDialogText(R.id.album));
        assertEquals("2026", infoDialogText(R.id.year));
        assertEquals("A short tune in A.", infoDialogText(R.id.description_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_header).getVisibility());
    }

    @Test
    public void trackInfoShowsAStreamsStation() {
        // Track 3 is a stream: its station text carries a bitrate and a channel count, and its
        // title line ends with the stream's name.
        contextItem(6, 3);
        String station = infoDialogText(R.id.shoutcast_info);
        assertTrue(station, station.contains("32 kbps"));
        assertTrue(station, station.contains("Channels: 1"));
        assertTrue(infoDialogText(R.id.title_text_1).endsWith("Dub Apps live"));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        // Both the expansion broadcast and the SAVED status are awaited, so the row count is read
        // only once both have arrived.
        List<Intent> expanded = host.listen("com.alrozo.news.dubapps.Audio472890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        audio.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        host.runUntil(() -> expanded.size() == 1 && Audio472890_PlaylistManager.readStatus(audio) == PlaylistStatus.SAVED);
        assertEquals(6, list().getAdapter().getItemCount());
    }

    @Test
    public void aLaunchCanAskForATrackToPlay() {
        // The AutoPlayTrack extra, here 2, makes the reopened screen start that track without any
        // click.
        open(new Intent(host.app, Audio472890.class).putExtra("AutoPlayTrack", 2));
        host.runUntil(() -> player.isPlaying());
        assertEquals(2, player.trackIndex);
    }

    private String load(String file, long maxAge, List<Intent> results) {
        // The manager is started directly with the load action, a file name and a maximum age in
        // milliseconds; the broadcast that follows tells whether the file was used.
        host.app.startService(new Intent("com.alrozo.news.dubapps.Audio472890.PlaylistManager.action.LOAD", null, host.app, Audio472890_PlaylistManager.class)
                .putExtra("com.alrozo.news.dubapps.PlaylistManager.extra.FILENAME", file)
                .putExtra("com.alrozo.news.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge));
        int before = results.size();
        host.runUntil(() -> results.size() > before);
        // The greedy pattern strips everything up to the last dot, so an action ending in
        // broadcast.PLAYLIST_LOADED becomes PLAYLIST_LOADED.
        return results.get(results.size() - 1).getAction().replaceAll(".*\\.", "");
    }

    @Test
    public void theManagerLoadsASavedPlaylistOnlyWhileItIsFresh() throws Exception {
        List<Intent> results = host.listen("com.alrozo.news.dubapps.Audio472890.PlaylistManager.broadcast.PLAYLIST_LOADED",
                "com.alrozo.news.dubapps.Audio472890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        // 86400000 ms is one day, so the saved file is young enough: it loads, the status is FRESH
        // and all six entries become current.
        assertEquals("PLAYLIST_LOADED", load("Audio472890_playlist.json", 86400000L, results));
        assertEquals(PlaylistStatus.FRESH, Audio472890_PlaylistManager.readStatus(audio));
        assertEquals(6, Audio472890_PlaylistManager.getCurrentPlaylist().size());
        // After a 5 ms sleep the file is older than the 1 ms limit, so the same file is refused as
        // STALE. A file that does not exist gives NOT_FOUND.
        Thread.sleep(5);
        assertEquals("PLAYLIST_NOT_LOADED", load("Audio472890_playlist.json", 1L, results));
        assertEquals(PlaylistStatus.STALE, Audio472890_PlaylistManager.readStatus(audio));
        assertEquals("PLAYLIST_NOT_LOADED", load("missing.json", 0L, results));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio472890_PlaylistManager.readStatus(audio));
    }
}
