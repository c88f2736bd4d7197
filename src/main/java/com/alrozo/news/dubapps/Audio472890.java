/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with AudioCacheService handling downloads and cached files. The playlist is either
 * built at once from resource arrays or, when it is expandable, requested from
 * Audio472890_PlaylistManager, which loads a saved JSON file or expands the resources and replies
 * with local broadcasts. Player widgets are refreshed from service state when the service
 * connects, when AudioServiceReceiver gets a broadcast, and once a second through positionUpdater
 * while audio plays. Shuffle and repeat modes are kept in shared preferences and pushed to both
 * the activity's playlist and the service's. Context menu entries set ringtones through
 * SetRingtoneService after permission checks, share or cache tracks, and open a track info dialog
 * that background tasks fill in.
 */
package com.alrozo.news.dubapps;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import unnamed.AdManager;
import unnamed.Analytics;
import unnamed.AppInfo;
import unnamed.AssetTrackInfoTask;
import unnamed.Blinker;
import unnamed.PlayerMode;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistStatus;
import unnamed.RefreshIndicator;
import unnamed.RemoteTrackInfoTask;
import unnamed.RequestCodes;
import unnamed.ServiceBinder;
import unnamed.StorageHelper;
import unnamed.StreamInfo;
import unnamed.TextFormatter;
import unnamed.ThemeUtils;
import unnamed.TrackInfoTask;
import unnamed.WebTrackInfoTask;

/**
 * Acts as click listener for the player buttons and as the PlaylistAdapter's callback for track
 * clicks and track context menus, so all user input on this screen arrives through this one
 * object.
 */
