/*
 * Runs a playlist screen that lists tracks in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies of those tracks. onStart
 * binds both services and registers local broadcast receivers, and onStop saves the playlist,
 * unbinds the services and unregisters the receivers, so service references and receivers are live
 * only between those calls. The playlist is either built from resource arrays in onCreate or
 * loaded and expanded by Audio573477_PlaylistManager, whose broadcasts hand the new list to the
 * activity and, through syncServicePlaylist, to the player. Player broadcasts drive the title,
 * seek bar, time labels and play/pause buttons, and CacheSyncTask reconciles each row's cache
 * state in the background. Context menu groups on each row set ringtones, share, download, show a
 * track info dialog and control playback of that row.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio573477 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Receives the cache service's DOWNLOADED, DELETED and ERROR broadcasts registered in onStart.
     * Any non-empty error text is shown as a long toast, and every broadcast of these three
     * restarts the cache sync so the rows reflect the new cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String errorMessage = intent.getStringExtra("com.soltevo.jalil_palermo.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
                Toast.makeText(Audio573477.this, errorMessage, Toast.LENGTH_LONG).show();
            }
            startCacheSync();
        }
    }

    // Brings the rows' cache state in line with the cache service.
    private void startCacheSync() {
        // A running sync is cancelled before a new one starts, so the list is redrawn from the
        // newest pass only; a cancelled task skips the redraw in onPostExecute.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        // The task reads the activity's fields directly, so this reference must be set before
        // execute is called.
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * Handles the player's broadcasts. Every action is ignored unless the service is on this
     * activity's playlist, so events for a list played from elsewhere never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.soltevo.jalil_palermo.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant, because Enum.valueOf throws
                // when the name is missing or unknown.
                String state = intent.getStringExtra("com.soltevo.jalil_palermo.extra.STATE");
                intent.getIntExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is loading: its title and the pause button are shown, blinking
                    // stops, and the position is zeroed before the first POSITION_CHANGED arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        hideBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The title is blanked only when it is not already the no-track text, which
                    // keeps that placeholder visible after a stop.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        hideBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi reads duration and position from the service and starts
                    // the one-second progress polling again.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        hideBlink();
                        break;
                    // While paused the current time label blinks; the other states call hideBlink,
                    // which stops the blink and leaves the label visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Rows show each track's playback state, so the whole list is redrawn after any
                // state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position goes straight into the seek bar, whose maximum refreshPlaybackUi sets
            // from getDuration, so both share the service's unit.
            if ("com.soltevo.jalil_palermo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.soltevo.jalil_palermo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                return;
            }
            // An empty or missing text shows the no-track placeholder. A non-empty text becomes an
            // empty title while the service is stopped, unless the title already shows the
            // placeholder.
            if ("com.soltevo.jalil_palermo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.soltevo.jalil_palermo.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // The body runs only for the ERROR action and puts its message in the title when one
            // is sent.
            if (!"com.soltevo.jalil_palermo.broadcast.TRACK_CHANGED".equals(action)
                    && "com.soltevo.jalil_palermo.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.soltevo.jalil_palermo.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's per-track states in line with the files on
     * disk and with the player's current track. doInBackground returns whether any state was
     * changed, and onPostExecute redraws the list only for an uncancelled task that changed
     * something.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio573477 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The cache service is read once, since onStop may clear the field while this runs.
            AudioCacheService cache = activity.audioCacheService;
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Nothing is done without both a playlist and a bound cache service; changed stays
            // false and the list is not redrawn.
            if (currentPlaylist != null && cache != null) {
                // Connectivity and the auto-download setting are read once and used for every row
                // of this pass.
                boolean connected = NetworkState.isConnected();
                boolean autoDownload = NetworkState.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, isCurrentPlaylist is false, so the
                    // step that marks a playing row is skipped and any PLAYING or STREAMING row
                    // here is set to STOPPED.
                    AudioItem playingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each row, so cancel from startCacheSync or
                    // onStop ends the pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.url;
                            boolean isPlayingItem = trackItem.isSameTrack(playingItem);
                            if (cache.isDownloaded(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                // A kept file stays marked downloaded only while the device is
                                // connected and the file exists at its stored path; otherwise its
                                // downloaded mark is cleared.
                                if (cacheItem.keepFile) {
                                    if (!(connected && activity.cachedFileExists(cacheItem.filePath))) {
                                        cache.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (connected && activity.cachedFileExists(cacheItem.filePath)) {
                                        cache.setItemDownloaded(uri, true);
                                    } else {
                                        cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Example: with auto-download on, a QUEUED track that is
                                // downloadable and not a live stream is queued with the cache
                                // service again. With auto-download off or another state, a row
                                // left in PLAYING or STREAMING that is not the service's current
                                // track on this playlist is set to STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
                                        cache.enqueueDownload(trackItem.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isPlayingItem)) {
                                    cache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing row gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; in any other state continue leaves
                            // the row untouched.
                            if (isCurrentPlaylist && isPlayingItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cache.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file reconciliation runs; no row is marked
                    // as playing, paused or stopped.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.url;
                            if (cache.isDownloaded(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.keepFile) {
                                    // A kept file that is present while connected needs no change,
                                    // so the row is skipped without setting changed.
                                    if (connected && activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    cache.setItemDownloaded(uri, false);
                                } else {
                                    // Entries in any state other than DOWNLOADED are left as they
                                    // are.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (connected && activity.cachedFileExists(cacheItem.filePath)) {
                                        cache.setItemDownloaded(uri, true);
                                    } else {
                                        cache.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The flag is boxed because the raw AsyncTask passes its result to onPostExecute as an
            // Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The redraw needs an uncancelled task, a true result and an existing list view.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

  /**
   * -1 until onCreate fills it with the accent color; it is passed to AppUtils.getAppTitle when
   * building share texts.
   */
  int themeColor = -1;
  /**
   * pendingType and pendingTrack hold the context-menu group (1 to 3) and track index waiting on a
   * permission answer; -1 means nothing is pending, and the permission flow resets both to -1 once
   * it finishes or is dropped.
   */
  private int pendingType = -1;
  private int pendingTrack = -1;
  private static boolean retainFlag = true;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Shared by every instance of this activity; isParentReachable passes it this activity and
   * "material".
   */
  private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
  private Toast toast = null;
  /**
   * Both colors are recomputed by applyToolbarColors at the end of onCreate and in
   * onToolbarSwatchReady; activeColor paints the main controls and enabled modes, inactiveColor
   * paints modes that are off.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * Last text passed to setTrackTitle. Several branches compare it with the no-track string before
   * overwriting the title, and it is saved as StatusText across recreation.
   */
  private String statusText;
  /**
   * serviceBound is set once the player connects, while serviceBinding is set as soon as
   * bindService is called, so onStart and playTrack do not bind twice while a connection is
   * pending.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Set in onServiceConnected and cleared only in onDestroy; most methods check it for null before
   * calling the player.
   */
  private AudioService audioService;
  /**
   * Each receiver field is non-null only while that receiver is registered, between onStart and
   * onStop.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private boolean showRingtoneItem = true;
  private boolean showNotificationItem = true;
  private boolean showAlarmItem = true;
  private boolean showShareItem = true;
  private boolean showShareMenu = true;
  /**
   * Holds the result of bindService for the cache service and is also set on connection, so onStop
   * unbinds only after an accepted bind.
   */
  private boolean cacheBound;
  /**
   * Flipped by the blink runnable on each tick; it decides whether that tick shows or hides the
   * time label.
   */
  private boolean blinkVisible = false;
  /**
   * Set when the cache service connects and cleared in onStop. The sync task, the context menu and
   * the download actions use it when present; the download and delete actions fall back to intents
   * when it is null.
   */
  private AudioCacheService audioCacheService;
  private CacheSyncTask cacheSyncTask;
  /**
   * Track info dialog state: showingTrackInfo and the trackInfo strings are filled by
   * fillTrackInfo, drawn by onPrepareDialog, and saved and restored across recreation so an open
   * dialog returns with the same text and scroll offset.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched while the progress dialog is up; saved as GettingTrackInfo
   * and cleared when the info is shown or the fetch is cancelled.
   */
  AudioItem pendingItem;
  TrackInfoTask trackInfoTask;
  /**
   * isNewHtml compares a live stream's URL with this value; only a different non-null URL starts a
   * metadata fetch.
   */
  volatile String lastBad7Html;
  /**
   * The list shown in the RecyclerView. It is replaced wholesale by the service's instance in
   * onServiceConnected and by the manager's list in PlaylistManagerReceiver.
   */
  private Playlist playlist;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * True when the resource track list is expanded through the playlist manager; it decides file
   * loading in onCreate and onRestart, saving in onStop and whether the refresh item exists.
   */
  private boolean playlistExpandable;
  /**
   * autoPlayPending asks for track 0 once both playlist and player are ready, and autoPlayTrack
   * holds an index from the AutoPlayTrack extra, -1 for none. onServiceConnected or refreshList,
   * whichever first finds both ready, consumes them.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  private MenuItem refreshMenuItem;
  /**
   * True when a refresh spinner is wanted but the menu item did not exist yet; onCreateOptionsMenu
   * then starts it.
   */
  private boolean progressRunning;
  /**
   * Keeps the refresh item in the options menu; set only for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted to it run on
   * that thread.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  private int autoPlayTrack = -1;
  // Makes the current time label blink while playback is paused.
  private BlinkController blinkController = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    int visibility;
                    TextView textView;
                    // Each tick shows the label when blinkVisible is true and hides it otherwise,
                    // then flips the flag, so ticks alternate between visible and hidden.
                    if (blinkVisible) {
                        textView = currentTimeView;
                        visibility = View.VISIBLE;
                    } else {
                        textView = currentTimeView;
                        visibility = View.INVISIBLE;
                    }
                    textView.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }
        });
  /**
   * Polls the player once a second while it plays. It reposts itself only while isPlaying is true,
   * so the chain ends by itself once playback pauses or stops.
   */
  private Runnable progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        // -1 from getPosition means no position yet; the label then shows 0:00.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormat.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000L);
                        }
                    }
                }
            }
        };
  private LocalBroadcastManager broadcastManager;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private int toolbarColor;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * The player reference is set here; onServiceDisconnected clears only the bound flag, and onStop
   * unbinds.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service instance, so the activity calls the
            // service's methods directly.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // The controls are refreshed first, then blinking resumes when the player was already
            // paused on this playlist.
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            // A non-empty service playlist that isSamePlaylist as ours replaces ours, so both sides work
            // on one instance and share its current index. If the service has no playlist or an
            // empty one, ours is handed over. A different non-empty list in the service is left
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setPlayOnLoad(false);
                        // The adapter is pointed at the service's instance too, so rows read the
                        // shared current index.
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
                // Auto-play waits for the service because playTrack needs it. The flags are
                // cleared afterwards so a later rebind does not start playback again. If the
                // playlist is still loading, refreshList performs the same step once it arrives.
                // Either plays only if the service is stopped, or paused on a different playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The shuffle and repeat indicators are redrawn from the stored modes whether or not a
            // playlist exists yet.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

  /**
   * On connecting, the cache service is given audio_cache.dat as its current file and
   * Audio573477_cache.dat to merge, and only after both calls does the first sync start.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio573477_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag and the controller are cleared here; audioCacheService is
            // cleared in onStop.
            cacheBound = false;
            audioCacheController = null;
        }
    };
  private AudioCacheController audioCacheController;

    /**
     * A missing TelephonyManager counts as having a phone radio; only PHONE_TYPE_NONE gives false.
     * The result hides the ringtone menu entry and makes setRingtone refuse the ringtone type.
     */
    private boolean hasCellular() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * A textColor of -1 means the text color is taken from the toolbar theme. Any other value is used as
     * the active color directly. If the theme attribute is absent, activeColor keeps its previous
     * value.
     */
    private void applyToolbarColors(int textColor) {
        int toolbarThemeRes;
        if (textColor == -1) {
            toolbarThemeRes = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                this.activeColor = ThemeUtils.getThemeTint(ThemeUtils.getThemeContext(this, toolbarThemeRes));
            }
        } else {
            this.activeColor = textColor;
        }

        // inactiveColor starts equal to the active color and is replaced by the toolbar theme's
        // accent tint, computed from the active color, when the theme attribute exists.
        this.inactiveColor = this.activeColor;
        toolbarThemeRes = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            this.inactiveColor = ThemeUtils.getAccentTint(ThemeUtils.getThemeContext(this, toolbarThemeRes), this.activeColor);
        }

        // Play, pause, previous, next and the title and time labels take the active color; the
        // shuffle and repeat indicators start with the inactive color until updateModeIndicators
        // repaints them per mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView) findViewById(R.id.pause)) != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        if ((textView = (TextView) findViewById(R.id.time_current)) != null) {
            textView.setTextColor(this.activeColor);
        }
        if ((imageView = (ImageView) findViewById(R.id.prev)) != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView) findViewById(R.id.next)) != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView) findViewById(R.id.indicator_shuffle)) != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        if ((imageView = (ImageView) findViewById(R.id.indicator_repeat)) != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        if ((textView = (TextView) findViewById(R.id.time_total)) != null) {
            textView.setTextColor(this.activeColor);
        }
    }
    /**
     * maxAgeMillis is the maximum age, in milliseconds, of a saved playlist file that may be used. onCreate
     * passes 86400000 (24 hours) or 0, and onRestart passes 86400000. The answer comes as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        // The playlist manager reads Audio573477_playlist.json, the same file that expandPlaylist
        // and savePlaylist ask it to write.
        Intent intent = new Intent("com.soltevo.jalil_palermo.Audio573477.PlaylistManager.action.LOAD", null, this, Audio573477_PlaylistManager.class);
        intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", "Audio573477_playlist.json");
        intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    /**
     * onPrepareDialog fetches a live stream's metadata only when this returns true; otherwise the
     * info dialog opens at once with empty metadata.
     */
    private boolean isNewHtml(String trackInfoHtml) {
        return trackInfoHtml != null && !trackInfoHtml.equals(this.lastBad7Html);
    }
    /**
     * Builds one track's share text inside the listening_to string. Example: title "Song", artist
     * "Ann", no album, year "1999" gives "Song (Ann, 1999)", and when shouldShareUrl is true a
     * space and the URL follow. Without a title the URL alone is used, and a null item formats an
     * empty string.
     */
    private String describeItem(AudioItem audioItem) {
        String formattedString = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // Present fields are joined with ", " in artist, album, year order; the
                // parentheses appear only when at least one of them is non-empty.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += trackArtist;
                        String withAlbum = title;
                        if (hasAlbum) {
                            withAlbum = title + ", " + trackAlbum;
                        }
                        title = withAlbum;
                        if (hasYear) {
                            title = withAlbum + ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        title += trackAlbum;
                        String withYear = title;
                        if (hasYear) {
                            withYear = title + ", " + trackYear;
                        }
                        title = withYear;
                    } else {
                        title += trackYear;
                    }
                    title += ")";
                }
                if (audioItem.shouldShareUrl()) {
                    String textBeforeUrl = title;
                    if (textBeforeUrl.length() > 0) {
                        textBeforeUrl += " ";
                    }
                    formattedString = textBeforeUrl + audioItem.url;
                } else {
                    formattedString = title;
                }
            } else {
                String uri = audioItem.url;
                if (uri != null && uri.length() > 0) {
                    formattedString = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, formattedString);
    }
    /**
     * Starts a rebuild of the list from the track resource arrays. The manager gets a playlist
     * built with this screen's key, class name and stored modes, the four resource array IDs and a
     * request to save to Audio573477_playlist.json afterwards, and answers with PLAYLIST_EXPANDED
     * or ERROR, which stop the refresh spinner started here.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.soltevo.jalil_palermo.Audio573477.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio573477_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio573477/playlist_1013524_865048_573477";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        Audio573477_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio573477_track_files);
        serviceIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio573477_track_titles);
        serviceIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio573477_track_descriptions);
        serviceIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio573477_track_types);
        serviceIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", "Audio573477_playlist.json");
        serviceIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(serviceIntent);
        this.startRefreshAnimation();
    }
    /**
     * Shows the current playlist, restores the saved scroll position and runs any pending
     * auto-play. The adapter is created on the first call only; later calls swap its playlist so
     * the same adapter stays attached.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio573477));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // listIndex is the first fully visible row stored by savePositionState in this activity's
        // own preferences.
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both a playlist and a connected player; otherwise the flags are left for
        // onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // This reads as isStopped() || (isPaused() && !samePlaylist). Auto-play starts only when the
                // service is stopped, or paused on a different playlist. It never cuts into
                // ongoing playback or into a pause on this same playlist.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            } else {
                return;
            }
            // Reached after either auto-play branch, so neither request runs a second time.
            this.autoPlayPending = false;
        }
    }
    /**
     * Shuffle and repeat modes live in this named preferences file, while savePositionState writes
     * the list position to the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.soltevo.jalil_palermo.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Enum.valueOf either returns a constant or throws, so the fallbacks below run only when
     * getPrefs returns null. A stored name that is not a RepeatMode constant throws
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * Same lookup as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedPreferences = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * SEQUENTIAL shows the shuffle icon in the inactive color, SHUFFLE keeps the current icon and
     * uses the active color, and any other value falls back to the inactive look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicatorButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            int indicatorColor;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = this.inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    indicatorColor = this.activeColor;
                    break;
                }
                default: {
                    shuffleIndicatorButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleIndicatorButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; the final
     * setColorFilter paints OFF with the inactive color and both repeat modes with the active one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicatorView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            int indicatorColor;
            switch (repeatMode) {
                case OFF: {
                    repeatIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = this.inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorColor = this.activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    indicatorColor = this.activeColor;
                    break;
                }
                default: {
                    repeatIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * toastMessage is an optional toast message. Menu callers pass null to change the mode silently.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // The activity's list is reshuffled on every switch to SHUFFLE, including when shuffle was
        // already on.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when there is no activity playlist or when
            // hasSameOrder returns false for it.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so the stored mode is in place before getShuffleMode is
        // next called.
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }
    /**
     * The mode goes to the player, the activity's playlist and the preferences; unlike shuffle
     * mode it is set on the service itself, not on the service's playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }
    /**
     * From API 23 changing system sounds needs the write-settings grant; earlier versions need
     * nothing extra.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * soundType is the context-menu group (1 to 3) and trackIndex is the track position. The positive button opens
     * the system write-settings screen with request code 50, which onActivityResult handles. Any
     * other button, or cancelling, drops the request.
     */
    private void requestWriteSettings(int soundType, int trackIndex) {
        this.pendingType = soundType;
        this.pendingTrack = trackIndex;
        // The pending values survive the trip to the settings screen; onActivityResult with
        // request code 50 replays requestSetSound with them.
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default: {
                        Audio573477.this.pendingType = -1;
                        Audio573477.this.pendingTrack = -1;
                        return;
                    }
                    case -2: {
                        Audio573477.this.pendingType = -1;
                        Audio573477.this.pendingTrack = -1;
                        return;
                    }
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.soltevo.jalil_palermo"));
                        Audio573477.this.startActivityForResult(intent, 50);
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio573477.this.pendingType = -1;
                Audio573477.this.pendingTrack = -1;
            }
        });
    }
    /**
     * Both buttons share one listener, which tells them apart by the which value.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    /**
     * The pause button shows only when playing is true and the service is on this playlist. Otherwise
     * the play button shows, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if (playing && this.isPlayingCurrentPlaylist()) {
            showPause = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }
    /**
     * A single Toast is created on first use, and later calls replace its text and show it again.
     */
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
     * The seek bar is looked up on each call because onStop drops the cached reference.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack()) {
                // The bar's maximum is the track duration, so positions from the player map
                // straight onto the bar.
                seekBar.setMax(audioService.getDuration());
                // The title is written only when none has been shown yet or it shows the no-track
                // text, so a now-playing or error text from a broadcast is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getCurrentTitle());
                }
                int position = audioService.getPosition();
                String time;
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);
                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                // Polling starts only while playing; a paused track keeps its static position.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only drags by the user seek, and only while the player is on this playlist; the time
            // label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {}
            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        // Without the player on this playlist every control returns to an idle look and the list
        // is redrawn so no row keeps a playing state.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        hideBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * statusText is stored even when the view is missing, so the text is still saved by
     * onSaveInstanceState.
     */
    private void setTrackTitle(String status) {
        this.statusText = status;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(status);
        }
    }
    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }
    /**
     * If the refresh item does not exist yet, progressRunning stays true and onCreateOptionsMenu
     * starts the spinner once the item is created. Example: onCreate calls this while the manager
     * is expanding, before the menu is built, so progressRunning becomes true.
     */
    private void startRefreshAnimation() {
        boolean progressPending = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
        this.progressRunning = progressPending;
    }
    /**
     * Guard used across the class. It is true only when the service reference is set and the
     * service holds a playlist that isSamePlaylist as this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    /**
     * Always returns "audio_event", the lower-cased "Audio" followed by "_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * The label is forced visible after stopping, since the blink may have left it hidden.
     */
    private void hideBlink() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    private void startBlink() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }
    /**
     * Only the position and current time are reset; the total time and title stay.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }
    /**
     * Needs a bound cache service and a non-empty name, and reports false otherwise. The cache
     * item holds the file's full path.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }
    // Hands the given playlist to the service, keeping the track the service is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The playlist receiver assigns this.playlist before calling this method, so isSameInstance
        // compares against the new list itself. When they do not match, a service playlist that
        // isSamePlaylist as the new one lends its current track position. A different list makes the
        // method return without handing anything over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own current index is used only when the item there is the
                    // service's current item; otherwise that item is searched in the new list,
                    // first as an item and then by URL. Example: the track sits at index 3 in the
                    // service's list and at 5 in the new one, so setCurrentIndex(5) runs; if
                    // neither search finds it, index stays -1 and the new list keeps its own
                    // index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                // The new list takes the player's playback state so its rows show playing or
                // paused correctly.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // The list is handed over whenever this point is reached, including when the service
            // had no playlist at all.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 0;
        }
    }

    /**
     * Nothing happens unless the adapter has an item at index and the service reference is set. The
     * play intent carries index as TRACK_INDEX.
     */
    private void playTrack(int index) {
        // The current index is set even when nothing is played, so the chosen row is still marked
        // in the list.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // Nothing plays before refreshList has attached an adapter, because the adapter confirms
        // the row exists.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            // The service receives the playlist before the play intent, so TRACK_INDEX refers to
            // this list.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setPlayOnLoad(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            // When not bound yet, binding with the play intent lets onServiceConnected refresh the
            // controls; otherwise they are refreshed at once.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }
    }
    /**
     * The playlist is handed over through the manager's static current-playlist slot before the
     * SAVE intent, which names the file to write.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.soltevo.jalil_palermo.Audio573477.PlaylistManager.action.SAVE", null, this, Audio573477_PlaylistManager.class);
        saveIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", "Audio573477_playlist.json");
        Audio573477_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }
    /**
     * Example: when no row is fully visible, findFirstCompletelyVisibleItemPosition returns -1 and
     * position 0 is stored. When a playlist exists, its playback state name and current index are
     * stored beside it.
     */
    private void savePositionState() {
        if (this.layoutManager != null) {
            int scrollPos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPos == -1) {
                scrollPos = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPos);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    private void stopRefreshAnimation() {
      if (refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
      }
      progressRunning = false;
    }
    /**
     * Sets a ringtone, notification or alarm sound for a track after checking the storage
     * permission. type is the context-menu group 1 to 3 and doubles as the permission request
     * code, so onRequestPermissionsResult maps the answer back: 1 to TYPE_RINGTONE, 2 to
     * TYPE_NOTIFICATION, 3 to TYPE_ALARM.
     */
    private void requestSetSound(int type, int track) {
      pendingType = type;
      pendingTrack = track;
      // checkSelfPermission returns 0 when the permission is held. Without it, a rationale dialog
      // comes first when the platform asks for one, otherwise the system request starts at once;
      // either way the work continues in onRequestPermissionsResult.
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
          showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which)
            {
              switch (which)
              {
              case -2:
                pendingType = -1;
                pendingTrack = -1;
                return;
              case -1:
                // A which of -1 requests the permission with the pending group as request code;
                // -2, any other value, or cancelling drops the pending request.
                ActivityCompat.requestPermissions(Audio573477.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingType);
                return;
              default:
                pendingType = -1;
                pendingTrack = -1;
                return;
              }
            }
          }, new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
              pendingType = -1;
              pendingTrack = -1;
            }
          });
          return;
        }
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
        return;
      }
      // With the grant already held the sound is set at once and the pending values cleared; a
      // group outside 1 to 3 only clears them.
      switch (type)
      {
      default:
        pendingType = -1;
        pendingTrack = -1;
        return;
      case 1:
        setRingtone(track, RingtoneManager.TYPE_RINGTONE);
        pendingType = -1;
        pendingTrack = -1;
        return;
      case 2:
        setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
        pendingType = -1;
        pendingTrack = -1;
        return;
      case 3:
        setRingtone(track, RingtoneManager.TYPE_ALARM);
        pendingType = -1;
        pendingTrack = -1;
        return;
      }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, an item at track, not a live
     * stream, and for the ringtone type a phone radio. The first failing check shows a long toast;
     * otherwise SetRingtoneService gets the item, the playlist's folder and the RingtoneManager
     * type.
     */
    private void setRingtone(int track, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(track)) {
                    audioItem = this.playlist.getItem(track);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.AUDIO_ITEM", audioItem);
                    serviceIntent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    serviceIntent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(serviceIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
    /**
     * type is a RingtoneManager constant, not a menu group: cases 1, 2 and 4 are TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM. Any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
        }
        return getString(resId);
    }
    /**
     * Fills the track info strings from an item and optional stream metadata; the empty() instance
     * is recognised by identity and treated like null. With metadata and a description "Live set",
     * the title becomes "Song", two line separators, then "Live set", and the stream section gets
     * five lines: status, current and unique listeners, peak, maximum and bitrate.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata) {
        String shoutcastInfo;
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = trackMetadata.getDescription().length() > 0
                    ? audioItem.title + separator + separator + trackMetadata.getDescription() : audioItem.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackMetadata.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackMetadata.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackMetadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always cleared here, so onPrepareDialog hides those three
        // sections for every track shown through this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }
    /**
     * Clears the fetch state, then on the main thread swaps progress dialog 3 for info dialog 2
     * with the scroll offset at the top. Posting through the handler lets this be called from a
     * background callback.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
      trackInfoTask = null;
      pendingItem = null;
      if (handler != null) {
        handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
            fillTrackInfo(audioItem, trackMetadata);
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
            isNewHtml(audioItem.url);
          }
        });
      }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public final void onPlaylistItemSelected(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventAction();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item ID is the row position and its group ID the action, so
     * onContextItemSelected reads the track from getItemId and the action from getGroupId. Groups:
     * 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 11 to 19 download
     * and playback actions.
     */
    @Override
    public final void onPlaylistContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio, matching the ringtone check in setRingtone.
            if (this.showRingtoneItem && this.hasCellular()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationItem) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmItem) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareItem) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // A downloadable track's entries follow its cache state.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                // CacheItem.empty() supplies the state when the cache service is not bound.
                CacheItem cacheItem = this.audioCacheService != null ? this.audioCacheService.getItem(audioItem.url) : CacheItem.empty();
                if (cacheItem.keepFile) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play_downloaded);
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                menu.add(14, position, 0, R.string.audio_context_menu_play);
                // Pause, stop and start over are offered for any row while the player is on this
                // playlist; pause and stop then act only on the current row, while start over
                // resets any row's saved progress.
                if (this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    menu.add(18, position, 0, R.string.audio_context_menu_start_over);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio573477_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

  /**
   * Only request code 50, the write-settings screen, is handled here: with the grant now present
   * the pending sound request is replayed, otherwise it is dropped. Every code is also passed to
   * the superclass.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((pendingType != -1) && (pendingTrack != -1)) {
          requestSetSound(pendingType, pendingTrack);
        }
      } else {
        pendingType = -1;
        pendingTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play sends the playlist and its current index, or 0 without a
     * playlist, to the player; prev and next go to the player when it is on this playlist,
     * otherwise they only move this list's current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventAction();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
            // new state.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Item IDs are row positions set in onPlaylistContextMenu; an ID of -1 is passed to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info opens progress dialog 3; onPrepareDialog for that dialog then starts the
        // fetch for pendingItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.source.isLiveStream();
                    this.pendingItem = selected;
                    this.showDialog(3);
                }
            }
            return true;
        }
        // For groups 1 to 3 the write-settings grant is checked first; requestWriteSettings asks
        // for it and the request returns through onActivityResult.
        switch (groupId) {
            case 1:
                if (this.showRingtoneItem) {
                    if (this.canWriteSettings()) {
                        this.requestSetSound(1, itemId);
                        return true;
                    }
                    this.requestWriteSettings(1, itemId);
                    return true;
                }
                break;
            case 2:
                if (this.showNotificationItem) {
                    if (this.canWriteSettings()) {
                        this.requestSetSound(2, itemId);
                        return true;
                    }
                    this.requestWriteSettings(2, itemId);
                    return true;
                }
                break;
            case 3:
                if (this.showAlarmItem) {
                    if (this.canWriteSettings()) {
                        this.requestSetSound(3, itemId);
                        return true;
                    }
                    this.requestWriteSettings(3, itemId);
                    return true;
                }
                break;
            case 4:
                if (this.showShareItem) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            // describeItem wraps the text in listening_to; the app title is used
                            // only when that yields an empty string. Without a playlist or item a
                            // toast explains, and the item still returns true at the end.
                            String text = this.describeItem(selected);
                            String shareText = text.length() == 0
                                    ? this.getString(R.string.listening_to, AppUtils.getAppTitle(this, this.themeColor)) : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            case 11:
                // Download the track and play it once it is cached.
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.source.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.next().
                        // With flags 0, an equal intent under an existing code would return the
                        // earlier PendingIntent with its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.soltevo.jalil_palermo.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_MANAGER_PREFIX", Audio573477_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.soltevo.jalil_palermo.extra.TITLE", title);
                        }
                        // A second PendingIntent wraps the manager's load intent for
                        // Audio573477_playlist.json and travels inside the play intent, under its
                        // own fresh request code.
                        Intent loadIntent = Audio573477_PlaylistManager.createLoadIntent(this, "Audio573477_playlist.json");
                        playIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service starts the download directly with the play
                            // PendingIntent; otherwise a DOWNLOAD intent carries the same
                            // PendingIntent as AUTOPLAY_INTENT.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(selected.url, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", selected.url);
                                downloadIntent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            getEventAction();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Queues a download without playing; the cache service is used directly when bound,
            // otherwise a DOWNLOAD intent with AUTOPLAY false starts it.
            case 12:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.source.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.enqueueDownload(selected.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", selected.url);
                        downloadIntent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one the item falls through to the
            // final return true.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        this.audioCacheService.cancelDownload(selected.url);
                        return true;
                    }
                }
                break;
            // Play and play-downloaded both call playTrack with the row position.
            case 14:
            case 15:
                this.playTrack(itemId);
                getEventAction();
                this.getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the player is on this playlist and the row is its
            // current track; otherwise the item still counts as handled.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 0;
                    this.audioService.setPlayOnLoad(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 0;
                    this.audioService.setPlayOnLoad(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                // Rewind the track to its start.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // For the current row the player seeks to 0 and, with the cache bound, the
                    // saved progress is reset; for another row only the cache's saved progress is
                    // reset. The list is redrawn when either happened.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 0;
                        this.audioService.setPlayOnLoad(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the downloaded copy, directly through the bound cache service or with a
            // DELETE intent when it is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(selected.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", selected.url);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the control bar, list and playlist. Views and listeners come first, saved state is
     * restored before the playlist source is chosen, and the auto-play flags are read from the
     * intent before refreshList can consume them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean trackInfoWasPending;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio573477_activity_title);
        // The music controls are inflated from a ViewStub; if inflation yields nothing the stub is
        // hidden.
        ViewStub view = (ViewStub) findViewById(R.id.music_controls);
        if (view != null) {
            view.setLayoutResource(R.layout.music_controls);
            view.setInflatedId(View.NO_ID);
            if (view.inflate() == null) {
                view.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them on every
        // state change; the other buttons only need this activity as click listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The list view is required: it is used without null checks here and in several methods.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppUtils.getAccentColor(this);
        }
        boolean loadSaved = false;
        // Saved state brings back the track info dialog, status text and refresh flags written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // trackInfoWasPending records that a track info fetch was in progress when the state was saved.
            trackInfoWasPending = this.pendingItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the player connects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoWasPending = false;
        }
        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is wanted only on a fresh start that did not come from the
        // notification.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is not busy, an expandable list is loaded from its saved file and a
        // fixed list is built from the resource arrays at once. When it is busy, the list arrives
        // later through PlaylistManagerReceiver.
        if (!Audio573477_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio573477_track_types, R.array.Audio573477_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // An open or pending track info dialog passes a max age of 0 instead of 86400000.
                if (this.showingTrackInfo || trackInfoWasPending) {
                    loadSaved = false;
                } else {
                    loadSaved = true;
                }
                this.loadPlaylistFile(loadSaved ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio573477/playlist_1013524_865048_573477";
                // A non-expandable list is built at once from the four resource arrays, given the
                // stored modes and this class name as id, and shown through refreshList.
                Playlist.PlaylistBuilder playlistBuilder = builder.fromResources(this, R.array.Audio573477_track_files, R.array.Audio573477_track_titles, R.array.Audio573477_track_descriptions, R.array.Audio573477_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = this.getShuffleMode();
                playlistBuilder.repeatMode = this.getRepeatMode();
                playlistBuilder.id = this.getClass().getName();
                this.playlist = playlistBuilder.build();
                this.refreshList();
            }
        } else {
            // On a recreation while the manager works, the restored flags are kept; only a fresh
            // start recomputes them.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio573477_track_types, R.array.Audio573477_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio573477_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        this.setVolumeControlStream(3);
        AdManager.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // Colors start from the toolbar theme; onToolbarSwatchReady applies its own colors when it
        // is called.
        this.applyToolbarColors(-1);
    }
    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown during a
     * fetch; onPrepareDialog fills the first and starts the fetch for the second.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int clickId) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the running fetch and removes the
                        // dialog so it is built fresh next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
    }
    /**
     * The share item stays only when showShareMenu is set and the refresh item only for expandable
     * playlists; a spinner wanted before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    /**
     * Items marked handled return true without the superclass. The shuffle items leave handled
     * false, so the superclass also sees them, and the repeat items count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            default: {
                handled = false;
                break;
            }
            // This item always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll position is saved before the rebuild so refreshList can return to it.
            case R.id.refresh: {
                this.savePositionState();
                this.expandPlaylist();
                getEventAction();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Share text comes from the player's current track when it has one, with the URL
            // appended when shouldShareUrl allows; otherwise from this playlist's current item;
            // otherwise the app title inside listening_to.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getCurrentTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeItem(this.playlist.getCurrentItem());
                }
                shareText = shareText.length() != 0 ? shareText : this.getString(R.string.listening_to, AppUtils.getAppTitle(this, this.themeColor));
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", (CharSequence)shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item) != false;
        } else {
            handled = true;
        }
        return handled;
    }
    /**
     * The list position is saved on every pause so refreshList can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePositionState();
        this.retainingInstance = false;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each optional section shows its heading, divider and text only when its text is
                // non-empty. The description comes last; once it is set, the stored scroll offset
                // is restored in a posted runnable.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String titleText = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                        textView.setText(titleText);
                    }
                    View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                    View dividerView = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = this.trackInfoView.findViewById(R.id.album_heading);
                    dividerView = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = this.trackInfoView.findViewById(R.id.year_heading);
                    dividerView = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = this.trackInfoView.findViewById(R.id.description_heading);
                    dividerView = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after this preparation returns and
                            // the new text is in place.
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView == null) return;
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio573477.this.trackInfoScrollY);
                                }
                            });
                            return;
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                            return;
                        }
                    }
                    return;
                }
                // Dialog 2 without showingTrackInfo or its view is left as built.
                break;
            }
            case 3: {
                final AudioItem item = this.pendingItem;
                // Without a pending item there is nothing to fetch. The removal and a toast saying
                // the track info could not be got are posted rather than done while the dialog is
                // still being prepared.
                if (item == null) {
                    if (this.handler == null) return;
                    {
                        this.handler.post(new Audio573477InfoFailedRunnable(this));
                        return;
                    }
                }
                // A live stream fetches metadata only when isNewHtml reports a new URL; otherwise
                // the info opens at once with empty metadata.
                if (item.source.isLiveStream()) {
                    if (this.isNewHtml(item.url)) {
                        this.pendingItem = item;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio573477AudioDataListener(this, item));
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.url});
                        return;
                    }
                    this.showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoCallback callback = new Audio573477TrackInfoListener(this, item);
                // Bundled asset tracks are opened under the playlist folder, for example folder
                // "music" and url "a.mp3" give "music/a.mp3". If the asset cannot be opened, the
                // fetch state is cleared and Audio573477ShowInfoRunnable is posted for the item.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetTask;
                    try {
                        String assetPath = item.url;
                        String folder = this.playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException exception) {
                        exception.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.handler == null) return;
                        {
                            this.handler.post(new Audio573477ShowInfoRunnable(this, item));
                            return;
                        }
                    }
                }
                // Any other track is read from its URL by RemoteInfoTask.
                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.url});
                return;
            }
        }
    }
    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedItemId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Request codes 1 to 3 are the menu groups from requestSetSound, and grantResults[0] of 0
     * means PERMISSION_GRANTED. The pending values are cleared afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
        }
        this.pendingType = -1;
        this.pendingTrack = -1;
    }
    /**
     * Only expandable playlists react: a list with status EXPANDED is expanded again, and one with
     * SAVED is reloaded with the 24-hour limit. Other statuses leave the current list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio573477_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(86400000L);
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
    /**
     * retainingInstance is set here during a configuration change and cleared on the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Saves the track info and control state under the keys onCreate reads back. The dialog's
     * scroll offset is read from the live view and written only while the dialog is showing;
     * onCreate then defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A backgroundColor of -1 leaves the control bar's background alone. textColor goes to applyToolbarColors,
        // where -1 means the theme color.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(textColor);
    }
    @Override
    protected void onUserLeaveHint() { }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Binds the player and cache service and registers four local receivers. Each registration is
     * guarded by a null check and undone in onStop, so repeated start and stop pairs keep one
     * registration of each.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bind while the first connection is pending.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.soltevo.jalil_palermo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // cacheBound takes bindService's result, so onStop unbinds only when the bind was
            // accepted.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.soltevo.jalil_palermo.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.soltevo.jalil_palermo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.soltevo.jalil_palermo.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.soltevo.jalil_palermo.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.soltevo.jalil_palermo.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.soltevo.jalil_palermo.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.soltevo.jalil_palermo.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.soltevo.jalil_palermo.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, intentFilter);
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.soltevo.jalil_palermo.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.soltevo.jalil_palermo.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.soltevo.jalil_palermo.Audio573477.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.soltevo.jalil_palermo.Audio573477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.soltevo.jalil_palermo.Audio573477.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.soltevo.jalil_palermo.Audio573477.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.soltevo.jalil_palermo.Audio573477.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Until the player connects this shows the idle controls; onServiceConnected refreshes
        // them again.
        this.refreshPlaybackUi();
    }
    /**
     * Undoes onStart. An expandable playlist is saved first unless the manager is already saving
     * or expanding, and the sync task is cancelled before the cache service reference is cleared.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio573477_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A connection still pending counts as bound here, since bindService was already called.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
            this.audioCacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }
    public class SetRingtoneReceiver
      extends BroadcastReceiver
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        String action = intent.getAction();
        if (!"com.soltevo.jalil_palermo.SetRingtoneService.RINGTONE_SET".equals(action)) {
          "com.soltevo.jalil_palermo.SetRingtoneService.ERROR".equals(action);
        }
      }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED replace this screen's playlist
     * with the manager's current one, reapply the stored modes and pass it to the player;
     * NOT_LOADED falls back to expanding from resources; ERROR stops the spinner when expanding
     * failed.
     */
    public class PlaylistManagerReceiver
      extends BroadcastReceiver
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        String action = intent.getAction();
        boolean syncService = true;
        if ("com.soltevo.jalil_palermo.Audio573477.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
          // syncService is decided against the old playlist before it is replaced. The service is
          // updated again only when it is bound and holds either no playlist or one that isSamePlaylist as
          // the old list.
          if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
            syncService = false;
          }
          // The stored modes override whatever the loaded file held.
          Playlist.RepeatMode repeatMode = getRepeatMode();
          Playlist.ShuffleMode shuffleMode = getShuffleMode();
          Playlist loadedPlaylist = Audio573477_PlaylistManager.getCurrentPlaylist();
          if (loadedPlaylist != null)
          {
            playlist = loadedPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            syncServicePlaylist(playlist);
            refreshList();
            updateModeIndicators();
            // The loaded list is saved straight back, now carrying the stored modes.
            savePlaylist();
            if (syncService)
            {
              audioService.setPlaylist(playlist);
              audioService.playerType = 0;
            }
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              startBlink();
            }
          }
          return;
        }
        if ("com.soltevo.jalil_palermo.Audio573477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
          expandPlaylist();
          return;
        }
        if ("com.soltevo.jalil_palermo.Audio573477.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
          // Same decision as for LOADED, again made against the list about to be replaced.
          if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
            syncService = false;
          }
          Playlist.RepeatMode repeatMode = getRepeatMode();
          Playlist.ShuffleMode shuffleMode = getShuffleMode();
          Playlist expandedPlaylist = Audio573477_PlaylistManager.getCurrentPlaylist();
          if (expandedPlaylist != null)
          {
            playlist = expandedPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            syncServicePlaylist(playlist);
            refreshList();
            updateModeIndicators();
            if (syncService)
            {
              audioService.setPlaylist(playlist);
              audioService.playerType = 0;
            }
          }
          // The spinner stops even when the manager has no playlist to hand over.
          stopRefreshAnimation();
          return;
        }
        if (!"com.soltevo.jalil_palermo.Audio573477.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.soltevo.jalil_palermo.Audio573477.PlaylistManager.broadcast.ERROR".equals(action))
        {
          // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING changes the screen, by
          // stopping the spinner.
          String status = intent.getStringExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.STATUS");
          if (status != null)
          {
            switch (PlaylistStatus.valueOf(status))
            {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              return;
            default:
              return;
            }
          }
        }
      }
    }
}
