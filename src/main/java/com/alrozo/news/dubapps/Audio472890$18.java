package com.alrozo.news.dubapps;

import unnamed.Analytics;

/**
 * Fallback that shows the track-info dialog with only the item's title and description; every
 * other field is blanked.
 */
final class Audio472890$18
	implements Runnable
{
	final Audio472890 audio;

	final AudioItem item;
	
	
	// Constructor
	
	Audio472890$18 (Audio472890 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	
	// Interface Implementation
	
	@Override
	public final void run ()
	{
        audio.removeDialog (3);
        Audio472890.access$7000 ( audio);
        Audio472890.access$7300 ( audio);

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        Audio472890.access$6800 ( audio);
        
        audio.showingTrackInfo = true;

        audio.showDialog (2);
        // The label records that the info came from the fallback rather than from metadata.
        Analytics.trackEvent ("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
