package com.soltevo.jalil_palermo;

/**
 * Receives the tags that AssetInfoTask or RemoteInfoTask read, on the UI thread. The info is null
 * when the file could not be read or has no ID3 tag.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
