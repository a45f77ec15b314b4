/*
 * Runs one audio playlist screen: it shows the tracks in a RecyclerView, drives the play, pause,
 * seek, previous and next controls, and offers per-track actions for downloads, sharing, track
 * info and setting a track as ringtone, notification or alarm sound. onCreate either builds the
 * playlist from resource arrays or asks the playlist manager service to load or expand it. onStart
 * binds AudioService and AudioCacheService and registers four local broadcast receivers, and
 * onStop saves the playlist and undoes all of this. The playlist field is reconciled with the
 * service's playlist whenever either one changes. The auto-play request from the launching intent
 * is consumed once, by whichever runs first with both a playlist and a service: onServiceConnected
 * or refreshList.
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
 * PlaylistAdapter reports row taps and builds row context menus through this activity, and the
 * control buttons inflated in onCreate all share the single onClick handler.
 */
public class Audio573474 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Looked up in onCreate without a null check, so every later use assumes the layout contains
	 * the recycler view.
	 */
	protected RecyclerView recyclerView;
	private MenuItem refreshMenuItem;
	protected LinearLayoutManager layoutManager;
	/**
	 * The activity's playlist; it is replaced by the service's instance when both are the same
	 * playlist, and by the manager's playlist after a load or expand broadcast.
	 */
	private Playlist playlist;
	/**
	 * True when Playlist.isExpandable reports that the track resources need expanding; in that
	 * case the list comes through the playlist manager service instead of being built in place.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh action in the options menu; when false, onCreateOptionsMenu removes it.
	 */
	private boolean needsRefresh;
	/**
	 * Records a spinner request made before the menu existed; onCreateOptionsMenu applies it once
	 * refreshMenuItem is known.
	 */
	private boolean refreshSpinning;
	private AudioService audioService;
	/**
	 * serviceBound is set only once the connection arrives, while serviceBinding is set as soon as
	 * bindService is called; together they stop onStart binding twice and let onStop unbind in
	 * either state.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioCacheService audioCacheService;
	/**
	 * Holds the return value of bindService, so a failed bind is tried again on the next onStart.
	 */
	private boolean cacheBound;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Last text put in the title view; saved in the bundle and compared with the no-track string
	 * to decide when the title may be replaced.
	 */
	private String statusText;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private Toast toast = null;
	private int toolbarColor;
	private CacheSyncTask cacheTask;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Both colors are recomputed by applyThemeColors; highlight marks active controls and modes,
	 * dim marks inactive shuffle and repeat indicators.
	 */
	private int highlightColor = CLEAR_COLOR_FILTER;
	private int dimColor = CLEAR_COLOR_FILTER;
	/**
	 * -1 means the accent has not been resolved yet; onCreate fills it from AppUtils.
	 */
	int accentColor = -1;
	private AudioCacheController loadTask;
	/**
	 * Set when the retain callback runs and cleared again in onPause.
	 */
	private boolean retainedForConfigChange;
	/**
	 * True only on a fresh launch that did not come from a notification; cleared once any
	 * auto-play decision has been made.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the AutoPlayTrack intent extra; -1 means no explicit track was requested.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;

	/**
	 * Feature switches that decide which entries the per-track context menu offers and which
	 * context actions are carried out.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Flipped on every tick of titleBlinker to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the activity, so runnables posted from task callbacks run on the thread that
	 * created it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Saves the track-info dialog contents and the playlist flags so that onCreate can rebuild the
	 * same state after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stored only when present, so onCreate can treat a non-null parcelable as a track-info
		// fetch that was under way.
		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			// The scroll offset is read from the live dialog view, and only while the dialog is
			// showing; otherwise the bundle carries no offset and onCreate falls back to 0.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * On return from a stopped state, an expandable playlist is brought up to date according to
	 * the status the manager last stored.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio573474_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				// An EXPANDED status triggers a fresh expansion, and its result arrives as a
				// PLAYLIST_EXPANDED broadcast.
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// A SAVED status reloads the stored file; 86400000 ms is 24 × 60 × 60 × 1000, a
				// maximum age of one day.
				refreshPlaylist(86400000L);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio573474_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Produces "audio_event" by lower-casing the type name and appending a suffix.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * A swatch of -1 leaves the controls background unchanged; the title color is passed on to
	 * applyThemeColors, where -1 means using the theme tint instead.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleColor);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Read again on every start so that a player type changed elsewhere takes effect.
		playbackType = PodcastPreferences.getPlayerType(this);

		// Binding is started only when neither bound nor already binding; serviceBinding is set
		// first so a second onStart before the connection arrives does not bind again.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			// The START action and player type 0 travel with the bind intent to AudioService.
			Intent serviceIntent = new Intent("com.soltevo.jalil_palermo.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound)
		{
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null, and onStop unregisters and
		// nulls it, so each start and stop pair registers exactly once.
		if (cacheReceiver == null)
		{
			// The cache receiver hears downloaded, deleted and error broadcasts, and every one of
			// them triggers a cache resync.
			IntentFilter filter = new IntentFilter("com.soltevo.jalil_palermo.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.soltevo.jalil_palermo.AudioCache.broadcast.DELETED");
			filter.addAction("com.soltevo.jalil_palermo.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.soltevo.jalil_palermo.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.soltevo.jalil_palermo.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.soltevo.jalil_palermo.Audio573474.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.soltevo.jalil_palermo.Audio573474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.soltevo.jalil_palermo.Audio573474.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.soltevo.jalil_palermo.Audio573474.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.soltevo.jalil_palermo.Audio573474.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Syncs the controls with whatever service reference is held; before the first connection
		// the reference is null, so the controls show the no-track state.
		refreshPlaybackState();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved only when it is expandable and the manager is not already saving
		// or expanding, so that a write in progress is not overlapped.
		if (playlistExpandable && !Audio573474_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Cancelling the sync task keeps it from touching the activity's fields after the cache
		// service is unbound below.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds even while binding is still in progress, because bindService was already called;
		// audioService itself is kept until onDestroy.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached views makes the next refreshPlaybackState and setTrackTitle look
		// them up again, and a null seekBar also ends the progressUpdater repost chain.
		titleView = null;
		seekBar = null;

		stopRefreshSpin();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Stores the list's scroll position and the playlist's state and index in the activity
		// preferences before the activity may be stopped.
		savePlaybackPosition();
		retainedForConfigChange = false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The local broadcast manager must exist before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio573474_activity_title);

		// Replaces the stub with the music_controls layout; NO_ID lets the inflated root keep its
		// own id, and the stub is hidden if inflation gives nothing.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View controls = stub.inflate();
			if (controls == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		// If music controls are still here they need initializing
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		// Each control is wired only if the inflated layout contains it, so a layout without some
		// buttons still works.
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = AppUtils.getAccentColor(this);
		}

		// These two flags later decide whether the playlist reload may use a stored copy or must
		// be fresh.
		boolean showTrackInfoPostOrientationChange = false;
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showTrackInfoPostOrientationChange = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfoPostOrientationChange;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				// Puts the saved status back in the title view at once, before the service
				// reconnects.
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Recreation after a rotation passes a non-null bundle, and a notification launch sets
		// fromNotification, so neither of them triggers auto-play.
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// Is there an existing load/expand in progress?
		if (!Audio573474_PlaylistManager.isLoadingOrExpanding(this))
		{
			// With no load or expand under way, the playlist source is decided afresh here.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio573474_track_types, R.array.Audio573474_track_files);
			if (playlistExpandable)
			{
				needsRefresh = true;
				// When the track-info dialog was showing or a fetch was pending, a maximum age of
				// 0 is sent; otherwise a stored playlist up to one day old (86400000 ms) is
				// accepted.
				refreshPlaylist(showTrackInfoPostOrientationChange || gettingTrackInfo ? 0L : 86400000L);
			}
			else
			{
				// A non-expandable playlist is built directly from the four resource arrays, with
				// the stored shuffle and repeat modes and the class name as its id.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio573474/playlist_1013524_865048_573474";
				builder = builder.fromResources(this, R.array.Audio573474_track_files, R.array.Audio573474_track_titles,
						R.array.Audio573474_track_descriptions, R.array.Audio573474_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = loadShuffleMode();
				builder.repeatMode = loadRepeatMode();
				builder.id = this.getClass().getName();
				playlist = builder.build();
				// Attaches the adapter and runs the auto-play check; with no service bound yet,
				// that check waits for onServiceConnected.
				refreshList();
			}
		}
		else
		{
			// A manager operation is already running, so its broadcast will deliver the playlist;
			// on a fresh create the expandable flag is recomputed, while after recreation the
			// value restored from the bundle stands.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio573474_track_types, R.array.Audio573474_track_files);
				needsRefresh = playlistExpandable;
			}
			// Shows the spinner while an expansion runs; if the menu is not built yet, only the
			// pending flag is set.
			if (Audio573474_PlaylistManager.isExpanding(this))
			{
				startRefreshSpin();
			}
		}

		// Lets the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the highlight color from the toolbar theme.
		applyThemeColors(-1);
	}

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			// Marks the connection and redraws the controls from the live service before the
			// playlist is reconciled below.
			serviceBound = true;
			refreshPlaybackState();

			// The service can report Paused while this activity was away. The blinking time
			// shows a paused track of this playlist.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startTitleBlink();
			}

			// Did the playlist change?
			if (playlist != null && audioService != null)
			{
				Playlist playlist2 = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is given this activity's playlist
				// without starting playback.
				if (playlist2 == null || playlist2.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setPlayOnLoad(false);
				}
				else if (playlist.isSamePlaylist(playlist2))
				{
					playlist = playlist2;
					audioService.playerType = 0;
					audioService.setPlayOnLoad(false);

					// Update the list in case the playlist changed
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(playlist2);
					}
				}

				// An explicit track from the launching intent wins over the default play of track
				// 0. Both requests are cleared after use, so playback starts at most once per
				// launch.
				// Either plays only if the service is stopped, or paused on a different list.
				boolean isThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				// For example, a service paused on another screen's playlist may be taken over,
				// while a service paused on this playlist keeps its position.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isThisList);
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canAutoPlay)
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}

			// The indicators follow the stored preferences, not the service's modes.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the download cache service; once connected, the rows' cache state is resynced.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			// The shared cache file is selected first and this playlist's own cache file is then
			// merged into it, before any sync reads cache entries.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Audio573474_cache.dat");
			// The sync task needs a non-null audioCacheService, so it is started only after the
			// reference is set.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			loadTask = null;
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When share is enabled, the share item always shows as an action with its icon; otherwise
		// it is removed from the menu.
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The menu item is kept so that startRefreshSpin and stopRefreshSpin can swap its action
		// view; a spin requested earlier is applied now.
		if (needsRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				startRefreshSpin();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffle = loadShuffleMode();
				int itemId = (shuffle == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeat = loadRepeatMode();

				int itemId;
				switch (repeat)
				{
					// A stored mode without its own entry is shown as off.
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}

				menuItem = subMenu.findItem(itemId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Cases that leave handled false also pass the item on to the superclass.
		boolean handled = true;

		// Handle item selection
		switch (item.getItemId())
		{
			// The shuffle entries change the mode without a toast and still let the superclass see
			// the item.
			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode shuffle1 = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffle1, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode shuffle0 = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffle0, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
			{
				// Repeat changes apply only when a playlist exists; otherwise the superclass
				// receives the item.
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
				}
				else
				{
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
				}
				else
				{
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
				}
				else
				{
					handled = false;
				}
				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.refresh:
			{
				// Saves the scroll position before expanding, because the expansion replaces the
				// adapter's playlist.
				savePlaybackPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.share:
			{
				// The share text is built in three steps: the service's current title plus its url
				// when the item allows sharing it, otherwise a description of the playlist's
				// current item, and finally the app title.
				String serviceTitle = "";

				if (audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getCurrentTitle();
					// The service's no-track placeholder is not shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						serviceTitle = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.shouldShareUrl())
					{
						if (serviceTitle.length() > 0)
						{
							serviceTitle += " ";
						}
						serviceTitle += currentItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					serviceTitle = describeItem(playlist.getCurrentItem());
				}
				if (serviceTitle.length() == 0)
				{
					serviceTitle = getString(R.string.listening_to, AppUtils.getAppTitle(this, accentColor));
				}

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, serviceTitle);

				startActivity(share);
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					// Stop is sent as a service command intent built from the service's own stop
					// action and class.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
				break;

			default:
				handled = false;
				break;
		}

		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Each entry stores the row position as its item id and the action as its group id;
	 * onContextItemSelected decodes both.
	 */
	@Override
	public void onPlaylistContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_DETAILS, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices that report a telephony radio.
			if (ringtoneEnabled && isCellularPhone())
			{
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}

			// A downloadable item's entries follow its cache state.
			if (item != null && item.isDownloadable() && !item.source.isLiveStream())
			{
				// Without a bound cache service, CacheItem.empty() is consulted for the download
				// entries instead.
				CacheItem cacheItem = (audioCacheService != null) ? audioCacheService.getItem(item.url) : CacheItem.empty();
				// A kept file offers play and delete, a queued or downloading item offers cancel,
				// and any other state offers the two download choices.
				if (cacheItem.keepFile)
				{
					menu.add(MENU_GROUP_PLAY_CASTING, position, 0, R.string.audio_context_menu_play_downloaded);
					menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete_download);
				}
				else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
				{
					menu.add(MENU_GROUP_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
				}
				else
				{
					menu.add(MENU_GROUP_DOWNLOAD_DELAYED_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
				}
				menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
				// Pause, stop and start-over appear only when the service holds this same
				// playlist.
				if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
				{
					menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
					menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
					menu.add(MENU_GROUP_RESTART, position, 0, R.string.audio_context_menu_start_over);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// onPlaylistContextMenu stores the playlist position as the item id and the action as the
		// group id. An id of -1 is not a track row.
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId)
		{
			// The three sound actions share one path: write-settings permission first, through the
			// system screen if needed, then storage permission, then setAsSound.
			case MENU_GROUP_ALARM:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestStorageThenSet(ACTION_SET_AS_ALARM, position);
					}
					else
					{
						requestWriteSettingsThenSet(ACTION_SET_AS_ALARM, position);
					}
				}
				break;
			}

			case MENU_GROUP_NOTIFICATION:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestStorageThenSet(ACTION_SET_AS_NOTIFICATION, position);
					}
					else
					{
						requestWriteSettingsThenSet(ACTION_SET_AS_NOTIFICATION, position);
					}
				}
				break;
			}

			case MENU_GROUP_RINGTONE:
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestStorageThenSet(ACTION_SET_AS_RINGTONE, position);
					}
					else
					{
						requestWriteSettingsThenSet(ACTION_SET_AS_RINGTONE, position);
					}
				}
				break;
			}

			case MENU_GROUP_SHARE:
			{
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem selected = playlist.getItem(position);
						if (selected != null)
						{
							String text = describeItem(selected);
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, AppUtils.getAppTitle(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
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
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}

			case MENU_GROUP_DETAILS:
			{
				// Only the pending item is recorded here; showing the progress dialog calls
				// onPrepareDialog, which starts the actual fetch.
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(position);
					if (selected != null)
					{
						selected.source.isLiveStream();
						pendingItem = selected;
						showDialog(DIALOG_ID_PROGRESS);
					}
				}
				break;
			}

			// Plays the row through the same path as a tap on the row.
			case MENU_GROUP_PLAY:
			case MENU_GROUP_PLAY_CASTING:
			{
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case MENU_GROUP_PAUSE:
			{
				if (audioService != null && playlist != null)
				{
					// Pause, stop and restart act on the service only when it holds this playlist
					// and the position is its current track.
					boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isThisPlaylist)
					{
						audioService.playerType = 0;
						audioService.setPlayOnLoad(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			case MENU_GROUP_STOP:
			{
				if (audioService != null && playlist != null)
				{
					boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isThisPlaylist)
					{
						audioService.playerType = 0;
						audioService.setPlayOnLoad(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			case MENU_GROUP_RESTART:
			{
				// For this list's current track the player seeks to 0 and the stored progress is
				// reset; for any other row only the stored progress is reset, which needs a bound
				// cache service.
				if (audioService != null && playlist != null)
				{
					boolean restarted = false;
					boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isThisPlaylist)
					{
						audioService.playerType = 0;
						audioService.setPlayOnLoad(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemUrl(position), 0);
						}
						restarted = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getItemUrl(position), 0);
						restarted = true;
					}
					// Rows are redrawn only if something was reset, so that the progress shown on
					// them updates.
					if (restarted)
					{
						RecyclerView.Adapter adapter;
						adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Downloads the track and plays it afterwards; the play request is wrapped in a
			// PendingIntent that the cache side fires when the download finishes.
			case MENU_GROUP_DOWNLOAD_DELAYED_PLAY:
			{
				if (playlist == null) break;
				AudioItem selected = playlist.getItem(position);
				if (selected == null)
				{
					break;
				}
				if (!selected.isDownloadable())
				{
					break;
				}
				if (selected.source.isLiveStream())
				{
					break;
				}

				// Each of the two PendingIntents gets its own request code from IdGenerator.
				int requestCode = IdGenerator.next();
				Playlist playlist = this.playlist;
				String title = selected.title;
				Intent serviceIntent = new Intent("com.soltevo.jalil_palermo.audio.action.PLAY", null, this, AudioService.class);
				serviceIntent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", position);
				serviceIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
				if (playlist != null)
				{
					serviceIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_ID", playlist.id);
				}
				serviceIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_MANAGER_PREFIX",
						Audio573474_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty())
				{
					serviceIntent.putExtra("com.soltevo.jalil_palermo.extra.TITLE", title);
				}
				// If we're resuming playback post download, playlist will need to be reloaded
				Intent loadIntent = Audio573474_PlaylistManager.createLoadIntent(this, "Audio573474_playlist.json");
				PendingIntent pendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
				serviceIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
				pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);

				if (pendingIntent == null)
				{
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
				else
				{
					// A bound cache service is called directly; otherwise the same request goes to
					// AudioCacheService as a DOWNLOAD intent with the autoplay extras.
					if (audioCacheService != null)
					{
						audioCacheService.startDownload(selected.url, false, true, pendingIntent);
					}
					else
					{
						Intent intent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", selected.url);
						intent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY", true);
						intent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(intent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}

				break;
			}

			case MENU_GROUP_DOWNLOAD:
			{
				if (playlist == null)
				{
					break;
				}

				AudioItem selected = playlist.getItem(position);
				if (selected == null)
				{
					break;
				}
				if (!selected.isDownloadable())
				{
					break;
				}
				if (selected.source.isLiveStream())
				{
					break;
				}

				// Queues a plain download, either directly or through a DOWNLOAD intent with
				// autoplay off.
				if (audioCacheService != null)
				{
					audioCacheService.enqueueDownload(selected.url);
				}
				else
				{
					Intent intent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", selected.url);
					intent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY", false);
					startService(intent);
				}

				break;
			}

			case MENU_GROUP_CANCEL:
			{
				// Cancelling needs the bound cache service, because no intent fallback exists
				// here.
				if (playlist == null || audioCacheService == null) break;

				AudioItem selected = playlist.getItem(position);
				if (selected != null)
				{
					audioCacheService.cancelDownload(selected.url);
				}

				break;
			}

			case MENU_GROUP_DELETE:
			{
				if (playlist == null)
				{
					break;
				}

				AudioItem selected = playlist.getItem(position);
				if (selected == null)
				{
					break;
				}

				// Deletes the cached copy directly, or through a DELETE intent when the cache
				// service is not bound.
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(selected.url);
				}
				else
				{
					Intent intent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", selected.url);
					startService(intent);
				}

				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_ID_GET_TRACK_INFO:
			{
				// Both the OK button and cancelling clear showingTrackInfo, so the dialog is not
				// reopened after recreation.
				final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				};

				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
				break;
			}

			case DIALOG_ID_PROGRESS:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running fetch and removes the dialog, so the next
				// showDialog builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_ID_PROGRESS);
						}
					}
				});
				dialog = progressDialog;
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Fills the dialogs on every show: the info dialog from the trackInfo fields, and the progress
	 * dialog by starting the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_ID_GET_TRACK_INFO:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						// An empty or null title shows the no-title string instead.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleText.setText(trackInfoTitle);
						}
						else
						{
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each of the artist, album, year, shoutcast and description sections hides
					// its heading, rule and text when its value is empty; applyTrackInfo always
					// empties artist, album and year.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistText != null) artistText.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumText != null) albumText.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearText != null) yearText.setVisibility(View.GONE);
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// Scroll to previous vertical scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the view is laid out;
								// trackInfoScrollY is restored from the bundle or reset to 0 in
								// onTrackInfoLoaded.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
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
				break;
			}

			case DIALOG_ID_PROGRESS:
			{
				AudioItem item = pendingItem;
				if (item != null)
				{
					// A live stream fetches stream metadata unless its url equals lastBadHtml, in
					// which case empty metadata is reported at once.
					boolean isLive = item.source.isLiveStream();
					if (isLive)
					{
						if (isNewHtml(item.url))
						{
							pendingItem = item;

							MetadataFetchTask infoTask = new MetadataFetchTask(new Audio573474AudioDataListener(this, item));
							this.infoTask = infoTask;
							infoTask.execute(item.url);
						}
						else
						{
							onTrackInfoLoaded(item, TrackMetadata.empty());
						}
					}
					else
					{
						pendingItem = item;

						Audio573474TrackInfoListener listener = new Audio573474TrackInfoListener(this, item);

						// An asset is opened from the playlist's folder; for example folder
						// "tracks" and url "a.mp3" open "tracks/a.mp3".
						if (item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							infoTask = assetTask;
							try
							{
								String assetName = item.url;
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder))
								{
									assetName = folder + "/" + assetName;
								}
								assetTask.execute(getAssets().openFd(assetName));
							}
							catch (IOException unableToOpenAssetFile)
							{
								unableToOpenAssetFile.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Audio573474ShowInfoRunnable(this, item));
								}
							}
						}
						else
						{
							RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
							infoTask = remoteTask;
							remoteTask.execute(item.url);
						}
					}
				}
				else
				{
					// With no pending item, for example a dialog restored without one, the failure
					// runnable is posted.
					if (handler != null)
					{
						handler.post(new Audio573474InfoFailedRunnable(this));
					}
				}

				break;
			}

			default:
				break;
		}
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any running info fetch so it does not call back into a destroyed activity.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Sets the playlist's current index, then hands the whole playlist to the service and sends a
	 * play command for that index; nothing is sent if the adapter or the service is missing.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is read through the adapter only to confirm the row exists.
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setPlayOnLoad(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", index);

			startService(intent);

			// Forces setTrackTitle to look up the title view again.
			titleView = null;

			// If the service is not bound yet, the same play intent is also used to bind, so
			// onServiceConnected refreshes the controls later.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackState();
			}
		}
	}

	@Override
	public void onPlaylistItemSelected(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
		{
			return;
		}
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}

		int id = view.getId();

		Intent intent;

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;

				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the playlist's current index, or index 0 when there is no playlist.
				intent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service holds this playlist, previous and next go to the service; otherwise
			// only the local current index moves and the rows are redrawn.
			if (isPlayingThisPlaylist())
			{
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter;
				adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter;
				adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle button toggles between sequential and shuffle and shows a toast.
			Playlist.ShuffleMode shuffle = loadShuffleMode();
			if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
			// toast for each step.
			Playlist.RepeatMode repeat = loadRepeatMode();
			switch (repeat)
			{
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

	/**
	 * Records the text in statusText even when the view is missing, so it is saved and compared
	 * later.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(trackTitle);
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only when playing and when the service holds this playlist; in
		// every other case the play button shows.
		boolean visible = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (visible)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (visible)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Puts a playlist carrying only the key, modes and id in the manager's current slot, then
	 * starts an EXPAND with the resource ids; the result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.soltevo.jalil_palermo.Audio573474.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio573474_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio573474/playlist_1013524_865048_573474";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.id = this.getClass().getName();
		Audio573474_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio573474_track_files);
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio573474_track_titles);
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio573474_track_descriptions);
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio573474_track_types);
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", "Audio573474_playlist.json");
		// Asks the manager to save the expanded playlist to the same JSON file that
		// refreshPlaylist loads.
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpin();
	}

	/**
	 * Asks the manager to load the JSON file if it is no older than maxAgeMillis; the reply is
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expansion.
	 */
	private void refreshPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.soltevo.jalil_palermo.Audio573474.PlaylistManager.action.LOAD", null, this,
				Audio573474_PlaylistManager.class);
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", "Audio573474_playlist.json");
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Before the menu is built only the flag is set, and onCreateOptionsMenu calls this again once
	 * refreshMenuItem exists.
	 */
	private void startRefreshSpin()
	{
		if (refreshMenuItem == null)
		{
			refreshSpinning = true;
		}
		else
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshSpinning = false;
		}
	}

	private void stopRefreshSpin()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshSpinning = false;
	}

	private void startTitleBlink()
	{
		// The blink starts only once the current-time view has been looked up.
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// The time stays visible once the blink stops.
	private void stopTitleBlink()
	{
		if (titleBlinker != null)
		{
			titleBlinker.stop();
		}
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Rebuilds the whole control strip from the service, but only when the service holds this
	 * playlist; in every other case the controls are reset to the no-track state.
	 */
	private void refreshPlaybackState()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasCurrentTrack())
				{
					// Set progress slider to the total duration; the progress
					// updater only runs while the player is playing.
					seekBar.setMax(audioService.getDuration());
					// The service title replaces the current text only when no title view is
					// cached, no status is set, or the no-track text is showing.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						String title = audioService.getCurrentTitle();
						setTrackTitle(title);
					}
					int currentPosition = audioService.getPosition();
					// A position of -1 is shown as 0 and "0:00".
					if (currentPosition != -1)
					{
						// Set progress slider to the current playback position.
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTimeText((duration != -1) ? TimeFormat.format(duration) : "0:00");
					if (audioService.isPlaying())
					{
						// Starts the one-second progress loop only while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Ignore programmatic seek bar progress changes
						if (fromUser && (audioService != null))
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar arg0)
					{
					}

				});
				// The play/pause state is taken from the live service.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

				RecyclerView.Adapter adapter;
				adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Each run updates the slider and time text, then posts itself one second later while the
	 * service is playing; it stops once the service or the seekBar is null.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null || seekBar == null)
			{
				return;
			}
			int currentPosition = audioService.getPosition();
			if (currentPosition != -1)
			{
				// Set progress slider to the current playback position.
				seekBar.setProgress(currentPosition);
				setCurrentTimeText(TimeFormat.format(currentPosition));
			}
			else
			{
				seekBar.setProgress(currentPosition);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * The manager reads the playlist from its current slot, so the slot is set before the SAVE
	 * intent is sent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.soltevo.jalil_palermo.Audio573474.PlaylistManager.action.SAVE", null, this,
				Audio573474_PlaylistManager.class);
		intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", "Audio573474_playlist.json");

		Audio573474_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created on the first call; later calls only swap in the new playlist.
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio573474);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restores the first fully visible row saved by savePlaybackPosition, or row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// The same once-only auto-play rule as onServiceConnected; whichever runs first with both
		// a playlist and a service clears the request.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only if the service is stopped, or paused on a different list.
				// Either way the pending request is consumed.
				if (audioService.isStopped() || (audioService.isPaused() && !isThisList))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean isThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isThisList))
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, updates the
	 * indicator, and stores the mode name under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null)
		{
			serviceList.shuffleMode = shuffle;
			// The service's list is shuffled only if its order differs from the activity list;
			// when both are the same instance, it was shuffled just above and is not shuffled
			// again.
			if (shuffle == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !serviceList.hasSameOrder(playlist) : true))
			{
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(shuffle);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffle.name());
				// commit writes synchronously, so loadShuffleMode reads the new value at once.
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle)
	{
		ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (image != null)
		{
			switch (shuffle)
			{
				case SEQUENTIAL:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;

				// Shuffle keeps the current drawable and only highlights it; other modes reset the
				// drawable and dim it.
				case SHUFFLE:
					image.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					image.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
			return;
		}
	}

	/**
	 * Sends the mode to the service and the activity playlist, then stores it under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeat;
		}
		updateRepeatIndicator(repeat);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeat)
	{
		ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null)
		{
			switch (repeat)
			{
				case OFF:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;

				// ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS use the plain repeat
				// icon, dimmed for off and highlighted for all.
				case ONE_TRACK:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					image.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					image.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					image.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
			return;
		}
	}

	/**
	 * Reads the stored name, with OFF as the default; valueOf throws IllegalArgumentException for
	 * an unknown name, and the fallbacks run only when no preferences object is returned.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences prefs = getPrefs();

		Playlist.RepeatMode repeat = null;
		if (prefs != null)
		{
			repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeat == null)
		{
			if (playlist != null)
			{
				repeat = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeat = audioService.getRepeatMode();
			}
			else
			{
				repeat = Playlist.RepeatMode.OFF;
			}
		}

		return repeat;
	}

	/**
	 * Same lookup as loadRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences prefs = getPrefs();

		Playlist.ShuffleMode shuffle = null;
		if (prefs != null)
		{
			shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffle == null)
		{
			if (playlist != null)
			{
				shuffle = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffle = audioService.getShuffleMode();
			}
			else
			{
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffle;
	}

	private void applyThemeColors(int primaryColor)
	{
		// -1 takes the tint of the toolbar theme; if that theme attribute does not resolve, the
		// highlight keeps its previous value.
		if (primaryColor == -1)
		{
			int themeResId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				primaryColor = ThemeUtils.getThemeTint(ThemeUtils.getThemeContext(this, themeResId));
				highlightColor = primaryColor;
			}
		}
		else
		{
			highlightColor = primaryColor;
		}

		// Dim starts equal to highlight and becomes the theme's accent tint derived from it when
		// the toolbar theme resolves.
		dimColor = highlightColor;
		int themeResId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			dimColor = ThemeUtils.getAccentTint(ThemeUtils.getThemeContext(this, themeResId), highlightColor);
		}

		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null)
		{
			image.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.pause);
		if (image != null)
		{
			image.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(highlightColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(highlightColor);
		}

		image = (ImageView) findViewById(R.id.prev);
		if (image != null)
		{
			image.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.next);
		if (image != null)
		{
			image.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}

		// The indicators start dimmed; updateShuffleIndicator and updateRepeatIndicator later
		// highlight the active modes.
		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null)
		{
			image.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null)
		{
			image.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(highlightColor);
		}
	}

	/**
	 * Reuses one Toast and replaces its text, so rapid mode changes update one toast instead of
	 * creating a new one each time.
	 */
	private void showToast(String toastText)
	{
		if (toastText != null && toastText.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Gives the service the newly loaded list while keeping its current track.
	 */
	private void attachPlaylist(Playlist serviceList)
	{
		if (audioService != null && serviceList != null)
		{
			Playlist activityList = audioService.getPlaylist();
			if (activityList != null)
			{
				// Preserve current item
				if (!activityList.isSameInstance(playlist))
				{
					if (activityList.isSamePlaylist(serviceList))
					{
						int currentIndex = activityList.getCurrentIndex();
						if (currentIndex == -1 ||
								!AudioItem.sameTrack(activityList.getItem(currentIndex), audioService.getCurrentItem()))
						{
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null)
							{
								// For example, if the service's item X was at index 2 and now sits
								// at index 4 of the new list, index 4 becomes current.
								currentIndex = serviceList.indexOf(currentItem);
								if (currentIndex == -1)
								{
									currentIndex = serviceList.indexOfUrl(currentItem.url);
								}
							}
							else
							{
								currentIndex = -1;
							}
						}
						if (serviceList.isValidIndex(currentIndex))
						{
							serviceList.setCurrentIndex(currentIndex);
						}
					}
					else
					{
						// A service holding some other playlist is left untouched.
						return;
					}
				}
				// The new list takes over the service's playback state before it is installed.
				serviceList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(serviceList);
			audioService.playerType = 0;
		}
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file, apart from the activity
	 * preferences that hold the scroll position.
	 */
	private SharedPreferences getPrefs()
	{
		final SharedPreferences prefs = getSharedPreferences("com.soltevo.jalil_palermo.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	private void savePlaybackPosition()
	{
		if (layoutManager != null)
		{
			// NO_POSITION, meaning no fully visible row, is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Returns true whenever the service's playlist is the same playlist, whether it is playing,
	 * paused or stopped.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean isThisPlaylist = false;
		if (audioService != null && playlist != null)
		{
			if (playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				isThisPlaylist = true;
			}
		}
		return isThisPlaylist;
	}

	/**
	 * Each tick toggles the current-time view between visible and invisible.
	 */
	private BlinkController titleBlinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is ignored unless the service holds this playlist.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if (BROADCAST_STATE_CHANGED.equals(action))
			{
				String stateName = intent.getStringExtra("com.soltevo.jalil_palermo.extra.STATE");
				intent.getIntExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					case Paused:
					{
						updatePlayPauseButtons(false);
						startTitleBlink();

						break;
					}

					case Playing:
					{
						// A full refresh here restarts the one-second progress loop.
						refreshPlaybackState();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					}

					case Preparing:
					{
						if (audioService != null)
						{
							String text = audioService.getCurrentTitle();
							setTrackTitle(text);
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// A stopped player clears the title unless the no-track text is already
						// showing.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}

					default:
						break;
				}

				// Rows are redrawn after each state change so their playing markers follow the
				// service.
				RecyclerView.Adapter adapter;
				adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if (BROADCAST_POSITION_CHANGED.equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.soltevo.jalil_palermo.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.soltevo.jalil_palermo.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					// When the service is stopped and a real title is showing, the new text is
					// replaced by an empty title.
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if (BROADCAST_ERROR.equals(action))
			{
				String errorMessage = intent.getStringExtra("com.soltevo.jalil_palermo.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.soltevo.jalil_palermo.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.soltevo.jalil_palermo.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Takes in playlist manager results: a loaded or expanded playlist replaces the activity's
	 * list, a missing file leads to an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.soltevo.jalil_palermo.Audio573474.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Measured against the old list before replacement: a match needs a bound service
				// whose list is absent or is the same playlist.
				boolean isPlaylistMatch = true;
				if (audioService == null)
				{
					isPlaylistMatch = false;
				}
				else
				{
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null)
					{
						if (!serviceList.isSamePlaylist(playlist))
						{
							isPlaylistMatch = false;
						}
					}
				}
				Playlist.RepeatMode repeat = loadRepeatMode();
				Playlist.ShuffleMode shuffle = loadShuffleMode();
				// The manager's playlist gets the stored modes and is reconciled with the service
				// before the rows are redrawn and the list is saved.
				Playlist managerPlaylist = Audio573474_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null)
				{
					playlist = managerPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					attachPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					savePlaylist();
					if (isPlaylistMatch)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					refreshPlaybackState();
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startTitleBlink();
					}
				}
			}
			else if ("com.soltevo.jalil_palermo.Audio573474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No stored playlist could be loaded, so it is built by an expansion instead.
				expandPlaylist();
			}
			else if ("com.soltevo.jalil_palermo.Audio573474.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as PLAYLIST_LOADED, but without saving here and with the spinner
				// stopped at the end.
				boolean isPlaylistMatch = true;
				if (audioService == null)
				{
					isPlaylistMatch = false;
				}
				else
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null)
					{
						if (!servicePlaylist.isSamePlaylist(playlist))
						{
							isPlaylistMatch = false;
						}
					}
				}
				Playlist.RepeatMode repeat = loadRepeatMode();
				Playlist.ShuffleMode shuffle = loadShuffleMode();
				Playlist managerPlaylist = Audio573474_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null)
				{
					playlist = managerPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					attachPlaylist(managerPlaylist);
					refreshList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (isPlaylistMatch)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				stopRefreshSpin();
			}
			else if ("com.soltevo.jalil_palermo.Audio573474.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// Only an expansion error stops the spinner; valueOf throws for an unknown
					// status.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpin();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Any cache broadcast that carries an error message shows it, and every cache
			// broadcast triggers a resync.
			String errorMessage = intent.getStringExtra("com.soltevo.jalil_palermo.extra.ERROR_MESSAGE");
			if (errorMessage != null && errorMessage.length() > 0)
			{
				Toast.makeText(Audio573474.this, errorMessage, Toast.LENGTH_LONG).show();
			}
			startCacheSync();
		}
	}

	// Brings the rows' cache state in line with the cache service.
	private void startCacheSync()
	{
		// The previous sync is cancelled so that only the newest one redraws the rows; AsyncTask
		// skips onPostExecute for a cancelled task.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Reads the activity's fields from a background thread and brings each playlist item's cache
	 * state in line with the files on disk and the player; it returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio573474 activity;

		@Override
		protected Object doInBackground(Object... parameters)
		{
			boolean updated = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// When keeping the cache is disabled, every file counts as absent, so kept and
				// downloaded entries are demoted.
				boolean cacheAllowed = NetworkState.isCacheKeepEnabled();
				boolean downloadAllowed = NetworkState.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// Outside this playlist, the current item is AudioItem.empty(), so no row
					// counts as current.
					AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					Playlist tracks = activity.playlist;
					int playlistSize = tracks.size();
					// The cancellation check on each item lets a newer sync stop this one early.
					for (int i = 0; i < playlistSize && !isCancelled(); ++i)
					{
						AudioItem item = tracks.getItem(i);
						if (item == null)
						{
							continue;
						}
						String uri = item.url;
						boolean isCurrentItem = item.isSameTrack(currentItem);
						if (activity.audioCacheService.isDownloaded(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// A kept item whose file is gone is marked not downloaded; a
							// DOWNLOADED item is promoted to kept if its file exists, or otherwise
							// reset to NONE.
							if (cacheItem.keepFile)
							{
								boolean filePresent = cacheAllowed && activity.isCachedFilePresent(cacheItem.filePath);
								if (!filePresent)
								{
									activity.audioCacheService.setItemDownloaded(uri, false);
									updated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean filePresent = cacheAllowed && activity.isCachedFilePresent(cacheItem.filePath);
								if (filePresent)
								{
									activity.audioCacheService.setItemDownloaded(uri, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// A queued item is queued again only if auto-download is allowed and
							// the item can be downloaded.
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.source.isLiveStream())
								{
									activity.audioCacheService.enqueueDownload(uri);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
							{
								// A row still marked playing or streaming that is no longer the
								// service's current item is marked STOPPED.
								if (!isPlayingThisPlaylist || !isCurrentItem)
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
						}
						// The current item's state follows the player: STREAMING or PLAYING while
						// playing, PAUSED while paused.
						if (isPlayingThisPlaylist && isCurrentItem)
						{
							if (activity.audioService.isPlaying())
							{
								activity.audioCacheService
										.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING
												: CacheItem.CacheState.PLAYING);
								updated = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				}
				else
				{
					// Without a player, only the file-presence checks run.
					Playlist tracks = activity.playlist;
					int playlistSize = tracks.size();
					for (int i = 0; i < playlistSize && !isCancelled(); ++i)
					{
						AudioItem item = tracks.getItem(i);
						if (item == null)
						{
							continue;
						}
						String uri = item.url;
						if (activity.audioCacheService.isDownloaded(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.keepFile)
							{
								boolean filePresent = cacheAllowed && activity.isCachedFilePresent(cacheItem.filePath);
								if (!filePresent)
								{
									activity.audioCacheService.setItemDownloaded(uri, false);
									updated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean filePresent = cacheAllowed && activity.isCachedFilePresent(cacheItem.filePath);
								if (filePresent)
								{
									activity.audioCacheService.setItemDownloaded(uri, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return new Boolean(updated);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object parameter)
		{
			// Rows are redrawn only when the sync changed something and was not cancelled.
			Boolean updated = (Boolean) parameter;
			if (isCancelled())
			{
				return;
			}
			if (updated && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter;
				adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Builds "title (artist, album, year)", listing only the parts present and appending the url
	 * when sharing it is allowed, then formats it with the listening_to string.
	 */
	private String describeItem(AudioItem item)
	{
		String serviceTitle = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// For example, title "Song" with artist "A" and year "2001" but no album gives
				// "Song (A, 2001)".
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += ", " + album;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				if (item.shouldShareUrl())
				{
					serviceTitle = title.length() > 0 ? title + " " : title;
					serviceTitle += item.url;
				}
				else
				{
					serviceTitle = title;
				}
			}
			else
			{
				// An item without a title is described by its url alone.
				String uri = item.url;
				if (uri != null && uri.length() > 0)
				{
					serviceTitle = item.url;
				}
			}
		}

		return getString(R.string.listening_to, serviceTitle);
	}

	/**
	 * Contents of the track-info dialog, filled by applyTrackInfo and saved in the bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched; saved as a parcelable so a pending fetch survives
	 * recreation.
	 */
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * A url compared by isNewHtml; volatile, so a write on one thread is visible to reads on
	 * another.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	private View trackInfoView;

	/**
	 * False for null or for the recorded url, so that url's metadata is not fetched again.
	 */
	private boolean isNewHtml(String data)
	{
		return data != null && !data.equals(lastBadHtml);
	}

	/**
	 * Also false while the cache service is unbound, so the sync task treats files as absent then.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(fileName).exists();
	}

	private void applyTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		String shoutcast;
		// Non-empty metadata, compared by identity with TrackMetadata.empty(), puts its
		// description under the title after a blank line and builds a stream-status block of
		// status, listeners, peak, maximum and bitrate lines.
		if (metadata != null && metadata != TrackMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getDescription().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getDescription()
					: item.title;
			shoutcast = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, metadata.currentListeners,
							metadata.uniqueListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always cleared, so their dialog sections stay hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the fetch state at once, then posts the dialog swap to the handler: the progress
	 * dialog is removed and the info dialog is shown from the top.
	 */
	void onTrackInfoLoaded(final AudioItem item, final TrackMetadata metadata)
	{
		infoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_ID_PROGRESS);
					applyTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_ID_GET_TRACK_INFO);
					isNewHtml(item.url);
				}
			});
		}
	}

	private void setAsSound(int position, int ringtoneType)
	{
		// Needs mounted external storage; live streams and ringtones on devices without a
		// telephony radio are refused with a toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem selected = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (selected != null)
				{
					if (selected.source.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// SetRingtoneService receives the item, its folder and the RingtoneManager
						// type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.AUDIO_ITEM", selected);
						intent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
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
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have labels; setAsSound is only ever called with these
	 * three.
	 */
	private String getTypeLabel(int ringtoneType)
	{
		int labelResId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				labelResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(labelResId);
	}

	private boolean isCellularPhone()
	{
		// Treated as cellular unless TelephonyManager reports PHONE_TYPE_NONE; a missing manager
		// also counts as cellular.
		boolean isCellular = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				isCellular = false;
			}
		}
		return isCellular;
	}

	/**
	 * Remembers the requested action and row, then asks for storage permission; the ACTION
	 * constant doubles as the permission request code so onRequestPermissionsResult can map the
	 * answer back.
	 */
	private void requestStorageThenSet(int requestCode, int position)
	{
		requestedType = requestCode;
		requestedIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio573474.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestedType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Declining clears the pending request so a later result is not
								// acted on.
								requestedType = -1;
								requestedIndex = -1;
								break;
							default:
								requestedType = -1;
								requestedIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						requestedType = -1;
						requestedIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
		else
		{
			// Permission has already been granted
			switch (requestCode)
			{
				// With permission already granted the action runs now and the pending request is
				// cleared.
				case ACTION_SET_AS_RINGTONE:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case ACTION_SET_AS_NOTIFICATION:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ACTION_SET_AS_ALARM:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			requestedType = -1;
			requestedIndex = -1;
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Uses the row stored in requestedIndex, since the permission callback carries only the
		// request code.
		switch (requestCode)
		{
			case ACTION_SET_AS_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(requestedIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case ACTION_SET_AS_NOTIFICATION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(requestedIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case ACTION_SET_AS_ALARM:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(requestedIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after every result, granted or not.
		requestedType = -1;
		requestedIndex = -1;
	}

	/**
	 * Sends the user to the system write-settings screen for this package; onActivityResult
	 * continues with the storage step.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int position)
	{
		requestedType = requestCode;
		requestedIndex = position;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.soltevo.jalil_palermo"));
						startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						requestedType = -1;
						requestedIndex = -1;
						break;
					default:
						requestedType = -1;
						requestedIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				requestedType = -1;
				requestedIndex = -1;
			}
		});
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Checks the setting itself instead of resultCode, then continues with the storage
		// permission step if a request is still pending.
		if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (requestedType != -1 && requestedIndex != -1)
				{
					requestStorageThenSet(requestedType, requestedIndex);
				}
			}
			else
			{
				requestedType = -1;
				requestedIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before Android M, no write-settings permission is needed, so this is always true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private static AndromoActivity.ParentReachabilityChecker reachabilityChecker = new AndromoActivity.ParentReachabilityChecker();

	private static boolean enabled = true;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * The sound action and row waiting on a permission answer; -1 means none is pending.
	 */
	private int requestedType = -1;
	private int requestedIndex = -1;

	/**
	 * Used both as sound action codes and as permission request codes.
	 */
	private static final int ACTION_SET_AS_RINGTONE = 1;
	private static final int ACTION_SET_AS_NOTIFICATION = 2;
	private static final int ACTION_SET_AS_ALARM = 3;

	/**
	 * Context-menu group ids; each action has its own value so onContextItemSelected can switch on
	 * the group.
	 */
	private static final int MENU_GROUP_DETAILS = 6;
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_PLAY_CASTING = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESTART = 18;
	private static final int MENU_GROUP_DOWNLOAD_DELAYED_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL = 13;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * Ids for the managed track-info and progress dialogs; 50 is the request code for the
	 * write-settings screen.
	 */
	private static final int DIALOG_ID_GET_TRACK_INFO = 2;
	private static final int DIALOG_ID_PROGRESS = 3;
	private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;

	private static final int CLEAR_COLOR_FILTER = -536870913;

	/**
	 * Actions broadcast by the audio service and registered for in onStart.
	 */
	static final String BROADCAST_STATE_CHANGED = "com.soltevo.jalil_palermo.broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.soltevo.jalil_palermo.broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.soltevo.jalil_palermo.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.soltevo.jalil_palermo.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.soltevo.jalil_palermo.broadcast.ERROR";

	/**
	 * Replaced in onStart by the stored player type.
	 */
	private PlayerType playbackType = PlayerType.STREAM;
}
