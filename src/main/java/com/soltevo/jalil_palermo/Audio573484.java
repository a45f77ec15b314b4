/*
 * Runs an Android audio player screen: a RecyclerView lists the tracks of one Playlist, and a bar
 * of controls plays, pauses, seeks and steps through it. The activity builds the playlist from
 * resource arrays, or has Audio573484_PlaylistManager load or expand it, and hears the result
 * through a local broadcast. Playback goes through AudioService, which the activity binds in
 * onStart and unbinds in onStop, and commands reach it through startService intents.
 * AudioCacheService holds download state for each track, and CacheSyncTask brings that state in
 * line with the files on storage. Context menus and the options menu lead to downloads, track info
 * dialogs, sharing and setting a track as a system sound, which first asks for write-settings and
 * storage permission.
 */
package com.soltevo.jalil_palermo;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio player screen showing a playlist with playback controls.
 */
public class Audio573484 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean debugEnabled = true;

	/**
	 * Used to determine whether or not the parent activity can be reached.
	 */
	private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();

	/**
	 * @return the analytics event name for this activity type.
	 */
	private static String getAudioEventName() {
		// The result is always "audio_event": "Audio" lowercased to "audio", then "_" and "event"
		// appended.
		String eventName = "Audio".toLowerCase() + "_" + "event";
		return eventName;
	}

	/**
	 * The main list
	 */
	protected RecyclerView playlistView;
	/**
	 * Shared by refreshPlaylistAdapter, which scrolls to the saved "listIndex", and
	 * savePlaybackState, which stores the first completely visible row under that key.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * AudioService reference for binding.
	 */
	private AudioService audioService;
	/**
	 * The service connection so we can get back the AudioService reference.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Runs once the binding from onStart or playTrackAt completes. The steps run in this
		// order: take the service reference, refresh the controls, blink if paused on this
		// playlist, reconcile the local and service playlists, and then use up any pending
		// autoplay request.
		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder) {
			/**
			 * Get the service from the binder.
			 */
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			// Set before anything below runs, so a playTrackAt call made from this callback finds
			// the service bound and refreshes the UI instead of binding a second time.
			serviceBound = true;

			/**
			 * Refresh the UI.
			 */
			refreshPlaybackUi();

			/**
			 * If the service is paused on our playlist, blink the current position.
			 */
			if ((audioService != null) &&
					isPlaylistLoadedInService() && (audioService.getPlaybackState() ==
					AudioService.PlaybackState.Paused)) {
				startBlinking();
			}

			// If the playlist has not been built or loaded yet, nothing is reconciled and the
			// autoplay fields stay set; refreshPlaylistAdapter uses them up once the playlist
			// arrives.
			if ((playlist != null) && (audioService != null)) {
				Playlist currentPlaylist = audioService.getPlaylist();

				if ((currentPlaylist != null) &&
						(currentPlaylist.size() != 0)) {
					/**
					 * Use the service's playlist when it is the same playlist.
					 */
					if (playlist.isSamePlaylist(currentPlaylist)) {
						// The local field now points at the service's own object, so the current
						// index, shuffle order and playback state the service changes are the ones
						// this screen shows.
						playlist = currentPlaylist;
						audioService.playerType = 0;
						audioService.setPlayOnLoad(false);

						/**
						 * Refresh the list to show the new playlist.
						 */
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					/**
					 * The service has no playlist yet, so give it ours.
					 */
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setPlayOnLoad(false);
				}

				/**
				 * Play a track requested by the calling intent, or
				 * the first track when autoplay is pending.
				 */
				// Either plays only if the service is stopped, or paused on a different playlist.
				boolean isRunningPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Worked cases: service stopped gives true; paused on another playlist gives true;
				// paused on this playlist gives false, so a paused position is not overwritten;
				// playing anything gives false.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isRunningPlaylist);
				// A track index from the launching intent wins over the plain autoplay flag. Both
				// are cleared whether or not playback started, so each launch tries autoplay at
				// most once.
				if (autoPlayTrackIndex >= 0) {
					if (canAutoPlay) {
						playTrackAt(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}

			/**
			 * Update the shuffle and repeat button states.
			 */
			updateModeIcons();
		}
		@Override
		public final void onServiceDisconnected(ComponentName component) {
			// Only the flag is cleared here; audioService keeps its reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};
	/**
	 * AudioCacheService reference for binding.
	 */
	private AudioCacheService cacheService;
	/**
	 * The service connection so we can get back the AudioCacheService reference.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// On connection the cache service is pointed at the shared "audio_cache.dat" file, then
		// the file named "Audio573484_cache.dat" is merged into it. A cache sync follows so the
		// list rows show the merged download state.
		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder) {
			// Get the service from the binder
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;

			/**
			 * Use the generic audio cache file, then merge this
			 * activity's cache file into it.
			 */
			String cacheFileName = "audio_cache.dat";
			cacheService.setCurrentFile(cacheFileName);

			String newCacheFilename = "Audio573484" + "_cache.dat";
			cacheService.mergeCacheFile(newCacheFilename);
			startCacheSync();
		}
		@Override
		public final void onServiceDisconnected(ComponentName component) {
			cacheServiceBound = false;
			pendingBinding = null;
		}
	};
	private AudioCacheController pendingBinding;
	/**
	 * Set from the return value of bindService in onStart and again on connection. onStop unbinds
	 * only while this is true, then clears it along with cacheService.
	 */
	private boolean cacheServiceBound;
	private int toolbarColor;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The last text passed to setTrackTitle. It is saved as "StatusText", and refreshPlaybackUi
	 * and the stopped-state handling compare it with the no_track string to decide whether to
	 * replace the title.
	 */
	private String statusText;
	/**
	 * -1 means not yet set; onCreate replaces it with the app accent color. It is also passed to
	 * AppUtils.getAppTitle when share text falls back to the app title.
	 */
	int defaultColor = -1;
	/**
	 * Request code and track index remembered while asking for
	 * permissions, so the action can be completed afterwards.
	 */
	private int pendingRequestCode = -1;
	/**
	 * -1 means no sound request is waiting. onActivityResult continues a request only when both
	 * this and pendingRequestCode are not -1, and every exit from the permission flow resets both.
	 */
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True while the track info dialog (id 2) is meant to be up. The dialog's OK and cancel clear
	 * it, it survives recreation as "ShowingTrackInfo", and when true onCreate loads the saved
	 * playlist with a max age of 0 instead of 24 hours.
	 */
	boolean showingTrackInfo;
	/**
	 * Result of Playlist.isExpandable on the resource arrays. When true, the playlist comes from
	 * the playlist manager service rather than being built in place, and it is saved on stop and
	 * re-checked on restart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch that did not come from a notification. Both onServiceConnected
	 * and refreshPlaylistAdapter need the playlist and the service before they act on it.
	 */
	private boolean autoPlayPending;
	/**
	 * MenuItem objects for toolbar actions.
	 */
	private MenuItem refreshItem;
	/**
	 * Whether the refresh progress should be started once the
	 * refresh menu item is available.
	 */
	private boolean refreshPending;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is true
	 * whenever the playlist is expandable.
	 */
	private boolean needRefresh;
	/**
	 * Either built from resources in onCreate or delivered by the playlist manager broadcast. It
	 * can be swapped for the service's own instance when both are the same playlist.
	 */
	private Playlist playlist;
	private ServiceBinder unusedBinderPlaceholder;
	/**
	 * Handles indicating that the audio is paused by blinking the
	 * current time.
	 */
	private boolean blinkVisible = false;
	/**
	 * Each run flips currentTimeView between visible and invisible, and blinkVisible holds the
	 * state to apply next. stopBlinking stops the controller and forces the view visible, so the
	 * time never stays hidden.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * showToast creates this once and then only changes its text, so quick shuffle or repeat
	 * toggles reuse one Toast object instead of making a new one each time.
	 */
	private Toast toast = null;
	/**
	 * Both icon colors are replaced by applyColorTheme, which onCreate and onToolbarSwatchReady
	 * call, before the icons are tinted.
	 */
	private int activeIconColor = -536870913;
	private int inactiveIconColor = -536870913;
	/**
	 * Handles optional menu item.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Whether the share action is shown in the toolbar.
	 */
	private boolean showShareAction = true;

	/**
	 * Created with no arguments while the activity is constructed, so it posts to the main thread;
	 * the metadata callbacks use it to show dialogs there.
	 */
	private final Handler handler = new Handler();
	/**
	 * True between onServiceConnected and onStop or a disconnect. playTrackAt binds again when it
	 * is false, and onStop unbinds when either this or serviceBindPending is set.
	 */
	private boolean serviceBound = false;
	/**
	 * Prevents binding to the audio service twice.
	 */
	private boolean serviceBindPending = false;

	/**
	 * The track info dialog's content view.
	 */
	private View trackInfoView;
	/**
	 * The currently active metadata loading task.
	 */
	TrackInfoTask activeTask;
	/**
	 * The item we're trying to get the track info on.
	 */
	AudioItem pendingItem;
	/**
	 * Values retained so the track info dialog can be restored.
	 */
	String trackInfoTitle;
	String trackInfoDescription;
	/**
	 * Scroll position in the description view.
	 */
	int trackInfoScrollY;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoAlbum;
	String trackInfoShoutcast;
	/**
	 * The URL of the last request that returned bad html.
	 * Volatile so that it can be safely accessed on multiple threads.
	 */
	volatile String lastBadHtml;
	/**
	 * Receives events from the SetRingtoneService.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The local broadcast manager.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
	 * new one, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Whether onRetainCustomNonConfigurationInstance was called on this instance.
	 */
	private boolean retainingInstance;
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; cleared once
	 * it has been acted on.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Dispatches each control by view id. Play, pause and stop go to the bound service as
	 * startService intents. Previous and next go to the service only when it holds this playlist,
	 * and otherwise just move the local selection. Shuffle and repeat go through setShuffleMode
	 * and setRepeatMode, which store the new mode. With no bound service, play, pause and stop do
	 * nothing.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();

			if (viewId == R.id.play) {
				/**
				 * Ask the audio service to play the current track.
				 */
				if (audioService != null) {
					// The service is given this playlist before the play intent is sent, so play
					// always starts this list even if the service was holding another one.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null,
							Audio573484.this, audioService.getClass());
					// With no playlist the service is told to play index 0; otherwise it is told
					// to play the playlist's current index, which previous, next and track clicks
					// keep up to date.
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getAudioEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							Audio573484.this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							Audio573484.this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (viewId == R.id.prev) {
				// If the service holds another playlist, previous only moves this list's current
				// index, and the adapter redraws so the highlight follows without starting any
				// playback.
				if (isPlaylistLoadedInService()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
							Audio573484.this, audioService.getClass());
					startService(prevIntent);
				} else {
					/**
					 * Not playing our playlist, so only move the selection.
					 */
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio573484.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlaylistLoadedInService()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null,
							Audio573484.this, audioService.getClass());
					startService(nextIntent);
				} else {
					/**
					 * Not playing our playlist, so only move the selection.
					 */
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio573484.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other stored mode becomes
				// SEQUENTIAL. The toast text confirms the new state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, one step per tap,
				// with a toast naming the new mode.
				switch(repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Fired when the user clicks a track, and starts playing
	 * that track.
	 * @param position The position of the track in the list,
	 *	starting with 0 for the first track.
	 */
	@Override
	public final void onPlaylistItemSelected(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored, so a click on a row
		// that is no longer bound starts nothing.
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getAudioEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each menu item carries the track position as its item id and the action as its group id, and
	 * onContextItemSelected reads both back. No menu entries are added for an index the playlist
	 * rejects.
	 */
	@Override
	public final void onPlaylistContextMenu(ContextMenu contextMenu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				// Group 6: track info
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Groups 1-4: ringtone, notification sound, alarm sound, share
			if ((ringtoneMenuEnabled == true) && (hasTelephony())) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled == true) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled == true) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled == true) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}

			// A downloadable item's entries follow its cache state.
			if ((item != null) && item.isDownloadable() && !item.source.isLiveStream()) {
				// With no bound cache service the item is read as CacheItem.empty(), so the menu
				// is built from that empty entry's keepFile and state.
				CacheItem cacheItem = (cacheService != null) ? cacheService.getItem(item.url) : CacheItem.empty();
				if (cacheItem.keepFile) {
					contextMenu.add(15, position, 0, R.string.audio_context_menu_play_downloaded);
					contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				} else if ((cacheItem.state == CacheItem.CacheState.QUEUED)
						|| (cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
					contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				} else {
					contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
				}
				contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
				if ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
					contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
					contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
					contextMenu.add(18, position, 0, R.string.audio_context_menu_start_over);
				}
			}
		}
	}

	/**
	 * Handle the user's menu selection from the long click context menu.
	 * @return true if handled here, otherwise the superclass result.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent = null;
		// The menu item id carries the track position set in onPlaylistContextMenu. An id of -1 is not
		// one of these items and goes to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		// Group ids match those set in onPlaylistContextMenu: 6 track info, 1 to 4 sounds and
		// share, 11 to 19 download, playback and cache actions. Every known group returns true
		// even when its checks fail and nothing happens.
		switch (item.getGroupId()) {
			case 6:
				// Track info
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(position);
					if (currentItem != null) {
						currentItem.source.isLiveStream();
						pendingItem = currentItem;
						// Dialog 3 is the progress spinner; onPrepareDialog for id 3 reads
						// pendingItem and starts the matching metadata task, so pendingItem must
						// be set before this call.
						showDialog(3);
					}
				}
				return true;
			case 1:
				// Ringtone
				if (ringtoneMenuEnabled == true) {
					// Setting a sound needs two grants, one after the other: write-settings first,
					// then storage. If write-settings is missing, the settings screen opens, and
					// onActivityResult with request code 50 carries on into the storage check with
					// the remembered code and index.
					if (canWriteSettings()) {
						setSoundWithStoragePermission(1, position);
					} else {
						requestWriteSettingsWithDialog(1, position);
					}
				}
				return true;
			case 2:
				// Notification sound
				if (notificationMenuEnabled == true) {
					if (canWriteSettings()) {
						setSoundWithStoragePermission(2, position);
					} else {
						requestWriteSettingsWithDialog(2, position);
					}
				}
				return true;
			case 3:
				// Alarm sound
				if (alarmMenuEnabled == true) {
					if (canWriteSettings()) {
						setSoundWithStoragePermission(3, position);
					} else {
						requestWriteSettingsWithDialog(3, position);
					}
				}
				return true;
			case 4:
				// Share
				if (shareMenuEnabled == true) {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							String nowPlayingText = buildNowPlayingText(selectedItem);
							if (nowPlayingText.length() == 0) {
								// Used only when the built text is empty; the app title then fills
								// the "listening to" format instead.
								String siteName = AppUtils.getAppTitle(this, defaultColor);
								nowPlayingText = getString(R.string.listening_to, siteName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(Audio573484.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio573484.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			case 11:
				// Download and play when finished
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(position);
					if ((selectedItem != null) && selectedItem.isDownloadable() && (selectedItem.source.isLiveStream() == false)) {
						// A fresh request code for each request keeps this PendingIntent from
						// matching an earlier one built from an equal intent, so each download
						// carries its own play request with its own track index.
						final int autoplayRequestCode = IdGenerator.next();
						final Playlist currentPlaylist = playlist;
						final String itemTitle = selectedItem.title;
						// The play intent names the track index, player type 0, the playlist id,
						// the playlist manager prefix, the title when it is not empty, and a
						// PendingIntent that loads "Audio573484_playlist.json" through the
						// playlist manager.
						final Intent audioIntent = new Intent("com.soltevo.jalil_palermo.audio.action.PLAY", null,
								Audio573484.this, AudioService.class);
						audioIntent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", position);
						audioIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							audioIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						audioIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_MANAGER_PREFIX",
								Audio573484_PlaylistManager.getPrefix());
						if (itemTitle != null && (itemTitle.isEmpty() == false)) {
							audioIntent.putExtra("com.soltevo.jalil_palermo.extra.TITLE", itemTitle);
						}
						final Intent loadIntent = Audio573484_PlaylistManager
								.createLoadIntent(Audio573484.this, "Audio573484_playlist.json");
						audioIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(Audio573484.this, IdGenerator.next(),
										loadIntent, 0));
						final PendingIntent audioActionIntent = PendingIntent
								.getService(Audio573484.this, autoplayRequestCode, audioIntent, 0);
						// If no PendingIntent comes back, a toast is shown and no download is
						// started.
						if (audioActionIntent == null) {
							Toast.makeText(Audio573484.this,
									R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						/**
						 * The cache service plays the track when downloading completes.
						 */
						if (cacheService != null) {
							cacheService.startDownload(selectedItem.url, false, true,
									audioActionIntent);
						} else {
							final Intent cacheIntent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DOWNLOAD", null,
									Audio573484.this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", selectedItem.url);
							cacheIntent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY_INTENT", audioActionIntent);
							startService(cacheIntent);
						}
						getAudioEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			case 12:
				// Download without playing
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(position);
					if ((selectedItem != null) && selectedItem.isDownloadable() && (selectedItem.source.isLiveStream() == false)) {
						// Without autoplay, the bound cache service only queues the URL; with no
						// binding, a DOWNLOAD intent with AUTOPLAY false is sent instead.
						if (cacheService != null) {
							cacheService.enqueueDownload(selectedItem.url);
							return true;
						}
						final Intent cacheIntent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DOWNLOAD", null,
								Audio573484.this.getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", selectedItem.url);
						cacheIntent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY", false);
						startService(cacheIntent);
						return true;
					}
				}
				return true;
			case 13:
				// Cancel download
				if ((playlist != null) && (cacheService != null)) {
					final AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.url);
						return true;
					}
				}
				return true;
			// Both play entries go through playTrackAt with the same position; nothing here
			// chooses between the downloaded file and the stream.
			case 14:
			case 15:
				// Play
				playTrackAt(position);
				getAudioEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 0;
					audioService.setPlayOnLoad(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							Audio573484.this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				return true;
			case 17:
				// Stop
				if ((audioService != null) && (playlist != null)
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 0;
					audioService.setPlayOnLoad(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							Audio573484.this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				return true;
			case 18:
				// Reset the progress on the item
				if ((audioService != null) && (playlist != null)) {
					boolean handled = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 0;
						audioService.setPlayOnLoad(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUrl(position), 0);
						}
						handled = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemUrl(position), 0);
						handled = true;
					}
					if (handled == true) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			case 19:
				// Delete the cached file
				if (playlist != null) {
					final AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(selectedItem.url);
							return true;
						}
						final Intent cacheIntent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DELETE", null,
								Audio573484.this.getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", selectedItem.url);
						startService(cacheIntent);
						return true;
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String title = getString(R.string.Audio573484_activity_title);
		return title;
	}

	/**
	 * @return the activity type used for analytics.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * @return whether the window colors should be set by code.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * @return the full class names of the possible parent activity classes.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		String[] classArray = getResources().getStringArray(R.array.activity_000_classes);
		return classArray;
	}

	/**
	 * @return false, since this is not a detail activity.
	 */
	@Override
	protected boolean isDetailActivity() {
		boolean isDetailActivity = false;
		return isDetailActivity;
	}

	/**
	 * @return whether the parent class is currently reachable.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Completes a pending sound request after returning from
	 * the write settings screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50: write settings request
		if (requestCode == 50) {
			// The settings screen reports no grant through its result, so permission is checked
			// again here. If it was granted and a request is waiting, that request moves on to the
			// storage step; if not, the request is dropped.
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					setSoundWithStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				/**
				 * Reset the pending request code and track index.
				 */
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Runs in this order: inflate the controls, wire the buttons, set up the list, restore saved
	 * state, read the autoplay extras, then build or request the playlist. Later steps read fields
	 * that earlier steps set, such as showingTrackInfo and wasInMenusState before the max age is
	 * chosen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// True when the track info dialog was showing or a metadata fetch was under way before
		// recreation. Either case keeps the saved playlist's max age at 0 below.
		boolean wasInMenusState = false;

		super.onCreate(savedInstanceState);

		/**
		 * Get the local broadcast manager instance.
		 */
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio573484_activity_title);

		/**
		 * Inflate the music controls.
		 */
		ViewStub toolbarStub = (ViewStub) findViewById(R.id.music_controls);
		// With NO_ID as the inflated id, the inflated root keeps the id from its own layout. If
		// inflation yields no view, the stub is hidden.
		if (toolbarStub != null) {
			toolbarStub.setLayoutResource(R.layout.music_controls);
			toolbarStub.setInflatedId(View.NO_ID);
			final View musicControlsInflated = toolbarStub.inflate();

			if (musicControlsInflated == null) {
				toolbarStub.setVisibility(View.GONE);
			}
		}

		/**
		 * Set up the click listeners for the various buttons.
		 */
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; this lookup is used without a null check.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = AppUtils.getAccentColor(this);
		}

		if (savedInstanceState != null) {
			wasInMenusState = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasInMenusState;
			// Every key read here must match the key written in onSaveInstanceState, including the
			// spelling "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				wasInMenusState = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Puts the restored title back on screen at once, before any service broadcast
				// arrives.
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Worked cases: a first launch from the launcher gives true; a launch with
		// fromNotification true gives false; any recreation with saved state gives false, so
		// rotation never restarts playback.
		autoPlayPending = (savedInstanceState == null) && (fromNotification == false);
		/**
		 * Either build the playlist from resources, or load
		 * an expandable one through the playlist manager.
		 */
		if (Audio573484_PlaylistManager.isLoading(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio573484_track_types,
					R.array.Audio573484_track_files);
			if (playlistExpandable == true) {
				needRefresh = true;
				long maxAge = 0;
				if ((showingTrackInfo == false) && (wasInMenusState == false)) {
					/**
					 * Only reload if the saved playlist is older than 24 hours.
					 */
					maxAge = 1000 * 60 * 60 * 24;
				}
				loadPlaylistWithMaxAge(maxAge);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same key and id are used by expandPlaylist, so both ways of building the
				// playlist describe the same list.
				builder.key = "Audio573484/playlist_1013524_865048_573484";
				Playlist.PlaylistBuilder sourcesBuilder = builder.fromResources(this,
						R.array.Audio573484_track_files,
						R.array.Audio573484_track_titles,
						R.array.Audio573484_track_descriptions,
						R.array.Audio573484_track_types);
				sourcesBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				sourcesBuilder.shuffleMode = getShuffleMode();
				sourcesBuilder.repeatMode = getRepeatMode();
				sourcesBuilder.id = getClass().getName();
				playlist = sourcesBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// A load is already running, so the playlist will arrive through
			// PlaylistManagerReceiver. Only a fresh start works out expandability here, because
			// saved state already restored it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio573484_track_types, R.array.Audio573484_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio573484_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout bannerPanel = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.load(this, bannerPanel);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// The rotation is taken from the default display, once per creation.
			lastRotation = display.getRotation();
		}

		// -1 makes applyColorTheme derive the icon colors from the toolbar theme until
		// onToolbarSwatchReady supplies a text color.
		applyColorTheme(-1);
	}

	/**
	 * Creates the track info dialog (2) and the progress dialog (3).
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int paramID) {
		ProgressDialog spinner = null;
		switch (paramID) {
			case 2:
				/**
				 * Passing in null for the ViewGroup means that no initial scaling
				 * will be applied to the dialog's root view.
				 */
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// The track info dialog is created once with an empty content view.
				// onPrepareDialog fills trackInfoView each time the dialog is shown, and OK or
				// cancel clear showingTrackInfo so it is not restored later.
				Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).
						create();
				return dialog;
			case 3:
				// The indeterminate spinner covers the metadata fetch. Cancelling it stops the
				// running task, drops pendingItem and removes the dialog, so the next request
				// builds a new spinner.
				spinner = new ProgressDialog(this);
				spinner.setMessage(getString(R.string.getting_track_info));
				spinner.setIndeterminate(true);
				spinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						/**
						 * Cancel the task and remove the dialog.
						 */
						if (activeTask != null) {
							activeTask.cancel(true);
							activeTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return spinner;
		}

		return super.onCreateDialog(paramID);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When the share action is shown it goes into the toolbar if there is room, with the share
		// icon; otherwise the share item is removed from the inflated menu.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for an expandable playlist. If a refresh was asked for
		// before the menu existed, its spinner starts now that refreshItem is available.
		if (needRefresh) {
			/**
			 * Keep the refresh menu item so its progress
			 * can be started and stopped later.
			 */
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout bannerPanel = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.load(this, bannerPanel);
	}

	@Override
	protected void onDestroy() {
		/**
		 * Cancel the active metadata fetch task.
		 */
		if (activeTask != null) {
			activeTask.cancel(true);
			activeTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handle the options menu selection.
	 * @param item The menu item that was selected.
	 * @return true if handled, otherwise the superclass result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		int itemId = item.getItemId();

		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(Audio573484.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position and playback state are stored before the playlist is rebuilt,
				// so refreshPlaylistAdapter can scroll back to the same row.
				savePlaybackState();
				expandPlaylist();
				getAudioEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// Share text prefers the service's current track: its title unless empty or equal to
			// no_track, then its URL when the item allows sharing it. Otherwise it uses the local
			// current item. Example: title "Song" and a shareable URL u give the listening_to text
			// for "Song", a space, then u.
			case R.id.share:
				String nowPlayingText = "";
				if ((audioService != null) && audioService.hasCurrentTrack()) {
					String trackTitle = audioService.getCurrentTitle();
					if ((trackTitle != null) && (trackTitle.length() > 0) &&
							(trackTitle.equals(getString(R.string.no_track)) == false)) {
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem stream = audioService.getCurrentItem();
					if ((stream != null) && (stream.shouldShareUrl())) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText = nowPlayingText + " ";
						}
						nowPlayingText = nowPlayingText + stream.url;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					String siteName = AppUtils.getAppTitle(this, defaultColor);
					nowPlayingText = getString(R.string.listening_to, siteName);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				handled = true;
				break;
			// Shuffle menu items change the mode but leave handled false, so
			// super.onOptionsItemSelected also runs and its result is returned.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							Audio573484.this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}

		if (handled == false) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs after super.onPause and stores the scroll position, playback state and current
		// index each time the screen leaves the foreground.
		savePlaybackState();
		retainingInstance = false;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				/**
				 * Fill in the track info dialog.
				 */
				if (showingTrackInfo == true) {
					if (trackInfoView != null) {
						/**
						 * Set the title.
						 */
						TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (trackTitleView != null) {
							if (trackInfoTitle != null && (trackInfoTitle.length() > 0)) {
								trackTitleView.setText(trackInfoTitle);
							} else {
								trackTitleView.setText(getString(R.string.track_has_no_title));
							}
						}

						/**
						 * Set the artists.
						 */
						View trackArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View trackArtistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView trackArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
							if (trackArtistHeading != null) {
								trackArtistHeading.setVisibility(View.VISIBLE);
							}
							if (trackArtistLine != null) {
								trackArtistLine.setVisibility(View.VISIBLE);
							}
							if (trackArtistView != null) {
								trackArtistView.setText(trackInfoArtist);
								trackArtistView.setVisibility(View.VISIBLE);
							}
						} else {
							if (trackArtistHeading != null) {
								trackArtistHeading.setVisibility(View.GONE);
							}
							if (trackArtistLine != null) {
								trackArtistLine.setVisibility(View.GONE);
							}
							if (trackArtistView != null) {
								trackArtistView.setVisibility(View.GONE);
							}
						}

						/**
						 * Set the album.
						 */
						View trackAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
						View trackAlbumLine = trackInfoView.findViewById(R.id.album_line);
						TextView trackAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
							if (trackAlbumHeading != null) {
								trackAlbumHeading.setVisibility(View.VISIBLE);
							}
							if (trackAlbumLine != null) {
								trackAlbumLine.setVisibility(View.VISIBLE);
							}
							if (trackAlbumView != null) {
								trackAlbumView.setText(trackInfoAlbum);
								trackAlbumView.setVisibility(View.VISIBLE);
							}
						} else {
							if (trackAlbumHeading != null) {
								trackAlbumHeading.setVisibility(View.GONE);
							}
							if (trackAlbumLine != null) {
								trackAlbumLine.setVisibility(View.GONE);
							}
							if (trackAlbumView != null) {
								trackAlbumView.setVisibility(View.GONE);
							}
						}

						/**
						 * Set the year.
						 */
						View trackYearHeading = trackInfoView.findViewById(R.id.year_heading);
						View trackYearLine = trackInfoView.findViewById(R.id.year_line);
						TextView trackYearView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
							if (trackYearHeading != null) {
								trackYearHeading.setVisibility(View.VISIBLE);
							}
							if (trackYearLine != null) {
								trackYearLine.setVisibility(View.VISIBLE);
							}
							if (trackYearView != null) {
								trackYearView.setText(trackInfoYear);
								trackYearView.setVisibility(View.VISIBLE);
							}
						} else {
							if (trackYearHeading != null) {
								trackYearHeading.setVisibility(View.GONE);
							}
							if (trackYearLine != null) {
								trackYearLine.setVisibility(View.GONE);
							}
							if (trackYearView != null) {
								trackYearView.setVisibility(View.GONE);
							}
						}

						/**
						 * Set the shoutcast.
						 */
						View stationShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View stationShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView stationShoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
							if (stationShoutcastHeading != null) {
								stationShoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (stationShoutcastLine != null) {
								stationShoutcastLine.setVisibility(View.VISIBLE);
							}
							if (stationShoutcastView != null) {
								stationShoutcastView.setText(trackInfoShoutcast);
								stationShoutcastView.setVisibility(View.VISIBLE);
							}
						} else {
							if (stationShoutcastHeading != null) {
								stationShoutcastHeading.setVisibility(View.GONE);
							}
							if (stationShoutcastLine != null) {
								stationShoutcastLine.setVisibility(View.GONE);
							}
							if (stationShoutcastView != null) {
								stationShoutcastView.setVisibility(View.GONE);
							}
						}

						/**
						 * Set the description.
						 */
						View stationDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View stationDescriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView stationDescriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
							if (stationDescriptionHeading != null) {
								stationDescriptionHeading.setVisibility(View.VISIBLE);
							}
							if (stationDescriptionLine != null) {
								stationDescriptionLine.setVisibility(View.VISIBLE);
							}
							if (stationDescriptionView != null) {
								stationDescriptionView.setText(trackInfoDescription);
								stationDescriptionView.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The scroll is posted rather than applied at once, so it runs
									// after the new description text has been measured and the
									// restored offset trackInfoScrollY can be reached.
									scrollView.post(new Runnable() { public void run() { scrollView.scrollTo(0, trackInfoScrollY); } });
								}
							}
						} else {
							if (stationDescriptionHeading != null) {
								stationDescriptionHeading.setVisibility(View.GONE);
							}
							if (stationDescriptionLine != null) {
								stationDescriptionLine.setVisibility(View.GONE);
							}
							if (stationDescriptionView != null) {
								stationDescriptionView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case 3:
				// Picks a metadata source for pendingItem. Live streams use MetadataFetchTask,
				// unless their URL last gave bad html, in which case empty metadata is shown at
				// once. Assets are read through an AssetFileDescriptor by AssetInfoTask. All other
				// items go to RemoteInfoTask. If the asset cannot be opened, the task is dropped
				// and TrackInfoShowTask is posted.
				AudioItem item = pendingItem;
				if (item != null) {
					if (item.source.isLiveStream()) {
						/**
						 * Live stream: fetch the station metadata unless the
						 * last attempt for this URL returned bad html.
						 */
						if (hasNewHtml(item.url)) {
							pendingItem = item;
							TrackChoiceListener trackCallback = new TrackChoiceListener(this, item);
							MetadataFetchTask fetchTask = new MetadataFetchTask(trackCallback);
							activeTask = fetchTask;
							fetchTask.execute(new String[]{item.url});
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
						break;
					}
					pendingItem = item;
					MetadataLoadListener trackCallback = new MetadataLoadListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(trackCallback);
						activeTask = assetTask;
						try {
							/**
							 * The url is the asset's filename, relative to the data folder.
							 */
							String filename = item.url;
							// Asset paths are relative to the playlist folder: folder "audio" and
							// url "track1.mp3" open "audio/track1.mp3", while a null or empty
							// folder opens "track1.mp3".
							String dataFolder = playlist.folder;
							if ((dataFolder != null) && ("".equals(dataFolder) == false)) {
								filename = dataFolder + "/" + filename;
							}

							AssetFileDescriptor afd = Audio573484.this.getAssets().openFd(filename);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException ioe) {
							ioe.printStackTrace();
							activeTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new TrackInfoShowTask(this, item));
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(trackCallback);
						activeTask = remoteTask;
						remoteTask.execute(new String[]{item.url});
					}
				} else {
					// With no item to describe, the error task is posted to the handler instead of
					// starting a fetch.
					if (handler != null) {
						handler.post(new TrackInfoErrorTask(this));
					}
				}
				break;
		}
	}

	/**
	 * Check the shuffle and repeat submenu items matching the current modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the stored modes each time the menu opens:
		// shuffle_mode_on for any shuffle mode other than SEQUENTIAL, and repeat_mode_single or
		// repeat_mode_all for ONE_TRACK or ALL_TRACKS, with off as the default for both.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int defaultItemId = R.id.shuffle_mode_off;
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				if (currentShuffleMode != Playlist.ShuffleMode.SEQUENTIAL) {
					defaultItemId = R.id.shuffle_mode_on;
				}
				item = submenu.findItem(defaultItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int defaultItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						defaultItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						defaultItemId = R.id.repeat_mode_all;
						break;
				}
				item = submenu.findItem(defaultItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Completes a pending sound request once storage permission is granted.
	 * Request codes 1, 2 and 3 stand for ringtone, notification and alarm.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		// The storage request was made with the sound's own code (1, 2 or 3), so the code alone
		// picks the sound type. An empty grantResults array counts as denied.
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared whatever the outcome, including codes passed on to the superclass, so a stale
		// index is never reused.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist, the manager's status decides what happens: EXPANDED rebuilds
		// the playlist, SAVED reloads the saved copy with a 24-hour max age, and any other status
		// does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio573484_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@SuppressWarnings("deprecation")
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the framework keeps a non-configuration instance during a configuration change,
		// and cleared again in onPause.
		retainingInstance = true;
		Object instance = super.onRetainCustomNonConfigurationInstance();
		return instance;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The pending item is stored only while a fetch is under way; onCreate then sets
		// wasInMenusState and the next showDialog(3) prepare can start the fetch again.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored trackInfoScrollY is not written.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		IntentFilter intentFilter = null;

		super.onStart();

		/**
		 * Bind the local AudioService.
		 */
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound) {
			if (!serviceBindPending) {
				serviceBindPending = true;
				Intent audioIntent = new Intent("com.soltevo.jalil_palermo.audio.action.START", null,
						Audio573484.this, AudioService.class);
				audioIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
				bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

		if (!cacheServiceBound) {
			// The bound flag is the return value of bindService, so a failed bind leaves it false
			// and onStop does not unbind.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		/**
		 * Register for the various local broadcasts.
		 */
		if (audioReceiver == null) {
			// Each receiver is registered only when its field is null, and onStop unregisters it
			// and nulls the field, so every start registers each receiver exactly once.
			intentFilter = new IntentFilter("com.soltevo.jalil_palermo.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.soltevo.jalil_palermo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.soltevo.jalil_palermo.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.soltevo.jalil_palermo.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.soltevo.jalil_palermo.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (cacheReceiver == null) {
			intentFilter = new IntentFilter("com.soltevo.jalil_palermo.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.soltevo.jalil_palermo.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.soltevo.jalil_palermo.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {
			intentFilter = new IntentFilter("com.soltevo.jalil_palermo.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.soltevo.jalil_palermo.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			intentFilter = new IntentFilter("com.soltevo.jalil_palermo.Audio573484.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.soltevo.jalil_palermo.Audio573484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.soltevo.jalil_palermo.Audio573484.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.soltevo.jalil_palermo.Audio573484.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.soltevo.jalil_palermo.Audio573484.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Refreshes the controls right away from whatever service reference is already held;
		// onServiceConnected refreshes them again once the binding completes.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		/**
		 * Save an expandable playlist that has not been saved yet.
		 */
		if (playlistExpandable && (!Audio573484_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}

		/**
		 * Cancel the cache sync task.
		 */
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding depends on whether bindService was called, not on whether it connected, so a
		// pending binding is released too.
		if (serviceBound || serviceBindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindPending = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheService = null;
		}

		/**
		 * Unregister receivers.
		 */
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		/**
		 * Clear references.
		 */
		titleView = null;
		// Views are looked up again lazily after the next start, through setTrackTitle and
		// refreshPlaybackUi.
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
		/**
		 * Use the received color for the controls bar background.
		 */
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsBar != null) {
				controlsBar.setBackgroundColor(toolbarColor);
			}
		}

		applyColorTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The text to use when sharing a track.
	 * @param item The item used to build the text
	 * @return The "listening to" text for the item
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Builds "title (album, artist, year)" from the non-empty fields. Example: title "Song",
		// album "A", artist "B", no year gives "Song (A, B)"; title only gives "Song". A shareable
		// URL is appended after a space. With no title, the URL alone is used. The result always
		// goes through the listening_to format, even when empty.
		String nowPlayingText = "";
		if (item != null) {
			String itemTitle = item.title;
			if ((itemTitle != null) && (itemTitle.length() > 0)) {
				boolean hasAlbum = false;
				boolean hasArtists = false;
				boolean hasYear = false;
				String album = item.album;
				String artists = item.artist;
				String year = item.year;
				hasAlbum = ((album != null) && (album.length() > 0));
				hasArtists = ((artists != null) && (artists.length() > 0));
				hasYear = ((year != null) && (year.length() > 0));
				final boolean hasAdditionalInfo = hasAlbum || hasArtists || hasYear;
				if (hasAdditionalInfo) {
					nowPlayingText = itemTitle + " (";
					if (hasAlbum) {
						nowPlayingText = nowPlayingText + album;
						if (hasArtists) {
							nowPlayingText = nowPlayingText + ", " + artists;
						}
						if (hasYear) {
							nowPlayingText = nowPlayingText + ", " + year;
						}
					} else if (hasArtists) {
						nowPlayingText = nowPlayingText + artists;
						if (hasYear) {
							nowPlayingText = nowPlayingText + ", " + year;
						}
					} else { // hasYear
						nowPlayingText = nowPlayingText + year;
					}
					nowPlayingText = nowPlayingText + ")";
				} else {
					nowPlayingText = itemTitle;
				}

				if (item.shouldShareUrl()) {
					String url = item.url;
					if (nowPlayingText.length() > 0) {
						nowPlayingText = nowPlayingText + " ";
					}
					nowPlayingText = nowPlayingText + url;
				}
			} else {
				String url = item.url;
				if ((url != null) && (url.length() > 0)) {
					nowPlayingText = item.url;
				}
			}
		}
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	/**
	 * Used when setting ringtones, notifications, and alarms,
	 * which needs the storage permission.
	 * @param requestCode
	 * 1 for ringtone, 2 for notification sound, 3 for alarm sound.
	 * @param trackIndex
	 * The track position in the list.
	 */
	private void setSoundWithStoragePermission(final int requestCode, final int trackIndex) {
		// The request is recorded first, so the permission dialog's callbacks and
		// onRequestPermissionsResult can finish it. If storage is already granted, the sound
		// service starts at once and the record is cleared.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(Audio573484.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio573484.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);
				showChoiceDialog(message, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio573484.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(Audio573484.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					startSetSoundService(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetSoundService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetSoundService(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * @param maxCacheAge
	 * the maximum age, in milliseconds, of a saved playlist that may be used.
	 */
	private void loadPlaylistWithMaxAge(final long maxCacheAge) {
		// Asks the playlist manager to load "Audio573484_playlist.json" if it is no older than
		// maxCacheAge; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcast.
		Intent intent = new Intent("com.soltevo.jalil_palermo.Audio573484.PlaylistManager.action.LOAD", null,
				Audio573484.this, Audio573484_PlaylistManager.class);
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", "Audio573484_playlist.json");
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
		startService(intent);
	}

	/**
	 * Fills the track info fields from the item and the stream metadata.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata trackMetadata) {
		// Metadata is used only when it is not the shared empty instance, compared by reference.
		// The title then gains the stream description after a blank line, and the shoutcast block
		// lists online status (non-zero status means online), current and unique listeners, peak,
		// maximum and bitrate, one per line.
		if ((trackMetadata != null) && (trackMetadata != TrackMetadata.empty())) {
			String endl = System.getProperty("line.separator");
			if (trackMetadata.getDescription().length() > 0) {
				trackInfoTitle = item.title + endl + endl + trackMetadata.getDescription();
			} else {
				trackInfoTitle = item.title;
			}
			String online;
			if (trackMetadata.status != 0) {
				online = getString(R.string.metadata_status_online);
			} else {
				online = getString(R.string.metadata_status_offline);
			}
			trackInfoShoutcast = online + endl +
					getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + endl +
					getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + endl +
					getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + endl +
					getString(R.string.metadata_bitrate, trackMetadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Shows the track info dialog for an audio item.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
		// The task and pending item are cleared at once, so a state save from now on does not
		// restore the fetch. The dialog steps are posted to the main thread: remove the spinner,
		// fill the fields, reset the scroll to 0, then show dialog 2.
		activeTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, trackMetadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.url);
				}
			});
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int newColor;
			// Any mode that is not SHUFFLE, default included, sets the plain shuffle drawable and
			// the inactive tint; SHUFFLE keeps the current drawable and uses the active tint.
			switch (shuffleMode) {
				default:
				case SEQUENTIAL:
					Drawable shuffleDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleButton.setImageDrawable(shuffleDrawable);
					newColor = inactiveIconColor;
					break;
				case SHUFFLE:
					newColor = activeIconColor;
					break;
			}
			shuffleButton.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The local playlist is shuffled when shuffle is turned on. The service's playlist is shuffled
	 * too only when it is a different object, so a shared instance is not shuffled twice. The mode
	 * is stored under "PLAYLIST_MODE", where getShuffleMode reads it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			boolean needsShuffle = playlist != null ? !servicePlaylist.isSameInstance(playlist) : true;
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && needsShuffle) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);
		SharedPreferences preferences = getActivityPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			Drawable repeatDrawable = null;
			int newColor;
			// OFF uses the plain repeat drawable with the inactive tint; ONE_TRACK uses the
			// repeat-one drawable and ALL_TRACKS the plain drawable, both ending with the active
			// tint from the last setColorFilter.
			switch (repeatMode) {
				case OFF:
					repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatIcon.setImageDrawable(repeatDrawable);
					newColor = inactiveIconColor;
					break;
				case ONE_TRACK:
					repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					repeatIcon.setImageDrawable(repeatDrawable);
					newColor = activeIconColor;
					break;
				case ALL_TRACKS:
					repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatIcon.setImageDrawable(repeatDrawable);
					newColor = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
					repeatIcon.setColorFilter(newColor);
					newColor = activeIconColor;
					break;
				default:
					repeatDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatIcon.setImageDrawable(repeatDrawable);
					newColor = inactiveIconColor;
					break;
			}
			repeatIcon.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode goes to the service, the local playlist and the icon, and is stored under
	 * "REPEAT_MODE" so getRepeatMode and the next launch read the same value.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		SharedPreferences preferences = getActivityPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0)) {
			showToast(toastText);
		}
	}

	/**
	 * Shows a dialog whose positive and negative buttons share one listener.
	 */
	private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, so the listener must switch on the button id;
		// cancelling by back or touching outside goes to the separate cancel listener.
		android.support.v7.app.AlertDialog.Builder messageBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		messageBuilder.setMessage(message).
				setPositiveButton(android.R.string.ok, clickListener).
				setNegativeButton(android.R.string.cancel, clickListener).
				setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog messageDialog = messageBuilder.create();
		messageDialog.show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only while playing this screen's playlist; in every other case play is
		// shown, and at most one of the two is ever visible.
		boolean showPause = playing && isPlaylistLoadedInService();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * @return whether the cached file at the given path exists.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		// The cache item holds the file's full path. Null or empty names, or no bound cache service,
		// count as not available.
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(fileName).exists();
	}

	/**
	 * @param html
	 * The URL to check
	 * @return
	 * true if the URL differs from the last one that returned bad html
	 */
	private boolean hasNewHtml(String html) {
		boolean hasNewHtml = false;
		hasNewHtml = (html != null && (html.equals(lastBadHtml) == false));
		return hasNewHtml;
	}

	/**
	 * The request is remembered before the dialog opens. OK opens the system write-settings page
	 * for this package with request code 50, which onActivityResult matches; cancel or back clears
	 * the request.
	 */
	private void requestWriteSettingsWithDialog(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showChoiceDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = null;

								intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.soltevo.jalil_palermo"));
								startActivityForResult(intent, 50);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Brings the given playlist in line with the service's playlist
	 * and hands it to the service.
	 */
	private void updatePlaylistState(Playlist newPlaylist) {
		// When the service holds another object, it must still be the same playlist; otherwise
		// nothing is handed over. The service's current index is carried over, or, if that index
		// no longer matches the playing item, the item is found in the new list by identity and
		// then by URL. Example: the item at service index 4 is found at index 2 in newPlaylist, so
		// 2 becomes current.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	private void showToast(String message) {
		// Null or empty messages are ignored.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets the colors of the playback controls. If the given
	 * color is -1, the color is derived from the toolbar theme.
	 * @param textColor The color for the active controls.
	 */
	private void applyColorTheme(int textColor) {
		if (textColor == -1) {
			int toolbarThemeId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				activeIconColor = ThemeUtils.getThemeTint(ThemeUtils.getThemeContext(this, toolbarThemeId));
			}
		} else {
			activeIconColor = textColor;
		}

		// Inactive icons take the toolbar theme's secondary tint. Without a toolbar theme, or when that
		// theme has none, they use the active color unchanged.
		inactiveIconColor = activeIconColor;
		int toolbarThemeId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveIconColor = ThemeUtils.getAccentTint(ThemeUtils.getThemeContext(this, toolbarThemeId), activeIconColor);
		}

		// Play, pause, previous, next and both time and title texts use the active color; shuffle
		// and repeat start with the inactive color until their update methods tint them.
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView statusText = (TextView) findViewById(R.id.track_title);
		if (statusText != null) {
			statusText.setTextColor(activeIconColor);
		}

		statusText = (TextView) findViewById(R.id.time_current);
		if (statusText != null) {
			statusText.setTextColor(activeIconColor);
		}

		button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		statusText = (TextView) findViewById(R.id.time_total);
		if (statusText != null) {
			statusText.setTextColor(activeIconColor);
		}
	}

	/**
	 * Starts the SetRingtoneService.
	 * @param trackIndex
	 * The index of the track in the playlist.
	 * @param ringtoneType
	 * The type of sound to set the track as: ringtone,
	 * notification sound, or alarm.
	 */
	private void startSetSoundService(int trackIndex, int ringtoneType) {
		/**
		 * First check whether external storage is available.
		 */
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// Checks run in this order: a valid index, no live stream, and telephony when the
			// sound is a ringtone. Each failure shows a toast naming the reason. Otherwise the
			// item, the playlist folder and the sound type go to SetRingtoneService.
			AudioItem itemToSet = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					itemToSet = playlist.getItem(trackIndex);
				}
				if (itemToSet != null) {
					if (itemToSet.source.isLiveStream() == true) {
						String soundTypeName = getSoundTypeName(ringtoneType);
						String message = getString(R.string.unable_to_set_live_stream,
								soundTypeName);
						Toast.makeText(Audio573484.this, message, Toast.LENGTH_LONG).show();
						return;
					}
					if ((hasTelephony() == false) &&
							(ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(Audio573484.this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent ringtoneIntent = new Intent(Audio573484.this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.AUDIO_ITEM", itemToSet);
					ringtoneIntent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
				} else {
					Toast.makeText(Audio573484.this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio573484.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String soundTypeName = getSoundTypeName(ringtoneType);
			String message = getString(R.string.unable_to_set_no_external_storage,
					soundTypeName);
			Toast.makeText(Audio573484.this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up on first use and cached, so the call is a no-op when the layout lacks
	 * R.id.time_total.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Plays the specified track.
	 * @param position
	 * The position of the track to play.
	 */
	private void playTrackAt(int position) {
		// The current index is set even if nothing is played. Playback needs both an adapter row
		// at that position and a service reference. titleView is cleared so refreshPlaybackUi
		// writes the new title. If the service is not bound yet, the play intent is also used to
		// bind, and the connection callback refreshes the UI.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
		if (((playlistAdapter != null) ? playlistAdapter.getItem(position) : null) != null && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setPlayOnLoad(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null,
					Audio573484.this, audioService.getClass());
			playIntent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", position);
			startService(playIntent);
			titleView = null;

			/**
			 * Bind to the audio service if needed, otherwise refresh the UI now.
			 */
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Human-readable sound type names.
	 * @param ringtoneType the sound type
	 * @return the string for the type name
	 */
	private String getSoundTypeName(int ringtoneType) {
		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException.
		int resId = -1;
		switch (ringtoneType) {
			case(RingtoneManager.TYPE_RINGTONE): {
				resId = R.string.ringtone;
				break;
			}
			case(RingtoneManager.TYPE_NOTIFICATION): {
				resId = R.string.notification_sound;
				break;
			}
			case(RingtoneManager.TYPE_ALARM): {
				resId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		String soundTypeName = getString(resId);
		return soundTypeName;
	}

	private void setTrackTitle(String title) {
		// The text is stored even when the view is missing, so it is saved with the instance state
		// and compared by later refreshes.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Builds a fresh playlist description with the same key and id as onCreate and hands it to the
	 * manager through a static setter. The manager is then sent the four resource array ids and
	 * told to save the result, and the refresh spinner starts until PLAYLIST_EXPANDED or an
	 * expansion error arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.soltevo.jalil_palermo.Audio573484.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio573484_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio573484/playlist_1013524_865048_573484";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio573484_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio573484_track_files);
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio573484_track_titles);
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio573484_track_descriptions);
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio573484_track_types);
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", "Audio573484_playlist.json");
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void refreshPlaylistAdapter() {
		// The adapter is created on the first call and fed the new playlist on later ones, then
		// the list scrolls to the saved "listIndex" (0 if none). With both a playlist and a
		// service present, any pending autoplay is used up in the same way as in
		// onServiceConnected.
		if (playlistView == null) {
			return;
		}
		PlaylistAdapter playlistAdapter = null;
		if (playlistView.getAdapter() == null) {
			playlistAdapter = new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_audio573484);
			playlistView.setAdapter(playlistAdapter);
		} else {
			playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			final int firstVisibleItem = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrackIndex >= 0) {
				boolean isRunningPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isRunningPlaylist)) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (autoPlayPending) {
				boolean isRunningPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isRunningPlaylist)) {
					playTrackAt(0);
				}
			} else {
				// With no pending autoplay there is nothing to clear.
				return;
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getActivityPreferences() {
		// Modes live in a named preferences file, while the list position uses this activity's own
		// getPreferences file.
		return getSharedPreferences("com.soltevo.jalil_palermo.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The stored name goes through valueOf, so an unknown name would throw. The fallbacks to
		// the playlist, the service and OFF are reached only when no preferences object is
		// returned.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getActivityPreferences();
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same lookup as getRepeatMode, with key "PLAYLIST_MODE" and SEQUENTIAL as both the stored
		// default and the last fallback.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getActivityPreferences();
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void savePlaybackState() {
		// If no row is fully visible, NO_POSITION is stored as 0. The playback state name and
		// current index are written only when a playlist exists; commit writes synchronously.
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlaylistLoadedInService() {
		// True only when the service and the local playlist exist and the service holds the same
		// playlist; the pause display, seeking, broadcasts and previous/next routing all depend on
		// it.
		return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * @return true if this app may change system settings (always true
	 * before Android 6.0).
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(Audio573484.this);
		}
		return canWrite;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only a phone type of
		// PHONE_TYPE_NONE counts as none.
		return (telephonyManager == null) ||
				(telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void startRefreshAnimation() {
		/**
		 * Start the progress now if the menu item exists,
		 * otherwise remember to start it later.
		 */
		refreshPending = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshPending = false;
		}
	}

	private void resetProgress() {
		// Sets the seek bar to 0 and the current time to "0:00"; the total time is left unchanged.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void stopRefreshAnimation() {
		// The flag is cleared even when the menu item does not exist yet, so a later
		// onCreateOptionsMenu does not restart the spinner.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshPending = false;
	}

	private void refreshPlaybackUi() {
		// The seek bar is enabled only when the service holds this playlist. Its max becomes the
		// track duration, a position or duration of -1 shows "0:00", and the title is replaced
		// when none is shown or it reads no_track. While playing, progressUpdater is scheduled
		// after 1000 ms.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) &&
					(isPlaylistLoadedInService())) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null || statusText == null || (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getCurrentTitle());
					}
					int progress = audioService.getPosition();
					String progressText = "0:00";
					if (progress != -1) {
						seekBar.setProgress(progress);
						progressText = TimeFormat.format(progress);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(progressText);
					int duration = audioService.getDuration();
					String durationText = "0:00";
					if (duration != -1) {
						durationText = TimeFormat.format(duration);
					}
					setTotalTimeText(durationText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is set again on every refresh. Only user drags seek, and only while
				// this playlist is in the service; the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						if (fromUser == true) {
							if (audioService != null) {
								/**
								 * Only seek when our playlist is loaded in the service.
								 */
								if (isPlaylistLoadedInService() == true) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Without this playlist in the service the controls return to idle: disabled seek
				// bar, play button, "0:00" times, no_track title and no blinking.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void savePlaylist() {
		// The playlist reaches the manager through its static current-playlist setter, not the
		// intent, so it must be set before the SAVE request starts.
		Intent intent = new Intent("com.soltevo.jalil_palermo.Audio573484.PlaylistManager.action.SAVE", null,
				this, Audio573484_PlaylistManager.class);
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", "Audio573484_playlist.json");
		Audio573484_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Needs currentTimeView to have been looked up; otherwise the blinker is left running.
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Re-posts itself every 1000 ms while the service reports playing and stops once it does not.
	 * A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormat.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.soltevo.jalil_palermo.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.soltevo.jalil_palermo.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED take the manager's playlist with the stored modes and sync it with the
	 * service. NOT_LOADED starts an expansion. ERROR stops the spinner only for ERROR_EXPANDING;
	 * SAVED is ignored.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String status = null;
			Playlist newPlaylist = null;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			PlaylistStatus playlistStatus;

			if ("com.soltevo.jalil_palermo.Audio573484.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				/**
				 * Whether the service should be given the new playlist.
				 */
				boolean autoplay = true;
				// Decided before the local playlist is replaced. The service gets the new list
				// only if it has no playlist or holds the same one; a service playing some other
				// playlist is left alone.
				if ((audioService == null) ||
						((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					autoplay = false;
				}
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				newPlaylist = Audio573484_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updatePlaylistState(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					// The loaded playlist is saved again right away, now carrying the stored
					// repeat and shuffle modes.
					savePlaylist();
					if (autoplay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					refreshPlaybackUi();
					if ((audioService != null) && (isPlaylistLoadedInService()) &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.soltevo.jalil_palermo.Audio573484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				/**
				 * No playlist was loaded, so expand one.
				 */
				expandPlaylist();
			} else if ("com.soltevo.jalil_palermo.Audio573484.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean autoplay = true;
				if ((audioService == null) ||
						((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					autoplay = false;
				}
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				newPlaylist = Audio573484_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updatePlaylistState(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					if (autoplay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				/**
				 * If we were refreshing, stop the refresh.
				 */
				stopRefreshAnimation();
			} else if (!"com.soltevo.jalil_palermo.Audio573484.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.soltevo.jalil_palermo.Audio573484.PlaylistManager.broadcast.ERROR".equals(action)) {
				status = intent.getStringExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
					playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Downloaded, deleted and error broadcasts all end in a cache sync; only a non-empty
			// error message also shows a toast.
			String errorMessage = intent.getStringExtra("com.soltevo.jalil_palermo.extra.ERROR_MESSAGE");
			if ((errorMessage != null) && (errorMessage.length() > 0)) {
				Toast.makeText(Audio573484.this, errorMessage, Toast.LENGTH_LONG).show();
			}
			startCacheSync();
		}
	}

	/**
	 * Brings the rows' cache state in line with the cache service.
	 */
	private void startCacheSync() {
		// Cancelling stops the old task's loops at the next item and makes its onPostExecute skip
		// the redraw, so only the newest sync updates the list.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			/**
			 * Ignore broadcasts while our playlist is not loaded in the service.
			 */
			if (isPlaylistLoadedInService() == false) {
				return;
			}

			if ("com.soltevo.jalil_palermo.broadcast.STATE_CHANGED".equals(action)) {
				String internalStateName = intent.getStringExtra("com.soltevo.jalil_palermo.extra.STATE");
				intent.getIntExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.PlaybackState constant; a missing or
				// unknown name makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(internalStateName)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getCurrentTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is cleared unless it already reads no_track.
						if (statusText != null && (statusText.equals(getString(R.string.no_track)) == false)) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.soltevo.jalil_palermo.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekBarPosition = intent.getIntExtra("com.soltevo.jalil_palermo.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekBarPosition);
					setCurrentTimeText(TimeFormat.format(seekBarPosition));
				}
			} else if ("com.soltevo.jalil_palermo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.soltevo.jalil_palermo.extra.NOW_PLAYING_TEXT");
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// While stopped, a new now-playing text is blanked unless the title currently
					// reads no_track; empty text always becomes no_track.
					if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
						if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if (!"com.soltevo.jalil_palermo.broadcast.TRACK_CHANGED".equals(action)
					&& "com.soltevo.jalil_palermo.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.soltevo.jalil_palermo.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Synchronizes the cache states of the playlist's items
	 * with the files and the playback state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, since doInBackground reads the playlist, the services and
		 * the file check through it.
		 */
		Audio573484 activity;
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			final AudioCacheService cacheService = activity.cacheService;
			if ((activity.playlist != null) && (cacheService != null)) {
				boolean storageAvailable = NetworkState.isCacheKeepEnabled();
				boolean downloadAllowed = NetworkState.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					final boolean isRunningPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is running, each row is compared with
					// AudioItem.empty() instead of the service's current item.
					final AudioItem currentAudioItem = isRunningPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int itemCount = activity.playlist.size();
					for (int ii = 0; (ii < itemCount) && (isCancelled() == false); ++ii) {
						AudioItem item = activity.playlist.getItem(ii);
						if (item != null) {
							final String url = item.url;
							final boolean isCurrentItem = item.isSameTrack(currentAudioItem);
							if (cacheService.isDownloaded(url)) {
								CacheItem cacheItem = cacheService.getItem(url);

								/**
								 * Bring the cache state in line with the files on storage.
								 */
								if (cacheItem.keepFile) {
									// A kept file that is missing, or is on storage that is not
									// enabled, loses its downloaded mark.
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath))) {
										cacheService.setItemDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
										cacheService.setItemDownloaded(url, true);
									} else {
										cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// QUEUED items are handed to the download queue only while
								// auto-download is enabled and the item is downloadable and not
								// live. Rows left PLAYING or STREAMING that are not the running
								// current track become STOPPED.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									/**
									 * Start queued downloads.
									 */
									if (item.isDownloadable() && (item.source.isLiveStream() == false)) {
										cacheService.enqueueDownload(item.url);
									}
								} else if (((cacheState == CacheItem.CacheState.PLAYING) ||
										(cacheState == CacheItem.CacheState.STREAMING)) &&
										(!isRunningPlaylist || !isCurrentItem)) {
									/**
									 * The item is no longer playing.
									 */
									cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							/**
							 * Update the state of the current item.
							 */
							if (isRunningPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					final int itemCount = activity.playlist.size();
					for (int ii = 0; (ii < itemCount) && (isCancelled() == false); ++ii) {
						AudioItem item = activity.playlist.getItem(ii);
						if (item != null) {
							String url = item.url;
							if (cacheService.isDownloaded(url)) {
								CacheItem cacheItem = cacheService.getItem(url);

								/**
								 * Bring the cache state in line with the files on storage.
								 */
								if (cacheItem.keepFile) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
										continue;
									}
									cacheService.setItemDownloaded(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.filePath)) {
										cacheService.setItemDownloaded(url, true);
									} else {
										cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// The flag says whether any cache state was written, and onPostExecute redraws only
			// then.
			return new Boolean(changed);
		}
		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread and redraws the list only when the task was not cancelled
			// and something changed.
			final Boolean changed = (Boolean)result;
			/**
			 * Update the UI if something changed.
			 */
			if ((isCancelled() == false) && changed && (activity.playlistView != null)) {
				final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
