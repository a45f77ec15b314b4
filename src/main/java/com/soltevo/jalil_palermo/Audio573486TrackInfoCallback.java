package com.soltevo.jalil_palermo;

final class Audio573486TrackInfoCallback implements TrackInfoCallback {

    private final Audio573486 audio;
    private final AudioItem item;
    
    Audio573486TrackInfoCallback(Audio573486 paramAudio, AudioItem paramAudioItem) {
        
        audio = paramAudio;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        
        // The fields are filled after the pending item is cleared and before the task is cleared
        // and showDialog, which then sees the new values.
        audio.removeDialog(3);
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        // A null metadata result still shows the dialog, with artist, album and year set to empty
        // strings rather than null.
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
