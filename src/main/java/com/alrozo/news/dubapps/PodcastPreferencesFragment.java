/*
 * Shows the preferences XML screen and keeps list preference summaries equal to their selected
 * entry. onCreatePreferences inflates and styles the screen and finds the DEFAULT_PLAY_MODE list.
 * onResume refreshes that summary and registers a change listener on the default
 * SharedPreferences, and onPause removes it, so other summaries update only while the fragment is
 * resumed.
 */
package com.alrozo.news.dubapps;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

import unnamed.PreferenceStyler;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);

        PreferenceStyler.style(this);
        // The cast assumes the XML declares DEFAULT_PLAY_MODE as a ListPreference; if the key is
        // missing, the field stays null and onResume throws.
        playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");

   }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // getEntry() returns null when the stored value matches no entry, and toString() would
        // then throw.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = findPreference(key);
        // findPreference returns null for keys not on this screen, and instanceof is false for
        // null, so those changes are ignored.
        if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            CharSequence text = listPref.getEntry();
            preference.setSummary(text);
        }
    }

}
