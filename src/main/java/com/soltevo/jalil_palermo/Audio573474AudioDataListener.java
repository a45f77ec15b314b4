/*
 * Bridges a metadata fetch for one AudioItem back to its Audio573474 host. A result is handed to
 * the host's onTrackInfoLoaded along with the item. A malformed or not-a-status-page error only
 * records the returned HTML in the host's lastBadHtml.
 */
package com.soltevo.jalil_palermo;

final class Audio573474AudioDataListener
  implements MetadataFetchTask.AudioDataCallback
{
  final Audio573474 host;
  final AudioItem item;

  Audio573474AudioDataListener(Audio573474 host, AudioItem item)
  {
    this.host = host;
    this.item = item;
  }
  
  @Override
  public final void onResult(TrackMetadata trackMetadata)
  {
    this.host.onTrackInfoLoaded(this.item, trackMetadata);
  }
  
  @Override
  public final void onError(String html, int status)
  {
    switch (status)
    {
    case MetadataFetchTask.ERROR_MALFORMED: 
    case MetadataFetchTask.ERROR_NOT_STATUS_PAGE: 
      this.host.lastBadHtml = html;
      return;
    default: 
      return;
    }
  }
}
