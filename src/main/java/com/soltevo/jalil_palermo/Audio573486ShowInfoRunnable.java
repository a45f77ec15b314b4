package com.soltevo.jalil_palermo;

final class Audio573486ShowInfoRunnable implements Runnable {

    final private Audio573486 audio; 
    final private AudioItem item;
    
    Audio573486ShowInfoRunnable(Audio573486 paramAudio, AudioItem paramAudioItem) {
        audio = paramAudio;
        item = paramAudioItem;
    }

    @Override
    public final void run() {
        
        audio.removeDialog(3);
        audio.pendingTrackItem = null;
        // Unlike the metadata callback, the task is cleared before the fields are set. Artist,
        // album and year are always empty here.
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
