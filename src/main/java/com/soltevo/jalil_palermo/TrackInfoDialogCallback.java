/*
 * Takes a track info result for one AudioItem and fills the owner's track info fields from that
 * result and from the item, then closes dialog 3 and shows dialog 2.
 */
package com.soltevo.jalil_palermo;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Audio573479 owner;
    final AudioItem item;

    TrackInfoDialogCallback(Audio573479 audio, AudioItem audioItem) {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // A null trackInfo clears artist, album and year instead of keeping the earlier values.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.currentTask = null;
        owner.showDialog(2);
    }
}
