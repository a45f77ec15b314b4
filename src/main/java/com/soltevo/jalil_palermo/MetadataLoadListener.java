/*
 * Callback that, once track info arrives, fills the audio object's track-info fields from the
 * chosen item and the metadata. It clears its pending item and active task, removes dialog 3 and
 * shows dialog 2.
 */
package com.soltevo.jalil_palermo;

final class MetadataLoadListener
        implements TrackInfoCallback {

    final Audio573484 audio;

    final AudioItem item;

    MetadataLoadListener(Audio573484 service, AudioItem selectedItem) {

        this.audio = service;

        this.item = selectedItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo metadata) {

        audio.removeDialog(3);

        audio.pendingItem = null;

        audio.trackInfoTitle = item.title;

        // Null metadata sets artist, album and year to empty strings rather than keeping values
        // from an earlier call.
        if (metadata != null) {

            audio.trackInfoArtist = metadata.artist;

            audio.trackInfoAlbum = metadata.album;

            audio.trackInfoYear = metadata.year;

        } else {

            audio.trackInfoArtist = "";

            audio.trackInfoAlbum = "";

            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;

        audio.trackInfoScrollY = 0;

        audio.showingTrackInfo = true;

        audio.activeTask = null;

        audio.showDialog(2);
    }
}
