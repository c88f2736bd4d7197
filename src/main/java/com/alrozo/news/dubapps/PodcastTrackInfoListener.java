/*
 * Passes TrackInfoLoader callbacks to Podcast31472. onTrackInfo hands the result, with the item
 * given at construction, to showTrackInfo, and onResult may store the returned HTML in
 * lastBadHtml.
 */
package com.alrozo.news.dubapps;

import unnamed.TrackInfo;
import unnamed.TrackInfoLoader;

final class PodcastTrackInfoListener implements TrackInfoLoader.Listener {

    final Podcast31472 podcast;
    final AudioItem item;

    PodcastTrackInfoListener(Podcast31472 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onResult(String html, int result) {
        // Only results -3 and -1 keep the returned text
        if (result == -3 || result == -1) {
            this.podcast.lastBadHtml = html;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.podcast.showTrackInfo(this.item, trackInfo);
    }

}
