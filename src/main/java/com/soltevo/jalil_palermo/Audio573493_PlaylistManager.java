/*
 * Runs playlist jobs one at a time on the IntentService worker thread. The jobs are reading a
 * stored playlist, expanding the loaded one with tracks from string-array resources, and writing
 * it back. onHandleIntent dispatches on the intent action and reports each outcome by local
 * broadcast. Every step goes through setStatus, which also writes the status to a private
 * preferences file, so the static helpers can query it from other components. The current playlist
 * lives in a static field, so expand and save act on whatever the last successful load or
 * expansion stored. A cancel is caught in onStartCommand on the main thread, where it flags the
 * store and builder.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists.
 * Broadcasts an intent if successful, otherwise broadcasts an error.
 * The current status is also persisted in the shared preferences.
 */
public class Audio573493_PlaylistManager extends IntentService {

	/**
	 * The store behind the current read or write, replaced on each load and save. It is volatile
	 * because onStartCommand and onDestroy read it and mark it cancelled on the main thread while
	 * the worker thread uses it.
	 */
	private volatile Playlist.PlaylistStore loader;
	/**
	 * The builder of the current expansion, shared with the main thread in the same way so that
	 * cancel() can reach it mid-build.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it survives the service being destroyed between intents and can be read through
	 * getLoadedPlaylist without an instance.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * An in-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast put its name in EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by an ACTION_CANCEL in onStartCommand and checked after a load and before an expansion;
	 * it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	
	// intent actions
	
	public static final String ACTION_LOAD = "com.soltevo.jalil_palermo.Audio573493.PlaylistManager.action.LOAD";
	
	public static final String ACTION_EXPAND = "com.soltevo.jalil_palermo.Audio573493.PlaylistManager.action.EXPAND";
	
	public static final String ACTION_SAVE = "com.soltevo.jalil_palermo.Audio573493.PlaylistManager.action.SAVE";
	
	public static final String ACTION_CANCEL = "com.soltevo.jalil_palermo.Audio573493.PlaylistManager.action.CANCEL";
	
	// broadcast actions
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.soltevo.jalil_palermo.Audio573493.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.soltevo.jalil_palermo.Audio573493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.soltevo.jalil_palermo.Audio573493.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = "com.soltevo.jalil_palermo.Audio573493.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR = "com.soltevo.jalil_palermo.Audio573493.PlaylistManager.broadcast.ERROR";
	
	// intent extras
	
	public static final String EXTRA_FILENAME = "com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltevo.jalil_palermo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_FILES_RES_ID = "com.soltevo.jalil_palermo.PlaylistManager.extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = "com.soltevo.jalil_palermo.PlaylistManager.extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltevo.jalil_palermo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltevo.jalil_palermo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_PLAYLIST_ID = "com.soltevo.jalil_palermo.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_STATUS = "com.soltevo.jalil_palermo.PlaylistManager.extra.STATUS";
	
	/**
	 * Read by loadPlaylist, where a value of zero or below turns the staleness check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.soltevo.jalil_palermo.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	// preference key of the persisted status
	private static final String PREF_STATUS = "STATUS";
	
	// name of the preferences file holding the status
	private static final String PREFS_NAME = "com.soltevo.jalil_palermo.Audio573493.PlaylistManager";
	
	
	public Audio573493_PlaylistManager() {
		// The name is given to the worker thread that IntentService creates.
		super("Audio573493_PlaylistManager");
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast uses this instance, so all sends depend on onCreate having run first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}
	
    
    @Override
    public void onDestroy() {
    	
    	// cancel a running load when the service is destroyed, unless it is saving
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
    		
    		loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
    		
    	}
    	
    	// cancel a running expansion when the service is destroyed
    	if (expander != null
    			&& (expander.isPending() || expander.isRunning())) {
    		
    		expander.cancel();
    		
    	}
    	
    	super.onDestroy();
    	
    }
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// A null intent is ignored.
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {		

				// Written before the filename is checked, so isLoading reports true as soon as the
				// job starts.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// parse out the max age parameter
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if (filename == null || "".equals(filename)) {
					
					// a load without a filename is an error
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
					
				} else {
					
					// A local that hides the static field; the static one changes only on success
					// below.
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Checked before the null result, because a cancelled read also returns null;
					// a cancel is reported as CANCELLED_LOADING on BROADCAST_ERROR instead of as
					// not loaded.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
						
					} else if (loadedPlaylist == null) {
						
						// failed to load the playlist
						Intent broadcastMessage = new Intent();
						
						broadcastMessage.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						
						broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
						
						// This is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist, or
						// still LOADING when the store reported a failure, which lets receivers
						// tell why nothing was loaded.
						broadcastMessage.putExtra(EXTRA_STATUS, status.name());
						
						broadcastMessage.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(broadcastMessage);
					
					} else {
						
						// successfully loaded the playlist
						Intent broadcastMessage = new Intent();
						
						broadcastMessage.setAction(BROADCAST_PLAYLIST_LOADED);
						
						broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Published before the broadcast, so a receiver calling getLoadedPlaylist
						// sees the new playlist.
						setLoadedPlaylist(loadedPlaylist);
						
						broadcastMessage.putExtra(EXTRA_FILENAME , filename);
						broadcastMessage.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						
						broadcastManager.sendBroadcast(broadcastMessage);
						
					}
					
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// A snapshot of the static field, so a concurrent setLoadedPlaylist cannot swap
				// the playlist mid-expansion.
				Playlist playlist = loadedPlaylist;
				
				if (playlist == null) {
					
					// there is no loaded playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
					
				} else {
					
					String playlistId = playlist.id;
					
					// parse out the resource ids of the string arrays
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					// parse the filename
					String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					
					// parse out whether to save after expanding the playlist
					boolean saveAfterExpanding = (!"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist expandedPlaylist = null;
					
					// A cancel that arrived before this point skips building and is reported at
					// once; the status check below then keeps it from being reported twice.
					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlist.id);
						
					} else {
						
						Resources resources = getResources();
						
						if (resources != null) {
							
							// Assigned to the field before the arrays are read, so a cancel from
							// onStartCommand can reach this builder, which the local copy below
							// keeps using.
							this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							
							String[] filenames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							Playlist.PlaylistBuilder expander = this.expander;
							// Modes and folder are carried over from the loaded playlist, so only
							// the tracks change.
							expander.expandMode = playlist.expandMode;
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							expander.folder = playlist.folder;
							
							expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							
						}
						
					}
					
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						
						// the cancel was already reported above
						
					} else if (this.expander != null && this.expander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
						
					} else if (expandedPlaylist == null) {
						
						// failed to expand the playlist
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistId);
						
					} else {
						
						setStatus(PlaylistStatus.EXPANDED);
						
						// Called with the playlist as it was before expansion, and before
						// setLoadedPlaylist replaces it.
						AudioService.onPlaylistExpanded(playlist);
						
						// successfully expanded the playlist
						Intent broadcastMessage = new Intent();
						
						broadcastMessage.setAction(BROADCAST_PLAYLIST_EXPANDED);
						
						broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
						
						setLoadedPlaylist(expandedPlaylist);
						
						broadcastMessage.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						
						broadcastManager.sendBroadcast(broadcastMessage);
						
						// The save runs synchronously on the same worker thread, so the EXPANDED
						// broadcast goes out first and a SAVED or ERROR broadcast follows it.
						if (saveAfterExpanding) {
							
							savePlaylist(expandedPlaylist, playlistFilename);
							
						}
						
					}
					
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Set before the arguments are checked, so an invalid save still passes through
				// SAVING before ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever the static field holds; with nothing loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
								
			} else if (ACTION_CANCEL.equals(action)) {
				
				// cancelling is handled in onStartCommand
				
			}
			
		}
		
	}
	

	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		
		// A new store for each load, kept in the field so that a cancel from the main thread can
		// mark it.
		this.loader = new Playlist.PlaylistStore();
		
		if (loader != null) {
			
			try {
				
				// The time is taken before the read, so the age is measured from when loading
				// began.
				long currentTimeMillis = System.currentTimeMillis();
				loader.read(this, filename);
				// The status is left unchanged here, so the caller sees LOADING or the cancel
				// flags.
				if (loader.isCancelled() || loader.isFailed()) { // null used when cancelled
					return null;
				}
				// For example, with the default limit of 86400000 ms, a file stamped 90000000 ms
				// earlier is STALE; a stamp in the future gives a negative age and is STALE too.
				long elapsedTimeMillis = currentTimeMillis - loader.timestamp;
				
				if (maxAgeMillisecs > 0
						&& (elapsedTimeMillis < 0 || elapsedTimeMillis > maxAgeMillisecs)) {
					
					setStatus(PlaylistStatus.STALE);
					
					return null;
					
				} else {
					
					Playlist playlist = loader.toPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
					
					return playlist;
					
				}
				
			
			} catch (FileNotFoundException e) {
				
				// A missing file gets its own status, distinct from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			}
			
		}
			
		// Reached after either catch, each of which has already set the status.
		return null;
	
	}
	
	
	/**
	 * Writes through a new store and broadcasts SAVED; a null playlist, a null or empty filename,
	 * or an IOException all fall through to ERROR_SAVING and BROADCAST_ERROR with the filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			// Because this replaces the loader field, a cancel from onStartCommand marks this
			// writing store.
			this.loader = new Playlist.PlaylistStore(playlist);
			
			try {
				
				this.loader.write(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastMessage = new Intent();
				
				broadcastMessage.setAction(BROADCAST_PLAYLIST_SAVED);
				
				broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
				
				broadcastMessage.putExtra(EXTRA_FILENAME , filename);
				
				broadcastManager.sendBroadcast(broadcastMessage);
				
				// Returning here skips the error path below.
				return;
				
			} catch (IOException e) {
				
				e.printStackTrace();
				
			}
			
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
		
	}
	
	
	/**
	 * Sets the field and writes the name with commit, which is synchronous, so a readStatus right
	 * after this call sees the new value; each status change costs one disk write on the calling
	 * thread.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		// persist the status
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
						
		if (settings != null) {
			
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) {
			
				editor.putString(PREF_STATUS, status.name());

				editor.commit();
				
			}
			
		}
		
	}
	
	
	private void broadcastError(final String filename, final String playlistId) {

		Intent broadcastMessage = new Intent();
		
		broadcastMessage.setAction(BROADCAST_ERROR);
		
		broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastMessage.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			
			broadcastMessage.putExtra(EXTRA_FILENAME, filename);
			
		}
		
		if (playlistId != null) {
			
			broadcastMessage.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			
		}
		
		broadcastManager.sendBroadcast(broadcastMessage);

	}
	
	
	/**
	 * Reads the persisted value instead of the field, so it works from any component and still
	 * reflects the last status after the service has stopped; it returns UNKNOWN when nothing is
	 * stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (settings != null) {
			
			if (settings.contains(PREF_STATUS)) {	
				
				status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
				
			}
			
		}
		
		return status;
		
	}
	
	
	/**
	 * The max age of 0 turns off the staleness check, so the stored playlist is used however old
	 * it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio573493_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
		
	}
	
	
	static Playlist getLoadedPlaylist() {
		
		return loadedPlaylist;
		
	}
	
	
	static void setLoadedPlaylist(Playlist playlist) {
		
		loadedPlaylist = playlist;
		
	}
	
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
		
	}
	
	
	/**
	 * Counts EXPANDING as loading too, so it stays true through both phases.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
		
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
		
	}


	
	/**
	 * The result is the leading part of every ACTION_ and BROADCAST_ constant, but not of the
	 * EXTRA_ keys.
	 */
	public static String getActionPrefix() {
		
		return PREFS_NAME + ".";
		
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		
		if (intent != null) {
			
			// a cancel request is handled here so that it does not wait behind the queued intents
			if (ACTION_CANCEL.equals(intent.getAction())) {
				
				// Setting the flags on the main thread lets the worker see the cancel mid-job,
				// since this runs while onHandleIntent may still be busy.
				cancelled = true;
			
				if (this.loader != null) {
					
					this.loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
					
				}
				
				if (this.expander != null) {
					
					this.expander.cancel();
					
				}
				
				// Stopping the service leads to onDestroy, which cancels the store and builder
				// again if they are still pending or running.
				stopSelf();
				
			}
			
		}
		
		// The cancel intent is passed on as well and reaches the empty branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startID);
		
	}
	
}
