package com.alrozo.news.dubapps;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failed connection with a long toast.
 */
final class Audio472890$19
	implements Runnable
{
	final Audio472890 audio;
	
	
	// Constructor
	
	Audio472890$19 (Audio472890 audio)
	{
		this.audio = audio;
	}
	
	
	// Interface Implementation
	
	@Override
	public final void run()
	{
        audio.removeDialog (3);
        Toast.makeText (audio, R.string.connection_failed, Toast.LENGTH_LONG).show ();
	}
}
