/*
 * Runs load, expand, save and cancel requests for playlists on the IntentService worker thread,
 * one intent at a time, and reports each outcome through local broadcasts. Every step writes its
 * status both to a field and to a private SharedPreferences file, so the static isLoading,
 * isExpanding and isBusy checks can read it from other components. A loaded or expanded playlist
 * is kept in the static sharedPlaylist, which expand and save requests read, so one of those must
 * come first. Cancel intents are handled in onStartCommand on the main thread. There they raise a
 * flag and mark the current store or builder as cancelled while the worker may still be using it.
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

/**
 * Loads, expands and saves playlists in the background.
 * <p>
 * Usage: Create intents with {@link #createLoadIntent(Context, String)}
 * and submit them with {@link android.content.Context#startService(Intent)}.
 * <p>
 * After loading the results, the service broadcasts a message with a playlist
 * ID and an action to indicate either success or failure. The playlist can
 * be retrieved with {@link #getSharedPlaylist()}. If multiple playlists are
 * loaded, only the playlist associated with the most recent broadcast message
 * can be accessed this way.
 *
 */
public class Audio573482_PlaylistManager extends IntentService {

    /**
     * Store for the current read or write, replaced on each load and save; volatile because
     * onStartCommand and onDestroy set its state from the main thread.
     */
    private volatile Playlist.PlaylistStore loader;

    /**
     * Builder for the current expand request; it can be cancelled from the main thread while the
     * worker is building.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Last status passed to setStatus; error and not-loaded broadcasts copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by a cancel intent and never cleared in this class, so every later load or expand
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives the service instance; last playlist loaded or expanded, and the input
     * for expand and save requests.
     */
    private static Playlist sharedPlaylist;

    /**
     * Also names the preferences file, with the trailing dot removed.
     */
    private static final String ACTION_PREFIX = "com.soltevo.jalil_palermo.Audio573482.PlaylistManager.";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String EXTRA_PREFIX = "com.soltevo.jalil_palermo.PlaylistManager.extra.";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * A value of zero or less turns off the age check; when the extra is absent, onHandleIntent
     * uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public Audio573482_PlaylistManager() {

        // IntentService uses this name for its worker thread.
        super("Audio573482_PlaylistManager");
    }

