/*
 * Callback for a track-info lookup on an AudioItem. It closes dialog 3, takes the title and
 * description from the item and the artist, album and year from the result, stores them on
 * Audio573490, then shows dialog 2.
 */
package com.soltevo.jalil_palermo;

final class Audio573490TrackInfoListener implements TrackInfoCallback {
    final Audio573490 audio;
    final AudioItem item;

    Audio573490TrackInfoListener(Audio573490 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.gettingTrackInfo = null;

        audio.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;

        audio.infoTask = null;
        audio.showDialog(2);
    }
}
