/*
 * Runs an Android service that keeps a cache of downloaded audio files, tracked by an
 * AudioCacheMap that belongs to a named cache file. Downloads, saving, loading and updates of
 * other cache files are handed to separate services through intents. Their results come back as
 * local broadcasts to four inner receivers registered in onCreate. These receivers update the
 * current map, the set of queued URLs and the active-download count, and re-broadcast the outcome
 * to the UI. The file names in flight (current, next, saving, loading) and three timestamps that
 * track unsaved changes are shared by all these paths. A static registry keeps each map under its
 * file name so it can be found again when that file is selected.
 */
package com.soltevo.jalil_palermo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onBind wraps this instance in a ServiceBinder, and the public methods below are the operations
 * offered through AudioCacheController.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Assigned first in onCreate, so it is null before then. Every broadcast sent or received by
     * this service goes through it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * When non-null, it is told of each status change after the local STATUS_CHANGE broadcast has
     * been sent.
     */
    private StatusListener externalStatusListener;
    /**
     * The four receivers are created and registered in onCreate only while null, and are
     * unregistered and reset to null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    // Name of the registered cache map that represents the current cache
    private String currentFileName = "";
    // Cache file that has been requested next, but hasn't been loaded yet
    private String nextFileName = "";
    // Name of the registered cache map that is in the process of being saved.
    private String savingFileName;
    // Name of the registered cache map that is in the process of being loaded
    private String loadingFileName;
    // Timestamp used to detect when data in the cache map has changed
    private long lastChangeTime;
    // Timestamp used to detect when the current cache map needs to be saved.
    private long lastSaveTime;
    // Value of lastChangeTime when the save in flight was started.
    private long savingChangeTime;

    /**
     * Manager for the download progress notification
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so the foreground notification and later
     * progress updates share one builder and one notification id.
     */
    private NotificationCompat.Builder notificationBuilder;

    /*
     * Number of downloads that keep the service in the foreground. */
    private int activeDownloads;
    /**
     * URLs whose download has been queued or is in progress
     */
    private Set<String> queuedUrls;

    /*
     * Cache maps registered by file name. */
    private static Map<String, AudioCacheMap> cacheRegistry = new ConcurrentHashMap<>();
    /**
     * Reports the result of deleting a cached file.
     */
    private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener() {

        // The event is bubbled up to any listening activities
        // so they have a chance to update their status.

        @Override
        public void onFileDeleted(String fileName, String fullPath, boolean success) {
            // A successful delete is re-broadcast as DELETED. A failure becomes an ERROR broadcast
            // whose message includes the full path.
            if (success) {
                broadcastDeleted(fileName, fullPath);
            } else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, fullPath));
            }
        }

    };

    /**
     * The map currently in use. onCreate attaches the status listener, switchToFile and the
     * merge-load path replace it, and onDestroy sets it to null. That last step is why the public
     * methods check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * The audio cache status will change when it starts downloading, saving/loading etc.
     * Note that an external status listener may be notified in addition to this one.
     */
    private StatusListener internalStatusListener = new StatusListener() {

        @Override
        public void onStatusChanged(String key, CacheItem.CacheState newState) {
            // Every status change marks the cache as changed, so hasUnsavedChanges turns true
            // until a save that began after this moment completes.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.soltevo.jalil_palermo.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum name, so listeners must compare strings such as the
            // result of CacheState.READY.name().
            intent.putExtra("com.soltevo.jalil_palermo.extra.STATUS", newState.name());
            intent.putExtra("com.soltevo.jalil_palermo.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, newState);
            }
        }

    };

    /*
     * AUDIO CACHE SERVICE */

    /**
     * Attaches the given cache map to the specified registry key.
     * This ensures that the same map will be reused the next time this file needs to be loaded. */
    public static void registerMap(String key, AudioCacheMap map) {
        // Null or empty keys are ignored.
        if (key == null || key.length() <= 0) {
            return;
        }
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cacheRegistry != null) {
            // Passing a null map removes the key, which is how an entry is dropped from the
            // registry.
            if (map != null) {
                cacheRegistry.put(key, map);
            } else {
                cacheRegistry.remove(key);
            }
        }
    }

    /**
     * Returns a previously registered map according to its registry key.
     * If there is no map registered, null is returned.
     */
    public static AudioCacheMap getRegisteredMap(final String key) {
        // Null or empty keys give null, just as an unregistered key does.
        if (key == null || key.length() <= 0 || cacheRegistry == null) {
            return (null);
        }
        return cacheRegistry.get(key);
    }

    /**
     * This method checks if there are any unsaved changes in the cache map and saves them to disk.
     */
    private void saveIfChanged() {
        // A save starts only when lastChangeTime is newer than lastSaveTime. startSaving then
        // ignores an empty currentFileName, so nothing is saved before a file is selected.
        if (hasUnsavedChanges()) {
            final long now = System.currentTimeMillis();
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Records in the private preferences file "AudioCacheService" that a cache file must not be
     * merged again. For key "old.cache" it writes boolean "notfound_old.cache" = true, the same
     * key mergeCacheFile reads. apply writes asynchronously.
     */
    private static void markFileNotFound(Context ctx, String key) {
        if (key == null || key.length() <= 0) {
            return;
        }
        SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        String prefKey = "notfound_" + key;
        editor.putBoolean(prefKey, true);
        editor.apply();
    }

    /**
     * Starts the saver background task to serialize the specified cache map.
     */
    private void startSaving(String key, AudioCacheMap cacheMap) {
        // An empty key or a null map makes this a no-op.
        if (key == null || key.length() <= 0 || cacheMap == null) {
            return;
        }
        // A second save of the file already being saved is dropped. AudioCacheSaverReceiver clears
        // savingFileName on SAVED, CANCELLED or ERROR, which allows the next save.
        if (key.equals(savingFileName)) {
            return;
        }
        Context ctx = this;
        Intent intent = new Intent(ctx, AudioCacheSaver.class);
        // The map is registered under the key before the saver starts, so it can be found by that
        // name.
        registerMap(key, cacheMap);
        intent.putExtra("com.soltevo.jalil_palermo.extra.FILENAME", key);
        savingFileName = key;
        // Snapshot of the change time. On SAVED, lastSaveTime takes this value rather than the
        // current time. Example: the save starts with lastChangeTime 100 and a status change at
        // 150 arrives while saving. After SAVED, lastSaveTime is 100 < 150, so the map stays
        // marked unsaved.
        savingChangeTime = lastChangeTime;
        // ContextCompat uses startForegroundService on Android O and later and startService before
        // that.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Switch to a different file in the cache
     *
     * @param fileName          name of the file to switch to
     * @param mergeWithPrevious If true, the current cache map is merged into the newly selected one.
     */
    private void switchToFile(String fileName, boolean mergeWithPrevious) {
        // With no registered map, a new map is created, optionally takes the previous entries, is
        // registered, and an asynchronous load starts. Until the loader answers, the service works
        // on this new map.
        AudioCacheMap registeredMap = getRegisteredMap(fileName);
        if (registeredMap == null) {
            AudioCacheMap previousMap = cacheMap;
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = internalStatusListener;
            if (mergeWithPrevious && previousMap != null) {
                cacheMap.mergeFrom(previousMap);
            }
            registerMap(fileName, cacheMap);
            loadFile(fileName);
        } else {
            // A map found in the registry may still carry listeners from elsewhere. Rebinding them
            // routes its delete and status events to this service.
            registeredMap.deleteListener = mapListener;
            registeredMap.statusListener = internalStatusListener;
            // The identity check keeps a map from being merged into itself when it is already the
            // current one.
            if (mergeWithPrevious && cacheMap != null && registeredMap != cacheMap) {
                registeredMap.mergeFrom(cacheMap);
            }
            cacheMap = registeredMap;
        }
        // Set after loadFile has started. AudioCacheLoaderReceiver accepts a normal LOADED
        // broadcast only when its file name equals currentFileName, so the name must be in place
        // before that answer arrives.
        currentFileName = fileName;
    }

    private boolean hasUnsavedChanges() {
        // Both timestamps start at 0, so a new service reports no unsaved changes until the first
        // status change or load.
        return (lastChangeTime > lastSaveTime);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Uses the "audio_cache" channel created in onCreate. Ongoing and alert-once mean
            // repeated progress updates replace the notification silently.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCache(String fileName) {
        // Whatever map is current is saved under fileName, and startSaving also registers it under
        // that name, even when fileName differs from currentFileName.
        startSaving(fileName, cacheMap);
    }

    private void addQueued(String key) {
        if (queuedUrls == null) {
            // Created on demand. removeQueued sets it back to null once empty, so every reader
            // checks for null.
            queuedUrls = new ArraySet<>();
        }
        queuedUrls.add(key);
    }

    private void removeQueued(String key) {
        if (queuedUrls != null) {
            queuedUrls.remove(key);
            if (queuedUrls.isEmpty()) {
                queuedUrls = null;
            }
        }
    }

    /**
     * Dispatches a broadcast to inform any listening activity of a
     * non-specific error has occured. */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.soltevo.jalil_palermo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is empty and no ERROR_MESSAGE is attached, which separates this from
        // broadcastErrorMessage.
        intent.putExtra("com.soltevo.jalil_palermo.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Initiates an asynchronous loading task to deserialize the given cache map file.
     */
    final void loadFile(String fileName) {
        // Null or empty names, and the file already being loaded, are ignored. loadingFileName is
        // cleared again by the loader receiver on LOADED for the current file, CANCELLED,
        // FILE_NOT_FOUND or ERROR.
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName)) {
            return;
        }
        Context ctx = this;
        Intent intent = new Intent(ctx, AudioCacheLoader.class);
        intent.putExtra("com.soltevo.jalil_palermo.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        // A load of the pending next file removes it from the pending slot, so the saver receiver
        // does not start it a second time.
        if (fileName.equals(nextFileName)) {
            nextFileName = "";
        }
    }

    public final void setItemProgress(String key, int progress) {
        // These setters forward to the current map and do nothing once onDestroy has cleared it.
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.soltevo.jalil_palermo.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The URL goes in FROM_URI and the local file path in TO_PATH, the same pair used by
        // ALREADY_IN_CACHE, DOWNLOADING and DELETED.
        intent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", url);
        intent.putExtra("com.soltevo.jalil_palermo.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setItemDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * Returns true when the URL is already queued, already cached with its file on disk, or a
     * download has started. Returns false with no map, an empty key, or no network connection.
     */
    public final boolean startDownload(String key, boolean overwriteExisting, boolean autoplay, PendingIntent playIntent) {
        // Checked before anything else, so a repeated request for a queued URL never starts a
        // second download or raises the active count twice.
        if (isQueued(key)) {
            return true;
        }
        if (cacheMap == null || key == null || key.length() <= 0) {
            return false;
        }
        // A cached entry whose file still exists short-circuits: it is set to READY, announced as
        // ALREADY_IN_CACHE and optionally played. If the file is gone, control falls through and
        // it is downloaded again.
        if (!overwriteExisting && cacheMap.isCached(key)) {
            String filePath = cacheMap.getFilePath(key);
            if ((new File(filePath)).exists()) {
                cacheMap.setStatus(key, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.soltevo.jalil_palermo.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", key);
                intent.putExtra("com.soltevo.jalil_palermo.extra.TO_PATH", filePath);
                broadcastManager.sendBroadcast(intent);
                if (autoplay && playIntent != null) {
                    try {
                        // A cancelled PendingIntent is ignored; playback simply does not happen.
                        playIntent.send();
                    } catch (PendingIntent.CanceledException exception) {
                    }
                }
                return true;
            }
        }
        // NetworkState.isConnected relies on the static context that onCreate assigns.
        if (NetworkState.isConnected()) {
            // The progress bar of an earlier download is cleared.
            Notification notification = getNotificationBuilder().setContentText("").setProgress(0, 0, false).build();
            final int id = R.id.audio_download_notification;
            // Each started download adds one. decrementActive removes one when the download is
            // saved, cancelled or fails, and leaves the foreground at zero.
            activeDownloads++;
            // Uses the same notification id as the PROGRESS handler, so progress updates replace
            // this foreground notification.
            startForeground(id, notification);
            cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
            File dir = new File(cacheMap.getCacheDirectory());
            // The result of mkdirs is not checked. The directory is the "audio" folder set in
            // onCreate.
            dir.mkdirs();
            String filePath = cacheMap.createFilePath(key);
            // The target path is stored in the entry before the downloader starts, and the intent
            // then reads it back from the map.
            cacheMap.setFilePath(key, filePath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", key);
            intent.putExtra("com.soltevo.jalil_palermo.extra.TO_PATH", cacheMap.getFilePath(key));
            // HTML responses are rejected
            ArrayList<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html");
            intent.putExtra("com.soltevo.jalil_palermo.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY", autoplay);
            // Records which cache file the download belongs to. FileDownloaderReceiver compares it
            // with currentFileName to decide between updating this map and handing the result to
            // AudioCacheUpdater.
            intent.putExtra("com.soltevo.jalil_palermo.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.soltevo.jalil_palermo.extra.TIMESTAMP", System.currentTimeMillis());
            if (playIntent != null) {
                intent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY_INTENT", playIntent);
            }
            intent.putExtra("com.soltevo.jalil_palermo.extra.OVERWRITE", overwriteExisting);
            intent.putStringArrayListExtra("com.soltevo.jalil_palermo.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
            startService(intent);
            // Marked as queued only after the downloader has been started. From here on, isQueued
            // makes further requests for this URL return true at once.
            addQueued(key);
            return true;
        }
        return false;
    }

    final void broadcastDeleted(String fileName, String fullPath) {
        Intent intent = new Intent();
        intent.setAction("com.soltevo.jalil_palermo.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FROM_URI carries the cache key or file name that was deleted, and TO_PATH the full path
        // on disk.
        intent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", fileName);
        intent.putExtra("com.soltevo.jalil_palermo.extra.TO_PATH", fullPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * mergeFileName must not be null. Starts the loader in merge-and-delete mode, and
     * AudioCacheLoaderReceiver handles the result. Files marked "notfound_" in preferences, and
     * the current file, are skipped.
     */
    public final void mergeCacheFile(String mergeFileName) {
        if (!mergeFileName.isEmpty()) {
            boolean foundInPreferences = false;
            if (!mergeFileName.isEmpty()) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    String key = "notfound_" + mergeFileName;
                    foundInPreferences = prefs.getBoolean(key, false);
                }
            }
            // Files that were already merged or not found are skipped
            if (foundInPreferences || mergeFileName.equals(currentFileName)) {
                return;
            }
            Context ctx = this;
            Intent intent = new Intent(ctx, AudioCacheLoader.class);
            intent.putExtra("com.soltevo.jalil_palermo.extra.FILENAME", mergeFileName);
            // MERGE_AND_DELETE makes the loader's LOADED, FILE_NOT_FOUND and ERROR broadcasts
            // follow the merge branches in AudioCacheLoaderReceiver instead of the normal load.
            intent.putExtra("com.soltevo.jalil_palermo.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    final void broadcastErrorMessage(String fileName, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.soltevo.jalil_palermo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike broadcastError, this carries a message and the key or file it concerns.
        intent.putExtra("com.soltevo.jalil_palermo.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.soltevo.jalil_palermo.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the current cache file that is used as storage for all audio files.
     * The previous cache is registered and saved first.
     */
    public final void setCurrentFile(String fileName) {
        // fileName must not be null. Example: currentFileName is "" and the map holds downloads
        // started before any file was chosen; setCurrentFile("a") switches with merging, so those
        // entries move into "a". A later setCurrentFile("b") first registers and saves the map
        // under "a", then switches to "b" without merging.
        if (fileName.length() <= 0) {
            return;
        }
        if (cacheMap != null) {
            if (fileName.equals(currentFileName)) {
                return;
            }
            // The first selection merges the unnamed startup map into the chosen file instead of
            // saving it, because it has no file name to be saved under.
            if (currentFileName == null || currentFileName.length() <= 0) {
                switchToFile(fileName, true);
                return;
            }
            registerMap(currentFileName, cacheMap);
            saveCache(currentFileName);
        }
        // Also reached when the map is null, and then nothing is merged.
        switchToFile(fileName, false);
    }

    final boolean isQueued(String url) {
        // Safe with a null set or a null URL, and both give false.
        return (queuedUrls != null && url != null && queuedUrls.contains(url));
    }

    public final boolean enqueueDownload(String url) {
        // The defaults do not overwrite, do not play, and carry no play intent, so an already
        // cached file is only reported.
        final boolean overwrite = false;
        final boolean autoplay = false;
        final PendingIntent playIntent = null;
        return startDownload(url, overwrite, autoplay, playIntent);
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. The CANCEL request goes to FileDownloader,
     * and its CANCELLED broadcast later sets the status and releases the active count.
     */
    public final void cancelDownload(String url) {
        if (cacheMap == null || url == null || url.length() <= 0) {
            return;
        }
        CacheItem.CacheState status = cacheMap.getStatus(url);
        if (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING) {
            return;
        }
        Context ctx = getApplicationContext();
        Intent intent = new Intent("com.soltevo.jalil_palermo.FileDownloader.action.CANCEL", null, ctx, FileDownloader.class);
        intent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", url);
        intent.putExtra("com.soltevo.jalil_palermo.extra.TIMESTAMP", System.currentTimeMillis());
        // The cache file name lets the cancel request be matched to the download started for that
        // file.
        intent.putExtra("com.soltevo.jalil_palermo.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(intent);
    }

    /**
     * Returns false when there is no map, an empty key or an uncached key, and true otherwise. A
     * true result does not mean the file has been removed, since deletion of an existing file
     * finishes asynchronously.
     */
    public final boolean deleteCachedFile(String key) {
        // Deletion is refused for unknown keys, and when there is no map.
        if (cacheMap == null || key == null || key.length() <= 0 || !cacheMap.isCached(key)) {
            return false;
        }
        final String filePath = cacheMap.getFilePath(key);
        // An entry with no path is treated as deleted and left unchanged.
        if (filePath == null || filePath.length() <= 0) {
            return true;
        }
        if ((new File(filePath)).exists()) {
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onDeleteFinished(boolean result) {
                    // The entry is reset to not downloaded and NONE only after the file is really
                    // gone, and failures leave it intact with an error broadcast.
                    if (result) {
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setStatus(key, CacheItem.CacheState.NONE);
                        broadcastDeleted(key, filePath);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                    }
                }
            });
            // Deletion of the existing file runs through FileDeleteTask, and the callback above
            // reports the result.
            task.execute(filePath);
            return true;
        } else {
            // A file already missing from disk is reset at once, without a DELETED broadcast.
            cacheMap.setDownloaded(key, false);
            cacheMap.setStatus(key, CacheItem.CacheState.NONE);
        }
        return true;
    }

    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            // Callers get CacheItem.empty() instead of null when the service has no map.
            return CacheItem.empty();
        }
    }

    public final boolean isDownloaded(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        // An empty string, not null, stands for no map.
        return "";
    }

    /**
     * Both broadcasts use FILENAME to name the cache file, not a download URL.
     */
    final void broadcastLoaded(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.soltevo.jalil_palermo.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.soltevo.jalil_palermo.extra.FILENAME", cacheFileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.soltevo.jalil_palermo.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.soltevo.jalil_palermo.extra.FILENAME", cacheFileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Decrements the number of active downloads
     */
    final void decrementActive() {
        // Example: two active downloads, the first finishes and the count goes to 1, so the method
        // returns and stays in the foreground. When the second finishes it reaches 0, pending
        // changes are saved and the notification is removed. An extra call gives -1, which is
        // reset to 0.
        activeDownloads--;
        // With no active downloads left, pending changes are saved
        // and the service leaves the foreground.
        if (activeDownloads > 0) {
            return;
        }
        activeDownloads = 0;
        saveIfChanged();
        // true removes the download notification along with the foreground state.
        stopForeground(true);
    }

    /**
     * This receiver processes broadcasts delivered by AudioCacheUpdater. */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // SAVED arrives after AudioCacheUpdater has recorded a download that belonged to
            // another cache file; its KEY and PATH extras mirror those set in
            // FileDownloaderReceiver.
            final String action = intent.getAction();
            // The download was recorded in its cache file.
            if ("com.soltevo.jalil_palermo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.soltevo.jalil_palermo.extra.KEY");
                // A missing key makes the broadcast do nothing.
                if (key == null || key.length() <= 0) {
                } else {
                    final String audioUrl = intent.getStringExtra("com.soltevo.jalil_palermo.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException exception) {
                            }
                        }
                    }
                    // A download handed off without being released in FileDownloaderReceiver is
                    // still queued, so its active count is released here. If it was already
                    // released there, only the DOWNLOADED broadcast is sent.
                    if (isQueued(key)) {
                        removeQueued(key);
                        broadcastDownloaded(key, audioUrl);
                        decrementActive();
                    } else {
                        broadcastDownloaded(key, audioUrl);
                    }
                }
            } else if ("com.soltevo.jalil_palermo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.soltevo.jalil_palermo.extra.KEY");
                // Cancel and error from the updater only release a download still marked as
                // queued, so no download is counted down twice.
                if (key == null || key.length() <= 0) {
                } else if (isQueued(key)) {
                    removeQueued(key);
                    decrementActive();
                }
            } else if ("com.soltevo.jalil_palermo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.soltevo.jalil_palermo.extra.KEY");
                if (key == null || key.length() <= 0) {
                } else if (isQueued(key)) {
                    removeQueued(key);
                    decrementActive();
                }
            }
        }

    }

    /**
     * Handles FileDownloader broadcasts. A download started for another cache file changes the
     * current map only when its entry there is already marked downloaded; otherwise the result is
     * passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String requestedFileName = intent.getStringExtra("com.soltevo.jalil_palermo.extra.AUDIO_CACHE_FILENAME");
            // True only when the download names the cache file in use now, and a missing name
            // counts as another file.
            final boolean currentFile = (requestedFileName != null && requestedFileName.equals(currentFileName));
            if ("com.soltevo.jalil_palermo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.soltevo.jalil_palermo.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                } else if (currentFile || cacheMap.isDownloaded(key)) {
                    final String filePath = intent.getStringExtra("com.soltevo.jalil_palermo.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    // Re-adding the key keeps the download queued, so its later finish, cancel or
                    // error releases the active count.
                    addQueued(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.soltevo.jalil_palermo.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.soltevo.jalil_palermo.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.soltevo.jalil_palermo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.soltevo.jalil_palermo.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                } else if (currentFile || cacheMap.isDownloaded(key)) {
                    final String filePath = intent.getStringExtra("com.soltevo.jalil_palermo.extra.TO_PATH");
                    cacheMap.setDownloaded(key, true);
                    cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                    final boolean autoplay = intent.getBooleanExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY", false);
                    // A download for another cache file is played and announced by
                    // AudioCacheUpdaterReceiver once the updater has recorded it.
                    if (autoplay && currentFile) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException exception) {
                            }
                        }
                    }
                    // A download of the current file always releases one active download even if
                    // it is no longer in queuedUrls. A download for another file releases one only
                    // while still queued.
                    final boolean queued = currentFile || isQueued(key);
                    removeQueued(key);
                    // Only downloads of the current file are announced here. Downloads for other
                    // files are announced by AudioCacheUpdaterReceiver.
                    if (currentFile) {
                        broadcastDownloaded(key, filePath);
                    }
                    if (queued) {
                        decrementActive();
                    }
                }
                // A download that belongs to another cache file is recorded in that file
                // by AudioCacheUpdater.
                if (!currentFile) {
                    final String filePath = intent.getStringExtra("com.soltevo.jalil_palermo.extra.TO_PATH");
                    // The hand-off needs a cache file name, key and path that are all non-empty,
                    // and any of them missing drops the result.
                    if (requestedFileName != null && requestedFileName.length() > 0 && key != null && key.length() > 0 && filePath != null && filePath.length() > 0) {
                        Context ctx = AudioCacheService.this;
                        Class cls = AudioCacheUpdater.class;
                        Intent updaterIntent = new Intent("com.soltevo.jalil_palermo.AudioCacheUpdater.action.SET_DOWNLOADED", null, ctx.getApplicationContext(), cls);
                        if (intent != null) {
                            // All downloader extras are copied first and then the three named ones
                            // are set, so the request keeps the autoplay flag and play intent.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.soltevo.jalil_palermo.extra.AUDIO_CACHE_FILENAME", requestedFileName);
                        updaterIntent.putExtra("com.soltevo.jalil_palermo.extra.KEY", key);
                        updaterIntent.putExtra("com.soltevo.jalil_palermo.extra.PATH", filePath);
                        // Started as a foreground service, as startSaving does for the saver.
                        ContextCompat.startForegroundService(ctx, updaterIntent);
                    }
                }
            } else if ("com.soltevo.jalil_palermo.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.soltevo.jalil_palermo.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }
                // Progress for another file's download is shown only when the current map already
                // has the entry as downloaded.
                if (!currentFile && !cacheMap.isDownloaded(key)) {
                    return;
                }
                final long progress = intent.getLongExtra("com.soltevo.jalil_palermo.extra.PROGRESS_BYTES", 0);
                final long totalBytes = intent.getLongExtra("com.soltevo.jalil_palermo.extra.TOTAL_BYTES", 0);
                String filePath = intent.getStringExtra("com.soltevo.jalil_palermo.extra.TO_PATH");
                // Only the file name is shown. "/x/audio/track.mp3" becomes "track.mp3",
                // "C:\a\b.mp3" falls back to the backslash and becomes "b.mp3", and a path without
                // separators stays whole.
                if (filePath == null) {
                    filePath = "";
                } else {
                    final int index = filePath.lastIndexOf('/');
                    if (index < 0) {
                        final int backslashIndex = filePath.lastIndexOf('\\');
                        if (backslashIndex >= 0) {
                            filePath = filePath.substring(backslashIndex + 1);
                        }
                    } else {
                        filePath = filePath.substring(index + 1);
                    }
                }
                // The byte counts are cast to int for setProgress, and the same notification id as
                // startForeground keeps the foreground notification in place.
                NotificationCompat.Builder builder = getNotificationBuilder().setContentText(filePath).setProgress((int) totalBytes, (int) progress, false);
                Notification notification = builder.build();
                final int notificationId = R.id.audio_download_notification;
                notificationManager.notify(notificationId, notification);
            } else if ("com.soltevo.jalil_palermo.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.soltevo.jalil_palermo.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (!currentFile && !cacheMap.isDownloaded(key)) {
                    return;
                }
                // The status is set before the queued check. A cancel for another file releases
                // the active count only while queued, and one for the current file always releases
                // it.
                cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                if (!currentFile) {
                    if (!isQueued(key)) {
                        return;
                    }
                }
                removeQueued(key);
                decrementActive();
            } else if ("com.soltevo.jalil_palermo.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.soltevo.jalil_palermo.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (!currentFile && !cacheMap.isDownloaded(key)) {
                    return;
                }
                cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
                String errorMessage = intent.getStringExtra("com.soltevo.jalil_palermo.extra.ERROR_MESSAGE");
                // If no error message was provided, a generic error is broadcast instead.
                if (errorMessage == null || errorMessage.length() <= 0) {
                    broadcastError();
                } else {
                    broadcastErrorMessage(key, errorMessage);
                }
                // The release follows the same rule as CANCELLED: other files only while queued,
                // the current file always.
                if (!currentFile) {
                    if (!isQueued(key)) {
                        return;
                    }
                }
                removeQueued(key);
                decrementActive();
            }
        }
    }

    /**
     * This receiver processes broadcasts delivered by AudioCacheSaver.
     * When saving has ended, a pending load of the next cache file
     * is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Only results for the file recorded in savingFileName are handled, and answers for an
         * older save are dropped.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.soltevo.jalil_palermo.extra.FILENAME");
            if ("com.soltevo.jalil_palermo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                if (fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }
                // lastSaveTime takes the change time captured when the save started, so changes
                // made during the save still count as unsaved.
                lastSaveTime = savingChangeTime;
                broadcastManager.sendBroadcast(new Intent()
                        .setAction("com.soltevo.jalil_palermo.AudioCache.broadcast.SAVED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra("com.soltevo.jalil_palermo.extra.FILENAME", fileName));
                savingFileName = "";
                // Each outcome, whether saved, cancelled or failed, frees the saving slot and then
                // starts any pending load of nextFileName.
                if (nextFileName != null && nextFileName.length() > 0) {
                    loadFile(nextFileName);
                    nextFileName = "";
                }
            } else if ("com.soltevo.jalil_palermo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                if (fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }
                broadcastCancelled(fileName);
                savingFileName = "";
                if (nextFileName != null && nextFileName.length() > 0) {
                    loadFile(nextFileName);
                    nextFileName = "";
                }
            } else if ("com.soltevo.jalil_palermo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                if (fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }
                broadcastError();
                savingFileName = "";
                if (nextFileName != null && nextFileName.length() > 0) {
                    loadFile(nextFileName);
                    nextFileName = "";
                }
            }
        }
    }

    /**
     * This receiver processes broadcasts delivered by AudioCacheLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Handles AudioCacheLoader broadcasts, with separate handling for normal loads and
         * merge-and-delete loads.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.soltevo.jalil_palermo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.soltevo.jalil_palermo.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.soltevo.jalil_palermo.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // After the file has been merged, it is deleted and marked
                    // so that it is not merged again.
                    if (fileName == null || fileName.length() <= 0 || fileName.equals(currentFileName)) {
                        return;
                    }
                    AudioCacheMap registeredMap = getRegisteredMap(fileName);
                    if (registeredMap == null) {
                        return;
                    }
                    registeredMap.deleteListener = mapListener;
                    registeredMap.statusListener = internalStatusListener;
                    if (registeredMap != cacheMap && cacheMap != null) {
                        // The current entries are merged into the loaded map, which then becomes
                        // the current map and is registered under currentFileName.
                        registeredMap.mergeFrom(cacheMap);
                    }
                    cacheMap = registeredMap;
                    registerMap(currentFileName, cacheMap);
                    // getFileStreamPath resolves the name in the app's private files directory.
                    File file = getFileStreamPath(fileName);
                    final String fullPath = file.getAbsolutePath();
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteFinished(boolean result) {
                            }
                        });
                        task.execute(fullPath);
                    }
                    // Marks the file so later mergeCacheFile calls skip it, and then removes its
                    // registry entry so the adopted map stays registered only under the current
                    // name.
                    markFileNotFound(AudioCacheService.this, fileName);
                    if (cacheRegistry != null && fileName.length() > 0) {
                        cacheRegistry.remove(fileName);
                    }
                    // Marks the merged map as changed, so the next saveIfChanged writes it under
                    // the current file.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                } else if (fileName != null && fileName.length() > 0 && fileName.equals(currentFileName)) {
                    switchToFile(fileName, true);
                    if (fileName.equals(nextFileName)) {
                        nextFileName = "";
                    }
                    // Marks the merged result as changed, so a later save stores the combined
                    // entries.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFileName = "";
                }
            } else if ("com.soltevo.jalil_palermo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.soltevo.jalil_palermo.extra.FILENAME");
                // Only a cancel of the file being loaded is reported.
                if (fileName == null || !fileName.equals(loadingFileName)) {
                    return;
                }
                broadcastCancelled(fileName);
                loadingFileName = "";
            } else if ("com.soltevo.jalil_palermo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.soltevo.jalil_palermo.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.soltevo.jalil_palermo.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is marked, so mergeCacheFile will not try it
                // again.
                if (mergeAndDelete) {
                    markFileNotFound(AudioCacheService.this, fileName);
                    return;
                }
                // A failed load of the file being loaded is reported to the UI.
                if (fileName == null || !fileName.equals(loadingFileName)) {
                    return;
                }
                broadcastError();
                loadingFileName = "";
            } else if ("com.soltevo.jalil_palermo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.soltevo.jalil_palermo.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.soltevo.jalil_palermo.extra.MERGE_AND_DELETE", false);
                // Merge errors are dropped without a "notfound_" mark, so a later mergeCacheFile
                // call tries the file again.
                if (mergeAndDelete) {
                    return;
                }
                // A failed load of the file being loaded is reported to the UI.
                if (fileName == null || !fileName.equals(loadingFileName)) {
                    return;
                }
                broadcastError();
                loadingFileName = "";
            }
        }
    }

    /*
     * ANDROID SERVICE */

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, since the receiver registrations below use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // NetworkState and the map's download folder have no Context of their own.
        NetworkState.context = getApplicationContext();
        // The static download folder is the "audio" folder under the app's external files
        // directory.
        AudioCacheMap.cacheDirectory = new File(getExternalFilesDir(null), "audio").getPath();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Created only on Android O and later, where channels exist, with the "audio_cache" id
            // the builder uses. It is quiet: low importance, hidden on the lock screen, and with
            // no badge, lights or vibration.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null map or the shared AudioCacheMap.EMPTY_MAP is replaced by a new map before the
        // status listener is attached.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = internalStatusListener;
        // Each receiver is registered once, with its component's actions and CATEGORY_DEFAULT in
        // the filter.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltevo.jalil_palermo.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.soltevo.jalil_palermo.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.soltevo.jalil_palermo.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.soltevo.jalil_palermo.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.soltevo.jalil_palermo.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltevo.jalil_palermo.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.soltevo.jalil_palermo.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.soltevo.jalil_palermo.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save is in flight right after creation, so the in-flight names start empty.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltevo.jalil_palermo.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.soltevo.jalil_palermo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.soltevo.jalil_palermo.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.soltevo.jalil_palermo.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltevo.jalil_palermo.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.soltevo.jalil_palermo.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.soltevo.jalil_palermo.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late broadcast reaches the map after it has been
        // cleared below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // A final save of unsaved changes starts here. Its SAVED broadcast finds no receiver,
        // since the saver receiver is already unregistered.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may stay in the static registry, so its listeners are detached to keep it
            // from calling back into the destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when a client binds again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action.
        final String action = intent.getAction();
        // START only starts the service, and SET_ITEM does nothing.
        if (action.equals("com.soltevo.jalil_palermo.AudioCache.action.START")) {
        } else if (action.equals("com.soltevo.jalil_palermo.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.soltevo.jalil_palermo.extra.FILENAME");
            // Without a FILENAME extra the current file is saved. If that is empty too,
            // startSaving ignores the request.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            final boolean onlyIfChanged = intent.getBooleanExtra("com.soltevo.jalil_palermo.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save happens only while lastChangeTime is newer than
            // lastSaveTime.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.soltevo.jalil_palermo.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.soltevo.jalil_palermo.extra.FILENAME");
            // LOAD_CACHE falls back to the current file in the same way, and loadFile ignores an
            // empty name.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            loadFile(fileName);
        } else if (action.equals("com.soltevo.jalil_palermo.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.soltevo.jalil_palermo.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.soltevo.jalil_palermo.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.soltevo.jalil_palermo.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY", false);
            // The play intent is optional and is only used when AUTOPLAY is true.
            PendingIntent playIntent = intent.getParcelableExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY_INTENT");
            startDownload(url, overwrite, autoplay, playIntent);
        } else if (action.equals("com.soltevo.jalil_palermo.AudioCache.action.DELETE")) {
            // DELETE passes the FROM_URI extra to deleteCachedFile as the cache key.
            String fileName = intent.getStringExtra("com.soltevo.jalil_palermo.extra.FROM_URI");
            deleteCachedFile(fileName);
        }
        // START_NOT_STICKY: after being killed, the service is not restarted until a new start
        // request arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

}
