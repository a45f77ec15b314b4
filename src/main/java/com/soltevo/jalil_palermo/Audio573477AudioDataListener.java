package com.soltevo.jalil_palermo;

// Receives the metadata and messages requested for an audio item.
final class Audio573477AudioDataListener implements MetadataFetchTask.AudioDataCallback {
    final Audio573477 outer;
    final AudioItem item;

    Audio573477AudioDataListener(Audio573477 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        this.outer.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String response, int what) {
        // Only messages with the codes -3 and -1 are kept
        switch(what) {
            // Any other code leaves lastBad7Html as it was. A later -3 or -1 message replaces
            // an earlier one.
            case MetadataFetchTask.ERROR_MALFORMED:
            case MetadataFetchTask.ERROR_NOT_STATUS_PAGE: {
                this.outer.lastBad7Html = response;
                break;
            }
        }
    }
}
