/*
 * Receives a track-info lookup result and fills the Audio573480 fields from it and from the item,
 * then replaces dialog 3 with dialog 2 and clears the pending item and task.
 */
package com.soltevo.jalil_palermo;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

  private final AudioItem item;
  private final Audio573480 audio;

  TrackInfoLoadedCallback(Audio573480 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {

    audio.removeDialog(3);
    audio.pendingItem = null;

    audio.trackTitle = item.title;
    // A null trackInfo still opens the dialog, with blank artist, album and year alongside the
    // item's title and description.
    if (trackInfo != null) {
      audio.trackArtist = trackInfo.artist;
      audio.trackAlbum = trackInfo.album;
      audio.trackYear = trackInfo.year;
    } else {
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackYear = "";
    }
    audio.trackShoutcast = "";
    audio.trackDescription = item.description;
    audio.scrollY = 0;
    audio.trackInfoShowing = true;
    audio.pendingTask = null;
    audio.showDialog(2);

  }
}
