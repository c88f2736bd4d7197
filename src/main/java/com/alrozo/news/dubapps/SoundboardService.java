/*
 * An AudioService subclass for soundboard sounds. onStartCommand maps action strings to the
 * inherited playback calls, and null or unknown intents are ignored. A receiver registered in
 * onCreate and removed in onDestroy turns "audio becoming noisy" broadcasts into a PAUSE command.
 * Audio focus on Android O and later uses one cached transient, duck-capable AudioFocusRequest;
 * older versions request focus by stream. A focusState guard means focus is only requested when
 * not held and only abandoned when held. onPrepared marks playback as playing and labels the
 * notification as soundboard audio.
 */
package com.alrozo.news.dubapps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import unnamed.PlayerControls;
import unnamed.ServiceBinder;

public class SoundboardService extends AudioService
{
    /**
     * Built lazily by getAudioFocusRequest and reused. Abandoning focus then passes the same
     * request object that was used to gain it.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        try
        {
            Context context = getApplicationContext();
            // Any registration failure is swallowed, so the service still starts, just without
            // noisy-output pausing.
            context.registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
        catch (Exception exception)
        {

        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        try
        {
            Context applicationContext = getApplicationContext();
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which is swallowed here.
            applicationContext.unregisterReceiver(becomingNoisyReceiver);
        }
        catch (Exception exception)
        {

        }
    }

    @Override
    protected final void onMetadata(String id)
    {

    }

    @Override
    public final String getPlayAction()
    {
        return "com.alrozo.news.dubapps.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction()
    {
        return "com.alrozo.news.dubapps.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction()
    {
        return "com.alrozo.news.dubapps.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction()
    {
        return "com.alrozo.news.dubapps.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction()
    {
        return "com.alrozo.news.dubapps.soundboard.action.REWIND";
    }

    @Override
    final void startPlayback(Intent intent)
    {
        // Restart the sound from the beginning if it is already playing
        if (state == State.Playing && playerControls != null && playerControls.isActionSupported(PlayerControls.Action.SEEK_TO))
            playerControls.seekTo(0);

        super.startPlayback(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        setState(State.Playing);

        // For example, a track named "Horn" shows as "Horn (" + the soundboard_label string + ")".
        setNotificationText(getTrackName() + " (" + getString(R.string.soundboard_label) + ")");
        updateNotification();
    }

    @Override
    protected final void onProgress(String id, long progress)
    {

    }

    @Override
    final int getStreamType()
    {
        return 1;
    }

    @Override
    final int getServiceType()
    {
        return 2;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each action string here matches a get*Action method, plus URL, PAUSE_IF_PLAYING and
        // PLAY_IF_PAUSED.
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.alrozo.news.dubapps.soundboard.action.PLAY".equals(action))
                startPlayback(intent);
            else if ("com.alrozo.news.dubapps.soundboard.action.PAUSE".equals(action))
                pause(true);
            else if ("com.alrozo.news.dubapps.soundboard.action.SKIP".equals(action))
                skipNext();
            else if ("com.alrozo.news.dubapps.soundboard.action.STOP".equals(action))
                stop();
            else if ("com.alrozo.news.dubapps.soundboard.action.REWIND".equals(action))
                rewind();
            else if ("com.alrozo.news.dubapps.soundboard.action.URL".equals(action))
                startUrlPlayback(intent);
            else if ("com.alrozo.news.dubapps.soundboard.action.PAUSE_IF_PLAYING".equals(action))
                pauseIfPlaying();
            else if ("com.alrozo.news.dubapps.soundboard.action.PLAY_IF_PAUSED".equals(action))
                playIfPaused(intent);
        }
        // If the process is killed, the system does not recreate the service until a new start
        // command arrives.
        return START_NOT_STICKY;
    }

    @Override
    final void requestAudioFocus()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // focusState changes to Focused only when the request succeeds, so a denied request
            // leaves the state as it was.
            if (focusState != FocusState.Focused && focusHelper != null && focusHelper.requestFocus(getAudioFocusRequest()))
                focusState = FocusState.Focused;
        }
        else if (focusState != FocusState.Focused && focusHelper != null && focusHelper.requestFocus(AudioManager.STREAM_MUSIC))
            focusState = FocusState.Focused;
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest()
    {
        if (audioFocusRequest == null)
        {
            AudioAttributes audioAttributes = getAudioAttributes();
            // With MAY_DUCK, other audio may keep playing at lower volume.
            // setWillPauseWhenDucked(true) means the system does not duck this app itself, so
            // focusHelper gets the change instead. Accepting delayed gain requires a listener,
            // which is why focusHelper is set.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusHelper).build();
        }
        return audioFocusRequest;
    }

    @Override
    final void abandonAudioFocus()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The state drops to NoFocusNoDuck only when abandoning succeeds.
            if (focusState == FocusState.Focused && focusHelper != null && focusHelper.abandonFocus(getAudioFocusRequest()))
                focusState = FocusState.NoFocusNoDuck;
        }
        else if (focusState == FocusState.Focused && focusHelper != null && focusHelper.abandonFocus())
            focusState = FocusState.NoFocusNoDuck;
    }

    @Override
    protected final void onPlaybackStarted()
    {

    }

    @Override
    protected final void onPlaybackPaused()
    {

    }

    @Override
    protected final void onPlaybackStopped()
    {

    }

    @Override
    protected final void onPlaybackCompleted()
    {

    }

    // Pauses playback when the audio output is about to become noisy (e.g. headphones unplugged)
    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver()
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            {
                // The intent goes straight into onStartCommand and never through the system, so
                // its target class does not matter. The PAUSE action routes to pause(true).
                Intent pauseIntent = new Intent("com.alrozo.news.dubapps.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.alrozo.news.dubapps.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };
}
