/*
 * Runs playlist load, expand and save requests in sequence on the IntentService worker thread,
 * reporting each result through local broadcasts and tracking progress as a PlaylistStatus.
 * Loading reads a stored playlist, refuses it if it is older than the allowed age, and makes it
 * the shared current playlist. Expanding rebuilds the current playlist with tracks from four
 * string-array resources and may save the result; saving writes the current playlist to a named
 * file. Every status change is kept both in a field and in a private preferences file, which the
 * static query methods read through any ContextWrapper. Cancel requests are handled in
 * onStartCommand on the main thread and mark the active store and builder cancelled; the worker
 * checks this after the running load or expand returns.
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

public class Audio573492_PlaylistManager extends IntentService {

    /**
     * Each action string is built from this class's prefix; getActionPrefix touches no fields, so
     * it yields the complete prefix while these static initializers run.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Results are sent with LocalBroadcastManager, reaching only receivers in this process
     * registered for these actions; each broadcast also carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Extra keys omit the class-specific part of the prefix, so requests and reply broadcasts use
     * the same key strings.
     */
    public static final String EXTRA_STATUS = "com.soltevo.jalil_palermo.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.soltevo.jalil_palermo.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.soltevo.jalil_palermo.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltevo.jalil_palermo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltevo.jalil_palermo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltevo.jalil_palermo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.soltevo.jalil_palermo.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.soltevo.jalil_palermo.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Preferences file whose "STATUS" entry stores the last status name; its name is per class,
     * giving each manager a separate status.
     */
    private static final String PREF_KEY = "com.soltevo.jalil_palermo.Audio573492.PlaylistManager";

    /**
     * Most recent status of this instance; broadcastError and the NOT_LOADED reply read it, so it
     * must be updated first. volatile because onDestroy reads it on the main thread while the
     * worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Store for the current load or save, replaced by each; the main thread cancels it through
     * this reference.
     */
    private volatile Playlist.PlaylistStore store = null;
    /**
     * Builder from the most recent expand; it remains after the expand completes, and a later load
     * in this instance checks whether it was cancelled.
     */
    private volatile Playlist.PlaylistBuilder expander = null;
    /**
     * Set by a cancel request and never cleared in this instance, so later loads report
     * CANCELLED_LOADING and later expands that find a current playlist report CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled = false;

    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it persists across service instances in the same process; load and expand set it,
     * expand and save read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio573492_PlaylistManager() {
        super("Audio573492_PlaylistManager");
    }

    /**
     * Creates a load request with max age 0, which disables the staleness check in loadPlaylist,
     * so any stored copy is accepted regardless of its timestamp.
     */
    static Intent createLoadIntent(Context targetContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, targetContext, Audio573492_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the named file into a new store and returns a playlist only if it is fresh. Stale,
     * missing or unreadable files give null with STALE, NOT_FOUND or ERROR_LOADING as the status;
     * a read ending cancelled or failed without an exception leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        store = new Playlist.PlaylistStore();

        if (store != null) {

            PlaylistStatus errorStatus = null;

            try {

                // Record current time
                final long now = System.currentTimeMillis();

                // Load the Playlist from disk
                store.read(this, filename);

                // Age is computed from the time recorded before reading. Example: with maxAge
                // 3600000 and a timestamp 7200000 ms old, age 7200000 exceeds the limit, so the
                // status is STALE and the result null; a timestamp after now gives negative age
                // and is STALE too; maxAge of 0 or below skips the test.
                if (!store.isCancelled() && !store.isFailed()) {

                    // How long ago was the Playlist written?
                    long age = now - store.timestamp;

                    // If the Playlist is older than the allowed maximum age
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {

                        // Set status flag
                        setStatus(PlaylistStatus.STALE);

                    } else {

                        // Create Playlist from the loaded data
                        playlist = store.toPlaylist(this);

                        // Set status flag
                        setStatus(PlaylistStatus.FRESH);

                        // Notify the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException e) {

                // Set status flag
                errorStatus = PlaylistStatus.NOT_FOUND;

            } catch (IOException e) {

                // Print stack trace
                e.printStackTrace();

                // set status flag
                errorStatus = PlaylistStatus.ERROR_LOADING;

            }

            // Set status flag
            if (errorStatus != null) setStatus(errorStatus);

        }// end: if

        // A null result makes onHandleIntent send PLAYLIST_NOT_LOADED, except when the load was
        // cancelled.
        return playlist;
    }

    /**
     * Reads the stored status via any context, so it works with no service instance running;
     * returns UNKNOWN until a status has been written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {

            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

            // valueOf throws IllegalArgumentException when the stored string is not a
            // PlaylistStatus constant name; setStatus stores name() values.
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }// end: readStatus(ContextWrapper) method

    /**
     * Gives this class's prefix, ending in a dot, to which action and broadcast suffixes are
     * appended.
     */
    public static String getActionPrefix() {
        return "com.soltevo.jalil_palermo.Audio573492" + ".PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED carrying the filename. A
     * null playlist, a null or empty name, or an IOException during the write all end in
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            // Set status flag
            setStatus(PlaylistStatus.SAVING);

            // Wrap the current Playlist for saving
            store = new Playlist.PlaylistStore(playlist);

            // If the store could not be created
            if (store == null) {

                // Exit method early
                return;
            }

            // The return after a successful write bypasses the error path below; store now holds
            // the saving store, which onDestroy does not cancel while status is SAVING.
            try {

                // Save the current Playlist
                store.write(this, filename);

                // Set status flag
                setStatus(PlaylistStatus.SAVED);

                // Create broadcast announcing the save
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);

                // Send the broadcast to any listening BroadcastReceivers
                broadcaster.sendBroadcast(intent);

                return;

            } catch (IOException e) {

                e.printStackTrace();

            }
        }

        // Set status flag
        setStatus(PlaylistStatus.ERROR_SAVING);

        // Broadcast error message
        broadcastError(filename, null);
        return;
    }

    /**
     * Sets the in-memory status used by broadcasts and saves its name for readStatus; callers
     * change the status before broadcasting, so EXTRA_STATUS reports the new value.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString("STATUS", status.name());

                // commit writes synchronously, so readStatus called after setStatus returns
                // observes the new value.
                editor.commit();
            }

        }

    } // end: setStatus(PlaylistStatus) method

    /**
     * Broadcasts BROADCAST_ERROR with the current status name, attaching filename and playlist id
     * only if non-null, so receivers must handle either being absent.
     */
    private void broadcastError(String filename, String id) {

        // Create error broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Attach error status to broadcast
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, id);

        // Broadcast results
        broadcaster.sendBroadcast(intent);

    } // end: broadcastError(String, String) method

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This check and the next two use the persisted status instead of the field, so any component
     * with a context can call them.
     */
    static boolean isExpanding(ContextWrapper context) {

        boolean result = false;

        PlaylistStatus status = readStatus(context);

        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    } // end: isExpanding(ContextWrapper) method

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        boolean result = false;

        PlaylistStatus status = readStatus(context);

        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }// end: isLoadingOrExpanding(ContextWrapper) method

    /**
     * Both the SAVE action and savePlaylist set SAVING, so this reports true from the moment a
     * save request begins.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {

        boolean result = false;

        PlaylistStatus status = readStatus(context);

        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    } // end: isSavingOrExpanding(ContextWrapper) method

    @Override
    public void onCreate() {
        super.onCreate();

        // Create LocalBroadcastManager
        broadcaster = LocalBroadcastManager.getInstance(this);

    }// end: onCreate() method

    /**
     * Cancels a pending or running load but does not touch the store while status is SAVING, so a
     * write can finish; a pending or running expand is cancelled in any case.
     */
    @Override
    public void onDestroy() {

        if (status != PlaylistStatus.SAVING) {

            if (store != null && (store.isPending() || store.isRunning())) {

                store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();

    }// end: onDestroy() method

    /**
     * Executes on the worker thread one intent at a time; every branch first sets its starting
     * status, which the static checks can observe, and then broadcasts the outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Set status flag
                setStatus(PlaylistStatus.LOADING);

                // Read extras
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra the limit is 86400000 ms (24 hours); createLoadIntent passes
                // 0, which disables it.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // Rejected before loadPlaylist, so no store is made for a request lacking a
                // filename.
                if (filename == null || "".equals(filename)) {

                    // Set status flag
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // Broadcast error message
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Evaluated after loading ends, so a cancel arriving mid-read takes effect even if
                // the read completed. It also inspects the builder from an earlier expand, so a
                // cancelled builder still in expander turns this load into CANCELLED_LOADING.
                if (cancelled || (store != null && store.isCancelled())
                        || (expander != null && expander.isCancelled())) {

                    // Set status flag
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    // Broadcast error
                    broadcastError(filename, null);
                    return;
                }

                // Create response intent
                Intent send = null;

                if (playlist != null) {

                    // If the Playlist was successfully created
                    if (playlist != null) {

                        // Create broadcast to deliver playlist
                        send = new Intent();
                        send.setAction(BROADCAST_PLAYLIST_LOADED);
                        send.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before broadcasting, so receivers calling getCurrentPlaylist in
                        // response get the new playlist.
                        setCurrentPlaylist(playlist);

                        // Attach Playlist details to Intent
                        send.putExtra(EXTRA_FILENAME, filename);
                        send.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // Send the broadcast to any listening BroadcastReceivers
                        broadcaster.sendBroadcast(send);

                    } // end: if

                    return;

                } else {

                    // Create error broadcast
                    send = new Intent();
                    // EXTRA_STATUS explains the failure: STALE, NOT_FOUND, ERROR_LOADING, or
                    // LOADING if the read failed without an exception.
                    send.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    send.addCategory(Intent.CATEGORY_DEFAULT);

                    // Attach error status to broadcast
                    send.putExtra(EXTRA_STATUS, status.name());
                    send.putExtra(EXTRA_FILENAME, filename);

                    // Broadcast results
                    broadcaster.sendBroadcast(send);

                    return;

                }// end: if-else

            } else if (ACTION_EXPAND.equals(action)) {

                // Set status flag
                setStatus(PlaylistStatus.EXPANDING);

                // Retrieve current Playlist
                Playlist playlist = getCurrentPlaylist();
                // The id is retained for the error broadcasts below, identifying the playlist
                // whose expand failed.
                String id = null;

                Playlist expandedPlaylist = null;

                // If there is a Playlist to expand
                if (playlist != null) {

                    // Retrieve the ID
                    id = playlist.id;

                } else {

                    // Set status flag
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Broadcast error
                    broadcastError(null, null);
                    return;

                }// end: if-else

                // Read extras
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // useState is false only for an empty filename; a missing extra yields null,
                // leaving useState true, so a requested save calls savePlaylist, which rejects
                // null and reports ERROR_SAVING.
                boolean useState = ("".equals(filename) == false);
                boolean save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && useState;

                // A cancel flag remaining from an earlier request in this instance halts the
                // expand before resources are read.
                if (cancelled) {

                    // Set status flag
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    // Broadcast error
                    broadcastError(null, id);
                    expandedPlaylist = null;
                    return;

                } else if (playlist != null) {

                    // Get application resources
                    final Resources resources = getResources();

                    if (resources != null) {

                        // Instantiate expander
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                        // If it was successfully created
                        if (expander != null) {

                            // Each *_RES_ID extra falls back to 0, never a valid resource id, so
                            // getStringArray throws Resources.NotFoundException for any id missing
                            // from the request.
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copy current Playlist info
                            expander.expandMode = playlist.expandMode;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            expander.folder = playlist.folder;

                            // Expand playlist with resources
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();

                        }// end: if

                    }// end: if

                }// end: if-else

                // A cancel during addTracks or build marks the builder, so its output is dropped
                // even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {

                    // Set status flag
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    // Broadcast error message
                    broadcastError(null, id);
                    return;
                }

                // Create response intent
                Intent send = null;

                // On success the status becomes EXPANDED, the expanded playlist becomes the shared
                // current one, and any requested save runs after the broadcast, emitting its own
                // PLAYLIST_SAVED or error broadcast.
                if (expandedPlaylist != null) {

                    // Set status flag
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify the audio service
                    AudioService.onPlaylistExpanded(playlist);

                    // If the Playlist was successfully created
                    if (expandedPlaylist != null) {

                        // Create broadcast to deliver playlist
                        send = new Intent();
                        send.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        send.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(expandedPlaylist);

                        // Attach Playlist ID to Intent
                        send.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        // Send the broadcast to any listening BroadcastReceivers
                        broadcaster.sendBroadcast(send);

                    } // end: if

                    // If state needs to be saved
                    if (save) {
                        // savePlaylist advances the status through SAVING to SAVED or
                        // ERROR_SAVING, so the stored status ends up describing the save, not
                        // EXPANDED.
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {

                    // Set status flag
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Broadcast error
                    broadcastError(null, id);
                }

                return;

            } else if (ACTION_SAVE.equals(action)) {

                // Set status flag
                setStatus(PlaylistStatus.SAVING);

                // SAVING is set here and again in savePlaylist; if there is no current playlist or
                // no filename, the status goes directly to ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));

                return;

            } else if (ACTION_CANCEL.equals(action)) {

                // Handled in onStartCommand

            }
        }

    } // end: onHandleIntent(Intent) method

    /**
     * Called on the main thread for each incoming intent before IntentService queues it, so a
     * cancel reaches the active load or expand rather than waiting its turn; the cancel intent is
     * then queued by super and falls into the empty CANCEL branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (store != null) {

                    store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Requests that the service stop; onDestroy then cancels any store or builder
                // still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flag, startId);

    }// end: onStartCommand(Intent, int, int)

}
