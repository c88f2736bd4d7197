/*
 * Starts the app's screens from the start layout, with onClick choosing what to open from the
 * clicked view's id.
 */
package com.alrozo.news.dubapps;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The app's start: one button for each part.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    /**
     * open_pdf runs Pdf50299's runIntent instead of starting an activity. open_audio opens
     * Audio472890, open_podcast opens Podcast31472, and any other id opens YouTubeActivity.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.open_pdf) {
            new Pdf50299().runIntent(this);
        } else {
            startActivity(new Intent(this, id == R.id.open_audio ? Audio472890.class
                    : id == R.id.open_podcast ? Podcast31472.class : YouTubeActivity.class));
        }
    }
}
