/*
 * Shows an item's track info without looked-up details: it clears Audio573464's pending item and
 * task, fills title and description from the item with the other fields empty, resets the scroll,
 * then swaps dialog 3 for dialog 2.
 */
package com.soltevo.jalil_palermo;

final class Audio573464ShowInfoRunnable implements Runnable {
  final Audio573464 audio;
  final AudioItem item;

  Audio573464ShowInfoRunnable(Audio573464 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.pendingTrackItem = null;
    audio.trackInfoTask = null;
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
