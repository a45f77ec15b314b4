package com.soltevo.jalil_palermo;

import java.io.Serializable;

/**
 * One entry of the audio cache, stored under the track URL in AudioCacheMap.
 */
public class CacheItem implements Serializable {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    // True once the file at filePath has been downloaded completely.
    public boolean keepFile;
    // Full path of the local copy.
    public String filePath = "";
    public CacheState state = CacheState.NONE;
    // Playback position to resume from.
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
