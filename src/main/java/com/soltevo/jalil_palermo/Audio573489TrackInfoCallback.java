package com.soltevo.jalil_palermo;

final class Audio573489TrackInfoCallback implements TrackInfoCallback {

    final Audio573489 this$0;
    final AudioItem val$item;

    Audio573489TrackInfoCallback(Audio573489 audio573489, AudioItem audioitem) {
        this$0 = audio573489;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Fields are cleared and refilled before the scroll reset, so the dialog shows only this
        // item's data.
        this$0.removeDialog(3);
        this$0.pendingItem = null;
        this$0.trackTitle = val$item.title;
        // Null info leaves artist, album and year empty rather than keeping the previous track's
        // values.
        if (trackinfo != null) {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.currentTask = null;
        this$0.showDialog(2);
    }

}
