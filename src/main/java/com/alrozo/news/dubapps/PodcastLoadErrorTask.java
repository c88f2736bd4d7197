/*
 * Runnable that removes dialog 3 from podcast and shows a long toast saying the podcast failed to
 * load.
 */
package com.alrozo.news.dubapps;

import android.widget.Toast;

final class PodcastLoadErrorTask implements Runnable {

    final Podcast31472 podcast;

    PodcastLoadErrorTask(Podcast31472 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.hls_error_load_podcast, Toast.LENGTH_LONG).show();
    }
}
