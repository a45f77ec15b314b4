/*
 * Sends fetched metadata for one item to the owner's showTrackInfo. On an error it keeps the
 * returned page on the owner only for the malformed and non-status-page codes.
 */
package com.soltevo.jalil_palermo;

final class TrackMetadataListener implements MetadataFetchTask.AudioDataCallback {
    final Audio573479 owner;
    final AudioItem item;

    TrackMetadataListener(Audio573479 audio, AudioItem audioItem) {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    /**
     * Any other status code leaves lastPageHtml unchanged.
     */
    @Override
    public final void onError(String html, int statusCode) {
        // only these two result codes keep the returned page
        switch (statusCode) {
            case MetadataFetchTask.ERROR_MALFORMED:
            case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
                owner.lastPageHtml = html;
                break;
        }
    }
}
