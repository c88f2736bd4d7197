/*
 * Passes a stream-info request's outcome to audio: a result shows track info for the item given at
 * construction, while errors with codes -1 or -3 store the returned HTML in audio.lastBadHtml and
 * any other error code is ignored.
 */
package com.alrozo.news.dubapps;

import unnamed.WebRequest;
import unnamed.StreamInfo;

final class AudioStreamInfoListener
	implements WebRequest.Listener
{
	final Audio472890 audio;

	final AudioItem item;
	
	
	// Constructors
	
	AudioStreamInfoListener (Audio472890 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	
	// Class Overrides
	
	@Override
    public final void onError (String error_html, int error_code)
    {
	    // Only these error codes keep the returned HTML
	    switch (error_code)
	    {
	    case -3:
	    case -1:
	    	audio.lastBadHtml = error_html;
	    	break;
	    }            
    }
    
	@Override
    public final void onResult (StreamInfo result)
    {
        audio.showTrackInfo (item, result);
    }

}
