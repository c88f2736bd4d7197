/*
 * Shows one podcast episode from the shared playlist and lets the user play, pause, seek, stream,
 * download, cancel a download or remove a cached copy. onStart binds to AudioService and
 * AudioCacheService and registers three local broadcast receivers, and onStop saves the cache,
 * unbinds and unregisters them, so the service references are only usable between those two
 * callbacks and every caller checks them for null. showTrack fills the views for trackIndex, while
 * setupSeekBar, the receivers and the menu updaters keep position, cache status and menu
 * visibility in step with what the services broadcast. Playback commands go to AudioService as
 * started action intents; cache commands go through the bound cache service, or through a start
 * intent when it is not bound.
 */
package com.alrozo.news.dubapps;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import unnamed.Analytics;
import unnamed.AdManager;
import unnamed.Blinker;
import unnamed.DateHelper;
import unnamed.ParentActivities;
import unnamed.PlayerMode;
import unnamed.RequestCodes;
import unnamed.ServiceBinder;
import unnamed.StorageHelper;
import unnamed.TextFormatter;
import unnamed.ThemeUtils;

/**
 * The activity's own state is mainly trackIndex plus a playlist taken from
 * Podcast31472_PlaylistManager or adopted from AudioService. Only trackIndex goes into the
 * saved-state bundle, so after recreation the playlist must be fetched again before the index can
 * be shown.
 */
public class Podcast31472_Episode extends AndromoActivity {

    /** Enables/disables cache download features */
    private static boolean downloadsEnabled = true;

    /** Navigation helper for all Andromo activities */
    private static AndromoActivity.ParentReachability navHelper = new AndromoActivity.ParentReachability();

    /** ID of this view in the app's navigation structure */
    int parentIndex = -1;

    /** The current podcast playlist */
    private Playlist playlist;

    /** Index of the current track */
    private int trackIndex = -1;

    /** Should the share menu be shown? */
    private boolean showShareMenu = true;

    /** Current preferred player type */
    private PlayerMode playerType = PlayerMode.STREAM;

    /** Service for playing audio streams and files */
    private AudioService audioService;

    /** Handler for delayed UI updates */
    private final Handler handler = new Handler();

    /** Audio cache/download manager service */
    private AudioCacheService audioCacheService;

    /** Accent color from the theme */
    private int accentColor = 0xDFFFFFFF;

    //region UI elements

    /** Play button */
    private ImageButton playButton;

    /** Pause button */
    private ImageButton pauseButton;

    /** View containing the play or pause button */
    private View playPauseView;

    /** SeekBar indicating playback progress */
    private SeekBar seekBar;

    /** TextView showing current time location of playback */
    private TextView currentTimeView;

    /** TextView showing total duration of the track */
    private TextView durationView;

    /** TextView showing audio streaming/playback status */
    private TextView statusView;

    //endregion

    //region Menu items

    /**
     * Menu item for "Go to Playing Track"
     */
    private MenuItem goToPlayingMenuItem;

    /**
     * Menu item for "Download"
     */
    private MenuItem downloadMenuItem;

    /**
     * Menu item for "Cancel Download"
     */
    private MenuItem cancelMenuItem;

    /**
     * Menu item for "Remove from Cache"
     */
    private MenuItem deleteMenuItem;

    //endregion

    //region State

    /** Defines the visibility state of the blinking position text */
    private boolean blinkVisible;

    //endregion

    //region Service binding

    /** Is this activity bound to the audio service? */
    private boolean audioServiceBound;

    /** Is this activity in the process of binding to the audio service? */
    private boolean audioServiceBinding;

    /** Does this activity have a bound audio type cache service? */
    private boolean cacheServiceBound;

    /** Has an attempt been made to bind to the audio cache service? */
    private boolean cacheServiceBinding;

    //endregion

    //region Broadcast receivers

    /** Broadcast receiver for AudioService updates */
    private AudioServiceReceiver audioServiceReceiver;

    /** Broadcast receiver for audio cache service updates */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /** Broadcast receiver for file downloader service updates */
    private FileDownloaderReceiver fileDownloaderReceiver;

    /** Local broadcast manager instance */
    private LocalBroadcastManager broadcastManager;

    //endregion

    //region Listeners

    /** Listener for pause button click events */
    private PauseClickListener pauseListener = new PauseClickListener();

    /** Listener for play button click events */
    private PlayClickListener playListener = new PlayClickListener();

    //endregion

    //region Popup menu choices

    /** The normal toolbar color if custom colors are used */
    private int toolbarColor;

    /** Constant for ID of "Play (Download Autoplay)" popup menu item */
    private static final int PLAY_DOWNLOAD_MENU_ID = 11;

    /** Constant for ID of "Download" popup menu item */
    private static final int DOWNLOAD_TRACK_MENU_ID = 12;

    /** Constant for ID of "Cancel Download" popup menu item */
    private static final int CANCEL_DOWNLOAD_MENU_ID = 13;

    /** Constant for ID of "Play Stream" popup menu item */
    private static final int PLAY_STREAM_MENU_ID = 14;

    /** Constant for ID of "Play" popup menu item, using the preferred player type */
    private static final int PLAY_TRACK_MENU_ID = 15;

    /** Constant for ID of "Pause" popup menu item */
    private static final int PAUSE_TRACK_MENU_ID = 16;

    /** Constant for ID of "Stop" popup menu item */
    private static final int STOP_TRACK_MENU_ID = 17;

    /** Constant for ID of "Restart" popup menu item */
    private static final int RESTART_TRACK_MENU_ID = 18;

    /** Constant for ID of "Delete from cache" popup menu item */
    private static final int DELETE_DOWNLOAD_MENU_ID = 19;

    //endregion

    //region State restoration

