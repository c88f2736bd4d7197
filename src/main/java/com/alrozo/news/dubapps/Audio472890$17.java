package com.alrozo.news.dubapps;

import unnamed.Analytics;
import unnamed.MediaInfo;
import unnamed.MediaInfoListener;

/**
 * Metadata callback: dismisses dialog 3, fills the track-info fields from the item and metadata,
 * then shows dialog 2.
 */
final class Audio472890$17
	implements MediaInfoListener
{
	final Audio472890 audio;

	final AudioItem item;
	
	
	// Constructor
	
	Audio472890$17 (Audio472890 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	
	// Class Overrides
	
	@Override
	public final void onMediaInfo (MediaInfo metadata)
    {
        audio.removeDialog (3);
        Audio472890.access$7000 ( audio);

        audio.trackInfoTitle = item.title;

        // Null metadata blanks artist, album and year so values from an earlier track are not
        // shown; title and description always come from the item.
        if (metadata == null)
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        else
        {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        }
        // The Shoutcast field is always cleared on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        Audio472890.access$6800 ( audio);                
        
        // The flag is set before dialog 2 is shown.
        audio.showingTrackInfo = true;
        Audio472890.access$7300 ( audio);

        audio.showDialog (2);
        // The "MediaMetadata" label separates this path from the fallback that shows the same
        // dialog without metadata.
        Analytics.trackEvent ("Audio", "Show Track Info", "MediaMetadata");
    }
}