    /**
     * Builds an explicit load intent for this service; max age is set to 0 so the load never
     * counts as stale, whatever the stored timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio573482_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);

        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an I/O error. On success it
     * sets FRESH and tells AudioService before returning the list. Cancel and failure reported by
     * the store leave the status at LOADING.
     */
    private Playlist loadPlaylist(String __filename, long maxAge) {

        Playlist list = null;

        // The store is put into the field before reading so a cancel arriving on the main thread
        // can mark it.
        if ((loader = new Playlist.PlaylistStore()) != null) {

            try {

                // Taken before the read so age is measured from when the request began. Example:
                // timestamp 1000, now 5000 gives age 4000; with maxAge 3000 the list is STALE.
                final long now = System.currentTimeMillis();

                loader.read(this, __filename);

                // The status is left unchanged here; onHandleIntent checks loader.isCancelled
                // afterwards to report a cancel.
                if (loader.isCancelled() || loader.isFailed()) {

                    return list;
                }

                final long age = now - loader.timestamp;

                if (maxAge > 0L) {

                    // A negative age means the stored timestamp is later than now, which is also
                    // treated as stale.
                    if (age < 0L || age > maxAge) {

                        setStatus(PlaylistStatus.STALE);

                        return null;
                    }
                }

                list = loader.toPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(list);

            } catch (FileNotFoundException fnfe) {

                // Caught before IOException because FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe) {

                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return list;
    }

    /**
     * Reads the status written by setStatus and returns UNKNOWN if none is stored. valueOf throws
     * if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context
                .getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {

            final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    public static String getActionPrefix() {

        return ACTION_PREFIX;
    }

    static void setSharedPlaylist(Playlist pl) {

        sharedPlaylist = pl;
    }

    /**
     * Needs a non-null list and a non-empty filename. Otherwise, or if the write throws, it sets
     * ERROR_SAVING and broadcasts an error. On success it broadcasts PLAYLIST_SAVED with the
     * filename.
     */
    private void savePlaylist(Playlist list, String filename) {

        if (list != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            if ((loader = new Playlist.PlaylistStore(list)) == null) {

                return;
            }

            try {

                loader.write(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);

                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcastIntent);

                // Returns early so the error handling below runs only for invalid input or a
                // failed write.
                return;

            } catch (IOException ioe) {

                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a readStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus __status) {

        status = __status;

        final SharedPreferences prefs =
                getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString("STATUS", __status.name());

                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, plus the filename and playlist ID only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {

            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {

            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getSharedPlaylist() {

        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {

        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too.
     */
    static boolean isLoading(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * LOADING alone does not count as busy; only SAVING and EXPANDING do.
     */
    static boolean isBusy(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // onCreate runs before any intent is delivered, so the manager is ready for every
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running or pending load is marked cancelled unless a save is in progress, so saves are
     * left to finish. A running or pending expand is always cancelled.
     */
    @Override
    public void onDestroy() {

        // Don't bother cancelling saving.
        if (status != PlaylistStatus.SAVING) {

            if (loader != null && (loader.isRunning() || loader.isPending())) {

                loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {

            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Default is 24 * 60 * 60 * 1000 = 86,400,000 ms; createLoadIntent always sets 0
                // instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

                if (filename == null || "".equals(filename)) {

                    // Nothing to load.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                Playlist list = loadPlaylist(filename, maxAge);

                // Checked after loadPlaylist returns, so a cancel that arrives mid-read reports
                // CANCELLED_LOADING even if a list was read. A cancelled builder left over from an
                // earlier expand also takes this path.
                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);

                    return;

                } else if ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                if (list != null) {

                    Intent broadcastIntent;

                    if (list != null) {

                        broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);

                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The shared playlist is set before the broadcast so receivers calling
                        // getSharedPlaylist get this list.
                        setSharedPlaylist(list);

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);

                        broadcastManager.sendBroadcast(broadcastIntent);

                        return;
                    }
                }

                // The playlist could not be loaded.
                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra(EXTRA_STATUS, status.name());

                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcastIntent);

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on whatever the last load or expand left here; if nothing is
                // there, the request ends with ERROR_EXPANDING and no playlist ID.
                Playlist list = sharedPlaylist;

                if (list != null) {

                    String playlistId = list.id;

                    // Each ID defaults to 0 when absent; all four are passed to getStringArray, so
                    // each must name a string-array resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename makes "".equals false, so saveToDisk can still be true;
                    // savePlaylist then rejects the null name and sets ERROR_SAVING.
                    boolean saveToDisk = !"".equals(filename) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedList = null;

                    // Skip expanding once cancelled.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, list.id);

                        return;

                    } else if (list != null) {

                        Resources resources = getResources();

                        if (resources != null) {

                            // The builder is given the original list's ID and name.
                            expander = new Playlist.PlaylistBuilder(list.id, list.name);

                            if (expander != null) {

                                String[] files = resources.getStringArray(filesResId);

                                String[] titles = resources.getStringArray(titlesResId);

                                String[] descriptions = resources.getStringArray(descResId);

                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // These fields are copied so the expanded list keeps the
                                // original's expand, shuffle and repeat modes and folder.
                                expander.expandMode = list.expandMode;

                                expander.shuffleMode = list.shuffleMode;

                                expander.repeatMode = list.repeatMode;

                                expander.folder = list.folder;

                                // Arrays are passed in the order files, titles, descriptions,
                                // track types.
                                expandedList = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked after building so a cancel that arrived during the build is reported
                    // instead of the result.
                    if ((expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);

                        return;
                    }

                    // On success AudioService is told first, then the shared playlist is replaced
                    // and PLAYLIST_EXPANDED is sent. The save runs last, only if it was requested.
                    if (expandedList != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(list);

                        Intent broadcastIntent;

                        if (expandedList != null) {

                            broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            setSharedPlaylist(expandedList);

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveToDisk) {

                            savePlaylist(expandedList, filename);
                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // Saves the current shared playlist; savePlaylist sets SAVING again and checks the
                // filename.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
     * already running on the worker. The intent is still passed to super and queued, where
     * onHandleIntent ignores it. stopSelf then leads to onDestroy, which cancels again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (loader != null) {

                    loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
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
