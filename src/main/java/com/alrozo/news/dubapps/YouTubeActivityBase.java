/*
 * An abstract activity that lists a YouTube channel's videos from a content provider and refreshes
 * them through YouTubeService. loadFeed inserts and reads the channel row and refreshes when
 * forced, when the row has no last_update, when that date can't be parsed, or when it is older
 * than five minutes. Before a refresh starts the service, it registers a response receiver and
 * clears last_update. A non-null responseReceiver marks a download in progress. When a matching
 * FEED_PROCESSED broadcast reports the end, the receiver stops the refresh indicator, unregisters
 * itself and stamps last_update. Loader 1 queries videos for channelId, which loadFeed must have
 * set first.
 */
package com.alrozo.news.dubapps;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

import unnamed.AdManager;
import unnamed.DateHelper;
import unnamed.RefreshIndicator;
import unnamed.ThemeUtils;
import unnamed.YouTubeContract;

public abstract class YouTubeActivityBase extends AndromoRecyclerActivity implements LoaderManager.LoaderCallbacks
{
	public class YouTubeStartReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String feedUrl = intent.getStringExtra("URL");
			// Broadcasts for other feeds, or with no URL, are ignored.
			if (feedUrl != null && feedUrl.equals(YouTubeActivityBase.this.feedUrl))
			{
				pauseRefreshItem();
			}
		}
	}
	
	public class YouTubeResponseReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String feedUrl = intent.getStringExtra("URL");
			// A missing STARTING extra counts as false, so it is handled as a finished download.
			boolean starting = intent.getBooleanExtra("STARTING", false);

			// The action is checked before the URL, so this branch starts the indicator for any
			// feed.
			if (intent.getAction().equals("com.alrozo.news.dubapps.intent.action.FEED_STARTING"))
			{
				pauseRefreshItem();
			}
			else if ((feedUrl == null || !feedUrl.equals(YouTubeActivityBase.this.feedUrl)))
			{
				// Do nothing
			}
			else if (!starting)
			{
				// Download has just ended, so resume menu item
				resumeRefreshItem();

				// Unregister response receiver
				unregisterResponseReceiver();

				// Update refresh date
				String refreshDate = DateHelper.currentDate();

				ContentResolver resolver = getContentResolver();
				ContentValues values = new ContentValues();
				values.put("last_update", refreshDate);
				// With last_update set to now, a loadFeed within the next five minutes skips the
				// refresh. A channelId of -1 becomes "-1" here.
				resolver.update(YouTubeContract.Channels.CONTENT_URI, values, "_id=?", new String[]{channelId + ""});
			}
			else
			{
				// Download has just started
				pauseRefreshItem();
			}
		}
	}

	/**
	 * Set by onCreate; both receivers compare against this activity's value.
	 */
	private String feedUrl;

	// Response receivers
	private YouTubeResponseReceiver responseReceiver;
	private YouTubeStartReceiver startReceiver;
	
	// Menu items
	private boolean refreshPaused;
	/**
	 * refreshPaused records a pauseRefreshItem call made before the menu was inflated, and
	 * onCreateOptionsMenu replays it.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * -1 means the theme has not been looked up yet.
	 */
	int themeId = -1;
	/**
	 * Stays -1 until loadFeed reads back the channel row.
	 */
	private long channelId = -1;


	private void registerStartReceiver()
	{
		// onCreate and onResume both call this method, so the guard keeps the start receiver from
		// being registered twice.
		if (startReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.alrozo.news.dubapps.intent.action.FEED_STARTING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			startReceiver = new YouTubeStartReceiver();
			registerReceiver(startReceiver, filter);
		}
	}
	
	/***
	 * Abstract methods
	 */
	protected abstract String getFeedUrl();
	
	protected abstract void prepareFeedUpdate();
	
	/***
	 * Custom logic when download is stopping
	 */
	protected abstract void onRefreshStopped();
	
	/***
	 * Starts a feed download through YouTubeService when the channel needs refreshing
	 */
	public final void loadFeed(boolean forceRefresh, boolean nextPage)
	{
		if (responseReceiver != null)
		{
			// No need to send update if responseReceiver is already set, because it means download is in progress
			return;
		}
		
		// Without a URL, nothing is inserted and no download starts.
		if (feedUrl == null || feedUrl.equals(""))
			return;
		
		boolean refresh = false;
		
		ContentResolver contentResolver = getContentResolver();
		
		// Add channel
		ContentValues values = new ContentValues();
		values.put("title", feedUrl);
		values.put("link", feedUrl);
		// The channel is inserted on every call. The returned URI is then queried for its row, and
		// its id becomes channelId.
		Uri channelUri = contentResolver.insert(YouTubeContract.Channels.CONTENT_URI, values);
		String curDate = DateHelper.currentDate();
		
		Cursor result = contentResolver.query(channelUri, null, null, null, null);
		// If the row can't be read, refresh stays false and no download starts.
		if (result != null && result.moveToFirst())
		{
			// Retrieve channel ID
			channelId = ContentUris.parseId(channelUri); 
			
			// Check if channel needs updating
			if (!forceRefresh)
			{
				String refreshDate = result.getString(result.getColumnIndexOrThrow("last_update"));
				if (refreshDate == null || refreshDate.equals(""))
				{
					refresh = true;
				}
				else
				{
					// Check if the feed has not been updated recently
					Date refreshDateDate = DateHelper.parse(refreshDate);
					if (refreshDateDate != null)
					{
						Calendar refreshDateCal = Calendar.getInstance();
						refreshDateCal.setTime(refreshDateDate);
						// For example, if last_update is 10:00, the cutoff is 10:05. At 10:03 no
						// refresh happens, and at 10:06 it does.
						refreshDateCal.add(Calendar.MINUTE, 5);
						refreshDateDate = refreshDateCal.getTime();
									
						Date curDateDate = DateHelper.parse(curDate);
						// If the current date can't be parsed, a refresh is forced.
						if (refreshDateDate == null || curDateDate == null || refreshDateDate.compareTo(curDateDate) < 0)
						{
							refresh = true;
						}
					}
					else
					{
						refresh = true;
					}
				}
			}
			else
			{
				refresh = true;
			}
			result.close();
		}

		if (refresh)
		{
			// Should do full refresh
			if (!forceRefresh)
				prepareFeedUpdate();

			// Create and register receiver
			IntentFilter filter = new IntentFilter("com.alrozo.news.dubapps.intent.action.FEED_PROCESSED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			responseReceiver = new YouTubeResponseReceiver();
			// The receiver is registered before the service starts, so the FEED_PROCESSED
			// broadcast can't arrive unheard.
			registerReceiver(responseReceiver, filter);
			
			// Clear channel last refresh date
			values = new ContentValues();
			// An interrupted download leaves last_update empty, so the next loadFeed refreshes
			// again.
			values.put("last_update", "");
			contentResolver.update(YouTubeContract.Channels.CONTENT_URI, values, "_id=?", new String[]{channelId + ""});
			
			// Load new data in background
			Intent intent = new Intent(this, YouTubeService.class);
			intent.putExtra("URL", feedUrl);
			intent.putExtra("CHANNEL_ID", channelId);
			intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
			intent.putExtra("NEXT_PAGE", nextPage);
			startService(intent);
		}
		else
		{
			unregisterResponseReceiver();
		}
	}
	
	protected final void unregisterResponseReceiver()
	{
		if (responseReceiver != null)
		{
			unregisterReceiver(responseReceiver);
			// Clearing the field lets the next loadFeed start a new download.
			responseReceiver = null;
		}
	}
	
	public final void refreshFeed()
	{
		loadFeed(true, false);
	}
	
	protected final void pauseRefreshItem()
	{
		// Here "pause" starts the RefreshIndicator spinning. If the menu item doesn't exist yet,
		// the request is kept in refreshPaused instead.
		if (refreshMenuItem != null)
		{
			RefreshIndicator.start(refreshMenuItem);
			refreshPaused = false;
		}
		else
		{
			refreshPaused = true;
		}
	}
	
	/**
	 * onRefreshStopped runs even when there is no menu item, and any pending pause request is
	 * dropped.
	 */
	protected final void resumeRefreshItem()
	{
		if (refreshMenuItem != null)
		{
			RefreshIndicator.stop(refreshMenuItem);
		}
		onRefreshStopped();
		refreshPaused = false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// feedUrl must be set before registerStartReceiver and loadFeed, because both compare
		// against it.
		feedUrl = getFeedUrl();

		if (themeId == -1)
			themeId = ThemeUtils.getThemeId(this);

		registerStartReceiver();
		// loadFeed runs before initLoader, so channelId is already set when onCreateLoader builds
		// its selection.
		loadFeed(false, false);
		
		if (feedUrl != null && !feedUrl.equals(""))
		    getSupportLoaderManager().initLoader(1, null, this);

		// Add banner ad programmatically
		LinearLayout rootLayout = findViewById(R.id.root_container);
		AdManager.loadBanner(this, rootLayout);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		String[] projection = new String[]{"_id", "title", "video_id", "description",
		"pubdate", "thumb"};
		String channelIdStr = Long.toString(channelId);
		String selection = "channel_id = ?";
		String[] selectionArgs = new String[]{channelIdStr};
		
		// Retrieve last refresh date
		SharedPreferences preferences = getSharedPreferences("com.alrozo.news.dubapps.YouTubeRefreshDates", MODE_PRIVATE);
		String refreshDate = null;
		if (preferences != null)
		{
			refreshDate = preferences.getString(channelIdStr, null);
		}
		if (refreshDate != null)
		{
			selection += " AND last_update >= ?";
			selectionArgs = new String[]{channelIdStr, refreshDate};
		}
		
		return new CursorLoader(this, YouTubeContract.Videos.CONTENT_URI, projection, selection, selectionArgs, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.youtube, menu);
		refreshMenuItem = menu.findItem(R.id.action_refresh);
		// Replays a start of the indicator that was requested before the menu existed.
		if (refreshPaused)
		{
			pauseRefreshItem();
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		// Add banner ad programmatically
		LinearLayout rootLayout = findViewById(R.id.root_container);
		AdManager.loadBanner(this, rootLayout);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onLoadFinished(Loader loader, Object data)
	{
		Cursor cursor = (Cursor) data;
		// Only loader 1 is handled, and cursors from other ids are ignored.
		switch (loader.getId())
		{
			case 1:
				swapCursor(cursor);
				break;
		}
	}

	@Override
	public void onLoaderReset(Loader loader)
	{
		// The adapter drops its cursor before the loader closes it.
		swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{	
		case R.id.action_refresh:
			loadFeed(true, false);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		if (startReceiver != null)
		{
			// Both receivers are dropped, the indicator stops, and the service is stopped. Because
			// an interrupted download left last_update empty, the loadFeed in onResume starts the
			// download again.
			unregisterReceiver(startReceiver);
			startReceiver = null;
		}
		
		unregisterResponseReceiver();
		
		// Back to normal
		resumeRefreshItem();
		
		// Stop this service
		stopService(new Intent(this, YouTubeService.class));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		registerStartReceiver();
		// registerStartReceiver is a no-op when the receiver is still registered, as it is right
		// after onCreate.
		loadFeed(false, false);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
}
