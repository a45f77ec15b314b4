package com.soltevo.jalil_palermo;

final class Audio573474ShowInfoRunnable
  implements Runnable
{
  final Audio573474 host;
  final AudioItem item;

  Audio573474ShowInfoRunnable(Audio573474 host, AudioItem item)
  {
    this.host = host;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Same display as onTrackInfo with no track info, except the task is cleared before the fields
    // are set rather than after.
    this.host.removeDialog(3);
    this.host.pendingItem = null;
    this.host.infoTask = null;
    this.host.trackInfoTitle = this.item.title;
    this.host.trackInfoArtist = "";
    this.host.trackInfoAlbum = "";
    this.host.trackInfoYear = "";
    this.host.trackInfoShoutcast = "";
    this.host.trackInfoDescription = this.item.description;
    this.host.trackInfoScrollY = 0;
    this.host.showingTrackInfo = true;
    this.host.showDialog(2);
  }
}