public class Audio472890 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ClickListener,
        PlaylistAdapter.MenuListener
{
    /**
     * Used as the analytics category in every Analytics.trackEvent call here and as the base of
     * getEventName, which lower-cases it and appends "_event".
     */
    private static final String PROJECT_NAME = "Audio";

    /**
     * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog trio: 2 is the finished
     * track info dialog, and 3 is the progress dialog whose onPrepareDialog starts the lookup.
     */
    static final int DIALOG_GET_WEBSITE_TEXT = 2;
    static final int DIALOG_GET_WEBSITE_TEXT_PROGRESS = 3;

    /**
     * Request code for the MANAGE_WRITE_SETTINGS screen opened by showWriteSettingsDialog;
     * onActivityResult checks it. It must stay apart from 1, 2 and 3, which
     * setRingtoneWithPermission passes to requestPermissions as request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    // Context menu group IDs
    private static final int GROUP_ID_CONTEXT_SET_AS_RINGTONE = 1;
    /**
     * Each context item is added with one of these group ids and with the track index as its item
     * id, so onContextItemSelected learns both the action and the track from the MenuItem alone.
     */
    private static final int GROUP_ID_CONTEXT_SET_AS_ALARM = 2;
    private static final int GROUP_ID_CONTEXT_SET_AS_NOTIFICATION = 3;
    private static final int GROUP_ID_CONTEXT_SHARE_TRACK = 4;
    /**
     * The track info group is split off before the action switch in onContextItemSelected, since
     * it opens the progress dialog instead of running a track action.
     */
    private static final int GROUP_ID_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 name single-track cache, download and playback actions;
     * onContextItemSelected turns each one into a cache service call, a service intent or a local
     * seek.
     */
    private static final int GROUP_ID_CACHE_TRACK = 11;
    private static final int GROUP_ID_DOWNLOAD_TRACK = 12;
    private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_PLAY_TRACK = 14;
    private static final int GROUP_ID_PLAY_TRACK2 = 15;
    private static final int GROUP_ID_PAUSE_TRACK = 16;
    private static final int GROUP_ID_STOP_TRACK = 17;
    private static final int GROUP_ID_RESTART_TRACK = 18;
    private static final int GROUP_ID_DELETE_CACHED_TRACK = 19;

    private static boolean featureEnabled = true;

    /**
     * Shared by all instances because it is static; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * Last text handed to setStatusText, kept even while the TextView is missing. It is saved in
     * instance state, and the player code compares it with the state_stopped string to decide
     * whether to overwrite or clear the status line.
     */
    private String statusText;

    /** Broadcast manager instance. */
    private LocalBroadcastManager broadcastManager;

    /**
     * Blinker runs this runnable to flash the position text while playback is paused: each run
     * shows or hides positionText, then flips blinkVisible, so visibility alternates.
     * stopStatusBlink stops it and forces the text visible again.
     */
    private Blinker statusBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (positionText != null) {
                if (blinkVisible) {
                    positionText.setVisibility(View.VISIBLE);
                } else {
                    positionText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Cache background task. */
    private Audio472890.PlaylistCacheTask cacheTask;

    /**
     * Inflated view of the track info dialog, created in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's description. It is saved and restored across recreation,
     * reset to 0 for each new lookup, and applied in onPrepareDialog through a posted scrollTo.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings are what the info dialog shows. showTrackInfo sets them, they are
     * saved and restored with the instance state so the dialog can be rebuilt, and an empty or
     * null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** AudioItem being processed. */
    AudioItem pendingItem;

    /** Task for getting and displaying track information. */
    TrackInfoTask trackInfoTask;

    /** Last bad HTML received. */
    volatile String lastBadHtml;

    /**
     * True if the playlist can be expanded, otherwise false.
     */
    private boolean playlistExpandable;
    /**
     * True if we should auto start playback after expanding the playlist, otherwise false.
     */
    private boolean autoPlayPending;
    /** Flag to identify activity retention through config change. */
    private boolean retainedForConfig;

    /**
     * Created in onCreate. Its adapter is attached only by refreshPlaylistView once a playlist is
     * known, so getAdapter can return null before then, and every caller checks for that.
     */
    protected RecyclerView recyclerView;
    /** Layout manager instance. */
    protected LinearLayoutManager layoutManager;

    /**
     * Set only in cacheConnection's connect callback. Where it is null, the cache actions instead
     * start AudioCacheService with an intent that carries the same request as extras.
     */
    private AudioCacheService cacheService;

    /** Menu item for refresh. */
    private MenuItem refreshMenuItem;
    /**
     * True if a progress bar should be initially shown in the refresh
     * action view, otherwise false.
     */
    private boolean progressPending;
    /**
     * True if the refresh action is shown in the menu, otherwise false.
     */
    private boolean needRefreshAction;
    /**
     * True while the track information dialog is showing, otherwise false.
     */
    boolean showingTrackInfo;

    /**
     * Stays -1 until onCreate fetches it from AppInfo. It selects the generic share text used when
     * no track label is available.
     */
    int shareTextId = -1;

    /**
     * pendingRingtoneType and pendingTrackIndex carry a ringtone request (menu type 1 to 3 and the
     * track index) across a rationale dialog, a system permission prompt or the settings screen.
     * -1 means nothing is pending, and each outcome path resets both fields.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on every onStart; the STREAM default holds only until then.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * One Toast is reused so that quick mode changes replace its text rather than queue several
     * toasts.
     */
    private Toast toast = null;

    /**
     * Initial tint values, replaced by applyThemeColors in onCreate and again when a toolbar
     * swatch arrives. The player buttons and texts take their color filters from these two fields.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Last swatch color other than -1; onToolbarSwatchReady paints the player controls background
     * with it.
     */
    private int toolbarColor;

    /**
     * Set from the binder in audioConnection and cleared in onDestroy. Most player actions check
     * it for null, because the binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    private boolean cacheBound;

    /** Handler instance. */
    private final Handler handler = new Handler();

    /** Playlist instance. */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    Playlist.Storage playlistLoadTask;

    /**
     * View references looked up lazily. onStop nulls seekBar and nowPlayingText so that they are
     * found again, and refreshPlayerUi treats a null nowPlayingText as a cue to reload the
     * now-playing text from the service.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView positionText;
    private TextView durationText;
    private TextView nowPlayingText;
    /**
     * onStart binds only when both flags are false, which keeps repeated onStart calls from
     * binding twice; onStop unbinds and clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Flags that gate the ringtone, alarm, notification and share entries in the context menu and
     * the share action in the toolbar. The same flags are checked again when an entry is chosen.
     */
    private boolean showRingtoneOption = true;
    private boolean showAlarmOption = true;
    private boolean showNotificationOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /** True to show blinking indicator, false to hide blinking indicator. */
    private boolean blinkVisible = false;

    /**
     * Display rotation recorded in onCreate.
     */
    private int screenRotation = -1;
    private AudioServiceReceiver audioReceiver;
    /**
     * Track to start automatically, taken from the launching intent's "AutoPlayTrack" extra, where
     * -1 means none. The connect callback or refreshPlaylistView uses it, whichever has both a
     * playlist and the service, and then resets it to -1 so it plays once.
     */
    private int autoPlayTrack = -1;
    private SetRingtoneReceiver ringtoneReceiver;

    /** Audio Playlist Manager Receiver instance. */
    private Audio472890.PlaylistManagerReceiver playlistReceiver;

    /**
     * Binding callbacks for AudioService. On connect the activity and the service settle on one
     * shared playlist, any pending auto-play runs, and the shuffle and repeat buttons are
     * refreshed.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes out of the binder's serviceRef; the checks below still allow for
            // audioService being null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The UI is refreshed before the playlist is reconciled, so the player controls show
            // whatever the service is already doing, for example a track started on another
            // screen.
            refreshPlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    if (statusBlinker != null) {
                        statusBlinker.start();
                    }
                }
            }

            // If the service already holds a non-empty playlist that isSameAs ours, the activity
            // adopts the service's instance so both share one current index and state. If the
            // service's playlist is null or empty, ours is handed over. A different non-empty
            // playlist in the service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    if (playlist.isSameAs(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter playlistView = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistView != null) {
                            playlistView.setPlaylist(oldPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeEnabled(false);
                }
                // An explicit AutoPlayTrack index takes priority over autoPlayPending, which
                // starts track 0. Both are cleared once used so reconnecting does not restart
                // playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The buttons show the persisted modes, because getPlaylistMode and getRepeatMode read
            // shared preferences first.
            updateShuffleButton(getPlaylistMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService; the connect callback primes the service with its
     * cache files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // selectFile runs before loadAndMerge, so the activity-specific cache file is merged
            // into the shared file just chosen.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio472890_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the local references are cleared on disconnect; cacheService keeps its last
            // value.
            cacheBound = false;
            playlistLoadTask = null;
        }
    };

    // Updates the seek bar and position text once a second while playing.
    private Runnable positionUpdater = new Runnable() {
        // Runs on the seek bar's message queue. A position of -1 from the service still goes to
        // setProgress, but the text reads "0:00" instead of a formatted time.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setPositionText(TextFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setPositionText("0:00");
                    }

                    // The updater posts itself again only while the service reports playing, so
                    // the chain ends by itself on pause or stop; refreshPlayerUi restarts it.
                    if (audioService.isPlaying()) {
                        // Call this method again in one second
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Sets up the player widgets and list, restores the dialog and menu state saved by
     * onSaveInstanceState, then gets a playlist either directly from resources or from the
     * playlist manager, depending on whether the playlist is expandable and whether the manager is
     * already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean hasTrackInfo;

        // Initialize the broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.audio_activity_label);

        // The player controls live in a ViewStub that is filled with activity_audio_player; if
        // inflation yields nothing, the stub is hidden.
        ViewStub playerButtons = (ViewStub) findViewById(R.id.playerControls);
        if (playerButtons != null) {
            playerButtons.setLayoutResource(R.layout.activity_audio_player);
            // NO_ID leaves the inflated root with the id from its own layout instead of replacing
            // it.
            playerButtons.setInflatedId(View.NO_ID);
            if (playerButtons.inflate() == null) {
                playerButtons.setVisibility(View.GONE);
            }
        }

        // Each control gets this activity as click listener only if its view exists in the
        // inflated layout, so a layout without some of the buttons still works.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play_button);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause_button);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton ffButton = (ImageButton) findViewById(R.id.ff_button);
        if (ffButton != null) {
            ffButton.setOnClickListener(this);
        }

        ImageButton rewButton = (ImageButton) findViewById(R.id.rew_button);
        if (rewButton != null) {
            rewButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.shuffle_button);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.repeat_button);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // A fixed-size RecyclerView with a vertical LinearLayoutManager; savePlaybackState and
        // refreshPlaylistView use layoutManager to save and restore the first visible row.
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);
        // The check lets a value set before onCreate survive; otherwise AppInfo supplies the share
        // text id.
        if (shareTextId == -1) {
            shareTextId = AppInfo.getShareTextId(this);
        }

        // hasTrackInfo turns true when the info dialog was showing or a lookup was under way
        // (pendingItem saved). In both cases the saved playlist is then loaded with a max age of 0
        // instead of one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            hasTrackInfo = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState, including the
            // "LastBad7Html" spelling; a missing key yields null, false or the given default.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hasTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hasTrackInfo = false;
        }

        // The launching intent can ask for a track to start playing automatically; -1 means none.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create; no path in this class sets autoPlayPending back to true.
        autoPlayPending = false;

        // While the manager is not already loading, the decision is made here. Otherwise a load
        // from an earlier instance (for example before a rotation) is still running, and its
        // broadcast will deliver the playlist.
        if (!Audio472890_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.audio_track_format, R.array.audio_472890_file_metadata);
            if (playlistExpandable) {
                // Expandable playlists get the refresh action and are loaded from the saved file.
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, and the result arrives as
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                needRefreshAction = true;
                // Reload a saved playlist only if it is less than a day old, unless track info is showing.
                loadPlaylist(!showingTrackInfo && !hasTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that cannot be expanded is built synchronously from the resource
                // arrays with the persisted modes, so the list fills immediately without a round
                // trip through the manager.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.name = "Audio472890/playlist_781057_704823_472890";
                Playlist.Builder resourceBuilder = playlistBuilder.fromResources(this, R.array.audio_472890_file_metadata, R.array.audio_472890_image_metadata, R.array.assets_description_text, R.array.audio_track_format);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.playlistMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Without saved state, expandability is worked out here; after a recreation it comes
            // from the bundle. If the manager is expanding, progress is shown, or marked pending
            // until the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.audio_track_format, R.array.audio_472890_file_metadata);
                needRefreshAction = playlistExpandable;
            }

            if (Audio472890_PlaylistManager.isExpanding(this)) {
                // start the progress bar.
                showRefreshProgress();
            }
        }

        // Specify hardware volume keys this Activity should control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad banner is loaded into adContainer; onDelayedAdLoad repeats the same call.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.adContainer));

        // Rotation at creation time, read from the default display when one is available.
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the accent color from the theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.adContainer));
    }

    /**
     * On return to a stopped activity, an expandable playlist is refreshed according to the
     * manager's stored status: EXPANDED starts a new expansion and returns, SAVED reloads the file
     * with the one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio472890_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds to AudioService and registers the three local receivers. Each receiver is created and
     * registered only when its field is null, and onStop unregisters it and nulls the field, so
     * registrations stay paired with onStart and onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerMode(this);
        // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.alrozo.news.dubapps.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.alrozo.news.dubapps.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers these broadcasts in-process on the main thread, so the
        // receivers may touch views directly.
        if (audioReceiver == null) {
            // Register broadcast receiver for events from the background playback service.
            IntentFilter filter = new IntentFilter("com.alrozo.news.dubapps.broadcast.STATE_CHANGED");
            filter.addAction("com.alrozo.news.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.alrozo.news.dubapps.broadcast.POSITION_CHANGED");
            filter.addAction("com.alrozo.news.dubapps.broadcast.TRACK_CHANGED");
            filter.addAction("com.alrozo.news.dubapps.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Register Ringtone Manager broadcast receiver
            IntentFilter filter = new IntentFilter("com.alrozo.news.dubapps.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.alrozo.news.dubapps.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alrozo.news.dubapps.Audio472890.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.alrozo.news.dubapps.Audio472890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alrozo.news.dubapps.Audio472890.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alrozo.news.dubapps.Audio472890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alrozo.news.dubapps.Audio472890.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Called before the service connects, so it usually shows the stopped state; the connect
        // callback refreshes again once audioService is set.
        refreshPlayerUi();
    }

    /**
     * Saves the list position and playlist state each time the activity leaves the foreground.
     * retainedForConfig is reset here and set again in onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();

        retainedForConfig = false;
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache task, unbinds, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving here lets the next create load the file rather than expand again, as long as it
        // is less than a day old.
        if (playlistExpandable && !Audio472890_PlaylistManager.isSaving(this)) {
            // Save the playlist to cut down on expansion time next time this activity is created.
            savePlaylist();
        }

        // cancel(true) also interrupts the worker thread; the task checks isCancelled between
        // items.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind from the service.
        if (serviceBound || serviceBinding) {
            // A binding still pending or disconnected is undone too; serviceBinding is cleared
            // too, so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the broadcast receivers.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these references makes setStatusText and refreshPlayerUi look the views up
        // again after restart; a null nowPlayingText also makes refreshPlayerUi reload the
        // now-playing text.
        nowPlayingText = null;
        seekBar = null;

        // Stops the refresh spinner and clears progressPending, so a restart does not bring back a
        // stale progress indicator.
        hideRefreshProgress();
    }

    /**
     * Cancels any running info lookup and drops the service reference before the activity goes
     * away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the state we need to restore the activity.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is written only while the info dialog shows and its view exists;
        // otherwise the key is absent and onCreate reads the default 0.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the dialog's scroll_view, the same view onPrepareDialog scrolls
        // when restoring.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scroll_view);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Called only when the activity is being recreated for a configuration change; onPause resets
     * the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_audio);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.audio_activity_label);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.parent_class_names);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Activity result callback
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, the pending ringtone request continues if
        // permission is now held; otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // Both pending values must be set. For example, after choosing Set as alarm on
                // track 4 they are 2 and 4, and setRingtoneWithPermission(2, 4) goes on to the
                // storage permission check.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu type passed to requestPermissions by
        // setRingtoneWithPermission. Types 1, 2 and 3 map to ringtone types 1, 2 and 4, so a
        // granted notification request (code 3) calls startSetRingtone with type 4.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the result, including codes handled by the
        // superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Method to inflate the main menu at the top.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share and refresh are removed from the inflated menu when not wanted. refreshMenuItem
        // stays null without the refresh action, so showRefreshProgress and hideRefreshProgress
        // then only change progressPending.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio, menu);

        // Show Share action, if permitted.
        if (showShareAction) {
            MenuItem shareActionItem = menu.findItem(R.id.menu_share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.share);
                }
            }
        } else {
            menu.removeItem(R.id.menu_share);
        }

        // Only include the refresh action when needed.
        if (needRefreshAction) {
            // If progress was requested before the menu existed, progressPending is set and the
            // spinner starts now on the found item.
            refreshMenuItem = menu.findItem(R.id.menu_refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.menu_refresh);
        }

        // Passes the inflater and menu on to the base class with true as its third argument.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Fills the context menu for a track in the list.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int selectedIndex) {
        // Returns with an empty menu for an invalid index or missing playlist, so
        // onContextItemSelected never receives an index this menu did not offer.
        if (playlist == null || !playlist.isValidIndex(selectedIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(selectedIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The track index becomes the item id, and onContextItemSelected reads it back with
            // getItemId.
            menu.add(GROUP_ID_TRACK_INFO, selectedIndex, 0, R.string.context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.context_menu_unknown_track);
        }

        // The ringtone entry also requires a device with phone service; alarm, notification and
        // share depend only on their flags.
        if (showRingtoneOption && hasPhoneService()) {
            menu.add(GROUP_ID_CONTEXT_SET_AS_RINGTONE, selectedIndex, 0, R.string.context_menu_set_as_ringtone);
        }

        if (showAlarmOption) {
            menu.add(GROUP_ID_CONTEXT_SET_AS_ALARM, selectedIndex, 0, R.string.context_menu_set_as_alarm);
        }

        if (showNotificationOption) {
            menu.add(GROUP_ID_CONTEXT_SET_AS_NOTIFICATION, selectedIndex, 0, R.string.context_menu_set_as_notification);
        }

        if (showShareOption) {
            menu.add(GROUP_ID_CONTEXT_SHARE_TRACK, selectedIndex, 0, R.string.context_menu_share_track);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play, pause and stop send actions to the service; fast-forward
     * and rewind go to the service only while it plays this playlist, and otherwise just move the
     * local selection; shuffle and repeat cycle the persisted modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service and starts the current index, or index 0 when
        // there is no playlist; nothing happens until the service is bound.
        if (id == R.id.play_button) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.alrozo.news.dubapps.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.alrozo.news.dubapps.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(PROJECT_NAME, "Play", "Audio472890");
            }
        } else if (id == R.id.pause_button) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop_button) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.ff_button) {
            // While the service plays this playlist, skipping is left to the service. Otherwise
            // the local playlist moves to its next track and the list is redrawn to show the new
            // selection; with no playlist the user sees a no-files toast.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next();
                RecyclerView.Adapter playlistView = recyclerView.getAdapter();
                if (playlistView != null) {
                    playlistView.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.no_files_found, Toast.LENGTH_LONG).show();
        } else if (id == R.id.rew_button) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous(Playlist.Trigger.MANUAL);
                RecyclerView.Adapter playlistView = recyclerView.getAdapter();
                if (playlistView != null) {
                    playlistView.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.no_files_found, Toast.LENGTH_LONG).show();
        } else if (id == R.id.shuffle_button) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any other mode counts as not
            // sequential and switches to SEQUENTIAL.
            if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.shuffle_on));
            } else {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.shuffle_off));
            }
        } else if (id == R.id.repeat_button) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step showing its
            // own confirmation toast.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeat_one));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeat_all));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_off));
                    break;
                default:
                    break;
            }
        }
    }

    /** Receives intents from Playlist Manager. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Reacts to the playlist manager's replies. LOADED and EXPANDED replace the activity's
         * playlist with the manager's current one and pass it to the service; NOT_LOADED starts an
         * expansion; ERROR stops the spinner only for expansion failures.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.alrozo.news.dubapps.Audio472890.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, because afterwards the comparison
                // would be against the new object. It is true when the service has no playlist or
                // holds one that isSameAs the old one.
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode currentPlaylistRepeatMode = getRepeatMode();
                Playlist.PlaylistMode currentPlaylistMode = getPlaylistMode();
                // Modes are captured first and put on the loaded playlist, so the persisted
                // shuffle and repeat choices win over whatever the file held.
                Playlist m = Audio472890_PlaylistManager.getCurrentPlaylist();

                if (m != null) {
                    // Replace the stub playlist in the main activity.
                    playlist = m;
                    playlist.repeatMode = currentPlaylistRepeatMode;
                    playlist.playlistMode = currentPlaylistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleButton(getPlaylistMode());
                    updateRepeatButton(getRepeatMode());

                    // The loaded playlist is given back to the manager and saved again.
                    savePlaylist();

                    // The service gets the new instance once more when it was on this playlist,
                    // even when syncServicePlaylist skipped it, and the resume position is reset.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (statusBlinker != null) {
                                statusBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.alrozo.news.dubapps.Audio472890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist as a background task.
                expandPlaylist();
            } else if ("com.alrozo.news.dubapps.Audio472890.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for LOADED but without saving, because the expand request
                // asked the manager to save after expanding.
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode currentPlaylistRepeatMode = getRepeatMode();
                Playlist.PlaylistMode currentPlaylistMode = getPlaylistMode();
                // Replace the stub playlist in the main activity.
                Playlist m = Audio472890_PlaylistManager.getCurrentPlaylist();
                if (m != null) {
                    playlist = m;
                    playlist.repeatMode = currentPlaylistRepeatMode;
                    playlist.playlistMode = currentPlaylistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleButton(getPlaylistMode());
                    updateRepeatButton(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops even when the manager holds no playlist, so a failed expansion
                // does not leave it running.
                hideRefreshProgress();
            } else if ("com.alrozo.news.dubapps.Audio472890.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.alrozo.news.dubapps.Audio472890.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a visible effect, ending the refresh spinner; loading
                // and saving errors are ignored.
                String status = intent.getStringExtra("com.alrozo.news.dubapps.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The extra must be an exact PlaylistStatus name; valueOf throws
                    // IllegalArgumentException for anything else.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
                    switch (statusCode) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Receives intents from AudioCacheService. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Registered in onStart for the ringtone service's result and error actions; both are received
     * and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.alrozo.news.dubapps.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.alrozo.news.dubapps.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }

    /**
     * Receives broadcast intents from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Applies playback broadcasts to the player UI. Everything is ignored unless the service
         * is playing this activity's playlist, so another screen's playback cannot change these
         * controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) return;

            if ("com.alrozo.news.dubapps.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.alrozo.news.dubapps.extra.STATE");
                intent.getIntExtra("com.alrozo.news.dubapps.extra.PLAYER_TYPE", 0);
                // The state extra must be an exact AudioService.State name, because valueOf throws
                // IllegalArgumentException for anything else.
                AudioService.State state = AudioService.State.valueOf(stateExtra);

                switch (state) {

                    // Preparing shows the service's now-playing text, shows pause, stops any blink
                    // and resets the position to zero.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        setPrevNextVisible(true);
                        stopStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setPositionText("0:00");
                        break;
                    // seekBar can be null here after onStop cleared it, so it is looked up before
                    // being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seek_bar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setPositionText("0:00");
                        setPrevNextVisible(false);
                        stopStatusBlink();

                        // On stop, a status line that shows anything but the stopped label is
                        // cleared. For example "Song A" becomes empty, while "Stopped" stays as it
                        // is.
                        if (statusText != null && !statusText.equals(getString(R.string.state_stopped))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        setPrevNextVisible(true);
                        stopStatusBlink();
                        break;
                    // Paused shows the play button and starts the blinking position text; Playing
                    // or Preparing stops the blink.
                    case Paused:
                        setPrevNextVisible(false);
                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // After any state change the list is redrawn so the rows can show the new state.
                RecyclerView.Adapter playlistView = recyclerView.getAdapter();
                if (playlistView != null) {
                    playlistView.notifyDataSetChanged();
                }

            } else if ("com.alrozo.news.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
                // The new position is shown only while seekBar is known; 0 is used if the extra is
                // missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.alrozo.news.dubapps.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setPositionText(TextFormatter.formatTime(position));
                }

            } else if ("com.alrozo.news.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.alrozo.news.dubapps.extra.NOW_PLAYING_TEXT");
                // Empty text is shown as the stopped label. If the service is stopped and the
                // status line does not show that label, the line is cleared rather than showing
                // the new text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.state_stopped);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.state_stopped))) {
                    text = "";
                }
                setStatusText(text);

            } else if ("com.alrozo.news.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.alrozo.news.dubapps.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the status line; a missing message leaves
                // it unchanged.
                String status = intent.getStringExtra("com.alrozo.news.dubapps.extra.ERROR_MESSAGE");
                if (status != null) {
                    setStatusText(status);
                }
            }
        }
    }

    /**
     * Handles the click events after a track context menu item is chosen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index set in onCreateTrackContextMenu; -1 means no track
        // and goes to the superclass. The info group is handled separately at the end, and a group
        // this activity does not know also goes to the superclass.
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            if (groupId != GROUP_ID_TRACK_INFO) {
                boolean playStarted = false;
                switch (groupId) {
                    // Menu types 1, 2 and 3 stand for ringtone, alarm and notification. Without
                    // write-settings permission, a dialog that can open the system settings comes
                    // first, and onActivityResult continues the request.
                    case GROUP_ID_CONTEXT_SET_AS_RINGTONE:
                        if (showRingtoneOption) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, trackIndex);
                            } else {
                                showWriteSettingsDialog(1, trackIndex);
                            }
                            return true;
                        }
                        break;
                    case GROUP_ID_CONTEXT_SET_AS_ALARM:
                        if (showAlarmOption) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, trackIndex);
                            } else {
                                showWriteSettingsDialog(2, trackIndex);
                            }
                            return true;
                        }
                        break;
                    case GROUP_ID_CONTEXT_SET_AS_NOTIFICATION:
                        if (showNotificationOption) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, trackIndex);
                            } else {
                                showWriteSettingsDialog(3, trackIndex);
                            }
                            return true;
                        }
                        break;
                    case GROUP_ID_CONTEXT_SHARE_TRACK: {
                        if (showShareOption) {
                            Intent sendIntent = null;
                            if (playlist != null) {
                                final AudioItem data = playlist.getItem(trackIndex);
                                if (data != null) {
                                    // The share text is the track label; the generic app share
                                    // text is used only when the label is empty.
                                    String label = buildTrackLabel(data);
                                    String subject = label.length() == 0 ? getString(R.string.share_this_track, AppInfo.getShareText(this, shareTextId)) : label;
                                    sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
                                } else {
                                    Toast.makeText(this, R.string.context_menu_open_error, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.no_files_found, Toast.LENGTH_LONG).show();
                            }
                            if (sendIntent != null) {
                                startActivity(sendIntent);
                                return true;
                            }
                        }
                        break;
                    }
                    // Only remote tracks that are not streams can be cached. The PLAY intent is
                    // wrapped in a PendingIntent for the cache service to fire once the download
                    // ends.
                    case GROUP_ID_CACHE_TRACK: {
                        // Cache the track and play it when the download completes.
                        if (playlist != null) {
                            final AudioItem data = playlist.getItem(trackIndex);
                            if (data != null && data.isRemote() && !data.type.isStream()) {
                                // Each PendingIntent gets a fresh request code from RequestCodes
                                // so it does not match, and so replace, one made earlier for
                                // another track.
                                final int playRequestCode = RequestCodes.next();
                                Playlist p = playlist;
                                String name = data.title;
                                Intent playIntent = new Intent("com.alrozo.news.dubapps.audio.action.PLAY", null, this, AudioService.class);

                                playIntent.putExtra("com.alrozo.news.dubapps.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.alrozo.news.dubapps.extra.PLAYER_TYPE", 0);
                                if (p != null) {
                                    playIntent.putExtra("com.alrozo.news.dubapps.extra.PLAYLIST_ID", p.id);
                                }
                                playIntent.putExtra("com.alrozo.news.dubapps.extra.PLAYLIST_MANAGER_PREFIX", Audio472890_PlaylistManager.getActionPrefix());
                                if (name != null && !name.isEmpty()) {
                                    playIntent.putExtra("com.alrozo.news.dubapps.extra.TITLE", name);
                                }
                                // The PLAY intent also carries a PendingIntent to the playlist
                                // manager's load action and the manager's action prefix, so the
                                // service can load this playlist from its file before playing.
                                Intent loadIntent = Audio472890_PlaylistManager.createLoadIntent(this, "Audio472890_playlist.json");
                                playIntent.putExtra("com.alrozo.news.dubapps.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    // With the cache service bound the download starts directly;
                                    // otherwise the same request goes by intent, with AUTOPLAY
                                    // true and the PendingIntent as the autoplay intent.
                                    if (cacheService != null) {
                                        cacheService.startDownload(data.uri, false, true, pendingIntent);
                                    } else {
                                        final Intent downloadIntent = new Intent("com.alrozo.news.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.alrozo.news.dubapps.extra.FROM_URI", data.uri);
                                        downloadIntent.putExtra("com.alrozo.news.dubapps.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.alrozo.news.dubapps.extra.AUTOPLAY_INTENT", pendingIntent);

                                        startService(downloadIntent);
                                    }
                                    // Counts as a play for analytics below. A track that is not
                                    // eligible leaves playStarted false, and the method still
                                    // returns true.
                                    playStarted = true;
                                } else {
                                    Toast.makeText(this, R.string.cache_track_error_message, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                    // Like caching, but without a play intent: the track is only downloaded, with
                    // autoplay off.
                    case GROUP_ID_DOWNLOAD_TRACK:
                        // Download the track without playing it.
                        if (playlist != null) {
                            final AudioItem data = playlist.getItem(trackIndex);
                            if (data != null && data.isRemote() && !data.type.isStream()) {
                                if (cacheService != null) {
                                    cacheService.download(data.uri, false);
                                    return true;
                                }
                                final Intent downloadIntent = new Intent("com.alrozo.news.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.alrozo.news.dubapps.extra.FROM_URI", data.uri);
                                downloadIntent.putExtra("com.alrozo.news.dubapps.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service; unlike download and delete, no
                    // intent is sent when it is missing.
                    case GROUP_ID_CANCEL_DOWNLOAD:
                        if (playlist != null && cacheService != null) {
                            final AudioItem data = playlist.getItem(trackIndex);
                            if (data != null) {
                                cacheService.cancelDownload(data.uri);
                                return true;
                            }
                        }
                        break;
                    case GROUP_ID_PLAY_TRACK:
                    case GROUP_ID_PLAY_TRACK2:
                        playTrack(trackIndex);
                        playStarted = true;
                        break;
                    // Pause and stop act only when the chosen track is the current one in the
                    // service's playlist, and resume is disabled before the action is sent.
                    case GROUP_ID_PAUSE_TRACK:
                        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.resumePosition = 0;
                            audioService.setResumeEnabled(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                        break;
                    case GROUP_ID_STOP_TRACK:
                        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.resumePosition = 0;
                            audioService.setResumeEnabled(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                        break;
                    // For the track the service is playing, playback seeks to 0 and its cached
                    // progress is reset. For any other track, only the cached progress is reset,
                    // which needs the cache service.
                    case GROUP_ID_RESTART_TRACK:
                        if (audioService != null && playlist != null) {
                            boolean handled = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                // restart the playing track
                                audioService.resumePosition = 0;
                                audioService.setResumeEnabled(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                }
                                handled = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                handled = true;
                            }
                            // The list is redrawn so the row shows the reset progress; either way
                            // the method ends up returning true.
                            if (handled) {
                                RecyclerView.Adapter playlistView = recyclerView.getAdapter();
                                if (playlistView != null) {
                                    playlistView.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    case GROUP_ID_DELETE_CACHED_TRACK:
                        if (playlist != null) {
                            final AudioItem data = playlist.getItem(trackIndex);
                            if (data != null) {
                                if (cacheService != null) {
                                    cacheService.deleteFile(data.uri);
                                    return true;
                                }
                                final Intent deleteIntent = new Intent("com.alrozo.news.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.alrozo.news.dubapps.extra.FROM_URI", data.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                // Analytics records a play only for the play groups and for a cache request that
                // produced a PendingIntent.
                if (playStarted) {
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent(PROJECT_NAME, "Play", "Audio472890");
                }
            } else if (playlist != null) {
                // Show Track Info.
                final AudioItem data = playlist.getItem(trackIndex);
                if (data != null) {
                    data.type.isStream();
                    // Storing the item and showing the progress dialog starts the lookup, because
                    // onPrepareDialog for that dialog reads pendingItem and launches the right
                    // task.
                    pendingItem = data;
                    showDialog(DIALOG_GET_WEBSITE_TEXT_PROGRESS);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Handles option menu selections.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left unhandled go to the superclass, and the method returns false only if the
        // superclass also declines.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.menu_what_is_new:
                Toast.makeText(this, R.string.menu_widget_explanation, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the list position first, then expands the playlist again in the
            // manager, which shows the spinner.
            case R.id.menu_refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(PROJECT_NAME, "Refresh", "Audio472890");
                Analytics.trackEvent(PROJECT_NAME, "Refresh", null);
                handled = true;
                break;
            case R.id.menu_repeat_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.menu_repeat_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.menu_repeat_one:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The share text prefers what the service is playing: its now-playing text, unless
            // empty or the stopped label, followed by a space and the URI of a remote track. With
            // an inactive service it falls back to the label of the playlist's current item, then
            // to the generic share text.
            case R.id.menu_share:
                String textMessage = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.state_stopped))) {
                        textMessage = getString(R.string.share_this_track, nowPlaying);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (textMessage.length() > 0) {
                            textMessage += " ";
                        }
                        textMessage += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildTrackLabel wraps the name in share_this_track, so this text is already
                    // a full sentence.
                    AudioItem track = playlist.getCurrentItem();
                    textMessage = buildTrackLabel(track);
                }
                if (textMessage.length() == 0) {
                    textMessage = getString(R.string.share_this_track, AppInfo.getShareText(this, shareTextId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, textMessage);
                startActivity(sendIntent);
                handled = true;
                break;
            // These two set the mode but leave handled false, so the superclass also receives the
            // item.
            case R.id.menu_sequential:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.menu_shuffle:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop_button:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The checked entries are synced with the persisted modes each time the menu opens; an
        // unknown repeat mode checks the OFF entry.
        MenuItem playlistMode = menu.findItem(R.id.menu_playlist_mode);
        if (playlistMode != null) {
            SubMenu modeMenu = playlistMode.getSubMenu();
            if (modeMenu != null) {
                Playlist.PlaylistMode currentPlaylistMode = getPlaylistMode();
                int defaultPlaylistModeId = currentPlaylistMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.menu_sequential : R.id.menu_shuffle;
                MenuItem playlistModeItem = modeMenu.findItem(defaultPlaylistModeId);
                if (playlistModeItem != null) {
                    playlistModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.menu_repeat_mode);
        if (repeatMode != null) {
            SubMenu modeMenu = repeatMode.getSubMenu();
            if (modeMenu != null) {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                int id;
                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        id = R.id.menu_repeat_one;
                        break;
                    case ALL_TRACKS:
                        id = R.id.menu_repeat_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.menu_repeat_off;
                        break;
                }
                MenuItem repeatModeItem = modeMenu.findItem(id);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the click for a playable entry in the list.
     *
     * @param position
     *     the position of the track in the list
     */
    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored; anything else is played and counted as a play.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();

        Analytics.trackEvent(PROJECT_NAME, "Play", "Audio472890");
    }

    /**
     * Starts playback for the given track, updating the list and the progress bar at once.
     *
     * @param trackIndex
     *     The track to play.
     */
    private void playTrack(int trackIndex) {
        // Selecting the index first keeps the list highlight right even when nothing can be played
        // yet.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is looked up in the adapter's playlist; with no adapter, an invalid index or no
        // service, nothing is started.
        PlaylistAdapter playlistView = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem data = null;
        if (playlistView != null) {
            data = playlistView.playlist != null ? playlistView.playlist.getItem(trackIndex) : null;
        }

        if (data != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumeEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.alrozo.news.dubapps.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling the cached TextView makes the next refreshPlayerUi reload the now-playing
            // text for the new track.
            nowPlayingText = null;
            // When not yet bound, the play intent is also used to bind; otherwise the controls
            // refresh at once instead of waiting for the state broadcast.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Update UI immediately instead of waiting for broadcast.
                refreshPlayerUi();
            }
        }
    }

    /**
     * Shows the shuffle button icon in the state matching the playlist mode.
     */
    private void updateShuffleButton(Playlist.PlaylistMode playlistMode) {
        // SEQUENTIAL and unknown modes reset the icon and use the inactive tint; SHUFFLE keeps the
        // current icon and only switches to the active tint.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.shuffle_button);
        if (shuffleButton != null) {
            int color;
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_playback_shuffle));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.btn_playback_shuffle));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the playlist mode on the activity's and the service's playlist and saves it.
     *
     * @param playlistMode
     *     New playlist mode.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String confirmationText) {
        // Setting SHUFFLE reshuffles the activity's playlist each time; SEQUENTIAL only changes
        // the mode.
        if (playlist != null) {
            playlist.playlistMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playlistInService;

        if (audioService != null) {
            playlistInService = audioService.getPlaylist();
        } else {
            playlistInService = null;
        }
        if (playlistInService != null) {
            playlistInService.playlistMode = playlistMode;
            boolean didSwap = false;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                // Reuse the activity's shuffle order when it fits the service's playlist.
                if (playlist != null && playlist.shuffleOrder != null && (playlistInService.tracks == null || playlistInService.tracks.size() == 0 || (playlist.shuffleOrder.size() == playlistInService.tracks.size()))) {
                    // The service reuses the activity's shuffle order when the sizes match or the
                    // service holds no tracks, so both play in the same order. For example, an
                    // order of 12 entries is copied to a 12-track service playlist, while a
                    // 10-track playlist shuffles itself.
                    playlistInService.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    didSwap = true;
                }
            }
            if (!didSwap) {
                if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                    playlistInService.shuffle();
                }
            }
        }
        updateShuffleButton(playlistMode);
        // The mode is stored by enum name with commit, which writes at once, so getPlaylistMode
        // reads it back right away.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", playlistMode.name());
                ed.commit();
            }
        }
        if (confirmationText != null && confirmationText.length() > 0) {
            showToast(confirmationText);
        }
    }

    /**
     * Updates the repeat button image and color to match the repeat mode.
     */
    private void updateRepeatButton(Playlist.RepeatMode playbackMode) {

        // ONE_TRACK has its own icon; OFF and ALL_TRACKS share an icon and differ by tint,
        // inactive for OFF and active otherwise.
        ImageView button = (ImageView) findViewById(R.id.repeat_button);
        if (button != null) {
            int color;
            switch (playbackMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_36dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_white_36dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_36dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, android.support.v7.preference.R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_36dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and the playlist and saves it.
     *
     * @param playbackMode
     *     New repeat mode.
     */
    private void setRepeatMode(Playlist.RepeatMode playbackMode, String confirmationText) {
        // The mode goes to the service, the local playlist and preferences, so playback, the
        // button and later loads agree.
        if (audioService != null) {
            audioService.setRepeatMode(playbackMode);
        }
        if (playlist != null) {
            playlist.repeatMode = playbackMode;
        }

        updateRepeatButton(playbackMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", playbackMode.name());
                ed.commit();
            }
        }

        if (confirmationText != null && confirmationText.length() > 0) {
            showToast(confirmationText);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; dismissing
     * the dialog calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Created on first use with an empty text, then reused; empty or null text shows
            // nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is newer than maxAgeMillis; the reply
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.alrozo.news.dubapps.Audio472890.PlaylistManager.action.LOAD", null, this, Audio472890_PlaylistManager.class);
        intent.putExtra("com.alrozo.news.dubapps.PlaylistManager.extra.FILENAME", "Audio472890_playlist.json");
        intent.putExtra("com.alrozo.news.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.alrozo.news.dubapps.Audio472890.PlaylistManager.action.SAVE", null, this, Audio472890_PlaylistManager.class);
        intent.putExtra("com.alrozo.news.dubapps.PlaylistManager.extra.FILENAME", "Audio472890_playlist.json");
        // The intent holds only the file name, so the playlist to save is handed over through the
        // manager's static current playlist before the service starts.
        Audio472890_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the playlist manager to expand the playlist from the resources and save it.
     */
    private void expandPlaylist() {
        // An empty playlist with the fixed name and the persisted modes becomes the manager's
        // current playlist, and the intent carries the resource array ids for the tracks. Because
        // SAVE_AFTER_EXPANDING is set, the manager writes the file itself, which is why the
        // EXPANDED handler does not save.
        Intent intent = new Intent("com.alrozo.news.dubapps.Audio472890.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio472890_PlaylistManager.class);

        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.name = "Audio472890/playlist_781057_704823_472890";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.playlistMode = getPlaylistMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        Audio472890_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.alrozo.news.dubapps.PlaylistManager.extra.FILES_RES_ID", R.array.audio_472890_file_metadata);
        intent.putExtra("com.alrozo.news.dubapps.PlaylistManager.extra.TITLES_RES_ID", R.array.audio_472890_image_metadata);
        intent.putExtra("com.alrozo.news.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.assets_description_text);
        intent.putExtra("com.alrozo.news.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.audio_track_format);
        intent.putExtra("com.alrozo.news.dubapps.PlaylistManager.extra.FILENAME", "Audio472890_playlist.json");
        intent.putExtra("com.alrozo.news.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded playlist to the service and keeps the service's current track
        // selected in it. If the service is on a playlist that matches neither the activity's nor
        // the new one, the method returns before setPlaylist and the service keeps its own
        // playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.sync();
                // When the service's playlist matches the activity's, the index search is skipped
                // and only the state is copied over.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = oldPlaylist.getCurrentIndex();
                    // The old index is kept only if it is set and the item there equals the
                    // service's current item. Otherwise the current item is searched in the new
                    // playlist by item, then by URI; for example, an item found at 5 selects index
                    // 5, and an item found in neither way gives -1, which leaves the new
                    // playlist's own index.
                    if (index == -1 || !AudioItem.areEqual(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's play state, which savePlaybackState
                // later stores by name.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Updates the list.
     */
    private void refreshPlaylistView() {
        // Attaches the adapter the first time, otherwise swaps in the new playlist. It then
        // scrolls to the row saved by savePlaybackState and runs any pending auto-play.
        if (recyclerView == null) {
            return;
        }

        // The first adapter receives cacheService as it is at that moment, possibly null.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, cacheService);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences gives this activity's own preference file, the one savePlaybackState
        // writes, not the shared file from getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean data = playlist.isSameAs(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !same). Auto-play runs when the service
                // is stopped, or when it is paused on a different playlist; a service playing
                // anything, or paused on this playlist, is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !data) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean data = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !data) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shared preference file for the shuffle and repeat modes, under a fixed name, so every
     * instance of this activity reads the same values.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.alrozo.news.dubapps.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.PlaylistMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistMode playlistMode = null;
        if (prefs != null) {
            String playlistModeName = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            // The default name makes a missing key read as SEQUENTIAL. An unknown stored name
            // makes valueOf throw, and the fallbacks below apply only when getPrefs returns null.
            playlistMode = Playlist.PlaylistMode.valueOf(playlistModeName);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playlistMode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // Same pattern as getPlaylistMode: a missing key reads as OFF, and the fallbacks to
            // the playlist, the service and OFF run only without preferences.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 for an empty list or when no row is fully
     * visible, and that is stored as 0. The playlist's state name and current index are written
     * only when a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int nListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (nListIndex == -1) {
                nListIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", nListIndex);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.state.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when both objects exist and the service's playlist isSameAs this one; most
     * playback UI updates depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Settings.System.canWrite exists from API 23; older versions grant the permission at install,
     * so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * progressPending records a request made before the menu existed; onCreateOptionsMenu starts
     * the spinner once refreshMenuItem is found.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            RefreshIndicator.start(refreshMenuItem);
            pending = false;
        } else {
            // The menu is not ready yet; show the progress once it is created.
            pending = true;
        }
        progressPending = pending;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            RefreshIndicator.stop(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the cache
     * service's path for it exists.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass that reads the activity's playlist and services through its activity field;
     * doInBackground returns whether any cache entry changed, and onPostExecute redraws the list
     * if so.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio472890 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            // Brings the cache states of the playlist items in line with the files and the player.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without a playlist or cache service, nothing is checked and false is returned.
            if (currentPlaylist != null && activity.cacheService != null) {
                final boolean storageAvailable = StorageHelper.isStorageAvailable();
                final boolean networkAvailable = StorageHelper.isNetworkAvailable();
                if (activity.audioService != null) {
                    boolean sameAsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item, and isCurrentItem is only acted on together with
                    // sameAsCurrent.
                    AudioItem currentItem = sameAsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int nIndex = 0; nIndex < itemCount && !isCancelled(); ++nIndex) {
                        AudioItem data = activity.playlist.getItem(nIndex);
                        if (data != null) {
                            String trackLocator = data.uri;
                            boolean isCurrentItem = data.matches(currentItem);

                            if (activity.cacheService.hasItem(trackLocator)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackLocator);
                                // The downloaded flag is checked against the file. For example, a
                                // flag set while storage is unavailable or the file is gone is
                                // cleared; a DOWNLOADED state without the flag gets the flag when
                                // the file exists and falls back to NONE when it does not.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(trackLocator, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(trackLocator, true);
                                    } else {
                                        activity.cacheService.setState(trackLocator, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status downloadState = cacheItem.state;
                                // A queued remote non-stream item restarts its download when the
                                // network is up. A PLAYING or STREAMING entry that is not the
                                // service's current item of this playlist is marked STOPPED.
                                if (networkAvailable && downloadState == CacheItem.Status.QUEUED) {
                                    if (data.isRemote() && !data.type.isStream()) {
                                        activity.cacheService.download(data.uri, false);
                                    }
                                } else if ((downloadState == CacheItem.Status.PLAYING
                                        || downloadState == CacheItem.Status.STREAMING) && (!sameAsCurrent || !isCurrentItem)) {
                                    activity.cacheService.setState(trackLocator, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves its state
                            // unchanged.
                            if (sameAsCurrent && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(trackLocator, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setState(trackLocator, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(trackLocator, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded-flag and file check runs;
                    // playback states are left alone.
                    int itemCount = activity.playlist.size();
                    for (int nIndex = 0; nIndex < itemCount && !isCancelled(); ++nIndex) {
                        AudioItem data = activity.playlist.getItem(nIndex);
                        if (data != null) {
                            String trackLocator = data.uri;

                            if (activity.cacheService.hasItem(trackLocator)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackLocator);
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(trackLocator, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(trackLocator, true);
                                    } else {
                                        activity.cacheService.setState(trackLocator, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object boolResult) {
            // The redraw is skipped when the task was cancelled or nothing changed.
            Boolean changed = (Boolean) boolResult;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter playlistView = activity.recyclerView.getAdapter();
                if (playlistView != null) {
                    playlistView.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Rebuilds the player controls from the service. The seek bar is looked up again each call;
     * when the service is missing or plays another playlist, the controls are reset to the stopped
     * state and the method returns.
     */
    void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seek_bar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPrevNextVisible(false);

                setPositionText("0:00");
                setDurationText("0:00");
                setStatusText(getString(R.string.state_stopped));
                stopStatusBlink();
                RecyclerView.Adapter playlistView = recyclerView.getAdapter();
                if (playlistView != null) {
                    playlistView.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            // For an active service the seek bar range is the track duration. The status line
            // takes the service's text when the TextView was dropped, no status was set, or the
            // status shows the stopped label.
            if (audioService.isActive()) {
                seekBar.setMax(audioService.getDuration());
                if (nowPlayingText == null || statusText == null || statusText.equals(getString(R.string.state_stopped))) {
                    setStatusText(audioService.getNowPlayingText());
                }

                int progressMillisecs = audioService.getPosition();

                if (progressMillisecs != -1) {
                    seekBar.setProgress(progressMillisecs);
                    setPositionText(TextFormatter.formatTime(progressMillisecs));
                } else {
                    seekBar.setProgress(0);
                    setPositionText("0:00");
                }
                int totalLength = audioService.getDuration();
                if (totalLength != -1) {
                    setDurationText(TextFormatter.formatTime(totalLength));
                } else {
                    setDurationText("0:00");
                }

                // Starts the one-second positionUpdater chain while playing; the updater ends it
                // by itself once playback stops.
                if (audioService.isPlaying()) {
                    // Call this method again in one second
                    seekBar.postDelayed(positionUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Set the seek bar listeners
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // A listener is installed on each refresh, replacing the previous one. Only user
                // drags seek, and only while this playlist is playing; the position text follows
                // the drag whenever the service is bound.
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setPositionText(TextFormatter.formatTime(progress));
                        }
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Play and pause visibility match the service's playing flag at the end of the
            // refresh.
            setPrevNextVisible(audioService.isPlaying());
        }
    }

    /**
     * Swaps the play and pause buttons: pause shows only when the argument is true and the service
     * is playing this playlist; play shows in every other case.
     */
    private void setPrevNextVisible(boolean playing) {
        // if audio is playing, hide play button and show pause button
        boolean audioPlayingOrBuffering;
        if (playing && isPlayingCurrentPlaylist()) {
            audioPlayingOrBuffering = true;
        } else {
            audioPlayingOrBuffering = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play_button);
        }
        if (playButton != null) {
            if (audioPlayingOrBuffering) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause_button);
        }
        if (pauseButton != null) {
            if (audioPlayingOrBuffering) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a share sentence for a track. A missing title gives the URI alone; otherwise the
     * title is followed by whichever of album, artist and year exist in parentheses, and a remote
     * track also gets a space and its URI.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackName = "";
        if (item != null) {
            String title = item.title;

            if (title == null || title.length() <= 0) {
                // Just show the file name if we don't have a title.
                if (item.uri != null && item.uri.length() > 0) {
                    trackName = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // For example, title "T" with album "A", no artist and year "2001" gives "T (A,
                // 2001)"; with only an artist "B" it gives "T (B)".
                if (!hasAlbum && !hasArtist && !hasYear) {
                    trackName = title;
                } else {
                    // Append the available details in parentheses.
                    trackName = title + " (";

                    if (hasAlbum) {
                        trackName += album;
                        if (hasArtist) {
                            trackName += ", " + artist;
                            if (hasYear) {
                                trackName += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                trackName += ", " + year;
                            }
                        }
                    } else {
                        if (hasArtist) {
                            trackName += artist;
                            if (hasYear) {
                                trackName += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                trackName += year;
                            }
                        }
                    }

                    trackName += ")";
                }
                String fileType;
                // The URI is appended only in the titled branch, so a remote track without a title
                // still shows its URI just once.
                if (item.isRemote()) {
                    if (trackName.length() > 0) {
                        fileType = " ";
                        trackName += fileType;
                    }
                    trackName += item.uri;
                }
            }
        }
        // Always wrapped in share_this_track, even when the name is empty because the item is null
        // or has neither title nor URI.
        return getString(R.string.share_this_track, trackName);
    }

    private static String getEventName() {
        return PROJECT_NAME.toLowerCase() + "_event";
    }

    /**
     * Maps ringtone types to labels: 1 is ringtone, 2 alarm, 4 notification, and any other value
     * throws IllegalArgumentException. Callers pass the mapped types, never the menu types 1 to 3.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    resId = R.string.ringtone_type_ringtone;
                    break;
                case 2:
                    resId = R.string.ringtone_type_alarm;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.ringtone_type_notification;
        }
        return getString(resId);
    }

    private void setRingtoneWithPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        // Without external storage permission the request waits. A rationale dialog comes first
        // when the system asks for one; its OK button requests the permission with the pending
        // type as request code, and onRequestPermissionsResult finishes the request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRingtoneType when OK is
                                // pressed, so it is the menu type stored on entry.
                                ActivityCompat.requestPermissions(Audio472890.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.permission_write_settings_explanation), listener, cancelListener);
                return;
            }
            // With no rationale needed, the permission is requested directly with the menu type as
            // request code, and pending values stay set for the callback.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // Menu types 1, 2 and 3 map to ringtone types 1, 2 and 4.
        switch (type) {
            case 1:
                startSetRingtone(index, 1);
                break;
            case 2:
                startSetRingtone(index, 2);
                break;
            case 3:
                startSetRingtone(index, 4);
                break;
            default:
                break;
        }
        // Reached only when permission is already held; the request runs at once and nothing stays
        // pending.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Keeps the request pending while the user decides. OK opens the system write-settings screen
     * for this package, whose result goes to onActivityResult; Cancel or dismissing clears the
     * pending values.
     */
    private void showWriteSettingsDialog(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.alrozo.news.dubapps"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void startSetRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        // Needs mounted external storage. Streams are refused with a toast naming the ringtone
        // type, and type 1 is refused on devices without phone service; otherwise
        // SetRingtoneService gets the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {
                AudioItem data = null;
                if (playlist.isValidIndex(trackIndex)) {
                    data = playlist.getItem(trackIndex);
                }
                if (data != null) {
                    // Streams cannot be used as ringtones.
                    if (data.type.isStream()) {
                        Toast.makeText(this, getString(R.string.ringtone_not_available, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        if (!hasPhoneService() && ringtoneType == 1) {
                            Toast.makeText(this, R.string.ringtone_only_not_available_on_this_phone, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(Audio472890.this, SetRingtoneService.class);
                        intent.putExtra("com.alrozo.news.dubapps.SetRingtoneService.AUDIO_ITEM", data);
                        intent.putExtra("com.alrozo.news.dubapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.alrozo.news.dubapps.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.context_menu_open_error, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.no_files_found, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.ringtone_no_external_storage_message, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows AudioItem info
     *
     * @param data
     *      The track to show.
     * @param info
     *      Stream details, or the empty instance if there are none.
     */
    void showTrackInfo(final AudioItem data, final StreamInfo info) {
        // Clearing these first marks the lookup finished, so the progress dialog's cancel listener
        // finds no task to cancel.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            // The handler was created on the main thread during construction, so the dialog work
            // runs there even when a background task calls this method.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(DIALOG_GET_WEBSITE_TEXT_PROGRESS);

                    // info is compared by identity with StreamInfo.empty(). With real stream info,
                    // a title such as "Live" on item "Radio" gives "Radio", two line separators
                    // and then "Live", and the stream lines are built from its numbers.
                    if (info != null && info != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = info.getTitle().length() > 0 ? data.title + newLine + newLine + info.getTitle() : data.title;
                        trackInfoShoutcast = "";
                        // relay other than 0 selects relay_served_by, and 0 selects
                        // relay_originated.
                        trackInfoShoutcast = getString(info.relay != 0 ? R.string.relay_served_by : R.string.relay_originated);
                        trackInfoShoutcast += newLine + getString(R.string.sender_id_and_listeners, info.senderId, info.listeners);
                        trackInfoShoutcast += newLine + getString(R.string.kbps, info.bitrate);
                        trackInfoShoutcast += newLine + getString(R.string.number_of_channels, info.channels);
                        trackInfoShoutcast += newLine + getString(R.string.bytes_per_audio_frame, info.frameSize);
                    } else {
                        trackInfoTitle = data.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = data.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_GET_WEBSITE_TEXT);
                    // The analytics label depends on whether the URI differs from lastBadHtml.
                    String type = hasNewBadHtml(data.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent(PROJECT_NAME, "Show Track Info", type);
                }
            });
        }
    }

    /**
     * Dialogs made through showDialog are created once per id and cached until removeDialog. The
     * info dialog keeps its view in trackInfoView, and both of its exits clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GET_WEBSITE_TEXT:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.dialog_view, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_information_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GET_WEBSITE_TEXT_PROGRESS: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.track_info_progress_message));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and removes the dialog, so
                // the next showDialog builds it fresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_WEBSITE_TEXT_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog. For the info dialog it copies the current trackInfo fields
        // into the view; for the progress dialog it starts a new lookup for pendingItem.
        if (id == DIALOG_GET_WEBSITE_TEXT) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text_1);

                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_info_no_title));
                }

                // Hide Artist if not available, otherwise set it.
                View artistHeader = trackInfoView.findViewById(R.id.artist_header);
                View artistHeaderDivider = trackInfoView.findViewById(R.id.artist_header_divider);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist);
                // Each section (artist, album, year, the trackInfoShoutcast text, description) is
                // shown only when its text is non-empty, with its header and divider hidden along
                // with it.
                boolean bNeedArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;

                if (bNeedArtist) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistHeaderDivider != null) {
                        artistHeaderDivider.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistHeaderDivider != null) {
                        artistHeaderDivider.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                // Show Album if available, hide if not.
                View albumHeader = trackInfoView.findViewById(R.id.album_header);
                View albumHeaderDivider = trackInfoView.findViewById(R.id.album_header_divider);

                TextView album = (TextView) trackInfoView.findViewById(R.id.album);

                boolean bNeedAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                if (bNeedAlbum) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumHeaderDivider != null) {
                        albumHeaderDivider.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumHeaderDivider != null) {
                        albumHeaderDivider.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                // Show year if available, hide if not.
                View yearHeader = trackInfoView.findViewById(R.id.year_header);
                View yearHeaderDivider = trackInfoView.findViewById(R.id.year_header_divider);

                TextView year = (TextView) trackInfoView.findViewById(R.id.year);

                boolean bNeedYear = trackInfoYear != null && trackInfoYear.length() > 0;
                if (bNeedYear) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearHeaderDivider != null) {
                        yearHeaderDivider.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearHeaderDivider != null) {
                        yearHeaderDivider.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                // Show Shoutcast status if available, hide if not.
                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_header);
                View shoutcastHeaderDivider = trackInfoView.findViewById(R.id.shoutcast_header_divider);

                TextView shoutcastInfo = (TextView) trackInfoView.findViewById(R.id.shoutcast_info);

                boolean bNeedStatus = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                if (bNeedStatus) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastHeaderDivider != null) {
                        shoutcastHeaderDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastInfo != null) {
                        shoutcastInfo.setText(trackInfoShoutcast);
                        shoutcastInfo.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastHeaderDivider != null) {
                        shoutcastHeaderDivider.setVisibility(View.GONE);
                    }
                    if (shoutcastInfo != null) {
                        shoutcastInfo.setVisibility(View.GONE);
                    }
                }

                // Show the description if available, hide if not.
                View descriptionHeader = trackInfoView.findViewById(R.id.description_header);
                View descriptionHeaderDivider = trackInfoView.findViewById(R.id.description_header_divider);

                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                boolean bNeedDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
                if (bNeedDescription) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionHeaderDivider != null) {
                        descriptionHeaderDivider.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // Restore the scroll position of the description.
                        final ScrollView scrollView = ((ScrollView) trackInfoView.findViewById(R.id.scroll_view));
                        // The scroll is posted so it runs after the restored text has been laid
                        // out; scrolling right away would use the old content height.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionHeaderDivider != null) {
                        descriptionHeaderDivider.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_WEBSITE_TEXT_PROGRESS) {
            // Streams are queried over the web unless their URI equals lastBadHtml, in which case
            // the dialog opens with empty stream info. Assets and remote files use their own
            // tasks, and every task reports back through a callback bound to this activity and the
            // item.
            final AudioItem data = pendingItem;
            if (data != null) {
                if (data.type.isStream()) {
                    // Query the stream only if it has not failed before.
                    if (hasNewBadHtml(data.uri)) {
                        pendingItem = data;
                        WebTrackInfoTask task = new WebTrackInfoTask(new AudioStreamInfoListener(this, data));
                        trackInfoTask = task;
                        task.execute(data.uri);
                        return;
                    }
                    showTrackInfo(data, StreamInfo.empty());
                    return;
                }
                pendingItem = data;
                if (data.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(new AudioTrackInfoCallback(this, data));
                    trackInfoTask = task;
                    try {
                        String filename = data.uri;
                        String dataFolder = playlist.folder;
                        // The asset path is the playlist folder plus the URI. For example, folder
                        // "audio" and "a.mp3" give "audio/a.mp3", while an empty or null folder
                        // leaves "a.mp3".
                        String path = dataFolder != null && !"".equals(dataFolder) ? dataFolder + "/" + filename : filename;
                        task.execute(getAssets().openFd(path));
                    } catch (IOException e) {
                        // If the asset cannot be opened, the lookup state is cleared and an error
                        // task is posted to the handler.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new AudioTrackInfoErrorTask(this, data));
                        }
                    }
                    return;
                }
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(new AudioTrackInfoCallback(this, data));
                trackInfoTask = task;
                task.execute(data.uri);
            } else {
                // Without a pending item the progress dialog is removed and the failure is shown.
                if (handler != null) {
                    // A progress dialog with no pending item, for example after a restore without
                    // one, posts the connection error task and records an analytics event.
                    handler.post(new AudioConnectionErrorTask(this));
                }
                Analytics.trackEvent(PROJECT_NAME, "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * True for a non-null path that differs from the last stored bad value; a null lastBadHtml
     * counts as different.
     */
    private boolean hasNewBadHtml(String filepath) {
        return filepath != null && !filepath.equals(lastBadHtml);
    }

    /**
     * -1 means no swatch color, which leaves the player background as it is; the accent is applied
     * in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.playerControls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * -1 selects the theme's colorAccent; if that attribute does not resolve, activeColor keeps
     * its previous value.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            // No color given, so use the theme's color.
            int colorAttr = ThemeUtils.resolveResourceId(this, R.attr.colorAccent);
            if (colorAttr != 0) {
                accentColor = ThemeUtils.getDefaultColor(ThemeUtils.loadColorStateList(this, colorAttr));
                activeColor = accentColor;
            }
        } else {
            activeColor = accentColor;
        }

        // inactiveColor starts equal to activeColor and is derived from the accent's color state
        // list only when that list can be resolved.
        inactiveColor = activeColor;

        // Derive the inactive color from the theme's color list if there is one.
        int accentRes = ThemeUtils.resolveResourceId(this, R.attr.colorAccent);
        if (accentRes != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.loadColorStateList(this, accentRes), activeColor);
        }

        // Play, pause, fast-forward, rewind and the position, now-playing and duration texts get
        // the active color.
        ImageView button = (ImageView) findViewById(R.id.play_button);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause_button);
        if (button != null) {
            button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView nowPlayingText = (TextView) findViewById(R.id.now_playing_text);
        if (nowPlayingText != null) {
            nowPlayingText.setTextColor(activeColor);
        }

        TextView positionText = (TextView) findViewById(R.id.position_text);
        if (positionText != null) {
            positionText.setTextColor(activeColor);
        }

        ImageView buttonView = (ImageView) findViewById(R.id.ff_button);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.rew_button);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start inactive here; updateShuffleButton and updateRepeatButton tint
        // them by mode later.
        buttonView = (ImageView) findViewById(R.id.shuffle_button);
        if (buttonView != null) {
            buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.repeat_button);
        if (buttonView != null) {
            buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView durationText = (TextView) findViewById(R.id.duration);
        if (durationText != null) {
            durationText.setTextColor(activeColor);
        }
    }

    /**
     * Sets the status text for the player.
     *
     * @param text
     *      The status text.
     */
    private void setStatusText(String text) {
        // The text is stored even when the view is missing, so it can be saved and shown once the
        // view is found.
        statusText = text;
        if (nowPlayingText == null) {
            nowPlayingText = (TextView) findViewById(R.id.now_playing_text);
        }
        if (nowPlayingText != null) {
            nowPlayingText.setText(text);
        }
    }

    /**
     * setPositionText
     *
     * @param text
     *      The text for the current seek position
     */
    private void setPositionText(String text) {
        // Looked up lazily because the controls come from the inflated stub; with no position_text
        // view, nothing is shown.
        if (positionText == null) {
            positionText = (TextView) findViewById(R.id.position_text);
        }
        if (positionText != null) {
            positionText.setText(text);
        }
    }

    private void setDurationText(String text) {
        // Looked up lazily like the other player texts; calls without the view are ignored.
        if (durationText == null) {
            durationText = (TextView) findViewById(R.id.duration);
        }
        if (durationText != null) {
            durationText.setText(text);
        }
    }

    /**
     * Without a known positionText nothing is stopped. Otherwise the text is forced visible so it
     * is not left hidden partway through a blink.
     */
    private void stopStatusBlink() {
        if (statusBlinker != null && positionText != null) {
            statusBlinker.stop();
            positionText.setVisibility(View.VISIBLE);
        }
    }

    /** The lookup is over. */
    void endTrackInfoLookup() {
        // Clears the same pair that showTrackInfo and the progress dialog's cancel listener clear,
        // so no finished lookup is kept or saved.
        trackInfoTask = null;
        pendingItem = null;
    }
}
