/*
 * Passes one item's metadata fetch result to Audio573480.showTrackInfo. On error it keeps the
 * returned HTML only for the malformed and not-status-page codes.
 */
package com.soltevo.jalil_palermo;

final class TrackResultListener implements MetadataFetchTask.AudioDataCallback {

  private final AudioItem item;

  private final Audio573480 audio;



  TrackResultListener(Audio573480 audio, AudioItem item) {

    this.audio = audio;

    this.item = item;

  }



  @Override
  public final void onResult(TrackMetadata meta) {



    audio.showTrackInfo(item, meta);



  }



  @Override
  public final void onError(String html, int messageId) {



    // Any other error code is ignored.
    switch (messageId) {

      case MetadataFetchTask.ERROR_MALFORMED:

      case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:

        // Keep the page that came back with these errors.
        audio.lastBadHtml = html;

        break;



    }



  }

}
