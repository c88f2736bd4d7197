/*
 * Handles playlist load, expand and save requests one at a time on an IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in private shared preferences, so other components can read it through readStatus and
 * the is* helpers. The loaded or expanded playlist lives in a static field that outlasts service
 * instances and is read through getCurrentPlaylist. A CANCEL request is acted on in
 * onStartCommand, which runs on the main thread, so it can mark the running load or expand task
 * while onHandleIntent is still busy.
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

public class Audio472890_PlaylistManager
	extends IntentService
{
	/**
	 * Static, so it survives between service instances; replaced on a successful load or expand
	 * and through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand on the main thread may cancel it while the worker thread is
	 * using it.
	 */
	private volatile Playlist.Expander expandTask;
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Storage task of the current load or save; shared across threads in the same way as
	 * expandTask.
	 */
	private volatile Playlist.Storage loadTask;
	/**
	 * Last status given to setStatus; broadcastError and the not-loaded broadcast send its name.
	 */
	private volatile PlaylistStatus status; 
	/**
	 * Set when a CANCEL intent arrives; checked by LOAD and EXPAND handling.
	 */
	private volatile boolean cancelled;
	
	// Constructors
	
    public Audio472890_PlaylistManager ()
    {
        super ("Audio472890_PlaylistManager");
        // The status starts as UNKNOWN in memory only; nothing is written to preferences until
        // setStatus runs.
        this.status = PlaylistStatus.UNKNOWN;
    }

    
    // Public Implementation
    
    static Intent createLoadIntent (Context context, String filename)
	{
        // Builds an explicit LOAD intent; a max age of 0 turns off the staleness check in
        // loadPlaylist, so any saved copy is accepted.
        Intent intent = new Intent ("com.alrozo.news.dubapps.Audio472890.PlaylistManager.action.LOAD", null, context, Audio472890_PlaylistManager.class);
    
        intent.putExtra ("com.alrozo.news.dubapps.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra ("com.alrozo.news.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
	}
    
    public static String getActionPrefix ()
    {
    	return "com.alrozo.news.dubapps.Audio472890.PlaylistManager.";
    }
	
	static PlaylistStatus readStatus (ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences ("com.alrozo.news.dubapps.Audio472890.PlaylistManager", Context.MODE_PRIVATE);
		if ( (prefs != null) && (prefs.contains ("STATUS")))
        {
			// Gives UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
			// stored text names no constant.
			status = PlaylistStatus.valueOf (prefs.getString ("STATUS", PlaylistStatus.UNKNOWN.name ()));
        }
		return status;
	}

	static void setCurrentPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	
	// Private Implementation
	
	private Playlist loadPlaylist (String filename, long max_age_millisecs)
	{
		// Returns a playlist only on the fresh path, which also sets FRESH and notifies
		// AudioService; cancellation, failure, a stale copy or an I/O error all give null.
		Playlist playlist = null;
		loadTask = new Playlist.Storage ();
		if (loadTask != null)
		{
			try
			{
				// The clock is read before loading, and the saved timestamp is compared against
				// that moment.
				long now = System.currentTimeMillis ();
				loadTask.load (this, filename);
				if ( (loadTask.isCancelled ()) || (loadTask.hasFailed ()))
				{
					// A cancelled or failed task returns null without changing the status set by
					// the caller.
					return playlist;
				}
				long age = now - loadTask.timestamp;
				// The age check applies only when the max age is positive, and a future timestamp
				// (negative age) also counts as stale; e.g. a limit of 86,400,000 ms with a copy
				// saved 90,000,000 ms ago gives STALE.
				if ( (max_age_millisecs > 0L) && ( (age < 0L) || (age > max_age_millisecs)))
				{
					// Saved playlist is too old
					setStatus (PlaylistStatus.STALE);
					playlist = null;
				}
				else
				{
					playlist = loadTask.getPlaylist (this);
					setStatus (PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded (playlist);
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file gives NOT_FOUND and null, so the caller then sends
				// PLAYLIST_NOT_LOADED with that status.
				setStatus (PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace ();
				playlist = null;
				setStatus (PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist (Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
		// broadcast.
		if ( (playlist == null) || (filename == null) || ("".equals (filename)))
		{
			setStatus (PlaylistStatus.ERROR_SAVING);
			broadcastError (filename, null);
			return;
		}
		
		setStatus (PlaylistStatus.SAVING);
		
		loadTask = new Playlist.Storage (playlist);
		if (loadTask != null)
		{
			try
			{
				// On success the status becomes SAVED, PLAYLIST_SAVED carries the filename, and
				// the return skips the error tail below, which is reached only after an
				// IOException.
				loadTask.save (this, filename);
				
			    setStatus (PlaylistStatus.SAVED);
			    Intent intent = new Intent ();
			    intent.setAction ("com.alrozo.news.dubapps.Audio472890.PlaylistManager.broadcast.PLAYLIST_SAVED");
			    intent.addCategory (Intent.CATEGORY_DEFAULT);

			    intent.putExtra ("com.alrozo.news.dubapps.PlaylistManager.extra.FILENAME", filename);
			    broadcaster.sendBroadcast (intent);
			    return;
			}
			catch (IOException e)
			{
				e.printStackTrace ();
			}
		}
		setStatus (PlaylistStatus.ERROR_SAVING);
		broadcastError (filename, null);
	}
	
	private void broadcastError (String filename, String playlist_id)
	{
	    // The error broadcast always carries the current status name; filename and playlist id are
	    // added only when non-null.
	    Intent intent = new Intent ();
	    intent.setAction ("com.alrozo.news.dubapps.Audio472890.PlaylistManager.broadcast.ERROR");
	    intent.addCategory (Intent.CATEGORY_DEFAULT);
	    intent.putExtra ("com.alrozo.news.dubapps.PlaylistManager.extra.STATUS", status.name ());
	    if (filename != null)
	    	intent.putExtra ("com.alrozo.news.dubapps.PlaylistManager.extra.FILENAME", filename);
	    if (playlist_id != null)
	    	intent.putExtra ("com.alrozo.news.dubapps.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
	    broadcaster.sendBroadcast (intent);
	}
		
	private void setStatus (PlaylistStatus status)
	{
		this.status = status;
		// commit writes before returning, so a readStatus call made after this sees the new value.
		SharedPreferences prefs = getSharedPreferences ("com.alrozo.news.dubapps.Audio472890.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit ();
			if (ed != null)
			{
				ed.putString ("STATUS", status.name ());
				ed.commit ();
			}
		}
	}
	
	
	// Class Accessors
	
	static Playlist getCurrentPlaylist ()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding (ContextWrapper context)
	{
		PlaylistStatus status = readStatus (context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading (ContextWrapper context)
	{
		PlaylistStatus status = readStatus (context);
		// EXPANDING also counts as loading.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving (ContextWrapper context)
	{
		PlaylistStatus status = readStatus (context);
		// EXPANDING also counts as saving.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	
	// Class Overrides	
	
	@Override
	public void onCreate ()
	{
		super.onCreate ();
		// Every broadcast goes through this manager, so it must be set here before any intent is
		// handled.
		broadcaster = LocalBroadcastManager.getInstance (this);
	}
	
	@Override
	public void onDestroy ()
	{
		// A save in progress is left to finish; otherwise a pending or running storage task is
		// marked CANCELLED, while an expand task is cancelled in either case.
		if (status != PlaylistStatus.SAVING)
		{
			if ( (loadTask != null) && ( (loadTask.isPending ()) || (loadTask.isRunning ())))
			{
				loadTask.state = Playlist.Storage.State.CANCELLED;
			}
		}
		if ( (expandTask != null) && ( (expandTask.isPending ()) || (expandTask.isRunning ())) )
		{
			expandTask.cancel ();
		}
		super.onDestroy ();
	}
	
	@Override
	protected void onHandleIntent (Intent intent)
    {
        if (intent == null) return;
        
        String action = intent.getAction ();
        if ("com.alrozo.news.dubapps.Audio472890.PlaylistManager.action.LOAD".equals (action))
        {
            // LOADING is stored first, so isLoading reports true for the whole request.
            setStatus (PlaylistStatus.LOADING);

            String filename = intent.getStringExtra ("com.alrozo.news.dubapps.PlaylistManager.extra.FILENAME");
            // Without the extra the max age is 86,400,000 ms (one day); createLoadIntent always
            // sends 0.
            long max_age_millisecs = intent.getLongExtra ("com.alrozo.news.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            
            if ( (filename == null) || ("".equals (filename)))
            {
            	setStatus (PlaylistStatus.ERROR_LOADING);
            	broadcastError (filename, null);
            	return;
            }
            Playlist loaded_playlist = loadPlaylist (filename, max_age_millisecs);
        	// Cancellation takes priority over a loaded result: the CANCEL flag or either task's
        	// cancelled state gives CANCELLED_LOADING and an error broadcast, and currentPlaylist
        	// stays as it was.
        	if ( (cancelled) || ( (loadTask != null) && (loadTask.isCancelled ())) || ( (expandTask != null) && (expandTask.isCancelled ())))
        	{
        		setStatus (PlaylistStatus.CANCELLED_LOADING);
    			broadcastError (filename, null);
        		return;
        	} else if (loaded_playlist != null)
        	{
        		if (loaded_playlist != null)
        		{
                    Intent loadedIntent = new Intent ();
                    loadedIntent.setAction ("com.alrozo.news.dubapps.Audio472890.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    
                    // The static playlist is replaced only on a successful load, before
                    // PLAYLIST_LOADED is sent.
                    currentPlaylist = loaded_playlist;
                    loadedIntent.putExtra ("com.alrozo.news.dubapps.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra ("com.alrozo.news.dubapps.PlaylistManager.extra.PLAYLIST_ID", loaded_playlist.id);
                    broadcaster.sendBroadcast (loadedIntent);
        		}
            }
        	else
        	{
                Intent notLoadedIntent = new Intent ();
                notLoadedIntent.setAction ("com.alrozo.news.dubapps.Audio472890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory (Intent.CATEGORY_DEFAULT);
                
                // The status sent here is the one loadPlaylist left, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                notLoadedIntent.putExtra ("com.alrozo.news.dubapps.PlaylistManager.extra.STATUS", status.name ());
                notLoadedIntent.putExtra ("com.alrozo.news.dubapps.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast (notLoadedIntent);
        	}
        }
        else if ("com.alrozo.news.dubapps.Audio472890.PlaylistManager.action.EXPAND".equals (action))
        {
    		setStatus (PlaylistStatus.EXPANDING);
    		// Expansion works on a local copy of the static reference; with no current playlist it
    		// ends as ERROR_EXPANDING and sends no ids.
    		Playlist current_playlist = currentPlaylist;
    		if (current_playlist == null)
    		{
    			setStatus (PlaylistStatus.ERROR_EXPANDING);
    			broadcastError (null, null);
    			return;
    		}
    		Playlist expanded_playlist = null;
        	String id = current_playlist.id;
        	// Four string-array resource ids choose the tracks to add; each defaults to 0 when its
        	// extra is absent.
        	int files_res_id = intent.getIntExtra ("com.alrozo.news.dubapps.PlaylistManager.extra.FILES_RES_ID", 0);
        	int titles_res_id = intent.getIntExtra ("com.alrozo.news.dubapps.PlaylistManager.extra.TITLES_RES_ID", 0);
        	int descriptions_res_id = intent.getIntExtra ("com.alrozo.news.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        	int track_types_res_id = intent.getIntExtra ("com.alrozo.news.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra ("com.alrozo.news.dubapps.PlaylistManager.extra.FILENAME");
            // Saving after expansion needs the flag and a filename that is not empty; a null
            // filename still lets the flag through, and savePlaylist then reports ERROR_SAVING.
            boolean save_after_expanding = ("".equals (filename)) ? false : intent.getBooleanExtra ("com.alrozo.news.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        	if (cancelled)
        	{
        		expanded_playlist = null;
        		setStatus (PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError (null, current_playlist.id);
            	return;
        	}
        	else if (current_playlist != null)
        	{
            	Resources res = getResources ();
            	if (res != null)
            	{
                	// The expander takes id, name, metadata, options, source and extras from the
                	// current playlist, then adds tracks from the four arrays.
                	expandTask = new Playlist.Expander (current_playlist.id, current_playlist.name);
                	if (expandTask != null)
                	{
                	    String[] files = res.getStringArray (files_res_id);
                	    String[] titles = res.getStringArray (titles_res_id);
                	    String[] descriptions = res.getStringArray (descriptions_res_id);
                	    String[] track_types = res.getStringArray (track_types_res_id);
                	    expandTask.metadata = current_playlist.metadata;
                	    expandTask.options = current_playlist.options;
                	    expandTask.source = current_playlist.source;
                	    expandTask.extras = current_playlist.extras;
                		expanded_playlist = expandTask.addTracks (files, titles, descriptions, track_types).build ();
                	}
            	}
        	}
        	// A cancel that arrives while addTracks or build is running throws the result away.
        	if ( (expandTask != null) && (expandTask.isCancelled ()))
        	{
        		expanded_playlist = null;
        		setStatus (PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError (null, id);
        	}
        	else if (expanded_playlist != null)
        	{
        		setStatus (PlaylistStatus.EXPANDED);
        		// AudioService gets the playlist as it was before expansion, and only after that
        		// is currentPlaylist replaced.
        		AudioService.onPlaylistExpanded (current_playlist);
        		if (expanded_playlist != null)
        		{
        			Intent expandedIntent = new Intent ();
        			expandedIntent.setAction ("com.alrozo.news.dubapps.Audio472890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        			expandedIntent.addCategory (Intent.CATEGORY_DEFAULT);
                    
        			currentPlaylist = expanded_playlist;
        			expandedIntent.putExtra ("com.alrozo.news.dubapps.PlaylistManager.extra.PLAYLIST_ID", expanded_playlist.id);
        			broadcaster.sendBroadcast (expandedIntent);
        		}
        		if (save_after_expanding)
        		{
        			// The save runs on this same worker thread, so SAVED or ERROR_SAVING follows
        			// EXPANDED.
        			savePlaylist (expanded_playlist, filename);
        		}
        	}
        	else
        	{
        		setStatus (PlaylistStatus.ERROR_EXPANDING);
            	broadcastError (null, id);
        	}
        }
        else if ("com.alrozo.news.dubapps.Audio472890.PlaylistManager.action.SAVE".equals (action))
    	{
    		setStatus (PlaylistStatus.SAVING);
            // SAVE writes whatever currentPlaylist holds; if it is null, the request ends as
            // ERROR_SAVING.
            savePlaylist (currentPlaylist, intent.getStringExtra ("com.alrozo.news.dubapps.PlaylistManager.extra.FILENAME"));
            return;
    	}
        else if ("com.alrozo.news.dubapps.Audio472890.PlaylistManager.action.CANCEL".equals (action))
        {
        	// Cancellation is handled in onStartCommand
        	return;
        }
    }
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction ();
			// Runs on the main thread as each intent arrives, before it is queued, so a CANCEL
			// reaches a running task at once; when the queued CANCEL later reaches onHandleIntent,
			// nothing more is done.
			if ("com.alrozo.news.dubapps.Audio472890.PlaylistManager.action.CANCEL".equals (action))
			{
				cancelled = true;
				if (loadTask != null)
				{
					loadTask.state = Playlist.Storage.State.CANCELLED;
				}
				if (expandTask != null)
				{
					expandTask.cancel ();
				}
				// Stopping triggers onDestroy, which again cancels any task still pending or
				// running.
				stopSelf ();
			}
		}
		// The superclass call puts the intent on the worker queue for onHandleIntent.
		return super.onStartCommand (intent, flags, startId);
	}
}
