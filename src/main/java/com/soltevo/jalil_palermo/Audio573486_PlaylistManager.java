/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. The working playlist is kept in a static field, so it
 * outlives each service instance: a successful LOAD or EXPAND replaces it, SAVE writes it to a
 * file, and other code can read or set it through static accessors. Every step records its status
 * in private SharedPreferences, so the static queries can report progress from any ContextWrapper
 * even when no instance is running. CANCEL is caught in onStartCommand on the main thread, before
 * it is queued; it raises a flag and cancels the active store or builder, which the worker sees
 * through volatile fields. EXPAND needs a current playlist, so a LOAD or a call to
 * setCurrentPlaylist must come first.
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

public class Audio573486_PlaylistManager extends IntentService
{
    /**
     * Preferences file that holds the last status name under STATUS_KEY; getStatus reads it back
     * without needing a service instance.
     */
    private static final String PREFS_NAME = "com.soltevo.jalil_palermo.Audio573486.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    
    public static final String ACTION_PREFIX = "com.soltevo.jalil_palermo.Audio573486.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_PREFIX = "com.soltevo.jalil_palermo.PlaylistManager.";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    public static final String BR_PREFIX = "com.soltevo.jalil_palermo.Audio573486.PlaylistManager.broadcast.";
    public static final String BR_ERROR = BR_PREFIX + "ERROR";
    public static final String BR_PLAYLIST_EXPANDED = BR_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BR_PLAYLIST_LOADED = BR_PREFIX + "PLAYLIST_LOADED";
    public static final String BR_PLAYLIST_NOT_LOADED = BR_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BR_PLAYLIST_SAVED = BR_PREFIX + "PLAYLIST_SAVED";
    
    /**
     * Static and unsynchronized: it is set by a successful LOAD or EXPAND and by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The store and builder of the job in progress are volatile because onStartCommand and
     * onDestroy change them on the main thread while onHandleIntent runs on the worker.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast read it
     * to tell receivers which step failed.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and never cleared, so every later LOAD or EXPAND handled by the same instance
     * reports as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    
    public Audio573486_PlaylistManager()
    {
        super("Audio573486_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio573486_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist accept the file whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns a playlist only when the read was neither cancelled nor failed and the file is young
     * enough; otherwise it returns null, and the caller picks the broadcast from the status set
     * here and from the store's flags.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The clock is read before the file, so the age is measured from when the load
                // started.
                long loadTime = System.currentTimeMillis(); 
                loader.read(this, filename);
                if (!loader.isCancelled())
                {
                    if (!loader.isFailed())
                    {
                        // Example: with loadTime 10,000 and timestamp 4,000 the age is 6,000 ms,
                        // so it is accepted under a limit of 86,400,000 and marked STALE under a
                        // limit of 5,000.
                        long playlistAge = (((loadTime - loader.timestamp)));
                        // A limit of 0 or less turns the check off; otherwise a negative age, from
                        // a timestamp later than loadTime, also counts as stale.
                        if (maxAgeMilliSecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMilliSecs))
                        {
                            loadedPlaylist = loader.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService hears of the new playlist here, before onHandleIntent
                            // publishes it in currentPlaylist and broadcasts it.
                            AudioService.onPlaylistLoaded(loadedPlaylist);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus (PlaylistStatus.NOT_FOUND);
                loadedPlaylist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus (PlaylistStatus.ERROR_LOADING);
                loadedPlaylist = null;
            }
        }
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status and gives UNKNOWN when none has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences myPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (myPrefs != null && myPrefs.contains(STATUS_KEY))
        {
            playlistStatus = PlaylistStatus.valueOf(myPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with a
     * BR_ERROR broadcast, and so does an IOException from the write; only a successful write
     * returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // Setting SAVING before the write keeps onDestroy from cancelling the store partway
            // through it.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null)
            {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BR_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Audio573486_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    /**
     * The field is updated before the preferences, so broadcastError sees the new value; commit()
     * writes synchronously, so a getStatus call made right after this returns the new status.
     */
    private void setStatus(PlaylistStatus newStatus) 
    {
        this.status = newStatus;
        SharedPreferences myPrefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (myPrefs != null)
        {
            SharedPreferences.Editor prefsEditor = myPrefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(STATUS_KEY, newStatus.name());
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * The broadcast always carries the current status name; the filename and playlist id are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BR_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here, and as saving in isSaving, so both queries report
     * busy during an expansion.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus currPlaylistStatus = getStatus(context);
        return (currPlaylistStatus == PlaylistStatus.LOADING || 
                currPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus currPlaylistStatus = getStatus(context);
        return (currPlaylistStatus == PlaylistStatus.SAVING || 
                currPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() 
    {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the manager is ready before the first
        // broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() 
    {
        // A store that is still writing is left to finish, so a save is not cut short; a store
        // that is loading, and any builder, are cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && 
            (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService delivers intents here one by one, in the order they arrive, on its worker
        // thread.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                Playlist loadedPlaylist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms (24 hours) applies only when the extra is missing;
                // createLoadIntent always puts 0.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename != null && !"".equals(filename))
                {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                }
                else
                {
                    // A missing or empty filename ends the load at once with ERROR_LOADING and
                    // BR_ERROR, without any NOT_LOADED broadcast.
                    setStatus (PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // All three sources are checked because CANCEL can arrive during the read; a
                // builder cancelled by an earlier EXPAND in this instance also makes the load
                // report CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                    (this.expander != null && this.expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (loadedPlaylist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BR_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced only on this success path.
                    Audio573486_PlaylistManager.currentPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra(Audio573486_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(Audio573486_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else
                { 
                    // The status sent here tells receivers why nothing was loaded, for example
                    // NOT_FOUND, STALE or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BR_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // The builder starts from the current playlist's id, name, modes and folder, and
                // adds the tracks listed in the string-array resources named by the intent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    final String playlistId = playlist.id;
                    // Each id must name a string-array resource, because getStringArray is called
                    // on all four of them and defaults to 0 when an extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; if saving is requested, savePlaylist then
                    // rejects the filename and reports ERROR_SAVING.
                    if (!"".equals(filename))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
        
                    // A cancel that arrived earlier skips building the playlist altogether.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = this.getResources();
                        if (resources != null)
                        {
                            // The builder is stored in the field so that CANCEL or onDestroy can
                            // cancel it while it builds.
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (this.expander != null)
                            {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String types[] = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder expanderBuilder = this.expander;
                                // Copying the modes and folder lets the expanded playlist keep the
                                // playback settings of the playlist it replaces.
                                expanderBuilder.expandMode = playlist.expandMode;
                                expanderBuilder.shuffleMode = playlist.shuffleMode;
                                expanderBuilder.repeatMode = playlist.repeatMode;
                                expanderBuilder.folder = playlist.folder;
                                expandedPlaylist = expanderBuilder.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
            
                    // This is checked after build() because cancel() may have been called while
                    // the tracks were being added.
                    if (this.expander != null && this.expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist as it was before expansion, and only
                        // then is currentPlaylist switched to the expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BR_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio573486_PlaylistManager.currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(Audio573486_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // The save follows the EXPANDED broadcast, so receivers hear of the
                        // expansion before the SAVED or error broadcast.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or filename leads to ERROR_SAVING and a BR_ERROR
                // broadcast inside savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect even while the
     * worker is busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    // The store's state is set directly and the builder is cancelled through
                    // cancel(); the worker reads both when it checks for cancellation.
                    loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
