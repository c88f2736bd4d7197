/*
 * Loads, expands and saves a Playlist in a background IntentService and reports each outcome as a
 * local broadcast carrying the filename, status or playlist id. setStatus writes progress to a
 * volatile field and also to a private SharedPreferences entry, so the static helpers can read it
 * from other components. The active playlist lives in a static field. A successful LOAD sets it,
 * EXPAND builds an enlarged copy from string-array resources and puts that in its place, and SAVE
 * writes whatever it holds to a file. CANCEL is caught in onStartCommand on the main thread, while
 * the worker may still be busy, and flags the running loader and expander.
 */
package com.alrozo.news.dubapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.PlaylistStatus;

@SuppressWarnings("unused")
public class Podcast31472_PlaylistManager extends IntentService {

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Podcast31472_PlaylistManager() {
        super("Podcast31472_PlaylistManager");
    }

    public static final String PREFIX = "com.alrozo.news.dubapps.Podcast31472.PlaylistManager.";

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Shared by all callers through getCurrentPlaylist and setCurrentPlaylist; it outlives any one
     * service instance and is written on the worker thread by LOAD and EXPAND.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Reads the persisted status rather than the instance field, so it answers even when no
     * service is running. An absent key gives UNKNOWN, and valueOf would throw
     * IllegalArgumentException on a stored string that is not a PlaylistStatus name; setStatus
     * only writes name() values.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
                "com.alrozo.news.dubapps.Podcast31472.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            String key = "STATUS";
            if (sp.contains(key)) {
                String s = sp.getString(key, PlaylistStatus.UNKNOWN.name());
                return PlaylistStatus.valueOf(s);
            }
        }
        return ret;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        Podcast31472_PlaylistManager.currentPlaylist = playlist;
    }
    public static final String ACTION_LOAD = PREFIX
            + "action.LOAD";
    public static final String ACTION_SAVE = PREFIX
            + "action.SAVE";
    public static final String ACTION_EXPAND = PREFIX
            + "action.EXPAND";
    public static final String ACTION_CANCEL = PREFIX
            + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX
            + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX
            + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * The extra keys use their own prefix rather than PREFIX, so callers must use these constants
     * and not build the keys from getPrefix().
     */
    public static final String EXTRA_FILENAME = "com.alrozo.news.dubapps.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.alrozo.news.dubapps.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.alrozo.news.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alrozo.news.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.alrozo.news.dubapps.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.alrozo.news.dubapps.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.alrozo.news.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.alrozo.news.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.alrozo.news.dubapps.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * status and cancelled are volatile because onStartCommand and onDestroy run on the main
     * thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Each operation replaces these with a fresh object, and the main thread reads them to cancel
     * whatever is currently running.
     */
    private volatile Playlist.Storage playlistLoader;
    private volatile Playlist.Expander playlistExpander;


    /**
     * Returns null on any failure and leaves the reason in status: STALE, NOT_FOUND or
     * ERROR_LOADING, or still LOADING when the loader reports cancellation or failure without
     * throwing.
     */
    private Playlist loadPlaylist(String path, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.Storage();
        if (this.playlistLoader != null) {
            try {
                // Age is measured from when loading began, not from when it finished.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, path);
                if (this.playlistLoader.isCancelled()
                        || this.playlistLoader.hasFailed()) {
                    return playlist;
                }
                long modifiedDelta = now - this.playlistLoader.timestamp;
                // A maxAgeMillisecs of 0 or less turns the age check off. Otherwise a future
                // timestamp (negative delta) or one older than the limit marks the file STALE.
                // With the 86,400,000 ms default, a file saved 25 hours earlier has a delta of
                // 90,000,000 and is rejected.
                if (maxAgeMillisecs > 0
                        && (modifiedDelta < 0 || modifiedDelta > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = this.playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The audio service hears about the new playlist here, before onHandleIntent sends
                // the LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends as ERROR_SAVING plus an error broadcast.
     * Otherwise status runs SAVING then SAVED, or ERROR_SAVING if the write throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the Storage object replaces playlistLoader, so onDestroy, which
        // skips the loader while status is SAVING, leaves a running save alone.
        setStatus(PlaylistStatus.SAVING);
        this.playlistLoader = new Playlist.Storage(playlist);
        if (this.playlistLoader != null) {
            try {
                this.playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(Podcast31472_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sends the current status name, so each caller sets the failure status first. Filename and
     * playlist id are added only when non-null, so receivers must allow for either extra to be
     * absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Podcast31472_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // broadcaster is assigned in onCreate, which the service lifecycle runs before any intent
        // is handled.
        this.broadcaster.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus value) {
        this.status = value;
        SharedPreferences sp = getSharedPreferences(
                "com.alrozo.news.dubapps.Podcast31472.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                String key = "STATUS";
                editor.putString(key, value.name());
                // commit() writes synchronously, so another component calling getStatus right
                // after sees the new value.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return Podcast31472_PlaylistManager.currentPlaylist;
    }

    /**
     * Builds a LOAD request with a max age of 0L, which disables the staleness check in
     * loadPlaylist. Without the extra, the 24-hour default would apply.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Podcast31472_PlaylistManager.ACTION_LOAD, null,
                context, Podcast31472_PlaylistManager.class);
        intent.putExtra(Podcast31472_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Podcast31472_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * These helpers all go through getStatus, so they report the last persisted value, which stays
     * as written after the service stops until setStatus runs again.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled. A load still pending or running is cancelled
        // by setting its state directly, and an active expander through cancel().
        if (this.status != PlaylistStatus.SAVING
                && this.playlistLoader != null
                && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            this.playlistLoader.state = Playlist.Storage.State.CANCELLED;
        }

        if (this.playlistExpander != null
                && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted first, so isLoadingOrExpanding is true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the limit is 24 * 3600 * 1000 = 86,400,000 ms, computed in int
            // arithmetic, which fits, and then widened to long.
            long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // A cancel that arrived during the load wins over its result: both the service flag
            // and the loader's own state are checked before any success or not-loaded broadcast.
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if ((this.playlistLoader != null && this.playlistLoader.isCancelled())
                    || (this.playlistExpander != null && this.playlistExpander
                    .isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The broadcast carries whichever status loadPlaylist left, so receivers can tell a
            // stale file from a missing or unreadable one.
            if (playlist == null) {
                Intent broadcast = new Intent();
                broadcast
                        .setAction(Podcast31472_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, this.status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(broadcast);
                return;
            }
            if (playlist != null) {
                Intent broadcast = new Intent();
                broadcast
                        .setAction(Podcast31472_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is set before the broadcast is sent, so receivers calling
                // getCurrentPlaylist see the new playlist.
                currentPlaylist = playlist;
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcaster.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion works from whatever LOAD or setCurrentPlaylist left; with none, it fails
            // at once with ERROR_EXPANDING.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The resource ids default to 0, and getStringArray throws Resources.NotFoundException
            // for an id that does not exist, so callers must supply all four array extras.
            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            String filename = null;
            boolean saveAfterExpanding = false;
            String playlistId = playlist.id;
            Playlist copy = null;
            if (!this.cancelled) {
                filesResId = intent.getIntExtra(
                        Podcast31472_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(
                        Podcast31472_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent
                        .getIntExtra(
                                Podcast31472_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                                0);
                trackTypesResId = intent
                        .getIntExtra(
                                Podcast31472_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                                0);
                filename = intent
                        .getStringExtra(Podcast31472_PlaylistManager.EXTRA_FILENAME);
                // Only an empty filename turns saving off here. A null filename still reads the
                // flag, and savePlaylist then ends with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(
                            Podcast31472_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                }
                Resources resources = getResources();

                if (resources != null) {
                    // The expander starts from the source playlist's id and name, takes its
                    // descriptive fields, appends tracks from the four parallel arrays and builds
                    // a new Playlist.
                    this.playlistExpander = new Playlist.Expander(playlist
                            .id, playlist.name);
                    if (this.playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources
                                .getStringArray(titlesResId);
                        String[] descriptions = resources
                                .getStringArray(descriptionsResId);
                        String[] trackTypes = resources
                                .getStringArray(trackTypesResId);
                        this.playlistExpander.description = playlist.description;
                        this.playlistExpander.imageUrl = playlist.imageUrl;
                        this.playlistExpander.author = playlist.author;
                        this.playlistExpander.website = playlist.website;
                        copy = this.playlistExpander.addTracks(
                                files, titles, descriptions, trackTypes).build();
                    }
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            // The expander's own cancelled state is checked after build(), so a cancel that lands
            // mid-expansion discards the copy.
            if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (copy == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (copy != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (copy != null) {
                    Intent broadcast = new Intent();
                    broadcast
                            .setAction(Podcast31472_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded copy replaces the current playlist before the broadcast, whose
                    // id comes from the copy.
                    currentPlaylist = copy;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, copy.id);
                    this.broadcaster.sendBroadcast(broadcast);
                }
                // Saving runs after the EXPANDED broadcast, so status moves on to SAVING and then
                // SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(copy, filename);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves the current playlist as held at this moment; with none set, savePlaylist
            // reports ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = null;
            filename = intent
                    .getStringExtra(Podcast31472_PlaylistManager.EXTRA_FILENAME);
            this.savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each start request arrives, so a CANCEL reaches the loader and
     * expander while the worker is still busy with an earlier intent. cancelled is never cleared
     * in this class, so it holds for the rest of this instance.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && Podcast31472_PlaylistManager.ACTION_CANCEL
                .equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.Storage.State.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }

        // super still queues the CANCEL intent, which later reaches onHandleIntent, where no
        // branch acts on it.
        return super.onStartCommand(intent, flags, startId);
    }
}