    /**
     * Restore the activity state from the specified bundle
     * @param savedState The state to restore
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        // Nothing extra is read here; trackIndex is read back from the same bundle in onCreate
        // under the "Track" key.
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Save the activity state in the specified bundle
     * @param outState Bundle in which to save the activity state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved value is -1 when no track has been shown yet. onStart treats -1 as "no
        // restored track" and then falls back to the TRACK_INDEX intent extra.
        outState.putInt("Track", trackIndex);
    }

    //endregion

    //region Create and options menu

    /**
     * Called when the activity is starting.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets the content view and toolbar, so the findViewById lookups below
        // depend on this call running first.
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers and before
        // onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.podcast_track_label);

        // The toolbar stub is swapped for the player controls layout. Passing -1 as the inflated
        // id leaves the inflated root with the id from its own layout. If inflation gives no view,
        // the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.toolbar_stub);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.view_audio_player_menu);
            viewStub.setInflatedId(-1);
            View stubInflated = viewStub.inflate();
            if (stubInflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up only if it is still unset. The play button, the pause button
        // and the container around them all get a context menu, so a long press opens the playback
        // menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.playButton);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pauseButton);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }
        if (playPauseView == null) {
            playPauseView = findViewById(R.id.playPauseView);
        }
        if (playPauseView != null) {
            registerForContextMenu(playPauseView);
        }

        // parentIndex is found once and then kept. It is later passed to
        // ParentActivities.getParentTitle to name the analytics category in showTrack.
        if (parentIndex == -1) {
            // Find the position of the podcast activity in the parent activity arrays
            int[] parentArrays = {R.array.unique_parents};
            int foundIndex = -1;
            // The labeled break leaves both loops on the first match, so foundIndex holds the
            // first matching position and stays -1 when nothing matches.
            search:
            for (int arrayId : parentArrays) {
                String[] parents = getResources().getStringArray(arrayId);
                // Each array entry is prefixed with the package name and a dot before it is
                // compared. For example, with the application package com.alrozo.news.dubapps, an
                // entry "Podcast31472" matches at its index.
                String packagePrefix = getPackageName() + ".";
                for (int index = 0; index < parents.length; index++) {
                    if ("com.alrozo.news.dubapps.Podcast31472".equals(packagePrefix + parents[index])) {
                        foundIndex = index;
                        break search;
                    }
                }
            }
            parentIndex = foundIndex;
        }

        // This restores the track index from the bundle. showTrack runs only if a playlist is
        // already present; otherwise onStart shows the restored index once it has fetched the
        // playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                // Update UI
                showTrack(trackIndex);
            }
        }

        // This path runs only when a playlist exists and no index was restored. The index then
        // comes from the TRACK_INDEX extra, and -1 is used when the extra is missing.
        if ((playlist != null) && (trackIndex == -1)) {
            // If parameters passed into the Activity, use them
            Intent intent = getIntent();
            if (intent != null) {
                // This local variable hides the field. showTrack assigns the field only when
                // playlist.getItem returns an item for the index.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast31472_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        // Initialize the ad banner
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.adLayout));

        // Set control stream so hardware volume controls adjust the correct stream for playing streams
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 makes applyAccentColor resolve the accent from the theme's colorAccent.
        // onToolbarSwatchReady may later call it again with a real colour.
        applyAccentColor(-1);
    }

    /**
     * Called when the Options Menu is about to be displayed
     * @param menu The Options Menu to create
     * @return Did the method succeed?
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The four items are kept in fields so that onPrepareOptionsMenu, updateDownloadMenuItems
        // and updateGoToPlayingMenuItem can toggle them later. They are null until the menu is
        // created, which is why every user checks them.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.episode_options, menu);

        goToPlayingMenuItem = menu.findItem(R.id.goToPlaying);
        downloadMenuItem = menu.findItem(R.id.downloadMenuItem);
        cancelMenuItem = menu.findItem(R.id.cancelDownloadMenuItem);
        deleteMenuItem = menu.findItem(R.id.deleteCacheMenuItem);

        // When sharing is enabled, the share action is forced into the toolbar with the share
        // icon. When it is disabled, the item is removed from the menu entirely.
        if (showShareMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.shareAction);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share);
                }
            }
        } else {
            menu.removeItem(R.id.shareAction);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Show or hide the options menu items to match the current playback and cache state
     * @param menu The Options Menu about to be displayed
     * @return Should the menu be displayed?
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to Playing Track" appears only when the service holds this same playlist, that
        // playlist has a current index, and that index differs from the shown track. For example,
        // if the service is on index 4 and index 2 is shown, the item is visible; if index 4 is
        // shown, it is hidden.
        if (goToPlayingMenuItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                goToPlayingMenuItem.setVisible(samePlaylist && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex));
            } else {
                goToPlayingMenuItem.setVisible(false);
            }
        }

        // A track counts as streaming here when it is remote and has no cached copy. Download is
        // offered only if canDownload also allows it. Cancel is offered while isDownloading
        // reports QUEUED or DOWNLOADING. Delete is offered only when a cached copy exists.
        if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
            String trackStreamUri = getTrackUri();
            AudioItem playlistItem = playlist.getItem(trackIndex);
            boolean streaming = (playlistItem != null) && playlistItem.isRemote() && !audioCacheService.isCached(trackStreamUri);

            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(streaming && canDownload(trackStreamUri));
            }
            if (cancelMenuItem != null) {
                cancelMenuItem.setVisible(streaming && isDownloading(trackStreamUri));
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(audioCacheService.isCached(getTrackUri()));
            }
        } else {
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(false);
            }
            if (cancelMenuItem != null) {
                cancelMenuItem.setVisible(false);
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    //endregion

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    //region Options menu handler

    /**
     * Called whenever an Option menu item is selected
     * @param menuItem The selected Option menu item
     * @return Was the menu event processed successfully?
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Menu actions act on the displayed track through getTrackUri, or on the service's current
        // item in the restart case. Every case this switch handles returns true; other ids go to
        // the base class.
        switch (menuItem.getItemId()) {
            case R.id.settingsAction: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);

                return true;
            }
            case R.id.shareAction: {
                // When a playlist exists, the shared text becomes shareLinkText even if the item
                // lookup fails, in which case shareLinkText keeps its initial value. Without a
                // playlist, the activity title is shared instead.
                String shareLinkText = "";

                String title = getTitle().toString();
                String trackTitle = title;

                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        String titleText = playlistItem.title;
                        String trackArtist = playlistItem.artist;
                        String trackAlbum = playlistItem.album;
                        String trackPublishedDate = playlistItem.pubDate;

                        boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                        boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                        boolean hasDate = (trackPublishedDate != null) && (trackPublishedDate.length() > 0);

                        // Artist, album and date are joined inside parentheses after the title,
                        // and date parts appear only when DateHelper.parse succeeds. For example,
                        // title "Ep1", artist "Host" and album "Series" give "Ep1 (Host, Series,
                        // <date>)". With only a date, the result is "Ep1 (<date>)". If the date
                        // does not parse and nothing else is present, the result is "Ep1 ()".
                        if (hasArtist || hasAlbum || hasDate) {
                            titleText += " (";
                            if (hasArtist) {
                                titleText += trackArtist;
                                if (hasAlbum) {
                                    titleText += ", " + trackAlbum;
                                }
                                if (hasDate) {
                                    Date publishedDate = DateHelper.parse(trackPublishedDate);
                                    if (publishedDate != null) {
                                        titleText += ", " + DateUtils.formatDateTime(this, publishedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            else {
                                if (hasAlbum) {
                                    titleText += trackAlbum;
                                    if (hasDate) {
                                        Date publishedDate = DateHelper.parse(trackPublishedDate);
                                        if (publishedDate != null) {
                                            titleText += ", " + DateUtils.formatDateTime(this, publishedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }
                            }
                            // The date alone, when there is no artist or album before it
                            if (hasDate && !hasArtist && !hasAlbum) {
                                Date publishedDate = DateHelper.parse(trackPublishedDate);
                                if (publishedDate != null) {
                                    titleText += DateUtils.formatDateTime(this, publishedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            titleText += ")";
                        }

                        // The final text is the composed title, one space, then the item's uri.
                        // That text becomes trackTitle, which is inserted into the
                        // default_share_text format string.
                        String customShareText = titleText + " ";
                        shareLinkText = customShareText + playlistItem.uri;
                    }
                    trackTitle = shareLinkText;
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.default_share_text, trackTitle));

                startActivity(shareIntent);
                return true;
            }
            // This jumps the view to the playlist's current index. A toast explains the failure
            // when there is no current index or no playlist.
            case R.id.goToPlaying: {
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                        return true;
                    } else {
                        Toast.makeText(this, R.string.error_invalid_track_num, Toast.LENGTH_LONG).show();
                        return true;
                    }
                } else {
                    Toast.makeText(this, R.string.error_call_failed, Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            // Restart works only when the service holds this playlist. The saved cache progress of
            // the service's current item is reset to 0 so that a later restoreSeekPosition does
            // not jump back. The seek bar is reset only when the shown track is the active one.
            case R.id.playMenuItem:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            audioCacheService.setProgress(playlistItem.uri, 0);
                        }
                    }

                    if ((getSeekBar() != null) && isTrackActive()) {
                        seekBar.setProgress(0);
                        setPositionText("0:00");
                    }
                }
                return true;
            // Stop is sent as a STOP action intent to AudioService instead of a direct call, and
            // only when the service holds this playlist.
            case R.id.stopMenuItem:
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.alrozo.news.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            // When the cache service is bound, the file is deleted directly. Otherwise a DELETE
            // intent starts the service with the track uri. Either way, completion is reported by
            // the DELETED broadcast that AudioCacheServiceReceiver handles.
            case R.id.deleteCacheMenuItem: {
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getTrackUri());
                } else {
                    String trackStreamUri = getTrackUri();
                    Intent downloadIntent = new Intent("com.alrozo.news.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.alrozo.news.dubapps.extra.FROM_URI", trackStreamUri);
                    startService(downloadIntent);
                }
                return true;
            }
            // A download without autoplay is requested directly when bound. Otherwise a DOWNLOAD
            // intent with AUTOPLAY false starts or wakes the cache service.
            case R.id.downloadMenuItem: {
                if (audioCacheService != null) {
                    audioCacheService.download(getTrackUri(), false);

                    return true;
                }

                // Either restart the service (Android has killed/stopped it), or send an intent to a service that does not exist and create it
                String trackStreamUri = getTrackUri();
                Intent downloadIntent = new Intent("com.alrozo.news.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.alrozo.news.dubapps.extra.FROM_URI", trackStreamUri);
                downloadIntent.putExtra("com.alrozo.news.dubapps.extra.AUTOPLAY", false);
                startService(downloadIntent);

                return true;
            }
            // Cancel has no fallback intent, so nothing happens while the cache service is
            // unbound.
            case R.id.cancelDownloadMenuItem: {
                if (audioCacheService != null) {
                    String trackStreamUri = getTrackUri();
                    audioCacheService.cancelDownload(trackStreamUri);
                }
                return true;
            }

        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Context menu item selected
     * @param menuItem Menu item belonging to the context menu that was selected
     * @return Did the event get processed successfully
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // These ids are the constants that onCreateContextMenu adds through addMenuItem. They
        // mirror the options-menu actions for the displayed track.
        switch (menuItem.getItemId()) {
            case DELETE_DOWNLOAD_MENU_ID: {
                if (audioCacheService != null) {
                    String trackStreamUri = getTrackUri();
                    audioCacheService.deleteFile(trackStreamUri);
                } else {
                    String trackStreamUri = getTrackUri();
                    Intent downloadIntent = new Intent("com.alrozo.news.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.alrozo.news.dubapps.extra.FROM_URI", trackStreamUri);
                    startService(downloadIntent);
                }
                return true;
            }
            // As in the options menu, cancel works only through a bound cache service.
            case CANCEL_DOWNLOAD_MENU_ID: {
                if (audioCacheService != null) {
                    String trackStreamUri = getTrackUri();
                    audioCacheService.cancelDownload(trackStreamUri);
                }
                return true;
            }
            case DOWNLOAD_TRACK_MENU_ID: {
                if (audioCacheService != null) {
                    audioCacheService.download(getTrackUri(), false);
                    return true;
                } else {
                    String trackStreamUri = getTrackUri();
                    Intent downloadIntent = new Intent("com.alrozo.news.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.alrozo.news.dubapps.extra.FROM_URI", trackStreamUri);
                    downloadIntent.putExtra("com.alrozo.news.dubapps.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }
            // "Play (Download Autoplay)" builds a PendingIntent for this playlist and track from
            // Podcast31472.createPlayIntent, using a fresh request code from RequestCodes.next.
            // That intent is handed to the download, either through startDownload when bound or as
            // the AUTOPLAY_INTENT extra with AUTOPLAY true.
            case PLAY_DOWNLOAD_MENU_ID:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        String trackTitle = playlistItem.title;
                        int notificationId = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast31472.createPlayIntent(this, playlist, trackIndex, trackTitle, notificationId);
                        if (audioCacheService != null) {
                            String trackStreamUri = getTrackUri();
                            audioCacheService.startDownload(trackStreamUri, false, true, autoplayIntent);
                        } else {
                            String trackStreamUri = getTrackUri();
                            Intent downloadIntent = new Intent("com.alrozo.news.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.alrozo.news.dubapps.extra.FROM_URI", trackStreamUri);
                            downloadIntent.putExtra("com.alrozo.news.dubapps.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.alrozo.news.dubapps.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }

                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast Episode", "Play", "Podcast31472");
                    }
                }
                return true;
            // This is the same restart sequence as the options-menu play item: seek to 0, clear
            // the saved progress, then reset the seek bar if this track is active.
            case RESTART_TRACK_MENU_ID:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        if (playlistItem != null) {
                            audioCacheService.setProgress(playlistItem.uri, 0);
                        }
                    }

                    if ((getSeekBar() != null) && isTrackActive()) {
                        seekBar.setProgress(0);
                        setPositionText("0:00");
                    }
                }
                return true;
            // Play uses the player mode read from PodcastPreferences in onStart. The stream item
            // below forces STREAM, so a remote, uncached file is streamed instead of being
            // downloaded first.
            case PLAY_TRACK_MENU_ID:
                play(playerType);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast31472");
                return true;
            case PLAY_STREAM_MENU_ID:
                play(PlayerMode.STREAM);
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast Episode", "Play", "Podcast31472");
                return true;
            // Pause is sent only when the service is on this playlist and on the shown track.
            case PAUSE_TRACK_MENU_ID:
                if (isTrackActive()) {
                    pause();
                }
                return true;
            case STOP_TRACK_MENU_ID:
            {
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.alrozo.news.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }
        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The header is always set, but items are added only when both the cache service is bound
        // and a playlist is present. Otherwise the menu contains nothing but its title.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.playback_header_label);

        if ((audioCacheService != null) && (playlist != null)) {
            AudioItem playlistItem = playlist.getItem(trackIndex);
            // The first branch covers a remote track with no cached copy, which can be downloaded,
            // streamed or controlled. The else branch covers local, asset or already cached
            // tracks, which only get play, pause and stop.
            if ((playlistItem != null) && playlistItem.isRemote() && !audioCacheService.isCached(getTrackUri())) {
                // Download, play (autoplay), remove from cache
                if (downloadsEnabled && canDownload(getTrackUri())) {
                    addMenuItem(menu, PLAY_DOWNLOAD_MENU_ID, R.string.menu_play_download_track);
                    addMenuItem(menu, DOWNLOAD_TRACK_MENU_ID, R.string.download_track);
                }

                if (isDownloading(getTrackUri())) {
                    addMenuItem(menu, CANCEL_DOWNLOAD_MENU_ID, R.string.cancel_download_track);
                }

                // Play Stream is offered unless the cache state is STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED. A null state, for example, still offers it.
                String trackUri = getTrackUri();
                CacheItem.Status cacheState = audioCacheService == null ? null : audioCacheService.getState(trackUri);
                boolean isQueued = (cacheState != CacheItem.Status.STREAMING) && (cacheState != CacheItem.Status.DOWNLOADING) && (cacheState != CacheItem.Status.DOWNLOADED) && (cacheState != CacheItem.Status.PLAYING) && (cacheState != CacheItem.Status.PAUSED);
                if (isQueued) {
                    addMenuItem(menu, PLAY_STREAM_MENU_ID, R.string.stream_track);
                }

                // Play, pause, stop
                if (isTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, PAUSE_TRACK_MENU_ID, R.string.pause_track);
                }

                if (isTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, STOP_TRACK_MENU_ID, R.string.stop_track);
                }
            } else {
                // With no audio service, isTrackActive is false, so the negated check
                // short-circuits before isPlaying is called and Play is always added.
                if (audioService == null) {
                    // Play, pause, stop
                    if (!isTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, PLAY_TRACK_MENU_ID, R.string.play_track);
                    }
                } else {
                    // Play, pause, stop
                    if (!isTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, PLAY_TRACK_MENU_ID, R.string.play_track);
                    }

                    if (isTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, PAUSE_TRACK_MENU_ID, R.string.pause_track);
                    }

                    if (isTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, STOP_TRACK_MENU_ID, R.string.stop_track);
                    }
                }
            }
            // Play from start is offered whenever the seek bar is past 0, whether that position
            // comes from live playback or from saved cache progress.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItem(menu, RESTART_TRACK_MENU_ID, R.string.play_track_from_start);
            }
            // Delete is added only when a cached copy of the shown track exists.
            if (audioCacheService.isCached(getTrackUri())) {
                addMenuItem(menu, DELETE_DOWNLOAD_MENU_ID, R.string.delete_cache_track);
            }
        }
    }

    /**
     * Create the specified context menu item and add it to the menu
     *
     * @param menu ContextMenu to receive the creating menu item
     * @param menuId ID of the new menu item
     * @param titleResId Label text for the new menu item
     */
    private static void addMenuItem(ContextMenu menu, int menuId, int titleResId) {
        // The findItem check stops the same id from being added twice, so the branches above can
        // overlap safely.
        MenuItem listMenuItem = menu.findItem(menuId);
        if (listMenuItem == null) {
            menu.add(0, menuId, 0, titleResId);
        }
    }

