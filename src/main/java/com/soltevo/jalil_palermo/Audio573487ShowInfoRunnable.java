/*
 * Fills the activity's track-info fields from the item alone, with its title and description and
 * the other fields blank, and clears the pending request; it then removes dialog 3 and shows
 * dialog 2.
 */
package com.soltevo.jalil_palermo;

final class Audio573487ShowInfoRunnable
    implements Runnable
{

    Audio573487ShowInfoRunnable(Audio573487 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.pendingInfoItem = null;
        activity.infoTask = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Resetting the scroll position makes the dialog open at the top of the new text.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio573487 activity;
    final AudioItem item;
}
