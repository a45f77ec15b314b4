/*
 * Fills the Audio573490 track-info fields from an AudioItem alone, leaving artist, album, year and
 * Shoutcast blank. It then replaces dialog 3 with dialog 2.
 */
package com.soltevo.jalil_palermo;

final class Audio573490ShowInfoRunnable implements Runnable {
    final Audio573490 audio;
    final AudioItem item;

    Audio573490ShowInfoRunnable(Audio573490 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.gettingTrackInfo = null;

        audio.infoTask = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag is already true when the dialog is created and
        // prepared.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
