/*
 * Error path for the same track-info dialog: fills Podcast31472's fields with the item's title and
 * description and blank metadata, then shows dialog 2 and records the error event. Unlike
 * PodcastTrackInfoCallback, it calls updateControls before showingTrackInfo is set to true.
 */
package com.alrozo.news.dubapps;

import unnamed.Analytics;

final class PodcastTrackInfoErrorTask implements Runnable {

    final Podcast31472 podcast;
    final AudioItem item;

    PodcastTrackInfoErrorTask(Podcast31472 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.hideProgressBar();
        this.podcast.updateControls();

        this.podcast.trackInfoTitle = this.item.title;
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;

        this.podcast.updateDialogText();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
