/*
 * Forwards metadata results for its one item to Audio573464's track info display; on error it
 * keeps the error HTML only for the malformed and not-status-page codes and ignores other codes.
 */
package com.soltevo.jalil_palermo;

final class Audio573464AudioDataListener implements MetadataFetchTask.AudioDataCallback {
  final Audio573464 audio;
  final AudioItem item;

  Audio573464AudioDataListener(Audio573464 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackMetadata metadata) {
    audio.showTrackInfo(item, metadata);
  }
  
  @Override
  public final void onError(String errorHtml, int errorCode) {
    if (errorCode == MetadataFetchTask.ERROR_MALFORMED || errorCode == MetadataFetchTask.ERROR_NOT_STATUS_PAGE)
      audio.lastErrorHtml = errorHtml; 
  }
}
