/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action, and reports each outcome through local broadcasts. Each
 * step records a PlaylistStatus both in a field and in a private SharedPreferences file, so the
 * static isLoading, isExpanding and isSavingOrExpanding queries can read progress from any
 * ContextWrapper without binding to the service. The static currentPlaylist passes data between
 * steps: a successful load stores it, expand reads it and replaces it with the built result, and
 * save writes whatever it holds, so expand and save depend on an earlier load. Cancel requests are
 * caught in onStartCommand before they are queued; they set a flag and cancel the active store or
 * builder.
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

public class Audio573477_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared across service instances and with callers through the static
     * accessors, and it outlives any one instance of the service.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_PREFIX = "com.soltevo.jalil_palermo.";
    private static final String ACTION_LOAD_PLAYLIST =
            ACTION_PREFIX + "Audio573477.PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME =
            "com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME";
    /**
     * Carries the maximum playlist age in milliseconds that a load request accepts; onHandleIntent
     * passes it to loadPlaylist.
     */
    private static final String EXTRA_LAST_UPDATED =
            "com.soltevo.jalil_palermo.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel whichever
     * store or builder the worker thread created most recently.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * read it to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared in this class, so load and expand requests
     * handled later on the same instance still see it.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast in this class goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    private static final String ACTION_BROADCAST_PREFIX =
            ACTION_PREFIX + "Audio573477.PlaylistManager.broadcast.";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "Audio573477.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND_PLAYLIST =
            ACTION_PREFIX + "Audio573477.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST =
            ACTION_PREFIX + "Audio573477.PlaylistManager.action.SAVE";
    private static final String BROADCAST_PLAYLIST_ERROR =
            ACTION_BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String EXTRA_FILES_RES_ID =
            "com.soltevo.jalil_palermo.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.soltevo.jalil_palermo.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.soltevo.jalil_palermo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.soltevo.jalil_palermo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.soltevo.jalil_palermo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            "com.soltevo.jalil_palermo.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.soltevo.jalil_palermo.PlaylistManager.extra.STATUS";

    /**
     * Name of the private preferences file that setStatus writes and getStatus reads; the status
     * name is kept under the STATUS key.
     */
    private static final String PREFERENCES_FILENAME = ACTION_PREFIX + "Audio573477." + "PlaylistManager";
    private static final String PREFERENCES_STATUS = "STATUS";

    public Audio573477_PlaylistManager() {
        super("Audio573477_PlaylistManager");
    }

    /**
     * Builds an explicit intent that targets this service's load action and carries the given
     * filename.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent result = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audio573477_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 disables the staleness check
        result.putExtra(EXTRA_LAST_UPDATED, 0L);
        return result;
    }

    /**
     * Reads the file through a new PlaylistStore and converts it to a Playlist, returning null on
     * cancellation, failure, staleness or an I/O error. Age is the current time, taken before the
     * read, minus the stored timestamp: with maxAgeMillis 86400000, a file stamped 90000000 ms
     * earlier is STALE, and a timestamp in the future gives a negative age and is also STALE. On
     * success it sets FRESH and notifies AudioService before returning.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        Playlist result = null;
        // Kept in the field rather than a local so onStartCommand and onDestroy can mark the store
        // cancelled while the read is in progress.
        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader != null) {
            try {
                long currentTime = java.lang.System.currentTimeMillis();
                playlistLoader.read(this, playlistFilename);
                // A cancelled or failed read leaves the status at LOADING, as set by
                // onHandleIntent, and returns null; onHandleIntent then reports a cancellation or
                // NOT_LOADED.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    if (maxAgeMillis > 0) {
                        long playlistAge = currentTime - playlistLoader.timestamp;
                        if (playlistAge < 0 || playlistAge > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    result = playlistLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Every action and broadcast name declared in this class starts with this string.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + "Audio573477.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
    }

    /**
     * Replaces the playlist that the next expand or save request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
	    currentPlaylist = playlist;
    }

    /**
     * Reads the last status written by setStatus from the preferences file and defaults to UNKNOWN
     * when none was ever stored. The stored string is turned back into a PlaylistStatus through
     * valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN; // default

        final SharedPreferences settings =
                contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREFERENCES_STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(PREFERENCES_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too, so this is true for either phase before a playlist is
     * ready.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
	    return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Store the given Playlist object under the given filename.
     *
     * @param playlist an already loaded Playlist object to store persistently
     * @param filename the filename to save the playlist to
     */

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once without touching storage; the
        // error broadcast carries the filename only when it is not null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing playlistLoader here means onDestroy sees the save store, and it leaves that
        // store alone while the status is SAVING.
        playlistLoader = new Playlist.PlaylistStore(playlist);
        if (playlistLoader == null) return;

        try {
            // SAVED is set and broadcast only after write returns without an IOException.
            playlistLoader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent response = new Intent();
            response.setAction(BROADCAST_PLAYLIST_SAVED);
            response.addCategory(Intent.CATEGORY_DEFAULT);
            response.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(response);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field first, then stores the name with a synchronous commit, so a getStatus call
     * from another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences settings =
                getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString(PREFERENCES_STATUS, newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers must set the failure status before calling.
     * Filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent response = new Intent();
        response.setAction(BROADCAST_PLAYLIST_ERROR);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            response.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(response);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any onHandleIntent call, since every result is reported through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the store is left running so a write is not cut short; a load store that
        // is pending or running is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) { // Load the playlist
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A load intent without this extra gets the one-day limit; createLoadIntent always
                // supplies 0.
                final long maxAge = intent.getLongExtra(EXTRA_LAST_UPDATED,
                        86400000L); // 1 day in millis

                // A missing or empty filename fails with ERROR_LOADING before any store is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);

                // Checked after loading because a cancel can arrive during the read. Any one of
                // the three flags outweighs a loaded playlist, which is then dropped without
                // becoming currentPlaylist.
                if (cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    final Playlist finalPlaylist = playlist;
                    if (playlist != null) {
                        final Intent response = new Intent();
                        response.setAction(BROADCAST_PLAYLIST_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published as currentPlaylist before the broadcast, so receivers that
                        // call getCurrentPlaylist see the new playlist.
                        currentPlaylist = finalPlaylist;
                        response.putExtra(EXTRA_FILENAME, filename);
                        response.putExtra(EXTRA_PLAYLIST_ID, finalPlaylist.id);
                        broadcastManager.sendBroadcast(response);
                    }
                } else {
                    // A null result without cancellation means STALE, NOT_FOUND, ERROR_LOADING or
                    // a failed read left at LOADING; the status name tells receivers which.
                    final Intent response = new Intent();
                    response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    response.putExtra(EXTRA_STATUS, status.name());
                    response.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(response);
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // expand the playlist created in the load step
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expansion builds a new playlist from resource string arrays and takes its id,
                // name, modes and folder from the playlist the load step left in currentPlaylist;
                // with no such playlist it fails with ERROR_EXPANDING.
                Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist != null) {
                    final String playlistId = loadedPlaylist.id;

                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set to true and a filename other than the empty
                    // string; a null filename passes this test and is rejected later in
                    // savePlaylist.
                    boolean saveAfterExpanding =
                            (! "".equals(filename))
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Kept in the field so a concurrent cancel can reach the builder.
                            playlistExpander =
                                    new Playlist.PlaylistBuilder(loadedPlaylist.id,
                                            loadedPlaylist.name);
                            if (playlistExpander != null) {
                                final String[] filesArray =
                                        res.getStringArray(filesResId);
                                final String[] titlesArray =
                                        res.getStringArray(titlesResId);
                                final String[] descriptionsArray =
                                        res.getStringArray(descriptionsResId);
                                final String[] trackTypesArray =
                                        res.getStringArray(trackTypesResId);

                                // Carried over from the loaded playlist so the expanded one keeps
                                // its modes and folder.
                                playlistExpander.expandMode = loadedPlaylist.expandMode;
                                playlistExpander.shuffleMode = loadedPlaylist.shuffleMode;
                                playlistExpander.repeatMode = loadedPlaylist.repeatMode;
                                playlistExpander.folder = loadedPlaylist.folder;
                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types. The playlist stays null if
                                // getResources returned null.
                                playlist = playlistExpander
                                    .addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                    .build();
                            }
                        }
                    }

                    // A cancel during the build discards its result; this check runs before the
                    // success branch, so a cancelled build is never published.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the loaded playlist, not the expanded one, and the
                        // call comes before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        if (playlist != null) {
                            final Intent response = new Intent();
                            response.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(response);
                        }
                        // Saving runs on the same worker thread after the EXPANDED broadcast, so
                        // that broadcast may be followed by a SAVED or an error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever currentPlaylist holds at this point; savePlaylist reports
                // ERROR_SAVING if it is null.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here so it takes effect at once instead of waiting behind queued work; the
            // intent still goes to super and later reaches onHandleIntent, where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Asks the service to stop; onDestroy then cancels anything that is still pending
                // or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
