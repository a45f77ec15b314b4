/*
 * Fills the Audio573480 track-info fields from the item's own title and description, with blank
 * artist, album, year and shoutcast. It then replaces dialog 3 with dialog 2, and clearing
 * pendingItem and pendingTask marks the lookup finished.
 */
package com.soltevo.jalil_palermo;

final class Audio573480ShowInfoRunnable implements Runnable {
  private final AudioItem item;
  private final Audio573480 audio;

  Audio573480ShowInfoRunnable(Audio573480 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {

    audio.removeDialog(3);
    audio.pendingItem = null;
    audio.pendingTask = null;
    audio.trackTitle = item.title;
    audio.trackArtist = "";
    audio.trackAlbum = "";
    audio.trackYear = "";
    audio.trackShoutcast = "";
    audio.trackDescription = item.description;
    audio.scrollY = 0;
    audio.trackInfoShowing = true;
    audio.showDialog(2);
  }
}
