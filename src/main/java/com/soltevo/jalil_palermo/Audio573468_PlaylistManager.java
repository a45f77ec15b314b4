/*
 * Runs playlist jobs one intent at a time on an IntentService worker thread. LOAD reads a stored
 * list, EXPAND rebuilds the current list from four string-array resources and may then save it,
 * and SAVE writes the current list to a file. Each outcome goes out as a local broadcast. Each
 * status change is also written to private preferences, so the static checks can read it from any
 * context. CANCEL acts in onStartCommand, ahead of the queue, through the volatile flag and the
 * live store or builder.
 */
package com.soltevo.jalil_palermo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.soltevo.jalil_palermo.Playlist.PlaylistBuilder;
import com.soltevo.jalil_palermo.Playlist.PlaylistStore;
import com.soltevo.jalil_palermo.Playlist.PlaylistStore.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio573468_PlaylistManager extends IntentService {
    /**
     * Shared by all instances and callers; replaced here only after a successful LOAD or EXPAND,
     * or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread and read on the worker thread, hence volatile; nothing sets it
     * back to false within one service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * The builder and store of the job in progress, kept so CANCEL and onDestroy can reach them
     * from the main thread.
     */
    private volatile PlaylistBuilder expander;
    private volatile PlaylistStore fileHandler;
    /**
     * In-memory copy of the last status written; broadcastError and PLAYLIST_NOT_LOADED report it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio573468_PlaylistManager() {
        super("Audio573468_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the age check in loadPlaylist, so a stored copy is accepted
     * however old.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.soltevo.jalil_palermo.Audio573468.PlaylistManager.action.LOAD", null, context, Audio573468_PlaylistManager.class);
        intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the list is stale, missing or unreadable, each with its own status. It
     * also returns null when the store is cancelled or failed after load, and then the status stays as
     * set before.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        PlaylistStatus status;
        Playlist list = null;
        this.fileHandler = new PlaylistStore();
        if (this.fileHandler != null) {
            try {
                // The clock is read before the read starts, so time spent reading does not add to
                // the age.
                long now = System.currentTimeMillis();
                this.fileHandler.read(this, filename);
                if (!this.fileHandler.isCancelled() && !this.fileHandler.isFailed()) {
                    long age = now - this.fileHandler.timestamp;
                    // Example: maxAge 1000 with a timestamp 1500 ms before now gives age 1500, so
                    // the result is STALE. A timestamp in the future gives a negative age and is
                    // also STALE.
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // AudioService hears of the list here, before the caller checks for
                    // cancellation or sets currentPlaylist.
                    list = this.fileHandler.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(list);
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }
        return list;
    }

    /**
     * Returns UNKNOWN when nothing is stored. A stored string must be an exact PlaylistStatus
     * name, since valueOf throws IllegalArgumentException for any other.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.soltevo.jalil_palermo.Audio573468.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            storedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return storedStatus;
    }

    /**
     * Prefix shared by the action and broadcast names here; the extra keys use a different one.
     */
    public static String getPrefix() {
        return "com.soltevo.jalil_palermo.Audio573468.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success it broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or empty
     * filename, or an IOException from the write all end at ERROR_SAVING, followed by an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null) {
            if (!"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                this.fileHandler = new PlaylistStore(playlist);
                if (this.fileHandler != null) {
                    try {
                        this.fileHandler.write(this, filename);
                        // SAVED is stored before the broadcast, so a receiver calling isSaving
                        // sees the write as done.
                        setStatus(PlaylistStatus.SAVED);
                        Intent i = new Intent();
                        i.setAction("com.soltevo.jalil_palermo.Audio573468.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        i.addCategory("android.intent.category.DEFAULT");
                        i.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(i);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    return;
                }
            }
        }
        // This is reached on bad input and, by falling out of the catch, after a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit blocks the worker thread until the preferences are written, so the static checks see
     * the new value at once.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        SharedPreferences prefs = getSharedPreferences("com.soltevo.jalil_palermo.Audio573468.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("STATUS", s.name());
                e.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status, so callers set the status first; the filename and
     * id extras are added only when non-null.
     */
    private void broadcastError(String intended_filename, String intended_playlist_id) {
        Intent i = new Intent();
        i.setAction("com.soltevo.jalil_palermo.Audio573468.PlaylistManager.broadcast.ERROR");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.STATUS", this.status.name());
        if (intended_filename != null) {
            i.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", intended_filename);
        }
        if (intended_playlist_id != null) {
            i.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.PLAYLIST_ID", intended_playlist_id);
        }
        this.broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        if (readStatus(ctx) == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Both LOADING and EXPANDING count as loading.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        if (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * EXPANDING counts here too, so isSaving is true during any EXPAND, even one that will not
     * save.
     */
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        if (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The store is marked cancelled only while it is pending or running and the status is not
        // SAVING.
        if (!(this.status == PlaylistStatus.SAVING || this.fileHandler == null || (!this.fileHandler.isPending() && !this.fileHandler.isRunning()))) {
            this.fileHandler.state = LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands intents over one at a time, so LOAD, EXPAND and SAVE never overlap
        // within one instance.
        if (intent != null) {
            String action = intent.getAction();
            String filename;
            long maxAge;
            Playlist oldPlaylist;
            Intent i;
            if ("com.soltevo.jalil_palermo.Audio573468.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME");
                // Without the extra, the limit defaults to 86400000 ms; intents from
                // createLoadIntent carry 0, which disables it.
                maxAge = intent.getLongExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist newPlaylist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    newPlaylist = loadPlaylist(filename, maxAge);
                    // A CANCEL that arrived during the load is caught here. A store cancelled
                    // during the load counts too.
                    if (this.cancelled || ((this.fileHandler != null && this.fileHandler.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (newPlaylist == null) {
                        // A null list that was not cancelled is reported with the status
                        // loadPlaylist left. That status is STALE, NOT_FOUND or ERROR_LOADING, or
                        // still LOADING when the store failed without throwing.
                        i = new Intent();
                        i.setAction("com.soltevo.jalil_palermo.Audio573468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory("android.intent.category.DEFAULT");
                        i.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.STATUS", this.status.name());
                        i.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(i);
                        return;
                    }
                }
                if (newPlaylist != null) {
                    i = new Intent();
                    i.setAction("com.soltevo.jalil_palermo.Audio573468.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    i.addCategory("android.intent.category.DEFAULT");
                    // currentPlaylist is replaced before the broadcast, so a receiver can fetch it
                    // through getCurrentPlaylist.
                    currentPlaylist = newPlaylist;
                    i.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", filename);
                    i.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    this.broadcastManager.sendBroadcast(i);
                    return;
                }
                return;
            } else if ("com.soltevo.jalil_palermo.Audio573468.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Without a current list, EXPAND ends at ERROR_EXPANDING with no id extra.
                oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    Playlist expandedPlaylist;
                    String oldPlaylistId = oldPlaylist.id;
                    // Each id must name a string array; the default 0 names none, and
                    // getStringArray throws for it.
                    int filesResource = intent.getIntExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResource = intent.getIntExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResource = intent.getIntExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResource = intent.getIntExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // True only when the flag is set and filename is not the empty string.
                    // Example: the flag with "a.m3u" gives true, and the flag with "" gives false.
                    // The flag with a null filename also gives true, and savePlaylist then ends at
                    // ERROR_SAVING.
                    if (!("".equals(filename) || !intent.getBooleanExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                        saveAfterExpanding = true;
                    }
                    expandedPlaylist = null;
                    // A CANCEL that came before this point stops the job before any resource is
                    // read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        expandedPlaylist = null;
                        if (oldPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                this.expander = new PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                                if (this.expander != null) {
                                    // Copies the old playlist's modes and folder so the expanded
                                    // list keeps them along with its id and name.
                                    this.expander.expandMode = oldPlaylist.expandMode;
                                    this.expander.shuffleMode = oldPlaylist.shuffleMode;
                                    this.expander.repeatMode = oldPlaylist.repeatMode;
                                    this.expander.folder = oldPlaylist.folder;
                                    expandedPlaylist = this.expander.addTracks(resources.getStringArray(filesResource), resources.getStringArray(titlesResource), resources.getStringArray(descriptionsResource), resources.getStringArray(trackTypesResource)).build();
                                }
                            }
                        }
                    }
                    // A cancel during the build overrides its result; otherwise a null result
                    // means ERROR_EXPANDING.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the old playlist object before currentPlaylist is
                            // switched to the new one.
                            AudioService.onPlaylistExpanded(oldPlaylist);
                            if (expandedPlaylist != null) {
                                i = new Intent();
                                i.setAction("com.soltevo.jalil_palermo.Audio573468.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                i.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = expandedPlaylist;
                                i.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(i);
                            }
                            // The save runs in the same job, after the EXPANDED broadcast, and
                            // sends its own SAVED or error broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                                return;
                            } else {
                                return;
                            }
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if ("com.soltevo.jalil_palermo.Audio573468.PlaylistManager.action.SAVE".equals(action)) {
                // This saves whatever currentPlaylist holds at this moment; a null list ends at
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME"));
                return;
            } else if ("com.soltevo.jalil_palermo.Audio573468.PlaylistManager.action.CANCEL".equals(action)) {
                return;
            } else {
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each request arrives, before queuing, so CANCEL reaches a job
        // already running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.soltevo.jalil_palermo.Audio573468.PlaylistManager.action.CANCEL".equals(action)) {
                // Flag, store and builder are all marked, so LOAD and EXPAND each see the cancel
                // at their next check.
                this.cancelled = true;
                if (this.fileHandler != null) {
                    this.fileHandler.state = LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is passed on so IntentService queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
