/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. Callers start it with an action intent, and
 * createLoadIntent builds the load one. onHandleIntent hands loads to loadPlaylist and saves to
 * savePlaylist, and it builds expanded playlists itself from string-array resources. Progress is
 * kept in the volatile status field and written to private shared preferences by storeStatus, so
 * static helpers such as isLoading can read it from any context. The static currentPlaylist is
 * shared state: a successful load or expand replaces it, and a save writes it out. A cancel intent
 * is caught in onStartCommand, on the calling thread, and flags the active store or builder while
 * a queued job is still running.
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

public class Audio573479_PlaylistManager extends IntentService {

  /**
   * Last status set by storeStatus. It starts as UNKNOWN and is sent as the status extra of error
   * and not-loaded broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private LocalBroadcastManager               broadcastManager;
  /**
   * Store of the most recent load or save. It is volatile because onStartCommand and onDestroy
   * read it from the main thread to cancel it.
   */
  private volatile Playlist.PlaylistStore    store;

  /**
   * Builder of the most recent expand, which onStartCommand and onDestroy also cancel from the
   * main thread.
   */
  private volatile Playlist.PlaylistBuilder builder;

  /**
   * Set when a cancel intent arrives and never cleared in this class, so any later load or expand
   * on this instance ends as cancelled.
   */
  private volatile boolean cancelled;



