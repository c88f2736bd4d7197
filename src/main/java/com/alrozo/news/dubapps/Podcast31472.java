/*
 * Shows a podcast playlist in a RecyclerView and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService. onStart binds both services and registers four
 * local broadcast receivers, and onStop saves state, cancels the cache sync, unbinds and
 * unregisters them, so the service fields are usable only between those two calls. The playlist is
 * either built straight from resource arrays or loaded and expanded by
 * Podcast31472_PlaylistManager, which answers by broadcast; that manager's static current playlist
 * carries playlists to and from it and to the episode screen. Context menu choices and buttons
 * become service intents, ringtone requests pass through permission checks first, and a track-info
 * dialog is filled by background lookup tasks.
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
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import unnamed.AdManager;
import unnamed.Analytics;
import unnamed.AppInfo;
import unnamed.AssetTrackInfoTask;
import unnamed.AudioCacheProvider;
import unnamed.Blinker;
import unnamed.CacheSettings;
import unnamed.DateHelper;
import unnamed.PendingLaunch;
import unnamed.PlayerMode;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistStatus;
import unnamed.RefreshIndicator;
import unnamed.RemoteTrackInfoTask;
import unnamed.RequestCodes;
import unnamed.ServiceBinder;
import unnamed.ShoutcastInfoTask;
import unnamed.TextFormatter;
import unnamed.TrackInfo;
import unnamed.TrackInfoTask;

/**
 * The screen is also the adapter's row-click and row-menu listener, so onTrackClick and
 * onCreateTrackContextMenu are called by PlaylistAdapter for individual rows.
 */
public class Podcast31472 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ClickListener, PlaylistAdapter.MenuListener {

