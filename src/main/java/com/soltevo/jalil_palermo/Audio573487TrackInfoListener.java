/*
 * Fills the activity's track-info fields when a track-info lookup for one item finishes, clears
 * the pending request and the task, then removes dialog 3 and shows dialog 2. Title and
 * description always come from the item; artist, album and year come from the result.
 */
package com.soltevo.jalil_palermo;

final class Audio573487TrackInfoListener
    implements TrackInfoCallback
{

    Audio573487TrackInfoListener(Audio573487 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.pendingInfoItem = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The dialog opens scrolled to the top, showing the fields just set.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.infoTask = null;
        activity.showDialog(2);
    }

    final Audio573487 activity;
    final AudioItem item;
}
