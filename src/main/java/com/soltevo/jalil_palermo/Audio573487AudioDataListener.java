package com.soltevo.jalil_palermo;

// Referenced classes of package com.soltevo.jalil_palermo:
//            Audio573487, MetadataFetchTask, AudioItem, TrackMetadata

final class Audio573487AudioDataListener
    implements MetadataFetchTask.AudioDataCallback
{

    Audio573487AudioDataListener(Audio573487 audio573487, AudioItem audioitem)
    {
        this$0 = audio573487;
        val$a = audioitem;
    }

    /**
     * Passes the captured AudioItem along with the loaded metadata to showTrackInfo.
     */
    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        this$0.showTrackInfo(val$a, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only status codes -3 and -1 record the html; any other code leaves lastBadHtml
        // unchanged.
        if (i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    final Audio573487 this$0;
    final AudioItem val$a;
}
