package com.alrozo.news.dubapps;

import unnamed.Analytics;
import unnamed.MediaInfo;
import unnamed.MediaInfoListener;

/**
 * Metadata callback: dismisses the progress dialog, fills the track-info fields from the item and
 * metadata, then shows the track-info dialog.
 */
final class AudioTrackInfoCallback
	implements MediaInfoListener
{
	final Audio472890 audio;

	final AudioItem item;
	
	
	// Constructor
	
	AudioTrackInfoCallback (Audio472890 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	
	// Class Overrides
	
	@Override
	public final void onMediaInfo (MediaInfo metadata)
    {
        audio.removeDialog (Audio472890.DIALOG_GET_WEBSITE_TEXT_PROGRESS);
        audio.endTrackInfoLookup ();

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

        audio.trackInfoScrollY = 0;                
        
        // The flag is set before the track-info dialog is shown.
        audio.showingTrackInfo = true;
        audio.refreshPlayerUi ();

        audio.showDialog (Audio472890.DIALOG_GET_WEBSITE_TEXT);
        // The "MediaMetadata" label separates this path from the fallback that shows the same
        // dialog without metadata.
        Analytics.trackEvent ("Audio", "Show Track Info", "MediaMetadata");
    }
}
