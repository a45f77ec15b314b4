/*
 * Opens the owner's dialog 2 for an audio item without fetched track info, using only the item's
 * own title and description.
 */
package com.soltevo.jalil_palermo;

/**
 * Same sequence as TrackInfoDialogCallback but without fetched info, so artist, album and year are
 * shown empty.
 */
final class Audio573479ShowInfoRunnable implements Runnable {
    final Audio573479 owner;
    final AudioItem item;

    Audio573479ShowInfoRunnable(Audio573479 audio, AudioItem audioItem) {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTrackItem = null;
        // Both the pending item and the current task are cleared, so neither still refers to this
        // request once the dialog opens.
        owner.currentTask = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The dialog always starts scrolled to the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
