/*
 * Forwards metadata results for one captured item to the activity's showTrackInfo, and on some
 * errors keeps the returned page in lastBadHtml.
 */
package com.soltevo.jalil_palermo;

final class Audio573490AudioDataListener implements MetadataFetchTask.AudioDataCallback {
    final Audio573490 audio;
    final AudioItem item;

    Audio573490AudioDataListener(Audio573490 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int reason) {
        switch (reason) {
            // Only reasons -1 and -3 keep the page in lastBadHtml. Every other reason is ignored.
            case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
            // The -1 case has no break and falls through to this one, so both codes store the
            // page.
            case MetadataFetchTask.ERROR_MALFORMED:
                audio.lastBadHtml = html;
        }
    }
}
