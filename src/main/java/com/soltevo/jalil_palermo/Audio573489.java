/*
 * Shows a list of audio tracks with playback controls and passes the user's actions to two bound
 * services: AudioService plays the tracks and AudioCacheService downloads and deletes them. The
 * playlist is either built straight from resource arrays or, when it is expandable, loaded,
 * expanded and saved by Audio573489_PlaylistManager, which reports back through local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds both services and registers four broadcast
 * receivers, and onStop undoes all of that, so service references and broadcast updates exist only
 * while the activity is started. Shuffle and repeat modes persist in a private preferences file
 * that the activity, its playlist and the service's playlist all follow. The context menu opens a
 * track-info flow (progress dialog 3, then info dialog 2), the ringtone permission chain, sharing,
 * and the cache actions.
 */
package com.soltevo.jalil_palermo;

import android.Manifest.permission;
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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Audio573489 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Name of the playlist file given to the playlist manager. The LOAD, SAVE and EXPAND intents
     * carry it, and so does the load intent handed to the player when a track is downloaded and
     * played.
     */
    private static final String FILENAME = "Audio573489_playlist.json";
    /**
     * Key set on both the resource-built playlist and the shell playlist sent for expansion, so
     * the two builds share one key.
     */
    private static final String PLAYLIST_ID = "Audio573489/playlist_1013524_865048_573489";
    /**
     * Ringtone type codes passed to SetRingtoneService. The menu group ids and permission request
     * codes 1, 2 and 3 are mapped onto these three values. getRingtoneTypeName accepts only these
     * and throws IllegalArgumentException for anything else.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;
    private static final String EVENT_LABEL = "Audio";
    private static boolean enabled = true;
    /**
     * Used only by isParentReachable, which asks it whether the parent screen can be reached under
     * the "material" key.
     */
    private static AndromoActivity.ParentReachabilityChecker parentResolver =
            new AndromoActivity.ParentReachabilityChecker();
    /**
     * -1 marks the color as unset. onCreate replaces it with the accent color before the color is
     * first used for the share fallback text.
     */
    int themeColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * The pair below holds one ringtone request while permission dialogs or the system settings
     * page are showing. A value of -1 in either field means nothing is pending. Every path that
     * finishes, declines or cancels the request resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart. The intents built here still put 0 in their
     * PLAYER_TYPE extra.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors start as the same default and are recomputed by applyThemeColors from the
     * toolbar theme or the toolbar swatch.
     */
    private int highlightColor = 0xdfffffff;
    private int normalColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * Set only once onServiceConnected runs. serviceBindRequested is set as soon as bindService is
     * called, so onStart and playTrack do not bind a second time while a connection is pending.
     * onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the result of bindService, so a failed bind leaves it false and the next onStart tries
     * again.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheController cacheListener;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The single running cache sync. startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Flipped on each tick of timeBlinker, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean timeBlinkState = false;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * The fields below are what info dialog 2 shows. They are saved to and restored from the
     * instance bundle, so an open dialog keeps its content after the activity is recreated.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose track info is being fetched while progress dialog 3 is up. It is cleared when the
     * result arrives, when the fetch is cancelled or fails, and in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it
     * through this reference.
     */
    TrackInfoTask currentTask;
    /**
     * URL compared by isNewHtml. When a live stream's URL equals it, the metadata fetch is skipped
     * and empty metadata is shown instead.
     */
    volatile String lastBadHtml;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. The
     * service connection or refreshAdapter uses it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It then starts track 0
     * once the service and playlist are both available.
     */
    private boolean autoPlayPending;
    /**
     * Last text written to the track title view. It is kept even when the view is missing and is
     * saved and restored, so the title survives recreation.
     */
    private String statusText;
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second to move the seek bar and the time text. It reposts
     * itself only while the service is playing and seekBar is non-null, so pausing, stopping or
     * onStop (which nulls seekBar) ends the loop. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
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
    private boolean retainingInstance;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is taken from the binder's serviceReference. Later steps still test
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // From here on the service reference is usable. updateControls re-reads the seek bar
            // and switches the controls between active and idle.
            serviceBound = true;
            updateControls();
            // A paused session of this playlist restarts the blinking time so the paused state is
            // visible right after binding.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }
            // When the service already holds a non-empty playlist that matches this one, the
            // service's instance is adopted so the list and the player share one current index.
            // When the service holds none or an empty one, this playlist is handed to it. A
            // different non-empty playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist sPlaylist = audioService.getPlaylist();
                if (sPlaylist != null && sPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(sPlaylist)) {
                        playlist = sPlaylist;
                        audioService.playerType = 0;
                        audioService.setPlayOnLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setPlayOnLoad(false);
                }
                // Autoplay runs only if the service is stopped, or paused on another playlist. For
                // example, with the service paused on this same playlist canAutoPlay is false, so
                // the user's paused position is not overridden by a restart.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit AutoPlayTrack index takes precedence over the fresh-launch autoplay
                // of track 0. Both requests are cleared whether or not they played, so each fires
                // at most once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

            // The shuffle and repeat indicators are refreshed from stored preferences, which
            // loadShuffleMode and loadRepeatMode read before any playlist or service value.
            Playlist.ShuffleMode smode = loadShuffleMode();
            updateShuffleIndicator(smode);
            Playlist.RepeatMode rmode = loadRepeatMode();
            updateRepeatIndicator(rmode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connection the cache service is pointed at its shared file, this screen's cache file is
     * merged into it, and only then does the sync run, so the sync sees the merged entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio573489_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };
    // Blinks the current time while playback is paused.
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
                timeBlinkState = !timeBlinkState;
            }
        }
    });
    /**
     * Display rotation captured in onCreate. It stays -1 if no default display is returned.
     */
    private int rotation = -1;
    /**
     * Whether the refresh action stays in the options menu. It is true for expandable playlists
     * and is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * calls showRefreshSpinner again when this is set.
     */
    private boolean progressWhenReady;
    /**
     * Set only while needRefresh holds. showRefreshSpinner and hideRefreshSpinner swap its action
     * view.
     */
    private MenuItem refreshMenuItem;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio573489_activity_title);
        // Inflates the player controls into the stub. Using NO_ID as the inflated id lets the
        // inflated root keep the id set in its own layout.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View stubbedView = controlStub.inflate();
            if (stubbedView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility often. The other buttons only need their click listener.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // The layout manager is kept in a field so savePlaybackState and refreshAdapter can read
        // and restore the scroll position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.themeColor == -1) {
            this.themeColor = AppUtils.getAccentColor(this);
        }
        // True when the info dialog was showing or a fetch was in progress. It makes the later
        // load use a max age of 0 instead of one day.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // These keys must match those written in onSaveInstanceState; a missing key gives
            // null, false or the given default.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored title is written back at once, so the control strip does not show blank
            // text before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A restored activity or a launch from the notification does not autoplay track 0; only a
        // plain new launch does.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is idle, an expandable playlist is loaded from its file, which is
        // reloaded if older than the max age (86400000 ms is 24 × 60 × 60 × 1000, one day). A
        // fixed playlist is built from the resource arrays at once. When the manager is busy, the
        // playlist arrives later through PlaylistManagerReceiver.
        if (!Audio573489_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio573489_track_types,
                    R.array.Audio573489_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
                loadPlaylistIfStale(maxAge);
            } else {
                // The builder reads files, titles, descriptions and types from parallel resource
                // arrays. Stored shuffle and repeat modes are applied so the list starts in the
                // user's last mode.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = PLAYLIST_ID;
                builder = builder.fromResources(this,
                        R.array.Audio573489_track_files,
                        R.array.Audio573489_track_titles,
                        R.array.Audio573489_track_descriptions,
                        R.array.Audio573489_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // The expandable flag is recomputed only on a fresh launch. A restored instance keeps
            // its saved value.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio573489_track_types,
                        R.array.Audio573489_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already running shows the spinner, which the EXPANDED or ERROR
            // broadcast will hide.
            if (Audio573489_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout adMobLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, adMobLayout);
        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive its colors from the toolbar theme. onToolbarSwatchReady
        // later repaints with the swatch color.
        applyThemeColors(-1);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio573489_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_LABEL;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A tap on a row plays it. A negative index, meaning no valid row, is ignored.
     */
    @Override
    public void onPlaylistItemSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        final String eventName = getAnalyticsEventName();
        final String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Sets the playlist's current index and then, only when the adapter yields an item and the
     * service is bound, hands the playlist to the service and sends its play action with the track
     * index. trackTitleView is cleared so the next title update looks the view up again. If the
     * connection is not up yet, the same intent is used to bind. Otherwise the controls are
     * refreshed at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setPlayOnLoad(false);
            Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, Audio573489.this, audioService.getClass());
            playIntent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    @Override
    public void onPlaylistContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices that report telephony; notification and alarm
        // entries depend only on their flags.
        if (ringtoneMenuEnabled && isPhoneCapable()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // A downloadable item's entries follow its cache state.
        if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
            // Without a bound cache service an empty cache entry stands in, so the menu still
            // shows download actions based on that entry's fields.
            CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.url) : CacheItem.empty();
            if (cacheItem.keepFile) {
                menu.add(15, position, 0, R.string.audio_context_menu_play_downloaded);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else if (cacheItem.state == CacheItem.CacheState.QUEUED
                    || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            // Pause, stop and start-over are offered only when the service holds this playlist,
            // because those actions act on the service's current track.
            if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_start_over);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position;
        AudioItem audioItem;
        Intent intent;
        String status;
        Intent startIntent;
        position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // The ringtone cases run a chain: without the write-settings permission (Android M and
            // later) the user is sent to the system page first, and onActivityResult with code 50
            // resumes the chain. Next comes the storage permission, whose result arrives in
            // onRequestPermissionsResult with the group id as request code, and finally
            // setAsRingtone.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                return true;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                return true;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                return true;
            // Shares a text line describing the chosen row via ACTION_SEND. An empty text falls
            // back to the listening_to string with the app title. A missing item or playlist shows
            // an error toast instead.
            case 4:
                if (shareMenuEnabled) {
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            status = buildNowPlayingText(audioItem);
                            if (status.length() == 0) {
                                status = getString(R.string.listening_to,
                                        AppUtils.getAppTitle(Audio573489.this, themeColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, status);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                    return true;
                }
                return true;
            // Stores the row's item and shows progress dialog 3. onPrepareDialog for that dialog
            // then starts the fetch that ends in info dialog 2.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                    return true;
                }
                return true;
            // Download-and-play. A PLAY intent for AudioService, with track index, player type 0,
            // playlist id, manager action prefix, optional title and a pending intent for the
            // manager to load this playlist's file, is wrapped in a PendingIntent that the cache
            // service receives. Both pending intents use request codes from IdGenerator.next().
            // Items that are not downloadable, or that are live streams, are ignored.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        int cacheRequestCode = IdGenerator.next();
                        final Playlist localPlaylist = this.playlist;
                        final int trackIndex = position;
                        final String trackTitle = audioItem.title;
                        Intent autoplayIntent = new Intent("com.soltevo.jalil_palermo.audio.action.PLAY", null,
                                Audio573489.this, AudioService.class);
                        autoplayIntent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", trackIndex);
                        autoplayIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null) {
                            autoplayIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        autoplayIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio573489_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            autoplayIntent.putExtra("com.soltevo.jalil_palermo.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio573489_PlaylistManager.createLoadIntent(Audio573489.this, FILENAME);
                        PendingIntent loadPendingIntent =
                                PendingIntent.getService(Audio573489.this, IdGenerator.next(), loadIntent, 0);
                        autoplayIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);
                        PendingIntent autoplayPendingIntent =
                                PendingIntent.getService(this, cacheRequestCode, autoplayIntent, 0);
                        // Without a PendingIntent the download would have nothing to start
                        // playback, so the user is told and nothing is downloaded.
                        if (autoplayPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // When the cache service is not bound, it is started with a DOWNLOAD
                        // intent carrying the same data as extras. Otherwise the bound instance is
                        // called directly.
                        if (audioCacheService == null) {
                            startIntent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", audioItem.url);
                            startIntent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY", true);
                            startIntent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY_INTENT",
                                    autoplayPendingIntent);
                            startService(startIntent);
                        } else {
                            audioCacheService.startDownload(audioItem.url, false, true, autoplayPendingIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    return true;
                }
                return true;
            // Plain download with autoplay off: started through an intent when the cache service
            // is unbound, otherwise queued on the bound service.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (audioCacheService == null) {
                            startIntent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", audioItem.url);
                            startIntent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY", false);
                            startService(startIntent);
                            return true;
                        }
                        audioCacheService.enqueueDownload(audioItem.url);
                        return true;
                    }
                    return true;
                }
                return true;
            // Cancelling needs the bound cache service; with it unbound the entry does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                    return true;
                }
                return true;
            // Both plain play and play-downloaded go through playTrack. Any choice between the
            // cached file and the stream is not made here.
            case 14:
            case 15:
                playTrack(position);
                status = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track. A long-press on any other row is ignored.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (!currentPlaylist || !playlist.isCurrentIndex(position)) {
                        return true;
                    }
                    audioService.playerType = 0;
                    audioService.setPlayOnLoad(false);
                    startIntent = new Intent(audioService.getPauseAction(), null,
                            Audio573489.this, audioService.getClass());
                    startService(startIntent);
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (!currentPlaylist || !playlist.isCurrentIndex(position)) {
                        return true;
                    }
                    audioService.playerType = 0;
                    audioService.setPlayOnLoad(false);
                    startIntent = new Intent(audioService.getStopAction(), null,
                            Audio573489.this, audioService.getClass());
                    startService(startIntent);
                    return true;
                }
                return true;
            // Start-over seeks to 0 when the row is the track in play, and in every case resets
            // the saved progress for the row's URL if the cache service is bound. The rows are
            // redrawn only when something was reset, so progress shown in them updates.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playingInList = currentPlaylist && playlist.isCurrentIndex(position);
                    if (playingInList) {
                        audioService.playerType = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUrl(position), 0);
                        }
                        progressReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUrl(position), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                }
                return true;
            // Deletes the cached file: through a DELETE intent when the cache service is unbound,
            // or by a direct call otherwise.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            startIntent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", audioItem.url);
                            startService(startIntent);
                            return true;
                        }
                        audioCacheService.deleteCachedFile(audioItem.url);
                        return true;
                    }
                    return true;
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        String eventName = null;
        String activityTitle = null;
        boolean success = false;
        switch (itemId) {
            case R.id.refresh:
                // The list position is saved before the expansion replaces the playlist, so
                // refreshAdapter can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                eventName = getAnalyticsEventName();
                activityTitle = getActivityTitleForAnalytics();
                success = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            case R.id.share:
                // Share text comes from the service's current track when there is one (its title,
                // unless it is the no_track placeholder, plus its URL when the item allows sharing
                // it). Otherwise it comes from the playlist's current item, and otherwise it is
                // empty, which falls back to the app title. For example, title "Song" with a
                // shareable URL gives listening_to("Song") followed by a space and the URL.
                String status = null;
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, title);
                    } else {
                        status = "";
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUrl()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    status = buildNowPlayingText(currentItem);
                } else {
                    status = "";
                }
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, AppUtils.getAppTitle(Audio573489.this, themeColor));
                }
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, status);
                startActivity(sendIntent);
                success = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Audio573489.this, audioService.getClass());
                    startService(stopIntent);
                }
                success = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one success stays false and the item
                // passes to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;
            default:
                break;
        }
        if (!success) {
            success = super.onOptionsItemSelected(item);
        }
        return success;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                String title = trackTitle;
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track_has_no_title string rather than a
                    // blank heading.
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset saved in onSaveInstanceState is applied through post,
                        // so it runs after the new text has been laid out and the scroll range is
                        // known.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
        } else {
            if (id == 3) {
                // Picks the fetch by item kind. A live stream gets a metadata task unless its URL
                // matches lastBadHtml, in which case empty metadata is shown at once. An asset is
                // read from a file descriptor, and anything else is fetched remotely by URL. The
                // listener and callback objects receive this activity and report back through
                // showTrackInfo.
                final AudioItem pendingItem = this.pendingItem;
                if (pendingItem != null) {
                    if (pendingItem.source.isLiveStream()) {
                        if (isNewHtml(pendingItem.url)) {
                            this.pendingItem = pendingItem;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio573489MetadataListener(this, pendingItem));
                            currentTask = metadataTask;
                            metadataTask.execute(new String[]{pendingItem.url});
                        } else {
                            TrackMetadata metadata = TrackMetadata.empty();
                            showTrackInfo(pendingItem, metadata);
                        }
                    } else {
                        this.pendingItem = pendingItem;
                        final TrackInfoCallback trackInfoCallback = new Audio573489TrackInfoCallback(this, pendingItem);
                        if (pendingItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                            currentTask = assetTask;
                            try {
                                AssetManager assetManager = getAssets();
                                String filename = pendingItem.url;
                                // Assets may sit in the playlist's folder. For example, folder
                                // "tracks" and file "a.mp3" open "tracks/a.mp3", while an empty or
                                // null folder uses the file name unchanged.
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor descriptor = assetManager.openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                this.pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio573489DialogRunnable(this, pendingItem));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoCallback);
                            currentTask = remoteTask;
                            remoteTask.execute(new String[]{pendingItem.url});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed and a toast says so. The
                    // removal is posted so it runs after preparation finishes.
                    if (handler != null) {
                        handler.post(new Audio573489ToastRunnable(this));
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog(3) builds a fresh one. When no task is running, cancelling does
                // none of this.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * True for any non-null URL that differs from lastBadHtml; a null URL gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Called from fetch callbacks with the item and its metadata. The fetch state is cleared at
     * once, and the rest is posted to the handler so the dialog swap runs on the main thread. With
     * real metadata the title gets the stream description after a blank line and the shoutcast
     * section lists status, listeners, peak, max and bitrate. Otherwise only the title and item
     * description are filled.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String line = System.getProperty("line.separator");
                    // Metadata is compared by identity with TrackMetadata.empty(), so only that
                    // shared empty instance counts as "no metadata".
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        String metaTitle = trackMetadata.getDescription();
                        // For example, item title "Radio" with description "Live" gives "Radio",
                        // two line separators, then "Live". An empty description leaves just
                        // "Radio".
                        trackTitle = metaTitle.length() > 0 ? audioItem.title + line + line + metaTitle : audioItem.title;
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(trackMetadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(line);
                        sb.append(getString(R.string.metadata_current_listeners,
                                trackMetadata.currentListeners, trackMetadata.uniqueListeners));
                        sb.append(line);
                        sb.append(getString(R.string.metadata_peak_listeners,
                                trackMetadata.peakListeners));
                        sb.append(line);
                        sb.append(getString(R.string.metadata_max_listeners,
                                trackMetadata.maxListeners));
                        sb.append(line);
                        sb.append(getString(R.string.metadata_bitrate, trackMetadata.bitrate));
                        trackShoutcast = sb.toString();
                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";
                    } else {
                        trackTitle = audioItem.title;
                        trackShoutcast = "";
                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";
                    }
                    trackDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog(2) because onPrepareDialog fills
                    // the views only while it is true.
                    showDialog(2);
                    isNewHtml(audioItem.url);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Shuffle on only tints the current icon with the highlight color. Any other mode also resets
     * the icon to the shuffle drawable and uses the normal color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist and shuffles each when
     * turning it on. It then updates the indicator, stores the mode under PLAYLIST_MODE, and
     * toasts the status when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist sPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (sPlaylist != null) {
            sPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist keeps this playlist's shuffled order when it already has it,
                // so both agree. It shuffles on its own only when there is no local playlist or the
                // orders differ.
                if (playlist == null || sPlaylist.hasSameOrder(playlist) == false) {
                    sPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Private file holding PLAYLIST_MODE and REPEAT_MODE. The scroll and playback values use
     * getPreferences instead, which is a different file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.soltevo.jalil_palermo.AudioActivity", MODE_PRIVATE);
    }

    /**
     * ONE_TRACK shows the repeat-one icon; the other modes show the plain repeat icon. Only
     * ONE_TRACK and ALL_TRACKS use the highlight color. In the ALL_TRACKS case the second
     * setColorFilter replaces the first, so the highlight tint is what shows.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, then updates the indicator, persists
     * it under REPEAT_MODE, and toasts any non-empty status.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * One Toast instance is reused, so a new message replaces the text of that toast instead of
     * stacking another. Null or empty messages are dropped.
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

    /**
     * The same click listener receives both OK and Cancel, so callers must switch on the button
     * id. The cancel listener covers back presses and outside touches.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        dialogBuilder.create().show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent serviceIntent =
                        new Intent("com.soltevo.jalil_palermo.audio.action.START", null,
                                Audio573489.this, AudioService.class);
                serviceIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltevo.jalil_palermo.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.soltevo.jalil_palermo.AudioCache.broadcast.DELETED");
            filter.addAction("com.soltevo.jalil_palermo.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.soltevo.jalil_palermo.broadcast.STATE_CHANGED");
            filter.addAction("com.soltevo.jalil_palermo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.soltevo.jalil_palermo.broadcast.POSITION_CHANGED");
            filter.addAction("com.soltevo.jalil_palermo.broadcast.TRACK_CHANGED");
            filter.addAction("com.soltevo.jalil_palermo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.soltevo.jalil_palermo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.soltevo.jalil_palermo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.soltevo.jalil_palermo.Audio573489.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.soltevo.jalil_palermo.Audio573489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.soltevo.jalil_palermo.Audio573489.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.soltevo.jalil_palermo.Audio573489.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.soltevo.jalil_palermo.Audio573489.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status =
                    Audio573489_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio573489_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int v_id = view.getId();
        if (v_id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent serviceIntent =
                        new Intent(audioService.getPlayAction(), null, Audio573489.this, audioService.getClass());
                serviceIntent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                final String eventName = getAnalyticsEventName();
                final String activityTitle = getActivityTitleForAnalytics();
            }
        } else if (v_id == R.id.pause) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getPauseAction(), null,
                        Audio573489.this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (v_id == R.id.stop) {
            if (audioService != null) {
                Intent audioIntent = new Intent(audioService.getStopAction(), null,
                        Audio573489.this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (v_id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent audioIntent = new Intent(audioService.getPreviousAction(), null,
                        Audio573489.this, audioService.getClass());
                startService(audioIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (v_id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent audioIntent = new Intent(audioService.getNextAction(), null,
                        Audio573489.this, audioService.getClass());
                startService(audioIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (v_id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = loadShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (v_id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = loadRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * holds this playlist, so a session of another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean play = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The stored name wins, with OFF as the default. The fallback through playlist, service and
     * OFF applies only when no preferences object is returned. An unknown stored name makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same lookup as loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and later
     * checks see the latest title.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * The seek bar is looked up again on each call because onStop nulls it. When the service holds
     * this playlist, the bar is enabled, sized to the duration, placed at the position (-1 shows
     * 0:00), and polled while playing. The title is taken from the service only if none is shown
     * yet or it is the placeholder. Otherwise everything resets to idle and the rows are redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getCurrentTitle();
                        setTrackTitle(title);
                    }
                    int position = audioService.getPosition();
                    String posText = null;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        posText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        posText = "0:00";
                    }
                    setCurrentTimeText(posText);
                    max = audioService.getDuration();
                    posText = null;
                    if (max != -1) {
                        posText = TimeFormat.format(max);
                    } else {
                        posText = "0:00";
                    }
                    setTotalTimeText(posText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks only when this playlist is in the service, but the time text
                // follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar sourceSeekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormat.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sourceSeekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sourceSeekBar) {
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
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load FILENAME if it is not older than maxAgeMillis. The outcome arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.soltevo.jalil_palermo.Audio573489.PlaylistManager.action.LOAD", null,
                Audio573489.this, Audio573489_PlaylistManager.class);
        loadIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", FILENAME);
        loadIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.soltevo.jalil_palermo.Audio573489.PlaylistManager.action.SAVE", null,
                Audio573489.this, Audio573489_PlaylistManager.class);
        saveIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", FILENAME);
        // The intent carries only the file name, so the playlist object is handed over through the
        // manager's static slot before the service starts.
        Audio573489_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Builds a playlist shell with key, modes and id but no tracks, and passes it through the
     * manager's static slot. The EXPAND intent carries the resource ids of the track arrays and
     * asks for a save afterwards. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.soltevo.jalil_palermo.Audio573489.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio573489_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = PLAYLIST_ID;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.id = getClass().getName();
        Playlist localPlaylist = builder.build();
        Audio573489_PlaylistManager.setCurrentPlaylist(localPlaylist);
        expandIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio573489_track_files);
        expandIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio573489_track_titles);
        expandIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio573489_track_descriptions);
        expandIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio573489_track_types);
        expandIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", FILENAME);
        expandIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter once and later only swaps in the new playlist, then scrolls to the row
     * saved by savePlaybackState (0 if none). When the service is bound, it runs the same one-time
     * autoplay rule as the connection callback. Without any autoplay request it returns early,
     * leaving the flags as they are.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio573489));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            boolean stopped = false;
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                stopped = audioService.isStopped();
                if (stopped ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                stopped = audioService.isStopped();
                if (stopped ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is, plus the playlist's playback state
     * name and current index. These go to the activity's own preferences file, which
     * refreshAdapter reads.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    final int currentTrack = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", currentTrack);
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service holds a playlist matching this one, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * After stopping the blinker the view is forced visible, so a stop during the invisible phase
     * does not leave the time hidden.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null) {
            if (currentTimeView != null) {
                timeBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Checks that a cached file still exists on storage.
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    // Moves the current track of the service's playlist over to the newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Before the service is given a freshly loaded playlist, carries the current track over.
        // The service's own index is trusted only if it still points at the item being played.
        // Otherwise the played item is looked up in the new list first as an item and then by URL.
        // For example, with the service's index at 3 no longer matching its current item, which
        // sits at 5 in the new list, the new list's index becomes 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // A service playlist that is not the current instance must match the new one, or
                // the service keeps its own playlist.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int track = servicePlaylist.getCurrentIndex();
                    if (track == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(track), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            track = newPlaylist.indexOf(item);
                            if (track == -1) {
                                track = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }
                // The player state is copied whenever the service has a playlist, even when the same instance
                // skipped the index transfer.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached whenever the service is bound and the new playlist is non-null, unless the
            // service held a different playlist above.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Gives "audio_event" by lower-casing EVENT_LABEL and adding a suffix.
     */
    private static String getAnalyticsEventName() {
        return EVENT_LABEL.toLowerCase() + "_event";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int backColor, int foreColor) {
        if (backColor != -1) {
            this.toolbarColor = backColor;
            final LinearLayout tc = (LinearLayout) findViewById(R.id.music_controls);
            if (tc != null) {
                tc.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(foreColor);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        handleStoragePermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adMobLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, adMobLayout);
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist, and that the
     * index is valid, each failure giving its own toast. Live streams cannot be set, and a
     * ringtone (but not a notification or alarm) needs a phone-capable device. It then starts
     * SetRingtoneService with the item, the playlist folder and the type. The service's results
     * come back as RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }
                if (selectedItem != null) {
                    if (selectedItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() &&
                            ringtoneType == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent ringtoneIntent =
                            new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    ringtoneIntent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * Treats a device as phone-capable when no TelephonyManager is returned or its phone type is
     * anything but PHONE_TYPE_NONE.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telMgr =
                (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return telMgr == null ||
                telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With -1, the highlight color is derived from the toolbar theme's tint; if the theme
     * attribute resolves to 0, the previous highlight stays. The normal color is the theme's
     * accent tint against the highlight, or the highlight itself without a theme. Play, pause,
     * prev, next and both time labels take the highlight color, and shuffle and repeat take the
     * normal color until their indicators are updated.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int res = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            if (res != 0) {
                color = ThemeUtils.getThemeTint(ThemeUtils.getThemeContext(this, res));
                highlightColor = color;
            }
        } else {
            highlightColor = color;
        }
        normalColor = highlightColor;
        final int res = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if (res != 0) {
            normalColor = ThemeUtils.getAccentTint(ThemeUtils.getThemeContext(this, res), highlightColor);
        }
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView =
                (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(highlightColor);
        }
        TextView timeCurrentTextView =
                (TextView) findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(highlightColor);
        }
        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(highlightColor);
        }
    }

    /**
     * Checks the submenu item matching the stored shuffle and repeat modes each time the menu
     * opens, so the radio state follows changes made by the on-screen buttons. An unmatched repeat
     * mode keeps the OFF item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                repeatItem = subMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // requestType 1, 2 and 3 stand for ringtone, notification and alarm; it is also the permission request code.
    private void handleStoragePermission(int requestType, int trackIndex) {
        pendingRingtoneType = requestType;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonId) {
                                switch (buttonId) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio573489.this,
                                                new String[]{permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
            return;
        }
        switch (requestType) {
            case 1:
                setAsRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RINGTONE_TYPE_ALARM);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Before Android M there is no separate write-settings permission, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the request and explains why write-settings access is needed. Confirming opens this
     * app's page in the system settings with result code 50, which onActivityResult picks up.
     * Declining or cancelling drops the request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRingtoneType = requestType;
        pendingTrackIndex = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.soltevo.jalil_palermo"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });

    }

    /**
     * Attaches the progress layout to the refresh item when the menu exists. Otherwise
     * progressWhenReady is set so onCreateOptionsMenu shows it later; for example, onCreate calls
     * this before any menu exists.
     */
    private void showRefreshSpinner() {
        boolean startLater = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startLater = false;
        }
        progressWhenReady = startLater;
    }

    /**
     * Clearing progressWhenReady also stops a spinner requested before the menu existed from
     * appearing later.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Builds the share line: the title followed by the non-empty album, year and artist (held in
     * the shoutcast variable) in parentheses, comma-separated, then the URL when the item allows
     * it. For example, title "Song" with album "Best" and artist "Band" gives "Song (Best, Band)".
     * An untitled item uses its URL, and a null item gives an empty string. The result is always
     * passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String status = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String year = audioItem.year;
                String shoutcast = audioItem.artist;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                if (hasAlbum || hasYear || hasShoutcast) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                        if (hasShoutcast) {
                            title += ", " + shoutcast;
                        }
                    } else {
                        if (hasYear) {
                            title += year;
                            if (hasShoutcast) {
                                title += ", " + shoutcast;
                            }
                        } else {
                            if (hasShoutcast) {
                                title += shoutcast;
                            }
                        }
                    }
                    title += ")";
                }
                if (audioItem.shouldShareUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.url;
                }
                status = title;
            } else {
                String publicName;
                if ((publicName = audioItem.url) != null && publicName.length() > 0) {
                    status = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, status);
    }

    /**
     * Receives player broadcasts and ignores them all unless the service holds this playlist.
     * State changes update the buttons, seek bar, blink and title and then redraw the rows.
     * Position changes move the seek bar, text changes set the title, and errors show their
     * message as the title. TRACK_CHANGED falls through with no action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.soltevo.jalil_palermo.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.soltevo.jalil_palermo.extra.STATE");
                intent.getIntExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
                // The state extra is converted by enum name, so it has to be one of
                // AudioService.PlaybackState's constant names.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // While a track prepares, the pause button shows and the time resets to 0:00,
                    // so the controls do not wait for playback to start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.soltevo.jalil_palermo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.soltevo.jalil_palermo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.soltevo.jalil_palermo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status =
                        intent.getStringExtra("com.soltevo.jalil_palermo.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. While the service is stopped and
                // the title already shows some real text, the new text is replaced by an empty
                // string, which keeps the stopped display blank.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            status = "";
                        }
                    }
                }
                setTrackTitle(status);
            } else if (!"com.soltevo.jalil_palermo.broadcast.TRACK_CHANGED".equals(action)
                    && "com.soltevo.jalil_palermo.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.soltevo.jalil_palermo.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with storage and playback.
    final class CacheSyncTask extends AsyncTask {
        Audio573489 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            final AudioCacheService cache = owner.audioCacheService;
            boolean changed = false;
            if (ownerPlaylist != null && cache != null) {
                // cacheSdCard comes from NetworkState.isCacheKeepEnabled and wifiConnected from
                // isAutoDownloadEnabled. Both are read once per run.
                boolean cacheSdCard = NetworkState.isCacheKeepEnabled();
                boolean wifiConnected = NetworkState.isAutoDownloadEnabled();
                AudioItem currentItem;
                int count;
                int index;
                AudioItem item;
                // With a bound player, the current item is the service's item only when the
                // service holds this playlist. Otherwise an empty item is used, so no row counts
                // as current.
                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    if (isCurrentPlaylist) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    count = owner.playlist.size();
                    for (index = 0; index < count && !isCancelled(); index++) {
                        item = owner.playlist.getItem(index);
                        if (item != null) {
                            String fromUri = item.url;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (cache.isDownloaded(fromUri)) {
                                CacheItem cacheItem =
                                        cache.getItem(fromUri);
                                // A kept file stays marked downloaded only if keeping is enabled
                                // and the file still exists. A DOWNLOADED entry that is not marked
                                // kept becomes kept when its file exists and keeping is on, and is
                                // reset to NONE otherwise.
                                if (cacheItem.keepFile) {
                                    if (!(cacheSdCard && owner.isCachedFilePresent(cacheItem.filePath))) {
                                        cache.setItemDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheSdCard && owner.isCachedFilePresent(cacheItem.filePath)) {
                                        cache.setItemDownloaded(fromUri, true);
                                    } else {
                                        cache.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are re-queued only when auto-download is
                                // enabled. Entries marked playing or streaming that are not this
                                // playlist's current track are set to STOPPED, so only one row
                                // shows as active.
                                if (wifiConnected &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        cache.enqueueDownload(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrent)) {
                                    cache.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. When the player is neither
                            // playing nor paused, the item is skipped without counting a change.
                            if (isCurrentPlaylist && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        cache.setItemStatus(
                                                fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setItemStatus(
                                                fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    cache.setItemStatus(
                                            fromUri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run, with the same rules as
                    // above.
                    count = owner.playlist.size();
                    for (index = 0; index < count && !isCancelled(); index++) {
                        item = owner.playlist.getItem(index);
                        if (item != null) {
                            String fromUri = item.url;
                            if (cache.isDownloaded(fromUri)) {
                                CacheItem cacheItem =
                                        cache.getItem(fromUri);
                                if (cacheItem.keepFile) {
                                    if (cacheSdCard && owner.isCachedFilePresent(cacheItem.filePath)) {
                                        continue;
                                    }
                                    cache.setItemDownloaded(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheSdCard && owner.isCachedFilePresent(cacheItem.filePath)) {
                                        cache.setItemDownloaded(fromUri, true);
                                    } else {
                                        cache.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            // Returns whether any entry changed. onPostExecute redraws the rows only in that case,
            // and only if the task was not cancelled.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object value) {
            Boolean result = (Boolean) value;
            if (!isCancelled() && result.booleanValue()) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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
     * Applies playlist-manager results. For LOADED and EXPANDED, whether the service was on the
     * old playlist (or had none) is decided before the field is replaced. The manager's playlist
     * then takes the stored modes, is synced to the service, shown in the list and handed to the
     * service when that test held. NOT_LOADED starts an expansion. ERROR hides the spinner only
     * for expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soltevo.jalil_palermo.Audio573489.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean currentIsService = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        if (audioService.getPlaylist().isSamePlaylist(playlist)) {
                            currentIsService = true;
                        }
                    } else {
                        currentIsService = true;
                    }
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist sourcePlaylist =
                        Audio573489_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    // The stored repeat and shuffle modes override whatever the loaded file held,
                    // so the user's latest choice wins.
                    playlist = sourcePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // A loaded playlist is saved straight back through the manager, using the same
                    // static slot just read from.
                    savePlaylist();
                    if (currentIsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.soltevo.jalil_palermo.Audio573489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.soltevo.jalil_palermo.Audio573489.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentIsService = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() != null) {
                        if (audioService.getPlaylist().isSamePlaylist(playlist)) {
                            currentIsService = true;
                        }
                    } else {
                        currentIsService = true;
                    }
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist sourcePlaylist =
                        Audio573489_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    // No save is requested here because the EXPAND intent already set
                    // SAVE_AFTER_EXPANDING.
                    playlist = sourcePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (currentIsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.soltevo.jalil_palermo.Audio573489.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.soltevo.jalil_palermo.Audio573489.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                        "com.soltevo.jalil_palermo.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra is converted by enum name, so it has to be one of
                    // PlaylistStatus's constant names.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles every cache broadcast (downloaded, deleted, error) the same way: any error message
     * is toasted, then a cache sync refreshes the rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String errorMessage = intent.getStringExtra("com.soltevo.jalil_palermo.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
                Toast.makeText(Audio573489.this, errorMessage, Toast.LENGTH_LONG).show();
            }
            startCacheSync();
        }
    }

    // Brings the rows' cache state in line with the cache service.
    private void startCacheSync() {
        // Only the latest sync runs, because a new request cancels the previous task.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The owner must be set before execute, because doInBackground reads all of its state
        // through this reference.
        cacheTask.owner = this;
        cacheTask.execute();
    }
}
