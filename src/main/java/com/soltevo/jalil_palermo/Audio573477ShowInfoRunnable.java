package com.soltevo.jalil_palermo;

// Shows the track info dialog with only the audio item's own data.
final class Audio573477ShowInfoRunnable implements Runnable {
    final Audio573477 outer;
    final AudioItem item;

    Audio573477ShowInfoRunnable(Audio573477 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Ends in the same field values as the null-data track-info callback, except that
        // the task is cleared before the fields are set.
        this.outer.removeDialog(3);
        this.outer.pendingItem = null;

        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;

        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
