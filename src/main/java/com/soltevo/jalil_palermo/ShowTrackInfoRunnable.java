package com.soltevo.jalil_palermo;

/**
 * Same sequence as TrackInfoDialogCallback but without fetched info, so artist, album and year are
 * shown empty.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio573479 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio573479 audio, AudioItem audioItem) {
        super();
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio573479.access$5300(owner);
        Audio573479.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio573479.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
