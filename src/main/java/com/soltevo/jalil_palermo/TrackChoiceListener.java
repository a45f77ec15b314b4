/*
 * Passes a fetched result to audio.showTrackInfo with the chosen item. On error it records the URL
 * only for malformed or non-status-page codes.
 */
package com.soltevo.jalil_palermo;

final class TrackChoiceListener
        implements MetadataFetchTask.AudioDataCallback {

    final Audio573484 audio;

    final AudioItem item;

    TrackChoiceListener(Audio573484 service, AudioItem selectedItem) {

        this.audio = service;

        this.item = selectedItem;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {

        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code) {

        // Other error codes are ignored and lastBadHtml keeps its earlier value.
        switch (code) {

            case MetadataFetchTask.ERROR_MALFORMED:
            case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
                audio.lastBadHtml = url;

                break;
        }
    }
}
