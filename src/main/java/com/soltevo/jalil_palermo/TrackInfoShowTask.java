/*
 * Runnable that shows track info for the item without any metadata. Title and description come
 * from the item, while artist, album, year and the shoutcast field are cleared. It then resets
 * scrolling, removes dialog 3 and shows dialog 2.
 */
package com.soltevo.jalil_palermo;

final class TrackInfoShowTask
        implements Runnable {

    final Audio573484 audio;

    final AudioItem item;

    TrackInfoShowTask(Audio573484 service, AudioItem selectedItem) {

        this.audio = service;

        this.item = selectedItem;
    }

    @Override
    public final void run() {

        audio.removeDialog(3);

        audio.pendingItem = null;

        audio.activeTask = null;

        audio.trackInfoTitle = item.title;

        audio.trackInfoArtist = "";

        audio.trackInfoAlbum = "";

        audio.trackInfoYear = "";

        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;

        // Reset so the dialog opens scrolled to the top, not where it was left for an earlier
        // track.
        audio.trackInfoScrollY = 0;

        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }
}
