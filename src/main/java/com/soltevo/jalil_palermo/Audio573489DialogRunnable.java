package com.soltevo.jalil_palermo;

final class Audio573489DialogRunnable implements Runnable {

    final Audio573489 this$0;
    final AudioItem val$item;

    Audio573489DialogRunnable(Audio573489 audio573489, AudioItem audioitem) {
        this$0 = audio573489;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        // Shows the same dialog as the lookup callback, but only title and description are filled,
        // from the item itself.
        this$0.removeDialog(3);
        this$0.pendingItem = null;
        this$0.currentTask = null;
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
