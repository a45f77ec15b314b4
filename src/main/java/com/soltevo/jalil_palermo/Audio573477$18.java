package com.soltevo.jalil_palermo;

// Shows the track info dialog with only the audio item's own data.
final class Audio573477$18 implements Runnable {
    final Audio573477 outer;
    final AudioItem item;

    Audio573477$18(Audio573477 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Ends in the same field values as the null-data track-info callback, except that
        // access$5500 runs before the fields are set and showTrackInfo is set after.
        this.outer.removeDialog(3);
        Audio573477.access$5300(this.outer);

        Audio573477.access$5500(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackUrl = this.item.url;
        Audio573477.access$5100(this.outer);

        this.outer.showTrackInfo = true;
        this.outer.showDialog(2);
    }
}
