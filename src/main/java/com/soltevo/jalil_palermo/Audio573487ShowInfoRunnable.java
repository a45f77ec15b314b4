package com.soltevo.jalil_palermo;

// Referenced classes of package com.soltevo.jalil_palermo:
//            Audio573487, AudioItem

final class Audio573487ShowInfoRunnable
    implements Runnable
{

    Audio573487ShowInfoRunnable(Audio573487 audio573487, AudioItem audioitem)
    {
        this$0 = audio573487;
        val$a = audioitem;
    }

    /**
     * Shows the track info dialog with only title and description. All other fields are emptied so
     * nothing from an earlier track lingers.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.pendingInfoItem = null;
        this$0.infoTask = null;
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio573487 this$0;
    final AudioItem val$a;
}
