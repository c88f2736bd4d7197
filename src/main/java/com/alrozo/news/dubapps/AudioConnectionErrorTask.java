package com.alrozo.news.dubapps;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and reports the failed connection with a long toast.
 */
final class AudioConnectionErrorTask
	implements Runnable
{
	final Audio472890 audio;
	
	
	// Constructor
	
	AudioConnectionErrorTask (Audio472890 audio)
	{
		this.audio = audio;
	}
	
	
	// Interface Implementation
	
	@Override
	public final void run()
	{
        audio.removeDialog (Audio472890.DIALOG_GET_WEBSITE_TEXT_PROGRESS);
        Toast.makeText (audio, R.string.connection_failed, Toast.LENGTH_LONG).show ();
	}
}
