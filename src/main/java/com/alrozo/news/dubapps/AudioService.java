/*
 * Keeps one MediaPlayer at a time: play() releases the old one, builds a new one, sets its source
 * and prepares it asynchronously, and the prepared listener seeks, marks the state Playing and
 * starts with audio focus. Every state change goes through setState, which mirrors the state onto
 * the playlist and broadcasts it. A PLAY for a playlist the service does not hold is parked in the
 * pending fields until the static playlist callbacks deliver that playlist on the main thread.
 * FocusHelper pauses and resumes on focus changes, and the protected hooks let subclasses follow
 * playback.
 */
package com.alrozo.news.dubapps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

import unnamed.PlayerControls;
import unnamed.ServiceBinder;

/**
 * Plays the tracks of a playlist on a MediaPlayer. Screens bind to it for its state and drive it
 * with start intents (PLAY, PAUSE, STOP, SKIP, REWIND, RESET, SHUFFLE); it reports on the local
 * broadcast bus: STATE_CHANGED, TRACK_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, ERROR.
 * A remote track that the download cache holds is played from its file.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * play() sets Preparing, the prepared listener sets Playing, pause and resume toggle Paused,
     * and stop or an error sets Stopped.
     */
    public enum State { Preparing, Stopped, Playing, Paused }

    enum FocusState { Focused, NoFocusNoDuck, NoFocusCanDuck }

    private static final String ACTION = "com.alrozo.news.dubapps.audio.action.";
    private static final String EXTRA = "com.alrozo.news.dubapps.extra.";
    private static final String BROADCAST = "com.alrozo.news.dubapps.broadcast.";

    /** The running player, for the playlist managers' static notifications. */
    private static AudioService running;

    /** Set by the screens: 0 for the Audio player, 2 for the podcast player. */
    public int playerType;
    public State state = State.Stopped;
    /**
     * -1 while no track has been played; startPlayback compares it with the requested index to
     * tell whether a PLAY repeats the current track.
     */
    public int trackIndex = -1;
    /** Where the next track starts, in milliseconds, when resuming is enabled. */
    public int resumePosition;
    /**
     * Null whenever there is no player, since releasePlayer clears it.
     */
    PlayerControls playerControls;
    FocusState focusState = FocusState.NoFocusNoDuck;
    FocusHelper focusHelper;

    /**
     * Main-thread handler, so the static playlist callbacks, which may come from any thread, touch
     * the pending fields and the player on one thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private Playlist playlist;
    /**
     * The shared empty item doubles as "no track"; broadcastPosition compares against it by
     * identity.
     */
    private AudioItem currentItem = AudioItem.empty();
    private AudioFocusRequest focusRequest;
    private boolean resumeEnabled = true;
    /**
     * One-shot: startPlayback reads it and clears it on the same call.
     */
    private boolean forceRestart;
    private boolean active;
    private boolean streaming;
    /**
     * True from onPrepared until releasePlayer; getPosition, getDuration, pause and seekTo check
     * it.
     */
    private boolean prepared;
    /**
     * Set only by a pause that losing focus for a while caused; a focus gain resumes only then.
     */
    private boolean pausedForFocus;
    /**
     * Milliseconds to seek to once prepared; 0 or less means start at the beginning.
     */
    private int seekOnPrepared;
    private String notificationText = "";
    /**
     * A PLAY parked until its playlist's manager reports the playlist; null when none waits.
     */
    private String pendingPlaylistId;
    private int pendingTrack;
    private int pendingSeek;

    @Override
    public void onCreate() {
        super.onCreate();
        // Only the newest instance is remembered; onDestroy clears it only if it still points
        // here.
        running = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        focusHelper = new FocusHelper();
        playerType = getServiceType();
        // Android O and later need the channel before the "audio_player" notification can be
        // shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_player", getString(R.string.channel_audio_player), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, and START_NOT_STICKY keeps the system from recreating
        // the service just to deliver one.
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            startPlayback(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getSkipAction().equals(action)) {
            skipNext();
        } else if (getRewindAction().equals(action)) {
            rewind();
        } else if (getResetAction().equals(action) && playlist != null) {
            playlist.reset();
        } else if (getShuffleAction().equals(action) && playlist != null) {
            playlist.shuffle();
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        // Each action is the shared prefix plus a verb, as in
        // com.alrozo.news.dubapps.audio.action.PLAY; onStartCommand compares intents against
        // these.
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    public String getResetAction() {
        return ACTION + "RESET";
    }

    public String getShuffleAction() {
        return ACTION + "SHUFFLE";
    }

    /** The manager has loaded a playlist; a PLAY waiting for it now plays. Any thread. */
    public static void onPlaylistLoaded(Playlist playlist) {
        onPlaylistFromManager(playlist, true);
    }

    /**
     * The manager is replacing a playlist with its expanded copy. A PLAY waiting for that playlist
     * is dropped: its track index belongs to the list before expanding.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistFromManager(playlist, false);
    }

    /**
     * Both paths clear a matching pending PLAY, but only a loaded playlist plays it. A PLAY for
     * playlist "p" at track 3 parks p and 3; onPlaylistLoaded(p) sets the playlist and plays track
     * 3, while onPlaylistExpanded(p) only drops the request. With no running service or a null
     * playlist, nothing happens.
     */
    private static void onPlaylistFromManager(final Playlist playlist, final boolean play) {
        final AudioService service = running;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playlist.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        if (play) {
                            service.setPlaylist(playlist);
                            // A parked index of -1 (no TRACK_INDEX) plays the first track.
                            service.play(service.pendingTrack < 0 ? 0 : service.pendingTrack, service.pendingSeek);
                        }
                    }
                }
            });
        }
    }

    /**
     * Plays TRACK_INDEX (the current track when absent) from SEEK_TO. A paused track resumes; the
     * track already playing goes on. When PLAYLIST_ID names a playlist the player does not hold,
     * PLAYLIST_LOAD_INTENT asks its manager to load it, and it plays once loaded.
     */
    void startPlayback(Intent intent) {
        // Set even when this call ends up waiting for a playlist or returns without playing.
        active = true;
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        int seek = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
        // A playlist the player does not hold never plays on this call: it is parked when a load
        // intent comes with it and ignored otherwise.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (load != null) {
                pendingPlaylistId = playlistId;
                pendingTrack = index;
                pendingSeek = seek;
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // A load intent that cannot be sent leaves nothing waiting.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // With no index given, the playlist's current track plays if valid, otherwise the one
            // next() picks.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : playlist.next();
        }
        // With track 2 paused, PLAY for 2 with no SEEK_TO resumes; with SEEK_TO 0 it restarts.
        // With track 2 playing or preparing, the same PLAY does nothing; any other index plays
        // that track.
        boolean sameTrack = index == trackIndex && !forceRestart && seek < 0;
        forceRestart = false;
        if (sameTrack && state == State.Paused) {
            resume();
        } else if (!sameTrack || state == State.Stopped) {
            play(index, seek);
        }
    }

    /** Plays a URL given as the intent's data, alone. */
    void startUrlPlayback(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            // A one-track playlist named by the URL; setPlaylist stops the current one first
            // unless it counts as the same playlist.
            Playlist.Builder builder = new Playlist.Builder(null);
            builder.name = uri.toString();
            builder.tracks.add(new AudioItem(uri.toString(), intent.getStringExtra(EXTRA + "TITLE"), null, AudioItem.Type.FILE));
            setPlaylist(builder.build());
            play(0, -1);
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            startPlayback(intent);
        }
    }

    void play(int index, int seek) {
        // An index the playlist has no item for stops the player.
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            stop();
            return;
        }
        releasePlayer();
        // Worked out before trackIndex is overwritten, so TRACK_CHANGED goes out only for a new
        // index or a different track.
        boolean changed = index != trackIndex || !item.matches(currentItem);
        trackIndex = index;
        playlist.setCurrentIndex(index);
        currentItem = item;
        // An explicit seek wins, then the saved resume position if resuming is on, then 0; seek -1
        // with resumePosition 45000 starts at 45 s. resumePosition is cleared so it applies to one
        // track only.
        seekOnPrepared = seek >= 0 ? seek : resumeEnabled ? resumePosition : 0;
        resumePosition = 0;
        player = new MediaPlayer();
        player.setAudioAttributes(getAudioAttributes());
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Order on ready: prepared is set, onPrepared seeks and sets Playing, onMetadata runs,
        // then playback starts with focus if the state is still Playing.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                prepared = true;
                AudioService.this.onPrepared(mediaPlayer);
                onMetadata(currentItem.uri);
                if (state == State.Playing) {
                    requestAudioFocus();
                    mediaPlayer.start();
                    onPlaybackStarted();
                }
            }
        });
        try {
            // A source that cannot be opened broadcasts ERROR and stops, which releases the new
            // player too.
            setDataSource(item);
        } catch (IOException | RuntimeException e) {
            error(e.toString());
            return;
        }
        // Streams get controls without seeking.
        playerControls = new PlayerControls(player, !item.type.isStream());
        setNotificationText(getTrackName());
        setState(State.Preparing);
        if (changed) {
            Intent intent = broadcast("TRACK_CHANGED");
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
            broadcaster.sendBroadcast(intent);
        }
        // Called last, so the state and broadcasts are in place before the prepared listener can
        // run.
        player.prepareAsync();
    }

    private void setDataSource(AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            String folder = playlist.folder;
            // Asset names are relative to the playlist's folder when it has one; the descriptor is
            // closed when setDataSource returns.
            try (AssetFileDescriptor file = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)) {
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            }
        } else if (item.isRemote()) {
            AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
            // A remote track plays from its file only when the "audio_cache.dat" cache marks it
            // downloaded and the file still exists; a marked track whose file was deleted streams.
            File file = cache != null && cache.isDownloaded(item.uri) ? new File(cache.getFilePath(item.uri)) : null;
            streaming = file == null || !file.exists();
            player.setDataSource(streaming ? item.uri : file.getPath());
        } else {
            player.setDataSource(item.uri);
        }
    }

    /** Called when the track is ready; the player starts after this when the state is Playing. */
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Seeking is skipped for position 0 and for controls without SEEK_TO, so streams always
        // start where they are.
        if (seekOnPrepared > 0 && playerControls.isActionSupported(PlayerControls.Action.SEEK_TO)) {
            playerControls.seekTo(seekOnPrepared);
        }
        setState(State.Playing);
        setNotificationText(getTrackName());
        updateNotification();
    }

    private void resume() {
        // Undoes pause(); clears pausedForFocus, which only a focus pause sets.
        requestAudioFocus();
        player.start();
        pausedForFocus = false;
        setState(State.Playing);
        onPlaybackStarted();
        updateNotification();
    }

    /** byUser is false for a pause on losing audio focus for a while, which regaining it undoes. */
    void pause(boolean byUser) {
        // Ignored unless playing with a prepared player, so a track still Preparing cannot be
        // paused.
        if (state == State.Playing && prepared) {
            player.pause();
            pausedForFocus = !byUser;
            setState(State.Paused);
            // Sends the position where playback stopped to the screens and to onProgress.
            broadcastPosition(getPosition());
            onPlaybackPaused();
            updateNotification();
        }
    }

    void stop() {
        // onPlaybackStopped runs only on a real change to Stopped, so repeated STOPs do not call
        // it again.
        boolean wasStopped = state == State.Stopped;
        releasePlayer();
        active = false;
        setState(State.Stopped);
        setNotificationText("");
        abandonAudioFocus();
        // Also removes the foreground notification.
        stopForeground(true);
        if (!wasStopped) {
            onPlaybackStopped();
        }
    }

    void skipNext() {
        int index = playlist == null ? -1 : playlist.next();
        // next() gives -1 at the end of the playlist, and then nothing happens.
        if (index >= 0) {
            // Seek 0 starts the track from the beginning rather than from the resume position.
            play(index, 0);
        }
    }

    void rewind() {
        int index = playlist == null ? -1 : playlist.previous(Playlist.Trigger.MANUAL);
        if (index >= 0) {
            play(index, 0);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackCompleted();
        // ONE_TRACK replays the same index; otherwise the next one plays, or the player stops when
        // next() gives -1.
        int index = playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK ? trackIndex : playlist.next();
        if (index >= 0) {
            play(index, 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        error("Playback error " + what);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void error(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
        // ERROR goes out before the STATE_CHANGED for Stopped.
        stop();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared with the player, so position and duration read -1 until the next track is ready.
        prepared = false;
        playerControls = null;
    }

    private Intent broadcast(String action) {
        Intent intent = new Intent(BROADCAST + action);
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcastPosition(int position) {
        // Nothing is reported while no track is current.
        if (currentItem != AudioItem.empty()) {
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "FILE", currentItem.uri);
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcaster.sendBroadcast(intent);
            onProgress(currentItem.uri, position);
        }
    }

    void setState(State state) {
        this.state = state;
        if (playlist != null) {
            // Mirrored so holders of the playlist see the player's state.
            playlist.state = state;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
        broadcaster.sendBroadcast(intent);
    }

    /** The text of the track now on; empty when none is. */
    void setNotificationText(String text) {
        notificationText = text;
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        broadcaster.sendBroadcast(intent);
    }

    /** Keeps the player in the foreground with its text while a track is on; it opens the playlist's screen. */
    void updateNotification() {
        // A stopped player shows no notification, so a late call after stop does not put it back.
        if (state == State.Stopped) {
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_player")
                .setSmallIcon(state == State.Playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getString(R.string.app_name)).setContentText(notificationText)
                .setOngoing(true).setOnlyAlertOnce(true).setShowWhen(false);
        if (playlist != null) {
            // A full class name wins; otherwise the playlist's activity name is taken relative to
            // the package, so name X becomes package + "." + X.
            String activity = playlist.activityClassName != null ? playlist.activityClassName : getPackageName() + "." + playlist.activityName;
            Intent open = new Intent().setClassName(this, activity).putExtra("fromNotification", true).putExtra("TRACK_INDEX", trackIndex);
            // The tap opens the screen only when that activity exists in the app.
            if (getPackageManager().resolveActivity(open, 0) != null) {
                builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
        Notification notification = builder.build();
        // Each call replaces the notification under the same id and keeps the service in the
        // foreground.
        startForeground(R.id.notification_audio_player, notification);
    }

    String getTrackName() {
        // Falls back to the uri when the track has no title.
        return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    void requestAudioFocus() {
        boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusHelper.requestFocus(getAudioFocusRequest()) : focusHelper.requestFocus(getStreamType());
        if (granted) {
            focusState = FocusState.Focused;
        }
    }

    /** Built once: focus is given up with the request it was gained with. */
    AudioFocusRequest getAudioFocusRequest() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes()).setOnAudioFocusChangeListener(focusHelper).build();
        }
        return focusRequest;
    }

    void abandonAudioFocus() {
        // Gives up focus only while holding it; if the system refuses, focusState stays Focused.
        if (focusState == FocusState.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusHelper.abandonFocus(getAudioFocusRequest()) : focusHelper.abandonFocus())) {
            focusState = FocusState.NoFocusNoDuck;
        }
    }

    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    /** The player type reported until a screen sets one. */
    int getServiceType() {
        return 0;
    }

    protected void onMetadata(String id) {
    }

    protected void onProgress(String id, long progress) {
    }

    protected void onPlaybackStarted() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackCompleted() {
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Another playlist stops the player first; the same playlist in a new object takes over the
     * player's state.
     */
    public void setPlaylist(Playlist playlist) {
        // The same object, or one that isSameAs the current playlist, takes over the current
        // state; a different playlist or null stops playback and forgets the track.
        if (playlist != this.playlist && (playlist == null || !playlist.isSameAs(this.playlist))) {
            stop();
            trackIndex = -1;
            currentItem = AudioItem.empty();
        } else if (playlist != null) {
            playlist.state = state;
        }
        this.playlist = playlist;
    }

    /** AudioItem.empty() while no track is current. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }

    /** The next PLAY starts its track over even when it is the one paused or playing. */
    public void setForceRestart(boolean restart) {
        forceRestart = restart;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** A screen has given the player a playlist to play, or a track is on. */
    public boolean isActive() {
        return active;
    }

    public int getPlayerType() {
        return playerType;
    }

    /** Milliseconds, -1 before the track is ready. */
    public int getPosition() {
        // The prepared check keeps the player from being asked while it is null or not ready.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, -1 before the track is ready. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int milliseconds) {
        // Seeks only a prepared track whose controls allow it, then reports the new position.
        if (prepared && playerControls.isActionSupported(PlayerControls.Action.SEEK_TO)) {
            playerControls.seekTo(milliseconds);
            broadcastPosition(milliseconds);
        }
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        // streaming keeps its value after stop, so it counts only while not Stopped.
        return streaming && state != State.Stopped;
    }

    public boolean isPlayingFile() {
        return !streaming && state != State.Stopped;
    }

    public String getNowPlayingText() {
        return state == State.Stopped ? getString(R.string.state_stopped) : notificationText;
    }

    public boolean isNowPlayingAvailable() {
        return state != State.Stopped && !TextUtils.isEmpty(notificationText);
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /**
     * Gains and gives up audio focus, and pauses while another app has it: for good on a
     * permanent loss, until it comes back on a passing one.
     */
    class FocusHelper implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Fetched when onCreate builds the helper, after super.onCreate has run.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int change) {
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
                // A gain resumes only a pause that losing focus caused; a pause by the user stays.
                if (state == State.Paused && pausedForFocus) {
                    resume();
                }
            } else {
                // Every loss pauses; a permanent loss pauses as if by the user, so regaining focus
                // does not resume. A transient loss pauses with pausedForFocus set, and the next
                // gain resumes.
                focusState = change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ? FocusState.NoFocusCanDuck : FocusState.NoFocusNoDuck;
                pause(change == AudioManager.AUDIOFOCUS_LOSS);
            }
        }
    }
}