  public Audio573479_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super(SERVICE_NAME);
  }

  private static final String SERVICE_NAME = "Audio573479"+"_PlaylistManager";

  @Override
  protected void onHandleIntent(Intent intent) {

    // A null intent or null action is ignored without changing the status.
    if (intent == null) {

      return;

    }

    String action = intent.getAction();

    if (action == null) {

      return;

    }

    if (ACTION_LOAD.equals(action)) {

      storeStatus(PlaylistStatus.LOADING);

      String filename = intent.getStringExtra(EXTRA_FILENAME);

      // Defaults to one day when the caller gives no maximum age.
      long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS,
          86400000L);

      // An absent or empty filename fails before any read, and the error carries no filename or
      // playlist id.
      if (filename == null || "".equals(filename)) {

        storeStatus(PlaylistStatus.ERROR_LOADING);

        broadcastError(filename, null);

        return;

      }

      // loadPlaylist sets its own final status and returns a playlist only after setting FRESH.
      Playlist playlist = loadPlaylist(filename, maxAgeMillis);

      // Cancellation is checked before the null result, so a cancelled read gives
      // CANCELLED_LOADING as an error instead of a not-loaded broadcast. The check covers the
      // service flag, the store, and a builder left over from an earlier expand.
      if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {

        storeStatus(PlaylistStatus.CANCELLED_LOADING);

        broadcastError(filename, null);

        return;

      } else if (playlist == null) {

        // A null result with no cancellation is reported as not loaded, carrying whatever status
        // loadPlaylist left, such as STALE or NOT_FOUND, so receivers can tell why.
        Intent notLoaded = new Intent();

        notLoaded.setAction(PLAYLIST_NOT_LOADED);

        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);

        notLoaded.putExtra(EXTRA_STATUS, status.name());

        notLoaded.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(notLoaded);

        return;

      }

      if (playlist != null) {

        Intent loaded = new Intent();

        loaded.setAction(PLAYLIST_LOADED);

        loaded.addCategory(Intent.CATEGORY_DEFAULT);

        // The playlist becomes current before the broadcast, so a receiver that calls
        // getCurrentPlaylist sees it.
        currentPlaylist = playlist;

        loaded.putExtra(EXTRA_FILENAME, filename);

        loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(loaded);

      }

    } else if (ACTION_EXPAND.equals(action)) {

      storeStatus(PlaylistStatus.EXPANDING);

      // Absent resource ids default to 0, and all four arrays are passed together to addTracks.
      boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

      String filename = intent.getStringExtra(EXTRA_FILENAME);



      // Expanding works on the current playlist; with none loaded it fails at once with
      // ERROR_EXPANDING and no id.
      Playlist original = currentPlaylist;

      Playlist expandedPlaylist = null;

      String playlistId = null;

      if (original != null) {

        playlistId = original.id;

      } else {

        storeStatus(PlaylistStatus.ERROR_EXPANDING);

        broadcastError(null, null);

        return;

      }

      // A cancel that arrived earlier stops the expand before any resources are read.
      if (cancelled) {

        storeStatus(PlaylistStatus.CANCELLED_EXPANDING);

        broadcastError(null, original.id);

        expandedPlaylist = null;

        return;

      } else if (original == null) {

        expandedPlaylist = null;

      } else {

        Resources resources = getResources();

        if (resources == null) {

          expandedPlaylist = null;

        } else {

          String[] files = null, titles = null, descriptions = null, trackTypes = null;

          // The builder is kept in the field so that onStartCommand can cancel it while addTracks
          // and build run.
          builder = new Playlist.PlaylistBuilder(original.id, original.name);

          if (builder == null) {

            expandedPlaylist = null;

          } else {

            files = resources.getStringArray(filesResId);

            titles = resources.getStringArray(titlesResId);

            descriptions = resources.getStringArray(descriptionsResId);

            trackTypes = resources.getStringArray(trackTypesResId);



            // The original's modes and folder are copied across so that only the track list differs
            // in the expanded playlist.
            builder.expandMode = original.expandMode;

            builder.shuffleMode = original.shuffleMode;

            builder.repeatMode = original.repeatMode;

            builder.folder = original.folder;



            expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();

          }

        }

      } 

      // A cancel during addTracks or build overrides any playlist the builder returned.
      if (builder != null && builder.isCancelled()) {

        storeStatus(PlaylistStatus.CANCELLED_EXPANDING);

        broadcastError(null, playlistId);

        return;

      }

      if (expandedPlaylist != null) {

        storeStatus(PlaylistStatus.EXPANDED);

        // AudioService is given the original playlist, before currentPlaylist is replaced below.
        AudioService.onPlaylistExpanded(original);

        if (expandedPlaylist != null) {

          Intent expanded = new Intent();

          expanded.setAction(PLAYLIST_EXPANDED);

          expanded.addCategory(Intent.CATEGORY_DEFAULT);

          currentPlaylist = expandedPlaylist;

          expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

          broadcastManager.sendBroadcast(expanded);

        }

        // A null filename passes this test. savePlaylist then sets ERROR_SAVING, after EXPANDED
        // has already been broadcast.
        if (saveAfterExpanding && !"".equals(filename)) {

          savePlaylist(expandedPlaylist, filename);

        }

      } else {

        storeStatus(PlaylistStatus.ERROR_EXPANDING);

        broadcastError(null, playlistId);

      }

    } else if (ACTION_SAVE.equals(action)) {

      storeStatus(PlaylistStatus.SAVING);

      String filename = intent.getStringExtra(EXTRA_FILENAME);

      // savePlaylist sets SAVING again, then SAVED or ERROR_SAVING, and it fails when no playlist
      // is current.
      savePlaylist(currentPlaylist, filename);

    } else if (ACTION_CANCEL.equals(action)) {

      // Cancelling is handled in onStartCommand.

    }

  } 

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // IntentService handles queued intents one at a time, so a cancel is acted on here instead of
    // waiting behind the job it targets. It is still passed to super and later reaches
    // onHandleIntent, where it does nothing.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

      cancelled = true;

      if(store != null){

        store.state = Playlist.PlaylistStore.LoadState.CANCELLED;

      }

      if(builder != null){

        builder.cancel();

      }

      // After stopSelf, onDestroy cancels any store or builder that is still active.
      stopSelf();

    }

    return super.onStartCommand(intent, flags, startId);

  }

  @Override
  public void onCreate() {

    super.onCreate();

    // Every result is sent through this manager, so it must exist before any intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);

  }

  @Override
  public void onDestroy() {

    // A store that is saving is left alone so the write can finish; an active load is marked
    // cancelled.
    if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {

      store.state = Playlist.PlaylistStore.LoadState.CANCELLED;

    }

    if (builder != null && (builder.isPending() || builder.isRunning())) {

      builder.cancel();

    }

    super.onDestroy();

  }

  /**
   * Writes the playlist to filename through a new PlaylistStore, then broadcasts PLAYLIST_SAVED or
   * an error that carries the filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {

    if (playlist == null || filename == null || "".equals(filename)) {

      storeStatus(PlaylistStatus.ERROR_SAVING);

      broadcastError(filename, null);

      return;

    }

    storeStatus(PlaylistStatus.SAVING);

    // The new store replaces the field, so a cancel or onDestroy acts on this save.
    store = new Playlist.PlaylistStore(playlist);

    if (store == null) {

      return;

    }

    try {

      store.write(this, filename);

      storeStatus(PlaylistStatus.SAVED);

      Intent saved = new Intent();

      saved.setAction(PLAYLIST_SAVED);

      saved.addCategory(Intent.CATEGORY_DEFAULT);

      saved.putExtra(EXTRA_FILENAME, filename);

      broadcastManager.sendBroadcast(saved);

    } catch (IOException ioe) {

      ioe.printStackTrace();

      storeStatus(PlaylistStatus.ERROR_SAVING);

      broadcastError(filename, null);

    }

  } 

  

  

  /**
   * Reads filename into a new store and turns it into a playlist if it is recent enough. A
   * maxAgeMillis of 0 or less turns the age check off, as createLoadIntent does.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {



    store = new Playlist.PlaylistStore();



    if (store == null) {

      return null;

    }

    Playlist playlist = null;

    try {

      // The time is taken before the read, so a slow read does not add to the playlist's age.
      long now = System.currentTimeMillis();



      store.read(this, filename);



      // A cancelled read returns null without changing the status, so LOADING stays until
      // onHandleIntent's cancel check replaces it.
      if (store.isCancelled() || store.isFailed()) {

        if (store.isFailed()) {

          storeStatus(PlaylistStatus.ERROR_LOADING);

        }

        return null;

      }



      if (maxAgeMillis > 0) {

        // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms old, diff is 90000000,
        // which is too old. A timestamp in the future gives a negative diff and is also treated as
        // stale.
        long diff = now - store.timestamp;

        if (diff < 0 || diff > maxAgeMillis) {

          storeStatus(PlaylistStatus.STALE);

          return null;

        }

      }

      playlist = store.toPlaylist(this);

      storeStatus(PlaylistStatus.FRESH);

      // AudioService learns of the playlist here, before onHandleIntent makes it current.
      AudioService.onPlaylistLoaded(playlist);



    } catch (FileNotFoundException e) {

      // FileNotFoundException is caught before its parent IOException, so a missing file gives
      // NOT_FOUND instead of ERROR_LOADING.
      storeStatus(PlaylistStatus.NOT_FOUND);

    } catch (IOException ioex) {

      ioex.printStackTrace();

      storeStatus(PlaylistStatus.ERROR_LOADING);

    }

    return playlist;

  }

  /**
   * Sets the status field and stores the enum name, so readStatus can see it from other
   * components.
   */
  private void storeStatus(PlaylistStatus newStatus) {

    status = newStatus;

    SharedPreferences prefs =

        getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_KEY, Context.MODE_PRIVATE);



    if (prefs == null) {

      return;

    }



    SharedPreferences.Editor editor = prefs.edit();



    if (editor == null) {

      return;

    }



    editor.putString(KEY_STATUS, newStatus.name());

    // commit writes synchronously, so the stored status is up to date before the broadcast that
    // follows.
    editor.commit();

  }



  /**
   * Sends ERROR with the current status and adds the filename and playlist id only when they are
   * non-null, so receivers must treat both as optional.
   */
  private void broadcastError(String filename, String playlistId) {

    Intent error = new Intent();

    error.setAction(ERROR);

    error.addCategory(Intent.CATEGORY_DEFAULT);

    error.putExtra(EXTRA_STATUS, status.name());

    if (filename != null) {

      error.putExtra(EXTRA_FILENAME, filename);

    }

    if (playlistId != null) {

      error.putExtra(EXTRA_PLAYLIST_ID, playlistId);

    }

    broadcastManager.sendBroadcast(error);

  }



  /**
   * Actions and broadcasts share the event prefix; extras use a separate prefix.
   */
  private static final String ACTION_LOAD = getEventPrefix() + "action.LOAD";

  private static final String ACTION_SAVE = getEventPrefix() + "action.SAVE";

  private static final String ACTION_EXPAND = getEventPrefix() + "action.EXPAND";

  private static final String ACTION_CANCEL = getEventPrefix() + "action.CANCEL";



  private static final String PLAYLIST_MANAGER_SHARED_PREFS_KEY =

      "com.soltevo.jalil_palermo.Audio573479.PlaylistManager";

  private static final String KEY_STATUS = "STATUS";



  private static final String EXTRA_PREFIX = "com.soltevo.jalil_palermo.PlaylistManager.extra.";

  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

  private static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS =

      EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  /**
   * Static, so it outlives each service instance, which stops itself after a cancel.
   */
  private static Playlist currentPlaylist;



  public static String getEventPrefix() {



    return "com.soltevo.jalil_palermo.Audio573479.PlaylistManager.";

  }

  private static final String ERROR = getEventPrefix() + "broadcast.ERROR";

  private static final String PLAYLIST_NOT_LOADED =

      getEventPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

  private static final String PLAYLIST_LOADED = getEventPrefix() + "broadcast.PLAYLIST_LOADED";

  private static final String PLAYLIST_SAVED = getEventPrefix() + "broadcast.PLAYLIST_SAVED";

  private static final String PLAYLIST_EXPANDED = getEventPrefix() + "broadcast.PLAYLIST_EXPANDED";



  static Playlist getCurrentPlaylist() {

    return currentPlaylist;

  }



  static void setCurrentPlaylist(Playlist playlist) {

    Audio573479_PlaylistManager.currentPlaylist = playlist;

  }



  /**
   * Counts EXPANDING as loading too. It reads the stored status, so it works without a running
   * service.
   */
  static boolean isLoading(ContextWrapper wrapper) {

    PlaylistStatus status = readStatus(wrapper);

    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

  }



  static boolean isExpanding(ContextWrapper wrapper) {

    PlaylistStatus status = readStatus(wrapper);

    return status == PlaylistStatus.EXPANDING;

  }



  static boolean isSavingOrExpanding(ContextWrapper wrapper) {

    PlaylistStatus status = readStatus(wrapper);

    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

  }



  /**
   * Returns UNKNOWN when nothing is stored. A stored name that matches no constant makes valueOf
   * throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper) {

    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs =

        wrapper.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_KEY, Context.MODE_PRIVATE);

    if (prefs != null && prefs.contains(KEY_STATUS)) {

      String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());

      result = PlaylistStatus.valueOf(statusName);

    }

    return result;

  }



  /**
   * Builds an explicit load intent whose age of 0 turns off the staleness check, unlike the
   * one-day default used when the extra is absent.
   */
  static Intent createLoadIntent(Context context, String filename) {

    Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio573479_PlaylistManager.class);

    loadIntent.putExtra(Audio573479_PlaylistManager.EXTRA_FILENAME, filename);

    loadIntent.putExtra(Audio573479_PlaylistManager.EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L);

    return loadIntent;

  }



}
