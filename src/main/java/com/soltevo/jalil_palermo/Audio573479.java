/*
 * Runs an audio playlist screen: a row list of tracks plus a player bar, with playback delegated
 * to a bound AudioService and downloads to a bound AudioCacheService. onStart binds both services
 * and registers local broadcast receivers; onStop saves an expandable playlist, cancels the cache
 * sync task, unbinds and unregisters them. The playlist is either built straight from resource
 * arrays or loaded and expanded by Audio573479_PlaylistManager as a started service, which answers
 * by broadcasts into PlaylistManagerReceiver and hands the result over through its static current
 * playlist. The player bar is redrawn from the service when it connects, on its state broadcasts
 * and by a one-second position poll. Shuffle and repeat modes live in shared preferences and are
 * copied into both the activity's playlist and the service's. Row context menus encode their
 * action in the menu group ID and the row index in the item ID.
 */
package com.soltevo.jalil_palermo;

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
 * Serves as click listener for the player bar buttons and as both row listeners of
 * PlaylistAdapter, which is why setupTrackList passes this activity to the adapter three times.
 */
public class Audio573479 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Shared by all instances; only isParentReachable uses it, always with the "material"
	 * argument.
	 */
	private static AndromoActivity.ParentReachabilityChecker parentResolver = new AndromoActivity.ParentReachabilityChecker();
	/**
	 * Set only by onToolbarSwatchReady when a vibrant color arrives (not -1), and used as the
	 * music controls background.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing; compared with the
	 * no_track string to decide whether a new title may overwrite it, and saved across recreation.
	 */
	private String statusText;
	/**
	 * Null until playerConnection connects and again after onDestroy, so each use checks it or
	 * goes through isPlayingThisPlaylist, which also fails on null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * True from the bindService result in onStart and again on connection; cleared in onStop and
	 * on disconnect, so onStart binds again on the next start.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * At most one sync runs at a time, because startCacheSync cancels the previous task before
	 * creating a new one; onStop also cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated by onCreateDialog(2) and filled by onPrepareDialog(2); onSaveInstanceState reads
	 * its scroll position while the dialog is showing.
	 */
	private View trackInfoView;
	/**
	 * This and the trackInfo strings below carry the track info dialog's contents from
	 * showTrackInfo to onPrepareDialog and across recreation through the saved bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Row item whose info is being fetched for progress dialog 3; set by context group 6, cleared
	 * by showTrackInfo, by a cancelled fetch and by onDestroy. Its presence in saved state makes
	 * onCreate ask for a load with a zero max age.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info fetch task; the progress dialog's cancel listener and onDestroy both cancel it
	 * with interruption.
	 */
	TrackInfoTask currentTask;
	/**
	 * Compared against an item's URL by isNewPage; a live stream's metadata is fetched only when
	 * the two differ. Saved and restored under the key used in onSaveInstanceState.
	 */
	volatile String lastPageHtml;
	/**
	 * True when the resource arrays need expansion by the playlist manager; gates the save in
	 * onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch (no saved state) that did not come from a notification.
	 * Whichever of onServiceConnected or setupTrackList first runs with both playlist and service
	 * present consumes it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView trackRecycler;
	protected LinearLayoutManager trackLayoutManager;
	/**
	 * Null whenever the refresh entry has been removed from the menu, which makes
	 * startRefreshSpinner defer by setting progressActive.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a spinner is wanted but could not be shown yet; onCreateOptionsMenu starts it
	 * once the refresh item exists, and it is saved across recreation.
	 */
	private boolean progressActive;
	/**
	 * Whether the options menu keeps its refresh entry; true for expandable playlists.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheController pendingCacheRequest;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not resolved yet; onCreate fills it from AppUtils and the share fallbacks pass it
	 * to AppUtils.getAppTitle.
	 */
	int accentColor = -1;
	/**
	 * The pair below holds a set-as-sound request waiting on a permission answer: code 1 ringtone,
	 * 2 notification, 3 alarm, plus the row index. -1 means none, and every final outcome resets
	 * both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the shown toast instead
	 * of queueing another one.
	 */
	private Toast toast = null;
	/**
	 * Both icon colors start as white with alpha 0xdf and are replaced by applyToolbarColors;
	 * shuffle and repeat indicators use the secondary color when off and the primary when on.
	 */
	private int primaryIconColor = 0xdfffffff;
	private int secondaryIconColor = 0xdfffffff;
	/**
	 * serviceBound is true only between onServiceConnected and a disconnect or onStop.
	 * bindRequested marks that bindService was already called, so onStart does not bind twice and
	 * onStop knows to unbind.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Each flag gates its entry in the row context menu and its branch in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Current blink phase of the time view, flipped on each blinker tick.
	 */
	private boolean timeHidden = false;
	/**
	 * Created with the activity, so it posts to the main thread; used to run dialog changes from
	 * fetch callbacks.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Row index from the launching intent's "AutoPlayTrack" extra, -1 for none; it takes
	 * precedence over autoPlayPending and is played once both service and playlist exist.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service comes from the reference held by ServiceBinder; the checks below allow
			// for it being null.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			// The player bar is refreshed first so seek bar, times and buttons match the service
			// before the playlist is adopted below.
			Audio573479.this.refreshPlayerUi();
			// A service paused on this playlist makes the time label blink, as a Paused broadcast
			// would.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// When the service already holds tracks, the activity adopts the service's object
				// only if it is the same playlist; a different one is left playing untouched and
				// the activity keeps its own.
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					// NOTE: The service holds a copy of the playlist; adopt it if it is the same one.
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.playerType = 0;
						audioService.setPlayOnLoad(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter)trackRecycler.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(currentPlaylist);
						}
					}
				}
				else {
					// An empty or missing service playlist is replaced by this one without
					// starting playback.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setPlayOnLoad(false);
				}
				// Auto-play starts only when the service is stopped, or paused on another
				// playlist, so a track already playing here is not restarted. Example: launched
				// with AutoPlayTrack 3 and a stopped service, track 3 plays; both flags are then
				// cleared so a reconnect does not play again.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist())) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
			// Icons follow the stored modes, which may differ from the adopted playlist's own
			// fields.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The service comes from a reference held by ServiceBinder. This activity's cache
			// index file is merged into the global one.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			// The service is pointed at the shared cache index and this activity's own index file
			// is merged into it, then a sync brings the rows in line with the result.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Audio573479_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingCacheRequest = null;
		}
	};

	// Toggles the visibility of the current time while playback is paused.
	private BlinkController titleBlinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				// Each tick flips visibility, so a stop can leave the label hidden; stopBlinking
				// therefore forces it back to VISIBLE.
				timeCurrentView.setVisibility(timeHidden ? View.VISIBLE : View.INVISIBLE);
				timeHidden = !timeHidden;
			}
		}
	});

	/**
	 * Polls the position once a second and reschedules itself only while the service is playing,
	 * so a pause ends the loop and refreshPlayerUi starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					// -1 means the position is unknown; the bar receives -1, which ProgressBar
					// clamps to 0, and the label shows 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio573479.this.progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds "title (artist, album, year)" leaving out empty parts, appends the URL after a space
	 * when the item asks for it, falls back to the URL alone when the title is empty, and wraps
	 * the result in the listening_to string. Example: title "Song", empty artist, album "Live",
	 * year "1999" gives "Song (Live, 1999)".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String trackDescription = "";
		if (item != null) {
			String title = "";
			String artist = "";
			String album = "";
			String year = "";
			if (item.title != null && item.title.length() > 0) {
				title = item.title;
				artist = item.artist;
				album = item.album;
				year = item.year;
				boolean artistIsAvailable = (artist != null && artist.length() > 0);
				boolean albumIsAvailable = (album != null && album.length() > 0);
				boolean yearIsAvailable = (year != null && year.length() > 0);
				if (artistIsAvailable || albumIsAvailable || yearIsAvailable) {
					title = title + " (";
					if (artistIsAvailable) {
						title = title + artist;
						if (albumIsAvailable) {
							title = title + ", " + album;
						}
						if (yearIsAvailable) {
							title = title + ", " + year;
						}
					}
					else if (albumIsAvailable) {
						title = title + album;
						if (yearIsAvailable) {
							title = title + ", " + year;
						}
					}
					else if (yearIsAvailable) {
						title = title + year;
					}
					title = title + ")";
				}
				// Only items whose shouldShareUrl is true get their URL in the shared text.
				if (item.shouldShareUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
			}
			else if (item.url != null && item.url.length() > 0) {
				title = item.url;
			}
			trackDescription = title;
		}
		return this.getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Storage permission step of setting a track as a sound; the request code picks the sound
	 * type. When permission is missing it asks, either behind a rationale dialog or directly, and
	 * onRequestPermissionsResult finishes the job with the stored pending values. When it is
	 * granted the sound is set at once.
	 */
	private void setAsSoundWithPermission(final int requestCode, final int selectedTrack) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = selectedTrack;
		final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				String message = this.getString(R.string.file_save_permission_request);
				this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean proceedWithSave = false;
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								proceedWithSave = true;
								ActivityCompat.requestPermissions(Audio573479.this, new String[] {permission}, pendingRequestCode);
								// NOTE: After this call, onRequestPermissionsResult will be called to handle the response.
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								break;
							default:
								break;
						}
						// Any answer other than OK means no permission result will arrive, so the
						// pending request is dropped here.
						if (!proceedWithSave) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			// The request code is reused as the permission request code, so
			// onRequestPermissionsResult's switch recovers the sound type from it.
			ActivityCompat.requestPermissions(this, new String[] {permission}, requestCode);
			return;
		}
		// Codes 1 to 3 map to the three RingtoneManager types; any other code does nothing but
		// still clears the pending pair.
		switch (requestCode) {
			case 1:
				this.setAsSound(selectedTrack, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				this.setAsSound(selectedTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				this.setAsSound(selectedTrack, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved JSON file if it is no older than the given age;
	 * the answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to an
	 * expansion. Callers pass 86400000 ms, one day, or 0.
	 */
	private void requestPlaylistLoad(long maxCacheAgeInMillis) {
		Intent intent = new Intent("com.soltevo.jalil_palermo.Audio573479.PlaylistManager.action.LOAD", null, this, Audio573479_PlaylistManager.class);
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", "Audio573479_playlist.json");
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeInMillis);
		startService(intent);
	}

	/**
	 * Clears the in-flight fetch state, then on the main thread removes progress dialog 3, fills
	 * the trackInfo fields and shows dialog 2, whose onPrepareDialog reads them.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata info) {
		this.currentTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String fullDescription;
					// Empty or missing metadata leaves only the title; otherwise the title gets
					// the metadata description after a blank line and the status block lists
					// online state, listeners, peak, maximum and bitrate on separate lines.
					if (info == null || info == TrackMetadata.empty()) {
						fullDescription = "";
						trackInfoTitle = item.title;
					}
					else {
						String nl = System.getProperty("line.separator");
						trackInfoTitle = (info.getDescription().length() > 0 ? item.title + nl + nl + info.getDescription() : item.title);
						// Any nonzero status counts as online.
						String visibleStatus = getString((info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						fullDescription = visibleStatus + nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl + getString(R.string.metadata_max_listeners, info.maxListeners) + nl + getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoShoutcast = fullDescription;
					// Artist, album and year are blanked so onPrepareDialog hides those three
					// sections for this kind of item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewPage(item.url);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it primary; SEQUENTIAL and any other mode reset
	 * the drawable and tint it secondary. Nothing happens if the indicator is not in the layout.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's, saves it under
	 * PLAYLIST_MODE and shows the message if one is given. The service's list is reshuffled only
	 * when hasSameOrder reports an order different from the one just shuffled here.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode newMode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist serverPlaylist = null;
		if (this.audioService != null) {
			serverPlaylist = this.audioService.getPlaylist();
		}
		if (serverPlaylist != null) {
			serverPlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean needsShuffle = true;
				if (this.playlist != null) {
					needsShuffle = !serverPlaylist.hasSameOrder(this.playlist);
				}
				if (needsShuffle) {
					serverPlaylist.shuffle();
				}
			}
		}
		this.updateShuffleIcon(newMode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// getShuffleMode reads this back with valueOf, so only constant names may be
				// stored under this key.
				prefsEditor.putString("PLAYLIST_MODE", newMode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both
	 * tinted primary; OFF and any other mode show the plain drawable tinted secondary.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service is updated before the activity's playlist, then the mode is saved under
	 * REPEAT_MODE, which getRepeatMode and onPrepareOptionsMenu read back.
	 */
	private void applyRepeatMode(Playlist.RepeatMode newMode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(newMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = newMode;
		}
		this.updateRepeatIcon(newMode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", newMode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * The same listener handles OK and Cancel, so it must tell them apart by which; dismissing
	 * with back or outside touch reaches only the cancel listener.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is made visible, each looked up lazily if not cached yet.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// NOTE: This is the general playing state of the service, NOT necessarily of this playlist!
		// For this reason, it's necessary to verify that it is playing if this is true.
		if (isPlaying) {
			isPlaying = this.isPlayingThisPlaylist();
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (isPlaying) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (isPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean cachedFileExists(final String path) {
		// A file counts as cached only when the cache service is bound and the path, a full one,
		// is non-empty.
		return this.audioCacheService != null && path != null && path.length() > 0 && new File(path).exists();
	}

	/**
	 * Null is never new; any other URL differing from lastPageHtml counts as new, including when
	 * lastPageHtml is null.
	 */
	private boolean isNewPage(final String pageHtml) {
		return (pageHtml != null && !pageHtml.equals(this.lastPageHtml));
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50;
	 * onActivityResult re-checks the permission and then continues with setAsSoundWithPermission
	 * using the stored pending values.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int selectedTrack) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = selectedTrack;
		String message = this.getString(R.string.write_settings_permission_request);
		this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				boolean proceedWithSave = false;
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						proceedWithSave = true;
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.soltevo.jalil_palermo"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						break;
					default:
						break;
				}
				if (!proceedWithSave) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands a loaded or expanded playlist to the service. A service holding some other playlist is
	 * left alone. A service holding another copy of this playlist has its current track carried
	 * over, so playback does not jump.
	 */
	private void setPlaylistForPlayer(final Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = this.audioService.getPlaylist();
			if (currentPlaylist != null) {
				if (!currentPlaylist.isSameInstance(this.playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// NOTE: Carry the service's current track over to the new copy of the playlist.
					int trackIndex = currentPlaylist.getCurrentIndex();
					// The service list's index is kept only if it still points at the service's
					// current item; otherwise the new list is searched by item, then by URL.
					// Example: index 4 no longer matches, indexOf finds the item at 6, so the new
					// list's current index becomes 6.
					if (trackIndex == -1 || !AudioItem.sameTrack(currentPlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUrl(currentItem.url);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Reached for the same instance and for a matching copy alike; the new list takes
				// the service's playback state before replacing the old one.
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 0;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * -1 means derive the text color from the toolbar theme's tint; if the theme has no
	 * toolbar_theme, the previous primary color stays. The secondary color is the theme's accent
	 * tint of the primary, or equal to it without a theme, and both are then applied to every
	 * player bar control found.
	 */
	private void applyToolbarColors(int textColor) {
		if (textColor == -1) {
			int resId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
			if (resId != 0) {
				textColor = ThemeUtils.getThemeTint(ThemeUtils.getThemeContext(this, resId));
				this.primaryIconColor = textColor;
			}
		}
		else {
			this.primaryIconColor = textColor;
		}
		this.secondaryIconColor = this.primaryIconColor;
		int resId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
		if (resId != 0) {
			this.secondaryIconColor = ThemeUtils.getAccentTint(ThemeUtils.getThemeContext(this, resId), this.primaryIconColor);
		}
		ImageView play = (ImageView)this.findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)this.findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)this.findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(this.primaryIconColor);
		}
		TextView currentTime = (TextView)this.findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.primaryIconColor);
		}
		ImageView prev = (ImageView)this.findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)this.findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(this.primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(this.secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)this.findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.primaryIconColor);
		}
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid row, a non-live item and
	 * phone support for ringtones, showing a toast and stopping on the first failure. Otherwise
	 * SetRingtoneService is started with the item, the playlist folder and the type.
	 */
	private void setAsSound(final int trackIndex, final int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (this.playlist != null) {
				AudioItem item = null;
				// An invalid index leaves item null, which ends in the could-not-get-item toast.
				if (this.playlist.isValidIndex(trackIndex)) {
					item = this.playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(intent);
					return;
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}
		Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * The view is looked up lazily and cached; onStop does not clear this cache.
	 */
	private void setTotalTimeText(final String timeText) {
		if (this.timeTotalView == null) {
			this.timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (this.timeTotalView != null) {
			this.timeTotalView.setText(timeText);
		}
	}

	/**
	 * Moves the playlist cursor, gives the playlist to the service and starts the play action with
	 * the row index. The row is read from the adapter, which holds the same playlist, and nothing
	 * is started when the adapter, the row or the service is missing.
	 */
	private void playTrack(final int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)this.trackRecycler.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 0;
			this.audioService.setPlayOnLoad(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", trackIndex);
			this.startService(intent);
			// Clearing the cached title view makes refreshPlayerUi look it up again and overwrite
			// the title with the service's current one.
			this.trackTitleView = null;
			// Without a binding the same intent is used to bind; onServiceConnected then refreshes
			// the player bar, so the refresh below is skipped.
			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			this.refreshPlayerUi();
		}
	}

	private void setCurrentTimeText(final String timeText) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(timeText);
		}
	}

	private static String getAnalyticsEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types are valid; any other value throws
	 * IllegalArgumentException, and the shown callers pass only those three.
	 */
	private String getSoundTypeLabel(final int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return (this.getString(resId));
	}

	/**
	 * statusText is recorded even when the title view cannot be found, so saved state and later
	 * comparisons still see it.
	 */
	private void setTrackTitle(final String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Publishes an empty playlist shell with the fixed key, automatic expansion, the stored modes
	 * and this class name as ID through the manager's static setter, then asks the manager to
	 * expand it from the four resource arrays and save it to JSON. PLAYLIST_EXPANDED ends the
	 * spinner started here.
	 */
	private void requestPlaylistExpand() {
		Intent intent = new Intent("com.soltevo.jalil_palermo.Audio573479.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio573479_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.key = "Audio573479/playlist_1013524_865048_573479";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.id = getClass().getName();
		Audio573479_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio573479_track_files);
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio573479_track_titles);
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio573479_track_descriptions);
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio573479_track_types);
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", "Audio573479_playlist.json");
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter or swaps its playlist, restores the scroll position saved by
	 * savePlaybackPosition (row 0 by default), then runs the same auto-play rule as
	 * onServiceConnected; whichever of the two first has both service and playlist consumes it.
	 */
	private void setupTrackList() {
		if (this.trackRecycler == null) {
			return;
		}
		if (this.trackRecycler.getAdapter() == null) {
			this.trackRecycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio573479));
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.trackRecycler.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		boolean isPlayingThisPlaylist = false;
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.trackLayoutManager != null) {
				this.trackLayoutManager.scrollToPosition(listIndex);
			}
		}
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				isPlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlayingThisPlaylist)) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
				this.autoPlayPending = false;
			}
			else if (this.autoPlayPending) {
				isPlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlayingThisPlaylist)) {
					this.playTrack(0);
				}
				this.autoPlayPending = false;
			}
		}
	}

	/**
	 * Modes are kept in this named preferences file, apart from the activity-private preferences
	 * that hold the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.soltevo.jalil_palermo.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * valueOf never returns null, so the fallback below runs only when getPrefs returns null; a
	 * stored string that names no constant makes valueOf throw IllegalArgumentException. Without a
	 * stored value the default is OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			}
			else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default; only a null preferences object
	 * reaches the fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row (0 when none is, -1 from the layout manager), plus the
	 * playlist's playback state and current index, in the activity-private preferences;
	 * setupTrackList reads listIndex back.
	 */
	private void savePlaybackPosition() {
		if (this.trackLayoutManager != null) {
			int listIndex = this.trackLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						prefsEditor.putString("playerState", this.playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		// NOTE: This only indicates playback for the current playlist. The service may currently be playing another "playlist".
		return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
	}

	/**
	 * Before API 23 there is no write-settings permission, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * With no TelephonyManager the device is assumed to have phone service; otherwise only
	 * PHONE_TYPE_NONE means none.
	 */
	private boolean hasPhoneService() {
		boolean hasPhoneService = true;
		TelephonyManager telManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		if (telManager != null) {
			hasPhoneService = (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasPhoneService;
	}

	/**
	 * With the refresh item present, its action view becomes the progress layout; without it,
	 * progressActive is set so onCreateOptionsMenu can start the spinner later.
	 */
	private void startRefreshSpinner() {
		boolean asyncRefresh = true;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
			asyncRefresh = false;
		}
		this.progressActive = asyncRefresh;
	}

	private void stopRefreshSpinner() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
		}
		this.progressActive = false;
	}

	/**
	 * Re-finds the seek bar on every call because onStop drops it. When the service is missing or
	 * holds another playlist, the bar is reset and disabled; otherwise it is filled from the
	 * service, the poll is started if playing, and a seek listener is installed.
	 */
	private void refreshPlayerUi() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar == null) {
			return;
		}
		if (this.audioService == null || !this.isPlayingThisPlaylist()) {
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(this.getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter recyclerAdapter = this.trackRecycler.getAdapter();
			if (recyclerAdapter != null) {
				recyclerAdapter.notifyDataSetChanged();
			}
		}
		else {
			this.seekBar.setEnabled(true);
			if (!this.audioService.hasCurrentTrack()) {
				this.seekBar.setProgress(0);
			}
			else {
				this.seekBar.setMax(audioService.getDuration());
				// The title is replaced only when the view was not cached yet, no title was set or
				// the placeholder is shown, so text from a now-playing broadcast is kept.
				if (trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
					this.setTrackTitle(this.audioService.getCurrentTitle());
				}
				int currentPos = this.audioService.getPosition();
				if (currentPos != -1) {
					seekBar.setProgress(currentPos);
					this.setCurrentTimeText(TimeFormat.format(currentPos));
				}
				else {
					seekBar.setProgress(0);
					this.setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				this.setTotalTimeText((duration != -1 ? TimeFormat.format(duration) : "0:00"));
				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.progressRunnable, 1000L);
				}
			}
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek; setProgress from the poll reports fromUser false. A
					// drag while another playlist plays only moves the label.
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormat.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
			updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Publishes the activity's playlist through the manager's static setter and asks the manager
	 * to write it to the JSON file; a PLAYLIST_SAVED broadcast follows.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.soltevo.jalil_palermo.Audio573479.PlaylistManager.action.SAVE", null, this, Audio573479_PlaylistManager.class);
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", "Audio573479_playlist.json");
		Audio573479_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Does nothing until the time view has been looked up and cached.
	 */
	private void stopBlinking() {
		if (this.titleBlinker != null && this.timeCurrentView != null) {
			this.titleBlinker.stop();
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onPlaylistItemSelected(final int trackIndex) {
		// Negative indexes are ignored.
		if (trackIndex < 0) {
			return;
		}
		this.playTrack(trackIndex);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row's context menu; each entry's group ID names the action and its item ID carries
	 * the row index, which onContextItemSelected reads back. Groups 1 to 4 set sounds and share, 6
	 * shows info, and 11 to 19 cover download and playback.
	 */
	@Override
	public final void onPlaylistContextMenu(ContextMenu menu, int trackIndex) {
		if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
			AudioItem item = this.playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
			// A downloadable item's entries follow its cache state.
			if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
				// Without a bound cache service CacheItem.empty() is used, so the entries reflect
				// that item's fields.
				CacheItem cacheItem = (this.audioCacheService != null ? this.audioCacheService.getItem(item.url) : CacheItem.empty());
				// A kept file offers play-downloaded and delete; a queued or running download
				// offers cancel; otherwise download-and-play and download are offered.
				if (cacheItem.keepFile) {
					menu.add(15, trackIndex, 0, R.string.audio_context_menu_play_downloaded);
					menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
				}
				else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				}
				else {
					menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
				}
				menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
				// Pause, stop and start-over appear only when the service holds this playlist.
				if (this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
					menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
					menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
					menu.add(18, trackIndex, 0, R.string.audio_context_menu_start_over);
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio573479_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes from requestWriteSettingsPermission. The result code is not read;
	 * canWriteSettings is checked directly, and the set-as-sound request resumes only if both
	 * pending values are still set.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				// Write Settings permission has been granted.
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.setAsSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
				}
			}
			else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play sends the current index (0 without a playlist) to the service. Previous and next go
	 * through the service only while it holds this playlist; otherwise they move the local cursor
	 * and redraw rows, so a later play starts there. Shuffle toggles, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS, OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int vId = v.getId();
			if (vId == R.id.play) {
				if (this.audioService != null) {
					// The playlist is handed over before the intent, so TRACK_INDEX refers to this
					// playlist in the service.
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", (this.playlist != null ? this.playlist.getCurrentIndex() : 0));
					intent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (vId == R.id.pause) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			}
			else if (vId == R.id.stop) {
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			}
			else if (vId == R.id.prev) {
				// A true result also guarantees audioService is non-null for the calls below.
				boolean isPlaying = this.isPlayingThisPlaylist();
				if (isPlaying) {
					Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				else {
					if (this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter recyclerAdapter = trackRecycler.getAdapter();
						if (recyclerAdapter != null) {
							recyclerAdapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (vId == R.id.next) {
				boolean isPlaying = this.isPlayingThisPlaylist();
				if (isPlaying) {
					Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				else {
					if (this.playlist != null) {
						this.playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter recyclerAdapter = trackRecycler.getAdapter();
						if (recyclerAdapter != null) {
							recyclerAdapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (vId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					newMode = Playlist.ShuffleMode.SHUFFLE;
					this.applyShuffleMode(newMode, this.getString(R.string.audio_shuffle_is_on));
				}
				else {
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					this.applyShuffleMode(newMode, this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (vId == R.id.indicator_repeat) {
				Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
				Playlist.RepeatMode playMode = this.getRepeatMode();
				switch (playMode) {
					case OFF:
						newMode = Playlist.RepeatMode.ONE_TRACK;
						this.applyRepeatMode(newMode, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						newMode = Playlist.RepeatMode.ALL_TRACKS;
						this.applyRepeatMode(newMode, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						newMode = Playlist.RepeatMode.OFF;
						this.applyRepeatMode(newMode, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item ID is the row index; -1 marks an entry not built by onPlaylistContextMenu and goes
	 * to super. Any group not handled below also goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int selectedTrack = item.getItemId();
		if (selectedTrack == -1) {
			return super.onContextItemSelected(item);
		}
		// NOTE: The group ID is used for the type of menu item.
		int groupId = item.getGroupId();
		// Group 6 only records the item and shows progress dialog 3; onPrepareDialog(3) starts the
		// actual fetch.
		if (groupId == 6) {
			if (this.playlist != null) {
				AudioItem trackItem = this.playlist.getItem(selectedTrack);
				if (trackItem != null) {
					trackItem.source.isLiveStream();
					this.pendingTrackItem = trackItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1:
				// Each sound type first needs write-settings access, then storage permission
				// through setAsSoundWithPermission.
				if (this.ringtoneMenuEnabled) {
					if (this.canWriteSettings()) {
						this.setAsSoundWithPermission(1, selectedTrack);
					}
					else {
						this.requestWriteSettingsPermission(1, selectedTrack);
					}
				}
				break;
			case 2:
				if (this.notificationMenuEnabled) {
					if (this.canWriteSettings()) {
						this.setAsSoundWithPermission(2, selectedTrack);
					}
					else {
						this.requestWriteSettingsPermission(2, selectedTrack);
					}
				}
				break;
			case 3:
				if (this.alarmMenuEnabled) {
					if (this.canWriteSettings()) {
						this.setAsSoundWithPermission(3, selectedTrack);
					}
					else {
						this.requestWriteSettingsPermission(3, selectedTrack);
					}
				}
				break;
			case 4:
				if (this.shareMenuEnabled) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						AudioItem trackItem = this.playlist.getItem(selectedTrack);
						if (trackItem != null) {
							String nowPlayingText = this.buildNowPlayingText(trackItem);
							// The share text falls back to the listening_to string with the app
							// title when the built text is empty.
							String shareText = (nowPlayingText.length() == 0 ? this.getString(R.string.listening_to, AppUtils.getAppTitle(this, accentColor)) : nowPlayingText);
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Builds a PendingIntent that plays the row through AudioService, carrying the
			// playlist ID, the manager prefix, the title and a second PendingIntent that reloads
			// the playlist JSON, and has the cache service fire it when the download ends. Fresh
			// request codes from IdGenerator keep each PendingIntent distinct, since with flags 0
			// a match would be reused with its old extras.
			case 11:
				if (this.playlist != null) {
					AudioItem trackItem = this.playlist.getItem(selectedTrack);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
						int playRequestCode = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String title = trackItem.title;
						Intent playIntent = new Intent("com.soltevo.jalil_palermo.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", selectedTrack);
						playIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_MANAGER_PREFIX", Audio573479_PlaylistManager.getEventPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.soltevo.jalil_palermo.extra.TITLE", title);
						}
						Intent loadIntent = Audio573479_PlaylistManager.createLoadIntent(this, "Audio573479_playlist.json");
						playIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
						if (playPendingIntent != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.startDownload(trackItem.url, false, true, playPendingIntent);
							}
							else {
								Intent intent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", trackItem.url);
								intent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY", true);
								intent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			case 12:
				if (this.playlist != null) {
					AudioItem trackItem = this.playlist.getItem(selectedTrack);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
						// Group 12 only queues the download, directly or through a DOWNLOAD intent
						// with autoplay off.
						if (this.audioCacheService != null) {
							this.audioCacheService.enqueueDownload(trackItem.url);
						}
						else {
							Intent intent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", trackItem.url);
							intent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs a bound cache service; otherwise nothing is done.
				if (this.playlist != null && this.audioCacheService != null) {
					AudioItem trackItem = this.playlist.getItem(selectedTrack);
					if (trackItem != null) {
						this.audioCacheService.cancelDownload(trackItem.url);
					}
				}
				break;
			case 14:
			case 15:
				// Groups 14 and 15 both play the row through playTrack.
				this.playTrack(selectedTrack);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause and stop act only when the row is the current track of this playlist in
				// the service.
				if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedTrack)) {
					this.audioService.playerType = 0;
					this.audioService.setPlayOnLoad(false);
					Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedTrack)) {
					this.audioService.playerType = 0;
					this.audioService.setPlayOnLoad(false);
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				break;
			case 18:
				// Start-over seeks the service to 0 when the row is playing here, and in either
				// case resets the stored progress if the cache service is bound; rows are redrawn
				// only when something was reset.
				if (this.audioService != null && this.playlist != null) {
					boolean positionReset = false;
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(selectedTrack)) {
						this.audioService.playerType = 0;
						this.audioService.setPlayOnLoad(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.setItemProgress(this.playlist.getItemUrl(selectedTrack), 0);
						}
						positionReset = true;
					}
					else if (this.audioCacheService != null) {
						this.audioCacheService.setItemProgress(this.playlist.getItemUrl(selectedTrack), 0);
						positionReset = true;
					}
					if (positionReset) {
						RecyclerView.Adapter recyclerAdapter = this.trackRecycler.getAdapter();
						if (recyclerAdapter != null) {
							recyclerAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (this.playlist != null) {
					AudioItem trackItem = this.playlist.getItem(selectedTrack);
					if (trackItem != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCachedFile(trackItem.url);
						}
						else {
							Intent intent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", trackItem.url);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Inflates the player bar, wires its buttons and the row list, restores saved state and reads
	 * the auto-play extras. It then gets a playlist: nothing while the manager is loading (a
	 * broadcast will deliver it), a direct build from resources for a plain playlist, or a load
	 * request for an expandable one.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio573479_activity_title);
		ViewStub musicControlsStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps its own ID from the layout.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		this.playButton = (ImageButton)this.findViewById(R.id.play);
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton rewind = (ImageButton)this.findViewById(R.id.prev);
		if (rewind != null) {
			rewind.setOnClickListener(this);
		}
		ImageButton forward = (ImageButton)this.findViewById(R.id.next);
		if (forward != null) {
			forward.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		this.trackRecycler = (RecyclerView)findViewById(R.id.recycler);
		this.trackRecycler.setHasFixedSize(true);
		this.trackLayoutManager = new LinearLayoutManager(this);
		this.trackRecycler.setLayoutManager(this.trackLayoutManager);
		if (this.accentColor == -1) {
			this.accentColor = AppUtils.getAccentColor(this);
		}
		boolean hasInstanceState = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Keys here must match those written in onSaveInstanceState.
			this.lastPageHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// hasInstanceState is true only when an info fetch was in progress at save time.
			if (this.pendingTrackItem != null) {
				hasInstanceState = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean isOpenedFromNotification = false;
		Intent intent = this.getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			isOpenedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Recreation and notification launches never auto-play; only a fresh launch does.
		this.autoPlayPending = (savedInstanceState == null && !isOpenedFromNotification);
		boolean isLoading = Audio573479_PlaylistManager.isLoading(this);
		if (!isLoading) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio573479_track_types, R.array.Audio573479_track_files);
			if (!this.playlistExpandable) {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.key = "Audio573479/playlist_1013524_865048_573479";
				Playlist.PlaylistBuilder externalPlaylistBuilder = playlistBuilder.fromResources(this, R.array.Audio573479_track_files, R.array.Audio573479_track_titles, R.array.Audio573479_track_descriptions, R.array.Audio573479_track_types);
				externalPlaylistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				externalPlaylistBuilder.shuffleMode = getShuffleMode();
				externalPlaylistBuilder.repeatMode = getRepeatMode();
				externalPlaylistBuilder.id = getClass().getName();
				this.playlist = externalPlaylistBuilder.build();
				this.setupTrackList();
			}
			else {
				this.needRefreshAction = true;
				long maxCacheAge = 86400000L;
				// A zero max age is passed when track info was showing or being fetched, otherwise
				// one day (86400000 ms).
				if (this.showingTrackInfo || hasInstanceState) {
					maxCacheAge = 0L;
				}
				requestPlaylistLoad(maxCacheAge);
			}
		}
		else {
			// While the manager is busy, the flags are recomputed only on a fresh launch; after
			// recreation the restored values stand.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio573479_track_types, R.array.Audio573479_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio573479_PlaylistManager.isExpanding(this)) {
				this.startRefreshSpinner();
			}
		}
		// NOTE: This must be done in order for the volume keys to affect your application content.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The display rotation at creation is recorded.
			this.rotation = display.getRotation();
		}
		// Theme colors are applied now; onToolbarSwatchReady may replace them later.
		applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 is the track info dialog and 3 the indeterminate progress shown while info is
	 * fetched. Both are managed dialogs, so onPrepareDialog runs before each showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// OK and cancel both clear showingTrackInfo so a recreated activity does
						// not show the dialog again.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch and removes the dialog so
						// the next request builds it afresh.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progress;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Inflates the options menu, keeps share as an always-visible action or removes it, and keeps
	 * the refresh entry only when a refresh is needed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is started now that the refresh item is
			// available.
			if (this.progressActive) {
				this.startRefreshSpinner();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (this.currentTask != null) {
			this.currentTask.cancel(true);
			this.currentTask = null;
		}
		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Items left unprocessed go to super, and its false result is returned. Repeat submenu items
	 * need a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		int idSelected = item.getItemId();
		switch (idSelected) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			// The scroll position is saved before the playlist is re-expanded.
			case R.id.refresh:
				this.savePlaybackPosition();
				this.requestPlaylistExpand();
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				processed = true;
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				else {
					processed = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				else {
					processed = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				else {
					processed = false;
				}
				break;
			case R.id.share: {
				// Prefers the service's current title, unless it is the no_track placeholder, plus
				// the URL when the item asks for it; without a current service track the
				// playlist's current row is used, and with nothing the app title.
				String nowPlayingText = "";
				if (this.audioService != null && this.audioService.hasCurrentTrack()) {
					String text = this.audioService.getCurrentTitle();
					if (text != null && text.length() > 0 && !(text.equals(this.getString(R.string.no_track)))) {
						nowPlayingText = this.getString(R.string.listening_to, text);
					}
					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.shouldShareUrl()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.url;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					nowPlayingText = this.buildNowPlayingText(this.playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = this.getString(R.string.listening_to, AppUtils.getAppTitle(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				processed = true;
				break;
			}
			case R.id.shuffle_mode_off:
				// Both shuffle entries apply the mode and then, as processed stays false, also
				// reach super.
				this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				processed = false;
				break;
			case R.id.shuffle_mode_on:
				this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				processed = false;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				processed = true;
				break;
			default:
				processed = false;
				break;
		}
		if (!processed) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPosition();
		this.retainingInstance = false;
	}

	/**
	 * Dialog 2 shows each section's heading, line and text only when its field is non-empty.
	 * Dialog 3 picks a fetch by source: live streams use metadata only when the URL is new, assets
	 * read a file descriptor from the app's assets, and anything else is fetched remotely.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		super.onPrepareDialog(id, dlg);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView trackInfoTitleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (trackInfoTitleView != null) {
					String trackInfoText = (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
					trackInfoTitleView.setText(trackInfoText);
				}
				View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved scroll offset is applied after the new text has
							// been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			final AudioItem contentItem = this.pendingTrackItem;
			if (contentItem != null) {
				if (contentItem.source.isLiveStream()) {
					// A URL equal to lastPageHtml shows the dialog at once with empty metadata
					// instead of fetching again.
					if (this.isNewPage(contentItem.url)) {
						this.pendingTrackItem = contentItem;
						MetadataFetchTask fetchTask = new MetadataFetchTask(new TrackMetadataListener(this, contentItem));
						currentTask = fetchTask;
						fetchTask.execute(new String[] {contentItem.url});
						return;
					}
					showTrackInfo(contentItem, TrackMetadata.empty());
					return;
				}
				this.pendingTrackItem = contentItem;
				TrackInfoCallback infoListener = new TrackInfoDialogCallback(this, contentItem);
				if (contentItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(infoListener);
					currentTask = assetTask;
					try {
						String assetFilename = contentItem.url;
						String assetFolder = this.playlist.folder;
						// A null or empty folder gives the bare filename; example: folder "tracks"
						// and URL "a.mp3" give "tracks/a.mp3".
						String assetPath = (assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetFilename : assetFilename);
						assetTask.execute(new AssetFileDescriptor[] {this.getAssets().openFd(assetPath)});
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						// A missing asset clears the fetch state and posts
						// Audio573479ShowInfoRunnable to the handler instead of running a task.
						currentTask = null;
						this.pendingTrackItem = null;
						if (this.handler != null) {
							this.handler.post(new Audio573479ShowInfoRunnable(this, contentItem));
						}
						return;
					}
				}
				RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
				currentTask = remoteTask;
				remoteTask.execute(new String[] {contentItem.url});
				return;
			}
			// With no pending item there is nothing to fetch. Dialog 3 is removed from a posted
			// runnable because it cannot be removed while it is still being prepared, and a toast
			// says that the track info could not be got.
			if (this.handler != null) {
				this.handler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Checks the submenu entries matching the stored modes; any repeat mode other than ONE_TRACK
	 * or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem modeItem = shuffleSubMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode mode = this.getRepeatMode();
				int idMode = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						idMode = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						idMode = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem modeItem = repeatSubMenu.findItem(idMode);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from setAsSoundWithPermission and finish that request with the stored row
	 * index; only a first result of granted counts. Other codes go to super, and the pending pair
	 * is cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Only expandable playlists react: an EXPANDED status triggers a new expansion, a SAVED status
	 * a load with a one-day max age, and any other status nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio573479_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				requestPlaylistExpand();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change retain; onPause clears the flag.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog scroll position is captured only while the info dialog is showing; otherwise it
	 * is not saved and restores as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		outState.putString("LastBad7Html", this.lastPageHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressActive);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the player with a START action and the cache service, registers the four local
	 * receivers, then refreshes the player bar. The null checks keep a receiver from being
	 * registered twice before onStop clears it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent intent = new Intent("com.soltevo.jalil_palermo.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheBound) {
			// A false result leaves cacheBound false, so the next onStart tries to bind again.
			this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soltevo.jalil_palermo.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.soltevo.jalil_palermo.AudioCache.broadcast.DELETED");
			filter.addAction("com.soltevo.jalil_palermo.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soltevo.jalil_palermo.broadcast.STATE_CHANGED");
			filter.addAction("com.soltevo.jalil_palermo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.soltevo.jalil_palermo.broadcast.POSITION_CHANGED");
			filter.addAction("com.soltevo.jalil_palermo.broadcast.TRACK_CHANGED");
			filter.addAction("com.soltevo.jalil_palermo.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soltevo.jalil_palermo.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.soltevo.jalil_palermo.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soltevo.jalil_palermo.Audio573479.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.soltevo.jalil_palermo.Audio573479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.soltevo.jalil_palermo.Audio573479.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.soltevo.jalil_palermo.Audio573479.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.soltevo.jalil_palermo.Audio573479.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
		this.refreshPlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * sync task, unbinds both services, unregisters all receivers and drops the cached views that
	 * refreshPlayerUi finds again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio573479_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// Unbinds only if bound or a bind is pending, because unbinding a connection that is not
		// bound throws IllegalArgumentException.
		if (this.serviceBound || this.bindRequested) {
			unbindService(this.playerConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.cacheBound) {
			unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.audioCacheService = null;
		}
		if (this.audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}
		if (this.audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int vibrantTextColor) {
		// -1 means no vibrant color; the text color is still applied, and -1 there means theme
		// colors.
		if (vibrantColor != -1) {
			this.toolbarColor = vibrantColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColors(vibrantTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
		// Overridden to do nothing.
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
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
	 * LOADED and EXPANDED adopt the manager's static playlist, reapply the stored modes, hand it
	 * to the service and rebuild the rows. LOADED also saves it, redraws the player bar and
	 * restarts the blinker if paused; NOT_LOADED starts an expansion; ERROR stops the spinner only
	 * for an expansion failure.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.soltevo.jalil_palermo.Audio573479.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// NOTE: The service only gets the new playlist if it has none or already holds this one.
				boolean updateService = !(Audio573479.this.audioService == null || (Audio573479.this.audioService.getPlaylist() != null && !Audio573479.this.audioService.getPlaylist().isSamePlaylist(Audio573479.this.playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio573479_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio573479.this.playlist = loadedPlaylist;
					Audio573479.this.playlist.repeatMode = repeatMode;
					Audio573479.this.playlist.shuffleMode = shuffleMode;
					Audio573479.this.setPlaylistForPlayer(Audio573479.this.playlist);
					Audio573479.this.setupTrackList();
					Audio573479.this.updateShuffleIcon(Audio573479.this.getShuffleMode());
					Audio573479.this.updateRepeatIcon(Audio573479.this.getRepeatMode());
					Audio573479.this.savePlaylist();
					if (updateService) {
						Audio573479.this.audioService.setPlaylist(Audio573479.this.playlist);
						Audio573479.this.audioService.playerType = 0;
					}
					Audio573479.this.refreshPlayerUi();
					if (Audio573479.this.audioService != null && Audio573479.this.isPlayingThisPlaylist() && Audio573479.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (Audio573479.this.titleBlinker != null) {
							Audio573479.this.titleBlinker.start();
						}
					}
				}
			}
			else if ("com.soltevo.jalil_palermo.Audio573479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio573479.this.requestPlaylistExpand();
			}
			else if ("com.soltevo.jalil_palermo.Audio573479.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = !(Audio573479.this.audioService == null || (Audio573479.this.audioService.getPlaylist() != null && !Audio573479.this.audioService.getPlaylist().isSamePlaylist(Audio573479.this.playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio573479_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					Audio573479.this.playlist = expandedPlaylist;
					Audio573479.this.playlist.repeatMode = repeatMode;
					Audio573479.this.playlist.shuffleMode = shuffleMode;
					Audio573479.this.setPlaylistForPlayer(Audio573479.this.playlist);
					Audio573479.this.setupTrackList();
					Audio573479.this.updateShuffleIcon(Audio573479.this.getShuffleMode());
					Audio573479.this.updateRepeatIcon(Audio573479.this.getRepeatMode());
					if (updateService) {
						Audio573479.this.audioService.setPlaylist(Audio573479.this.playlist);
						Audio573479.this.audioService.playerType = 0;
					}
				}
				Audio573479.this.stopRefreshSpinner();
			}
			else if ("com.soltevo.jalil_palermo.Audio573479.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatusValue = intent.getStringExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.STATUS");
				if (playlistStatusValue != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// constant.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusValue);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Audio573479.this.stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Downloaded, deleted and error broadcasts all trigger a fresh sync; a non-empty error message
	 * is also shown.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String errorMessage = intent.getStringExtra("com.soltevo.jalil_palermo.extra.ERROR_MESSAGE");
			if (errorMessage != null && errorMessage.length() > 0) {
				Toast.makeText(Audio573479.this, errorMessage, Toast.LENGTH_LONG).show();
			}
			startCacheSync();
		}
	}

	// Brings the rows' cache state in line with the cache service.
	private void startCacheSync() {
		if (this.cacheSyncTask != null) {
			// A cancelled task stops at its next isCancelled check, and AsyncTask calls
			// onCancelled instead of onPostExecute, so it never redraws.
			this.cacheSyncTask.cancel(true);
		}
		this.cacheSyncTask = new CacheSyncTask();
		// The activity is set before execute, so doInBackground sees it.
		this.cacheSyncTask.activity = this;
		this.cacheSyncTask.execute();
	}

	/**
	 * Ignores every broadcast unless the service holds this playlist. State changes update the
	 * buttons, title, time and blinker and then redraw all rows; position, now-playing text and
	 * error broadcasts update single views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!(Audio573479.this.isPlayingThisPlaylist())) {
				return;
			}
			if ("com.soltevo.jalil_palermo.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("com.soltevo.jalil_palermo.extra.STATE");
				intent.getIntExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
				switch (AudioService.PlaybackState.valueOf(stateValue)) {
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
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// Stopping blanks a real title but leaves the no_track placeholder in
						// place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						Audio573479.this.refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter recyclerAdapter = Audio573479.this.trackRecycler.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.soltevo.jalil_palermo.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.soltevo.jalil_palermo.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					Audio573479.this.setCurrentTimeText(TimeFormat.format(seekPos));
				}
			}
			else if ("com.soltevo.jalil_palermo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.soltevo.jalil_palermo.extra.NOW_PLAYING_TEXT");
				// Empty text shows the placeholder; while stopped with a real title shown, the new
				// text is replaced by an empty title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = Audio573479.this.getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && (statusText != null && !statusText.equals(Audio573479.this.getString(R.string.no_track)))) {
					nowPlayingText = "";
				}
				Audio573479.this.setTrackTitle(nowPlayingText);
			}
			else if ("com.soltevo.jalil_palermo.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.soltevo.jalil_palermo.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio573479.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist's items in line with the cache files and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by startCacheSync; doInBackground reads the activity's fields from the background
		 * thread.
		 */
		Audio573479 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// The cache service is read once, since onStop may clear the field while this runs.
			AudioCacheService cacheService = this.activity.audioCacheService;
			Playlist playlist = this.activity.playlist;
			boolean didChange = false;
			if (playlist != null && cacheService != null) {
				// Both flags come from NetworkState: keeping downloaded files and automatic
				// downloading.
				boolean cacheAvailable = NetworkState.isCacheKeepEnabled();
				boolean downloadAllowed = NetworkState.isAutoDownloadEnabled();
				// With a service, rows also get their live play state; without one, only
				// downloaded files are checked against the disk.
				if (this.activity.audioService != null) {
					boolean isPlayingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					// The current item's value only matters together with isPlayingThisPlaylist,
					// since both uses of isCurrentItem below also test that flag.
					AudioItem currentItem = isPlayingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = this.activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String source = item.url;
						boolean isCurrentItem = item.isSameTrack(currentItem);
						if (cacheService.isDownloaded(source)) {
							CacheItem cacheItem = cacheService.getItem(source);
							// A kept file that may not be kept or no longer exists is marked not
							// downloaded.
							if (cacheItem.keepFile) {
								if (!(cacheAvailable && this.activity.cachedFileExists(cacheItem.filePath))) {
									cacheService.setItemDownloaded(source, false);
									didChange = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheAvailable && this.activity.cachedFileExists(cacheItem.filePath)) {
									cacheService.setItemDownloaded(source, true);
								}
								else {
									cacheService.setItemStatus(source, CacheItem.CacheState.NONE);
								}
								didChange = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued rows are queued again when auto-download is allowed, but only
							// for downloadable items that are not live streams.
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.source.isLiveStream()) {
									cacheService.enqueueDownload(item.url);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isCurrentItem)) {
								cacheService.setItemStatus(source, CacheItem.CacheState.STOPPED);
								didChange = true;
							}
						}
						// The current row gets STREAMING, PLAYING or PAUSED from the service; a
						// service that is neither playing nor paused leaves it unchanged.
						if (isPlayingThisPlaylist && isCurrentItem) {
							CacheItem.CacheState playState;
							if (this.activity.audioService.isPlaying()) {
								playState = this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							}
							else {
								if (!this.activity.audioService.isPaused()) {
									continue;
								}
								playState = CacheItem.CacheState.PAUSED;
							}
							cacheService.setItemStatus(source, playState);
							didChange = true;
						}
					}
				}
				else {
					int size = this.activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String source = item.url;
						if (cacheService.isDownloaded(source)) {
							CacheItem cacheItem = cacheService.getItem(source);
							if (cacheItem.keepFile) {
								// Rows whose state is already right are skipped without marking a
								// change.
								if (cacheAvailable && this.activity.cachedFileExists(cacheItem.filePath)) {
									continue;
								}
								cacheService.setItemDownloaded(source, false);
							}
							else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheAvailable && this.activity.cachedFileExists(cacheItem.filePath)) {
									cacheService.setItemDownloaded(source, true);
								}
								else {
									cacheService.setItemStatus(source, CacheItem.CacheState.NONE);
								}
							}
							didChange = true;
						}
					}
				}
			}
			// The result tells onPostExecute whether any row state changed.
			return new Boolean(didChange);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean didChange = (Boolean)result;
			// Rows are redrawn only for a task that was not cancelled and changed something.
			if (!this.isCancelled() && didChange && this.activity.trackRecycler != null) {
				RecyclerView.Adapter recyclerAdapter = this.activity.trackRecycler.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
