/*
 * Routes metadata results for one item to the activity's track-info display; an error is recorded
 * as lastBadHtml only for the not-status-page and malformed codes, and other codes are ignored.
 */
package com.soltevo.jalil_palermo;

final class Audio573489MetadataListener implements MetadataFetchTask.AudioDataCallback {

    final Audio573489 activity;
    final AudioItem item;

    Audio573489MetadataListener(Audio573489 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata trackresult) {
        activity.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == MetadataFetchTask.ERROR_NOT_STATUS_PAGE || code == MetadataFetchTask.ERROR_MALFORMED) {
            activity.lastBadHtml = url;
        }
    }

}
