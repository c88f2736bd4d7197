/*
 * Handles a failed track-info lookup by still opening the track-info dialog for the item, with its
 * title and description filled and artist, album, year and Shoutcast fields blanked.
 */
package com.alrozo.news.dubapps;

import unnamed.Analytics;

final class AudioTrackInfoErrorTask
	implements Runnable
{
	final Audio472890 audio;

	final AudioItem item;
	
	
	// Constructor
	
	AudioTrackInfoErrorTask (Audio472890 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	
	// Interface Implementation
	
	@Override
	public final void run ()
	{
        audio.removeDialog (Audio472890.DIALOG_GET_WEBSITE_TEXT_PROGRESS);
        audio.endTrackInfoLookup ();
        // Unlike the metadata callback, the player UI is refreshed here before the fields and
        // showingTrackInfo are set.
        audio.refreshPlayerUi ();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.trackInfoScrollY = 0;
        
        audio.showingTrackInfo = true;

        audio.showDialog (Audio472890.DIALOG_GET_WEBSITE_TEXT);
        Analytics.trackEvent ("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
