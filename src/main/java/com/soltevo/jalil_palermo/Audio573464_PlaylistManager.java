/*
 * Runs playlist jobs one at a time on an IntentService worker thread: LOAD reads a stored playlist
 * and checks its age, EXPAND rebuilds the current playlist from four string-array resources and
 * can then save it, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, which the static status helpers
 * read back through readStatus. Outcomes are announced as LocalBroadcastManager intents, and a
 * successful load or expand replaces the static currentPlaylist. CANCEL is acted on in
 * onStartCommand on the main thread, which flags the worker's storage and builder so the running
 * job's checks see it.
 */
package com.soltevo.jalil_palermo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio573464_PlaylistManager extends IntentService {
  /**
   * Created in onCreate; every broadcast goes through it, so results reach only receivers in the
   * app's own process.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  
  /**
   * These volatile fields are written by onStartCommand and onDestroy on the main thread and read
   * by onHandleIntent on the worker thread.
   */
  private volatile boolean cancelled;
  
  private volatile Playlist.PlaylistBuilder builder;
  
  private volatile Playlist.PlaylistStore storage;
  
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  /**
   * Shared by all instances; it is replaced by setCurrentPlaylist or after a successful load or
   * expand, and EXPAND and SAVE read it as their input.
   */
  private static Playlist currentPlaylist;
  
  public Audio573464_PlaylistManager() {
    super("Audio573464_PlaylistManager");
  }
  
  /**
   * Builds a LOAD request with a maximum age of 0, which makes loadPlaylist accept a stored
   * playlist of any age.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent("com.soltevo.jalil_palermo.Audio573464.PlaylistManager.action.LOAD", null, context, Audio573464_PlaylistManager.class);
    intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * Returns null whenever no usable playlist results; the status set on the way (STALE, NOT_FOUND
   * or ERROR_LOADING) gives the reason, but a cancelled or failed read returns before any status
   * is set. The new store is kept in the field, where onStartCommand and onDestroy can mark it
   * cancelled.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    Playlist playlist = null;
    this.storage = new Playlist.PlaylistStore();
    if (this.storage == null)
      return null; 
    try {
      long now = System.currentTimeMillis();
      this.storage.read(this, fileName);
      if (this.storage.isCancelled() || this.storage.isFailed())
        return null; 
      long age = now - this.storage.timestamp;
      // A non-positive maximum age accepts a playlist of any age
      if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
        setStatus(PlaylistStatus.STALE);
        return null;
      } 
      playlist = this.storage.toPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService is told about the playlist here, before onHandleIntent checks for
      // cancellation or sends any broadcast.
      AudioService.onPlaylistLoaded(playlist);
    } catch (FileNotFoundException fileNotFoundException) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException iOException) {
      iOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    } 
    return playlist;
  }
  
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.soltevo.jalil_palermo.Audio573464.PlaylistManager", Context.MODE_PRIVATE);
    // valueOf throws IllegalArgumentException if the stored string names no constant; a missing
    // key yields UNKNOWN.
    if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
    return playlistStatus;
  }
  
  public static String getActionPrefix() {
    return "com.soltevo.jalil_palermo.Audio573464.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String fileName) {
    // A missing playlist or an empty or null name is reported as ERROR_SAVING with an ERROR
    // broadcast, and nothing is written.
    if (playlist == null || fileName == null || "".equals(fileName)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    } 
    setStatus(PlaylistStatus.SAVING);
    this.storage = new Playlist.PlaylistStore(playlist);
    if (this.storage == null)
      return; 
    try {
      // Success sends PLAYLIST_SAVED with the file name; an IOException instead sends ERROR with
      // status ERROR_SAVING.
      this.storage.write(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction("com.soltevo.jalil_palermo.Audio573464.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(intent);
    } catch (IOException iOException) {
      iOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    } 
  }
  
  private void setStatus(PlaylistStatus playlistStatus) {
    this.status = playlistStatus;
    // commit writes synchronously, so the status is stored before any broadcast that follows it
    // and is visible to readStatus.
    SharedPreferences sharedPreferences = getSharedPreferences("com.soltevo.jalil_palermo.Audio573464.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("STATUS", playlistStatus.name());
        editor.commit();
      } 
    } 
  }
  
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.soltevo.jalil_palermo.Audio573464.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // The current status goes into the extra, so setStatus must run before this call for the
    // broadcast to carry the right reason.
    intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", fileName); 
    if (playlistId != null)
      intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.PLAYLIST_ID", playlistId); 
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }
  
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A store being read is marked cancelled unless the status is SAVING, so a store in the middle
    // of a save is left alone; a pending or running builder is cancelled either way.
    if (this.status != PlaylistStatus.SAVING)
      if (this.storage != null && (this.storage.isPending() || this.storage.isRunning()))
        this.storage.state = Playlist.PlaylistStore.LoadState.CANCELLED;  
    if (this.builder != null && (this.builder.isPending() || this.builder.isRunning()))
      this.builder.cancel(); 
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.soltevo.jalil_palermo.Audio573464.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME");
        // Without the extra, the maximum age defaults to 86400000 ms, one day.
        long maxAgeMillis = intent.getLongExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if (fileName == null || "".equals(fileName)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        } 
        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
        // Cancellation is checked before the result, so a cancelled load sends ERROR with
        // CANCELLED_LOADING even if a playlist was read.
        if (this.cancelled || (this.storage != null && this.storage.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        } 
        // A null playlist sends PLAYLIST_NOT_LOADED carrying the status set in loadPlaylist; if
        // the store read failed without setting one, that status is still LOADING.
        if (playlist == null) {
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.soltevo.jalil_palermo.Audio573464.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory("android.intent.category.DEFAULT");
          notLoadedIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(notLoadedIntent);
          return;
        } 
        if (playlist != null) {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.soltevo.jalil_palermo.Audio573464.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // currentPlaylist is replaced before the PLAYLIST_LOADED broadcast, so receivers can
          // read it through getCurrentPlaylist.
          currentPlaylist = playlist;
          loadedIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.sendBroadcast(loadedIntent);
        } 
      } else if ("com.soltevo.jalil_palermo.Audio573464.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        } 
        String playlistId = playlist.id;
        // The four resource ids default to 0 when absent; each names a string array that is passed
        // to addTracks.
        int filesResId = intent.getIntExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME");
        // Saving needs the flag and a file name other than ""; a null name passes this check, and
        // savePlaylist then reports ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        Playlist expandedPlaylist = null;
        // A CANCEL that arrived before this point stops the job before any builder is created.
        if (this.cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        } else if (playlist != null) {
          Resources resources = getResources();
          if (resources != null) {
            this.builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
            if (this.builder != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistBuilder playlistBuilder = this.builder;
              // The builder copies the source playlist's modes and folder, so the expanded playlist
              // keeps them.
              playlistBuilder.expandMode = playlist.expandMode;
              playlistBuilder.shuffleMode = playlist.shuffleMode;
              playlistBuilder.repeatMode = playlist.repeatMode;
              playlistBuilder.folder = playlist.folder;
              expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
            } 
          } 
        } 
        // A cancel during building is checked first, so it yields CANCELLED_EXPANDING rather than
        // ERROR_EXPANDING.
        if (this.builder != null && this.builder.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        } 
        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        } 
        if (expandedPlaylist != null) {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.soltevo.jalil_palermo.Audio573464.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          // The expanded playlist replaces currentPlaylist before PLAYLIST_EXPANDED is sent, and
          // the save that may follow writes that expanded playlist.
          currentPlaylist = expandedPlaylist;
          expandedIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcastManager.sendBroadcast(expandedIntent);
        } 
        if (saveAfterExpanding)
          savePlaylist(expandedPlaylist, fileName); 
      } else if ("com.soltevo.jalil_palermo.Audio573464.PlaylistManager.action.SAVE".equals(action)) {
        // SAVE always writes the static currentPlaylist; if that is null, the job ends as
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;
        String fileName = intent.getStringExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, fileName);
      } else if ("com.soltevo.jalil_palermo.Audio573464.PlaylistManager.action.CANCEL".equals(action)) {
        // cancelling is handled in onStartCommand
      }
    } 
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // IntentService queues intents and runs onHandleIntent for one at a time, so a CANCEL handled
    // there would wait behind the job it targets; acting here on the main thread flags the running
    // store and builder at once.
    if (intent != null && "com.soltevo.jalil_palermo.Audio573464.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      this.cancelled = true;
      if (this.storage != null)
        this.storage.state = Playlist.PlaylistStore.LoadState.CANCELLED; 
      if (this.builder != null)
        this.builder.cancel(); 
      // cancelled stays true for the rest of this instance's life, so a LOAD or EXPAND it handles
      // later ends at its cancellation check.
      stopSelf();
    } 
    // The CANCEL intent is still passed to super, so it is also queued and reaches onHandleIntent,
    // where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
