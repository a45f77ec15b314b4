/*
 * Receives the outcome of a metadata fetch for one AudioItem. A result goes, with that item, to
 * the activity's updateWithAudioData. An error may store the failing source text in the activity's
 * lastBadHtml.
 */
package com.soltevo.jalil_palermo;

import com.soltevo.jalil_palermo.MetadataFetchTask.AudioDataCallback;

final class Audio573468AudioDataListener implements AudioDataCallback {
    final Audio573468 activity;
    final AudioItem item;

    Audio573468AudioDataListener(Audio573468 audio,
            AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        this.activity.updateWithAudioData(this.item, metadata);
    }

    @Override
    public final void onError(String source, int error) {
        // Only these two failure codes keep the source
        switch (error) {
            case MetadataFetchTask.ERROR_MALFORMED:
            case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
                this.activity.lastBadHtml = source;
                break;
            // Any other code leaves lastBadHtml as it was.
            default:
        }
    }
}
