package com.soltevo.jalil_palermo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService responsible for loading and saving {@link Playlist} playlist
 * files, as well as expanding playlists from string array resources.
 * <hr>
 * Possible actions:
 * <ul>
 * <li>{@link #ACTION_LOAD}</li>
 * <li>{@link #ACTION_EXPAND}</li>
 * <li>{@link #ACTION_SAVE}</li>
 * <li>{@link #ACTION_CANCEL}</li>
 * </ul>
 * <p>
 * Broadcast actions (Activities may listen for these):
 * <ul>
 * <li>{@link #BROADCAST_PLAYLIST_LOADED}</li>
 * <li>{@link #BROADCAST_PLAYLIST_NOT_LOADED}</li>
 * <li>{@link #BROADCAST_PLAYLIST_EXPANDED}</li>
 * <li>{@link #BROADCAST_PLAYLIST_SAVED}</li>
 * <li>{@link #BROADCAST_ERROR}</li>
 * </ul>
 */

public class Audio573474_PlaylistManager extends IntentService {


    // Actions...
    /**
     * Loads a playlist.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Expands the current playlist.
     */
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /**
     * Saves the current playlist to a file.
     */
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * Cancels any running load or expansion and stops the service.
     */
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Broadcasts:
    /**
     * Signals that a playlist has been loaded. The {@link Intent} extras will
     * contain respective values for the {@link #EXTRA_FILENAME filename} and
     * {@link #EXTRA_PLAYLIST_ID}.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Signals that the desired to-be-loaded playlist could not be loaded successfully.
     * The {@link Intent} will contain extras for the {@link #EXTRA_FILENAME filename}
     * and {@link #EXTRA_STATUS status}.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Signals that the current playlist has been expanded. The
     * {@link Intent} will contain an extra for the {@link #EXTRA_PLAYLIST_ID ID} of the
     * expanded playlist.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Signals that a playlist file has been stored on disk.  The {@link Intent} extras
     * will contain a value for the expected {@link #EXTRA_FILENAME playlist filename}.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast sent to signal an error taking place.
     */
    public static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";
    /**
     * The default maximum age in milliseconds of a playlist file to be loaded; older
     * files are considered "stale".
     */
    public static final long DEFAULT_STALE_DATA_THRESHOLD_MILLISECS = DateUtils.DAY_IN_MILLIS;

    // Intent extras...
    /**
     * Extra string. The ID of the playlist a broadcast refers to.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.soltevo.jalil_palermo" + ".PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Boolean extra.  Informs the service as to whether or not to save the expanded
     * {@link Playlist playlist} to the file named by {@link #EXTRA_FILENAME}.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltevo.jalil_palermo" +
            ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * String extra.  The filename of the playlist file.
     * <hr>
     * <p><strong>*REQUIRED*</strong> for {@link #ACTION_LOAD} and {@link #ACTION_SAVE}.</p>
     */
    public static final String EXTRA_FILENAME = "com.soltevo.jalil_palermo" + ".PlaylistManager.extra.FILENAME";
    /**
     * Long extra.  The maximum age in milliseconds of a playlist file to be loaded;
     * 0 disables the check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.soltevo.jalil_palermo" +
            ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ID extra for the string array of track files.
     * <hr>
     * <p><strong>*REQUIRED*</strong> for {@link #ACTION_EXPAND}.</p>
     *
     * @see #EXTRA_DESCRIPTIONS_RES_ID
     * @see #EXTRA_TITLES_RES_ID
     * @see #EXTRA_TRACK_TYPES_RES_ID
     */
    public static final String EXTRA_FILES_RES_ID = "com.soltevo.jalil_palermo" + ".PlaylistManager.extra.FILES_RES_ID";
    /**
     * Resource ID extra for the string array of track descriptions.
     * <hr>
     * <p><strong>REQUIRED</strong> for {@link #ACTION_EXPAND}.</p>
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltevo.jalil_palermo" +
            ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Resource ID extra for the string array of track titles.
     * <hr>
     * <p><strong>REQUIRED</strong> for {@link #ACTION_EXPAND}.</p>
     */
    public static final String EXTRA_TITLES_RES_ID = "com.soltevo.jalil_palermo" + ".PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Resource ID extra for the string array of track types.
     * <hr>
     * <p><strong>REQUIRED</strong> for {@link #ACTION_EXPAND}.</p>
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltevo.jalil_palermo" +
            ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * String extra. The name of the current {@link PlaylistStatus status}.
     */
    public static final String EXTRA_STATUS = "com.soltevo.jalil_palermo" + ".PlaylistManager.extra.STATUS";

    /**
     * Static, so the playlist outlives each service instance and is shared by every caller in the
     * process. It is replaced only after a load or an expansion succeeds without cancellation.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are written on the worker thread and read from the main thread in
     * onStartCommand and onDestroy. volatile makes a new store or builder visible there so it can
     * be cancelled.
     */
    private volatile Playlist.PlaylistStore playlistFile;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Never reset, so once ACTION_CANCEL arrives, every intent still handled by this instance sees
     * it as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast read
     * it, so setStatus must run before them.
     */
    private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio573474_PlaylistManager() {
        super("Audio573474_PlaylistManager");
    }

    /**
     * Creates a new intent for loading a playlist file from a given filename.
     *
     * @param ctx      the context.
     * @param filename the playlist filename.
     * @return a new {@link Intent} for loading the given playlist file.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Audio573474_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);    // 0 disables the staleness check
        return loadIntent;
    }

    /**
     * Loads the playlist having the given name from disk.
     *
     * @param playlistName      the filename of the playlist file.
     * @param stalenessMillisec the number of milliseconds past which to consider a file stale
     *                          and no longer suitable for loading.
     * @return The loaded {@link Playlist} file, if successful.
     */
    private Playlist loadPlaylist(String playlistName, long stalenessMillisec) {
        Playlist res = null;
        // Kept in the field rather than a local so a cancel from onStartCommand or onDestroy can
        // mark this store CANCELLED while load runs.
        playlistFile = new Playlist.PlaylistStore();
        PlaylistStatus status;
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // load.
                long time = System.currentTimeMillis();
                playlistFile.read(this, playlistName);
                // A cancelled or failed store is not used.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long delta = time - playlistFile.timestamp;
                    // A positive threshold rejects files older than it and files stamped in the
                    // future (negative delta). Zero or a negative value skips the check. With the
                    // one-day default (86,400,000 ms), a file 25 hours old gives a delta of
                    // 90,000,000 and is STALE.
                    if (stalenessMillisec > 0 &&
                            (delta < 0 || delta > stalenessMillisec)) {
                        // The loaded file's age exceeded the specified max staleness
                        // threshold and hence unsuitable for use.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    res = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Let the audio service know...
                    AudioService.onPlaylistLoaded(res);
                }
                // For a cancelled or aborted store, null is returned and the status is left as the
                // caller set it.
                return res;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            // Only the exception paths reach this line, because the try block always returns.
            setStatus(status);
        }
        return res;
    }

    /**
     * Reads the playlist file status from {@link SharedPreferences}.
     * <hr>
     * <b>NOTE</b>: To change the {@link PlaylistStatus status}
     * of the playlist file (i.e. from what is saved in
     * {@link SharedPreferences}), use {@link #setStatus} instead.
     *
     * @param context the context.
     * @return the status of the playlist file.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences name and the "STATUS" key must match those written by setStatus.
        SharedPreferences prefs = context.getSharedPreferences("com.soltevo.jalil_palermo.Audio573474.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored string must be an exact PlaylistStatus constant name, otherwise valueOf
            // throws IllegalArgumentException.
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The prefix for all actions and broadcasts.
     *
     * @return the common prefix of action and broadcast names
     */
    public static String getActionPrefix() {
        // Returns only a literal, so it can be called from the static field initializers above
        // even though they come first.
        return "com.soltevo.jalil_palermo" + ".Audio573474.PlaylistManager.";
    }

    /**
     * Sets the current {@link Playlist} in memory.
     *
     * @param playlist the playlist of {@link Track tracks} to use as the current one.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist data to the given file.
     *
     * @param playlistFileName the filename for the playlist.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        // A null playlist, or a null or empty filename, goes straight to the ERROR_SAVING path
        // below.
        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
            // Write it to disk
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistStore(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.write(this, playlistFileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Pass back the playlist filename to which record was saved:
                    savedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Returning here keeps a successful save from also reporting an error.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on invalid input or an IOException from save. The filename in the error
        // broadcast may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    /**
     * Stores the current status of the playlist read/expand/save capabilities.
     * <hr>
     * The {@link PlaylistStatus status} is also written to {@link SharedPreferences}
     * so that other components can read it with {@link #readStatus}.
     *
     * @param task_status the {@link PlaylistStatus status} to save.
     */
    private void setStatus(PlaylistStatus task_status) {
        status = task_status;
        // Keep the status (UI) up-to-date
        SharedPreferences prefs = getSharedPreferences("com.soltevo.jalil_palermo.Audio573474.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", task_status.name());
                // commit() writes synchronously, so readStatus in any component sees the new value
                // as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error message.
     *
     * @param filename   a filename relevant to the action.
     * @param playlistID a playlist ID relevant to the action.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers set the error status first.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistID) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determines whether or not the {@link Playlist} file is <i>currently</i> expanding.
     *
     * @param context the context.
     * @return {@code true} if so, otherwise {@code false}.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status rather than an instance field, so callers need no reference
        // to the running service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether or not the {@link Playlist} file is <i>currently</i> loading or being
     * expanded into memory.
     *
     * @param context the context.
     * @return {@code true} if so, otherwise {@code false}.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether or not the {@link Playlist} file is <i>currently</i> being saved or
     * being expanded.
     *
     * @param context the context.
     * @return {@code true} if so, otherwise {@code false}.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any pending tasks
        if (status != PlaylistStatus.SAVING) {
            // Reached only when the status is not SAVING, so an in-progress save is left alone.
            // The builder below is cancelled in every state.
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // IntentService handles one intent at a time on its worker thread, in arrival order.
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to the one-day default. createLoadIntent passes 0 to
                // turn the check off.
                long stalenessMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_STALE_DATA_THRESHOLD_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, stalenessMillisec);
                    // A cancellation during loading takes precedence over the result
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Checked after loading, so a cancellation wins even when a playlist was
                        // read, and that playlist is not made current. A builder left by an
                        // earlier expand in this instance also counts.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Nonblocking means of notifying an Activity and/or any other
                            // listening component that the playlist load operation has
                            // completed successfully.
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            // Pass back the filename of the newly-loaded playlist:
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            // Pass back the playlist ID:
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Sent when the file was stale, missing or unreadable, or the store was
                        // cancelled or aborted. EXTRA_STATUS carries whatever status loadPlaylist
                        // left.
                        Intent notloadedIntent = new Intent();
                        notloadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Return extra for the status:
                        notloadedIntent.putExtra(EXTRA_STATUS, status.name());
                        // Pass back the filename of the playlist that failed to load:
                        notloadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notloadedIntent);
                    }
                } else {
                    // The filename extra was null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a current playlist set by an earlier load, expansion or
                // setCurrentPlaylist call.
                Playlist emptyPlaylist = getCurrentPlaylist();
                if (emptyPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String emptyPlaylistID = emptyPlaylist.id;
                // Resource IDs missing from the intent default to 0.
                int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save is requested only when the flag is set and the filename is not empty.
                boolean saveAfterExpand = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist populatedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, emptyPlaylist.id);
                    return;
                } else if (emptyPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Execute the expansion process
                        expander = new Playlist.PlaylistBuilder(emptyPlaylist.id, emptyPlaylist.name);
                        if (expander != null) {
                            final String[] nonBlankPath = res.getStringArray(filesID);
                            final String[] nonBlankTrackTitle = res.getStringArray(titlesID);
                            final String[] nonBlankTrackDesc = res.getStringArray(descsID);
                            final String[] nonBlankTrackTypes = res.getStringArray(trackTypesID);
                            Playlist.PlaylistBuilder builder = expander;
                            // Carry over the modes and folder of the current playlist
                            builder.expandMode = emptyPlaylist.expandMode;
                            builder.shuffleMode = emptyPlaylist.shuffleMode;
                            builder.repeatMode = emptyPlaylist.repeatMode;
                            builder.folder = emptyPlaylist.folder;
                            populatedPlaylist = builder
                                    .addTracks(nonBlankPath, nonBlankTrackTitle, nonBlankTrackDesc, nonBlankTrackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel that arrives while the builder runs is caught here, and the built
                // playlist is discarded.
                if (expander == null || !expander.isCancelled()) {
                    if (populatedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(emptyPlaylist);
                        if (populatedPlaylist != null) {
                            // Nonblocking means of notifying an Activity and/or any other
                            // listening component that the playlist expansion has
                            // completed successfully.
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Made current before any save, so a later ACTION_SAVE writes the
                            // expanded playlist.
                            setCurrentPlaylist(populatedPlaylist);
                            // Pass back the playlist ID:
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, populatedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Runs after the expanded broadcast, so listeners receive EXPANDED first,
                        // then SAVED or ERROR.
                        if (saveAfterExpand) {
                            savePlaylist(populatedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, emptyPlaylistID);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, emptyPlaylistID);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current. A null playlist gives ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while the worker is still inside a
        // load or expansion instead of waiting in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Any active tasks will be cancelled.
            cancelled = true;
            if (playlistFile != null) {
                // Only the store and builder held right now are cancelled. Later intents create
                // new ones.
                playlistFile.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() without a start ID stops the service even with intents still queued.
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
