/*
 * Loads a playlist file, rebuilds the current playlist from string-array resources ("expansion"),
 * and saves it, reporting each outcome through local broadcasts. As an IntentService, it handles
 * queued intents one at a time on a worker thread in onHandleIntent. ACTION_CANCEL is handled
 * earlier, in onStartCommand on the main thread, where it flags and cancels the in-flight store or
 * builder through volatile fields. Progress goes both into the status field and into private
 * SharedPreferences, so static helpers such as readStatus and isLoadingOrExpanding can query it
 * from any context. The loaded or expanded playlist lives in a static field: expansion needs it
 * set first, and ACTION_SAVE writes it out.
 */
package com.soltevo.jalil_palermo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio573489_PlaylistManager extends IntentService {
    /**
     * Shared root for action and broadcast names. With its trailing dot removed it also names the
     * SharedPreferences file that holds the persisted status.
     */
    private static final String ACTION_PREFIX = "com.soltevo.jalil_palermo.Audio573489.PlaylistManager.";

    public static final String ACTION_RESTART_EXPANSION = ACTION_PREFIX + "action.EXPAND";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Extra keys use a different root from actions, without the Audio573489 segment, so new extras
     * must be built from EXTRA_PREFIX rather than ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.soltevo.jalil_palermo.PlaylistManager.extra.";

    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Private, so only createLoadIntent sets it. When the extra is absent, onHandleIntent falls
     * back to MAX_AGE_MILLISECS_DEFAULT.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String PREF_KEY_STATUS = "STATUS";

    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * 86400000 ms is 24 × 60 × 60 × 1000, one day.
     */
    private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000;

    /**
     * Builds an explicit intent for this service. A null or empty filename makes the load end as
     * ERROR_LOADING with an error broadcast.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio573489_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads into a new PlaylistStore kept in fileStore, so onStartCommand and onDestroy can cancel
     * it mid-read. Returns the playlist only when it is fresh; otherwise returns null, with the
     * status recording why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        fileStore = new Playlist.PlaylistStore();

        if (fileStore != null) {
            try {
                // Taken before the read, so the time the read takes is not counted in the file's
                // age.
                long nowMillis = System.currentTimeMillis();
                fileStore.read(this, filename);
                // A cancelled or failed read returns null and leaves the status as the caller set
                // it.
                if (fileStore.isCancelled() || fileStore.isFailed()) {
                } else {
                    long ageMillis = (nowMillis - fileStore.timestamp);
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms old, the age
                    // exceeds the limit, so the result is STALE. A timestamp in the future gives a
                    // negative age, also STALE. A maxAge of 0 skips both tests.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = fileStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status last written by setStatus, so callers can poll it without the service;
     * returns UNKNOWN when nothing is stored. valueOf requires the stored string to be a
     * PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0,
                ACTION_PREFIX.length() - 1), MODE_PRIVATE);

        if (sp != null && sp.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN
                    .name()));
        }
        return status;
    }

    public Audio573489_PlaylistManager() {
        super("Audio573489_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * In-memory copy of the persisted status. It is volatile because the worker thread writes it
     * and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives any one service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        Audio573489_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Success broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or empty
     * filename, or an IOException sets ERROR_SAVING and broadcasts an error instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistStore(playlist);
            if (fileStore != null) {
                try {
                    fileStore.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so when this returns, readStatus in the same process sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(ACTION_PREFIX.substring(0,
                ACTION_PREFIX.length() - 1), MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so every caller sets the failure status before calling this.
     * Filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from components
     * that do not hold this service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean expanding = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean loadingOrExpanding = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loadingOrExpanding = true;
        }
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean savingOrExpanding = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            savingOrExpanding = true;
        }
        return savingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every handler in onHandleIntent broadcasts through it, and onCreate
        // always runs before the first intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On destruction, an in-flight load is marked cancelled, but a running save is left alone
        // so its file write can finish.
        if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore
                .isRunning())) {
            fileStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set first so that isLoadingOrExpanding reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MAX_AGE_MILLISECS_DEFAULT);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Besides the store and the builder, this checks the flag set in
                    // onStartCommand, because ACTION_CANCEL can arrive on the main thread while
                    // loadPlaylist runs.
                    if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander
                            .isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver calling
                            // getCurrentPlaylist gets this playlist.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // A null playlist without cancellation: the STATUS extra tells receivers
                        // why, for example STALE or NOT_FOUND.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_RESTART_EXPANSION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion rebuilds whatever currentPlaylist holds, so a load or a
                // setCurrentPlaylist call must come first.
                Playlist origBasePlaylist = getCurrentPlaylist();
                if (origBasePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;

                // Four parallel string-array resources. A missing extra defaults to 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename keeps the flag as sent, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = ("".equals(filename)) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origBasePlaylist.id);
                    return;
                } else {
                    Resources res = getResources();

                    if (res != null) {
                        // The builder keeps the base playlist's id and name and copies its modes
                        // and folder, so only the tracks come from the resources. It is held in
                        // expander so a cancel can reach it.
                        expander = new Playlist.PlaylistBuilder(origBasePlaylist.id,
                                origBasePlaylist.name);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray
                                    (descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.expandMode = origBasePlaylist.expandMode;
                            expander.shuffleMode = origBasePlaylist.shuffleMode;
                            expander.repeatMode = origBasePlaylist.repeatMode;
                            expander.folder = origBasePlaylist.folder;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // The builder may have been cancelled from onStartCommand while it was adding
                // tracks.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origBasePlaylist.id);
                    return;
                }
                if (null == playlist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, origBasePlaylist.id);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the base playlist, before currentPlaylist is replaced
                    // by the expanded one below.
                    AudioService.onPlaylistExpanded(origBasePlaylist);

                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers get
                    // PLAYLIST_EXPANDED before PLAYLIST_SAVED.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds now. If it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Set only in onStartCommand and never cleared here, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistStore fileStore;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Runs on the main thread before the intent is queued, so ACTION_CANCEL can stop work that
     * onHandleIntent is still doing. The intent is still passed to super, queued, and then ignored
     * by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
