/*
 * Shows one fixed set of tracks as a playlist, drives a bound playback service through intents,
 * and keeps a download cache's per-track state in step with it. onStart binds the playback and
 * cache services and registers three local broadcast receivers that turn service broadcasts into
 * seek bar, title and row updates; onStop saves state and undoes all of it. The playlist is either
 * built from resource arrays at once or, when expandable, loaded or expanded by a playlist manager
 * service whose broadcasts replace the playlist field and hand it to the playback service. Shuffle
 * and repeat modes persist in shared preferences, and context menu groups route to ringtones,
 * sharing, downloads and a track info dialog.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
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
 * Serves as its own click listener and as the adapter's track-click and context-menu listener, so
 * row taps arrive in onPlaylistItemSelected and long presses in onPlaylistContextMenu, both keyed
 * by an index that the handlers use directly as a playlist index.
 */
public class Audio573471 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Created in onCreate; read in savePlaybackState for the first fully visible row, and in
     * updatePlaylistView to scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Scroll offset of the track info dialog's scroll view: saved while that dialog shows, reset
     * to 0 for each new info, and applied after layout by loadTrackInfoInHTML.
     */
    private int trackInfoScrollY;
    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept, and null otherwise, so the
     * progress methods can tell whether a spinner can be shown yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh spinner that was asked for before the menu item existed;
     * onCreateOptionsMenu shows it then, and the flag survives restarts under
     * StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; it becomes true for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist that the manager service must expand; it
     * decides whether onRestart and onStop reload or save through the manager.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification. Whichever of the service
     * connection and updatePlaylistView first finds both a playlist and a service may start track
     * 0, and the flag is then cleared.
     */
    private boolean autoPlayPending;
    /**
     * Tint for active controls; applyThemeColors replaces this starting value with one taken from
     * the toolbar theme or swatch, and dimmedTint below is the tint for inactive mode indicators.
     */
    private int controlTint = -536870913;
    private int dimmedTint = -536870913;
    /**
     * Background for the controls bar, taken from the toolbar swatch in onToolbarSwatchReady.
     */
    private int controlsBackgroundColor;
    /**
     * The sound kind (1 ringtone, 2 notification, 3 alarm, as in setSoundWithPermission) and the
     * track index waiting on a permission; -1 in either means nothing is pending. The dialogs and
     * result callbacks reset both to -1 when a request ends.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The list shown and acted on here. When the service already holds the same playlist, this
     * field is switched to the service's instance so both share the current index and playback
     * state.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTitleText, kept even when the title view cannot be found; several
     * branches compare it with the no_track string to decide whether to overwrite the title.
     */
    private String statusText;

    /**
     * True while the track info dialog is up; its OK and cancel handlers clear it, and it is saved
     * across restarts.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; while it is null,
     * loadTrackInfoInHTML does nothing.
     */
    private View trackInfoView;
    /**
     * The track whose info is being fetched: set from the context menu before the progress dialog
     * opens, read by onPrepareDialog, and cleared when the fetch ends or is cancelled.
     */
    private AudioItem pendingTrackItem;
    /**
     * The running info fetch, kept so it can be cancelled from the progress dialog, from onDestroy
     * or when a result arrives.
     */
    private TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URL by isNewErrorHtml to skip the metadata fetch; restored
     * from and saved to the instance state under LastBad7Html, and volatile so a value written on
     * any thread is visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * One checker is shared by all instances of this class.
     */
    private static ParentReachabilityChecker parentChecker = new ParentReachabilityChecker();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Audio573471_activity_title);
        return title;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        String packageName = "material";
        boolean isReachable = parentChecker.isReachable(this, packageName);
        return isReachable;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
     * -1 means not yet read; onCreate fills it from AppUtils, and it is also passed to
     * AppUtils.getAppTitle when building fallback share text.
     */
    int accentColor = -1;

    /**
     * These flags gate the context menu entries and, with shuffleButtonEnabled, the share item in
     * the options menu; each is true as declared and no code in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shuffleButtonEnabled = true;

    private LocalBroadcastManager broadcastManager;

    /**
     * serviceBinding is raised before bindService so onStart does not bind twice while a
     * connection is still pending; serviceBound is raised on connection. onStop unbinds when
     * either is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Reference taken from the binder on connection. onServiceDisconnected keeps it and only
     * onDestroy sets it back to null, so most uses test it for null rather than checking
     * serviceBound.
     */
    private AudioService audioService;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it takes
     * precedence over autoPlayPending and is used up on the first try.
     */
    private int autoPlayTrack = -1;

    /**
     * Holds bindService's return value, so it can be true before the connection callback has set
     * audioCacheService.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so at most one of each is registered at a time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * On connection the playlists are reconciled: the service gets this screen's playlist if it
     * has none, or this screen adopts the service's instance when both describe the same playlist;
     * then a pending auto-play request is tried.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the result is null-checked before use
            // below.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Seek bar, times and title are refreshed first, so a paused blink starts on current
            // values.
            updateServiceState();

            // Connecting to a paused service that plays this list restores the blinking time.
            if ((audioService != null) && (isPlayingCurrentPlaylist())
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startTimeBlink();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // With no playlist or an empty one, the service takes this screen's playlist
                // without starting playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setPlayOnLoad(false);
                } else {
                    // A service already holding the same playlist keeps its instance; the adapter
                    // is pointed at it so the rows show the service's current track.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setPlayOnLoad(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track from the launching intent wins over the plain auto-play
                // request. Both requests are used up here, so a reconnect does not replay.
                // Either plays only if the service is stopped, or paused on a different playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // When the service is neither stopped nor paused, canAutoPlay is false and both
                // requests are dropped unplayed. Example: paused on this same list gives false,
                // paused on another screen's list gives true.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        // playTrack moves the current index and sends a play intent for that
                        // index.
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Both indicators are redrawn from the stored modes once the service is known.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag drops; audioService still points at the old service object.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // The cache service is told which cache file is current, then merges this screen's own
            // cache file into it, before the rows are reconciled.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio573471_cache.dat");
            // Reconciles the rows' cache states now that the cache service is reachable.
            startCacheUpdate();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
        }
    };

    /**
     * Updates the controls from playback service broadcasts, ignoring every one while the service
     * plays a different playlist or no service or playlist is known.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.soltevo.jalil_palermo.broadcast.STATE_CHANGED".equals(action)) {

                String stateText = intent.getStringExtra("com.soltevo.jalil_palermo.extra.STATE");

                // valueOf throws if the extra names no PlaybackState constant, or is null.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);

                switch (playbackState) {
                    // Preparing shows the new track's title and the pause button, stops any blink,
                    // and zeroes the seek bar and current time.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;
                    case Stopped: {
                        // onStop clears seekBar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // The title is blanked unless it already shows the no_track string.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTitleText("");
                        }
                    }
                    break;
                    // Playing refreshes the whole service state, which also restarts the
                    // once-a-second progress updates.
                    case Playing:
                        updateServiceState();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // Any state change redraws the rows, since their look follows the service state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.soltevo.jalil_palermo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 and is shown both on the seek bar and as
                    // formatted time.
                    int position = intent.getIntExtra("com.soltevo.jalil_palermo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.soltevo.jalil_palermo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.soltevo.jalil_palermo.extra.NOW_PLAYING_TEXT");
                // An empty or absent text shows no_track; text arriving while the service is
                // stopped is blanked unless the title already shows no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTitleText(nowPlayingText);
            }
            else if (!"com.soltevo.jalil_palermo.broadcast.TRACK_CHANGED".equals(action)
                    && "com.soltevo.jalil_palermo.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast shows its message in the title when one is given;
                // TRACK_CHANGED matches none of these branches and changes nothing.
                String errorMessage = intent.getStringExtra("com.soltevo.jalil_palermo.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Reacts to download, delete and error broadcasts: a non-empty error message appears as a long
     * toast, and in every case the cache reconciliation runs again.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String errorMessage = intent.getStringExtra("com.soltevo.jalil_palermo.extra.ERROR_MESSAGE");
            if ((errorMessage != null) && (errorMessage.length() > 0)) {
                Toast.makeText(Audio573471.this, errorMessage, Toast.LENGTH_LONG).show();
            }
            startCacheUpdate();
        }
    }

    // Brings the rows' cache state in line with the cache service.
    private void startCacheUpdate() {
        // A running pass is cancelled, and a new task is made each time because an AsyncTask can
        // execute only once.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
        }
        cacheUpdateTask = new CacheUpdateTask();
        // The task reads the playlist and both services through this reference.
        cacheUpdateTask.activity = this;
        cacheUpdateTask.execute();
    }

    /**
     * Takes results from the playlist manager service: a loaded or expanded playlist replaces this
     * screen's one, a failed load starts an expand, and an expand error ends the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soltevo.jalil_palermo.Audio573471.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the playlist field changes: true when the service exists and
                // holds either no playlist or one that is the same as the old field. Example: a
                // service playing another screen's list gives false, so that playback is left
                // alone.
                boolean needPlayingSync = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    needPlayingSync = false;
                }
                // Modes come from preferences, so the loaded playlist's own modes are overwritten
                // by the user's last choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager holds the loaded playlist in a static slot; null leaves the old
                // playlist in place.
                Playlist managerPlaylist = Audio573471_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current position into the new playlist before the view
                    // shows it.
                    syncServicePlaylist(playlist);

                    updatePlaylistView();
                    updateModeIndicators();
                    // The loaded playlist, with the new modes, is written back through the
                    // manager.
                    savePlaylist();

                    if (needPlayingSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Title, seek bar and buttons follow the new playlist, and a paused service on
                    // it restarts the blink.
                    updateServiceState();
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startTimeBlink();
                    }
                }
            } else if ("com.soltevo.jalil_palermo.Audio573471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if (Audio573471_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {

                // Handled like a load, except that nothing is saved here, as the expand request
                // already carries EXTRA_SAVE_AFTER_EXPANDING, and no blink is restarted.
                boolean needPlayingSync = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    needPlayingSync = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist managerPlaylist = Audio573471_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updatePlaylistView();
                    updateModeIndicators();

                    if (needPlayingSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The spinner stops whether or not the manager had a playlist.
                stopRefreshProgress();
            } else if (!Audio573471_PlaylistManager.BROADCAST_PLAYLIST_SAVED.equals(action)
                    && Audio573471_PlaylistManager.BROADCAST_ERROR.equals(action)) {
                // Only ERROR_EXPANDING changes anything, ending the spinner; valueOf throws on a
                // status name it does not know.
                String statusText = intent.getStringExtra(Audio573471_PlaylistManager.EXTRA_STATUS);
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reposts itself every 1000 ms while the service is playing; the chain ends once playback
     * stops, the service reference is null or seekBar has been cleared.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 from the service shows as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));

                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Visibility that the next blink step applies; it is flipped after each step.
     */
    private boolean blinkVisible = false;

    // Toggles the current time text on and off while playback is paused.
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
     * Starts the pause blink; stopTimeBlink ends it.
     */
    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The blink is stopped only when the time view is known, and that view is then made visible so
     * it cannot stay hidden mid-blink.
     */
    private void stopTimeBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Views looked up lazily and cached; onStop clears titleView and seekBar, and playTrack clears
     * titleView, so they are found again on next use.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One toast reused by showToast, so a new message replaces the text of the last one.
     */
    private Toast infoToast = null;

    /**
     * Finds the view on first use and does nothing if the layout has no such view.
     */
    private void setCurrentTimeText(String current) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(current);
        }
    }

    private void setTotalTimeText(String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so later checks still see
     * the last title.
     */
    private void setTitleText(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Builds share text: the title, then artist, album and year in parentheses, each only if
     * non-empty, then the URL when the item asks to share it. Example: title 'Song', artist 'A',
     * empty album and year '2001' gives 'Song (A, 2001)'.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackInfoText = "";
        if (item != null) {
            String defTitle = item.title;
            if ((defTitle != null) && (defTitle.length() > 0)) {
                String title = defTitle;
                String artistInfo = item.artist;
                String artistName = item.album;
                String artistYear = item.year;
                boolean hasArtistInfo = ((artistInfo != null) && (artistInfo.length() > 0));
                boolean hasArtistName = ((artistName != null) && (artistName.length() > 0));
                boolean hasArtistYear = ((artistYear != null) && (artistYear.length() > 0));
                if (hasArtistInfo || hasArtistName || hasArtistYear) {
                    title += " (";
                    if (hasArtistInfo) {
                        title += artistInfo;
                        if (hasArtistName) {
                            title += ", " + artistName;
                        }
                        if (hasArtistYear) {
                            title += ", " + artistYear;
                        }
                    } else if (hasArtistName) {
                        title += artistName;
                        if (hasArtistYear) {
                            title += ", " + artistYear;
                        }
                    } else if (hasArtistYear) {
                        title += artistYear;
                    }
                    title += ")";
                }
                // The URL is appended only on this titled path; an untitled item falls back to its
                // URL below.
                if (item.shouldShareUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                trackInfoText = title;
            } else {
                // With no title the URL alone is used; with neither, the listening text is
                // formatted with an empty string.
                String defUrl = item.url;
                if ((defUrl != null) && (defUrl.length() > 0)) {
                    trackInfoText = item.url;
                }
            }
        }
        String nowPlayingText = getString(R.string.listening_to, trackInfoText);
        return nowPlayingText;
    }

    /**
     * Routes taps on the control bar: play, pause and stop go to the service, previous and next go
     * to the service or move the local index, and the two indicators change the modes.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the play intent, which names its
                    // current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent pi = new Intent(audioService.getPlayAction(),
                            null, this,
                            audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    pi.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", trackIndex);
                    pi.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
                    startService(pi);
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop do nothing until a service reference exists.
                if (audioService != null) {
                    Intent pi = new Intent(audioService.getPauseAction(),
                            null, this,
                            audioService.getClass());
                    startService(pi);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent pi = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(pi);
                }
            } else if (viewId == R.id.prev) {

                // When the service holds this list it moves tracks itself; otherwise only the
                // local current index moves and the rows redraw, with nothing played.
                if (isPlayingCurrentPlaylist()) {
                    Intent pi = new Intent(audioService.getPreviousAction(),
                            null, this,
                            audioService.getClass());
                    startService(pi);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {

                if (isPlayingCurrentPlaylist()) {
                    Intent pi = new Intent(audioService.getNextAction(),
                            null, this,
                            audioService.getClass());
                    startService(pi);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes, with a toast naming the new
                // state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int currentId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem currentItem = shuffleMenu.findItem(currentId);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int currentId;

                // default sits before OFF, so any other mode marks the off item.
                switch (repeatMode) {
                    default:
                    case OFF:
                        currentId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        currentId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        currentId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem currentItem = repeatMenu.findItem(currentId);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Builds the options menu: the share item is pinned to the bar while shuffleButtonEnabled is
     * true and removed otherwise, and the refresh item stays only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shuffleButtonEnabled) {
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

        // A spinner asked for before the menu existed is shown now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu. Shuffle items leave handled false so the base class also sees
     * them; the method returns true unless an item is left unhandled and the base class returns
     * false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent pi = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(pi);
                }
                break;
            // Share text comes from the service's current track, else from this list's current
            // item, else from the app title.
            case R.id.share:
                handled = true;
                String shareText = "";
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String title = audioService.getCurrentTitle();
                    // A no_track title is not shared.
                    if ((title != null) && (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.shouldShareUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppTitle(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            case R.id.refresh:
                handled = true;
                // The list position is saved before the expand replaces the playlist.
                savePlaybackState();
                expandPlaylist();
                break;
            case R.id.goto_current_track:
                handled = true;
                // This item shows a toast and nothing else.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                handled = false;
                // Repeat items count as handled only when a playlist exists; without one they go
                // on to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            boolean result = super.onOptionsItemSelected(item);
            if (!result) {
                return false;
            }
        }

        return true;
    }

    /**
     * A row tap plays that index; negative indexes are ignored.
     */
    @Override
    public final void onPlaylistItemSelected(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
    }

    /**
     * Builds a row's context menu: each entry's group id names the action and its item id carries
     * the row index, which onContextItemSelected reads back.
     */
    @Override
    public final void onPlaylistContextMenu(ContextMenu menu, int index) {

        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Group 6 starts the track info fetch.
                int submenuGroupId = 6;
                menu.add(submenuGroupId,
                        index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                // The ringtone entry needs a phone radio.
                if (hasTelephony()) {
                    menu.add(ContextMenu.FIRST, index, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

            // A downloadable item's entries follow its cache state.
            if ((item != null) && item.isDownloadable() && !item.source.isLiveStream()) {
                // CacheItem.empty() is used while the cache service is unbound.
                CacheItem cacheItem = (audioCacheService != null) ? audioCacheService.getItem(item.url) : CacheItem.empty();
                // A kept file offers play-downloaded and delete; a queued or running download
                // offers cancel; any other state offers download-and-play and download.
                if (cacheItem.keepFile) {
                    menu.add(15, index, 0, R.string.audio_context_menu_play_downloaded);
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                } else if ((cacheItem.state == CacheItem.CacheState.QUEUED)
                        || (cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
                menu.add(14, index, 0, R.string.audio_context_menu_play);
                // Pause, stop and start-over appear only when the service holds this playlist.
                if ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    menu.add(18, index, 0, R.string.audio_context_menu_start_over);
                }
            }
        }
    }

    /**
     * Dispatches context items by group id; the item id is the row index, and -1 marks an entry
     * not built here, which goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        int messageId;

        Intent shareIntent;

        switch (groupId) {
            // Sound entries need WRITE_SETTINGS first: with it, storage permission is checked
            // next; without it, a dialog asks, and the choice waits in pendingRequestCode and
            // pendingTrackIndex.
            case ContextMenu.FIRST:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            case 4:
                // Shares one row; with no track at that index or no playlist, a toast appears and
                // nothing is shared.
                shareIntent = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String text = buildNowPlayingText(track);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppTitle(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            case 6:
                // The chosen track waits in pendingTrackItem; showDialog(3) opens the progress
                // dialog, whose onPrepareDialog starts the fetch.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        pendingTrackItem = track;
                        showDialog(3);
                    }
                }
                return true;
            // Download and play: a play intent for this row is wrapped in a PendingIntent that
            // goes to the cache service with the download request.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if ((track != null) && track.isDownloadable() && !track.source.isLiveStream()) {
                        // IdGenerator.next() gives each PendingIntent its own request code, so a
                        // later one with the same target does not replace an earlier one.
                        int requestCode = IdGenerator.next();
                        Playlist contextPlaylist = playlist;
                        String title = track.title;

                        Intent playItent = new Intent("com.soltevo.jalil_palermo.audio.action.PLAY",
                                null, this, AudioService.class);
                        // The play intent carries the row index, player type 0, the playlist id,
                        // the manager's action prefix and the title when there is one.
                        playItent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", position);
                        playItent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
                        if (contextPlaylist != null) {
                            playItent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_ID", contextPlaylist.id);
                        }
                        playItent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio573471_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playItent.putExtra("com.soltevo.jalil_palermo.extra.TITLE", title);
                        }
                        // A second PendingIntent, for the manager's load intent on the saved
                        // playlist file, rides along inside the play intent.
                        Intent loadIntent = Audio573471_PlaylistManager.createLoadIntent(this, "Audio573471_playlist.json");

                        playItent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playItent, 0);

                        // A null PendingIntent falls to the toast below; otherwise the download
                        // goes to the bound cache service, or to a newly started cache service
                        // with the URL and autoplay extras when unbound.
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.url, false, true, autoPlayIntent);
                            } else {
                                Intent i = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", track.url);
                                i.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY", true);
                                i.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(i);
                            }
                            break;
                        }
                        messageId = R.string.error_unable_to_start_audio_service;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Plain download: enqueued on the bound cache service, or sent as a DOWNLOAD intent
            // with autoplay off when unbound.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if ((track != null) && track.isDownloadable() && !track.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(track.url);
                        } else {
                            Intent i = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            i.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", track.url);
                            i.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                return true;
            case 13:
                // Cancel acts only while the cache service is bound.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.url);
                    }
                }
                return true;
            case 14:
            case 15:
                // Play and play-downloaded both go through playTrack with the row index.
                playTrack(position);
                break;
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // track is its current one.
                    boolean change = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (change) {
                        audioService.playerType = 0;
                        audioService.setPlayOnLoad(false);
                        Intent pi = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pi);
                    }
                }
                return true;
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean change = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (change) {
                        audioService.playerType = 0;
                        audioService.setPlayOnLoad(false);
                        Intent pi = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(pi);
                    }
                }
                return true;
            // Start over: on the service's current track it seeks to 0 and zeroes the stored
            // progress; on another row it only zeroes the stored progress, which needs the cache
            // service. Rows redraw only when something changed.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    boolean change = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (change) {
                        audioService.playerType = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUrl(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUrl(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Delete goes to the bound cache service, or as a DELETE intent when unbound.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.url);
                        } else {
                            Intent i = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            i.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", track.url);
                            startService(i);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Saves the list position and current track each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
    }

    /**
     * For an expandable playlist, the manager's saved status picks the action on return: EXPANDED
     * starts a new expand, SAVED loads the file with a nonzero max age, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio573471_PlaylistManager.getSavedStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves the info dialog state, refresh flags and title; onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the info dialog is up with its view; otherwise
        // onCreate reads the default 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Writes list position, playback state name and current index to this activity's own
     * preferences; does nothing before layoutManager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as with an empty list; 0 is stored instead.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Binds both services and registers the three receivers, then refreshes the controls from
     * whatever service reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The playback service is bound with a START intent and player type 0; serviceBinding
        // blocks a second bind until onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent i = new Intent("com.soltevo.jalil_palermo.audio.action.START",
                    null, this, AudioService.class);
            i.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
            bindService(i, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            // bindService's result is kept as the bound flag; audioCacheService stays null until
            // the connection callback runs.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.soltevo.jalil_palermo.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.soltevo.jalil_palermo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.soltevo.jalil_palermo.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.soltevo.jalil_palermo.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.soltevo.jalil_palermo.broadcast.ERROR");

            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.soltevo.jalil_palermo.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.soltevo.jalil_palermo.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.soltevo.jalil_palermo.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        // Manager broadcasts: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.soltevo.jalil_palermo.Audio573471.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.soltevo.jalil_palermo.Audio573471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(Audio573471_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            playlistManagerFilter.addAction(Audio573471_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            playlistManagerFilter.addAction(Audio573471_PlaylistManager.BROADCAST_ERROR);

            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        updateServiceState();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds, unregisters, and clears views that get looked up
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio573471_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Both flags are checked, so a bind still pending at stop is also released.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            // Cleared here so later cache passes and menu builders see the cache service as gone.
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These cached views are looked up again on next use.
        titleView = null;
        seekBar = null;

        // A running spinner is cleared and refreshInProgress reset with it.
        stopRefreshProgress();
    }

    /**
     * Applies the toolbar's colours to the control bar: a background of -1 leaves it alone, and a
     * text colour of -1 makes applyThemeColors read the tint from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * With the menu item present the spinner goes in at once; otherwise the request is kept for
     * onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgress = false;
    }

    /**
     * True when both are known and the service's playlist is the same playlist as this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) &&
        playlist.isSamePlaylist(audioService.getPlaylist())) ?
                        true : false;
    }

    /**
     * Below Android M there is no runtime check, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Asks the user to allow WRITE_SETTINGS: OK opens the system screen for this package with
     * request code 50, and cancel or dismiss forgets the pending choice.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.soltevo.jalil_palermo"));
                        // onActivityResult checks code 50 and retries with the remembered choice.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Defaults to true when no TelephonyManager is available; otherwise any phone type other than
     * NONE counts.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    /**
     * Second permission step, needing WRITE_EXTERNAL_STORAGE. With it, codes 1, 2 and 3 set a
     * ringtone, notification or alarm sound and the pending choice is cleared; without it, a
     * rationale dialog or the system prompt asks, with the sound code as request code.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        boolean hasWriteExternalStorage = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!hasWriteExternalStorage) {

            // When a rationale should be shown, the system prompt waits for OK on this dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingRequestCode, set above, so
                                // onRequestPermissionsResult knows the sound kind.
                                ActivityCompat.requestPermissions(Audio573471.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One builder serves both permission dialogs: OK and Cancel share a click listener that tells
     * them apart by button.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Codes 1 to 3 set the remembered track as the matching sound when granted; other codes go to
     * the base class. The pending choice is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 1: {

                // An empty grant array, as when the request is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 returns from the write-settings screen: a granted permission resumes with the
     * pending choice, which may still ask for storage; a refusal clears it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {

            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for ringtones a phone radio; each failure shows its own toast. Otherwise the item, playlist
     * folder and type go to SetRingtoneService.
     */
    private void setAsRingtoneType(int trackIndex, int typeIndex) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex)) ?
                        playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        String typeName = getSoundTypeName(typeIndex);
                        String errorMessage = getString(R.string.unable_to_set_live_stream, typeName);
                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(this, errorMessage, duration).show();
                    } else {

                        if ((!hasTelephony()) && (typeIndex == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Audio573471.this, SetRingtoneService.class);
                            intent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.RINGTONE_TYPE", typeIndex);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(typeIndex)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value; the
     * callers here pass only those three.
     */
    private String getSoundTypeName(int typeIndex) {
        String typeName;
        switch (typeIndex) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + typeIndex);
        }
        return typeName;
    }

    /**
     * Plays a row: the local current index moves first, then the service gets this playlist and a
     * play intent for the index. Nothing is sent when no adapter, item or service is known.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter at the same index, so a row that does not exist sends
        // nothing.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setPlayOnLoad(false);

                Intent i = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                i.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", index);

                startService(i);

                // Dropping the cached title view makes the next title change look it up again.
                titleView = null;

                // If the service is not bound, the play intent also serves to bind it; otherwise
                // the controls refresh right away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(i, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updateServiceState();
                }
            }
        }
    }

    /**
     * Shows pause in place of play only when visible is true and the service holds this playlist;
     * exactly one of the two buttons is shown when both exist.
     */
    private void updatePlayPauseButtons(boolean visible) {
        boolean playing = false;

        if ((visible) && isPlayingCurrentPlaylist()) {
            playing = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the control bar from the service: with this playlist playing it enables the seek
     * bar, sets range, times and title and starts progress updates; otherwise it resets everything
     * to the no_track state.
     */
    private void updateServiceState() {

        // Looked up every time, since onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {

                    // The duration sets the seek bar range, so progress uses the same units as
                    // getPosition.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the title view is not cached yet, no title
                    // was set, or it shows no_track.
                    if ((titleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTitleText(audioService.getCurrentTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 shows as 0:00, as for the position.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second updater while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh; only user drags seek, and only when the
                // service holds this playlist, while the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
                });

                // The buttons follow the service's own playing flag here.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // No service, or another playlist playing: disabled seek bar, zero times, no_track
                // title, no blink, and redrawn rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));

                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml. The stored value is not
     * changed here.
     */
    private boolean isNewErrorHtml(String errorHtml) {
        if ((errorHtml != null) && !errorHtml.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    private boolean cachedFileExists(String filePath) {
        // The cache item holds the file's full path. This is false while the cache service is
        // unbound.
        return (audioCacheService != null) && (filePath != null) && (filePath.length() > 0)
                && new File(filePath).exists();
    }

    // Carries the current track position over to a newly loaded playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new playlist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds the screen's field, which both callers set to the
                // new playlist just before, no index needs carrying over.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // A service holding a different playlist is left alone, and the new list is
                    // not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if its item there is the track the service is
                    // on; otherwise the new list is searched for that track, first by item and
                    // then by URL. Example: index 3 holding another track while the current track
                    // sits at 5 in the new list gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.sameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // An index that was not found, -1, leaves the new playlist's index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The new playlist is handed over even when the service had none before. playerType is
            // set to 0 at every hand-over in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Sets the shuffle mode on this list and the service's list, redraws the indicator, stores the
     * mode, and shows the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // shuffle() runs each time SHUFFLE is set, so choosing it again reorders again.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when its order differs from this list's, so a
            // service list already in the same order is not shuffled a second time.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist)))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name in the player preferences; getShuffleMode reads it back.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL and any other mode get the plain shuffle icon with the dimmed tint; SHUFFLE keeps
     * the current image and gets the control tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimmedTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimmedTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The repeat mode goes to the service through setRepeatMode and to this list's field, then is
     * drawn and stored like the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon in the control tint,
     * ALL_TRACKS the repeat icon in the control tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(dimmedTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatButton.setColorFilter(
                            ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    // This filter replaces the theme colour filter set just above, so the icon
                    // ends up in controlTint.
                    repeatButton.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(dimmedTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the stored shuffle mode, SEQUENTIAL when none is stored; valueOf throws for a stored
     * name that is not a constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else
            if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup for the repeat mode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else
            if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Modes live in this named preferences file, apart from the per-activity preferences that hold
     * the list position.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.soltevo.jalil_palermo.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Ignores empty messages; the single toast is made once with empty text and then reused.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (infoToast == null) {
                infoToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (infoToast != null) {
                infoToast.setText(message);
                infoToast.show();
            }
        }
    }

    /**
     * Sets controlTint and dimmedTint and paints the control bar. A themeColor of -1 reads the
     * tint from the toolbar theme, leaving controlTint as it was when that theme is not set.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int resId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            if (resId != 0) {
                themeColor = ThemeUtils.getThemeTint(ThemeUtils.getThemeContext(this, resId));
                controlTint = themeColor;
            }
        } else {
            controlTint = themeColor;
        }

        // dimmedTint defaults to controlTint and is replaced by an accent tint from the toolbar
        // theme when one is set.
        dimmedTint = controlTint;

        int resId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if (resId != 0) {
            dimmedTint = ThemeUtils.getAccentTint(ThemeUtils.getThemeContext(this, resId), controlTint);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(controlTint);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(controlTint);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }

        // The mode indicators start dimmed; updateShuffleIndicator and updateRepeatIndicator later
        // tint them by mode.
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(dimmedTint, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(dimmedTint, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(controlTint);
        }
    }

    /**
     * Asks the manager service to load the saved playlist file with the given max age; the outcome
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent load = new Intent(Audio573471_PlaylistManager.ACTION_LOAD,
                null, this, Audio573471_PlaylistManager.class);
        load.putExtra(Audio573471_PlaylistManager.EXTRA_FILENAME,
                "Audio573471_playlist.json");
        load.putExtra(Audio573471_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(load);
    }

    /**
     * Starts a rebuild through the manager: an empty playlist with this screen's key, modes and id
     * becomes the manager's current one, and the intent names the four track resource arrays and
     * the file to save to afterwards. The EXPANDED broadcast or an ERROR_EXPANDING error stops the
     * spinner started here.
     */
    private void expandPlaylist() {
            Intent expand = new Intent(Audio573471_PlaylistManager.ACTION_EXPAND,
                        null, getApplicationContext(), Audio573471_PlaylistManager.class);
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.key = "Audio573471/playlist_1013524_865048_573471";
            builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            // The id is this class's name, the same id the directly built playlist gets in
            // onCreate.
            builder.id = getClass().getName();
            Audio573471_PlaylistManager.setCurrentPlaylist(builder.build());
            expand.putExtra(Audio573471_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio573471_track_files);
            expand.putExtra(Audio573471_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio573471_track_titles);
            expand.putExtra(Audio573471_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio573471_track_descriptions);
            expand.putExtra(Audio573471_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio573471_track_types);
            expand.putExtra(Audio573471_PlaylistManager.EXTRA_FILENAME, "Audio573471_playlist.json");
            expand.putExtra(Audio573471_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
            startService(expand);
        startRefreshProgress();
    }

    /**
     * The manager saves the playlist it holds, so this screen's playlist is put there before the
     * save starts.
     */
    private void savePlaylist() {
            Intent save = new Intent(Audio573471_PlaylistManager.ACTION_SAVE,
                        null, this, Audio573471_PlaylistManager.class);
            save.putExtra(Audio573471_PlaylistManager.EXTRA_FILENAME,
                        "Audio573471_playlist.json");
            Audio573471_PlaylistManager.setCurrentPlaylist(playlist);
            startService(save);
    }

    /**
     * Shows the current playlist: the adapter is made once and afterwards only given the new
     * playlist, the list scrolls to the saved row, and a pending auto-play is tried when a service
     * is known.
     */
    private void updatePlaylistView() {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                                this, this,
                                playlist, R.layout.audio_list_row_audio573471);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex comes from savePlaybackState, and is 0 if never saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // An explicit track plays only if the service is stopped, or paused on a different
            // playlist. The request is used up either way.
            if (autoPlayTrack >= 0) {
                // Example: a service paused on this list with AutoPlayTrack 2 plays nothing, and
                // the request is still cleared.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without any request the method returns before the reset below, as
                // autoPlayPending is already false.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reconciles each playlist row with the cache service on a background thread and reports
     * whether any entry changed, so the UI thread redraws the rows only then.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio573471 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            // The activity's fields are read from the background thread; the loops stop early once
            // the task is cancelled.
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;
            // onStop may null the activity's field while this runs, so one reference is kept.
            AudioCacheService cacheService = activity.audioCacheService;
            if ((currentPlaylist != null) && (cacheService != null)) {
                // The two network settings are read once per pass.
                boolean keepDownloadedAudio = NetworkState.isCacheKeepEnabled();
                boolean autoDownloadAudio = NetworkState.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The service's item is used only when it plays this playlist; otherwise
                    // AudioItem.empty() is compared against each row.
                    AudioItem serviceItem = (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();

                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isServiceTrack = item.isSameTrack(serviceItem);

                            // For a downloaded entry: a kept file that is gone, or any kept file
                            // while keeping is off, loses its downloaded mark; a DOWNLOADED entry
                            // becomes kept if its file exists and keeping is on, and goes back to
                            // NONE otherwise.
                            if (cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.keepFile) {
                                    boolean downloadCheck = keepDownloadedAudio && activity.cachedFileExists(cacheItem.filePath);
                                    if (!downloadCheck) {
                                        cacheService.setItemDownloaded(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloadCheck = keepDownloadedAudio && activity.cachedFileExists(cacheItem.filePath);
                                    if (downloadCheck) {
                                        cacheService.setItemDownloaded(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, a QUEUED downloadable non-live row is
                                // queued again; a PLAYING or STREAMING row is set to STOPPED
                                // unless it is the service's track on this playlist.
                                if (autoDownloadAudio && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        cacheService.enqueueDownload(item.url);
                                    }
                                } else
                                if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {

                                    if (!samePlaylist || !isServiceTrack) {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The service's current track on this playlist is marked STREAMING or
                            // PLAYING while playing, PAUSED while paused, and left as it is
                            // otherwise.
                            if (samePlaylist && isServiceTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without a playback service only the download marks are reconciled; play
                    // states are left untouched.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);

                                if (cacheItem.keepFile) {
                                    boolean downloadCheck = keepDownloadedAudio && activity.cachedFileExists(cacheItem.filePath);
                                    if (!downloadCheck) {
                                        cacheService.setItemDownloaded(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloadCheck = keepDownloadedAudio && activity.cachedFileExists(cacheItem.filePath);
                                    if (downloadCheck) {
                                        cacheService.setItemDownloaded(url, true);
                                    } else {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            // The flag is boxed for onPostExecute.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws the rows only when the pass changed something and was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;

            if (!isCancelled() && modified && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The running pass, if any; startCacheUpdate replaces it and onStop cancels it.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Loads ads into the content ad layout when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, adLayout);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the screen in order: broadcast manager, controls, list, restored state, auto-play
     * request, then the playlist, either requested from the manager or built from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio573471_activity_title);

        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            // The controls layout replaces the stub, and NO_ID leaves the inflated root with its
            // own id; the stub is hidden if inflate yields null.
            controlsView.setLayoutResource(R.layout.music_controls);
            controlsView.setInflatedId(ViewStub.NO_ID);
            View controls = controlsView.inflate();
            if (controls == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub has been inflated.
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

        ImageButton controls = (ImageButton) findViewById(R.id.prev);
        if (controls != null) {
            controls.setOnClickListener(this);
        }

        controls = (ImageButton) findViewById(R.id.next);
        if (controls != null) {
            controls.setOnClickListener(this);
        }

        controls = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (controls != null) {
            controls.setOnClickListener(this);
        }

        controls = (ImageButton) findViewById(R.id.indicator_repeat);
        if (controls != null) {
            controls.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        boolean infoVisible = false;
        // Restores what onSaveInstanceState wrote; a pending info fetch counts as the info dialog
        // being up.
        if (savedInstanceState != null) {
            showingTrackInfo = infoVisible = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                infoVisible = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is put back at once.
            if (statusText != null) {
                setTitleText(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is wanted only on a fresh start that did not come from a notification; a
        // recreated screen leaves the current playback alone.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification) ? true : false;

        // If the manager is already loading or expanding, no new request is sent and this screen
        // waits for its broadcast.
        boolean needUpdatePlaylist = !Audio573471_PlaylistManager.isLoadingOrExpanding(this);
        if (needUpdatePlaylist) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio573471_track_types,
                    R.array.Audio573471_track_files);
            if (playlistExpandable) {

                needRefreshAction = true;
                // While the info dialog is up or its fetch is pending, the load passes a max age
                // of 0 instead of the usual value.
                loadPlaylist((!showingTrackInfo && !infoVisible) ? 86400000L : 0L);
            } else {
                // A non-expandable list is built from the resource arrays here, with the stored
                // modes, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio573471/playlist_1013524_865048_573471";
                builder = builder.fromResources(this, R.array.Audio573471_track_files,
                        R.array.Audio573471_track_titles,
                        R.array.Audio573471_track_descriptions,
                        R.array.Audio573471_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();

                updatePlaylistView();
            }

        } else {
            // On a fresh start the expandable flag is worked out even though no request is sent;
            // on a restore the saved flags stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio573471_track_types,
                        R.array.Audio573471_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expand already under way shows the spinner.
            if (Audio573471_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, adLayout);

        // -1 makes applyThemeColors read the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Text for the track info dialog, drawn by loadTrackInfoInHTML and saved across restarts; a
     * null or empty section is hidden.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Dialog 2 is the track info dialog and dialog 3 the fetching progress dialog; any other id
     * goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is replaced each time this dialog is created, and
                // loadTrackInfoInHTML fills this view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            cancelFetchingTrackInfo();
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Stops any info fetch and drops the service reference before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        cancelFetchingTrackInfo();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Runs each time a managed dialog is shown: dialog 2 is refilled while still showing, and
     * dialog 3 starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                loadTrackInfoInHTML();
            }
        } else
        if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams get a metadata fetch; other tracks get an asset or remote info
                // task, both with a listener bound to this item.
                if (item.source.isLiveStream()) {
                    // A live stream is queried only when its URL differs from lastBadHtml.
                    // Otherwise empty info is shown without a fetch.
                    if (isNewErrorHtml(item.url)) {
                        pendingTrackItem = item;

                        // Fetches stream metadata for the item's URL through a listener bound to
                        // this screen and item.
                        MetadataFetchTask task = new MetadataFetchTask(new Audio573471AudioDataListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] {item.url});
                    } else {
                        // No fetch: the info dialog is shown with empty metadata.
                        updateWithAudioData(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    TrackInfoCallback callback = new Audio573471TrackInfoListener(this, item);
                    // Asset path: with folder 'sounds' and URL 'a.mp3' it is 'sounds/a.mp3'; a
                    // null or empty folder uses the URL as is.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String url = item.url;
                            String folderName = playlist.folder;
                            String audioFileUrl = ((folderName == null) ||
                                                    ("".equals(folderName))) ? url :
                                        (folderName + "/" + url);
                            AssetFileDescriptor afd = getAssets().openFd(audioFileUrl);
                            task.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio573471ShowInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Any other track has its info read from its URL by a remote task.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] {item.url});
                    }
                }
            } else {
                // With nothing pending, as after a restore with no request, the progress dialog
                // goes away and a toast says that the track info could not be got.
                if (handler != null) {
                    handler.post(new Audio573471InfoFailedRunnable(this));
                }
            }
        }
    }

    /**
     * Created with the activity on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();

    /**
     * A live stream's status, or empty metadata, becomes the track info dialog. The fetch is over
     * first, so a later save or cancel does not see it; the dialogs change through the handler,
     * because this also runs while the progress dialog is being prepared.
     */
    void updateWithAudioData(final AudioItem item, final TrackMetadata metadata) {
        // Ending the fetch first clears trackInfoTask and pendingTrackItem before the dialogs
        // change.
        cancelFetchingTrackInfo();

        handler.post(new Runnable() {
            @Override
            public final void run() {
                // The progress dialog goes, the fields are filled, and the scroll offset is reset;
                // showDialog(2) then runs onPrepareDialog, which fills the view again now that
                // trackInfoScrollY is 0.
                removeDialog(3);
                setAudioItemInfo(item, metadata);
                loadTrackInfoInHTML();
                showingTrackInfo = true;
                updateTrackInfoPane();
                showDialog(2);
            }
        });
    }

    /**
     * The fetch is over or given up: a running task is cancelled, and no item stays pending.
     */
    void cancelFetchingTrackInfo() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // pendingTrackItem is cleared even when no task was running.
        pendingTrackItem = null;
    }

    /**
     * Each new track info opens at the top of the dialog's scroll pane.
     */
    void updateTrackInfoPane() {
        trackInfoScrollY = 0;
    }

    /**
     * Puts the trackInfo fields into the track info view, once it exists: the title, and every
     * other section with its heading and divider only when its text is not empty.
     */
    void loadTrackInfoInHTML() {
        // Before the dialog is first created there is no view to fill.
        if (trackInfoView == null) {
            return;
        }
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
            // An empty or null title shows the track_has_no_title string.
            titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                    trackInfoTitle : getString(R.string.track_has_no_title));
        }
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                trackInfoDescription);

        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        if (scroll != null) {
            // Posted, so it runs after the text is laid out and can reach the offset.
            scroll.post(new Runnable() {
                @Override
                public final void run() {
                    scroll.scrollTo(0, trackInfoScrollY);
                }
            });
        }
    }

    /**
     * Hides heading, divider line and text together when the text is null or empty; the text is
     * set either way.
     */
    private void showSection(int headingId, int lineId, int textId, String text) {
        int visibility = ((text == null) || (text.length() == 0)) ? View.GONE : View.VISIBLE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Fills the info fields from a live stream's metadata: the title with the description after a
     * blank line when there is one, and a status block with listener counts and bitrate. Empty
     * metadata leaves only the title and the item's description.
     */
    private void setAudioItemInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        // TrackMetadata.empty() is compared by reference, so only that exact object counts as
        // empty.
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            String lineEnd = System.getProperty("line.separator");
            // Example: title 'Radio' with description 'News' gives 'Radio', two line separators,
            // then 'News'.
            trackInfoTitle = ((metadata.getDescription().length() > 0) ?
                    (item.title + lineEnd + lineEnd + metadata.getDescription()) :
                    item.title);
            // A status of 0 reads as offline and any other value as online, followed by current
            // and unique listeners, peak, maximum and bitrate, one per line.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineEnd)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineEnd)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(lineEnd)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(lineEnd)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // A stream's status has no artist, album or year, so those sections stay hidden for it.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The item's own description fills the description section in both cases.
        trackInfoDescription = item.description;
    }

}
