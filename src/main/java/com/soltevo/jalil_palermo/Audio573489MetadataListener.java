package com.soltevo.jalil_palermo;

final class Audio573489MetadataListener implements MetadataFetchTask.AudioDataCallback {

    final Audio573489 this$0;
    final AudioItem val$item;

    Audio573489MetadataListener(Audio573489 audio573489, AudioItem audioitem) {
        this$0 = audio573489;
        val$item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata trackresult) {
        this$0.showTrackInfo(val$item, trackresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -1 and -3 keep the text in lastBadHtml; any other code is ignored.
        if (i == -1 || i == -3) {
            this$0.lastBadHtml = s;
        }
    }

}
