/*
 * Shows one audio playlist as a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. onStart binds both services and registers four local broadcast receivers;
 * onStop cancels the cache sync, unbinds the services and unregisters the receivers, so service
 * fields and receivers are live only between those two calls. The playlist is either built at once
 * from resource arrays or, when Playlist.isExpandable says so, requested from
 * Audio573480_PlaylistManager, which hands the result back through its static current playlist and
 * a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. Broadcasts about playback state, position and
 * text update the seek bar, time labels and title, while CacheSyncTask brings each row's cache
 * state in line with the files on a worker thread. Shuffle and repeat modes persist in a named
 * preferences file, and the list scroll position in the activity's own preferences.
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
import android.support.v4.content.ContextCompat;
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
 * The activity is its own click listener for the control buttons and also the adapter's
 * track-click and context-menu listener, so PlaylistAdapter calls back into onPlaylistItemSelected
 * and onPlaylistContextMenu with a row index.
 */
public class Audio573480 extends AndromoActivity implements View.OnClickListener,
	                                                            PlaylistAdapter.TrackClickListener,
	                                                            PlaylistAdapter.ContextMenuListener
{
	/**
	 * Registered in onStart for the cache service's DOWNLOADED, DELETED and ERROR broadcasts.
	 * Every one of them restarts the cache sync, with or without an error, so row states follow
	 * the cache after each change.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String errorMessage = intent.getStringExtra("com.soltevo.jalil_palermo.extra.ERROR_MESSAGE");
			// An empty message is treated like a missing one, so only a non-blank error reaches
			// the user; the sync below runs in both cases.
			if (errorMessage != null && errorMessage.length() > 0)
			{
				Toast.makeText(Audio573480.this, errorMessage, Toast.LENGTH_LONG).show();
			}
			startCacheSync();
		}
	}

	/**
	 * Turns playback broadcasts from the audio service into UI updates. It is registered through
	 * the LocalBroadcastManager only between onStart and onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is dropped unless the bound service is playing this activity's
			// playlist, so playback of another list never moves this screen's seek bar, buttons or
			// title.
			if (!isPlayingCurrent()) return;

			if ("com.soltevo.jalil_palermo.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.soltevo.jalil_palermo.extra.STATE");

				// Read but not used.
				intent.getIntExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);

				// valueOf throws IllegalArgumentException for a name that is not a PlaybackState
				// and NullPointerException when the STATE extra is missing, so a STATE_CHANGED
				// sender must always include a valid state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state)
				{
					// Preparing counts as playing for the buttons, and both the time label and the
					// seek bar restart at zero for the track being loaded.
					case Preparing:
						if (Audio573480.this.audioService != null)
						{
							setTrackTitle(Audio573480.this.audioService.getCurrentTitle());
						}

						updatePlayPauseButtons(true);
						startBlinking();

						// Reset position text and seek bar progress.
						if (Audio573480.this.seekBar != null) Audio573480.this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");

						break;

					// onStop sets seekBar to null, so it is looked up again here before being
					// reset.
					case Stopped:
						if (Audio573480.this.seekBar == null)
						{
							Audio573480.this.seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (Audio573480.this.seekBar != null)
						{
							Audio573480.this.seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						startBlinking();

						// A null status or the 'no track' text is left on screen; any other text,
						// such as a track title or an error shown earlier, is cleared when
						// playback stops.
						if (Audio573480.this.statusText == null ||
							Audio573480.this.statusText.equals(getString(R.string.no_track)))
						{
							// Leave the current text in the display
						}
						else
						{
							// Clear the display
							setTrackTitle("");
						}

						break;

					// Playing runs a full resync through updateFromService, which reloads
					// duration, position and title from the service and posts the one-second
					// position updater.
					case Playing:
						isResyncEnabled();

						// Resync with the current state of the service.
						updateFromService();

						updatePlayPauseButtons(true);
						startBlinking();
						break;

					// Only Paused starts the blink; Preparing, Stopped and Playing call
					// startBlinking, which stops any blink and leaves the current time visible.
					case Paused:
						updatePlayPauseButtons(false);
						if (Audio573480.this.blinkController != null) Audio573480.this.blinkController.start();
						break;

					default:
						break;
				}

				// Every state change redraws all rows, so rows whose look depends on the playback
				// state are brought up to date.
				RecyclerView.Adapter adapter = Audio573480.this.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.soltevo.jalil_palermo.broadcast.POSITION_CHANGED".equals(action))
			{
				// The SEEK_POSITION extra, 0 when absent, goes straight to the seek bar and
				// through TimeFormat.format to the label; without a seek bar the broadcast changes
				// nothing.
				if (Audio573480.this.seekBar != null)
				{
					int position;
					position = intent.getIntExtra("com.soltevo.jalil_palermo.extra.SEEK_POSITION", 0);
					Audio573480.this.seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
				else
				{
					isPositionLoggingEnabled();
				}
			}
			else if ("com.soltevo.jalil_palermo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingEnabled();

				String text;
				text = intent.getStringExtra("com.soltevo.jalil_palermo.extra.NOW_PLAYING_TEXT");

				// A missing or empty text is shown as the 'no track' string.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					// If we are stopped, don't clear an error message.
					if (Audio573480.this.audioService != null &&
						Audio573480.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						Audio573480.this.statusText != null &&
						!Audio573480.this.statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}

				setTrackTitle(text);
			}
			else if ("com.soltevo.jalil_palermo.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do here
			}
			else if ("com.soltevo.jalil_palermo.broadcast.ERROR".equals(action))
			{
				// A null description leaves the title as it is; an empty one blanks it.
				String desc = intent.getStringExtra("com.soltevo.jalil_palermo.extra.ERROR_MESSAGE");
				if (desc != null)
				{
					setTrackTitle(desc);
				}
			}
		}
	}

	/**
	 * Handles results from Audio573480_PlaylistManager. The loaded or expanded list is not carried
	 * in the intent; it is read from the manager's static current playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.soltevo.jalil_palermo.Audio573480.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// exactMatch is computed before this.playlist is replaced, so it compares the
				// service's list with the old one: true when the service has no list or already
				// plays this playlist, false when no service is bound.
				boolean exactMatch =
					(Audio573480.this.audioService != null &&
					 (Audio573480.this.audioService.getPlaylist() == null ||
					  Audio573480.this.audioService.getPlaylist().isSamePlaylist(Audio573480.this.playlist)));

				// Both modes are read from the preferences file before the swap and copied onto
				// the loaded list below.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the playlist prepared by the playlist manager.
				Playlist loadedPlaylist = Audio573480_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					Audio573480.this.playlist = loadedPlaylist;

					// Copy modes that are only set at runtime.
					Audio573480.this.playlist.repeatMode = repeatMode;
					Audio573480.this.playlist.shuffleMode = shuffleMode;

					// syncServicePlaylist may hand the new list to the service and point its
					// current index at the item the service is playing; it returns at once when no
					// service is bound.
					syncServicePlaylist(Audio573480.this.playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Saving right after a load writes the list back with the runtime modes
					// applied, through the manager's static current playlist.
					savePlaylist();

					// exactMatch can only be true with a bound service, so audioService is
					// non-null inside this block.
					if (exactMatch)
					{
						Audio573480.this.audioService.setPlaylist(Audio573480.this.playlist);
						// Every setPlaylist call in this class is followed by setting
						// playerType to 0. Keep the two together.
						Audio573480.this.audioService.playerType = 0;
					}

					isResyncEnabled();
					updateFromService();
					isPositionLoggingEnabled();

					// A paused service on this list makes the current time blink, the same rule
					// onServiceConnected applies after binding.
					if (Audio573480.this.audioService != null)
					{
						if (isPlayingCurrent() && Audio573480.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (Audio573480.this.blinkController != null) Audio573480.this.blinkController.start();
						}
					}

					isDebugBuild();
				}
			}
			else if ("com.soltevo.jalil_palermo.Audio573480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no saved playlist could be loaded, the list is rebuilt through the
				// manager's expand action, which also shows the refresh progress.
				expandPlaylist();
			}
			else if ("com.soltevo.jalil_palermo.Audio573480.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as PLAYLIST_LOADED, except that no save is started here because
				// expandPlaylist already asked the manager to save after expanding.
				boolean exactMatch =
					(Audio573480.this.audioService != null &&
					 (Audio573480.this.audioService.getPlaylist() == null ||
					  Audio573480.this.audioService.getPlaylist().isSamePlaylist(Audio573480.this.playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the playlist prepared by the playlist manager.
				Playlist loadedPlaylist = Audio573480_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					Audio573480.this.playlist = loadedPlaylist;

					// Copy modes that are only set at runtime.
					Audio573480.this.playlist.repeatMode = repeatMode;
					Audio573480.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Audio573480.this.playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (exactMatch)
					{
						Audio573480.this.audioService.setPlaylist(Audio573480.this.playlist);
						Audio573480.this.audioService.playerType = 0;
					}

					isDebugBuild();
				}

				// The spinner is hidden even when the manager returned no playlist, so a finished
				// expansion never leaves progress showing.
				hideRefreshProgress();
			}
			else if ("com.soltevo.jalil_palermo.Audio573480.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do here
			}
			else if ("com.soltevo.jalil_palermo.Audio573480.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString =
					intent.getStringExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.STATUS");

				// A missing status is ignored; an unknown status name would make valueOf throw.
				if (statusString == null) return;

				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status)
				{
					case ERROR_SAVING:
					case ERROR_LOADING:
						// Nothing to do here
						break;
					// Only an expansion failure needs UI work, since the refresh spinner is shown
					// while the manager expands.
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Registered so the ringtone service's results arrive while the activity is started; neither
	 * outcome needs UI work here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.soltevo.jalil_palermo.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Nothing to do here
			}
			else if ("com.soltevo.jalil_palermo.SetRingtoneService.ERROR".equals(action))
			{
				// Nothing to do here
			}
		}
	}

	/*** Cache Sync task ****************************************
	 * Work in background to set cache states of
	 * the items in the playlist
	 **************************************/

	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by startCacheSync before execute; doInBackground reads the activity's playlist and
		 * audio service through it from the worker thread.
		 */
		Audio573480 activity;

		/**
		 * A cancelled task gets this call instead of onPostExecute, so nothing is redrawn for it.
		 */
		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Walks every row and corrects its cache record: kept files that are gone are marked not
		 * downloaded, DOWNLOADED records are rechecked against their files, queued items may be
		 * enqueued, stale PLAYING or STREAMING marks become STOPPED, and the service's current
		 * item gets PLAYING, STREAMING or PAUSED. It returns whether any record changed so
		 * onPostExecute knows whether to redraw. isCancelled is checked before each row so
		 * startCacheSync or onStop can cut the loop short.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// The cache service is read once, since onStop may clear the field while this runs.
			AudioCacheService cacheService = activity.cacheService;
			boolean modified = false;

			if (activity.playlist != null && cacheService != null)
			{
				String linkUrl;
				boolean found;
				boolean cacheValid;
				CacheItem cacheItem;

				// connected gates the file-existence checks below, and useWifi gates enqueueing
				// downloads that are in the QUEUED state.
				boolean connected = NetworkState.isCacheKeepEnabled();
				boolean useWifi = NetworkState.isAutoDownloadEnabled();

				// With no bound audio service there is no current item, so the second loop further
				// down only validates files and skips the play-state updates and download
				// enqueueing.
				if (activity.audioService != null)
				{
					boolean haveCurrent =
						activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// The service's current item is used only when the service plays this list.
					// Otherwise AudioItem.empty() is compared against each row.
					AudioItem currentItem =
						(haveCurrent) ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					// The row count is read once; rows are fetched by index and null rows are
					// skipped.
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						linkUrl = item.url;

						boolean isCurrentItem = item.isSameTrack(currentItem);

						// Only items the cache reports as downloaded get the file checks; for any
						// other row only the current-item status at the end of the loop can
						// change.
						found = cacheService.isDownloaded(linkUrl);
						if (found)
						{
							cacheItem = cacheService.getItem(linkUrl);
							// A kept file that no longer exists is demoted with
							// setItemDownloaded(false); a kept file that still exists needs no
							// change, so modified is left as it was.
							if (cacheItem.keepFile)
							{
								// The file is checked only while the cache storage is mounted. Without it,
								// cacheValid stays false, so every item marked cached is marked uncached.
								if (connected &&
									cacheService != null &&
									cacheItem.filePath != null && cacheItem.filePath.length() > 0)
								{
									cacheValid = (new File(cacheItem.filePath)).exists();
								}
								else
								{
									cacheValid = false;
								}

								if (!cacheValid)
								{
									cacheService.setItemDownloaded(linkUrl, false);
									modified = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A DOWNLOADED record that is not kept is rewritten either way,
								// marked downloaded again when its file exists and reset to NONE
								// otherwise, and modified is set in both cases.
								if (connected &&
									cacheService != null &&
									cacheItem.filePath != null && cacheItem.filePath.length() > 0)
								{
									cacheValid = (new File(cacheItem.filePath)).exists();
								}
								else
								{
									cacheValid = false;
								}

								if (cacheValid)
								{
									cacheService.setItemDownloaded(linkUrl, true);
								}
								else
								{
									cacheService.setItemStatus(linkUrl, CacheItem.CacheState.NONE);
								}
								modified  = true;
							}

							CacheItem.CacheState state = cacheItem.state;

							// Queued downloads start only when auto-download is allowed, and never for
							// live streams or items that are not downloadable.
							if (useWifi && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() &&
									!item.source.isLiveStream())
								{
									cacheService.enqueueDownload(item.url);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING ||
									  state == CacheItem.CacheState.STREAMING) &&
									 (!haveCurrent || !isCurrentItem))
							{
								// A PLAYING or STREAMING mark on any row other than the service's
								// current item of this list is stale and becomes STOPPED. Example:
								// the service moved from row 2 to row 3, so row 2's old PLAYING
								// mark becomes STOPPED on the next sync.
								cacheService.setItemStatus(linkUrl, CacheItem.CacheState.STOPPED);
								modified  = true;
							}
						}

						// Runs whether or not the item was found in the cache, so the row the
						// service is on shows its live state; a service that is neither playing
						// nor paused leaves the record unchanged.
						if (haveCurrent && isCurrentItem)
						{
							if (activity.audioService.isPlaying())
							{
								// Playing from a stream and playing a local file are recorded as
								// different states.
								if (activity.audioService.isStreaming())
								{
									cacheService.setItemStatus(linkUrl, CacheItem.CacheState.STREAMING);
								}
								else
								{
									cacheService.setItemStatus(linkUrl, CacheItem.CacheState.PLAYING);
								}
								modified  = true;
							}
							else if (activity.audioService.isPaused())
							{
								cacheService.setItemStatus(linkUrl, CacheItem.CacheState.PAUSED);
								modified  = true;
							}
						}
					}
				}
				else
				{
					// Same file validation as the branch above, without play-state updates or
					// download enqueueing, because there is no service to report a current item.
					int count = activity.playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;

						linkUrl = item.url;

						found = cacheService.isDownloaded(linkUrl);
						if (found)
						{
							cacheItem = cacheService.getItem(linkUrl);
							if (cacheItem.keepFile)
							{
								if (connected &&
									cacheService != null &&
									cacheItem.filePath != null && cacheItem.filePath.length() > 0)
								{
									cacheValid = (new File(cacheItem.filePath)).exists();
								}
								else
								{
									cacheValid = false;
								}

								if (!cacheValid)
								{
									cacheService.setItemDownloaded(linkUrl, false);
									modified = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (connected &&
									cacheService != null &&
									cacheItem.filePath != null && cacheItem.filePath.length() > 0)
								{
									cacheValid = (new File(cacheItem.filePath)).exists();
								}
								else
								{
									cacheValid = false;
								}

								if (cacheValid)
								{
									cacheService.setItemDownloaded(linkUrl, true);
								}
								else
								{
									cacheService.setItemStatus(linkUrl, CacheItem.CacheState.NONE);
								}
								modified = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = cacheService;
			}

			// The task is untyped, so the flag travels boxed and onPostExecute casts it back.
			return new Boolean(modified);
		}

		@Override
		protected final void onPostExecute(Object passedResult)
		{
			Boolean modified = (Boolean)passedResult;

			boolean isCancelled = isCancelled();

			// The list redraws only for a finished, uncancelled run that changed at least one
			// cache record.
			if (!isCancelled && modified.booleanValue())
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter =
						activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/********************************
	 * Member vars
	 ********************************/

	private static final String EVENT_KEY = "Audio" + "_event";

	/**
	 * Lowercases the constant, so the result is 'audio_event'.
	 */
	private static String getEventKey()
	{
		return Audio573480.EVENT_KEY.toLowerCase();
	}

	/**
	 * -1 until onCreate replaces it with the accent color, which is passed to
	 * AppUtils.getAppTitle.
	 */
	int defaultColor = -1;

	// Preferences
	private static final String PREFKEY_LIST_POSITION = "listIndex";
	/**
	 * These first three keys go to getPreferences(MODE_PRIVATE). The two mode keys go to the file from
	 * getPrefs.
	 */
	private static final String PREFKEY_PLAYER_STATE = "playerState";
	private static final String PREFKEY_CURRENT_TRACK = "currentTrack";
	/**
	 * Holds a RepeatMode name, read back with valueOf in getRepeatMode.
	 */
	private static final String PREFKEY_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Holds a ShuffleMode name, read back with valueOf in getShuffleMode.
	 */
	private static final String PREFKEY_SHUFFLE_MODE = "PLAYLIST_MODE";

	// Track info dialog contents
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * Mirrors the text last passed to setTrackTitle, even when the title view could not be found.
	 * It is saved across recreation and compared with the 'no track' string to decide whether a
	 * shown message may be replaced.
	 */
	private String statusText;

	// Are we currently showing the track info dialog?
	boolean trackInfoShowing;

	/**
	 * Ids for showDialog; onCreateDialog builds each dialog once and onPrepareDialog fills it
	 * before every display.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult; it differs
	 * from the codes 1 to 3 used for the storage permission request.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_SOUND = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM = 3;

	/**
	 * The pending request code and track index survive the permission dialog and the settings
	 * screen so the callbacks can finish the request; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionType = -1;

	private SetRingtoneReceiver setRingtoneReceiver;

	// Saved metadata
	AudioItem pendingItem;
	/**
	 * The running track info lookup; it is cancelled when the loading dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Scroll offset of the track info dialog, saved with the instance state and restored by
	 * onPrepareDialog.
	 */
	int scrollY;

	// Player and internal playlist
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Set in onCreate only for a fresh start that did not come from a notification; cleared once
	 * refreshList or onServiceConnected has dealt with autoplay.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean resumingFromRetain;
	/**
	 * Track index from the AutoPlayTrack extra; -1 means none, and it goes back to -1 once
	 * handled.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Display rotation recorded in onCreate; -1 when the window manager returns no display.
	 */
	private int rotation = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Context menu
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Context menu group ids. Each menu entry's item id carries the track index, so
	 * onContextItemSelected dispatches on the group and reads the index from the id.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_CACHE_QUEUE = 11;
	private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
	private static final int MENU_GROUP_CACHE_CANCEL = 13;
	private static final int MENU_GROUP_OFFLINE_PLAY = 14;
	private static final int MENU_GROUP_ONLINE_PLAY = 15;
	private static final int MENU_GROUP_BUTTON_PAUSE = 16;
	private static final int MENU_GROUP_BUTTON_STOP = 17;
	private static final int MENU_GROUP_BUTTON_REWIND = 18;
	private static final int MENU_GROUP_CACHE_DELETE = 19;

	// Toolbar menu
	private boolean shareMenuVisible = true;
	/**
	 * Set when the refresh spinner was asked for before the menu item existed, so
	 * onCreateOptionsMenu can show it later; saved across recreation.
	 */
	private boolean progressActive;
	/**
	 * Whether the toolbar keeps its refresh item; set for expandable playlists.
	 */
	private boolean needRefresh;
	/**
	 * Whether the playlist comes from the playlist manager rather than being built directly from
	 * the resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * The refresh toolbar item; null until the menu is built, and null when the menu has no
	 * refresh item.
	 */
	private MenuItem refreshItem;
	private static boolean activeFlag = true;

	/**
	 * Static, so one checker is shared by every instance; isParentReachable consults it.
	 */
	private static AndromoActivity.ParentReachabilityChecker parentChecker =
		new AndromoActivity.ParentReachabilityChecker();

	/*** Track Info dialog ****************************************
	 *
	 **************************************/

	private boolean isNewHtml(String html)
	{
		// True for any non-null value that differs from lastBadHtml; onPrepareDialog uses it to
		// decide whether a live stream's metadata is fetched. While lastBadHtml is null, every
		// non-null value counts as new.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * volatile makes a write from one thread visible to reads on another; the value is saved and
	 * restored with the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * Receives a fetched or empty metadata result. It clears the pending task and item at once,
	 * then on the main handler removes the loading dialog, builds the dialog text into the track
	 * fields and shows the info dialog, which onPrepareDialog fills from those fields.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		pendingTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable(){
				@Override
				public final void run()
				{
					// Get rid of the loading dialog.
					removeDialog(Audio573480.DIALOG_GETTING_TRACK_INFO);

					String shoutcastText;

					// An empty result is recognised by identity with TrackMetadata.empty().
					if (metadata == null || metadata == TrackMetadata.empty())
					{
						// No metadata, just the info from the playlist
						Audio573480.this.trackTitle = item.title;

						shoutcastText = "";
					}
					else
					{
						String line;

						line = System.getProperty("line.separator");

						// With a description the title becomes the item title, two line separators
						// and the description; without one it is just the item title.
						Audio573480.this.trackTitle = (metadata.getDescription().length() > 0) ? item.title + line + line + metadata.getDescription() : item.title;

						// Construct parts
						String connectionStatus = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String currentUsers = getString(R.string.metadata_current_listeners,
														metadata.currentListeners,
														metadata.uniqueListeners);
						String peakUsers = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						String maxUsers = getString(R.string.metadata_max_listeners, metadata.maxListeners);
						// A non-zero status reads as online. The five parts are joined with the
						// platform line separator in this order: status, current and unique
						// listeners, peak, maximum, bitrate.
						String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);

						// Build string from parts
						shoutcastText =
							connectionStatus + line +
							currentUsers + line +
							peakUsers + line +
							maxUsers + line +
							bitrate;
					}

					// Set other fields
					Audio573480.this.trackShoutcast = shoutcastText;
					// Artist, album and year are set blank for this dialog, so onPrepareDialog
					// hides those three sections.
					Audio573480.this.trackArtist = "";
					Audio573480.this.trackAlbum = "";
					Audio573480.this.trackYear = "";
					Audio573480.this.trackDescription = item.description;
					// Each new info dialog starts scrolled to the top.
					Audio573480.this.scrollY = 0;
					Audio573480.this.trackInfoShowing = true;

					// showDialog runs onPrepareDialog, which reads the fields set above and
					// returns early unless trackInfoShowing is already true, so this order
					// matters.
					showDialog(Audio573480.DIALOG_TRACK_INFO);

					isNewHtml(item.url);
				}
			});
		}
	}

	/*** Context menu stuff ****************************************
	*
	**************************************/

	private void setRingtoneOrSound(final int requestCode, final int trackIndex)
	{
		// Track this request
		pendingRequestCode = requestCode;
		// The track index is stored in pendingPermissionType; onRequestPermissionsResult later
		// passes that value to setRingtone as the index.
		pendingPermissionType = trackIndex;

		// Write access to external storage is needed before the ringtone service starts. Without
		// it a request is made and the method returns, leaving the pending values for the
		// permission callback to use.
		int granted =
			ContextCompat.checkSelfPermission(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (granted != PackageManager.PERMISSION_GRANTED)
		{
			// Explain why we need to write external storage, if the system asks us to.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale dialog's OK button requests the permission with
				// pendingRequestCode, which equals requestCode at this point; cancel or a
				// back-press dismissal clears the pending values.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio573480.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Don't continue
								pendingRequestCode = -1;
								pendingPermissionType = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Don't continue
						pendingRequestCode = -1;
						pendingPermissionType = -1;
					}
				});
				return;
			}
			else
			{
				// Go ahead and ask permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
				return;
			}
		}

		// Reached only when the permission is already granted; codes 1, 2 and 3 pick ringtone,
		// notification sound and alarm sound.
		switch (requestCode)
		{
			case PERMISSION_REQUEST_SET_RINGTONE:
			{
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case PERMISSION_REQUEST_SET_SOUND:
			{
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case PERMISSION_REQUEST_SET_ALARM:
			{
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
			{
				break;
			}
		}

		// Cleared after a direct run so no later callback repeats the request.
		pendingRequestCode = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Asks the user to allow writing system settings, which canWriteSettings requires on API 23
	 * and above. OK opens the system write-settings screen for this package with request code 50,
	 * and onActivityResult continues the stored request if access was granted; cancel or dismissal
	 * clears the pending values.
	 */
	private void requestWriteSettings(final int requestCode, final int trackIndex)
	{
		// Track this request
		pendingRequestCode = requestCode;
		pendingPermissionType = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.soltevo.jalil_palermo"));
						startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
						// Don't continue
						pendingRequestCode = -1;
						pendingPermissionType = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingPermissionType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				// Don't continue
				pendingRequestCode = -1;
				pendingPermissionType = -1;
			}
		});
	}

	/**
	 * Both buttons share clickListener, which tells them apart by its which argument; a back-press
	 * dismissal goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Checks each precondition in turn and shows a toast for the first that fails: storage not
	 * mounted, no playlist, an out-of-range index or null item, a live stream, or a ringtone on a
	 * device without a phone. When all pass, the item, the playlist folder and the type go to
	 * SetRingtoneService, whose outcome comes back as a broadcast.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (this.playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (this.playlist.isValidIndex(trackIndex))
		{
			item = this.playlist.getItem(trackIndex);
		}

		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.source.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		// Notification and alarm sounds are allowed on devices without telephony; only the
		// ringtone type is refused.
		if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
		intent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws, so callers must
	 * pass one of the three types handled here.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Builds the long-press menu for row index. Every entry uses the index as its item id and its
	 * group to select the action; nothing is added for a missing playlist or an invalid index.
	 */
	@Override
	public final void onPlaylistContextMenu(ContextMenu menu, int index)
	{
		if (this.playlist != null && this.playlist.isValidIndex(index))
		{
			AudioItem item = this.playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				// A null item still gets the ringtone, sound, alarm and share entries under a
				// generic title, but no track info or cache entries.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony; see isPhoneCapable.
			if (this.ringtoneEnabled && isPhoneCapable())
			{
				menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationEnabled)
			{
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmEnabled)
			{
				menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareEnabled)
			{
				menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}

			// A downloadable item's entries follow its cache state.
			if (item != null && item.isDownloadable() && !item.source.isLiveStream())
			{
				CacheItem cacheItem = (this.cacheService != null) ? this.cacheService.getItem(item.url) : CacheItem.empty();
				// A kept file offers offline play and delete, a queued or downloading item offers
				// cancel, and any other state offers download-and-play and plain download. Online
				// play is added in every case.
				if (cacheItem.keepFile)
				{
					menu.add(MENU_GROUP_OFFLINE_PLAY, index, 0, R.string.audio_context_menu_play_downloaded);
					menu.add(MENU_GROUP_CACHE_DELETE, index, 0, R.string.audio_context_menu_delete_download);
				}
				else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
				{
					menu.add(MENU_GROUP_CACHE_CANCEL, index, 0, R.string.audio_context_menu_cancel_download);
				}
				else
				{
					menu.add(MENU_GROUP_CACHE_QUEUE, index, 0, R.string.audio_context_menu_download_and_play);
					menu.add(MENU_GROUP_CACHE_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
				}
				menu.add(MENU_GROUP_ONLINE_PLAY, index, 0, R.string.audio_context_menu_play);
				// Pause, stop and start over appear only when the service holds this playlist;
				// onContextItemSelected checks that again and also requires the row to be the
				// current one.
				if (this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()))
				{
					menu.add(MENU_GROUP_BUTTON_PAUSE, index, 0, R.string.audio_context_menu_pause);
					menu.add(MENU_GROUP_BUTTON_STOP, index, 0, R.string.audio_context_menu_stop);
					menu.add(MENU_GROUP_BUTTON_REWIND, index, 0, R.string.audio_context_menu_start_over);
				}
			}
		}
	}

	/**
	 * Dispatches a context menu choice by group id, with the item id as the track index. An item
	 * id of -1 or an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Track info only records the item and shows the loading dialog; onPrepareDialog then
		// starts the lookup for pendingItem.
		if (groupId == MENU_GROUP_TRACK_INFO)
		{
			if (this.playlist != null)
			{
				AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null)
				{
					audioItem.source.isLiveStream();
					this.pendingItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		switch (groupId)
		{
			case MENU_GROUP_RINGTONE:
			{
				if (this.ringtoneEnabled)
				{
					// Setting a sound takes two steps: write-settings access first, then the
					// storage permission inside setRingtoneOrSound. The notification and alarm
					// groups below follow the same path with their own codes.
					if (canWriteSettings())
					{
						setRingtoneOrSound(PERMISSION_REQUEST_SET_RINGTONE, itemId);
					}
					else
					{
						requestWriteSettings(PERMISSION_REQUEST_SET_RINGTONE, itemId);
					}
				}
				return true;
			}
			case MENU_GROUP_NOTIFICATION_SOUND:
			{
				if (this.notificationEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneOrSound(PERMISSION_REQUEST_SET_SOUND, itemId);
					}
					else
					{
						requestWriteSettings(PERMISSION_REQUEST_SET_SOUND, itemId);
					}
				}
				return true;
			}
			case MENU_GROUP_ALARM_SOUND:
			{
				if (this.alarmEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneOrSound(PERMISSION_REQUEST_SET_ALARM, itemId);
					}
					else
					{
						requestWriteSettings(PERMISSION_REQUEST_SET_ALARM, itemId);
					}
				}
				return true;
			}
			case MENU_GROUP_SHARE:
			{
				if (this.shareEnabled)
				{
					Intent share = null;
					if (this.playlist != null)
					{
						AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null)
						{
							String linkURL = describeItem(audioItem);
							if (linkURL.length() == 0)
							{
								// When describeItem yields an empty string, the app title, fetched
								// with defaultColor, fills the same 'listening to' format.
								linkURL = getString(R.string.listening_to, AppUtils.getAppTitle(this, defaultColor));
							}

							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, linkURL);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (share != null)
					{
						startActivity(share);
					}
				}
				return true;
			}
			case MENU_GROUP_CACHE_QUEUE:
			{
				if (this.playlist == null) return true;

				AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem == null || !audioItem.isDownloadable() || audioItem.source.isLiveStream()) return true;

				// Each PendingIntent gets its own code from IdGenerator. PendingIntents
				// with the same code and equal intents would otherwise resolve to the same token.
				int requestCode = IdGenerator.next();
				Playlist currentPlaylist = this.playlist;
				String title = audioItem.title;

				// Intent to play the track once it has been downloaded.
				Intent playIntent = new Intent("com.soltevo.jalil_palermo.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", itemId);
				playIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
				if (currentPlaylist != null)
				{
					playIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_ID", currentPlaylist.id);
				}
				playIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_MANAGER_PREFIX", Audio573480_PlaylistManager.getPrefix());
				if (title != null && !title.isEmpty())
				{
					playIntent.putExtra("com.soltevo.jalil_palermo.extra.TITLE", title);
				}

				// The play intent also carries a PendingIntent for the playlist manager's load
				// action on the same JSON file, created with a request code of its own.
				Intent loadIntent = Audio573480_PlaylistManager.createLoadIntent(this, "Audio573480_playlist.json");
				playIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

				// A null PendingIntent aborts with a toast before any download is started.
				PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
				if (pendingPlay == null)
				{
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}

				// With the cache service bound, the download starts directly with the play intent
				// attached; otherwise the same request goes to AudioCacheService as a DOWNLOAD
				// intent with AUTOPLAY true.
				if (this.cacheService != null)
				{
					this.cacheService.startDownload(audioItem.url, false, true, pendingPlay);
				}
				else
				{
					Intent downloadIntent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DOWNLOAD",
													   null,
													   getApplicationContext(),
													   AudioCacheService.class);
					downloadIntent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", audioItem.url);
					downloadIntent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY_INTENT", pendingPlay);
					startService(downloadIntent);
				}
				// break rather than return, so control reaches the analytics calls after the
				// switch.
				break;
			}
			case MENU_GROUP_CACHE_DOWNLOAD:
			{
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
					{
						// A bound cache service just queues the download; unbound, a DOWNLOAD
						// intent with AUTOPLAY false starts AudioCacheService to do it.
						if (this.cacheService != null)
						{
							this.cacheService.enqueueDownload(audioItem.url);
							return true;
						}

						Intent downloadIntent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DOWNLOAD",
														   null,
														   getApplicationContext(),
														   AudioCacheService.class);
						downloadIntent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", audioItem.url);
						downloadIntent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;
			}
			case MENU_GROUP_CACHE_CANCEL:
			{
				if (this.playlist != null && this.cacheService != null)
				{
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null)
					{
						this.cacheService.cancelDownload(audioItem.url);
					}
				}
				return true;
			}
			// Offline and online play take the same path through playTrack.
			case MENU_GROUP_OFFLINE_PLAY:
			case MENU_GROUP_ONLINE_PLAY:
			{
				playTrack(itemId);
				break;
			}
			case MENU_GROUP_BUTTON_PAUSE:
			{
				// Pause acts only when the service plays this playlist and the row is the current
				// track; otherwise the choice is consumed without effect.
				if (this.audioService != null && this.playlist != null &&
					this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
				{
					this.audioService.playerType = 0;
					this.audioService.setPlayOnLoad(false);
					startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				return true;
			}
			case MENU_GROUP_BUTTON_STOP:
			{
				if (this.audioService != null && this.playlist != null &&
					this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
				{
					this.audioService.playerType = 0;
					this.audioService.setPlayOnLoad(false);
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				return true;
			}
			case MENU_GROUP_BUTTON_REWIND:
			{
				// Start over seeks the service to 0 when the row is the one playing in this list;
				// any other row only has its stored cache progress set to 0, which needs a bound
				// cache service. The list redraws only if one of these happened.
				if (this.audioService != null && this.playlist != null)
				{
					boolean changed = false;

					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
					{
						this.audioService.playerType = 0;
						this.audioService.setPlayOnLoad(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null)
						{
							this.cacheService.setItemProgress(this.playlist.getItemUrl(itemId), 0);
						}
						changed = true;
					}
					else if (this.cacheService != null)
					{
						this.cacheService.setItemProgress(this.playlist.getItemUrl(itemId), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				return true;
			}
			case MENU_GROUP_CACHE_DELETE:
			{
				if (this.playlist != null)
				{
					AudioItem audioItem = this.playlist.getItem(itemId);
					if (audioItem != null)
					{
						// A bound cache service deletes the file directly; otherwise a DELETE
						// intent is sent to AudioCacheService.
						if (this.cacheService != null)
						{
							this.cacheService.deleteCachedFile(audioItem.url);
							return true;
						}

						Intent deleteIntent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DELETE",
														 null,
														 getApplicationContext(),
														 AudioCacheService.class);
						deleteIntent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", audioItem.url);
						startService(deleteIntent);
					}
				}
				return true;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		// Reached only by the cases that break out of the switch, download-and-play and the two
		// play groups; every other case returns inside the switch.
		getEventKey();
		getActivityTitleForAnalytics();
		return true;
	}

	/*** Lifecycle functions ****************************************
	 *
	 **************************************/

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates the toolbar menu, keeps or removes the share and refresh items, and records
		// refreshItem so progress can be shown on it.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
	        if (item != null)
	        {
	    		// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share always sits in the toolbar.
	    		item.setShowAsAction(2);

	    		if (item != null)
	    		{
	    			item.setShowAsAction(2);
	        		item.setIcon(R.drawable.ic_share_black_24dp);
	    		}
	        }
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only when needRefresh is set; a spinner asked for before the menu
		// existed is shown now through progressActive.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressActive) showRefreshProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Set checked state of shuffle mode menu items
		MenuItem menuItem;
		// The checked states are recomputed from the stored modes each time the menu opens; any
		// shuffle mode other than SEQUENTIAL checks the 'on' item.
		if ((menuItem = menu.findItem(R.id.shuffle_mode)) != null)
		{
			SubMenu submenu;
			if ((submenu = menuItem.getSubMenu()) != null)
			{
				int checkedMenuItemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem item = submenu.findItem(checkedMenuItemId);
				if (item != null) item.setChecked(true);
			}
		}

		// Set checked state of repeat mode menu items
		if ((menuItem = menu.findItem(R.id.repeat_mode)) != null)
		{
			SubMenu submenu;
			if ((submenu = menuItem.getSubMenu()) != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Starts at the 'off' item, so any mode not listed below shows as off.
				int checkedMenuItemId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						checkedMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedMenuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem item = submenu.findItem(checkedMenuItemId);
				if (item != null) item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    // Only the write-settings screen result is handled. canWriteSettings decides, not
	    // resultCode: with access granted and a request pending it continues to the storage
	    // permission step, otherwise the pending values are cleared.
	    switch (requestCode)
	    {
			case PERMISSION_REQUEST_WRITE_SETTINGS:
			{
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingPermissionType != -1)
					{
						setRingtoneOrSound(pendingRequestCode, pendingPermissionType);
					}
				}
				else
				{
					// Don't continue
					pendingRequestCode = -1;
					pendingPermissionType = -1;
				}
		    	break;
			}
			default:
			{
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 came from setRingtoneOrSound; a grant calls setRingtone with the stored
		// track index, and a denial only clears the pending values below.
		switch (requestCode)
		{
			case PERMISSION_REQUEST_SET_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(this.pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case PERMISSION_REQUEST_SET_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(this.pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case PERMISSION_REQUEST_SET_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(this.pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Cleared for every request code, including codes passed on to the superclass.
		pendingRequestCode = -1;
		pendingPermissionType = -1;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// This item only shows a toast; it does not scroll to any track.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
			}
			case R.id.stop:
			{
				if (Audio573480.this.audioService != null)
				{
					Intent stopIntent =
						new Intent(Audio573480.this.audioService.getStopAction(),
								   null,
								   Audio573480.this,
								   Audio573480.this.audioService.getClass());

					startService(stopIntent);
				}

				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// The scroll position is saved before the rebuild so refreshList can restore it
				// when the expanded list arrives.
				savePlaybackPosition();

			    expandPlaylist();

			    getEventKey();
			    getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			case R.id.share:
			{
				// Share current
				String linkURL = "";

				// Prefers the service's current track: 'listening to' with its title unless that
				// is the 'no track' text, then the URL when the item allows sharing it. Example:
				// title T and a shareable URL U give the formatted title, a space, then U.
				if (this.audioService != null && this.audioService.hasCurrentTrack())
				{
					String title = this.audioService.getCurrentTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						linkURL = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.shouldShareUrl())
					{
						if (linkURL.length() > 0)
						{
							linkURL = linkURL + " ";
						}
						linkURL = linkURL + currentItem.url;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
				{
					// Without a current track in the service, the list's own current item is
					// described instead.
					linkURL = describeItem(this.playlist.getCurrentItem());
				}

				// Use default if nothing has started yet
				if (linkURL.length() == 0)
				{
					linkURL = getString(R.string.listening_to, AppUtils.getAppTitle(this, defaultColor));
				}

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, linkURL);
				startActivity(share);
				handled = true;
				break;
			}
			// The shuffle choices leave handled false, so the item is passed to the superclass as
			// well.
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				// Repeat choices need a playlist; without one the item falls through to the
				// superclass.
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			default:
			{
				break;
			}
		}

	    // An item not handled above goes to the superclass, whose answer is returned.
	    if (!handled)
	    {
		    if (super.onOptionsItemSelected(item))
		    {
		    	handled = true;
		    }
		    else
		    {
		    	handled = false;
		    }
	    }

		return handled;
	}

	/**
	 * Inflates the music controls, wires the button listeners, restores saved dialog and status
	 * fields, then either builds the playlist at once or asks the playlist manager to load it.
	 * Autoplay is armed only for a fresh launch that did not come from a notification.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The broadcast manager has to exist before onStart registers the receivers.
		this.broadcastManager =
			LocalBroadcastManager.getInstance(this);

		// Setup music controls
		setToolbarTitle(R.string.Audio573480_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID leaves the inflated view's own id in place instead of giving it a new
			// one.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		ImageButton imageButton;
		imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null) imageButton.setOnClickListener(this);

		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null) imageButton.setOnClickListener(this);

		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) imageButton.setOnClickListener(this);

		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null) imageButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// A fixed size lets RecyclerView skip relaying out itself when the adapter's contents
		// change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (this.defaultColor == -1)
		{
			this.defaultColor = AppUtils.getAccentColor(this);
		}

		// Restore any persistent members
		boolean pendingTrackInfo = false;

		// Restores the fields written by onSaveInstanceState; the keys must match that method.
		if (savedInstanceState != null)
		{
			this.trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			// An open info dialog or an unfinished lookup both count as pending track info, which
			// changes the load age passed below.
			pendingTrackInfo = this.trackInfoShowing;

			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) pendingTrackInfo = true;

			this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackYear = savedInstanceState.getString("TrackInfoYear");
			this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackDescription = savedInstanceState.getString("TrackInfoDescription");

			this.scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
			{
				setTrackTitle(this.statusText);
			}

			this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent qIntent = getIntent();
		boolean fromNotification = false;
		if (qIntent != null)
		{
			this.autoPlayTrack = qIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = qIntent.getBooleanExtra("fromNotification", false);
		}

		// If this is a re-entry, don't autoplay
		this.autoPlayPending = (savedInstanceState == null && !fromNotification);

		// Start playlist manager.
		if (!Audio573480_PlaylistManager.isLoading(this))
		{
			// With the manager idle, expandability is decided from the track type and file arrays.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio573480_track_types, R.array.Audio573480_track_files);

			if (!this.playlistExpandable)
			{
				Playlist.PlaylistBuilder builder =
					new Playlist.PlaylistBuilder(this);

				// expandPlaylist sets the same key and id when it builds its template.
				builder.key = "Audio573480/playlist_1013524_865048_573480";

				// Use built-in arrays.
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio573480_track_files, R.array.Audio573480_track_titles, R.array.Audio573480_track_descriptions, R.array.Audio573480_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.id = this.getClass().getName();
				this.playlist = trackBuilder.build();

				// Set up the list view using this playlist.
				refreshList();
			}
			else
			{
				// Expandable lists keep the refresh toolbar item and arrive later by broadcast.
				// The load accepts a saved list up to 86400000 ms old, which is one day, unless
				// track info is showing or pending, in which case 0 is passed.
				this.needRefresh = true;

				// Load the saved playlist; when it is loaded the playlist
				// manager sends a broadcast that causes us to show it.
				loadPlaylist((!this.trackInfoShowing && !pendingTrackInfo) ? 86400000L : 0L);
			}
		}
		else
		{
			// With the manager busy, a fresh start recomputes expandability, while a recreated
			// activity keeps the flags restored above.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio573480_track_types, R.array.Audio573480_track_files);
				this.needRefresh = this.playlistExpandable;
			}

			// Show that the playlist manager is still working.
			if (Audio573480_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Content layout ads.
		AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display defaultDisplay =
			((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (defaultDisplay != null)
		{
			rotation = defaultDisplay.getRotation();
		}

		// -1 makes applyThemeColors take its colour from the toolbar theme's tint.
		this.applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The info dialog inflates its view and keeps it in trackInfoView for onPrepareDialog and
		// onSaveInstanceState; OK and cancel both clear trackInfoShowing.
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int whichButton)
						{
							Audio573480.this.trackInfoShowing = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							Audio573480.this.trackInfoShowing = false;
						}
					})
					.create();
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the loading dialog stops a running lookup, forgets its item and
				// removes the dialog so it is built afresh next time.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						// Cancel the task.
						if (Audio573480.this.pendingTask != null)
						{
							Audio573480.this.pendingTask.cancel(true);
							Audio573480.this.pendingTask = null;

							Audio573480.this.pendingItem = null;

							removeDialog(Audio573480.DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				return dialog;
			}

			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * Runs before every showDialog display. For the info dialog it fills each section from the
	 * track fields and hides those whose value is empty; for the loading dialog it starts the
	 * lookup that fits pendingItem: stream metadata, asset info or remote info.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// Returns early unless showTrackInfo or a restore has set trackInfoShowing and the
			// dialog view exists.
			if (!this.trackInfoShowing || this.trackInfoView == null)
			{
				return;
			}

			TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
			if (titleView != null)
			{
				titleView.setText((this.trackTitle != null && this.trackTitle.length() > 0) ?
								  this.trackTitle :
								  getString(R.string.track_has_no_title));
			}

			// Each optional section shows or hides three views together: heading, separator line
			// and text.
			View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
			if (this.trackArtist != null && this.trackArtist.length() > 0)
			{
				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (artistText != null)
				{
					artistText.setText(this.trackArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (artistText != null) artistText.setVisibility(View.GONE);
			}

			View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			View albumLine = this.trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackAlbum != null && this.trackAlbum.length() > 0)
			{
				if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
				if (albumText != null)
				{
					albumText.setText(this.trackAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null) albumHeading.setVisibility(View.GONE);
				if (albumLine != null) albumLine.setVisibility(View.GONE);
				if (albumText != null) albumText.setVisibility(View.GONE);
			}

			View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
			View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackYear != null && this.trackYear.length() > 0)
			{
				if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
				if (yearText != null)
				{
					yearText.setText(this.trackYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null) yearHeading.setVisibility(View.GONE);
				if (yearLine != null) yearLine.setVisibility(View.GONE);
				if (yearText != null) yearText.setVisibility(View.GONE);
			}

			View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackShoutcast != null && this.trackShoutcast.length() > 0)
			{
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null)
				{
					shoutcastText.setText(this.trackShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
			}

			View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
			if (this.trackDescription != null && this.trackDescription.length() > 0)
			{
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null)
				{
					descriptionText.setText(this.trackDescription);
					descriptionText.setVisibility(View.VISIBLE);

					// Restore the scroll position of the dialog.
					final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// The scroll is posted so it is applied after the ScrollView has been laid
						// out with the new text.
						scrollView.post(new Runnable()
						{
							@Override
							public final void run()
							{
								scrollView.scrollTo(0, Audio573480.this.scrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null) descriptionText.setVisibility(View.GONE);
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem item = this.pendingItem;

			if (item == null)
			{
				// Remove the progress dialog and say that the track info could not be got
				if (this.handler != null)
				{
					this.handler.post(new TrackInfoFailedRunnable(this));
				}
				return;
			}

			// A live stream's metadata is fetched only when its URL counts as new for isNewHtml;
			// otherwise the dialog opens with empty metadata and shows only the playlist's
			// details.
			if (item.source.isLiveStream())
			{
				if (isNewHtml(item.url))
				{
					this.pendingItem = item;

					// Get the stream metadata asynchronously.
					MetadataFetchTask task = new MetadataFetchTask(new TrackResultListener(this, item));
					this.pendingTask = task;
					task.execute(new String[]{item.url});
					return;
				}

				showTrackInfo(item, TrackMetadata.empty());
				return;
			}

			this.pendingItem = item;

			TrackInfoCallback listener = new TrackInfoLoadedCallback(this, item);

			// An asset is opened from the APK with AssetManager.openFd; when opening fails, the
			// info is shown from the playlist entry alone.
			if (item.isAsset())
			{
				AssetInfoTask task = new AssetInfoTask(listener);
				this.pendingTask = task;

				try
				{
					// Assets live in the playlist folder, if there is one.
					String fileName = item.url;
					String folder = this.playlist.folder;
					// Example: folder 'tracks' and url 'a.mp3' give 'tracks/a.mp3'; a null or
					// empty folder leaves 'a.mp3'.
					String filePath = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
					task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					this.pendingTask = null;
					this.pendingItem = null;

					if (this.handler != null)
					{
						this.handler.post(new Audio573480ShowInfoRunnable(this, item));
					}
					return;
				}
			}

			// Any other item is looked up by its URL.
			RemoteInfoTask task = new RemoteInfoTask(listener);
			this.pendingTask = task;
			task.execute(new String[]{item.url});
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return from the background an expandable list is refreshed from the manager's saved
		// status: EXPANDED starts a new expansion and SAVED a load that accepts files up to one
		// day old; any other status does nothing.
		if (this.playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status =
				Audio573480_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is read from preferences again on every start.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding blocks a second bind while one is in flight, and onServiceConnected later
		// sets serviceBound. bindService does not deliver this intent to onStartCommand; it only
		// identifies the service to bind.
		if (!this.serviceBound && !this.serviceBinding)
		{
			// Start the AudioService, and bind to it so we can control it.
			this.serviceBinding = true;

			Intent intent = new Intent("com.soltevo.jalil_palermo.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
			bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (!this.cacheBound)
		{
			// cacheBound records whether bindService succeeded, so onStop unbinds only a
			// connection that was made.
			this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// onStop sets every receiver field back to null, so each receiver is registered once per
		// start.
		if (this.audioServiceReceiver == null)
		{
			// Set up audio status receiver
			IntentFilter filter;
			filter = new IntentFilter("com.soltevo.jalil_palermo.broadcast.STATE_CHANGED");
			filter.addAction("com.soltevo.jalil_palermo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.soltevo.jalil_palermo.broadcast.POSITION_CHANGED");
			filter.addAction("com.soltevo.jalil_palermo.broadcast.TRACK_CHANGED");
			filter.addAction("com.soltevo.jalil_palermo.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();

			if (this.audioServiceReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		// Make sure we are listening for downloads and deletions
		if (this.audioCacheServiceReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.soltevo.jalil_palermo.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.soltevo.jalil_palermo.AudioCache.broadcast.DELETED");
			filter.addAction("com.soltevo.jalil_palermo.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
		}

		// Make sure we are listening for set ringtone results
		if (this.setRingtoneReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.soltevo.jalil_palermo.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.soltevo.jalil_palermo.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.setRingtoneReceiver = new SetRingtoneReceiver();

			if (this.setRingtoneReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		// Make sure we are listening for playlist manager updates
		if (this.playlistManagerReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.soltevo.jalil_palermo.Audio573480.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.soltevo.jalil_palermo.Audio573480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.soltevo.jalil_palermo.Audio573480.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.soltevo.jalil_palermo.Audio573480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.soltevo.jalil_palermo.Audio573480.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new PlaylistManagerReceiver();

			if (this.playlistManagerReceiver != null)
			{
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		// The UI is brought up to date now and again in onServiceConnected, since audioService may
		// still be null at this point.
		updateFromService();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The scroll position and playback state are written each time the activity leaves the
		// foreground.
		savePlaybackPosition();

		resumingFromRetain = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The save is skipped while the manager is already saving or expanding.
		if (this.playlistExpandable && !Audio573480_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Cancel the cache sync
		if (this.cacheTask != null)
		{
			// The sync is cancelled before the cache service is released below.
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		if (this.serviceBound || this.serviceBinding)
		{
			// Let go of the service
			unbindService(this.serviceConnection);

			// Both flags are cleared even when the connection never completed, so the next onStart
			// binds afresh.
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.cacheBound)
		{
			unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheService = null;
		}

		// Stop getting updates from the audio service
		if (this.audioServiceReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		// Stop getting updates from the cache service
		if (this.audioCacheServiceReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}

		// Stop getting updates from the ringtone service
		if (this.setRingtoneReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		// Stop getting updates from the playlist manager
		if (this.playlistManagerReceiver != null)
		{
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// These cached views are looked up again on next use.
		this.trackTitleView = null;
		this.seekBar = null;

		// hideRefreshProgress also clears progressActive, so the spinner is not brought back on
		// the next menu build unless asked for again.
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy()
	{
		// Cancel any pending item info task
		if (this.pendingTask != null)
		{
			// The lookup task is cancelled and both pending fields cleared before teardown.
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingItem = null;

		// Only the reference is dropped here; the service was already unbound in onStop.
		this.audioService = null;

		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The keys here must match those read in onCreate. pendingItem is written only while a
		// lookup is pending, so its absence means none.
		if (this.pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
		// The dialog's live scroll offset is captured only while the dialog shows; otherwise no
		// offset is written and onCreate falls back to 0.
		if (this.trackInfoShowing && this.trackInfoView != null)
		{
			View view =
				this.trackInfoView.findViewById(R.id.scrollview);

			if (view != null)
			{
				this.scrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", this.scrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackTitle);
		outState.putString("TrackInfoAlbum", this.trackAlbum);
		outState.putString("TrackInfoArtist", this.trackArtist);
		outState.putString("TrackInfoYear", this.trackYear);
		outState.putString("TrackInfoShoutcast", this.trackShoutcast);
		outState.putString("TrackInfoDescription", this.trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", this.progressActive);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);

		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that state is being retained across a configuration change; onPause clears the
		// flag.
		this.resumingFromRetain = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Delayed ads load into the same content layout as in onCreate.
		AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int pixelColor, int themeColor)
	{
		// -1 means no swatch colour, and then only the theme colours are reapplied.
		if (pixelColor != -1)
		{
			this.swatchColor = pixelColor;

			LinearLayout layout = ((LinearLayout)findViewById(R.id.music_controls));
			if (layout != null) layout.setBackgroundColor(this.swatchColor);
		}

		this.applyThemeColors(themeColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Checked for the 'material' variant through the checker shared by all instances.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio573480_activity_title);
	}

/*** BEGIN AUDIO SERVICE STUFF ****************************************/

	/*** Current state ****************************************/

	private Playlist playlist;

	// Service signaling
	private boolean serviceBound = false;
	/**
	 * serviceBinding stays true from bindService until onStop; serviceBound is set in
	 * onServiceConnected and cleared on disconnect or in onStop.
	 */
	private boolean serviceBinding = false;
	/**
	 * Taken from the binder in onServiceConnected; most methods check it for null because it stays
	 * unset until the connection completes.
	 */
	private AudioService audioService;

	// Cache service
	private boolean cacheBound;
	/**
	 * Null before the cache connection completes and again after onStop.
	 */
	private AudioCacheService cacheService;
	private AudioCacheController cacheClient;
	/**
	 * At most one sync is current; startCacheSync cancels the previous task before starting
	 * another.
	 */
	private CacheSyncTask cacheTask;

	// Receivers
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/*** UI ****************************************/

	// Playback control buttons
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Feedback colors
	private int toolbarColor = -536870913;
	private int accentColor = -536870913;
	private int swatchColor;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	private TextView trackTitleView;
	private View trackInfoView;

	private Toast toast = null;

	private static boolean isResyncEnabled()
	{
		return true;
	}

	private static boolean isPositionLoggingEnabled()
	{
		return false;
	}

	private static boolean isNowPlayingEnabled()
	{
		return true;
	}

	/**
	 * Returns false, so setPlayOnLoad(isDebugBuild()) in onServiceConnected passes false.
	 */
	private static boolean isDebugBuild()
	{
		return false;
	}

	/**
	 * One Toast is reused, so a new message replaces the shown one instead of queueing behind it;
	 * null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * The view is looked up once and cached; onStop does not clear this one.
	 */
	private void setCurrentTimeText(String value)
	{
		if (this.currentTimeView == null)
			this.currentTimeView = (TextView)findViewById(R.id.time_current);

		if (this.currentTimeView != null)
		{
			this.currentTimeView.setText(value);
		}
	}

	/**
	 * With -1 the toolbar colour comes from the toolbar theme's tint, and any other value is used
	 * directly. The accent colour is derived from it through the theme when there is one. Play,
	 * pause, previous, next and the title and time texts take the toolbar colour; the shuffle and
	 * repeat indicators take the accent colour.
	 */
	private void applyThemeColors(int pixelColor)
	{
		if (pixelColor == -1)
		{
			// Get the current theme's color
			int id = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);

			// With -1 and no toolbar theme, toolbarColor keeps its previous value.
			if (id != 0)
			{
				pixelColor =
					ThemeUtils.getThemeTint(ThemeUtils.getThemeContext(this, id));
				this.toolbarColor = pixelColor;
			}
		}
		else
		{
			this.toolbarColor = pixelColor;
		}

		this.accentColor = this.toolbarColor;
		int id = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);

		if (id != 0)
		{
			this.accentColor =
				ThemeUtils.getAccentTint(ThemeUtils.getThemeContext(this, id), this.toolbarColor);
		}

		// Apply color to the buttons and texts.
		ImageView imageView;

		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;

		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(this.toolbarColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(this.toolbarColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(this.toolbarColor);
		}
	}

	private void setTotalTimeText(String value)
	{
		if (this.totalTimeView == null)
			this.totalTimeView = (TextView)findViewById(R.id.time_total);

		if (this.totalTimeView != null)
		{
			this.totalTimeView.setText(value);
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so later checks see the text that
	 * was meant to show.
	 */
	private void setTrackTitle(String value)
	{
		this.statusText = value;

		if (this.trackTitleView == null)
			this.trackTitleView = (TextView)findViewById(R.id.track_title);

		if (this.trackTitleView != null)
		{
			this.trackTitleView.setText(value);
		}
	}

	/**
	 * playing counts only when the service plays this playlist; then pause replaces play,
	 * otherwise play shows and pause hides.
	 */
	private void updatePlayPauseButtons(final boolean playing)
	{
		// Only show as playing if the service plays our playlist.
		final boolean playingState = (playing && isPlayingCurrent());

		// Hide the play button when playing
		if (this.playButton == null) this.playButton = (ImageButton)findViewById(R.id.play);
		if (this.playButton != null)
		{
			if (playingState)
			{
				this.playButton.setVisibility(View.GONE);
			}
			else
			{
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		// Show the pause button when playing
		if (this.pauseButton == null) this.pauseButton = (ImageButton)findViewById(R.id.pause);
		if (this.pauseButton != null)
		{
			if (playingState)
			{
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Flipped on each blink tick; true means the next tick makes the time visible.
	 */
	private boolean blinkState = false;

	/**
	 * Refreshes the seek bar and time once a second by reposting itself on the seek bar; the chain
	 * ends after a tick where the service is not playing, or when the seek bar is gone.
	 */
	private Runnable positionUpdater =
		new Runnable()
	{
		@Override
		public final void run()
		{
			if (Audio573480.this.audioService == null)
			{
				return;
			}

			if (Audio573480.this.seekBar != null)
			{
				int position;
				position = Audio573480.this.audioService.getPosition();

				// -1 means the service has no position, and the label shows 0:00.
				if (position != -1)
				{
					Audio573480.this.seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
				else
				{
					Audio573480.this.seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				// If still playing, keep updating position!
				if (Audio573480.this.audioService.isPlaying())
				{
					Audio573480.this.seekBar.postDelayed(Audio573480.this.positionUpdater, 1000L);
				}
				return;
			}

			isPositionLoggingEnabled();
		}
	};

	/**
	 * Each tick toggles the current time's visibility, which makes it blink while paused;
	 * startBlinking stops it and forces the time visible.
	 */
	private BlinkController blinkController =
		new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (Audio573480.this.currentTimeView != null)
			{
				Audio573480.this.currentTimeView.setVisibility(Audio573480.this.blinkState ?
												 View.VISIBLE :
												 View.INVISIBLE);
				Audio573480.this.blinkState =
					!Audio573480.this.blinkState;
			}
		}
	});

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
	 * name and current index, in the activity's private preferences. Example: rows 4 to 9 fully
	 * visible store listIndex 4. commit writes synchronously.
	 */
	private void savePlaybackPosition()
	{
		if (layoutManager != null)
		{
			int pos;
			pos = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (pos == RecyclerView.NO_POSITION)
			{
				pos = 0;
			}

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefEditor = prefs.edit();
				if (prefEditor != null)
				{
					prefEditor.putInt(Audio573480.PREFKEY_LIST_POSITION, pos);

					if (this.playlist != null)
					{
						prefEditor.putString(Audio573480.PREFKEY_PLAYER_STATE,
											 this.playlist.playbackState.name());
						prefEditor.putInt(Audio573480.PREFKEY_CURRENT_TRACK,
										  this.playlist.getCurrentIndex());
					}

					prefEditor.commit();
				}
			}
		}
	}

	/**
	 * True only with a bound service whose list is the same playlist as this one; most playback UI
	 * updates are gated on it.
	 */
	private boolean isPlayingCurrent()
	{
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Installs or updates the adapter with this.playlist, scrolls to the saved row, then handles a
	 * pending autoplay once both the list and the service exist.
	 */
	private void refreshList()
	{
		if (this.recyclerView == null)
		{
			return;
		}

		RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
		if (adapter == null)
		{
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio573480));
		}
		else
		{
			PlaylistAdapter playlistAdapter =
				(PlaylistAdapter)adapter;
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(this.playlist);
			}
		}

		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Position to saved list position
			int listIndex =
				prefs.getInt(PREFKEY_LIST_POSITION, 0);

			if (this.layoutManager != null)
			{
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		if (this.playlist != null && this.audioService != null)
		{
			// An explicit AutoPlayTrack wins over the generic autoplay, which starts at track 0.
			// Either plays only when the service is stopped, or paused on another list. Example:
			// the service paused on this same list plays nothing, yet the request is still
			// consumed.
			if (this.autoPlayTrack >= 0)
			{
				boolean exactMatch =
					this.playlist.isSamePlaylist(this.audioService.getPlaylist());

				if (this.audioService.isStopped() ||
					(this.audioService.isPaused() && !exactMatch))
				{
					playTrack(this.autoPlayTrack);
				}

				this.autoPlayTrack = -1;
			}
			else if (this.autoPlayPending)
			{
				boolean exactMatch =
					this.playlist.isSamePlaylist(this.audioService.getPlaylist());

				if (this.audioService.isStopped() ||
					(this.audioService.isPaused() && !exactMatch))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}

			this.autoPlayPending = false;
		}
	}

	/**
	 * Gives newList to the service. When the service holds a different instance of the same
	 * playlist, its current index is carried over: kept if it still points at the playing item,
	 * otherwise found by item and then by URL. The service's playback state is copied onto
	 * newList.
	 */
	private void syncServicePlaylist(Playlist newList)
	{
		if (this.audioService == null || newList == null)
		{
			return;
		}

		Playlist currentList = this.audioService.getPlaylist();

		if (currentList != null)
		{

			// When the service already holds this activity's list instance, no index search is
			// done.
			if (!currentList.isSameInstance(this.playlist))
			{
				// A different playlist in the service is left alone and newList is not installed.
				if (!currentList.isSamePlaylist(newList))
				{
					return;
				}

				// If the new list still contains the playing item, go to it.
				int currentIndex = currentList.getCurrentIndex();
				// Example: index 3 in the service's list no longer matches the playing track; the
				// playing item is then searched in newList, say found at 5, and newList's index
				// becomes 5. An item not found leaves -1, which is not applied.
				if (currentIndex == -1 ||
					!AudioItem.sameTrack(currentList.getItem(currentIndex), this.audioService.getCurrentItem()))
				{
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null)
					{
						currentIndex = newList.indexOf(currentItem);
						if (currentIndex == -1)
						{
							currentIndex = newList.indexOfUrl(currentItem.url);
						}
					}
					else
					{
						currentIndex = -1;
					}
				}

				if (newList.isValidIndex(currentIndex))
				{
					newList.setCurrentIndex(currentIndex);
				}
			}

			newList.playbackState = this.audioService.getPlaybackState();
		}

		this.audioService.setPlaylist(newList);
		this.audioService.playerType = 0;
	}

	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays and save it to the
	 * JSON file. The builder template goes through the manager's static current playlist rather
	 * than the intent, and the result comes back as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.soltevo.jalil_palermo.Audio573480.PlaylistManager.action.EXPAND",
								   null,
								   getApplicationContext(),
								   Audio573480_PlaylistManager.class);

		// Set up playlist builder for use by the playlist manager
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.key = "Audio573480/playlist_1013524_865048_573480";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = this.getClass().getName();

		Audio573480_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio573480_track_files);
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio573480_track_titles);
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio573480_track_descriptions);
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio573480_track_types);

		// Filename to save to
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", "Audio573480_playlist.json");

		// Save the playlist after expanding
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Below API 23 writing settings needs no runtime grant, so the answer is true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Puts a progress view into the refresh item; when the item does not exist yet, progressActive
	 * is left true so onCreateOptionsMenu shows it later.
	 */
	private void showRefreshProgress()
	{
		boolean pending;

		if (this.refreshItem != null)
		{
	        android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);

			pending = false;
		}
		else
		{
			// Show it once the menu item exists.
			pending = true;
		}

		this.progressActive = pending;
	}

	private void hideRefreshProgress()
	{
	    if (this.refreshItem != null)
		{
	        android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
		}

		this.progressActive = false;
	}

	/**
	 * Syncs every playback widget with the service. Without a service playing this list it
	 * disables the seek bar, zeroes the times and shows 'no track'. Otherwise it sets max and
	 * progress, the time labels and, when no real title shows, the title, posts the position
	 * updater while playing, and installs the seek listener.
	 */
	private void updateFromService()
	{
		// Looked up every time because onStop clears it; without a seek bar nothing is updated.
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (this.seekBar == null) return;

		int part;
		int total;

		if (this.audioService == null || !isPlayingCurrent())
		{
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			startBlinking();

			// Update adapter
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
		else
		{
			this.seekBar.setEnabled(true);

			if (this.audioService.hasCurrentTrack())
			{
				total = this.audioService.getDuration();
				this.seekBar.setMax(total);

				// A real status text is not overwritten, which keeps, for example, an error shown
				// by the ERROR broadcast.
				if (this.trackTitleView == null ||
					statusText == null ||
					statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(this.audioService.getCurrentTitle());
				}

				part = this.audioService.getPosition();
				if (part != -1)
				{
					this.seekBar.setProgress(part);
					setCurrentTimeText(TimeFormat.format(part));
				}
				else
				{
					this.seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				// A duration of -1 is shown as 0:00.
				total = this.audioService.getDuration();
				if (total != -1)
				{
					setTotalTimeText(TimeFormat.format(total));
				}
				else
				{
					setTotalTimeText("0:00");
				}

				if (this.audioService.isPlaying())
				{
					// Keep the playback position updated.
					this.seekBar.postDelayed(this.positionUpdater, 1000L);
				}
			}
			else
			{
				this.seekBar.setProgress(0);
			}

			// Listen to seek bar changes
			this.seekBar.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar sb, int progress, boolean fromUser)
				{
					// Only user drags seek, since setProgress calls also reach this listener with
					// fromUser false. The label follows the drag even when another list is
					// playing, but then no seek is sent.
					if (fromUser && Audio573480.this.audioService != null)
					{
						// Tell the service to seek.
						if (isPlayingCurrent())
						{
							Audio573480.this.audioService.seekTo(progress);
						}

						// Update the current position time display immediately.
						setCurrentTimeText(TimeFormat.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar sb)
				{
				}

				@Override
				public final void onStopTrackingTouch(SeekBar sb)
				{
				}
			});

			updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/*** Playback buttons  ****************************************/

	@Override
	public final void onPlaylistItemSelected(int index)
	{
		// Negative indexes from the adapter are ignored.
		if (index < 0) return;

		playTrack(index);

	    getEventKey();
	    getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View v)
	{
		if (v == null) return;

		int viewId = v.getId();

		// Play installs this activity's list in the service and asks it to play the list's current
		// index, or 0 without a playlist.
		if (viewId == R.id.play)
		{
			if (this.audioService != null)
			{
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 0;

				Intent intent =
					new Intent(this.audioService.getPlayAction(),
							   null,
							   this,
							   this.audioService.getClass());

				intent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX",
								(this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
				intent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);

				startService(intent);

			    getEventKey();
			    getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
	        if (this.audioService != null)
	        {
	        	startService(new Intent(this.audioService.getPauseAction(),
	        							null,
	        							this,
	        							this.audioService.getClass()));
	        }
		}
		else if (viewId == R.id.stop)
		{
	        if (this.audioService != null)
	        {
	        	startService(new Intent(this.audioService.getStopAction(),
	        							null,
	        							this,
	        							this.audioService.getClass()));
	        }
		}
		else if (viewId == R.id.prev)
		{
			// With this list playing, previous and next go to the service; otherwise only the
			// list's current index moves and the rows redraw, without starting playback.
			if (isPlayingCurrent())
			{
				startService(new Intent(this.audioService.getPreviousAction(),
										null,
										this,
										this.audioService.getClass()));
			}
			else if (this.playlist != null)
			{
				this.playlist.previous();

				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next)
		{
			if (isPlayingCurrent())
			{
				startService(new Intent(this.audioService.getNextAction(),
										null,
										this,
										this.audioService.getClass()));
			}
			else if (this.playlist != null)
			{
				this.playlist.advance(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(
					Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(
					Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
			// for each step.
			switch (repeatMode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}

	/*** Playback tasks ****************************************/

	private void playTrack(final int index)
	{
		// Sets the current index, then reads the item through the adapter; playback starts only
		// when the adapter has an item at that index and the service is bound.
		if (this.playlist != null)
		{
			this.playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter =
			(PlaylistAdapter)this.recyclerView.getAdapter();

		AudioItem item = null;

		if (adapter != null)
		{
			item = (AudioItem)adapter.getItem(index);
		}

		if (item != null && this.audioService != null)
		{
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 0;
			this.audioService.setPlayOnLoad(false);

			// Pass the intent to play this item.
			Intent playIntent =
				new Intent(this.audioService.getPlayAction(),
						   null,
						   this,
						   this.audioService.getClass());

			// The index is sent explicitly; the list itself reached the service through
			// setPlaylist above.
			playIntent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", index);

			this.startService(playIntent);

			// Dropping the cached title view makes setTrackTitle look it up again.
			this.trackTitleView = null;

			// Bind to the service.
			if (!this.serviceBound)
			{
				// When not yet bound, a bind is started and the UI refresh waits for
				// onServiceConnected.
				this.serviceBinding = true;

				bindService(playIntent,
							this.serviceConnection,
							Context.BIND_AUTO_CREATE);
				return;
			}

			this.updateFromService();
		}
	}

	/**
	 * Construct description of an item for sharing.
	 */
	private String describeItem(AudioItem item)
	{
		// Builds 'title (album, artist, year)' from whichever parts are non-empty, adds the URL
		// when the item allows sharing it, and uses the bare URL when there is no title. Example:
		// title T, artist A and year Y with no album give 'T (A, Y)'. The result is always wrapped
		// in the 'listening to' format, even for a null item.
		String description = "";

		if (item != null)
		{
			String title = item.title;

			// Show name if it exists
			if (title != null &&
				title.length() > 0)
			{
				boolean showAlbum = (item.album != null &&
									 item.album.length() > 0);

				boolean showArtist = (item.artist != null &&
									  item.artist.length() > 0);

				boolean showYear = (item.year != null &&
									item.year.length() > 0);

				if (showAlbum || showArtist || showYear)
				{
					String tag = title + " (";

					if (showAlbum)
					{
						tag += item.album;

						if (showArtist)
						{
							tag += ", " + item.artist;
						}

						if (showYear)
						{
							tag += ", " + item.year;
						}
					}
					else if (showArtist)
					{
						tag += item.artist;

						if (showYear)
						{
							tag += ", " + item.year;
						}
					}
					else
					{
						if (showYear)
						{
							tag += item.year;
						}
					}

					title = tag + ")";
				}

				if (item.shouldShareUrl())
				{
					// title is non-empty here, so a space always separates it from the URL.
					description = (title.length() > 0 ? title + " " : title) + item.url;
				}
				else
				{
					description = title;
				}
			}
			else
			{
				// Only show the link if we have no name.
				if (item.url != null &&
					item.url.length() > 0)
				{
					description = item.url;
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Applies the mode to the service and the list, updates the indicator, stores the mode name in
	 * the modes file, and shows a toast when a message is given; the options menu passes null for
	 * a silent change.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (this.audioService != null)
		{
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null)
		{
			this.playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null)
			{
				prefEditor.putString(PREFKEY_REPEAT_MODE, repeatMode.name());
				prefEditor.commit();
			}
		}

		if (toastMessage != null &&
			toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the accent colour; ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon, both in the toolbar colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView textView =
			((ImageView)findViewById(R.id.indicator_repeat));

		if (textView != null)
		{
			int id = -1;

			switch (repeatMode)
			{
				case OFF:
				{
					textView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					id = this.accentColor;
					break;
				}
				case ONE_TRACK:
				{
					textView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					id = this.toolbarColor;
					break;
				}
				case ALL_TRACKS:
				{
					textView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					textView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					id = this.toolbarColor;
					break;
				}
				default:
				{
					textView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					id = this.accentColor;
					break;
				}
			}

			textView.setColorFilter(id, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Switch between sequential and shuffled playback.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		// Sets the mode on this list and on the service's list, shuffling each when SHUFFLE is
		// chosen. The service's list is not reshuffled when it already has the same order as this
		// list, for example when it is this very list just shuffled above.
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				this.playlist.shuffle();
			}
		}

		// Set it on the list the service plays as well.
		Playlist entry_playlist =
			(this.audioService != null) ? this.audioService.getPlaylist() : null;

		if (entry_playlist != null)
		{
			entry_playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (this.playlist != null && entry_playlist.hasSameOrder(this.playlist))
				{
					// Already shuffled with our list
				}
				else
				{
					entry_playlist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null)
			{
				prefEditor.putString(PREFKEY_SHUFFLE_MODE, shuffleMode.name());
				prefEditor.commit();
			}
		}

		if (toastMessage != null &&
			toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the accent colour; SHUFFLE keeps the current icon and
	 * only recolours it with the toolbar colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton textView =
			((ImageButton)findViewById(R.id.indicator_shuffle));

		if (textView != null)
		{
			int id = -1;

			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					textView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					id = this.accentColor;
					break;
				}
				case SHUFFLE:
				{
					id = this.toolbarColor;
					break;
				}
				default:
				{
					textView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					textView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			textView.setColorFilter(id, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The stored value wins, SEQUENTIAL when unset, so the fallbacks below apply only when no
	 * preferences object is returned. valueOf throws on a stored name that is not a ShuffleMode.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			shuffleMode =
				Playlist.ShuffleMode.valueOf(prefs.getString(PREFKEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (this.playlist != null)
			{
				shuffleMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null)
			{
				shuffleMode = this.audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Same lookup as getShuffleMode: the stored name, OFF when unset, with the fallbacks applying
	 * only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREFKEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (this.playlist != null)
			{
				repeatMode = this.playlist.repeatMode;
			}
			else if (this.audioService != null)
			{
				repeatMode = this.audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Modes live in this named file. The list position and track are kept in getPreferences(MODE_PRIVATE).
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.soltevo.jalil_palermo.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE counts as a device
	 * without a phone.
	 */
	private boolean isPhoneCapable()
	{
		TelephonyManager telephonyManager =
			(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Asks the manager to load the saved JSON list, passing maxAge in milliseconds as
	 * MAX_AGE_MILLISECS; PlaylistManagerReceiver handles the PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED reply.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent =
			new Intent("com.soltevo.jalil_palermo.Audio573480.PlaylistManager.action.LOAD",
					   null,
					   this,
					   Audio573480_PlaylistManager.class);

		// Filename to load from
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", "Audio573480_playlist.json");

		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * The list is handed over through the manager's static current playlist before the SAVE intent
	 * starts, so the manager saves this.playlist.
	 */
	private void savePlaylist()
	{
		Intent intent =
			new Intent("com.soltevo.jalil_palermo.Audio573480.PlaylistManager.action.SAVE",
					   null,
					   this,
					   Audio573480_PlaylistManager.class);

		// Filename to save to
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", "Audio573480_playlist.json");

		Audio573480_PlaylistManager.setCurrentPlaylist(this.playlist);

		startService(intent);
	}

	/**
	 * Brings the rows' cache state in line with the cache service.
	 */
	private void startCacheSync()
	{
		// Cancel only requests a stop; the old task ends at its next row check and does not
		// redraw.
		if (this.cacheTask != null)
		{
			this.cacheTask.cancel(true);
		}
		this.cacheTask = new CacheSyncTask();
		this.cacheTask.activity = this;
		this.cacheTask.execute();
	}

	private void startBlinking()
	{
		// Stops blinking and forces the time visible; without a time view nothing happens.
		if (this.blinkController != null &&
			this.currentTimeView != null)
		{
			this.blinkController.stop();

			// Always end up in visible state
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

/*** BEGIN SERVICE CONNECTION STUFF ****************************************/

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// Takes the service from the binder's serviceReference, marks it bound and refreshes the
		// UI. It then reconciles playlists, runs any autoplay left waiting for the connection, and
		// finally refreshes the shuffle and repeat indicators.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			Audio573480.this.audioService =
				(AudioService)((ServiceBinder)binder).serviceReference.get();
			Audio573480.this.serviceBound = true;

			Audio573480.this.updateFromService();
			isPositionLoggingEnabled();

			if (Audio573480.this.audioService != null &&
				isPlayingCurrent() &&
				Audio573480.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (Audio573480.this.blinkController != null) Audio573480.this.blinkController.start();
			}

			if (Audio573480.this.playlist != null &&
				Audio573480.this.audioService != null)
			{
				Playlist serviceList =
					Audio573480.this.audioService.getPlaylist();

				// A non-empty service list that is the same playlist replaces this.playlist in the
				// activity and the adapter; a non-empty list for another playlist is left in the
				// service; an empty or missing one is replaced by this activity's list.
				if (serviceList != null && serviceList.size() != 0)
				{
					// Use the service's copy of our list.
					if (Audio573480.this.playlist.isSamePlaylist(serviceList))
					{
						Audio573480.this.playlist = serviceList;
						Audio573480.this.audioService.playerType = 0;
						Audio573480.this.audioService.setPlayOnLoad(isDebugBuild());
						isDebugBuild();

						PlaylistAdapter adapter = (PlaylistAdapter)Audio573480.this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					Audio573480.this.audioService.setPlaylist(Audio573480.this.playlist);
					Audio573480.this.audioService.playerType = 0;
					Audio573480.this.audioService.setPlayOnLoad(isDebugBuild());
				}

				isDebugBuild();

				// Autoplay that was waiting for the connection runs here when the service is
				// stopped, or paused on a different list, and both requests are cleared.
				boolean canAutoPlay = Audio573480.this.audioService.isStopped() ||
					(Audio573480.this.audioService.isPaused() && !isPlayingCurrent());
				if (Audio573480.this.autoPlayTrack >= 0)
				{
					if (canAutoPlay) Audio573480.this.playTrack(Audio573480.this.autoPlayTrack);
					Audio573480.this.autoPlayTrack = -1;
					Audio573480.this.autoPlayPending = false;
				}
				else if (Audio573480.this.autoPlayPending)
				{
					if (canAutoPlay) Audio573480.this.playTrack(0);
					Audio573480.this.autoPlayPending = false;
				}
			}

			// The indicators are refreshed even when no playlist exists yet.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only serviceBound is cleared; audioService keeps its last value until onDestroy.
			Audio573480.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			Audio573480.this.cacheService =
				(AudioCacheService)((ServiceBinder)binder).serviceReference.get();

			Audio573480.this.cacheBound = true;

			// The service is pointed at the shared cache file and this activity's own cache file
			// is merged in before the first sync reads item states.
			Audio573480.this.cacheService.setCurrentFile("audio_cache.dat");
			Audio573480.this.cacheService.mergeCacheFile("Audio573480_cache.dat");
			startCacheSync();

			isDebugBuild();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			Audio573480.this.cacheBound = false;
			// cacheService itself is cleared only in onStop.
			Audio573480.this.cacheClient = null;

			isDebugBuild();
		}
	};

/*** END SERVICE CONNECTION STUFF ****************************************/

/*** END AUDIO SERVICE STUFF ****************************************/

}
