/*
 * Shows a track list in a RecyclerView and drives playback, downloads, ringtone setting and
 * track-info dialogs around it. onStart binds AudioService and AudioCacheService and registers
 * four receivers on the local broadcast manager, and onStop undoes all of this. The playlist is
 * either built directly from resource arrays or obtained from Audio573487_PlaylistManager through
 * LOAD, EXPAND and SAVE intents, with the results arriving as broadcasts. Playback commands go to
 * the service as startService intents. Its STATE_CHANGED and POSITION_CHANGED broadcasts, plus a
 * one-second polling runnable, keep the seek bar, times, title and play/pause buttons current. A
 * background SyncCacheTask aligns each row's cache state with the files on disk and with the
 * player.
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
import android.support.v7.app.AlertDialog;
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

public class Audio573487 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * The four receivers are registered on this local manager in onStart and unregistered from it
	 * in onStop, so they only hear broadcasts while the activity is started.
	 */
	private LocalBroadcastManager local;
	/**
	 * At most one sync runs at a time. startCacheSync cancels the previous task before starting a
	 * new one, and onStop cancels the task and drops it.
	 */
	private SyncCacheTask cacheSyncTask;
	private AudioCacheController cacheObserver;
	private AudioService audioService;
	/**
	 * Set when cacheConnection connects and set back to null in onStop. SyncCacheTask reads it
	 * from a background thread, and menu actions fall back to plain service intents while it is
	 * null.
	 */
	private AudioCacheService cacheService;
	/**
	 * Holds the return value of bindService, so onStop only unbinds a connection that was actually
	 * requested.
	 */
	private boolean cacheBound;
	/**
	 * The last text passed to setTrackTitle, stored even when no title view exists. It is saved
	 * across recreation and compared with the no_track string to decide whether a real title is on
	 * screen.
	 */
	private String statusText;
	private int toolbarColor;
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * The list shown by the adapter. It can be replaced by the playlist manager's current playlist
	 * on LOADED/EXPANDED broadcasts, or by the service's own instance when both describe the same
	 * list.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * The value -1 means not yet filled in, and onCreate sets it on first creation. It is passed
	 * to AppUtils.getAppTitle when a share text has no track information.
	 */
	int defaultTitle = -1;
	/**
	 * The initial value only lasts until applyIconColors runs from onCreate and from
	 * onToolbarSwatchReady.
	 */
	private int iconColor = -536870913;
	private int indicatorColor = -536870913;
	/**
	 * Created together with the activity, so runnables posted to it from task callbacks run on the
	 * UI thread, where the dialog and view calls in them must happen.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * A track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
	 * refreshAdapter or onServiceConnected consumes it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Handles the cache service's DOWNLOADED, DELETED and ERROR broadcasts. Each of them re-runs
	 * the cache sync so that rows show the new file state, with any error message shown first as a
	 * long toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String errorMessage = intent.getStringExtra("com.soltevo.jalil_palermo.extra.ERROR_MESSAGE");
			if (errorMessage != null && errorMessage.length() > 0) {
				Toast.makeText(Audio573487.this, errorMessage, Toast.LENGTH_LONG).show();
			}
			startCacheSync();
		}
	}

	// Brings the rows' cache state in line with the cache service.
	private void startCacheSync() {
		// Cancelling with interrupt lets the old task stop between items, since its loop checks
		// isCancelled. A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a stale
		// result never redraws the list.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new SyncCacheTask();
		// The task reads playlist, services and files through this reference, so it must be set
		// before execute.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Handles the audio service's state, position, now-playing text and error broadcasts. All of
	 * them are ignored while the service is working on some other playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.soltevo.jalil_palermo.broadcast.STATE_CHANGED".equals(action)) {

				String stateName = intent.getStringExtra("com.soltevo.jalil_palermo.extra.STATE");
				intent.getIntExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
				// Enum.valueOf needs the exact constant name. A missing or unknown STATE extra
				// would throw here.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);

				switch (newState) {
					// While a track is being prepared, the pause button is shown in advance, any
					// pause blink stops, and the seek bar and current time restart at zero.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getCurrentTitle());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					}
					break;

					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlink();

						// The title is blanked on stop only when a real title is shown. An
						// existing no_track text is left in place.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;

					case Playing: {
						updateControls();

						updatePlayPauseButtons(true);
						stopBlink();
					}
					break;

					case Paused: {
						updatePlayPauseButtons(false);
						startBlink();
					}
					break;

					default:
						break;
				}

				// Rows show the playing/paused state, so every state change redraws the whole
				// list. recyclerView is expected to be set by onCreate at this point.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.soltevo.jalil_palermo.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					// The position is in milliseconds, the same unit updateControls uses for the
					// seek bar maximum (the service duration), so it can be set directly as
					// progress.
					int msec = intent.getIntExtra("com.soltevo.jalil_palermo.extra.SEEK_POSITION", 0);

					seekBar.setProgress(msec);
					setCurrentTimeText(TimeFormat.format(msec));
				}
			} else if ("com.soltevo.jalil_palermo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String nowPlayingText = intent.getStringExtra("com.soltevo.jalil_palermo.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track string. Non-empty text is still replaced by ""
				// when the service is stopped and a real title is showing. For example, a late
				// NOW_PLAYING_TEXT_CHANGED after Stopped, with statusText "Song", blanks the title
				// instead of showing the text.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {

					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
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
	 * Reacts to the playlist manager's outcomes: installs a loaded or expanded playlist, falls
	 * back to expanding when nothing was loaded, and stops the refresh spinner on an expansion
	 * error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.soltevo.jalil_palermo.Audio573487.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service is already using (or has no) playlist, checked before it is replaced
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				// The modes come from preferences before the playlist is replaced, so a loaded
				// file's saved modes are overridden by the user's current choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio573487_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Carries the service's current track and playback state into the new list
					// before the adapter and indicators show it.
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateControls_ShuffleRepeat();
					// Writes the newly loaded list back through the manager, with the same
					// filename used by loadPlaylist.
					savePlaylist();

					// samePlaylist was computed before the replacement. It is true when the
					// service had no playlist or was on the old version of this one, and only then
					// is the service switched to the new instance.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					updateControls();
					// A paused state survives the reload, so the current-time blink is restarted
					// to match.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("com.soltevo.jalil_palermo.Audio573487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// When nothing could be loaded, the list is rebuilt from the resource arrays
				// through the manager's EXPAND action.
				expandPlaylist();
			} else if ("com.soltevo.jalil_palermo.Audio573487.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED except that nothing is saved here, because
				// expandPlaylist already asks the manager to save after expanding. The spinner
				// stops even if no playlist came back.
				boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio573487_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();
					updateControls_ShuffleRepeat();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				stopRefreshAnimation();
			} else if (!"com.soltevo.jalil_palermo.Audio573487.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.soltevo.jalil_palermo.Audio573487.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local shadows the field, so an error status never changes the track title
				// state. Only ERROR_EXPANDING stops the spinner.
				String statusText = intent.getStringExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					if (status == PlaylistStatus.ERROR_EXPANDING) {
						stopRefreshAnimation();
					}
				}
			}
		}
	}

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
	 * Runs off the UI thread and brings each playlist item's CacheItem in line with the files on
	 * disk and with what the player is doing. It returns a Boolean telling onPostExecute whether
	 * anything changed and the list needs redrawing.
	 */
	final class SyncCacheTask extends AsyncTask<Object, Void, Object> {

		/**
		 * Set by startCacheSync before execute. Every field the task needs is read through it.
		 */
		Audio573487 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			// The cache service is read once, since onStop may clear the field while this runs.
			AudioCacheService cacheService = activity.cacheService;

			Playlist currentPlaylist = activity.playlist;
			boolean downloadChanged = false;

			// Without a playlist or a bound cache service there is nothing to compare, and the
			// task returns false.
			if (currentPlaylist != null && cacheService != null) {
				boolean storageAvailable = NetworkState.isCacheKeepEnabled();
				boolean queueAllowed = NetworkState.isAutoDownloadEnabled();

				// With a service, the loop also marks which row is playing. Without one, only the
				// file checks in the second loop are done.
				if (activity.audioService != null) {
					boolean currentIsPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another list, an empty item stands in so the
					// comparison below has a non-null target and no row is taken as the current
					// one.
					AudioItem cacheItem = currentIsPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int playlistCount = activity.playlist.size();
					// isCancelled is checked on every item so a newer sync or onStop can end this
					// pass early.
					for (int i = 0; i < playlistCount && !isCancelled(); i += 1) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem == null) {
							continue;
						}

						final String fromUri = playlistItem.url;
						final boolean isCurrentItem = playlistItem.isSameTrack(cacheItem);

						if (cacheService.isDownloaded(fromUri)) {

							CacheItem item = cacheService.getItem(fromUri);
							// Kept files stay downloaded only while keeping is enabled and the
							// file still exists; otherwise they are marked not downloaded. A
							// non-kept item in DOWNLOADED state is marked downloaded if the file
							// is there and reset to NONE if not.
							if (item.keepFile) {
								if (!(storageAvailable && activity.cacheFileExists(item.filePath))) {
									cacheService.setItemDownloaded(fromUri, false);
									downloadChanged = true;
								}
							} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageAvailable && activity.cacheFileExists(item.filePath)) {
									cacheService.setItemDownloaded(fromUri, true);
								} else {
									cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
								downloadChanged = true;
							}

							// Queued items are enqueued again when automatic downloading is on, as
							// long as they are downloadable and not live streams. A row still
							// marked PLAYING or STREAMING that is not the service's current item
							// is moved to STOPPED.
							final CacheItem.CacheState cacheState = item.state;

							if (queueAllowed && cacheState == CacheItem.CacheState.QUEUED) {
								if (playlistItem.isDownloadable() && !playlistItem.source.isLiveStream()) {
									cacheService.enqueueDownload(playlistItem.url);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!currentIsPlaylist || !isCurrentItem)) {
								cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
								downloadChanged = true;
							}
						}

						// The current row gets STREAMING, PLAYING or PAUSED from the service. If
						// the service is neither playing nor paused, the row keeps its status and
						// the loop moves on.
						if (currentIsPlaylist && isCurrentItem) {

							CacheItem.CacheState state;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								} else {
									state = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								state = CacheItem.CacheState.PAUSED;
							}

							cacheService.setItemStatus(fromUri, state);
							downloadChanged = true;
						}
					}
				} else {

					int playlistCount = activity.playlist.size();
					// Without a service, only file presence matters. A kept file that is still
					// there is skipped, and non-DOWNLOADED items are left untouched.
					for (int i = 0; i < playlistCount && !isCancelled(); i += 1) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem == null) {
							continue;
						}

						final String fromUri = playlistItem.url;
						if (cacheService.isDownloaded(fromUri)) {

							CacheItem item = cacheService.getItem(fromUri);
							if (item.keepFile) {
								if (storageAvailable && activity.cacheFileExists(item.filePath)) {
									continue;
								}
								cacheService.setItemDownloaded(fromUri, false);
							} else {

								if (item.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}

								if (storageAvailable && activity.cacheFileExists(item.filePath)) {
									cacheService.setItemDownloaded(fromUri, true);
								} else {
									cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
								}
							}

							downloadChanged = true;
						}
					}
				}
			}

			// Always a non-null Boolean, which the unchecked cast in onPostExecute relies on.
			Boolean result = Boolean.valueOf(downloadChanged);
			return result;
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean downloadChanged = (Boolean) result;

			// The redraw is skipped when the task was cancelled, when nothing changed, or when
			// there is no list view to update.
			if (isCancelled() || !downloadChanged.booleanValue() || activity.recyclerView == null) {
				return;
			}

			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String title = getString(R.string.Audio573487_activity_title);
		return title;
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The checker is a static shared by all instances of this activity.
		return reachabilityChecker.isReachable(this, "material");
	}

	private static AndromoActivity.ParentReachabilityChecker reachabilityChecker =
			new AndromoActivity.ParentReachabilityChecker();

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog from the trackInfo
	 * strings below.
	 */
	private View trackInfoView;
	/**
	 * The track-info scroll offset. It is captured in onSaveInstanceState, restored in onCreate
	 * and re-applied after the dialog is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are set by showTrackInfo and saved in the instance state, so a
	 * recreated dialog shows the same text without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info dialog 3 is fetching. onPrepareDialog starts a fetch only when it is
	 * non-null, and it is saved in state so a recreated activity fetches again.
	 */
	AudioItem pendingInfoItem;
	/**
	 * True while dialog 2 is up. The dialog's OK button and cancel action set it back to false.
	 */
	boolean showingTrackInfo;
	/**
	 * The running info fetch. The progress dialog's cancel action and onDestroy cancel it, and
	 * showTrackInfo clears it.
	 */
	TrackInfoTask infoTask;
	/**
	 * isNewHtml compares a stream URL against this to skip repeated metadata fetches. It is
	 * volatile so a write from another thread is seen on the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * These flags decide which context-menu entries are added, and whether share is shown in the
	 * action bar or removed from the menu.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		Playlist.RepeatMode repeatMode = null;
		Playlist.ShuffleMode shuffleMode = null;

		switch (itemId) {
			case R.id.goto_current_track: {
				// This entry always answers with the no_current_track toast and never scrolls.
				Toast.makeText(Audio573487.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;

			case R.id.share:
			{
				// The share text comes from the service's current title plus its URL when
				// shouldShareUrl allows. Without a current track it comes from the playlist's
				// current item, and otherwise from the app title. For example, title "Song" gives
				// listening_to("Song"), followed by a space and the URL when sharing is allowed.
				String content = "";
				if (audioService != null && audioService.hasCurrentTrack()) {

					String status = audioService.getCurrentTitle();
					if (status != null && status.length() > 0
							&& !status.equals(getString(R.string.no_track))) {
						content = getString(R.string.listening_to, status);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.shouldShareUrl()) {
						if (content.length() > 0) {
							content += " ";
						}
						content += currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					content = getNowPlayingText(playlist.getCurrentItem());
				}

				if (content.length() == 0) {
					content = getString(R.string.listening_to, AppUtils.getAppTitle(this, defaultTitle));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, content);
				startActivity(intent);

				handled = true;
			}
			break;

			case R.id.refresh: {
				// The scroll position is stored first so refreshAdapter can restore it once the
				// expanded list arrives.
				savePosition();
				expandPlaylist();
				analyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
			}
			break;

			// The shuffle cases leave handled false, so the item is also passed to
			// super.onOptionsItemSelected.
			case R.id.shuffle_mode_on: {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
			}
			break;

			case R.id.shuffle_mode_off: {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
			}
			break;

			// The repeat entries only act, and only count as handled, when a playlist exists.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
			}
			break;

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			// The stop entry counts as handled even when no service is bound and nothing was sent.
			handled = true;
			break;

		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private ImageButton playButton, pauseButton;

	/**
	 * Exactly one of play and pause is visible. Pause is shown only when asked for and the service
	 * is on this playlist. The button lookups are cached, because the views may not be found until
	 * the controls stub is inflated.
	 */
	private void updatePlayPauseButtons(boolean showPauseButton) {

		boolean show = showPauseButton && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * setRingtoneAtPosition and setRingtoneAction form the pending ringtone request. Both are -1
	 * when nothing is pending. They carry the request across the trip to the system settings
	 * screen or the permission prompt.
	 */
	private int setRingtoneAtPosition = -1;
	/**
	 * Asks the user first. OK opens the system write-settings screen for this package with request
	 * code 50, and cancel, back or any other button clears the pending request.
	 */
	private void requestWriteSettings(int type, int position) {
		setRingtoneAction = type;
		setRingtoneAtPosition = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_NEGATIVE:
								setRingtoneAction = -1;
								setRingtoneAtPosition = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.soltevo.jalil_palermo"));
								startActivityForResult(intent, 50);
								break;
							default:
								setRingtoneAction = -1;
								setRingtoneAtPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						setRingtoneAction = -1;
						setRingtoneAtPosition = -1;
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (setRingtoneAction != -1 && setRingtoneAtPosition != -1) {

						setSetRingtone(setRingtoneAction, setRingtoneAtPosition);
					}

				} else {
					setRingtoneAction = -1;
					setRingtoneAtPosition = -1;
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * One listener serves both buttons and tells them apart by the whichButton value it receives.
	 * A separate listener covers back or outside-tap cancellation.
	 */
	private void showConfirmDialog(String msg,
										   android.content.DialogInterface.OnClickListener listener,
										   android.content.DialogInterface.OnCancelListener cancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(Audio573487.this);
		builder.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancel);
		builder.create().show();
	}

	/**
	 * Action codes are 1 for ringtone, 2 for notification and 3 for alarm. Without storage
	 * permission, the permission request uses the action code as its request code, so
	 * onRequestPermissionsResult can map the answer back to the right type, and the pending fields
	 * stay set until then.
	 */
	private void setSetRingtone(int type, int position) {
		setRingtoneAction = type;
		setRingtoneAtPosition = position;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, permission)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								switch (whichButton) {
									case DialogInterface.BUTTON_NEGATIVE:
										setRingtoneAction = -1;
										setRingtoneAtPosition = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio573487.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												setRingtoneAction);
										break;
									default:
										setRingtoneAction = -1;
										setRingtoneAtPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								setRingtoneAction = -1;
								setRingtoneAtPosition = -1;
							}
						});
				return;
			} else {

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
				return;
			}
		}

		// Menu action 3 (alarm) maps to ringtone type 4
		switch (type) {
			case 1:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// The request is finished once it has been dispatched, so the pending state is cleared.
		setRingtoneAction = -1;
		setRingtoneAtPosition = -1;
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index with an item, not a
	 * live stream, and for ringtones a phone radio. Each failure shows its own toast. A passing
	 * item is handed to SetRingtoneService together with the playlist folder and the ringtone
	 * type.
	 */
	private void setRingtone(int position, int ringtoneType) {

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(Audio573487.this, getString(R.string.unable_to_set_live_stream,
								typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// On a device with no phone radio only the ringtone type is refused.
					// Notification and alarm sounds still go through.
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio573487.this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(Audio573487.this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(Audio573487.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(Audio573487.this, getString(R.string.unable_to_set_no_external_storage,
				typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Takes RingtoneManager type constants: TYPE_RINGTONE is 1, TYPE_NOTIFICATION is 2 and
	 * TYPE_ALARM is 4, so 4 is tested on its own. Any other value throws IllegalArgumentException.
	 */
	private String typeLabel(int ringtoneType) {
		int labelId;
		if (ringtoneType != 4) {
			switch (ringtoneType) {
				case 1:
					labelId = R.string.ringtone;
					break;
				case 2:
					labelId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		} else {
			labelId = R.string.alarm_sound;
		}
		return getString(labelId);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {

		super.onRestoreInstanceState(savedState);
	}

	/**
	 * Request codes 1 to 3 are the action codes from setSetRingtone, and a grant resumes that
	 * action at the stored position. An empty grantResults array, as when the prompt is
	 * interrupted, counts as a denial. The pending request is cleared after every result,
	 * including unrelated codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {

			case 1: {

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(setRingtoneAtPosition, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2: {

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(setRingtoneAtPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3: {

				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtone(setRingtoneAtPosition, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		}
		setRingtoneAction = -1;
		setRingtoneAtPosition = -1;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position is saved whenever the activity leaves the foreground, so
		// refreshAdapter can scroll back to it.
		savePosition();
		// retainingInstance is true only between onRetainCustomNonConfigurationInstance and the
		// next onPause.
		retainingInstance = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is either promoted to an always-visible action with its own icon, or removed
		// entirely.
		if (shareAsAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh entry exists only for expandable playlists. If a spinner was requested
		// before the menu existed, it is started now that the item can be found.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// Blinks the current time while playback is paused
	private BlinkController blinkController = new BlinkController(new Runnable() {
		// Each run applies the current flag and then flips it, so repeated runs alternate between
		// showing and hiding the current time.
		public void run() {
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
	 * Routes taps from the music control buttons to the handlers below.
	 */
	@Override
	public void onClick(View view) {

		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				// The service is given this playlist before the play intent, so the track index in
				// the intent refers to this list. Without a playlist the index sent is 0.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int position = 0;
					if (playlist != null) {
						position = playlist.getCurrentIndex();
					}
					intent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", position);
					intent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
					startService(intent);

					analyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// When the service is on this list, it is asked to change tracks. Otherwise only
				// the highlighted row moves in the local playlist and nothing plays.
				if (isPlayingThisPlaylist()) {
					Intent intent =
							new Intent(audioService.getPreviousAction(), null,
									this, audioService.getClass());
					startService(intent);
				}

				else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio573487.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent =
							new Intent(audioService.getNextAction(), null,
									this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {

					Toast.makeText(Audio573487.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			}

			else if (id == R.id.indicator_shuffle) {
				// Tapping the indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
				// with the new state.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each tap cycles the repeat mode OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
				// ALL_TRACKS back to OFF, with a toast for each.
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
					}
					break;

					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
					}
					break;

					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
					}
					break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * This named preferences file holds the shuffle and repeat modes. It is separate from
	 * getPreferences, which savePosition uses for the list position.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.soltevo.jalil_palermo.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The preference normally decides, with "OFF" used when nothing is stored. valueOf throws if
	 * the stored name is no longer a constant. The fallbacks to the playlist, then the service,
	 * are only reached when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences settings = getAppPreferences();
		Playlist.RepeatMode repeatMode = null;
		if (settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

	/**
	 * Works like getRepeatMode, with "SEQUENTIAL" used when nothing is stored under
	 * "PLAYLIST_MODE".
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences settings = getAppPreferences();
		Playlist.ShuffleMode shuffleMode = null;
		if (settings != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
					settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	/**
	 * Applies the mode to the service and to the local playlist, updates the indicator and stores
	 * the mode name. commit writes synchronously, so a quick restart reads the new mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}


	/**
	 * SEQUENTIAL resets the plain shuffle drawable and tints it with indicatorColor. SHUFFLE keeps
	 * the current drawable and tints it with iconColor, so the active state stands out.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color;
			switch(shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = indicatorColor;
					break;

				case SHUFFLE:
					color = iconColor;
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The local list is reshuffled each time SHUFFLE is chosen. The service's list is shuffled
	 * too, unless hasSameOrder reports that it already matches the local order.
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
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean isDuplicate = false;
				if (playlist != null) {
					isDuplicate = servicePlaylist.hasSameOrder(playlist);
				}
				if (!isDuplicate) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the plain repeat drawable and ONE_TRACK the repeat-one drawable.
	 * Every named mode ends with the SRC_IN tint at the bottom, iconColor for the active modes and
	 * indicatorColor for OFF.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = indicatorColor;
					break;

				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = iconColor;
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					color = iconColor;
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Reads both modes from preferences and repaints both indicators. It runs after a playlist
	 * arrives and after the service connects.
	 */
	private void updateControls_ShuffleRepeat() {
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		updateShuffleIndicator(shuffleMode);

		Playlist.RepeatMode repeatMode = getRepeatMode();
		updateRepeatIndicator(repeatMode);
	}

	/**
	 * A single Toast is reused, so a quick series of mode taps replaces the message instead of
	 * queuing several toasts.
	 */
	private void showToast(String message) {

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

	private Toast toast = null;

	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);

		// local is needed by onStart, which runs after onCreate, to register the receivers.
		local = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio573487_activity_title);

		// Inflates the controls into the stub. NO_ID lets the inflated layout keep its own id, so
		// the controls are found again by R.id.music_controls in onToolbarSwatchReady.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}


		// Each control is optional in the layout. A listener is attached only to the buttons that
		// exist.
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
		ImageButton repeatButton =
				(ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {

			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler, because it is used here without a null check.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoredFromState = false;
		boolean gettingTrackInfo = false;

		if (defaultTitle == -1) {
			defaultTitle = AppUtils.getAccentColor(this);
		}

		// Restores the track-info state, the last status text and the refresh flags, using the
		// same keys as onSaveInstanceState.
		if (icicle != null) {

			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = icicle.getString("LastBad7Html");

			pendingInfoItem = icicle.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");

			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

			statusText = icicle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");

			restoredFromState = true;
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play happens only on a fresh launch: not after recreation from saved state and not
		// when opened from the notification.
		shouldAutoPlay = (!restoredFromState && !fromNotification);

		// When the manager is idle, an expandable playlist is loaded from its saved file with a
		// maximum age of 24*60*60*1000 = 86,400,000 ms, one day. The age is 0 while track info is
		// shown or being fetched. A non-expandable list is built from the resource arrays here,
		// and the adapter is installed at once.
		if (!Audio573487_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio573487_track_types,
					R.array.Audio573487_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				long maxAgeMs = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || gettingTrackInfo) {
					maxAgeMs = 0;
				}
				loadPlaylist(maxAgeMs);
			} else {

				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				// The same key, expand mode and id are used in expandPlaylist, so both paths build
				// the playlist under the same key.
				builder.key = "Audio573487/playlist_1013524_865048_573487";
				builder = builder.fromResources(this,
						R.array.Audio573487_track_files,
						R.array.Audio573487_track_titles,
						R.array.Audio573487_track_descriptions,
						R.array.Audio573487_track_types);

				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();

				builder.id = getClass().getName();

				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			// The manager is already working, so the broadcast receiver will install the result.
			// Only the refresh flags are recomputed, on a fresh start, and the spinner is resumed
			// if an expansion is running.
			if (!restoredFromState) {
				needRefreshAction = Playlist.isExpandable(this,
						R.array.Audio573487_track_types,
						R.array.Audio573487_track_files);
				playlistExpandable = needRefreshAction;
			}
			if (Audio573487_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.load(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// The value -1 asks applyIconColors to derive the colors from the toolbar theme, because
		// the swatch colors are not known yet.
		applyIconColors(-1);

	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while the info is
	 * fetched. Cancelling dialog 3 cancels the fetch and removes the dialog, so the next
	 * showDialog(3) builds it again and onPrepareDialog starts a new fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on return. A playlist the manager had EXPANDED
		// is expanded again, and a SAVED one is reloaded from its file if it is at most one day
		// old (86,400,000 ms).
		if (playlistExpandable) {

			AdManager.refresh();

			PlaylistStatus status = Audio573487_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {

				long maxAgeMs = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeMs);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read only while the dialog is showing. Otherwise the last known
		// trackInfoScrollY is not written.
		if (showingTrackInfo && trackInfoView != null) {

			ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Set once in onCreate and cleared after the first auto-play attempt in refreshAdapter or
	 * onServiceConnected.
	 */
	private boolean shouldAutoPlay;
	private boolean playlistExpandable;

	/**
	 * True when a spinner was requested before the refresh menu item existed. onCreateOptionsMenu
	 * then starts it.
	 */
	private boolean startProgressWhenReady;

	private MenuItem refreshItem;

	private boolean needRefreshAction;

	/**
	 * Updates the seek bar and current time once a second while playing. It reposts itself only
	 * while isPlaying is true, so polling stops by itself on pause or stop. A position of -1 shows
	 * "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {

			if (audioService != null) {

				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Puts the progress layout into the refresh action. Without a menu item yet,
	 * startProgressWhenReady is set so onCreateOptionsMenu can start it later.
	 */
	private void startRefreshAnimation() {

		boolean createIfInactive = true;

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			createIfInactive = false;
		}

		startProgressWhenReady = createIfInactive;
	}

	/**
	 * Clears the flag as well, so a later onCreateOptionsMenu does not start a spinner that is no
	 * longer wanted.
	 */
	private void stopRefreshAnimation() {

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * serviceBinding is set when bindService is called and serviceBound once the connection
	 * arrives. Either one makes onStop unbind, and both stop onStart from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	@Override
	protected void onStart() {
		super.onStart();

		// Read again on every start, so a change to the player type preference takes effect on
		// return.
		playbackMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.soltevo.jalil_palermo.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);

			// The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
			// the service if it is not running.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			// Storing bindService's result means a failed bind is not unbound later in onStop.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver field is null after onStop, so every start registers a fresh receiver with
		// its filter.
		if (audioServiceReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter("com.soltevo.jalil_palermo.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.soltevo.jalil_palermo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.soltevo.jalil_palermo.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.soltevo.jalil_palermo.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.soltevo.jalil_palermo.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				local.registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}


		if (audioCacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.soltevo.jalil_palermo.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.soltevo.jalil_palermo.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.soltevo.jalil_palermo.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			local.registerReceiver(audioCacheServiceReceiver, cacheFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soltevo.jalil_palermo.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.soltevo.jalil_palermo.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				local.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soltevo.jalil_palermo.Audio573487.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.soltevo.jalil_palermo.Audio573487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.soltevo.jalil_palermo.Audio573487.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.soltevo.jalil_palermo.Audio573487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.soltevo.jalil_palermo.Audio573487.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				local.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// The controls are drawn from whatever is known now and drawn again when the service
		// connects.
		updateControls();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on every stop, except while the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio573487_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The sync task reads cacheService, which is set to null just below, so the task is
		// cancelled first.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null) {
			local.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			local.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			local.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			local.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached view references are dropped so they are looked up again. A null trackTitleView
		// also lets updateControls set the service's title.
		trackTitleView = null;

		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * The playlist is passed through the manager's static current playlist, then the SAVE action
	 * writes it to Audio573487_playlist.json.
	 */
	private void savePlaylist() {

		Intent intent = new Intent("com.soltevo.jalil_palermo.Audio573487.PlaylistManager.action.SAVE",
				null, this, Audio573487_PlaylistManager.class);
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", "Audio573487_playlist.json");
		Audio573487_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	private void savePosition() {

		if (layoutManager != null) {
			// Returns -1 when no row is completely visible, for example on an empty list, and that
			// is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}

			// getPreferences(MODE_PRIVATE) is private to this activity. refreshAdapter reads listIndex back
			// to restore the scroll.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if(playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	protected LinearLayoutManager layoutManager;

	/**
	 * Installs the adapter the first time and only swaps its playlist afterwards. It then scrolls
	 * to the saved listIndex and makes the single auto-play attempt once the service is known.
	 */
	private void refreshAdapter() {

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist,
					R.layout.audio_list_row_audio573487));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)
							recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int position = settings.getInt("listIndex", 0);

			if (layoutManager != null) {

				layoutManager.scrollToPosition(position);
			}
		}
		if (playlist != null && audioService != null) {

			// An explicit autoPlayTrack takes priority over shouldAutoPlay. Playback starts only
			// if the service is stopped, or paused on another list. A pause on this list is left
			// as it is, so the user's place is kept.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;

			}
			else {
				if (!shouldAutoPlay) {
					return;
				}

				boolean samePlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			// Reached only when a service was present. Auto-play is attempted once, and later
			// refreshes leave playback alone.
			shouldAutoPlay = false;
		}
	}

	private boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		// Each of the artist, album, year, stream and description sections is shown with its
		// heading and divider when its text is non-empty, and hidden completely otherwise. A
		// missing title shows track_has_no_title.
		if (id == 2) {

			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);

				textView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {

					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);

				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {

					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);

				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {

					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);

				textView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {

					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);

				lineView = trackInfoView.findViewById(R.id.description_line);

				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the scroll position once the dialog is laid out
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						// The description is the last section, so returning after posting the
						// scroll restore skips nothing.
						return;
					}
				} else {

					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

			}
		} else if (id == 3) {

			final AudioItem item = pendingInfoItem;
			if (item != null) {
				if (item.source.isLiveStream()) {
					if (isNewHtml(item.url)) {
						pendingInfoItem = item;
						MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio573487AudioDataListener(this, item));
						infoTask = shoutcastTask;
						String[] params = { item.url };
						shoutcastTask.execute(params);
					} else {

						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					pendingInfoItem = item;
					TrackInfoCallback callback = new Audio573487TrackInfoListener(this, item);
					boolean isAsset = item.isAsset();
					if (isAsset) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoTask = assetTask;
						try {
							String fromUri = item.url;
							String audioFolder = playlist.folder;
							String filename = fromUri;
							// Assets live under the playlist folder when one is set. For example,
							// folder "music" and url "a.mp3" open "music/a.mp3".
							if (audioFolder != null && !"".equals(audioFolder)) {

								filename = audioFolder + "/" + fromUri;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);

							AssetFileDescriptor[] params = { afd };
							assetTask.execute(params);
						} catch (final IOException e) {
							e.printStackTrace();

							infoTask = null;
							pendingInfoItem = null;

							if (handler != null) {
								final Handler uiHandler = handler;
								final Runnable showInfoRunnable = new Audio573487ShowInfoRunnable(this, item);
								uiHandler.post(showInfoRunnable);
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						infoTask = remoteTask;
						String[] params = { item.url };
						remoteTask.execute(params);
					}
				}
			} else {

				// With no pending item, the progress dialog is closed and a toast says so.
				if (handler != null) {
					final Handler uiHandler = handler;
					final Runnable infoFailedRunnable = new Audio573487InfoFailedRunnable(this);
					uiHandler.post(infoFailedRunnable);
				}
			}
		}
	}

	/**
	 * True only for a non-null URL that differs from lastBadHtml. A null URL gives false, so no
	 * stream fetch is started for it.
	 */
	private boolean isNewHtml(String m3uUrl) {

		boolean newHtml = false;

		if (m3uUrl != null) {
			if (lastBadHtml == null) {
				newHtml = true;
			} else if (!m3uUrl.equals(lastBadHtml)) {
				newHtml = true;
			}
		}
		return newHtml;
	}

	/**
	 * Called with the fetch result. It clears the fetch state, then on the UI thread closes the
	 * progress dialog, builds the info strings and shows dialog 2. Empty or missing metadata
	 * (compared by identity with TrackMetadata.empty()) leaves only the title and description.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata track) {

		infoTask = null;
		pendingInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {

					removeDialog(3);
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					String shoutcast = "";
					if (track != null && track != TrackMetadata.empty()) {

						String NL = System.getProperty("line.separator");

						String status = "";
						// A non-zero status counts as online. The stream text joins the status,
						// listener counts, peak, maximum and bitrate with the platform line
						// separator.
						if (track.status != 0) {
							status = getString(R.string.metadata_status_online);
						} else {
							status = getString(R.string.metadata_status_offline);
						}

						if (track.getDescription().length() > 0) {
							trackInfoTitle = item.title + NL + NL + track.getDescription();
						} else {
							trackInfoTitle = item.title;
						}

						shoutcast = status + NL
								+ getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + NL
								+ getString(R.string.metadata_peak_listeners, track.peakListeners) + NL
								+ getString(R.string.metadata_max_listeners, track.maxListeners) + NL
								+ getString(R.string.metadata_bitrate, track.bitrate);
					} else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcast;

					trackInfoDescription = item.description;

					// A new info dialog always starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Makes the given row current, hands this playlist to the service and sends a play intent with
	 * that index. Nothing is sent when the adapter has no item at the position or no service is
	 * bound.
	 */
	private void playTrack(int position) {

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {

			item = (AudioItem) adapter.getItem(position);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;

			audioService.setPlayOnLoad(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", position);

			startService(intent);
			// Dropping the cached title view lets updateControls set the new track's title.
			trackTitleView = null;

			// When the service is not yet bound, the play intent is reused for binding, and
			// onServiceConnected then refreshes the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	// Makes the service use the given playlist, carrying over its current track and state
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {

			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {

				// When the service holds a different instance, only the same playlist is adopted.
				// The track index is kept when the service's list still points at its current
				// item. Otherwise the new list is searched for that item, first as an item and
				// then by URL. For example, a service on row 3 whose item matches leaves row 3
				// current in the new list.
				if (!audioServicePlaylist.isSameInstance(playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int trackIndex = audioServicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.sameTrack(audioServicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {

						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {

							trackIndex = newPlaylist.indexOf(serviceItem);
							if (trackIndex == -1) {

								trackIndex = newPlaylist.indexOfUrl(serviceItem.url);
							}
						} else {

							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {

						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes over the service's playback state, so rows draw playing or
				// paused correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * On connect, the service reference is stored and the controls are refreshed. When the
	 * service's non-empty list is the same playlist, the activity adopts that instance so both
	 * share one current index and state. A service with no list or an empty one is given the
	 * activity's list instead.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			// The following null checks cover the case where the reference yields no service.
			audioService = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;

			updateControls();

			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			if (playlist != null && audioService != null) {

				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {

					if (playlist.isSamePlaylist(servicePlaylist)) {

						playlist = servicePlaylist;

						audioService.playerType = 0;
						audioService.setPlayOnLoad(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {

					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setPlayOnLoad(false);
				}
				// As in refreshAdapter, this path plays only if the service is stopped, or paused
				// on a different playlist.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				// Whether or not it played, each auto-play request is consumed here so it cannot
				// fire again from refreshAdapter.
				if(autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					shouldAutoPlay = false;
				}
				else if (shouldAutoPlay) {
					if (canAutoPlay) {
						playTrack(0);
					}
					shouldAutoPlay = false;
				}
			}
			updateControls_ShuffleRepeat();
		}

		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			// The cache service is pointed at the shared cache file, and this activity's own cache
			// file is merged into it before the first sync runs.
			cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeCacheFile("Audio573487_cache.dat");
			startCacheSync();
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheObserver = null;
		}
	};

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The view is looked up lazily and cached. Nothing happens if the layout has no total-time
	 * view.
	 */
	private void setTotalTimeText(final String text) {

		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(final String text) {

		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void resetProgress() {

		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The seek bar is looked up again on every call because onStop clears it. When the service is
	 * on this list, the bar is enabled with the track's duration as maximum and the times are
	 * filled in. Otherwise everything resets to zero and no_track, and the list is redrawn.
	 */
	private void updateControls() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {

			if (audioService != null && isPlayingThisPlaylist()) {

				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {

					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no view is cached, no text is recorded, or
					// the no_track text is showing, so titles set by broadcasts are not
					// overwritten.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getCurrentTitle());
					}

					int position = audioService.getPosition();
					String positionStr = "0:00";
					if (position != -1) {
						seekBar.setProgress(position);
						positionStr = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(positionStr);

					int duration = audioService.getDuration();
					String durationStr = "0:00";
					if (duration != -1) {
						durationStr = TimeFormat.format(duration);
					}
					setTotalTimeText(durationStr);

					if (audioService.isPlaying()) {

						// Starts the one-second polling. progressRunnable stops reposting itself
						// once playback stops.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {

					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {

							public void onProgressChanged(SeekBar seekBar,
														  int progress, boolean fromUser) {
								// Only user drags seek. The seek is sent only while the service is
								// still on this list, but the time label follows the drag either
								// way.
								if (fromUser) {
									if (audioService != null) {
										if (isPlayingThisPlaylist()) {
											audioService.seekTo(progress);
										}
										setCurrentTimeText(TimeFormat.format(progress));
									}
								}
							}

							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							public void onStopTrackingTouch(SeekBar seekBar) {
							}

						});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {

				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setTrackTitle(String text) {

		// The text is recorded even when no view is found, so saving state and the no_track
		// comparisons still see it.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * A null service or playlist gives false. Otherwise isSamePlaylist decides whether the player is on
	 * this activity's list.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Called from SyncCacheTask's background thread. It is false without a cache service or with
	 * an empty path, and otherwise checks that the file exists.
	 */
	private boolean cacheFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(fileName).exists();
	}

	/**
	 * The group id selects the action and the item id carries the row position.
	 * onContextItemSelected decodes both. Menu.NONE is 0, so the groups are simply 1 to 19.
	 */
	@Override
	public void onPlaylistContextMenu(ContextMenu menu, int position) {

		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem trackItem = playlist.getItem(position);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(android.view.Menu.NONE + 6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(android.view.Menu.NONE + 1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(android.view.Menu.NONE + 2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(android.view.Menu.NONE + 3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(android.view.Menu.NONE + 4, position, 0, R.string.audio_context_menu_share);
			}

			// A downloadable item's entries follow its cache state.
			if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
				// Without a bound cache service, an empty CacheItem is used, so the download
				// entries are offered.
				CacheItem cacheItem = (cacheService != null) ? cacheService.getItem(trackItem.url) : CacheItem.empty();
				// A kept file offers play and delete, a queued or downloading item offers cancel,
				// and anything else offers download-and-play and download. Pause, stop and
				// start-over are added only when the service is on this playlist.
				if (cacheItem.keepFile) {
					menu.add(android.view.Menu.NONE + 15, position, 0, R.string.audio_context_menu_play_downloaded);
					menu.add(android.view.Menu.NONE + 19, position, 0, R.string.audio_context_menu_delete_download);
				} else if (cacheItem.state == CacheItem.CacheState.QUEUED
						|| cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(android.view.Menu.NONE + 13, position, 0, R.string.audio_context_menu_cancel_download);
				} else {
					menu.add(android.view.Menu.NONE + 11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(android.view.Menu.NONE + 12, position, 0, R.string.audio_context_menu_download);
				}
				menu.add(android.view.Menu.NONE + 14, position, 0, R.string.audio_context_menu_play);
				if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					menu.add(android.view.Menu.NONE + 16, position, 0, R.string.audio_context_menu_pause);
					menu.add(android.view.Menu.NONE + 17, position, 0, R.string.audio_context_menu_stop);
					menu.add(android.view.Menu.NONE + 18, position, 0, R.string.audio_context_menu_start_over);
				}
			}
		}
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		final int id = item.getItemId();
		// An item id of -1 cannot be a row position, so the item is passed to the superclass.
		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();

		// Track info works through dialog 3. Setting pendingInfoItem first makes onPrepareDialog
		// start the fetch for that item.
		if (groupId == Menu.NONE + 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					audioItem.source.isLiveStream();
					pendingInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId) {

			// The ringtone, notification and alarm entries first need write-settings access.
			// Without it, requestWriteSettings asks the user and later resumes through
			// onActivityResult.
			case Menu.NONE + 1: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSetRingtone(1, id);
					} else {
						requestWriteSettings(1, id);
					}
				}
			}
			return true;

			case Menu.NONE + 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSetRingtone(2, id);
					} else {
						requestWriteSettings(2, id);
					}
				}
			}
			return true;

			case Menu.NONE + 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSetRingtone(3, id);
					} else {
						requestWriteSettings(3, id);
					}
				}
			}
			return true;

			case Menu.NONE + 4: {
				if (shareEnabled) {
					Intent intent = null;
					String content = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {

							content = getNowPlayingText(audioItem);

							if (content.length() == 0) {
								content = getString(R.string.listening_to,
										AppUtils.getAppTitle(Audio573487.this, defaultTitle));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, content);
						} else {

							Toast.makeText(Audio573487.this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {

						Toast.makeText(Audio573487.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
			}
			return true;

			// Download-and-play builds a play intent for this row, with the playlist id, the
			// manager's action prefix, the title and a PendingIntent that reloads the saved
			// playlist. It wraps the play intent in a PendingIntent, so the cache service can
			// start playback once the file has downloaded.
			case Menu.NONE + 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.source.isLiveStream()) {
						// PendingIntents that differ only in extras are treated as the same. A
						// fresh request code from IdGenerator keeps each play intent separate.
						int streamPendingId = IdGenerator.next();
						Playlist apPlaylist = playlist;
						String apTitle = audioItem.title;
						Intent apIntent = new Intent("com.soltevo.jalil_palermo.audio.action.PLAY",
								null, this, AudioService.class);
						apIntent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", id);
						apIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
						if (apPlaylist != null) {
							apIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_ID", apPlaylist.id);
						}
						apIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_MANAGER_PREFIX",
								Audio573487_PlaylistManager.getActionPrefix());
						if (apTitle != null && !apTitle.isEmpty()) {
							apIntent.putExtra("com.soltevo.jalil_palermo.extra.TITLE", apTitle);
						}

						Intent plIntent = Audio573487_PlaylistManager.createLoadIntent(this, "Audio573487_playlist.json");
						PendingIntent plPendingIntent = PendingIntent.getService(
								this, IdGenerator.next(), plIntent, 0);
						apIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_LOAD_INTENT", plPendingIntent);
						PendingIntent pendingIntent = PendingIntent.getService(
								this, streamPendingId,
								apIntent, 0);

						if (pendingIntent == null) {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}

						// Without a bound cache service, the download is requested by intent
						// instead, with the same autoplay PendingIntent.
						if(cacheService != null) {
							cacheService.startDownload(audioItem.url, false, true, pendingIntent);
						}
						else {
							Intent intent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY", true);
							intent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY_INTENT",
									pendingIntent);
							startService(intent);
						}

						analyticsEvent();
						getActivityTitleForAnalytics();
					}
				}
			}
			return true;

			// Plain download: the item is queued directly when the cache service is bound, or sent
			// by intent with AUTOPLAY false otherwise.
			case Menu.NONE + 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.source.isLiveStream()) {
						if(cacheService != null) {
							cacheService.enqueueDownload(audioItem.url);
						}
						else {
							Intent intent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
			return true;

			case Menu.NONE + 13: {
				// Cancelling needs the bound cache service. Without it the entry does nothing but
				// still counts as handled.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
			}
			return true;

			case Menu.NONE + 14:
			// Playing a downloaded file and plain play both go through playTrack.
			case Menu.NONE + 15: {

				playTrack(id);

				analyticsEvent();
				getActivityTitleForAnalytics();
			}
			return true;

			case Menu.NONE + 16: {

				// Pause and stop apply only when the service is on this playlist and the chosen
				// row is its current track.
				if (audioService != null && playlist != null) {
					boolean canPause = playlist.isSamePlaylist(audioService.getPlaylist());
					if (canPause) {
						canPause = playlist.isCurrentIndex(id);
					}

					if (canPause) {

						audioService.playerType = 0;
						audioService.setPlayOnLoad(false);

						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
			}
			return true;

			case Menu.NONE + 17: {
				if (audioService != null && playlist != null) {
					boolean canStop = playlist.isSamePlaylist(audioService.getPlaylist());
					if (canStop) {
						canStop = playlist.isCurrentIndex(id);
					}

					if (canStop) {

						audioService.playerType = 0;
						audioService.setPlayOnLoad(false);

						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
			}
			return true;

			case Menu.NONE + 18: {
				if (audioService != null && playlist != null) {
					boolean handled = false;
					// On the current row, start-over seeks the player to 0 and clears the saved
					// progress. On any other row only the saved progress is cleared. The list is
					// redrawn only when something was reset.
					boolean canRestart = playlist.isSamePlaylist(audioService.getPlaylist());
					if (canRestart) {
						canRestart = playlist.isCurrentIndex(id);
					}

					if (canRestart) {
						audioService.playerType = 0;
						audioService.setPlayOnLoad(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUrl(id), 0);
						}
						handled = true;
					} else {
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUrl(id), 0);
							handled = true;
						}
					}
					if (handled) {

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			return true;

			case Menu.NONE + 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						String fromUri = audioItem.url;

						// Deletion happens directly through the bound service, or by a DELETE
						// intent when it is not bound.
						if(cacheService != null) {
							cacheService.deleteCachedFile(fromUri);
						}
						else {
							Intent intent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", fromUri);
							startService(intent);
						}
					}
				}
			}
			return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Builds "title (album, artist, year)" from whichever parts exist, then adds the URL when
	 * shouldShareUrl allows. Without a title, only the URL is used. For example, title "Song",
	 * album "Live" and artist "Band" give "Song (Live, Band)", and the result is always wrapped in
	 * listening_to.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String year = "";
		String content = "";
		if (audioItem != null) {

			if (audioItem.title != null &&
					audioItem.title.length() > 0) {

				content = audioItem.title;

				String album = audioItem.album;
				String artist = audioItem.artist;
				year = audioItem.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {

					content = content + " (";
					if (hasAlbum) {

						content = content + album;
						if (hasArtist) {
							content = content + ", " + artist;
						}
						if (hasYear) {
							content = content + ", " + year;
						}
					} else if (hasArtist) {
						content = content + artist;
						if (hasYear) {
							content = content + ", " + year;
						}
					} else if (hasYear) {
						content = content + year;
					}
					content = content + ")";
				}

				if (audioItem.shouldShareUrl()) {
					if (content.length() > 0) {
						content = content + " ";
					}
					content = content + audioItem.url;
				}
			}
			else if (audioItem.url != null
					&& audioItem.url.length() > 0) {

				content = audioItem.url;
			}
		}

		return getString(R.string.listening_to, content);
	}

	/**
	 * A value of -1 means the icon color comes from the toolbar theme's tint. Without a theme,
	 * iconColor keeps its current value. The shuffle and repeat indicators use an accent tint
	 * derived from that color, and the other controls and time texts use iconColor.
	 */
	private void applyIconColors(int customWindowColor) {

		if (customWindowColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				customWindowColor = ThemeUtils.getThemeTint(
						ThemeUtils.getThemeContext(this, toolbarTheme));
				iconColor = customWindowColor;
			}
		} else {
			iconColor = customWindowColor;
		}

		indicatorColor = iconColor;
		int toolbarTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			indicatorColor = ThemeUtils.getAccentTint(
					ThemeUtils.getThemeContext(this, toolbarTheme), iconColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {

			playImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {

			pauseImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {

			trackTitle.setTextColor(iconColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {

			currentTimeView.setTextColor(iconColor);
		}

		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {

			prevImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {

			nextImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorImage != null) {

			indicatorImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		indicatorImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorImage != null) {

			indicatorImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {

			timeTotalView.setTextColor(iconColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int customWindowColor) {

		// A toolbar color of -1 leaves the controls background as it is. The icon colors are
		// applied in both cases.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout musicControlsLayout = (LinearLayout)
					findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyIconColors(customWindowColor);
	}

	/**
	 * The current time's next visibility. The blink runnable flips it on every run.
	 */
	private boolean blinkVisible = false;

	private void startBlink() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * Stopping also forces the current time back to visible, so a stop during a hidden phase does
	 * not leave it blank. It does nothing before the time view has been looked up.
	 */
	private void stopBlink() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Asks the manager to load the saved playlist file if it is no older than the given age. The
	 * results come back as the manager broadcasts that PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {

		Intent intent = new Intent("com.soltevo.jalil_palermo.Audio573487.PlaylistManager.action.LOAD", null,
				this, Audio573487_PlaylistManager.class);
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", "Audio573487_playlist.json");
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	@Override
	public void onPlaylistItemSelected(int position) {

		// Negative positions are ignored, so a selection from an invalid row never reaches
		// playTrack.
		if (position < 0) {
			return;
		}

		playTrack(position);

		analyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Seeds the manager with an empty playlist built with the current modes, the shared key and
	 * the activity class as id. It then passes the resource array ids, asks for a save after
	 * expanding, and starts the spinner. The spinner is stopped by EXPANDED or by an
	 * ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.soltevo.jalil_palermo.Audio573487.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio573487_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio573487/playlist_1013524_865048_573487";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = this.getClass().getName();
		Audio573487_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra(
				"com.soltevo.jalil_palermo.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio573487_track_files);
		intent.putExtra(
				"com.soltevo.jalil_palermo.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio573487_track_titles);
		intent.putExtra(
				"com.soltevo.jalil_palermo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio573487_track_descriptions);
		intent.putExtra(
				"com.soltevo.jalil_palermo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio573487_track_types);
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", "Audio573487_playlist.json");
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Always returns "audio_event", the lower-cased type name plus "_event".
	 */
	private static String analyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adContainer = (LinearLayout)
				findViewById(R.id.contentAdLayout);
		AdManager.load(this, adContainer);
	}

	@Override
	protected void onDestroy() {

		// A running info fetch is cancelled so its callbacks do not try to show dialogs for a
		// destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	private boolean ringtoneEnabled = true;

	/**
	 * From Android M on, writing system settings needs the user's explicit grant, checked with
	 * Settings.System.canWrite. On older versions it is always allowed.
	 */
	private boolean canWriteSettings() {
		boolean canSaveSettings = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(this)) {
				canSaveSettings = true;
			}
		} else {
			canSaveSettings = true;
		}
		return canSaveSettings;
	}

	/**
	 * True when no TelephonyManager is available or the phone type is not PHONE_TYPE_NONE. For
	 * example, a Wi-Fi-only tablet reporting PHONE_TYPE_NONE gives false, which hides the ringtone
	 * entry.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		boolean result = telephonyManager == null || telephonyManager.getPhoneType()
				!= TelephonyManager.PHONE_TYPE_NONE;
		return result;
	}

	/**
	 * The pending ringtone action code, 1 to 3, or -1 when none is pending. It is paired with
	 * setRingtoneAtPosition.
	 */
	private int setRingtoneAction = -1;
}
