package com.soltevo.jalil_palermo;

// Referenced classes of package com.soltevo.jalil_palermo:
//            Audio573487, TrackInfoCallback, TrackInfo, AudioItem

final class Audio573487TrackInfoListener
    implements TrackInfoCallback
{

    Audio573487TrackInfoListener(Audio573487 audio573487, AudioItem audioitem)
    {
        this$0 = audio573487;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.pendingInfoItem = null;
        this$0.trackInfoTitle = val$a.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        // The dialog opens scrolled to the top, showing the fields just set.
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.infoTask = null;
        this$0.showDialog(2);
    }

    final Audio573487 this$0;
    final AudioItem val$a;
}
