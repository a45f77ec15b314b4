package com.soltevo.jalil_palermo;

// Fills in the track info dialog from the retrieved track info.
final class Audio573477$17 implements TrackInfoCallback {
    final Audio573477 outer;
    final AudioItem item;

    Audio573477$17(Audio573477 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo data) {
        // Dialog 3 is removed before the outer fields are filled and dialog 2 is shown.
        this.outer.removeDialog(3);
        Audio573477.access$5300(this.outer);

        this.outer.trackTitle = this.item.title;
        // Without track info, artist, album and genre are blanked so values from a previous track
        // do not remain.
        if(data != null) {
            this.outer.trackArtist = data.artist;
            this.outer.trackAlbum = data.album;
            this.outer.trackGenre = data.genre;
        }
        else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }

        // The comment is always cleared. Title and URL always come from the item.
        this.outer.trackComment = "";
        this.outer.trackUrl = this.item.url;
        Audio573477.access$5100(this.outer);

        this.outer.showTrackInfo = true;
        Audio573477.access$5500(this.outer);

        this.outer.showDialog(2);
    }
}
