/*
 * Shows the podcast settings fragment as the activity's whole content, and gives other code the
 * stored default play mode.
 */
package com.alrozo.news.dubapps;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;

import unnamed.PlayerMode;

/**
 * The podcast settings screen.
 */
public class PodcastPreferences extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation: after a recreation the fragment manager restores the fragment
        // itself, and replacing it again would throw away that restored state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new PodcastPreferencesFragment()).commit();
        }
    }

    /** The default play mode the user chose; STREAM until one is chosen. */
    public static PlayerMode getPlayerMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context).getString("DEFAULT_PLAY_MODE", PlayerMode.STREAM.name());
        // A stored name that matches no PlayerMode constant falls back to STREAM.
        try {
            return PlayerMode.valueOf(mode);
        } catch (IllegalArgumentException e) {
            return PlayerMode.STREAM;
        }
    }
}
