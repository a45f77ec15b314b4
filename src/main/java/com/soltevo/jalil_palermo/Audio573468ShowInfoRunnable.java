/*
 * Runnable that shows track info built from the AudioItem alone. It closes dialog 3 and stops any
 * fetch, then takes title and description from the item and leaves the other four fields blank. It
 * renders them as HTML and opens dialog 2.
 */
package com.soltevo.jalil_palermo;

final class Audio573468ShowInfoRunnable implements Runnable {
    final Audio573468 activity;
    final AudioItem item;

    Audio573468ShowInfoRunnable(Audio573468 audio,
            AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.cancelFetchingTrackInfo();
        // The pane is refreshed before the fields below change.
        this.activity.updateTrackInfoPane();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.loadTrackInfoInHTML();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
