/*
 * Runs playlist work on one background thread: it loads a stored playlist, expands the current
 * playlist with tracks from string-array resources, and saves it. Each job is started by an intent
 * action and reported through local broadcasts. The last good playlist sits in a static field that
 * other classes read and replace through the static accessors, and a save writes that field out.
 * Each status change is kept both in a field and in private shared preferences, so the static is*
 * queries can read it from any context. A cancel request is caught in onStartCommand on the main
 * thread, where it marks the flag, store and builder that the worker thread checks.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio573487_PlaylistManager extends IntentService {

    /**
     * Request actions and the broadcast actions below are built from this prefix, so each name is
     * unique to this service; getActionPrefix exposes it.
     */
    private static final String ACTION_PREFIX = "com.soltevo.jalil_palermo.Audio573487.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Broadcasts go only through LocalBroadcastManager, so only receivers in the same process that
     * are registered for these actions get them.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys use their own prefix, and the same keys label both incoming request data and the
     * data attached to outgoing broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.soltevo.jalil_palermo.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Takes effect only on an expand request that also carries a non-empty EXTRA_FILENAME.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Read by the load action; a value of zero or below accepts a stored playlist of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Key under which setStatus stores the status name in shared preferences.
     */
    private static final String PLAYLIST_STATUS = "STATUS";

    /**
     * Builds a load request with a max age of 0, which loadPlaylist treats as no age limit, so the
     * stored playlist is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio573487_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    /**
     * Static, so it outlives each service instance; it is set by a successful load or expand and
     * by setCurrentPlaylist, and read by the save action and getCurrentPlaylist.
     */
    private static Playlist _currentPlaylist;

    /**
     * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
     * hence volatile; once set, it stays set for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; onDestroy and the broadcasts read this field,
     * while other components read the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each expand (builder) and each load or save (loader); volatile because the main
     * thread cancels them while the worker thread runs them.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistStore loader;

    private LocalBroadcastManager broadcastManager;

    public Audio573487_PlaylistManager() {
        super("Audio573487_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Context ctx = this;
        // Must be set before any intent is handled, since every result and error path sends
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(ctx);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, a store that is writing is left alone; otherwise a pending
        // or running load is marked cancelled.
        if (!PlaylistStatus.SAVING.equals(status)) {

            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
        }

        // The builder is cancelled whatever the status.
        if ((builder != null) && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, handling one intent at a time in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                Playlist pl = null;
                String fn = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit defaults to 86400000 ms, one day; createLoadIntent
                // always supplies 0 instead.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename never reaches the store: the status becomes
                // ERROR_LOADING and an error broadcast is sent.
                if ((fn != null) && !"".equals(fn)) {
                    pl = loadPlaylist(fn, maxAgeMillisecs);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fn, null);
                    return;
                }

                // Checked after loading, so a cancel that arrived during the read wins over any
                // result; a loaded playlist is then dropped and _currentPlaylist keeps its old
                // value.
                if (cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fn, null);
                    return;
                }

                // A non-null result means the read succeeded and the age check passed, so the
                // status is already FRESH.
                if (pl != null) {
                    if ((pl != null)) {
                        Intent notification = new Intent();
                        notification.setAction(BROADCAST_PLAYLIST_LOADED);
                        notification.addCategory(Intent.CATEGORY_DEFAULT);
                        _currentPlaylist = pl;
                        notification.putExtra(EXTRA_FILENAME, fn);
                        notification.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(notification);
                    }
                }
                else {
                    // A null result is sent with the status loadPlaylist left behind: STALE when
                    // too old, NOT_FOUND for a missing file, ERROR_LOADING on other read errors,
                    // or LOADING when the store reported failure without throwing.
                    Intent notification = new Intent();
                    notification.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notification.addCategory(Intent.CATEGORY_DEFAULT);
                    notification.putExtra(EXTRA_STATUS, status.name());
                    notification.putExtra(EXTRA_FILENAME, fn);
                    broadcastManager.sendBroadcast(notification);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the current playlist; without one, the request ends with
                // ERROR_EXPANDING and an error broadcast that has no id.
                Playlist oldPlaylist = _currentPlaylist;
                if (oldPlaylist != null) {
                    String oldPlaylistId = oldPlaylist.id;
                    // Missing resource-id extras read as 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the flag is true and the filename is not
                    // empty; a null filename passes this test, and savePlaylist then ends it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(saveFilename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before the build starts skips reading the resources
                    // altogether.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else if (oldPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Stored in the field before building, so onStartCommand and onDestroy
                            // can cancel it mid-build.
                            builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                            if (builder != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);

                                // The builder carries over the old playlist's modes and folder
                                // before the resource arrays are added.
                                builder.expandMode = oldPlaylist.expandMode;
                                builder.shuffleMode = oldPlaylist.shuffleMode;
                                builder.repeatMode = oldPlaylist.repeatMode;
                                builder.folder = oldPlaylist.folder;

                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A build cancelled through onStartCommand or onDestroy drops its result even
                    // if build returned a playlist.
                    if ((builder != null) && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }

                    // On success the order is: status EXPANDED, AudioService told with the old
                    // playlist, _currentPlaylist swapped and the broadcast sent, then an optional
                    // save, which moves the status on to SAVED or ERROR_SAVING.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(oldPlaylist);

                        if (expandedPlaylist != null) {
                            Intent notification = new Intent();
                            notification.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            notification.addCategory(Intent.CATEGORY_DEFAULT);
                            _currentPlaylist = expandedPlaylist;
                            notification.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(notification);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // The save writes whatever _currentPlaylist holds when the request runs; with no
                // playlist or no filename, savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist pl = _currentPlaylist;
                String fn = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, fn);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * These static accessors let other components read or replace the playlist that expand and
     * save act on.
     */
    static Playlist getCurrentPlaylist() {
        return _currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        _currentPlaylist = playlist;
    }

    /**
     * Returns the stored playlist only when the read was neither cancelled nor failed and its
     * timestamp is recent enough; otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before the read. For example, with a limit of 86400000 ms and
                // a timestamp 90000000 ms before now, the age exceeds the limit and the status
                // becomes STALE.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long playlistAgeMillisecs = now - loader.timestamp;
                    // A timestamp later than now gives a negative age, which is accepted only when
                    // there is no limit.
                    if (maxAgeMillisecs <= 0 || (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs)) {
                        result = loader.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told only about an accepted playlist, and before
                        // onHandleIntent publishes it.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * The writing store is held in loader, the same field that loads use, so a cancel from
     * onStartCommand marks it too. Every path ends in one broadcast: PLAYLIST_SAVED on success,
     * otherwise an error carrying ERROR_SAVING.
     */
    private void savePlaylist(Playlist pl, String fn) {
        boolean ok = false;

        if ((pl != null) && (fn != null) && !"".equals(fn)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStore(pl);
            if (loader != null) {
                try {
                    loader.write(this, fn);
                    ok = true;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        if (ok) {
            setStatus(PlaylistStatus.SAVED);

            Intent notification = new Intent();
            notification.setAction(BROADCAST_PLAYLIST_SAVED);
            notification.addCategory(Intent.CATEGORY_DEFAULT);
            notification.putExtra(EXTRA_FILENAME, fn);
            broadcastManager.sendBroadcast(notification);
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fn, null);
        }
    }

    /**
     * Reads the persisted status, so it works from any component; UNKNOWN is returned when nothing
     * is stored, and valueOf throws IllegalArgumentException if the stored name matches no
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                ctx.getSharedPreferences("com.soltevo.jalil_palermo.Audio573487.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PLAYLIST_STATUS)) {
                String persistedValue = prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(persistedValue);
            }
        }
        return result;
    }

    /**
     * commit writes synchronously, so a status query made right after this returns the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs =
                getSharedPreferences("com.soltevo.jalil_palermo.Audio573487.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String persistedValue = newStatus.name();
                editor.putString(PLAYLIST_STATUS, persistedValue);
                editor.commit();
            }
        }
    }

    /**
     * Error broadcasts carry the current status name, so receivers can tell cancel, missing input
     * and failure apart; the filename and playlist id are added only when known.
     */
    private void broadcastError(String fn, String oldPlaylistId) {
        Intent notification = new Intent();
        notification.setAction(BROADCAST_ERROR);
        notification.addCategory(Intent.CATEGORY_DEFAULT);
        notification.putExtra(EXTRA_STATUS, status.name());
        if (fn != null) {
            notification.putExtra(EXTRA_FILENAME, fn);
        }
        if (oldPlaylistId != null) {
            notification.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
        }
        broadcastManager.sendBroadcast(notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ( ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // The cancel intent is still passed to super below, which queues it; its branch in
                // onHandleIntent does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Both LOADING and EXPANDING count as loading.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return PlaylistStatus.EXPANDING.equals(getStatus(ctx));
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
