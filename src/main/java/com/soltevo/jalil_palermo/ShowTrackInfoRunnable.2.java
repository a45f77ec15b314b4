package com.soltevo.jalil_palermo;

/**
 * Shows the info dialog using only the item's title and description. Every other track field is
 * set to an empty string.
 */
final class ShowTrackInfoRunnable implements Runnable {
  private final AudioItem item;
  private final Audio573480 audio;

  ShowTrackInfoRunnable(Audio573480 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {

    audio.removeDialog(3);
    Audio573480.access$5300(audio);
    Audio573480.access$5500(audio);
    audio.trackTitle = item.title;
    audio.trackArtist = "";
    audio.trackAlbum = "";
    audio.trackYear = "";
    audio.trackShoutcast = "";
    audio.trackDescription = item.description;
    Audio573480.access$5100(audio);
    audio.trackInfoShowing = true;
    audio.showDialog(2);
  }
}