    /**
     * Initialize the ad banner once the ad delay has passed.
     */
    @Override
    public void onDelayedAdLoad() {
        // The banner is loaded again after the base class's ad delay, in the same layout used in
        // onCreate.
        super.onDelayedAdLoad();

        // Initialize the ad banner
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.adLayout));
    }

    /**
     * The Activity detects and responds to a user tapping the Back button
     */
    @Override
    public void onBackPressed() {
        // finish is called before the base handling, so the activity closes even if the base class
        // would otherwise navigate.
        finish();
        super.onBackPressed();
    }

    //endregion

    //region Start and stop

    /**
     * Called when the activity is started and becomes visible to the user.
     */
    @Override
    protected void onStart() {
        // The playlist comes from the playlist manager if it is not set yet. A restored trackIndex
        // takes priority over the intent extra, and with neither, nothing is shown until the audio
        // service connects and may supply its own playlist.
        super.onStart();

        // Current track should already be set, but try getting it from the playlist manager if it is not
        if (playlist == null) {
            playlist = Podcast31472_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (trackIndex != -1) {
                // Restore from bundled state
                showTrack(trackIndex);
            } else {
                // If parameters passed into the Activity, use them
                Intent intent = getIntent();
                if (intent != null) {
                    int localTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (localTrackIndex != -1) {
                        showTrack(localTrackIndex);
                    }
                }
            }
        }

        // Retrieve the preferred player type
        playerType = PodcastPreferences.getPlayerMode(this);

        // Both flags are checked so that a start while a bind is still pending does not enqueue a
        // second bind. onStop clears them, so each start after a stop binds again. The value 2 for
        // PLAYER_TYPE is the same player type this class sends and checks everywhere.
        if (!audioServiceBound && !audioServiceBinding) {
            // Do not enqueue a second attempt to connect
            audioServiceBinding = true;

            Intent intent = new Intent("com.alrozo.news.dubapps.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.alrozo.news.dubapps.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started before it is bound, so it keeps running as a started
        // service after this activity unbinds.
        if (!cacheServiceBound && !cacheServiceBinding) {
            // Do not enqueue a second attempt to connect
            cacheServiceBinding = true;

            // Make sure service is running
            Intent servicesIntent = new Intent("com.alrozo.news.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            this.startService(servicesIntent);

            // Bind to service.
            bindService(servicesIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && (audioCacheService != null)) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast31472_cache.dat");
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and clears the field, so each start or stop cycle pairs one registration with one
        // removal.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alrozo.news.dubapps.broadcast.STATE_CHANGED");
            filter.addAction("com.alrozo.news.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.alrozo.news.dubapps.broadcast.POSITION_CHANGED");
            filter.addAction("com.alrozo.news.dubapps.broadcast.TRACK_CHANGED");
            filter.addAction("com.alrozo.news.dubapps.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alrozo.news.dubapps.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.alrozo.news.dubapps.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.alrozo.news.dubapps.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.alrozo.news.dubapps.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alrozo.news.dubapps.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.alrozo.news.dubapps.AudioCache.broadcast.LOADED");
            filter.addAction("com.alrozo.news.dubapps.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.alrozo.news.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.alrozo.news.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.alrozo.news.dubapps.AudioCache.broadcast.DELETED");
            filter.addAction("com.alrozo.news.dubapps.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.alrozo.news.dubapps.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // The services are usually not connected yet at this point, so this mainly looks up the
        // seek bar. The audio service connection calls setupSeekBar again once audioService is
        // set.
        setupSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Called when the Activity is no longer visible to the user
     */
    @Override
    protected void onStop() {
        // The cache is saved while audioCacheService is still set. The unbinding below clears that
        // reference, so this step has to come first.
        super.onStop();

        AudioCacheService.saveCacheIfChanged(this, audioCacheService);

        // The binding flag counts too, so a bind that never completed is still released. Clearing
        // both flags lets the next onStart bind again.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }

        // Unregistering here stops broadcasts from touching views while the activity is stopped.
        // Clearing the fields re-arms the registration checks in onStart.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Both views are looked up again lazily. With seekBar null, a pending progressUpdater run
        // stops re-posting itself.
        statusView = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Show the track passed in with a new intent
     * @param intent The new intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent replaces the stored intent so that a later onStart sees the new extras. The
        // playlist is replaced only when the manager has one, and the view moves only when a
        // TRACK_INDEX extra is present.
        if (intent != null) {
            setIntent(intent);

            Playlist currentPlaylist = Podcast31472_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                showTrack(newTrackIndex);
            }
        }
    }

    //endregion

    /** Service connection interface used to bind to the audio playback and streaming service */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // The binder only holds a reference to the service. If get returns null, the method
        // returns without marking the service bound, and audioServiceBinding stays true until
        // onStop.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder localBinder) {
            // This is called when the connection with the service has been established
            // Get the service object by casting the binder interface
            ServiceBinder binder = (ServiceBinder)localBinder;

            // Assign the audio service interface so this Activity can call methods directly
            // on the service
            audioService = (AudioService)binder.serviceRef.get();
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;

            // Update the UI if the service is already playing/paused
            setupSeekBar();

            // When the service has no playlist or an empty one, it takes this one. When it holds
            // the same playlist, this activity switches to the service's instance so both share
            // one current index. When it holds a different playlist, that playlist is replaced
            // only if it is not preparing, playing or paused, so other active playback is not
            // interrupted.
            if (playlist != null) {
                Playlist serviceCurrentPlaylist = audioService.getPlaylist();
                if ((serviceCurrentPlaylist == null) || (serviceCurrentPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSameAs(serviceCurrentPlaylist)) {
                        // It's the same playlist, use what is already open
                        playlist = serviceCurrentPlaylist;
                    } else {
                        // The playlist passed in was not the one playing; open the passed-in one instead, if
                        // the service is not actively playing, paused or preparing to play
                        if (((serviceCurrentPlaylist.state != AudioService.State.Preparing) && (serviceCurrentPlaylist.state != AudioService.State.Playing)) && (serviceCurrentPlaylist.state != AudioService.State.Paused)) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // The menu is invalidated so onPrepareOptionsMenu can re-evaluate Go to Playing
                // now that the service and playlist are known.
                supportInvalidateOptionsMenu();

                // If the service is paused on the shown track, and its current item matches this
                // playlist's current item, the position text starts blinking to mark the pause.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.State.Paused)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.matches(audioService.getCurrentItem())) {
                            // This track is paused
                            startBlinking();
                        }
                    }
                }
            } else {
                // With no playlist of its own, the activity adopts the service's non-empty
                // playlist only when the player type is 2 and the playlist's recorded activity
                // class name equals this class or contains its activityName. It then shows the
                // playlist's current index.
                Playlist serviceCurrentPlaylist = audioService.getPlaylist();
                if ((serviceCurrentPlaylist != null) && (serviceCurrentPlaylist.size() > 0)) {
                    // If this is the Activity associated with the AudioService playlist, use it
                    if (audioService.getPlayerType() == 2) {
                        String activityClassName = Podcast31472_Episode.this.getClass().getName();
                        if (activityClassName.equals(serviceCurrentPlaylist.activityClassName) || (activityClassName.contains(serviceCurrentPlaylist.activityName))) {
                            playlist = serviceCurrentPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * This connection handles the cache service. It sets cacheServiceBound even when the reference
     * comes back null, and the null check below then skips all cache work.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder localBinder) {
            // This is called when the connection with the service has been established
            // Get the service object by casting the binder interface
            ServiceBinder binder = (ServiceBinder)localBinder;

            // Assign the audio cache service interface so this Activity can call methods directly
            // on the service
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // The cache file is selected first, and then the podcast-specific cache file is
                // merged into it. The DOWNLOADED, LOADED and other cache broadcasts depend on that
                // loaded data.
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast31472_cache.dat");

                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(trackIndex);
                    if (playlistItem != null) {
                        updateCacheStatus(playlistItem.uri);

                        // The saved position is restored only when the service is not playing this
                        // same track. When it is, setupSeekBar already shows the live position,
                        // and the saved value would overwrite it.
                        if ((audioService == null) || (!playlist.isSameAs(audioService.getPlaylist()) || (audioService.trackIndex != trackIndex))) {
                            restoreSeekPosition(playlistItem.uri);
                        }
                    }

                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * STOPPED and READY clear the status text. Every other state shows the label that
     * CacheItem.Status provides for it.
     */
    private void showCacheStatus(CacheItem.Status cacheState) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.statusView);
        }

        if (statusView != null) {
            if ((cacheState == CacheItem.Status.STOPPED) || (cacheState == CacheItem.Status.READY)) {
                statusView.setText("");
            } else {
                statusView.setText(cacheState.getLabel(this));
            }
        }
    }

    /**
     * Start the audio service with the specified intent and bind to it if not bound yet
     * @param intent Intent for the audio service
     */
    private void startPlayback(Intent intent) {
        // The service is always started first so it keeps running apart from any binding. If it is
        // not bound yet, the seek bar is set up later by onServiceConnected; otherwise it is set
        // up now.
        startService(intent);
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        setupSeekBar();
    }

    /**
     * Playback runs only for a valid index. The service first gets this playlist with a forced
     * restart, so the PLAY intent below plays this track even if the service was on something
     * else.
     */
    private void play(PlayerMode preferredPlayerType) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setForceRestart(true);
            }

            AudioItem playlistItem = playlist.getItem(trackIndex);
            if (playlistItem != null) {
                // Local files and assets play directly from the seek bar's current position. That
                // position is also stored as cache progress.
                if (playlistItem.isLocalFile() || playlistItem.isAsset()) {
                    Intent intent = new Intent("com.alrozo.news.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.alrozo.news.dubapps.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.alrozo.news.dubapps.extra.PLAYER_TYPE", 2);

                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.alrozo.news.dubapps.extra.SEEK_TO", seekPosition);

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlistItem.uri, seekPosition);
                    }

                    showCacheStatus(CacheItem.Status.PLAYING);

                    startPlayback(intent);
                } else if (!playlistItem.type.isStream() && playlistItem.isRemote()) {
                    if (audioCacheService == null) {
                        Toast.makeText(this, R.string.error_cache_service_unavailable, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (audioCacheService.isCached(playlistItem.uri)) {
                        Intent intent = new Intent("com.alrozo.news.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.alrozo.news.dubapps.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.alrozo.news.dubapps.extra.PLAYER_TYPE", 2);

                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.alrozo.news.dubapps.extra.SEEK_TO", seekPosition);

                        audioCacheService.setProgress(playlistItem.uri, seekPosition);

                        // The status reads STREAMING only when the service is already streaming
                        // this same uri; otherwise the cached file is reported as PLAYING.
                        if ((audioService != null) && (isCurrentTrack(audioService.getCurrentItem().uri)) && audioService.isStreaming()) {
                            showCacheStatus(CacheItem.Status.STREAMING);
                        } else {
                            showCacheStatus(CacheItem.Status.PLAYING);
                        }

                        startPlayback(intent);
                    } else if (preferredPlayerType == PlayerMode.STREAM) {
                        Intent intent = new Intent("com.alrozo.news.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.alrozo.news.dubapps.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.alrozo.news.dubapps.extra.PLAYER_TYPE", 2);

                        int seekPosition = getSeekPosition();
                        intent.putExtra("com.alrozo.news.dubapps.extra.SEEK_TO", seekPosition);

                        audioCacheService.setProgress(playlistItem.uri, seekPosition);

                        // This is the mirror of the cached case: STREAMING is shown unless the
                        // service is already playing a file for this uri.
                        if ((audioService != null) && (isCurrentTrack(audioService.getCurrentItem().uri)) && audioService.isPlayingFile()) {
                            showCacheStatus(CacheItem.Status.PLAYING);
                        } else {
                            showCacheStatus(CacheItem.Status.STREAMING);
                        }

                        startPlayback(intent);

                    } else {
                        // When canDownload refuses, for example because the track is already
                        // queued or downloading, nothing happens and no message is shown.
                        if (canDownload(playlistItem.uri)) {
                            String fromUri = playlistItem.uri;
                            if ((fromUri != null) && (fromUri.length() > 0)) {
                                if (StorageHelper.isStorageAvailable()) {
                                    // The current seek bar position is saved before the download
                                    // is requested, so the autoplay that follows can resume from
                                    // it.
                                    audioCacheService.setProgress(playlistItem.uri, getSeekPosition());
                                    // True means the download was queued, or the file is
                                    // cached already.
                                    boolean queued = audioCacheService.download(fromUri, true);
                                    // The toast appears only when download returns true, which its
                                    // own comment describes as queued or already cached.
                                    if (queued) {
                                        Toast.makeText(this, R.string.download_track_request_sent, Toast.LENGTH_LONG).show();
                                    }
                                    return;
                                }

                                Toast.makeText(this, R.string.error_storage_unavailable, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The cache entry is marked PAUSED before the PAUSE intent goes out, so status lookups through
     * getCacheStatus show PAUSED at once. Nothing happens unless the service is on this playlist
     * and this track.
     */
    private void pause() {
        boolean active = (audioService != null) && (playlist != null) && ((playlist.isSameAs(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex)));
        if (active) {
            if (audioCacheService != null) {
                audioCacheService.setState(getTrackUri(), CacheItem.Status.PAUSED);
            }
            Intent intent = new Intent("com.alrozo.news.dubapps.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Returns the seek bar progress, or 0 when the seek bar cannot be found. play uses this value
     * as the SEEK_TO extra.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }

        return 0;
    }

    /**
     * Returns the displayed item's uri, which is the key that every cache call and every broadcast
     * filter in this class matches on.
     */
    private String getTrackUri() {
        String trackStreamUri = "";

        if (playlist != null) {
            AudioItem playlistItem = playlist.getItem(trackIndex);
            if (playlistItem != null) {
                trackStreamUri = playlistItem.uri;
            }
        }

        return trackStreamUri;
    }

    /** Blinker for the current position text */
    private Blinker statusBlinker = new Blinker(new Runnable() {
        // Each run flips the visibility of the position text. Because blinkVisible starts false,
        // the first run hides the text and the next run shows it again.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Runnable to update the show position UI elements */
    private Runnable progressUpdater = new Runnable() {
        // The position is refreshed only when the service is on this playlist and track. The
        // runnable re-posts itself every 1000 ms while the service is playing; a paused service
        // gets one update and no re-post.
        @Override
        public void run() {
            if ((seekBar != null) && (audioService != null)) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    // Update SeekBar progress
                    boolean active = (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
                    if (active) {
                        int position = audioService.getPosition();
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setPositionText(TextFormatter.formatTime(position));
                        } else {
                            seekBar.setProgress(0);
                            setPositionText("0:00");
                        }
                    }

                    // Reenqueue the update
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Falls back to defaultCacheState when the cache service is unbound or reports NONE. For
     * example, an unbound service with default PLAYING returns PLAYING.
     */
    private CacheItem.Status getCacheStatus(String fileName, CacheItem.Status defaultCacheState) {
        CacheItem.Status cacheState = (audioCacheService != null) ? audioCacheService.getState(fileName) : CacheItem.Status.NONE;
        if (cacheState == CacheItem.Status.NONE) {
            cacheState = defaultCacheState;
        }

        return cacheState;
    }

    /**
     * Both text setters look up their view lazily and do nothing if the layout lacks it.
     */
    private void setDurationText(String duration) {
        if (durationView == null) {
            durationView = (TextView)findViewById(R.id.durationView);
        }
        if (durationView != null) {
            durationView.setText(duration);
        }
    }

    private void setPositionText(String currentPosition) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.currentTimeView);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentPosition);
        }
    }

    /**
     * Unlike setupSeekBar, this keeps a seek bar it already found. After onStop clears the field,
     * the next call finds it again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekBar);
        }

        return seekBar;
    }

    /** Set up the seek bar for the current track and playback state */
    private void setupSeekBar() {
        // The seek bar is always looked up again here. With a prepared service on this track, the
        // maximum and position come from the service and the 1000 ms updater starts if playing.
        // Otherwise the position comes from the cache service's saved progress, or 0.
        seekBar = (SeekBar)findViewById(R.id.seekBar);
        if ((seekBar != null) && (audioService != null)) {
            boolean active = (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
            if (audioService.isPrepared() && active) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setPositionText(TextFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setPositionText("0:00");
                }

                int duration = audioService.getDuration();
                setDurationText(duration > 0 ? TextFormatter.formatTime(duration) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem playlistItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
                if ((audioCacheService != null) && (playlistItem != null)) {
                    int position = audioCacheService.getProgress(playlistItem.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setPositionText(TextFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setPositionText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // A user drag seeks the service only when it is on this track, but the new position is
            // always stored as cache progress. A later play then starts there through
            // getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        boolean active = (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.trackIndex == trackIndex);
                        if (active) {
                            audioService.seekTo(progress);
                        }

                        setPositionText(TextFormatter.formatTime(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getTrackUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Nothing to do
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Nothing to do
                }
            });

            // Pause is shown only when the service is playing and on this track; otherwise Play is
            // shown.
            updatePlayPauseButtons(audioService.isPlaying() && active ? true : false);
        }
    }

    /** Restart the blinking */
    private void startBlinking() {
        // Starts the blinker for the paused-track position text. The blinker's runnable flips
        // blinkVisible on each tick.
        if (statusBlinker != null) {
            statusBlinker.start();
        }
    }

    /**
     * Stop the blinking and make the current position view visible
     */
    private void stopBlinking() {
        // After stopping, the position text is made visible, because the blinker may have left it
        // hidden mid-cycle.
        if ((statusBlinker != null) && (currentTimeView != null)) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //region Private methods

    /**
     * Is the player using this playlist?
     * @return Returns whether the audio service is active and playing the same playlist as this Activity
     */
    private boolean isPlaylistActive() {
        // This checks only that the service holds the same playlist. Restart and stop use it, so
        // they act even when another track of the playlist is playing.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Is the player playing the current track?
     * @return Returns whether the audio service is active and on the same playlist and track as this Activity
     */
    private boolean isTrackActive() {
        // This also requires the service's track index to equal the displayed one. Pause and the
        // context menu's play and pause state use it.
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (audioService.trackIndex == trackIndex);
    }

    /**
     * Show or hide the download menu items to match the current cache state
     */
    private void updateDownloadMenuItems() {
        // Only items whose visibility actually changes are touched, and the menu is invalidated
        // once at the end if anything changed. Here cancel requires the DOWNLOADING state alone,
        // while onPrepareOptionsMenu also counts QUEUED.
        boolean modified = false;

        if ((audioCacheService != null) && (playlist != null)) {
            String trackStreamUri = getTrackUri();

            boolean streaming = false;
            AudioItem playlistItem = playlist.getItem(trackIndex);
            // "Streaming" means a remote item with no cached copy. Download and cancel need it;
            // delete needs a cached copy.
            if ((playlistItem != null) && (playlistItem.isRemote() && !audioCacheService.isCached(trackStreamUri))) {
                streaming = true;
            }

            if (downloadMenuItem != null) {
                boolean visible = streaming && canDownload(trackStreamUri);
                if (downloadMenuItem.isVisible() != visible) {
                    downloadMenuItem.setVisible(visible);
                    modified = true;
                }
            }
            if (cancelMenuItem != null) {
                boolean visible = streaming && ((audioCacheService != null) && (audioCacheService.getState(trackStreamUri) == CacheItem.Status.DOWNLOADING));
                if (cancelMenuItem.isVisible() != visible) {
                    cancelMenuItem.setVisible(visible);
                    modified = true;
                }
            }
            if (deleteMenuItem != null) {
                boolean visible = audioCacheService.isCached(getTrackUri());
                if (deleteMenuItem.isVisible() != visible) {
                    deleteMenuItem.setVisible(visible);
                    modified = true;
                }
            }
        } else {
            if ((downloadMenuItem != null) && downloadMenuItem.isVisible()) {
                downloadMenuItem.setVisible(false);
                modified = true;
            }
            if ((cancelMenuItem != null) && cancelMenuItem.isVisible()) {
                cancelMenuItem.setVisible(false);
                modified = true;
            }
            if ((deleteMenuItem != null) && deleteMenuItem.isVisible()) {
                deleteMenuItem.setVisible(false);
                modified = true;
            }
        }

        if (modified) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Resets the seek bar and position text to zero. It is used when the service stops or moves
     * away from this track.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekBar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setPositionText("0:00");
    }

    /**
     * Exactly one of play or pause is visible, and the shared container's click listener is
     * switched to match, so tapping anywhere on it does the visible action.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pauseButton);
        }
        if (playPauseView == null) {
            playPauseView = findViewById(R.id.playPauseView);
        }
        if (playPauseView != null) {
            playPauseView.setOnClickListener(playing ? pauseListener : playListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Use the current available playback information to determine if "Go To Playing Track" should be
     * shown.
     */
    private void updateGoToPlayingMenuItem() {
        // The item is shown when the service holds this playlist, a track is displayed, and the
        // playlist's current index is a different track. The menu is invalidated only when
        // visibility flips.
        if (goToPlayingMenuItem != null) {
            boolean currentVisible = goToPlayingMenuItem.isVisible();
            boolean visible = (audioService != null) && (trackIndex != -1) && isPlaylistActive() && ((playlist == null) || (playlist.getCurrentIndex() != trackIndex));
            if (currentVisible != visible) {
                goToPlayingMenuItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * A download is allowed unless the state is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING. States
     * such as NONE, CANCELLED or ERROR, for example, allow a new download.
     */
    private boolean canDownload(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.Status cacheState = audioCacheService.getState(fromUri);
        boolean isQueued = (cacheState != CacheItem.Status.QUEUED) && (cacheState != CacheItem.Status.DOWNLOADING) && (cacheState != CacheItem.Status.DOWNLOADED) && (cacheState != CacheItem.Status.PLAYING);

        return isQueued;
    }

    /**
     * Returns true only for QUEUED or DOWNLOADING, and false when the cache service is unbound.
     */
    private boolean isDownloading(String fromUri) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.Status cacheState = audioCacheService.getState(fromUri);
        boolean queued = (cacheState == CacheItem.Status.QUEUED) || (cacheState == CacheItem.Status.DOWNLOADING);

        return queued;
    }

    /**
     * A null or empty name never matches, so broadcasts without a file extra are ignored.
     */
    private boolean isCurrentTrack(String fileName) {
        boolean current = ((fileName != null) && (fileName.length() > 0) && fileName.equals(getTrackUri()));

        return current;
    }

    /**
     * Nothing changes unless the index maps to an item; only then does the trackIndex field move.
     * The method fills the text views, then cache status, seek position and duration, then the
     * menus, and finally syncs with the player state.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem playlistItem = playlist.getItem(trackIndex);
            if (playlistItem != null) {
                this.trackIndex = trackIndex;

                String title = playlistItem.title;
                String description = playlistItem.description;

                String displayableDate = "";
                if ((playlistItem.pubDate != null) && (playlistItem.pubDate.length() > 0)) {
                    Date date = DateHelper.parse(playlistItem.pubDate);
                    Date now = new Date();
                    if (date != null) {
                        // A parseable date is shown relative to now, with minutes as the smallest
                        // unit and abbreviated wording. A date that cannot be parsed is shown as
                        // its raw string.
                        displayableDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        displayableDate = playlistItem.pubDate;
                    }
                }

                TextView titleView = (TextView)findViewById(R.id.titleTextView);
                if (titleView != null) {
                    titleView.setText(title);
                }

                TextView trackPositionView = (TextView)findViewById(R.id.positionTextView);
                int selectedTrackNum = this.trackIndex;
                if ((selectedTrackNum != -1) && (this.playlist != null)) {
                    // Update list position
                    String positionText = getString(R.string.podcast_list_index_2, selectedTrackNum + 1, playlist.size());
                    if (trackPositionView != null) {
                        trackPositionView.setText(positionText);
                        trackPositionView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackPositionView != null) {
                        trackPositionView.setVisibility(View.GONE);
                    }
                }

                TextView updateDateView = (TextView)findViewById(R.id.updateDateTextView);
                if ((displayableDate != null) && (displayableDate.length() > 0)) {
                    if (updateDateView != null) {
                        updateDateView.setText(displayableDate);
                        updateDateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (updateDateView != null) {
                        updateDateView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionTextView = (TextView)findViewById(R.id.descriptionTextView);
                if (descriptionTextView != null) {
                    // A null description is replaced with the "no description" string, while an
                    // empty one is shown as is.
                    String itemDescription = (description == null) ? getString(R.string.podcast_no_description) : description;
                    descriptionTextView.setText(itemDescription);
                }

                TextView labelView = (TextView)findViewById(R.id.textViewLabel);
                View lineView = findViewById(R.id.label_line);
                TextView urlView = (TextView)findViewById(R.id.labelLinkTextView);
                String urlString = "";
                if (urlString.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (urlView != null) {
                        urlView.setText(urlString);
                        urlView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (urlView != null) {
                        urlView.setVisibility(View.GONE);
                    }
                }

                // The status comes from the cache. The download progress bar stays visible only
                // while the cache reports DOWNLOADING.
                updateCacheStatus(playlistItem.uri);
                String fromUri = playlistItem.uri;
                CacheItem.Status cacheState = (audioCacheService != null) ? audioCacheService.getState(fromUri) : CacheItem.Status.NONE;
                if (cacheState != CacheItem.Status.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // The saved cache position is applied first, and then the item duration sets the
                // seek bar maximum, scaled by 1000. A duration of 90, for example, gives a maximum
                // of 90000.
                restoreSeekPosition(playlistItem.uri);

                if (playlistItem.duration > 0) {
                    String stringDuration = TextFormatter.formatDuration(playlistItem.duration);
                    setDurationText(stringDuration);

                    if (getSeekBar() != null) {
                        seekBar.setMax(playlistItem.duration * 1000);
                    }
                }
                updateGoToPlayingMenuItem();
                updateDownloadMenuItems();

                // When the service is bound, the display follows its state the same way the
                // STATE_CHANGED broadcast handling does. Playing stops blinking, Paused starts it,
                // Stopped resets the seek bar, and Preparing shows a preparing message only for
                // remote, uncached items.
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());

                    AudioService.State playerState = audioService.getState();
                    if (playerState == AudioService.State.Playing) {
                        setupSeekBar();

                        stopBlinking();
                        String trackStreamUri = getTrackUri();
                        showCacheStatus(getCacheStatus(trackStreamUri, CacheItem.Status.PLAYING));
                    } else if (playerState == AudioService.State.Paused) {
                        startBlinking();
                        showCacheStatus(CacheItem.Status.PAUSED);
                    } else if (playerState == AudioService.State.Stopped) {
                        resetSeekBar();

                        stopBlinking();
                        String trackStreamUri = getTrackUri();
                        showCacheStatus(getCacheStatus(trackStreamUri, CacheItem.Status.STOPPED));
                    } else if (playerState == AudioService.State.Preparing) {
                        stopBlinking();

                        if (playlist != null) {
                            AudioItem playlistItemFragment = playlist.getItem(this.trackIndex);
                            if ((playlistItemFragment != null) && (playlistItemFragment.isRemote() && ((audioCacheService == null) || !audioCacheService.isCached(playlistItemFragment.uri)))) {
                                setStatusText(getString(R.string.status_playback_preparing));
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                // The analytics category includes the parent title found through parentIndex in
                // onCreate.
                Analytics.trackEvent("Podcast (" + ParentActivities.getParentTitle(this, parentIndex) + ")", "Show Track", title);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.podcast_track_label);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    private void setStatusText(String status) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.statusView);
        }
        if (statusView != null) {
            statusView.setText(status);
        }
    }

    /**
     * Shows the cache's state for the uri, and does nothing while the cache service is unbound.
     */
    private void updateCacheStatus(String fromUri) {
        if (audioCacheService != null) {
            showCacheStatus(audioCacheService.getState(fromUri));
        }
    }

    /**
     * Update the seek bar with the saved cache playback position, if possible
     * @param fromUri Stream URI of the current track
     */
    private void restoreSeekPosition(String fromUri) {
        // Only positive saved positions are applied, so a track with no saved progress keeps
        // whatever the seek bar already shows.
        if (audioCacheService != null) {
            int seekPosition = audioCacheService.getProgress(fromUri);
            if (seekPosition > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekPosition);
                    setPositionText(TextFormatter.formatTime(seekPosition));
                }
            }
        }
    }

    /**
     * The progress bar is looked up lazily, just as FileDownloaderReceiver does before showing
     * progress.
     */
    private void hideDownloadProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar)findViewById(R.id.downloadProgressBar);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /** Progress bar used to indicate current file download progress */
    private ProgressBar downloadProgressBar;

    /**
     * Set the details background color to the vibrant swatch color and apply the light vibrant color as the
     * accent color.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int lightVibrantColor) {
        // -1 means no vibrant colour was found, in which case backgrounds are left alone and only
        // the accent is applied. The light vibrant colour, or -1, then decides the accent the same
        // way as in onCreate.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            // Set the details background color
            LinearLayout layout = (LinearLayout)findViewById(R.id.toolbar_stub);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.menuLayout);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyAccentColor(lightVibrantColor);
    }

    /**
     * With -1, the theme's colorAccent is resolved and adjusted by ThemeUtils. If that attribute
     * resolves to 0, the current accentColor is kept. The chosen colour tints both buttons and the
     * time, status, duration, position and date texts.
     */
    private void applyAccentColor(int vibrantColor) {
        if (vibrantColor == -1) {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.colorAccent);
            if (attr != 0) {
                int color = ThemeUtils.getDefaultColor(ThemeUtils.loadColorStateList(this, attr));
                vibrantColor = ThemeUtils.adjustColor(color);
                accentColor = vibrantColor;
            }
        } else {
            accentColor = vibrantColor;
        }

        // Set colors for buttons
        ImageView buttonIcon = (ImageView)findViewById(R.id.playButton);
        if (buttonIcon != null) {
            buttonIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonIcon = (ImageView)findViewById(R.id.pauseButton);
        if (buttonIcon != null) {
            buttonIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Set colors for progress, status and duration text
        TextView textView = (TextView)findViewById(R.id.currentTimeView);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.statusView);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.durationView);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        // Set colors for item position in list
        textView = (TextView)findViewById(R.id.positionTextView);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        // Update date
        textView = (TextView)findViewById(R.id.updateDateTextView);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Does this Activity have a Home button/back button? */
    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * @return Is the navigation link to the parent view available?
     */
    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is delegated to the shared static helper.
        return navHelper.isReachable(this, "material");
    }

    /**
     * Return the string array that defines the Activity's parents.
     * @return The parent array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // This is the same parent array that onCreate searches to find parentIndex.
        return getResources().getStringArray(R.array.unique_parents);
    }

    @Override
    protected void setContentView() {
        // The base class calls this to set the layout that all view lookups in this class rely on.
        setContentView(R.layout.activity_podcast_detail);
    }

    //endregion

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Uses the preferred mode, just as the context menu's Play item does.
            play(playerType);

            // Send analytics
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast31472");
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Pause has the same guard here: it is sent only when the service is on this track.
            pause();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // STATE_CHANGED is fully applied only when the player type is 2, a playlist is
            // present, the playlist's current index equals the shown track, and the broadcast item
            // matches it. In every other case the display is reset to stopped: seek bar at zero,
            // Play visible, no blinking.
            String action = intent.getAction();

            if ("com.alrozo.news.dubapps.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.alrozo.news.dubapps.extra.STATE");
                int playerType = intent.getIntExtra("com.alrozo.news.dubapps.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.alrozo.news.dubapps.extra.CURRENT_ITEM");

                if ((playerType == 2) && (playlist != null) && (currentItem != null)) {
                    if ((playlist.getCurrentIndex() == trackIndex)) {
                        // Check the current track
                        if (currentItem.matches(playlist.getCurrentItem())) {
                            AudioService.State playerState = AudioService.State.valueOf(newState);
                            updatePlayPauseButtons(playerState == AudioService.State.Playing);
                            if (playerState == AudioService.State.Playing) {
                                // Track is currently playing
                                setupSeekBar();

                                stopBlinking();
                                String trackStreamUri = getTrackUri();
                                // As on the list, the playing track's entry holds its live state.
                                if ((audioCacheService != null) && (audioService != null)) {
                                    // While playing, the track's cache entry stores its live
                                    // state, STREAMING or PLAYING. That entry is what
                                    // getCacheStatus then reads for the status text.
                                    audioCacheService.setState(trackStreamUri, audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                }
                                showCacheStatus(getCacheStatus(trackStreamUri, CacheItem.Status.PLAYING));
                            } else if (playerState == AudioService.State.Paused) {
                                startBlinking();
                                showCacheStatus(CacheItem.Status.PAUSED);
                            } else if (playerState == AudioService.State.Stopped) {
                                resetSeekBar();

                                stopBlinking();
                                String trackStreamUri = getTrackUri();
                                showCacheStatus(getCacheStatus(trackStreamUri, CacheItem.Status.STOPPED));
                            } else if (playerState == AudioService.State.Preparing) {
                                stopBlinking();

                                if (playlist != null) {
                                    AudioItem playlistItemFragment = playlist.getItem(trackIndex);
                                    if ((playlistItemFragment != null) && (playlistItemFragment.isRemote() && ((audioCacheService == null) || !audioCacheService.isCached(playlistItemFragment.uri)))) {
                                        setStatusText(getString(R.string.status_playback_preparing));
                                    }
                                }
                            }

                            if (AudioService.State.valueOf(newState) == AudioService.State.Playing) {
                                // Update the "Go to Playing Track" menu item
                                updateGoToPlayingMenuItem();
                            }
                        } else {
                            resetSeekBar();
                            updatePlayPauseButtons(false);

                            stopBlinking();

                        }
                    } else {
                        resetSeekBar();
                        updatePlayPauseButtons(false);

                        stopBlinking();

                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);

                    stopBlinking();

                }
            } else if ("com.alrozo.news.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are matched by uri instead of index. Each update also becomes
                // the saved cache progress, so leaving and reopening the track restores it.
                String fileName = intent.getStringExtra("com.alrozo.news.dubapps.extra.FILE");

                if (isCurrentTrack(fileName)) {
                    int seekPosition = intent.getIntExtra("com.alrozo.news.dubapps.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setPositionText(TextFormatter.formatTime(seekPosition));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileName, seekPosition);
                    }
                }
            } else if ("com.alrozo.news.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.alrozo.news.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
                // A track change in the service moves the display along, unless it is already on
                // that index.
                int currentTrackIndex = intent.getIntExtra("com.alrozo.news.dubapps.extra.TRACK_INDEX", -1);
                if (currentTrackIndex != Podcast31472_Episode.this.trackIndex) {
                    showTrack(currentTrackIndex);
                }
            } else if ("com.alrozo.news.dubapps.broadcast.ERROR".equals(action)) {
                // Playback errors are shown only while the audio service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.Status.ERROR);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED refreshes the menus only for the two cache files this activity selects and
            // merges in onStart and onServiceConnected.
            String action = intent.getAction();

            if ("com.alrozo.news.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.alrozo.news.dubapps.extra.FILENAME");
                if ((cacheFileName != null) && (cacheFileName.equals("audio_cache.dat") || cacheFileName.equals("Podcast31472_cache.dat"))) {
                    // Update UI
                    updateDownloadMenuItems();
                }
            } else if ("com.alrozo.news.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.alrozo.news.dubapps.extra.FROM_URI");
                // Every broadcast below is ignored unless its uri equals the displayed track's
                // uri.
                if ((fromUri == null) || (fromUri.length() <= 0) || !fromUri.equals(getTrackUri())) {
                    return;
                }

                updateDownloadMenuItems();   // Update UI
            } else if ("com.alrozo.news.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.alrozo.news.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.alrozo.news.dubapps.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0) || !fromUri.equals(getTrackUri())) {
                    return;
                }

                hideDownloadProgress();
                updateDownloadMenuItems();   // Update UI
                showCacheStatus(CacheItem.Status.DOWNLOADED);

                // Save the playback position along with the downloaded status
                if ((audioCacheService != null) && (playlist != null)) {
                    // -1 marks "no audio service". When the service is bound, its current position
                    // is stored together with the DOWNLOADED state; otherwise only the state is
                    // updated.
                    int audioServiceCurrentPosition = -1;
                    if (audioService != null) {
                        audioServiceCurrentPosition = audioService.getPosition();
                    }
                    if (audioServiceCurrentPosition != -1) {
                        audioCacheService.setProgressAndState(fromUri, audioServiceCurrentPosition, CacheItem.Status.DOWNLOADED);
                    } else {
                        audioCacheService.setState(fromUri, CacheItem.Status.DOWNLOADED);
                    }
                }
            } else if ("com.alrozo.news.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.alrozo.news.dubapps.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0) || !fromUri.equals(getTrackUri())) {
                    return;
                }

                // The "file deleted" message stays for 4500 ms. Then the runnable works out the
                // status again, from the player when it is playing or paused and from the cache
                // otherwise, and refreshes the menus. Each field is null-checked, since the
                // runnable may run after onStop.
                setStatusText(context.getString(R.string.status_audio_playback_file_deleted));
                if (handler != null) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            if (audioService != null) {
                                if (audioService.isPlaying()) {
                                    showCacheStatus(CacheItem.Status.PLAYING);
                                } else if (audioService.isPaused()) {
                                    showCacheStatus(CacheItem.Status.PAUSED);
                                } else {
                                    if (audioCacheService != null) {
                                        showCacheStatus(audioCacheService.getState(getTrackUri()));
                                    }
                                }
                            } else {
                                if (audioCacheService != null) {
                                    showCacheStatus(audioCacheService.getState(getTrackUri()));
                                }
                            }

                            updateDownloadMenuItems();   // Update UI
                        }
                    };
                    handler.postDelayed(runnable, 4500);
                }

                String cacheFileDeletedMessage = context.getString(R.string.podcast_detail_cache_file_deleted);
                Toast.makeText(Podcast31472_Episode.this, cacheFileDeletedMessage, Toast.LENGTH_LONG).show();
            } else if ("com.alrozo.news.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.alrozo.news.dubapps.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0) || !fromUri.equals(getTrackUri())) {
                    return;
                }

                showCacheStatus(CacheItem.Status.CANCELLED);
                updateDownloadMenuItems();   // Update UI
            } else if ("com.alrozo.news.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
                // Cache errors carry the uri in the FILE extra, not FROM_URI. A non-empty error
                // message is shown in the formatted status text; otherwise the ERROR label is
                // shown.
                String fromUri = intent.getStringExtra("com.alrozo.news.dubapps.extra.FILE");
                if ((fromUri == null) || (fromUri.length() <= 0) || !fromUri.equals(getTrackUri())) {
                    return;
                }

                String errorMessage = intent.getStringExtra("com.alrozo.news.dubapps.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    String statusText = context.getString(R.string.status_audio_playback_file_download_failed, errorMessage);
                    setStatusText(statusText);
                } else {
                    showCacheStatus(CacheItem.Status.ERROR);
                }
                updateDownloadMenuItems();   // Update UI
            } else if ("com.alrozo.news.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.alrozo.news.dubapps.extra.FILE");
                if ((fileName == null) || (fileName.length() <= 0) || !fileName.equals(getTrackUri())) {
                    return;
                }

                // The status extra is converted with valueOf, so it has to hold one of the
                // CacheItem.Status names.
                String status = intent.getStringExtra("com.alrozo.news.dubapps.extra.STATUS");
                if (status != null) {
                    CacheItem.Status cacheState = CacheItem.Status.valueOf(status);
                    showCacheStatus(cacheState);
                    updateDownloadMenuItems();   // Update UI
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // With a known total, the bar is set in kilobytes from TextFormatter.toKilobytes and
            // stays visible until progress reaches the total. For example, 512 of 2048 shows the
            // bar, and 2048 of 2048 hides it. An unknown total of 0 shows only the byte count.
            if ("com.alrozo.news.dubapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.alrozo.news.dubapps.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0) || !fromUri.equals(getTrackUri())) {
                    return;
                }

                long progressBytes = intent.getLongExtra("com.alrozo.news.dubapps.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.alrozo.news.dubapps.extra.TOTAL_BYTES", 0);

                if (totalBytes > 0) {
                    String statusText = TextFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.status_audio_playback_file_download_progress));
                    setStatusText(statusText);
                    int progressKb = TextFormatter.toKilobytes(progressBytes);
                    int totalKb = TextFormatter.toKilobytes(totalBytes);

                    if (downloadProgressBar == null) {
                        downloadProgressBar = (ProgressBar)findViewById(R.id.downloadProgressBar);
                    }
                    if (downloadProgressBar != null) {
                        downloadProgressBar.setMax(totalKb);
                        downloadProgressBar.setProgress(progressKb);
                        downloadProgressBar.setVisibility((progressKb < totalKb) ? View.VISIBLE : View.GONE);
                    }

                } else {
                    String statusText = TextFormatter.formatBytes(context, progressBytes, context.getString(R.string.status_audio_playback_file_download_progress_2));
                    setStatusText(statusText);
                }

                updateDownloadMenuItems();   // Update UI
            } else if ("com.alrozo.news.dubapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.alrozo.news.dubapps.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0) || !fromUri.equals(getTrackUri())) {
                    return;
                }

                // Cancellation from the downloader also hides the progress bar; the AudioCache
                // CANCELLED broadcast does not.
                showCacheStatus(CacheItem.Status.CANCELLED);
                hideDownloadProgress();
                updateDownloadMenuItems();   // Update UI
            } else if ("com.alrozo.news.dubapps.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.alrozo.news.dubapps.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0) || !fromUri.equals(getTrackUri())) {
                    return;
                }

                String errorMessage = intent.getStringExtra("com.alrozo.news.dubapps.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    String statusText = context.getString(R.string.status_audio_playback_file_download_failed, errorMessage);
                    setStatusText(statusText);
                } else {
                    showCacheStatus(CacheItem.Status.ERROR);
                }
                // On a download error, the progress bar is hidden and the menus refreshed, so
                // Download can be offered again if canDownload allows it.
                hideDownloadProgress();
                updateDownloadMenuItems();   // Update UI
            }
        }
    }

}
