/*
 * Receives a track info lookup result for one item and shows it on Audio573464, clearing the
 * pending item and task and filling artist, album and year from the result.
 */
package com.soltevo.jalil_palermo;

final class Audio573464TrackInfoListener implements TrackInfoCallback {
  final Audio573464 audio;
  final AudioItem item;

  Audio573464TrackInfoListener(Audio573464 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    audio.removeDialog(3);
    audio.pendingTrackItem = null;
    audio.trackInfoTitle = item.title;
    // A null result leaves artist, album and year empty, so dialog 2 still opens with only title
    // and description.
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    } 
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.trackInfoTask = null;
    audio.showDialog(2);
  }
}
