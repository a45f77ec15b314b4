package com.soltevo.jalil_palermo;

import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache entries by track URL. Background tasks and the main thread use the same map, so
 * every access is synchronized. The map is saved and loaded with Java serialization.
 */
public class AudioCacheMap implements Serializable {

    public interface FileDeleteListener {
        void onFileDeleted(String key, String fullPath, boolean success);
    }

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    // Folder for downloaded files, set by AudioCacheService.onCreate.
    static String cacheDirectory;

    public transient StatusListener statusListener;
    public transient FileDeleteListener deleteListener;

    private final HashMap<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, item.state);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        if (item.progress != progress) {
            item.progress = progress;
            changed(key, item);
        }
    }

    public synchronized void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        if (item.state != state) {
            item.state = state;
            changed(key, item);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = obtain(key);
        if (item.keepFile != downloaded) {
            item.keepFile = downloaded;
            changed(key, item);
        }
    }

    public synchronized void setFilePath(String key, String filePath) {
        CacheItem item = obtain(key);
        if (!item.filePath.equals(filePath)) {
            item.filePath = filePath;
            changed(key, item);
        }
    }

    // True when the map has an entry for the key.
    public synchronized boolean isDownloaded(String key) {
        return items.containsKey(key);
    }

    // True when the entry's file has been downloaded completely.
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.keepFile;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    /**
     * The same URL always gets the same path: a hash of the URL keeps files with the same name
     * from different places apart.
     */
    public String createFilePath(String key) {
        String name = Integer.toHexString(key.hashCode()) + "-" + URLUtil.guessFileName(key, null, null);
        return new File(cacheDirectory, name).getPath();
    }

    /**
     * Takes over the entries of the other map. Its entry wins, unless only this map's entry has a
     * downloaded file. A downloaded file that no entry refers to any more is deleted.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new HashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                if (mine == null || theirs.keepFile || !mine.keepFile) {
                    items.put(entry.getKey(), theirs);
                    if (mine != null && mine.keepFile && !mine.filePath.equals(theirs.filePath)
                            && new File(mine.filePath).exists()) {
                        boolean success = new File(mine.filePath).delete();
                        if (deleteListener != null) {
                            deleteListener.onFileDeleted(entry.getKey(), mine.filePath, success);
                        }
                    }
                }
            }
        }
    }

    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
