package com.soltevo.jalil_palermo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the registered map of
 * that file if there is one, otherwise the file on disk. The reply echoes the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.soltevo.jalil_palermo.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.soltevo.jalil_palermo.extra.KEY");
        String path = intent.getStringExtra("com.soltevo.jalil_palermo.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getRegisteredMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // A cache file that was never saved starts out empty.
                    map = new AudioCacheMap(null);
                }
            }
            map.setFilePath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, fileName, map);
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.soltevo.jalil_palermo.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
