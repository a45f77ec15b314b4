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
 * Loads, expands and saves playlists on the service's worker thread and
 * reports the results through local broadcasts.
 */
public class Audio573484_PlaylistManager extends IntentService {
    
    /*
     * Current playlist object as loaded into memory.
     */
    private static Playlist currentPlaylist;
    
    /*
     * Object used to load and save playlist to/from internal storage. 
     */
    private volatile Playlist.PlaylistStore store;
    
    /*
     * Object used to build an expanded Playlist from string array resources.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    
    /*
     * Set once a cancel request has been received.
     */
    private volatile boolean cancelled;
    
    /*
     * Enum type to indicate the status of a load, expansion, or save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /*
     * Sends the result broadcasts of this service.
     */
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Action and broadcast names start with this prefix; the extra keys and the preferences name
     * do not.
     */
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.soltevo.jalil_palermo.Audio573484.PlaylistManager.";
    
    public static String getPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }
    
    /**
     * Intent action asking this service to load a playlist from the file
     * named in the filename extra.
     */
    private static final String ACTION_LOAD = "com.soltevo.jalil_palermo.Audio573484.PlaylistManager.action.LOAD";
    
    /**
     * Intent action asking this service to save the current playlist
     * to the file named in the filename extra.
     */
    private static final String ACTION_SAVE = "com.soltevo.jalil_palermo.Audio573484.PlaylistManager.action.SAVE";
    
    /**
     * Intent action asking this service to cancel a running load,
     * expansion or save.
     */
    private static final String ACTION_CANCEL = "com.soltevo.jalil_palermo.Audio573484.PlaylistManager.action.CANCEL";
    
    /**
     * Intent action asking this service to expand the current playlist.
     */
    private static final String ACTION_EXPAND = "com.soltevo.jalil_palermo.Audio573484.PlaylistManager.action.EXPAND";
    
    /**
     * Intent extra key for the name of the file a playlist is loaded
     * from or saved to.
     */
    private static final String EXTRA_FILENAME = "com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME";
    
    /**
     * Intent extra key for the maximum age in milliseconds of a stored
     * playlist.  If positive and the stored playlist is older (or its age
     * is negative), the playlist is not loaded and the status is set to stale.
     */
    private static final String EXTRA_MAX_AGE = "com.soltevo.jalil_palermo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Intent extra key for the resource id of the string array of files used for expanding.
     */
    private static final String EXTRA_FILES = "com.soltevo.jalil_palermo.PlaylistManager.extra.FILES_RES_ID";
    
    /**
     * Intent extra key for the resource id of the string array of track titles.
     */
    private static final String EXTRA_TITLES = "com.soltevo.jalil_palermo.PlaylistManager.extra.TITLES_RES_ID";
    
    /**
     * Intent extra key for the resource id of the string array of track descriptions.
     */
    private static final String EXTRA_DESCRIPTIONS = "com.soltevo.jalil_palermo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /**
     * Intent extra key for the resource id of the string array of track types.
     */
    private static final String EXTRA_TRACK_TYPES = "com.soltevo.jalil_palermo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Key to boolean for Intent extra specifying whether or not the expanded
     * playlist is to be saved to a file.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltevo.jalil_palermo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Broadcast when the expansion of the current playlist is complete.
     */
    private static final String ACTION_PLAYLIST_EXPANDED = "com.soltevo.jalil_palermo.Audio573484.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Broadcast when the save of the current playlist is complete.
     */
    private static final String ACTION_PLAYLIST_SAVED = "com.soltevo.jalil_palermo.Audio573484.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    /**
     * Broadcast when a playlist has been loaded from file.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.soltevo.jalil_palermo.Audio573484.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    /**
     * Broadcast when a playlist could not be loaded from file.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.soltevo.jalil_palermo.Audio573484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Broadcast if an operation fails or is cancelled.
     */
    private static final String ACTION_ERROR = "com.soltevo.jalil_palermo.Audio573484.PlaylistManager.broadcast.ERROR";
    
    /**
     * Intent extra key for the name of the current status.
     */
    private static final String EXTRA_STATUS = "com.soltevo.jalil_palermo.PlaylistManager.extra.STATUS";
    
    /**
     * Intent extra key for the id of the playlist.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.soltevo.jalil_palermo.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Name of the shared preferences file holding the status.
     */
    private static final String PREFS_NAME = "com.soltevo.jalil_palermo.Audio573484.PlaylistManager";
    
    /**
     * Playlist manager status key for shared preferences.
     */
    private static final String STATUS = "STATUS";
    
    
    /**
     * An IntentService must always have a constructor that calls the super constructor.
     * The string supplied to the super constructor is used to give a name to the
     * IntentService's worker thread.
     */
    public Audio573484_PlaylistManager() {
        
        super("Audio573484_PlaylistManager");
    }

    /**
     * When the service is first created, initialize the local broadcast manager.
     */
    @Override
    public void onCreate() {
        
        super.onCreate();
        // Every result broadcast goes through this manager, so it must be set here, before any
        // request reaches onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Stops a load or save still in progress unless a save is under way,
     * and stops any running expansion.
     */
    @Override
    public void onDestroy() {
        
        // While status is SAVING the store is left alone, so a save under way is not marked
        // cancelled. Otherwise a load or save still in progress is flagged CANCELLED through the
        // store's state.
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
        // Both a running builder and one that has not started yet are cancelled.
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        
        super.onDestroy();
    }

    /**
     * Handles a cancel request at once, outside the worker queue: marks the
     * service as cancelled, stops any running load, save or expansion and
     * stops the service.
     * 
     * @param intent the intent as sent out by the originating class
     * @param flags additional data about this start request
     * @param startId unique integer representing a specific request to 
     *  start
     *  
     *  @return the flag constant controlling restart behavior for this Service 
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // Checked here on the main thread because onHandleIntent only gets an intent after the
        // earlier ones finish, and a cancel must reach the job that is running now.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            
            // Never reset, so every later load or expansion handled by this service instance ends
            // as cancelled.
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            // Stops the service whatever is still queued; onDestroy then cancels work that is
            // still running.
            stopSelf();
        }
        
        // The cancel intent is still passed on and queued, so onHandleIntent receives it later; no
        // branch there matches it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Creates an intent asking this service to load the playlist stored in
     * the given file, without any check of its age.
     * 
     * @param context Context
     * @param filename String
     * @return the load intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio573484_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns the age check off. Leaving this extra out would instead give the one-day default
        // read in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }
    
    /**
     * Handles load, expand and save requests on the worker thread.
     * 
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        
        String action;
        String filename;
        long maxAgeMillisecs;
        
        Playlist target;
        Playlist newPlaylist;
        Resources resources;
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;
        int fileListResId;
        int titleListResId;
        int descriptionListResId;
        int trackTypeListResId;
        boolean successfulExpansionFlag; 
        boolean saveAfterExpanding;
        
        if (intent == null) {
            return;
        }
        
        // The action is read once here and reused by the following branches.
        if (ACTION_LOAD.equals(action = intent.getAction())) {
            
            setStatus(PlaylistStatus.LOADING);
            
            // Gets data from the incoming Intent
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // 86400000 = 24 h × 3600000 ms. Used only when the extra is absent; a value of 0 or
            // less disables the age check.
            maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L); // 1 day
            // Null and empty names are both rejected before any store is created.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
            // A cancel can arrive while the load runs, so this is checked after it returns. A
            // store error is also reported as CANCELLED_LOADING, and so is a builder left
            // cancelled by an earlier expansion.
            if (cancelled || (store != null && store.isFailed()) || 
                (playlistBuilder != null && playlistBuilder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (newPlaylist == null) {
                // Loading failed or the stored playlist is stale.
                Intent reply = new Intent();
                reply.setAction(ACTION_PLAYLIST_NOT_LOADED);
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so
                // receivers can tell the causes apart.
                reply.putExtra(EXTRA_STATUS, status.name());
                reply.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(reply);
                return;
            } else {
                
                // Replaces the shared static playlist, which later expand and save requests read.
                currentPlaylist = newPlaylist;
                Intent reply = new Intent();
                reply.setAction(ACTION_PLAYLIST_LOADED);
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                reply.putExtra(EXTRA_FILENAME, filename);
                reply.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                localBroadcastManager.sendBroadcast(reply);
            }
        
        } else if (ACTION_EXPAND.equals(action)) {
            
            setStatus(PlaylistStatus.EXPANDING);
            // Read once, so the rest of this branch works on one playlist even if
            // setCurrentPlaylist runs meanwhile.
            target = currentPlaylist;
            if (target == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // All four extras must hold string-array ids. A missing extra gives 0, which is no
            // valid resource id, and getStringArray throws for it.
            fileListResId = intent.getIntExtra(EXTRA_FILES, 0);
            titleListResId = intent.getIntExtra(EXTRA_TITLES, 0);
            descriptionListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS, 0);
            trackTypeListResId = intent.getIntExtra(EXTRA_TRACK_TYPES, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves only when the flag is set and the name is not empty. A null name still passes
            // this test; savePlaylist then reports ERROR_SAVING.
            saveAfterExpanding = "".equals(filename) == false && intent.
                getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            
            newPlaylist = null;
            
            // A cancel before expansion starts builds nothing, and newPlaylist stays null.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, target.id);
                return;
            } else if ((resources = getResources()) != null &&  
                (playlistBuilder = new Playlist.PlaylistBuilder(target.id, target.name)) != null) {
                
                // Read the string arrays the expanded playlist is built from.
                files = resources.getStringArray(fileListResId);
                titles = resources.getStringArray(titleListResId);
                descriptions = resources.getStringArray(descriptionListResId);
                trackTypes = resources.getStringArray(trackTypeListResId);
                // The modes and folder are copied so the expanded playlist keeps those of the one it
                // replaces.
                playlistBuilder.expandMode = target.expandMode;
                playlistBuilder.shuffleMode = target.shuffleMode;
                playlistBuilder.repeatMode = target.repeatMode;
                playlistBuilder.folder = target.folder;
                // The builder is already in the field while addTracks runs, so onStartCommand and
                // onDestroy can cancel it midway.
                newPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
            } 
              
            // Checked after addTracks returns, since a cancel from the main thread can land while it
            // runs.
            if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, target.id);
                return;
            }
            
            successfulExpansionFlag = newPlaylist != null;
            
            if (successfulExpansionFlag) {
                // Expansion completed -- update status to expanded.
                setStatus(PlaylistStatus.EXPANDED);
                // Receives the playlist as it was before expansion, not the new one.
                AudioService.onPlaylistExpanded(target);
                
                if (newPlaylist != null) {
                    Intent reply = new Intent();
                    reply.setAction(ACTION_PLAYLIST_EXPANDED);
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced only on success, so a failed or cancelled expansion keeps the old
                    // playlist current.
                    currentPlaylist = newPlaylist;
                    reply.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    localBroadcastManager.sendBroadcast(reply);
                }
                // Store the expanded playlist in the named file.
                if (saveAfterExpanding) {
                    // Runs after the expanded broadcast, so receivers hear of the expansion before
                    // the save ends.
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, target.id);
            }
            return;
            
        } else if (ACTION_SAVE.equals(action)) {
                
            setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            
            // currentPlaylist may be null; savePlaylist then sets ERROR_SAVING and broadcasts an
            // error.
            savePlaylist(currentPlaylist, filename);
        }
    }
    
    /**
     * Set playlist system status.  Status is saved in shared preferences in addition to
     * a referenced enum object.
     * 
     * @param updatedStatus
     */
    private void setStatus(PlaylistStatus updatedStatus) {
        
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        
        // Broadcasts read this field, while the preference copy lets readStatus and the static
        // checks see the status from other components.
        status = updatedStatus;
        prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        if (prefs != null && (editor = prefs.edit()) != null) {
            editor.putString(STATUS, updatedStatus.name());
            // Write the change synchronously.
            editor.commit();
        }
    }
    
    /**
     * Loads the playlist stored in the given file.  Returns null if loading
     * failed or was stopped, or if maxAgeMillisecs is positive and the stored
     * playlist is too old.
     * 
     * @param filename file to use as source of playlist
     * @param maxAgeMillisecs max. age in milliseconds for the playlist
     * @return the loaded playlist or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        
        long age;
        Playlist newPlaylist = null;
        
        // Replaces any earlier store, so onStartCommand and onDestroy act on this load.
        store = new Playlist.PlaylistStore();
        if (store == null) {
            return null;
        }
        
        try {
             
            // Perform the load from file to in-memory object.
            long savedIntervalTimestamp = System.currentTimeMillis();
            // The time is taken before the load, so time spent loading does not add to the age.
            store.read(this, filename);
            
            // Age of the stored playlist.
            age = savedIntervalTimestamp - store.timestamp;
            
            if (store.isFailed() || store.isCancelled()) {
                return null;
            
            } else if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
              
                // E.g. saved at 1000 and read at 86401001 gives an age of 86400001, just over a
                // one-day limit. A negative age means a timestamp later than now and is treated as
                // stale too.
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // Build the Playlist object from the loaded data.
            newPlaylist = store.toPlaylist(this);
            // The load has been successful.
            setStatus(PlaylistStatus.FRESH);
            // Reached only for a fresh, successful load, never for a stale or failed one.
            AudioService.onPlaylistLoaded(newPlaylist);
            
        } catch (FileNotFoundException e) {         
            // This catch must stay before the IOException catch, since FileNotFoundException is a
            // subclass. Both cases return null.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return newPlaylist;
    }
    
    /**
     * Returns the status last persisted by setStatus, or UNKNOWN if none has been written. Works
     * from any context, not just this service.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        
        PlaylistStatus persistedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        if (prefs != null && prefs.contains(STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name matches no constant.
            persistedStatus = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return persistedStatus;
    }
    
    /**
     * Sets the current Playlist used for this object.
     * 
     * @param updatedPlaylist Playlist to set as current
     */
    static void setCurrentPlaylist(Playlist updatedPlaylist) {
        
        // The field is static, so the value outlives the service and is what the next expand or
        // save uses.
        currentPlaylist = updatedPlaylist;
    }
    static Playlist getCurrentPlaylist() {
        
        return currentPlaylist;
    }
    
    /**
     * Returns true if the status stored in preferences shows an expansion
     * in progress.
     *
     * @return
     */
    static boolean isExpanding(ContextWrapper context) {
        
        PlaylistStatus persistedStatus = readStatus(context);
        return persistedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the status stored in preferences shows a load or an
     * expansion in progress.
     *
     * @return
     */
    static boolean isLoading(ContextWrapper context) {
        
        PlaylistStatus persistedStatus = readStatus(context);
        return persistedStatus == PlaylistStatus.LOADING || persistedStatus == PlaylistStatus.EXPANDING; 
    }
    
    /**
     * True while the persisted status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        
        PlaylistStatus persistedStatus = readStatus(context);
        return persistedStatus == PlaylistStatus.SAVING || persistedStatus == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Saves the playlist to the named file. 
     * 
     * @param target
     * @param filename
     */
    private void savePlaylist(Playlist target, String filename) {
        
        // A null target and a null or empty name both report ERROR_SAVING; the name in the
        // broadcast may then be null.
        if (target == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        
        // Save the playlist to file.
        store = new Playlist.PlaylistStore(target);
        if (store == null) {
            return;
        }
        
        try {
            // Only success broadcasts SAVED and returns; any IOException falls through to the
            // ERROR_SAVING lines below.
            store.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent reply = new Intent();
            reply.setAction(ACTION_PLAYLIST_SAVED);
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            reply.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(reply);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Broadcasts ERROR with the current status name. Filename and playlist id are added only when
     * non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String resultPlaylistId) {
        
        Intent reply = new Intent();
        reply.setAction(ACTION_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            reply.putExtra(EXTRA_FILENAME, filename);
        }
        if (resultPlaylistId != null) {
            reply.putExtra(EXTRA_PLAYLIST_ID, resultPlaylistId);    
        }
        localBroadcastManager.sendBroadcast(reply);
    }
}
