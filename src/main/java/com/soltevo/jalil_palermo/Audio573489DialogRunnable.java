/*
 * Closes dialog 3, clears the pending item and task, and opens dialog 2 with this item's title and
 * description; the other track fields are blanked, so nothing from an earlier track shows.
 */
package com.soltevo.jalil_palermo;

final class Audio573489DialogRunnable implements Runnable {

    final Audio573489 activity;
    final AudioItem item;

    Audio573489DialogRunnable(Audio573489 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.currentTask = null;
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
