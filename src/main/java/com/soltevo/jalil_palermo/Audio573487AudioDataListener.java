/*
 * Passes the outcome of one item's metadata fetch back to the activity: a result calls
 * showTrackInfo with the item, and an error stores the url in lastBadHtml, but only for
 * ERROR_MALFORMED or ERROR_NOT_STATUS_PAGE.
 */
package com.soltevo.jalil_palermo;

final class Audio573487AudioDataListener
    implements MetadataFetchTask.AudioDataCallback
{

    Audio573487AudioDataListener(Audio573487 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        activity.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only status codes -3 and -1 record the html; any other code leaves lastBadHtml
        // unchanged.
        if (code == MetadataFetchTask.ERROR_MALFORMED || code == MetadataFetchTask.ERROR_NOT_STATUS_PAGE)
            activity.lastBadHtml = url;
    }

    final Audio573487 activity;
    final AudioItem item;
}
