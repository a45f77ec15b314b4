/*
 * Callback for a track-info lookup on one AudioItem. It closes dialog 3 and stops the fetch, then
 * fills the activity's track-info fields from the item and the result. It renders them as HTML,
 * refreshes the pane and opens dialog 2.
 */
package com.soltevo.jalil_palermo;

final class Audio573468TrackInfoListener implements TrackInfoCallback {
    final Audio573468 activity;
    final AudioItem item;

    Audio573468TrackInfoListener(Audio573468 audio,
            AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.cancelFetchingTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.loadTrackInfoInHTML();
        this.activity.showingTrackInfo = true;
        this.activity.updateTrackInfoPane();
        this.activity.showDialog(2);
    }
}
