/*
 * Fills the host's track-info fields for one AudioItem when track info arrives, then shows dialog
 * 2. Title and description come from the item. Artist, album and year come from trackInfo, or are
 * blank when it is null, and the shoutcast field is always blank.
 */
package com.soltevo.jalil_palermo;

final class Audio573474TrackInfoListener
  implements TrackInfoCallback
{
  final Audio573474 host;
  final AudioItem item;

  Audio573474TrackInfoListener(Audio573474 host, AudioItem item)
  {
    this.host = host;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed and the pending item and task are cleared before dialog 2 opens, and the
    // scroll position is reset to the top.
    this.host.removeDialog(3);
    this.host.pendingItem = null;
    this.host.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.host.trackInfoArtist = trackInfo.artist;
      this.host.trackInfoAlbum = trackInfo.album;
      this.host.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.host.trackInfoArtist = "";
      this.host.trackInfoAlbum = "";
      this.host.trackInfoYear = "";
    }
    this.host.trackInfoShoutcast = "";
    this.host.trackInfoDescription = this.item.description;
    this.host.trackInfoScrollY = 0;
    this.host.showingTrackInfo = true;
    this.host.infoTask = null;
    this.host.showDialog(2);
  }
}
