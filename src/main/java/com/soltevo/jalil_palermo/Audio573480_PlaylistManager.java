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
 * Manages loading, expansion, and saving of playlists.
 * <p>
 * Uses the {@code PlaylistStore} to load and save playlists.
 * Uses the {@code PlaylistBuilder} to expand a playlist's items into a new, expanded playlist.
 * Provides status updates and warnings via broadcasts.
 * <br>Broadcasted Messages:
 * <br>{@link #EVENT_PLAYLIST_LOADED}
 * <br>{@link #EVENT_PLAYLIST_NOT_LOADED}
 * <br>{@link #EVENT_PLAYLIST_EXPANDED}
 * <br>{@link #EVENT_PLAYLIST_SAVED}
 * <br>{@link #EVENT_ERROR}
 * <p>
 * The current playlist is kept as a static variable.
 */
public class Audio573480_PlaylistManager extends IntentService {

	/**
	 * Returns the prefix of all Intent actions and broadcasts of this service.
	 */
	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Prefix for all Intent actions and broadcasts of this service:
	 * <pre>
	 *     {@value}
	 * </pre>
	 * Each action is suffixed.
	 */
	private static final String PREFIX = "com.soltevo.jalil_palermo.Audio573480.PlaylistManager.";
	/**
	 * Replaced only after a successful load or expansion, and always before that event is
	 * broadcast. A failed action leaves the previous playlist in place.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Prefix for all Intent extras of this service.
	 */
	private static final String EXTRA_PREFIX = "com.soltevo.jalil_palermo.PlaylistManager.extra.";

	/**
	 * Name of the shared preferences holding the status.
	 */
	private static final String PREFS_NAME = "com.soltevo.jalil_palermo.Audio573480.PlaylistManager";

	/**
	 * Key of the status in the shared preferences.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because intents are handled on the IntentService worker thread, while
	 * onStartCommand and onDestroy read and write these fields on the main thread.
	 */
	private volatile Playlist.PlaylistStore playlistStore = null;
	private volatile Playlist.PlaylistBuilder playlistBuilder = null;
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Default constructor.
	 */
	public Audio573480_PlaylistManager() {
		super("Audio573480_PlaylistManager");
	}

	static Intent createLoadIntent( Context context, String filename ) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio573480_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. An intent sent without
		// this extra gets the one-day default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist.
	 *
	 * @param filename      name of the playlist file
	 * @param maxAgeMillisecs max age of the playlist file
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillisecs) {

		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				long nowMs = System.currentTimeMillis();
				playlistStore.read(this, filename);
				// Returns null without setting a status, so the LOADING status set by the caller
				// stays in place.
				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
					return playlist;
				}
				final long createdAtMs = playlistStore.timestamp;
				long ageInMs = nowMs - createdAtMs;
				// A negative age (timestamp in the future) also counts as stale. For example, with
				// a max age of 86400000 a file written 25 hours ago has an age of 90000000, gets
				// STALE and is not loaded.
				if (maxAgeMillisecs > 0 && (ageInMs < 0 || ageInMs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					playlist = playlistStore.toPlaylist(this);
					// Record the playlist load.
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded( playlist );
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status of the {@code PlaylistManager}.
	 *
	 * @param context of the application
	 * @return the status
	 */
	static PlaylistStatus readStatus( ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains( PREF_STATUS )) {
			String s = prefs.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}

	static void setCurrentPlaylist( Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist( Playlist playlist, String filename) {

		// A null playlist (for example, a save before any load) or a null or empty filename falls
		// through to ERROR_SAVING and an EVENT_ERROR.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(EVENT_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the preference in step. commit() writes synchronously, so readStatus
	 * sees the new value as soon as this returns.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString( PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status, so callers must set the failure status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(EVENT_ERROR);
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

	static boolean isExpanding( ContextWrapper context) {
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading( ContextWrapper context) {
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper context) {
		PlaylistStatus status = readStatus( context );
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
		// Cancel any store and builder still running in background.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
				playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
		}
		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A playlist loaded after a cancel is discarded rather than made current.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled() ||
							playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(EVENT_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sendBroadcast so receivers calling getCurrentPlaylist get
							// this playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(EVENT_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// EXTRA_STATUS tells receivers why nothing was loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the store failed.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus( PlaylistStatus.EXPANDING );
				Resources res = null;
				Playlist expandedPlaylist = null;
				Playlist playlist = currentPlaylist;
				if ( playlist == null ) {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError(null, null);
					return;
				}
				String originalPlaylistId = playlist.id;
				// All four array ids are needed. A missing extra leaves 0, which getStringArray
				// rejects with Resources.NotFoundException.
				int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descrsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test; savePlaylist then reports ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Cancelled before it even started?
				if (cancelled) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError(null, playlist.id);
					return;
				} else {
					if (playlist != null) {
						res = getResources();
						if (res != null) {
							// The expanded playlist keeps the original id and name and copies
							// modes and folder.
							playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (playlistBuilder != null) {
								String[] items = res.getStringArray(filesResourceId);
								String[] titles = res.getStringArray(titlesResourceId);
								String[] descrs = res.getStringArray(descrsResourceId);
								String[] types = res.getStringArray(typesResourceId);
								playlistBuilder.expandMode = playlist.expandMode;
								playlistBuilder.shuffleMode = playlist.shuffleMode;
								playlistBuilder.repeatMode = playlist.repeatMode;
								playlistBuilder.folder = playlist.folder;
								expandedPlaylist = playlistBuilder.addTracks(items, titles, descrs, types).build();
							}
						}
					}
				}
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError(null, originalPlaylistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus( PlaylistStatus.EXPANDED );
					// Receives the playlist as it was before expansion, not expandedPlaylist.
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(EVENT_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if (save) {
						// Saving runs only after EVENT_PLAYLIST_EXPANDED is sent, so a save
						// failure arrives as a later EVENT_ERROR.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError(null, originalPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; after an expansion that is the expanded one.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Set on the main thread, ahead of the queued work, so a running or pending load
				// or expansion sees it. It is never reset, so this instance treats every later
				// intent as cancelled.
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued for onHandleIntent, which does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * <tt>Action</tt> to load a playlist.
	 */
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";

	/**
	 * <tt>Action</tt> to expand a playlist.
	 */
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	/**
	 * <tt>Action</tt> to save a playlist.
	 */
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";

	/**
	 * <tt>Action</tt> to cancel the <tt>Intent</tt> service.
	 */
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	/**
	 * <tt>Extra</tt> containing a playlist's filename.
	 * <p>
	 * Passed with {@link #ACTION_LOAD} or {@link #ACTION_SAVE} Intent actions.
	 * <br>Passed with {@link #EVENT_PLAYLIST_SAVED} or {@link #EVENT_PLAYLIST_LOADED}
	 * broadcast Intents.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	/**
	 * <tt>Extra</tt> containing a playlist's max age.
	 * <p>
	 * Passed with {@link #ACTION_LOAD} Intent action.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * <tt>Extra</tt> containing the resource id of a String array of playlist file names.
	 * <p>
	 * Passed with {@link #ACTION_EXPAND} Intent action.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	/**
	 * <tt>Extra</tt> containing the resource id of a String array of the titles for the files.
	 * <p>
	 * Passed with {@link #ACTION_EXPAND} Intent action.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	/**
	 * <tt>Extra</tt> containing the resource id of a String array of the descriptions for the files.
	 * <p>
	 * Passed with {@link #ACTION_EXPAND} Intent action.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	/**
	 * <tt>Extra</tt> containing the resource id of a String array of the track types for the files.
	 * <p>
	 * Passed with {@link #ACTION_EXPAND} Intent action.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * <tt>Extra</tt> containing a flag indicating whether to save a playlist after expanding it.
	 * <p>
	 * If set, then the {@link #EXTRA_FILENAME} extra must also be passed.
	 * <p>
	 * Passed with {@link #ACTION_EXPAND} Intent action.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * <tt>Extra</tt> containing the current status of the Playlist Manager.
	 * <p>
	 * Passed with the {@link #EVENT_ERROR} broadcast Intent.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * <tt>Broadcast</tt> containing the status of an error.
	 */
	public static final String EVENT_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * <tt>Broadcast</tt> containing the filename of a playlist successfully loaded.
	 */
	public static final String EVENT_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * <tt>Extra</tt> containing a playlist's id.
	 * <p>
	 * Broadcast with {@link #EVENT_PLAYLIST_EXPANDED} and
	 * {@link #EVENT_ERROR} Intent broadcasts.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * <tt>Broadcast</tt> containing the filename of a playlist not loaded.
	 */
	public static final String EVENT_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * <tt>Broadcast</tt> containing the filename of a playlist successfully saved.
	 */
	public static final String EVENT_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * <tt>Broadcast</tt> used to indicate the playlist was successfully expanded.
	 */
	public static final String EVENT_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

}
