/*
 * Receives track info for one item and turns it into the activity's track-info dialog: dialog 3 is
 * closed, the title and description come from the item, the artist, album and year come from the
 * result, and dialog 2 is opened.
 */
package com.soltevo.jalil_palermo;

final class Audio573489TrackInfoCallback implements TrackInfoCallback {

    final Audio573489 activity;
    final AudioItem item;

    Audio573489TrackInfoCallback(Audio573489 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Fields are cleared and refilled before the scroll reset, so the dialog shows only this
        // item's data.
        activity.removeDialog(3);
        activity.pendingItem = null;
        activity.trackTitle = item.title;
        // A null result still opens the dialog, with an empty artist, album and year.
        if (trackinfo != null) {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackYear = trackinfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.currentTask = null;
        activity.showDialog(2);
    }

}
