/*
 * Receives the outcome of a metadata fetch for one AudioItem: a result goes to showTrackInfo for
 * that item, while a malformed or not-status-page error keeps the rejected HTML on the audio.
 */
package com.soltevo.jalil_palermo;

final class Audio573486ResultListener implements MetadataFetchTask.AudioDataCallback {

    private final AudioItem item;
    private final Audio573486 audio;

    Audio573486ResultListener(Audio573486 paramAudio, AudioItem paramAudioItem) {
        
        item = paramAudioItem;
        audio = paramAudio;
    }

    @Override
    public final void onError(String html, int status) {
        
        // Any other error code leaves lastRejectedHtml unchanged.
        if (status == MetadataFetchTask.ERROR_MALFORMED || status == MetadataFetchTask.ERROR_NOT_STATUS_PAGE) {
            audio.lastRejectedHtml = html;
        }
    }

    @Override
    public final void onResult(TrackMetadata paramResult) {
        
        audio.showTrackInfo(item, paramResult);
    }
}
