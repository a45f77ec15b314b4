package com.soltevo.jalil_palermo;

// Fills in the track info dialog from the retrieved track info.
final class Audio573477TrackInfoListener implements TrackInfoCallback {
    final Audio573477 outer;
    final AudioItem item;

    Audio573477TrackInfoListener(Audio573477 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo data) {
        // Dialog 3 is removed before the outer fields are filled and dialog 2 is shown.
        this.outer.removeDialog(3);
        this.outer.pendingItem = null;

        this.outer.trackInfoTitle = this.item.title;
        // Without track info, artist, album and year are blanked so values from a previous track
        // do not remain.
        if(data != null) {
            this.outer.trackInfoArtist = data.artist;
            this.outer.trackInfoAlbum = data.album;
            this.outer.trackInfoYear = data.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        // The shoutcast text is always cleared. Title and description always come from the item.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;

        this.outer.showingTrackInfo = true;
        this.outer.trackInfoTask = null;

        this.outer.showDialog(2);
    }
}
