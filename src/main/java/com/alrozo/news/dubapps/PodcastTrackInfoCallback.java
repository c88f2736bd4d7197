/*
 * Receives metadata for one AudioItem and fills Podcast31472's track-info fields before showing
 * dialog 2. Title and description always come from the item; artist, album and year come from the
 * MediaInfo; and the shoutcast field is cleared.
 */
package com.alrozo.news.dubapps;

import unnamed.Analytics;
import unnamed.MediaInfo;
import unnamed.MediaInfoListener;

final class PodcastTrackInfoCallback implements MediaInfoListener {

    final Podcast31472 podcast;
    final AudioItem item;

    PodcastTrackInfoCallback(Podcast31472 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onMediaInfo(MediaInfo trackInfo) {
        this.podcast.removeDialog(3);
        this.podcast.hideProgressBar();

        this.podcast.trackInfoTitle = this.item.title;

        // A null result blanks the three metadata fields, so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            this.podcast.trackInfoArtist = trackInfo.artist;
            this.podcast.trackInfoAlbum = trackInfo.album;
            this.podcast.trackInfoYear = trackInfo.year;
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }

        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.item.description;

        // The fields are all set first because updateDialogText runs after them.
        this.podcast.updateDialogText();
        this.podcast.showingTrackInfo = true;
        this.podcast.updateControls();
        this.podcast.showDialog(2);
        Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
    }

}