    /**
     * Handles replies from the playlist manager service. LOADED and EXPANDED both install the
     * manager's current playlist on this screen and, when appropriate, in the audio service.
     * NOT_LOADED falls back to a fresh expansion, and ERROR only matters for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playlistLoaded;
            String action;
        	Playlist newPlaylist;
        	Playlist.PlaylistMode playbackOrder;
        	Playlist.RepeatMode repeatMode;
            
            action = intent.getAction();

            // playlistLoaded is decided before the playlist field is replaced, so it asks whether
            // the service was idle or playing the screen's old playlist. Only in that case is the
            // new playlist pushed into the service afterwards.
            if ("com.alrozo.news.dubapps.Podcast31472.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	playlistLoaded = false;
            	if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
            		playlistLoaded = true;
            	}

            	// getPlaybackOrder reads the old playlist's mode first, so the shuffle or
            	// sequential order survives the swap, while repeat is reset to OFF for the new
            	// list.
            	repeatMode = Playlist.RepeatMode.OFF;
            	playbackOrder = getPlaybackOrder();
            	
            	newPlaylist = Podcast31472_PlaylistManager.getCurrentPlaylist();
            	if (newPlaylist != null) {
            		playlist = newPlaylist;
            		playlist.repeatMode = repeatMode;
            		playlist.playlistMode = playbackOrder;
            		// By this point the playlist field already holds the new list, so the matches
            		// test inside syncServicePlaylist compares the service's playlist with the
            		// newly loaded one.
            		syncServicePlaylist(playlist);
            		
            		refreshList();
            		
            		// Only a plain load writes the file back; the EXPANDED branch skips this
            		// because expandPlaylist asks the manager to save after expanding.
            		savePlaylistFile();
            		
            		if (playlistLoaded) {
            			audioService.setPlaylist(playlist);
            			// 2 is the player type this screen passes everywhere it talks to the audio
            			// service.
            			audioService.playerType = 2;
            		}

            		// Rebuilding the options menu re-runs onPrepareOptionsMenu, which shows
            		// goToPlaying only when the service plays this playlist.
            		supportInvalidateOptionsMenu();
                }
            } else if ("com.alrozo.news.dubapps.Podcast31472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	// No usable saved playlist exists, so the list is rebuilt from the resource arrays
            	// through the manager, which later answers with PLAYLIST_EXPANDED.
            	expandPlaylist();
            } else if ("com.alrozo.news.dubapps.Podcast31472.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

            	playlistLoaded = false;
            	if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
            		playlistLoaded = true;
            	}

            	repeatMode = Playlist.RepeatMode.OFF;
            	playbackOrder = getPlaybackOrder();
            	
            	newPlaylist = Podcast31472_PlaylistManager.getCurrentPlaylist();
            	if (newPlaylist != null) {
            		playlist = newPlaylist;
            		playlist.repeatMode = repeatMode;
            		playlist.playlistMode = playbackOrder;
            		syncServicePlaylist(playlist);
            		
            		refreshList();

            		if (playlistLoaded) {
            			audioService.setPlaylist(playlist);
            			audioService.playerType = 2;
            		}

            		supportInvalidateOptionsMenu();
                }
            	// The refresh spinner started by expandPlaylist stops here whether or not a
            	// playlist came back.
            	stopRefreshSpinner();
            } else if ("com.alrozo.news.dubapps.Podcast31472.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.alrozo.news.dubapps.Podcast31472.PlaylistManager.broadcast.ERROR".equals(action)) {
            	
            	String errorString;
            	PlaylistStatus status;
            	
            	// PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not
            	// one of its constants; a missing extra simply leaves status null and nothing
            	// happens.
            	errorString = intent.getStringExtra("com.alrozo.news.dubapps.PlaylistManager.extra.STATUS");
            	if (errorString != null) {
            		status = PlaylistStatus.valueOf(errorString);
            	} else {
            		status = null;
            	}
            	
            	if (status != null) {
            		// Only an expansion failure changes the screen: it stops the spinner that
            		// expandPlaylist started, since no PLAYLIST_EXPANDED broadcast will follow.
            		switch (status) {
            		case ERROR_LOADING:
            			break;
            		case ERROR_SAVING:
            			break;
            		case ERROR_EXPANDING:
            			stopRefreshSpinner();
            			break;
            		default:
            			break;
            		}
            	}
            }
        }
    }

    /**
     * Receives the results of SetRingtoneService; both the success and the error broadcast are
     * accepted and ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            
            action = intent.getAction();

            if ("com.alrozo.news.dubapps.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("com.alrozo.news.dubapps.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * Follows the audio service's state, position and error broadcasts, but only while the service
     * is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String action;
            
            action = intent.getAction();

            // Broadcasts about another screen's playlist are dropped here, so this screen's rows
            // and seek bar are not moved by unrelated playback.
            if (!isPlayingPlaylist()) {
            	return;
            }
            
            // A state change only redraws the rows, letting the adapter show the new play, pause
            // or stop marks.
            if ("com.alrozo.news.dubapps.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.alrozo.news.dubapps.extra.STATE");
                intent.getIntExtra("com.alrozo.news.dubapps.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter;
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            } else if ("com.alrozo.news.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
            	
            	// Position updates are applied only when a seek bar exists; the position is passed
            	// to TextFormatter.formatTime for the time label.
            	if (progressBar != null) {
            		int position;
            		
            		position = intent.getIntExtra("com.alrozo.news.dubapps.extra.SEEK_POSITION", 0);
            		progressBar.setProgress(position);
            		
            		String timeRemaining;
            		
            		timeRemaining = TextFormatter.formatTime(position);
            		
            		// The time label is looked up once and cached; progressTask shares the same
            		// cached view.
            		if (timeText == null) {
            			timeText = (TextView)findViewById(R.id.position_text);
            		}
            		
            		if (timeText != null) {
            			timeText.setText(timeRemaining);
            		}
            	}
            } else if ("com.alrozo.news.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.alrozo.news.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.alrozo.news.dubapps.broadcast.ERROR".equals(action)) {
            	String errorMessage;
            	
            	// setStatusText also stores the message in statusMessage, which
            	// onSaveInstanceState saves and onCreate shows again.
            	errorMessage = intent.getStringExtra("com.alrozo.news.dubapps.extra.ERROR_MESSAGE");
            	if (errorMessage != null) {
            		setStatusText(errorMessage);
            	}
            }
        }
    }
    
	/**
	 * Follows the cache service: status changes redraw rows, deletions of this playlist's files
	 * raise a toast, and a reload of a relevant cache file triggers a new CacheSyncTask.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	String action;
        	String fromUri;
        	String errorMessage;
        	
        	RecyclerView.Adapter adapter;
        	
        	action = intent.getAction();
        	
        	if ("com.alrozo.news.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        		adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
        	} else if ("com.alrozo.news.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.alrozo.news.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        		
        		fromUri = intent.getStringExtra("com.alrozo.news.dubapps.extra.FROM_URI");
        		if (fromUri != null && fromUri.length() > 0) {
        			if (playlist != null) {
        				playlist.indexOf(fromUri);
        			}
        		}
        	} else if ("com.alrozo.news.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
        		// The toast appears only if the deleted URI belongs to this playlist; indexOf
        		// returns -1 for URIs of other lists.
        		fromUri = intent.getStringExtra("com.alrozo.news.dubapps.extra.FROM_URI");
        		if (fromUri != null && fromUri.length() > 0) {
        			if (playlist != null) {
        				if (playlist.indexOf(fromUri) != -1) {
        					Toast.makeText(Podcast31472.this,R.string.podcast_detail_cache_file_deleted,Toast.LENGTH_LONG).show();
        				}
        			}
        		}
        	} else if ("com.alrozo.news.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
        		String filename = intent.getStringExtra("com.alrozo.news.dubapps.extra.FILENAME");
        		if (filename != null) {
        			// Only the shared audio_cache.dat file or this screen's own cache file matter;
        			// loads of other screens' cache files are ignored. The field now refers to the
        			// new task, which onStop cancels.
        			if (filename.equals("audio_cache.dat") || filename.equals(cacheFilename)) {
        				cacheSyncTask = new CacheSyncTask();
        				if (cacheSyncTask != null) {
        					cacheSyncTask.execute();
        				}

        				adapter = recyclerView.getAdapter();
        				if (adapter != null) {
        					adapter.notifyDataSetChanged();
        				}
        			}
        		}
        		
        	} else if ("com.alrozo.news.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
        		// Nothing to do
        	} else if ("com.alrozo.news.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
        		
        		// Empty error messages are not shown, so the toast appears only for a non-empty
        		// text.
        		errorMessage = intent.getStringExtra("com.alrozo.news.dubapps.extra.ERROR_MESSAGE");
        		if (errorMessage != null && errorMessage.length() > 0) {
        			Toast.makeText(Podcast31472.this,errorMessage,Toast.LENGTH_LONG).show();
        		}
        	}
        }
    }
    
	/**
	 * Runs in the background to bring each track's cache record in line with the files on disk and
	 * with what the audio service is doing now. It returns whether any record changed, and
	 * onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
		
		public CacheSyncTask() {
			
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
		
			// onStop nulls the activity's cacheService while this pass may still run, so the pass
			// keeps the services it started with.
			AudioCacheService cacheService = Podcast31472.this.cacheService;
			AudioService audioService = Podcast31472.this.audioService;
			AudioItem item;
			String fromUri;
			boolean autoPurge;
			boolean autoResume;
			boolean currentTrack;
			boolean changed;
			boolean downloaded;
			CacheItem.Status cacheState;
			
			// Without a playlist or a bound cache service there is nothing to reconcile; returning
			// false keeps onPostExecute from redrawing.
			if (playlist == null || cacheService  == null) {
				if (playlist != null) {
				}
				return false;
			}
			
			// Both settings are read once per pass, so a change during the pass takes effect on
			// the next one.
			autoPurge = CacheSettings.isAutoPurge();
			autoResume = CacheSettings.isAutoResume();
			changed = false;
			
			if (audioService != null) {
				boolean playingPlaylist;
				AudioItem currentItem;
				
				// When the service plays another list, each item is compared with
				// AudioItem.empty() instead of the service's current item, and playingPlaylist
				// stays false, so no track here is updated to playing or paused.
				playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (playingPlaylist) {
					currentItem = audioService.getCurrentItem();
				} else {
					currentItem = AudioItem.empty();
				}
				
				int trackCount;
				
				trackCount = playlist.size();
				// The loop checks isCancelled before each track, so cancel(true) from onStop ends
				// the pass between tracks.
				for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
					
					item = playlist.getItem(trackIndex);
						
					if (item != null) {
						fromUri = item.uri;
						currentTrack = item.matches(currentItem);
						if (cacheService.hasItem(fromUri)) {
						
							CacheItem cacheItem = cacheService.getCacheItem(fromUri);
			
							// A record flagged as downloaded stays so only when auto-purge is on,
							// a file name is set and that file exists under getFilePath; otherwise
							// the flag is cleared. For example, with auto-purge on and the file
							// deleted, setDownloaded(uri, false) runs and changed becomes true.
							if (cacheItem.downloaded) {
								downloaded = (autoPurge && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists());
								if (!downloaded) {
									cacheService.setDownloaded(fromUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
								downloaded = (autoPurge && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists());
								if (downloaded) {
									cacheService.setDownloaded(fromUri, true);
								} else {
									cacheService.setState(fromUri,CacheItem.Status.NONE);
								}
								changed = true;
							}
							
							cacheState = cacheItem.state;
							// With auto-resume on, a queued download is started again, but only
							// for remote items that are not streams, since streams cannot be
							// cached.
							if (autoResume && (cacheState == CacheItem.Status.QUEUED)) {
								if (item.isRemote() && !item.type.isStream()) {
									cacheService.download(fromUri,false);
								}
								
							} else if (cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING) {
								if (!playingPlaylist || !currentTrack) {
									cacheService.setState(fromUri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
						}
						
						// The current track's record follows the player: STREAMING or PLAYING
						// while it plays, PAUSED while paused; a stopped player leaves the record
						// as the steps above set it.
						if (playingPlaylist && currentTrack) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									cacheState = CacheItem.Status.STREAMING;
								} else {
									cacheState = CacheItem.Status.PLAYING;
								}
								
								cacheService.setState(fromUri, cacheState);
								changed = true;
							} else if (audioService.isPaused()) {
								cacheState = CacheItem.Status.PAUSED;
								cacheService.setState(fromUri, cacheState);
								changed = true;
							}
						}
					}
				}
			} else {
				// Without a connected audio service only the disk checks run; the play-state marks
				// are left as they are.
				int trackCount;
				
				trackCount = playlist.size();
				for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
					
					item = playlist.getItem(trackIndex);
					if (item != null) {

						fromUri = item.uri;

						if (cacheService.hasItem(fromUri)) {
						
							CacheItem cacheItem = cacheService.getCacheItem(fromUri);
			
							if (cacheItem.downloaded) {
								downloaded = (autoPurge && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists());
								if (!downloaded) {
									cacheService.setDownloaded(fromUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
								downloaded = (autoPurge && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheService.getFilePath(cacheItem.fileName)).exists());
								if (downloaded) {
									cacheService.setDownloaded(fromUri, true);
								} else {
									cacheService.setState(fromUri,CacheItem.Status.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			
			return changed;
		}
		
		@Override
		protected void onCancelled() {
		}
		
		/**
		 * Nothing is redrawn after a cancel or when the pass changed no record.
		 */
		@Override
		protected void onPostExecute(Boolean changed) {
			RecyclerView.Adapter adapter;
				
			if (!isCancelled() && changed && recyclerView != null) {
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
    /**
     * Static, so the setting is shared by every instance of this screen; onCreateTrackContextMenu
     * reads it before offering download entries.
     */
    private static boolean cacheMenuEnabled = true;
    private static AndromoActivity.ParentReachability navigationHelper = new AndromoActivity.ParentReachability();
    /**
     * Both names are scoped to this screen: the playlist file goes to the manager service, and the
     * cache file is merged into the shared audio_cache.dat.
     */
    private static final String playlistFilename = "Podcast31472_playlist.json";
    private static final String cacheFilename = "Podcast31472_cache.dat";
	
    int appId = -1;

    /**
     * -1 in either field means no ringtone request is waiting. Both are filled before a permission
     * prompt so that onRequestPermissionsResult or onActivityResult knows which track and type to
     * finish.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    
	/**
	 * Builds a PendingIntent that starts AudioService with the PLAY action for one track of this
	 * screen's playlist; the cache service fires it when a download meant for immediate play
	 * finishes. It nests a second PendingIntent that asks the playlist manager to load this
	 * screen's playlist file, so the service can rebuild the playlist.
	 */
	static PendingIntent createPlayIntent(Context context, Playlist playlist, int track, String title, int requestCode) {
		
		Intent intent;
		
		intent = new Intent("com.alrozo.news.dubapps.audio.action.PLAY",null,context,AudioService.class);
		intent.putExtra("com.alrozo.news.dubapps.extra.TRACK_INDEX", track);
		intent.putExtra("com.alrozo.news.dubapps.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.alrozo.news.dubapps.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.alrozo.news.dubapps.extra.PLAYLIST_MANAGER_PREFIX", Podcast31472_PlaylistManager.getPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.alrozo.news.dubapps.extra.TITLE",title);
		}
		Intent plIntent = Podcast31472_PlaylistManager.newLoadIntent(context,playlistFilename);
		// The nested intent gets its own request code from RequestCodes.next, so it does not share
		// a code with the outer PendingIntent built from the caller's requestCode.
		intent.putExtra("com.alrozo.news.dubapps.extra.PLAYLIST_LOAD_INTENT",PendingIntent.getService(context,RequestCodes.next(),plIntent,0));

		return(PendingIntent.getService(context,requestCode,intent,0));
	}
	
	/**
	 * Builds the share text for a track: the title, then album, artist and formatted publication
	 * date in parentheses as far as present, then the URI, all placed into the share_this_track
	 * string. For example, a title and album with a date give "Title (Album, date) uri". A track
	 * without a title yields only its URI, and a null track yields an empty name.
	 */
	private String describeTrack(AudioItem track) {

		String album;
		String artist;
		String year;
		boolean hasAlbum;
		boolean hasArtist;
		boolean hasDate;
		// The date is formatted with abbreviated names and no time of day.
		int dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
		Date date;
		String name = "";

		if (track != null && track.title != null && track.title.length() > 0) {
			name = track.title;
			album = track.album;
			artist = track.artist;
			year = track.pubDate;

			hasAlbum = (album != null && album.length() > 0);
			hasArtist = (artist != null && artist.length() > 0);
			hasDate = (year != null && year.length() > 0);
			if (hasAlbum || hasArtist || hasDate) {
				if (hasAlbum) {
					name += " (";
					name += album;
					if (hasArtist) {
						name += ", ";
						name += artist;
					}
					if (hasDate) {
						name += ", ";
						// The pubDate text is parsed with DateHelper and then formatted for the
						// device's locale by DateUtils.
						date = DateHelper.parse(year);
						name += DateUtils.formatDateTime(this, date.getTime(), dateFlags);
					}
					
					name += ")";
				} else if (hasArtist) {
					name += " (";
					name += artist;
					if (hasDate) {
						name += ", ";

						date = DateHelper.parse(year);
						name += DateUtils.formatDateTime(this, date.getTime(), dateFlags);
					}
					name += ")";
				} else if (hasDate) {
					name += " (";
					date = DateHelper.parse(year);
					name += DateUtils.formatDateTime(this, date.getTime(), dateFlags);
					name += ")";
				}
			}
			if (name.length() > 0) {
				name += " ";
			}
			name += track.uri;

		} else if (track != null) {
			if (track.uri != null && track.uri.length() > 0) {
				name = track.uri;
			}
		}
		name = getString(R.string.share_this_track, name);
		
		return(name);
	}

	/**
	 * Ringtone types arrive as menu codes 1, 2 and 3 and are mapped to the types 1, 2 and 4 that
	 * setRingtone and getRingtoneTypeName understand; for example, code 3 becomes 4, the
	 * notification type. Without the storage permission, the request is parked in the pending
	 * fields and the permission is asked for first.
	 */
	private void setRingtoneWithPermission(int type, int track) {

        pendingPermissionType = type;
        pendingPermissionTrack = track;

        if (ContextCompat.checkSelfPermission(Podcast31472.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When Android advises a rationale, the user first sees an explanation; only OK goes
            // on to the system prompt, and Cancel, back or an outside tap clear the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast31472.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	String message;
            	
            	message = getString(R.string.permission_write_settings_explanation);
            	
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the menu type, so
                                        // onRequestPermissionsResult can apply the same 1, 2, 3 to
                                        // 1, 2, 4 mapping.
                                        ActivityCompat.requestPermissions(Podcast31472.this, new String[]{Manifest.permission
                                                .WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(Podcast31472.this, new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, type);
            }
            // The ringtone is set later from onRequestPermissionsResult, so nothing more happens
            // here.
            return;
        }
        switch (type) {
            case 1:
                type = 1;
                setRingtone(track,type);
                break;
            case 2:
                type = 2;
                setRingtone(track,type);
                break;
            case 3:
                type = 4;
                setRingtone(track,type);
                break;
            default:
                break;
        }

        // The request is finished, so the pending fields go back to -1.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
	}

    /**
     * Set by audioConnection when the service binds and cleared in onDestroy; every use checks it
     * for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection and cleared in onStop after unbinding.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * cacheBound means connected; cacheBindRequested means bindService was called and is reset in
     * onStop, so onStart never binds twice while a connection is pending.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * The running reconciliation pass, if any; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    
    /**
     * The track-info dialog's view and the values it shows; showTrackInfo fills the values,
     * onPrepareDialog shows them, and onSaveInstanceState saves them.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose information is being fetched. It is saved with the instance state, and
     * onPrepareDialog for the progress dialog starts the lookup from it.
     */
    AudioItem pendingTrackInfoItem;
    // If non-null, a task is already running to fetch track info
    TrackInfoTask trackInfoTask;
    /**
     * isNewBadHtml compares each URI against this value, and it is saved and restored with the
     * instance state.
     */
    volatile String lastBadHtml;

	/**
	 * Asks the manager service to load this screen's playlist file; maxAge is in milliseconds, so
	 * 0 renews any file and 86400000 renews a file older than one day. The answer arrives in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		
		Intent playlistManagerIntent;
		
		playlistManagerIntent = new Intent("com.alrozo.news.dubapps.Podcast31472.PlaylistManager.action.LOAD", null, this, 
				Podcast31472_PlaylistManager.class);
		
		playlistManagerIntent.putExtra("com.alrozo.news.dubapps.PlaylistManager.extra.FILENAME", playlistFilename);
		playlistManagerIntent.putExtra("com.alrozo.news.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistManagerIntent);
	}

	/**
	 * Called when a track-info lookup ends. The work is posted to the handler, which belongs to
	 * the main thread, so the dialogs are changed from there whatever thread called. It clears the
	 * lookup fields, closes the progress dialog, fills the fields onPrepareDialog reads, and opens
	 * the info dialog.
	 */
	void showTrackInfo (final AudioItem item, final TrackInfo trackInfo) {

        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            Runnable showInfoTask = new Runnable() {
				@Override
				public void run() {

                    String text;
                    String lineSeparator;

                    removeDialog(3);

                    lineSeparator = System.getProperty("line.separator");

                    // Without real track information only the title and description are shown; the
                    // technical section is left empty, so onPrepareDialog hides it.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        if (trackInfo.getDescription().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A channelMode of 0 is shown as stereo and any other value with the other
                        // channel-mode string.
                        text = getString(trackInfo.channelMode != 0 ? R.string.channel_mode_other : R.string.channel_mode_stereo);
                        text += lineSeparator;
                        text += getString(R.string.mpeg_version_and_layer,trackInfo.level,trackInfo.subLevel);
                        text += lineSeparator;
                        text += getString(R.string.kbps,trackInfo.bitRate);
                        text += lineSeparator;
                        text += getString(R.string.sample_rate,trackInfo.sampleRate);
                        text += lineSeparator;
                        text += getString(R.string.frame_count,trackInfo.levelCount);

                    } else {
                        trackInfoTitle = item.title;
                        text = "";
                    }
                    trackInfoShoutcast = text;

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    String statusPageLabel;
                    // The analytics label depends on whether isNewBadHtml accepts the item's URI.
                    if (isNewBadHtml(item.uri)) {
                        statusPageLabel = "Valid 7.html";
                    } else {
                        statusPageLabel = "Invalid 7.html";
                    }
                    Analytics.trackEvent("Podcast", "Show Track Info", statusPageLabel);
                }
            };
            handler.post(showInfoTask);
        }
    }

    /** The lookup is over. */
    void hideProgressBar() {
        // Clearing both fields also keeps onSaveInstanceState from saving the item, so a recreated
        // screen does not restart the lookup.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** New track information starts at the top of the dialog. */
    void updateDialogText() {
        // onPrepareDialog scrolls the description to this offset when the dialog is shown.
        trackInfoScrollY = 0;
    }

    void updateControls() {
        // Rebuilding the menu re-evaluates the goToPlaying entry.
        supportInvalidateOptionsMenu();
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back and taps outside the dialog, which press neither button.
     */
    private void showConfirmDialog (String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True for any non-null URI that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewBadHtml (String uri) {

        boolean result;
        result = (uri != null && !uri.equals(lastBadHtml));
        return(result);
    }
    
    /**
     * From Android 6.0 (API 23) writing system settings needs a separate grant checked by
     * Settings.System.canWrite; on older versions it is treated as granted.
     */
    private boolean canWriteSettings() {

        boolean result;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
    		result = (Settings.System.canWrite(this));
		} else {
    		result = true;
		}
        return(result);
    }

	/**
	 * Asks the user to allow writing system settings, which a ringtone change needs. OK opens the
	 * system screen with request code 50, and onActivityResult resumes the parked request from the
	 * pending fields; any other choice drops it.
	 */
	private void requestWriteSettings(int type, int track) {

        String message;

		pendingPermissionType = type;
        pendingPermissionTrack = track;

        message = getString(R.string.write_settings_permission_request);
    	showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the system screen open directly on this
                                // app's entry.
                                intent.setData(Uri.parse("package:com.alrozo.news.dubapps"));
                                startActivityForResult(intent,50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
	}

	/**
	 * Refreshed from the podcast preferences on every onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	/**
	 * One toast is reused so a new repeat message replaces the previous one instead of queuing
	 * behind it.
	 */
	private Toast toast = null;
	private int unusedIntA = -536870913;
	private int unusedIntB = -536870913;
	
    /**
     * Takes the service from the binder and decides whose playlist wins. An empty service gets
     * this screen's playlist; a service already playing the same playlist lends its own instance,
     * so index and state are shared; a service playing another list is left alone. It then
     * reconciles the cache and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

        	Playlist aPlaylist;
            audioService =  (AudioService)((ServiceBinder)binder).serviceRef.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
        		
        		aPlaylist = audioService.getPlaylist();
            	if (aPlaylist == null || aPlaylist.size() == 0) {
            		audioService.setPlaylist(playlist);
                	audioService.playerType = 2;
            		audioService.setActive(true);
            	} else {
            		if (playlist.isSameAs(aPlaylist)) {
            			// From here on the screen and the service share one Playlist object, and
            			// the adapter is pointed at it too so rows reflect the live index.
            			playlist = aPlaylist;
            			audioService.playerType = 2;
            			audioService.setActive(true);

            			PlaylistAdapter adapter;
                		
                		adapter = (PlaylistAdapter) recyclerView.getAdapter();
                		if (adapter != null) {
                			adapter.setPlaylist(aPlaylist);
                		}
            		}
            	}

            	cacheSyncTask = new CacheSyncTask();
            	if (cacheSyncTask != null) {
            		cacheSyncTask.execute();
            	}

            	// A track requested in the launch intent takes precedence over starting the first
            	// track; both flags are cleared so a later reconnection does not start playback
            	// again.
            	if (autoPlayTrack >= 0) {

                	playTrack(autoPlayTrack);
                	autoPlayTrack = -1;
                	autoPlayFirst = false;
                		
                } else if (autoPlayFirst) {

                	playTrack(0);
                	autoPlayFirst = false;
                }
            }
            supportInvalidateOptionsMenu();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            audioBound = false;
        }
    };
    
    /**
     * Once bound, the cache service switches to the shared audio_cache.dat and merges this
     * screen's own cache file into it, then the adapter gets it as its cache source and a
     * reconciliation pass starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
        	PlaylistAdapter adapter;
            cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
        	cacheService.loadAndMerge(cacheFilename);
            if (audioService != null && playlist != null) {
                // The service is marked active only if it is playing this screen's playlist.
                if (playlist.isSameAs(audioService.getPlaylist())) {
                	audioService.setActive(true);
                }
            }
        	adapter = (PlaylistAdapter) recyclerView.getAdapter();
        	if (adapter != null) {
        		adapter.setCacheSource(cacheService);
        	}
        	cacheSyncTask = new CacheSyncTask();
        	if (cacheSyncTask != null) {
        		cacheSyncTask.execute();
        	}
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The adapter loses its cache source so rows stop reading a disconnected service.
            cacheBound = false;
            adapterSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
            	adapter.setCacheSource((AudioCacheProvider) null);
            }
        }
    };
    
    // This is a list of activities from which it is legal to jump to this activity. This is 
    // used to set the Up caption in the toolbar.
    @Override
    public String[] getParentClassNamesArray() {
    	// The activities allowed as parents, read from resources and used for the Up caption.
    	return(getResources().getStringArray(R.array.parent_class_names));
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
    	return(false);
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_podcast);
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return(getString(R.string.podcast_activity_label));
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return("Podcast");
	}
	
	private static String getAnalyticsEvent() {
		// Yields "podcast_event".
		return("Podcast".toLowerCase() + "_" + "event");
	}
	
    /**
     * audioBindRequested is set when bindService is called, so onStart and playTrack do not bind a
     * second time before the connection arrives; both flags are reset in onStop.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    
    /**
     * Null until built from resources in onCreate or delivered by the playlist manager; most
     * methods check it before use.
     */
    private Playlist playlist;
    private AudioCacheProvider adapterSource;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean ringtoneOneAllowed = false;
    private boolean ringtoneTwoAllowed = false;
    private boolean ringtoneThreeAllowed = false;
	private boolean retainingInstance;
	private boolean playlistExpandable;
    private boolean autoPlayFirst;
	private MenuItem refreshMenuItem;
    /**
     * True when a spinner was asked for before the refresh menu item existed; onCreateOptionsMenu
     * starts it then.
     */
    private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist can be
	 * expanded.
	 */
	private boolean needRefresh;
    boolean showingTrackInfo;

	private SeekBar progressBar;
    
    private TextView timeText;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so runnables posted to it run there.
	 */
	private final Handler handler = new Handler();
    private int lastRotation = -1;
	private TextView statusTextView;
	private int toolbarSwatch;
	private String statusMessage;
	
    /**
     * Track index from the launch intent to start once the service is connected; -1 means none.
     */
    private int autoPlayTrack = -1;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// True when saved state shows the dialog was open or a lookup was pending; it makes
		// onCreate reload the playlist regardless of its age.
		boolean restoringInstanceData;
		Intent intent;
		
		super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.podcast_activity_label);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (appId == -1) {
			appId = AppInfo.getShareTextId(this);
		}

		// A pending lookup item forces restoringInstanceData to true even if the info dialog was
		// not showing.
		if (savedInstanceState != null) {
			restoringInstanceData = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringInstanceData;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
                restoringInstanceData = true;
            }
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
			statusMessage = savedInstanceState.getString("StatusText");
			if (statusMessage != null) {
				setStatusText(statusMessage);
			}
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringInstanceData = false;
		}

		intent = getIntent();
		if (intent != null) {
			autoPlayTrack = (intent.getIntExtra("AutoPlayTrack", -1));
			intent.getBooleanExtra("fromNotification",false);
        }
        autoPlayFirst = false;

		// If the manager is already loading or expanding, no second request is sent; only on a
		// fresh start are the expandable flags computed, and a running expansion shows the
		// spinner.
		if (!Podcast31472_PlaylistManager.isLoadingOrExpanding(this)) {

			// An expandable playlist goes through the manager service and its saved file; a fixed
			// one is built below straight from the resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.podcast_31472_track_types, R.array.podcast_31472_files);
			if (playlistExpandable) {
				
				needRefresh = true;
	        		
	    		if (showingTrackInfo || restoringInstanceData) {
	    			// Renew the existing playlist regardless of how old it is
	    			loadPlaylist(0);

	    		} else {
	    			// Renew the existing playlist if it's more than a day old
	    			loadPlaylist(86400000L);
	    		}
	    	} else {
                Playlist.Builder playlistBuilder;
				// The four resource arrays are parallel: entry i of files, titles, descriptions
				// and track types describe the same track.
				playlistBuilder = new Playlist.Builder(this);
				playlistBuilder.name = "Podcast31472/podcast_playlist_781057_704823_31472";
				playlistBuilder = playlistBuilder.fromResources(this, R.array.podcast_31472_files, R.array.podcast_31472_titles,
						R.array.podcast_31472_descriptions, R.array.podcast_31472_track_types);
	        	// The same name, source, order, repeat mode and episode class are used by
	        	// expandPlaylist, so both paths produce playlists with matching settings.
	        	playlistBuilder.source = Playlist.Source.MANUAL;
	            playlistBuilder.playlistMode = getPlaybackOrder();
	            playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
	            playlistBuilder.activityClassName = "com.alrozo.news.dubapps.Podcast31472_Episode";
	        	playlist = playlistBuilder.build();
	        	refreshList();
	        }
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.podcast_31472_track_types, R.array.podcast_31472_files);
				needRefresh = playlistExpandable;
		    }
			if (Podcast31472_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

        // Volume keys change the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Get the ad view
		LinearLayout adFrame;
		adFrame = (LinearLayout)this.findViewById(R.id.adContainer);
		AdManager.loadBanner(this, adFrame);

        Display display;
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

        display = wm.getDefaultDisplay();
        // The rotation is recorded only if a default display is available.
        if (display != null) {
	        lastRotation = display.getRotation();
        }
	}

    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();

    	LinearLayout layout;
    	
    	layout = (LinearLayout)findViewById(R.id.adContainer);
    	// The banner is loaded again into the same container once ads are ready.
    	AdManager.loadBanner(this, layout);
    }
    
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions,int[] grantResults) {

		// Request codes 1 to 3 are the ringtone menu types, mapped as in
		// setRingtoneWithPermission: 1 to 1, 2 to 2, 3 to 4. A denial sets nothing, and other
		// codes go to the base class.
		switch (requestCode) {
			case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, 4);
                }
                break;
            default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		        break;
		}
        // The parked request is cleared on every path, including a denial.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Code 50 is the system write-settings screen opened by requestWriteSettings. If the grant
		// is now present, the parked request resumes through setRingtoneWithPermission, which
		// still checks storage permission; otherwise it is dropped.
		if (requestCode == 50) {
			
            // Handle the write settings permission screen result
			if (canWriteSettings()) {
				
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
				}
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
    
    private void setStatusText(String text) {

    	// The text is kept in statusMessage so it survives recreation, even if the view is not
    	// found.
    	statusMessage = text;
		if (statusTextView == null) {
			statusTextView = (TextView) findViewById(R.id.now_playing_text);
		}

		if (statusTextView != null) {
			statusTextView.setText(text);
		}
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Starts one track of this screen's playlist. It moves the playlist's current index, hands the
	 * playlist to the service and sends a PLAY intent with the track index and, when the cache
	 * knows a saved position, a seek point. Nothing is sent while the service is not connected or
	 * the index has no item.
	 */
	private void playTrack (int newTrack) {

        PlaylistAdapter adapter;
        AudioItem newItem;
        int msRestart;
        Intent intent;

        if (playlist != null) {
			playlist.setCurrentIndex(newTrack);
		}

		adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The item is read from the adapter's playlist, which refreshList and the connection
            // callbacks keep pointing at the same list as the playlist field.
            newItem = adapter.playlist != null ? adapter.playlist.getItem(newTrack) : null;
        } else {
            newItem = null;
        }
        if (newItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);

            // Launch the player and tell it also to initiate playback of the selected
            // track.
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.alrozo.news.dubapps.extra.TRACK_INDEX", newTrack);

            // If the selected track was previously cached then use the previous play
            // position as the restart point.
            if (cacheService != null) {
                // A saved position of 0 or more becomes SEEK_TO; for example, 90000 resumes 90
                // seconds in, while a negative value sends no seek, so playback follows the
                // service's default.
                msRestart = cacheService.getProgress(newItem.uri);
                if (msRestart >= 0) {
                    intent.putExtra("com.alrozo.news.dubapps.extra.SEEK_TO", msRestart);
                }
            }

            startService(intent);

            // Dropping the cached view makes the next setStatusText look the label up again.
            statusTextView = null;
            if (!audioBound) {
                audioBindRequested = true;
                // Bound with the same intent only if no binding is active, so one binding exists
                // at a time.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
	}
	
	/**
	 * Sets a track as ringtone, alarm or notification sound through SetRingtoneService. It needs
	 * mounted external storage, refuses streams, and refuses the plain ringtone type on a device
	 * without telephony; an invalid index or missing playlist raises a toast.
	 */
	private void setRingtone(int index, int type) {

        String message;

		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			message = getString(R.string.ringtone_no_external_storage_message, getRingtoneTypeName(type));
			Toast.makeText(this,message,Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			AudioItem item;
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			} else {
				item = null;
			}
			if (item != null) {
				if (item.type.isStream()) {
					message = getString(R.string.ringtone_not_available, getRingtoneTypeName(type));
					Toast.makeText(this,message,Toast.LENGTH_LONG).show();
				} else {
					TelephonyManager phone = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
					// A missing TelephonyManager is treated as a phone, so only a device that
					// reports PHONE_TYPE_NONE is refused.
					boolean isPhoneSupported = (phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
					if (!isPhoneSupported && type == 1) {
						Toast.makeText(this,R.string.ringtone_only_not_available_on_this_phone,Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this,SetRingtoneService.class);
						intent.putExtra("com.alrozo.news.dubapps.SetRingtoneService.AUDIO_ITEM",item);
						intent.putExtra("com.alrozo.news.dubapps.SetRingtoneService.AUDIO_FOLDER",playlist.folder);
						intent.putExtra("com.alrozo.news.dubapps.SetRingtoneService.RINGTONE_TYPE",type);
						startService(intent);
					}
				}
			} else {
				Toast.makeText(this,R.string.context_menu_open_error,Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,R.string.no_files_found,Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the types 1, 2 and 4 that setRingtone receives; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		
		String name;
		
		switch (type) {
		case 1:
			name = getString(R.string.ringtone_type_ringtone);
			break;
		case 2:
			name = getString(R.string.ringtone_type_alarm);
			break;
		case 4:
			name = getString(R.string.ringtone_type_notification);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return(name);
	}
	
	/**
	 * Seeds the manager with an empty playlist carrying this screen's name, order, repeat mode and
	 * episode class, then asks it to fill the list from the resource arrays and save the file
	 * afterwards. The spinner starts now and stops on PLAYLIST_EXPANDED or an expansion error.
	 */
	private void expandPlaylist() {
		
		Intent playlistManagerIntent;
		
		playlistManagerIntent = new Intent("com.alrozo.news.dubapps.Podcast31472.PlaylistManager.action.EXPAND", null, getApplicationContext(), 
				Podcast31472_PlaylistManager.class);
        Playlist.Builder playlistBuilder;
		playlistBuilder = new Playlist.Builder(this);
		playlistBuilder.name = "Podcast31472/podcast_playlist_781057_704823_31472";
        playlistBuilder.source = Playlist.Source.MANUAL;
        playlistBuilder.playlistMode = getPlaybackOrder();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.activityClassName = "com.alrozo.news.dubapps.Podcast31472_Episode";
    	Podcast31472_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		playlistManagerIntent.putExtra("com.alrozo.news.dubapps.PlaylistManager.extra.FILES_RES_ID", 
				R.array.podcast_31472_files);
		playlistManagerIntent.putExtra("com.alrozo.news.dubapps.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.podcast_31472_titles);
		playlistManagerIntent.putExtra("com.alrozo.news.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.podcast_31472_descriptions);
		playlistManagerIntent.putExtra("com.alrozo.news.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.podcast_31472_track_types);
		playlistManagerIntent.putExtra("com.alrozo.news.dubapps.PlaylistManager.extra.FILENAME", playlistFilename);
		playlistManagerIntent.putExtra("com.alrozo.news.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistManagerIntent);
		
		startRefreshSpinner();
	}

	// Hands a newly loaded playlist to the audio service, keeping the track it is playing
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				int currentTrack;

				Playlist.sync();
				// When the service holds a different instance of the same playlist, its current
				// track is carried into the new list. The service's index is used if it still
				// points at the playing item; otherwise the playing item is looked up in the new
				// list, first as an item, then by URI. For example, an item at index 3 that moved
				// to 5 gives index 5.
				if (!currentPlaylist.matches((Object) playlist)) {

					// A service playing another playlist is left untouched and keeps its own list.
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}

					currentTrack = currentPlaylist.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.areEqual(currentPlaylist.getItem(currentTrack),audioService.getCurrentItem())) {
						AudioItem item;

						item = audioService.getCurrentItem();
						if (item != null) {
							currentTrack = newPlaylist.indexOf(item);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOf(item.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// A track not found anywhere gives -1, which fails isValidIndex, so the new
					// list keeps its own index.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The player state is copied into the new list so context menus built from
				// playlist.state match the service.
				newPlaylist.state = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Creates the adapter on first use or points the existing one at the current playlist and
	 * cache, restores the scroll position saved by savePlaybackState, and then runs any pending
	 * auto-play. Auto-play waits for the audio service, so without it the flags stay for
	 * audioConnection.
	 */
	private void refreshList() {

		int index;
		PlaylistAdapter adapter;
		
		if (recyclerView == null) {
			return;
		} else if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(Podcast31472.this, this, Podcast31472.this, playlist, cacheService);
            recyclerView.setAdapter(adapter);
        } else {
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCacheSource(cacheService);
				}
			}
		}

		SharedPreferences prefs;
		prefs = getPreferences(0);
		if (prefs  != null) {
			index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		
		if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                	
                	boolean resumePlayback;
                	
        			resumePlayback = playlist.isSameAs(audioService.getPlaylist());
        			
        			// Playback starts only if the player is stopped or paused on another playlist;
        			// a pause on this same playlist is left for the user to resume. autoPlayTrack
        			// is cleared either way.
        			if (audioService.isStopped() || (audioService.isPaused() && !resumePlayback)) {
        				playTrack(autoPlayTrack);
                	}
                	autoPlayTrack = -1;
                } else if (autoPlayFirst) {
                	
                	boolean resumePlayback;
                	
        			resumePlayback = playlist.isSameAs(audioService.getPlaylist());
        			
        			if (audioService.isStopped() || (audioService.isPaused() && !resumePlayback)) {
        				playTrack(0);
                	}
                }
                // Cleared only when the service is present, so a request made before connection is
                // still honoured by audioConnection.
                autoPlayFirst = false;
            }
        }		
	}

    /**
     * The order of the screen's playlist, else the player's, else SEQUENTIAL.
     */
    private Playlist.PlaylistMode getPlaybackOrder() {

        Playlist.PlaylistMode result;
        result = null;
        // result starts as null, so the playlist, service and default checks below always decide
        // the order.
        if (result == null) {
            if (playlist != null) {
                result = playlist.playlistMode;
            } else if (audioService != null) {
                result = audioService.getPlaylistMode();
            } else {
                result = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return(result);
    }

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the player state
	 * and current track. Without a layout manager nothing is saved, and commit writes
	 * synchronously.
	 */
	private void savePlaybackState() {

        int index;
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

		if (layoutManager != null) {
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			prefs = getPreferences(0);
			if (prefs != null) {
				editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex",index);
					
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack",playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingPlaylist() {
        // True only when the service's playlist is this same playlist, judged by isSameAs rather
        // than identity.
        return(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}
	
	/**
	 * Builds a row's menu with the action code as group id and the track index as item id;
	 * onContextItemSelected reads them back. Remote, non-stream, uncached tracks get download and
	 * stream entries; the rest get play, pause and stop entries from playlist.state. Except for
	 * info and share, entries are added only while the cache service is bound.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int track) {

		boolean playingPlaylist;
		AudioItem item;
		CacheItem.Status state;
		AudioService.State playerState;
		
		if (playlist != null && playlist.isValidIndex(track)) {
			playingPlaylist = false;
			
			item = playlist.getItem(track);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, track, 0, R.string.context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.context_menu_unknown_track);
			}

			if (cacheService != null) {
				if (item != null && item.isRemote() && !item.type.isStream() && !cacheService.isCached(item.uri)) {
					if (cacheMenuEnabled) {
						if (cacheService != null) {
							state = cacheService.getState(item.uri);
							// Play-and-download and download are hidden while the track is queued,
							// downloading, downloaded or playing; play-and-download is also hidden
							// while it streams.
							if (state != CacheItem.Status.QUEUED && state != CacheItem.Status.DOWNLOADING &&
									state != CacheItem.Status.DOWNLOADED && state != CacheItem.Status.PLAYING) {
                                if (cacheService.getState(item.uri) != CacheItem.Status.STREAMING) {
                                    menu.add(11, track, 0, R.string.menu_play_download_track);
                                }
								menu.add(12, track, 0, R.string.download_track);
							}
						}
					}
					if (cacheService != null && cacheService.getState(item.uri) == CacheItem.Status.DOWNLOADING) {
						menu.add(13, track, 0, R.string.cancel_download_track);
					}
					// Stream is offered only when the track is not already streaming, downloading,
					// downloaded or playing.
					if (cacheService != null) {
						state = cacheService.getState(item.uri);
						if (state != CacheItem.Status.STREAMING && state != CacheItem.Status.DOWNLOADING &&
								state != CacheItem.Status.DOWNLOADED && state != CacheItem.Status.PLAYING) {
							menu.add(14, track, 0, R.string.stream_track);
						}
					}
					// A track counts as playing only if it is the current index of the playlist
					// the service holds.
					if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
						playingPlaylist = true;
					}
					if (playingPlaylist && audioService.isPlaying()) {
						menu.add(16, track, 0, R.string.pause_track);
					}
					if (playingPlaylist && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, track, 0, R.string.stop_track);
						
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, track, 0, R.string.play_track_from_start);
						}
					} else {
						// For a track that is not the current one, restart from the beginning is
						// offered when the cache has a saved position above 0.
						if (cacheService.getProgress(item.uri) > 0) {
							menu.add(18, track, 0, R.string.play_track_from_start);
						}
					}
				} else {
					if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
						playingPlaylist = true;
					}
					
					// The state comes from the playlist, which syncServicePlaylist copies from the
					// service, not from a live query.
					playerState = playlist.state;
						
					if (!playingPlaylist || playerState != AudioService.State.Playing) {
						menu.add(15, track, 0, R.string.play_track);
					}

					if (playingPlaylist) {
						if (playerState == AudioService.State.Playing || playerState == AudioService.State.Preparing) {
							menu.add(16, track, 0, R.string.pause_track);
						}
						if (playerState != AudioService.State.Stopped) {
							menu.add(17, track, 0, R.string.stop_track);
						}
						
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, track, 0, R.string.play_track_from_start);
						}
					} else {
						if (cacheService.getProgress(item.uri) > 0) {
							menu.add(18, track, 0, R.string.play_track_from_start);
						}
					}
					// Only cached tracks get the delete entry.
					if (item != null && cacheService.isCached(item.uri)) {
						menu.add(19, track, 0, R.string.delete_cache_track);
					}
				}
			}

			if (shareMenuEnabled) {
				menu.add(4, track, 0, R.string.context_menu_share_track);
			}
		}
	}

	/**
	 * The item id is the track index and the group id is the action from onCreateTrackContextMenu;
	 * id -1 and unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int track;
		AudioItem trackItem;
		Intent intent;
		int code;
		boolean refresh;
		RecyclerView.Adapter adapter;
		PendingIntent autoplayIntent;
		
		code = item.getItemId();
		if (code == -1) {
			return super.onContextItemSelected(item);
		}
		
		track = code;

		refresh = false;
		switch (item.getGroupId()) {
		case 1:
			// Each ringtone type is offered only when its allowed flag is set; without the
			// write-settings grant the request goes through requestWriteSettings first.
			if (ringtoneOneAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, track);
				} else {
					requestWriteSettings(1, track);
				}
			}
			break;
		case 2:
			if (ringtoneTwoAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, track);
				} else {
					requestWriteSettings(2, track);
				}
			}
			break;
		case 3:
			if (ringtoneThreeAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, track);
				} else {
					requestWriteSettings(3, track);
				}
			}
			break;
		// Stream (14) and play (15) both go through playTrack.
		case 14:
		case 15:
			playTrack(track);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast","Play","Podcast31472");
			break;
        // Pause and stop are sent only for the service's current track of this playlist; for other
        // rows nothing happens.
        case 16:
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
			break;
        case 17:
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
			break;
        // For the current track the player seeks to 0 and the saved position is reset; for any
        // other track only the saved position is reset, so the next playTrack reads 0 and starts
        // at the beginning.
        case 18:
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(track), 0);
                    }
                    refresh = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(track), 0);
                    refresh = true;
                }
                if (refresh) {
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
			break;
		// Deleting goes through the bound service, or through a DELETE intent to the cache service
		// when it is not bound.
		case 19:
			if (playlist != null) {
				trackItem = playlist.getItem(track);
				if (trackItem != null) {
					if (cacheService != null) {
						cacheService.deleteFile(trackItem.uri);
					} else {
						intent = new Intent("com.alrozo.news.dubapps.AudioCache.action.DELETE",null,getApplicationContext(),AudioCacheService.class);
						intent.putExtra("com.alrozo.news.dubapps.extra.FROM_URI",trackItem.uri);
						startService(intent);
					}
				}
			}
			break;
		case 4:
			// If describeTrack gave empty text, the app's share text is used instead.
			if (shareMenuEnabled) {
				if (playlist != null) {
					trackItem = playlist.getItem(track);
					if (trackItem != null) {
						String text;
						
						text = describeTrack(trackItem);
					
						if (text.length() == 0) {
							text = getString(R.string.share_this_track,AppInfo.getShareText(this, appId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
						startActivity(intent);
					} else {
						Toast.makeText(this,R.string.context_menu_open_error, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this,R.string.no_files_found, Toast.LENGTH_LONG).show();
				}
			}
			break;
			
		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem audioItem;
				
				audioItem = playlist.getItem(track);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
			
		// Only remote, non-stream tracks can be downloaded; the same rule gates the menu entry.
		case 12:
			if (playlist != null) {
				trackItem = playlist.getItem(track);
				if (trackItem != null && trackItem.isRemote() && !trackItem.type.isStream()) {

					if (cacheService != null) {
						cacheService.download(trackItem.uri,false);
					} else {
						intent = new Intent("com.alrozo.news.dubapps.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
						intent.putExtra("com.alrozo.news.dubapps.extra.FROM_URI", trackItem.uri);
						intent.putExtra("com.alrozo.news.dubapps.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
			
		// Downloads and then plays: createPlayIntent gets a fresh request code, and the cache
		// service fires that intent when the download completes.
		case 11:
			if (playlist != null) {
				trackItem = playlist.getItem(track);
				if (trackItem != null && trackItem.isRemote() && !trackItem.type.isStream()) {
					code = RequestCodes.next();
					autoplayIntent = createPlayIntent(this, playlist, track, trackItem.title, code);
					if (autoplayIntent != null) {
						if (cacheService != null) {
							cacheService.startDownload(trackItem.uri,false,true,autoplayIntent);
						} else {
							intent = new Intent("com.alrozo.news.dubapps.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
							intent.putExtra("com.alrozo.news.dubapps.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.alrozo.news.dubapps.extra.AUTOPLAY", true);
							intent.putExtra("com.alrozo.news.dubapps.extra.AUTOPLAY_INTENT",autoplayIntent);
							startService(intent);
						}

						getAnalyticsEvent();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Podcast","Play","Podcast31472");
					} else {
						Toast.makeText(this,R.string.cache_track_error_message,Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Stores the item and shows the progress dialog; onPrepareDialog for that dialog starts
		// the lookup.
		case 6:
			if (playlist != null) {
				trackItem = playlist.getItem(track);
				if (trackItem != null) {
					trackItem.type.isStream();
					
					pendingTrackInfoItem = trackItem;
					showDialog(3);
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
    
    @Override
    public void onClick(View view) {
    	
    	int id;
    	Intent intent;
		
		// Clicks from the player buttons arrive here, identified by view id.
		if (view == null) {
			return;
		}
		
		id = view.getId();
        // Play resumes the playlist's current index, or index 0 when there is no playlist.
        if (id == R.id.play_button) {
        	if (audioService != null) {
				audioService.setPlaylist(playlist);
            	audioService.playerType = 2;

            	intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    			intent.putExtra("com.alrozo.news.dubapps.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
    			intent.putExtra("com.alrozo.news.dubapps.extra.PLAYER_TYPE", 2);
            	startService(intent);
            	getAnalyticsEvent();
            	getActivityTitleForAnalytics();
            	Analytics.trackEvent("Podcast","Play","Podcast31472");
        	}
        } else if (id == R.id.pause_button) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop_button) {
        	if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.reset_button) {
            // Reset and shuffle go to the service when it plays this playlist, so the live list
            // changes; otherwise the screen's own list is changed and redrawn.
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getResetAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
            	playlist.reset();

				RecyclerView.Adapter adapter;
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            } else {
				Toast.makeText(this,R.string.no_files_found, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.shuffle_button) {
            if (isPlayingPlaylist()) {
                intent = new Intent(audioService.getShuffleAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.shuffle();
				RecyclerView.Adapter adapter;
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            } else {
				Toast.makeText(this,R.string.no_files_found, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.play_order_button) {
			// Only the message for the other play order is looked up; the order is not changed
			if (getPlaybackOrder() == Playlist.PlaylistMode.SEQUENTIAL) {
                getString(R.string.shuffle_on);
            } else {
                getString(R.string.shuffle_off);
            }
		} else if (id == R.id.repeat_button) {

            Playlist.RepeatMode repeatMode;
            String message;
            // Each tap moves the playlist's mode on: OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
            switch (playlist.repeatMode) {
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_off);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeat_all);
                    break;
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeat_one);
                    break;
                default:
                    return;
            }

            setRepeatMode(repeatMode, message);
		}
	}

	/**
	 * Applies a repeat mode to the service and the playlist and stores its name under REPEAT_MODE
	 * in a shared preferences file. A toast appears only when a message is given, so the menu
	 * entries, which pass null, change the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        SharedPreferences settings;
        SharedPreferences.Editor editor;

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		settings = getSharedPreferences("com.alrozo.news.dubapps.SoundBoardActivity", 0);
		if (settings != null) {
			editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}
    
	@Override
	protected boolean isParentReachable() {
		
		boolean result;
		
		// Whether Up navigation can reach a parent is decided by navigationHelper.
		result = navigationHelper.isReachable(this,"material");
		return(result);
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling the lookup keeps its callback from opening dialogs on a destroyed screen.
		if( trackInfoTask != null){
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        
        super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track information and dialog 3 is the lookup progress; Android calls this
		// once per id and onPrepareDialog each time the dialog is shown.
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.dialog_view, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_information_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing the dialog clears the flag, so the saved state no longer
								// records it as open.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.track_info_progress_message));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the lookup and removes the dialog, so the
				// next showDialog(3) builds and prepares it again.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}
	
    /**
     * Dialog 2 is filled from the saved track-info fields, each section with its label and divider
     * hidden when its text is empty. Dialog 3 starts the lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

    	ScrollView scrollView;
    	View descriptionLabel;
    	View descriptionDivider;
        TextView artistTextView;
        TextView descriptionTextView;
        View artistDivider;
        View shoutcastDivider;
        TextView shoutcastTextView;
        View shoutcastLabel;
        View yearDivider;
        TextView yearTextView;
        View yearLabel;
        View albumDivider;
        TextView albumTextView;
        View albumLabel;
        View artistLabel;
        TextView textView;

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text_1);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_info_no_title));
                }
                artistLabel = trackInfoView.findViewById(R.id.artist_header);
                artistDivider = trackInfoView.findViewById(R.id.artist_header_divider);
                artistTextView = (TextView) trackInfoView.findViewById(R.id.artist);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                albumLabel = trackInfoView.findViewById(R.id.album_header);
                albumDivider = trackInfoView.findViewById(R.id.album_header_divider);
                albumTextView = (TextView) trackInfoView.findViewById(R.id.album);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                yearLabel = trackInfoView.findViewById(R.id.year_header);
                yearDivider = trackInfoView.findViewById(R.id.year_header_divider);
                yearTextView = (TextView) trackInfoView.findViewById(R.id.year);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_header);
                shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_header_divider);
                shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_info);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                descriptionLabel = trackInfoView.findViewById(R.id.description_header);
                descriptionDivider = trackInfoView.findViewById(R.id.description_header_divider);
                descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the description's
                        // height is known.
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scroll_view);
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
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (pendingTrackInfoItem != null) {

                AudioItem item = pendingTrackInfoItem;

                // For streams, a lookup runs only when isNewBadHtml accepts the URI; otherwise the
                // dialog opens at once with empty information.
                if (item.type.isStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        PodcastTrackInfoListener listener = new PodcastTrackInfoListener(this, item);
                        ShoutcastInfoTask trackInfoTask = new ShoutcastInfoTask(listener);
                        this.trackInfoTask = trackInfoTask;
                        trackInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    PodcastTrackInfoCallback listener = new PodcastTrackInfoCallback(this, item);
                    // Bundled assets are read through an AssetFileDescriptor; other tracks are
                    // looked up by URI with RemoteTrackInfoTask.
                    if (item.isAsset()) {
                        AssetTrackInfoTask infoAssetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = infoAssetTask;
                        try {
                            String path = item.uri;
                            String dir = playlist.folder;
                            // The playlist folder is joined to the URI; for example, folder
                            // "audio" and URI "a.mp3" open "audio/a.mp3".
                            if (dir != null && !"".equals(dir)) {
                                path = dir + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            infoAssetTask.execute(afd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup state is cleared and an
                            // error task is posted instead of a result.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                PodcastTrackInfoErrorTask errorTask = new PodcastTrackInfoErrorTask(this, item);
                                handler.post(errorTask);
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // No item to look up, for example after recreation without a saved one, so an
                // error task is posted and logged.
                if (handler != null) {
                    PodcastLoadErrorTask errorTask = new PodcastLoadErrorTask(this);
                    handler.post(errorTask);
                }
                Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {

		MenuItem item;
		boolean playingPlaylist;
		int index;
		
		// goToPlaying is visible only while the service plays this playlist and that playlist has
		// a current index.
		item = menu.findItem(R.id.goToPlaying);
		if (item != null) {
			playingPlaylist = false;
			if (playlist != null && audioService != null) {
				if (playlist.isSameAs(audioService.getPlaylist())) {
					playingPlaylist = true;
				}
			}
			if (playingPlaylist) {
				index = playlist.getCurrentIndex();
				if (index != -1) {
			        item.setVisible(true);
				} else {
			        item.setVisible(false);
				}
			} else {
		        item.setVisible(false);
			}
		}
        return super.onPrepareOptionsMenu(menu);
    }
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater;
        MenuItem item;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast, menu);

        // Share is shown as an action button when enabled; otherwise it is removed from the menu.
        if (shareActionEnabled) {
			item = menu.findItem(R.id.menu_share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        item.setIcon(R.drawable.share);
			}
		} else {
			menu.removeItem(R.id.menu_share);
		}
		
		// The refresh item exists only for expandable playlists; a spin requested before the menu
		// existed is started here.
		if (needRefresh) {
	        refreshMenuItem = menu.findItem(R.id.menu_refresh);
	        if (refreshSpinning) {
				startRefreshSpinner();
	        }
	        
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.menu_refresh);
		}

        // The base class receives the inflater and menu to add its own entries.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {

		int id;
		boolean result;

        result = false;
        id = item.getItemId();
        if (id == R.id.menu_refresh) {

			// The scroll position is saved before the list is rebuilt from scratch.
			savePlaybackState();
        	expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast","Refresh","Podcast31472");
			Analytics.trackEvent("Podcast","Refresh",null);

            result = true;
		} else if (id == R.id.menu_share) {
            Playlist playlist;
            String text;

            text = "";
            playlist = this.playlist;
            // Share text prefers the service's now-playing text, unless it is the stopped label,
            // followed by the URI of the service's current item. Otherwise it describes this
            // playlist's current track, and as a last resort it uses the app's share text.
            if (audioService != null && audioService.isNowPlayingAvailable()) {
            	String currentText;
            	
            	currentText = audioService.getNowPlayingText();
            	if (currentText != null && currentText.length() > 0) {
	            	if (!currentText.equals(getString(R.string.state_stopped))) {
	            		text = getString(R.string.share_this_track, currentText);
	            	}
            	}

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                	int length;
                	
                	length =text.length(); 
                	if (length > 0) {
                		text += " ";
                	}

					text += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = describeTrack(playlist.getCurrentItem());
            }

            if (text.length() == 0) {
				text = getString(R.string.share_this_track,AppInfo.getShareText(this, appId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);

        	result = true;
		} else if (id == R.id.settingsAction) {
			Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            
        	result = true;
		} else if (id == R.id.goToPlaying) {
            boolean enabled;
			// The episode screen opens on the playing track only when the service plays this
			// playlist with a valid index; every other case shows the invalid-track toast.
			if (playlist != null && audioService != null) {
				enabled = playlist.isSameAs(audioService.getPlaylist());
				if (enabled) {
					int index;
					index = playlist.getCurrentIndex();
					if (index != -1) {
					    Intent intent = new Intent(this, Podcast31472_Episode.class);
					    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					    intent.putExtra("TRACK_INDEX", index);
						// The episode screen takes its playlist from the manager's static slot, so
						// it is set just before starting it.
						Podcast31472_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					} else {
				        Toast.makeText(this, R.string.error_invalid_track_num, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_invalid_track_num, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_invalid_track_num, Toast.LENGTH_LONG).show();
			}
			result = true;
        } else if (id == R.id.menu_repeat_off) {
        	// Repeat entries are handled only with a playlist; otherwise the base class gets the
        	// item.
        	if (playlist != null) {
	            setRepeatMode(Playlist.RepeatMode.OFF,null);
	            result = true;
            }
        } else if (id == R.id.menu_repeat_all) {
        	if (playlist != null) {
	            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
	            result = true;
            }
        } else if (id == R.id.menu_repeat_one) {
        	if (playlist != null) {
	            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
	            result = true;
            }
        } else if (id == R.id.stop_button) {
        	if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        	result = true;
        }
        if (!result) {
        	result = super.onOptionsItemSelected(item);
        }
        return(result);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	// Records that the activity is being kept across a configuration change; onPause resets
    	// it.
    	retainingInstance = true;
    	return(super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
    	super.onRestoreInstanceState(inState);
    }
    
    @Override
	protected void onStart() {

        super.onStart();

        Intent intent;

        // The player mode is read again on each start so preference changes apply.
        playerMode = PodcastPreferences.getPlayerMode(this);

		// Binding creates the service if needed; audioConnection then finishes the setup.
		if (!audioBound && !audioBindRequested) {
			audioBindRequested = true;
			intent = new Intent("com.alrozo.news.dubapps.audio.action.START",null,this,AudioService.class);
			intent.putExtra("com.alrozo.news.dubapps.extra.PLAYER_TYPE",2);
			bindService(intent,audioConnection,Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			// The cache service is started as well as bound, so it keeps running after this screen
			// unbinds.
			intent = new Intent("com.alrozo.news.dubapps.AudioCache.action.START",null,getApplicationContext(),AudioCacheService.class);
			startService(intent);
			bindService(intent,cacheConnection,65);
        } else if (cacheBound && cacheService != null) {
			cacheService.selectFile("audio_cache.dat");
        	cacheService.loadAndMerge(cacheFilename);
        }

        // Set up the broadcast receiver for cache service notifications
        if (cacheReceiver == null) {

            IntentFilter cacheFilter;
            cacheFilter = new IntentFilter("com.alrozo.news.dubapps.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.alrozo.news.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.alrozo.news.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.alrozo.news.dubapps.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.alrozo.news.dubapps.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.alrozo.news.dubapps.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.alrozo.news.dubapps.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver,cacheFilter);
            }
        }

        // Set up the broadcast receiver for audio service notifications
        if (audioServiceReceiver == null) {

            IntentFilter audioFilter;
            audioFilter = new IntentFilter("com.alrozo.news.dubapps.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.alrozo.news.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.alrozo.news.dubapps.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.alrozo.news.dubapps.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.alrozo.news.dubapps.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
	
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter;
            ringtoneFilter = new IntentFilter("com.alrozo.news.dubapps.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.alrozo.news.dubapps.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
	
        // Set up the broadcast receiver for playlist manager notifications
        if (playlistReceiver == null) {

            IntentFilter playlistFilter;
            playlistFilter = new IntentFilter("com.alrozo.news.dubapps.Podcast31472.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.alrozo.news.dubapps.Podcast31472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.alrozo.news.dubapps.Podcast31472.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.alrozo.news.dubapps.Podcast31472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.alrozo.news.dubapps.Podcast31472.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
	}

	@Override
	protected void onResume() {
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Saving here records the scroll position and player state each time the screen leaves the
		// foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
	    
		super.onRestart();
		
	    // Only expandable playlists are reconsidered on restart: an expanded but unsaved list is
	    // expanded again, and a saved one is reloaded if older than a day.
	    if (playlistExpandable) {
	    	
	    	PlaylistStatus status;
	    	
	    	AdManager.onActivityRestart();

	    	status = Podcast31472_PlaylistManager.getStatus(this);

	    	if (status == PlaylistStatus.EXPANDED) {
	    		expandPlaylist();
	    	} else {
	    		if (status == PlaylistStatus.SAVED) {
	    			loadPlaylist(86400000L);
	       		}
	    	}
	    }
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {

		View view;

        super.onSaveInstanceState(outState);
        
        // Saved only while a lookup is pending, so onCreate can restart it through the progress
        // dialog.
        if (pendingTrackInfoItem != null ) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read from the live view only while it is showing;
        // otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
        	view = trackInfoView.findViewById(R.id.scroll_view);
        	if (view != null) {
        		trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
        outState.putString("StatusText", statusMessage);
        
    }

    @Override
	protected void onStop() {

        super.onStop();
        
        // The playlist is written out unless the manager is already saving or expanding, since an
        // expansion saves on its own.
        if (playlistExpandable && !Podcast31472_PlaylistManager.isSavingOrExpanding(this)) { 
			savePlaylistFile();
		}

		// The sync task is cancelled before the cache service is released.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

		// The adapter drops its cache source before the cache service is unbound.
		PlaylistAdapter adapter;
		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheSource((AudioCacheProvider) null);
		}

		// Saving happens before cacheService is set to null, which may already be null if the
		// service never connected.
		AudioCacheService.saveCacheIfChanged(this, cacheService);
		if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
	        audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
	        ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
	        playlistReceiver = null;
        }
        
        // View references are dropped so the next start looks them up again.
        statusTextView = null;
        progressBar = null;

		stopRefreshSpinner();
    }
    
	// Toggles the time text on each tick
	private Blinker blinkTask = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Nothing toggles until the time label has been looked up.
			if (timeText != null) {
				if (blinkVisible) {
					timeText.setVisibility(View.VISIBLE);
				} else {
					timeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
    
	/**
	 * Polls the player position into the seek bar and time label, showing 0:00 when the service
	 * reports -1. It reposts itself every 1000 ms while the service is playing, so it stops at the
	 * first run after pause or stop.
	 */
	private Runnable progressTask = new Runnable() {
		@Override
		public void run() {
		    if (audioService != null) {
		    	if (progressBar != null) {
		    		int position;
		    		position = audioService.getPosition();
		    		if (position != -1) {
	    	    		progressBar.setProgress(position);
	        			String timeRemaining;
	        			timeRemaining = TextFormatter.formatTime(position);
	        			if (timeText == null) {
	        				timeText = (TextView)findViewById(R.id.position_text);
	        			}
	        			if (timeText != null) {
	        				timeText.setText(timeRemaining);
	        			}
		    		} else {
		    			progressBar.setProgress(position);
	        			if (timeText == null) {
	        				timeText = (TextView)findViewById(R.id.position_text);
	        			}
	        			if (timeText != null) {
	        				timeText.setText("0:00");
	        			}
		    		}
	    	    	if (audioService.isPlaying()) {
	        			progressBar.postDelayed(progressTask,1000);
	    	    	}
		    	}
	    	}
    	}
	};
	
	/**
	 * If the refresh item does not exist yet, the request is remembered in refreshSpinning and
	 * onCreateOptionsMenu starts the spinner later.
	 */
	private void startRefreshSpinner () {

        refreshSpinning = (refreshMenuItem == null);
		if (refreshMenuItem != null) {
			RefreshIndicator.start(refreshMenuItem);
		}
	}
	
	private void stopRefreshSpinner () {

		if (refreshMenuItem != null) {
			RefreshIndicator.stop(refreshMenuItem);
		}
		// Cleared in every case so a later menu rebuild does not start the spinner again.
		refreshSpinning = false;
	}

    /**
     * The manager reads the playlist from its static slot, so the slot is filled before the SAVE
     * intent is sent.
     */
    private void savePlaylistFile() {

        Intent intent;

		intent = new Intent("com.alrozo.news.dubapps.Podcast31472.PlaylistManager.action.SAVE", null, this,
            Podcast31472_PlaylistManager.class);
		intent.putExtra("com.alrozo.news.dubapps.PlaylistManager.extra.FILENAME", playlistFilename);

		Podcast31472_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
    
    @Override
    protected boolean isToolbarEnabled() {
    	return(true);
    }
	
	@Override
	protected boolean isDetailActivity() {
    	return(false);
    }
	
	@Override
	protected void onToolbarSwatchReady(int titleTextColor, int statusBarColor) {
		
		// A title colour of -1 is ignored and the previous swatch kept.
		if (titleTextColor != -1) {
			toolbarSwatch =  titleTextColor;
		}
	}
	
    @Override
	public void onTrackClick(int index) {

		Intent intent;

        // Negative indices from the adapter are ignored.
        if (index < 0) {
			return;
		}

		// Open the episode screen for the selected track
		intent = new Intent(this, Podcast31472_Episode.class);
		// FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already in the task, removing the
		// screens above it instead of stacking another copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("TRACK_INDEX", index);

		// The episode screen reads the playlist from the manager's static slot; the launch goes
		// through AdManager, which receives the intent wrapped in a PendingLaunch.
		Podcast31472_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.launch(this,new PendingLaunch(Podcast31472.this, intent));
	}
}
