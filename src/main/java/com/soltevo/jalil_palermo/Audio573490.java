/*
 * Drives one audio playlist screen: it obtains a playlist, shows it in a RecyclerView, and
 * controls playback by sending intents to a bound AudioService, while local broadcasts from that
 * service keep the controls up to date. The playlist is either built at once from resource arrays
 * or requested from a playlist manager service, which loads, expands and saves a JSON file and
 * reports back by broadcast. Each playlist that arrives is merged into the service's copy so that
 * both agree on the tracks and the current index. A second bound service manages downloaded audio,
 * and a background task brings its per-track cache records in line with the files on disk and with
 * the playing track. Services are bound and receivers registered in onStart and released in
 * onStop, so the service fields can be null outside that window and most uses check them.
 * Context-menu actions set ringtones after a two-step permission flow, share text, fetch track
 * info into a dialog, and start, cancel or delete downloads.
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
 * Implements the click, track-select and context-menu callbacks, so the control buttons and the
 * playlist adapter all report back to this activity.
 */
public class Audio573490 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Last text passed to setTrackTitle. It is compared with the no_track string to decide whether
     * a real title is showing, and it is saved across recreation under STATE_STATUS_TEXT.
     */
    private String statusText;

    /**
     * Key in the activity-private preferences for the first fully visible row; savePlaylistState
     * writes it and refreshPlaylistAdapter scrolls back to it.
     */
    private static final String STATE_LIST_INDEX = "listIndex";
    /**
     * Player state and current track index are written beside the list index each time
     * savePlaylistState runs.
     */
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";
    /**
     * Bundle keys for the refresh flags and the status text; onSaveInstanceState stores these
     * values and the saved-state block in onCreate reads them back.
     */
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's own playlist. It is replaced whole when the manager broadcasts a loaded or
     * expanded list, or by the service's copy in onServiceConnected when that copy holds the same
     * tracks. It stays null until one of those steps, or the resource build in onCreate, has run.
     */
    private Playlist playlist;

    private AudioCacheController pendingLoader;

    /**
     * True only on a fresh creation that was not launched from the notification. It is consumed,
     * meaning set false, by whichever of onServiceConnected or refreshPlaylistAdapter is first to
     * see both a playlist and the service.
     */
    private boolean autoPlayOnStart;

    /**
     * True when the resource arrays describe a list that the manager must expand. It gates loading
     * the file in onCreate, reloading it in onRestart and saving it in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist
     * is expandable.
     */
    private boolean refreshNeeded;

    /**
     * Deferred request to show the refresh spinner. showRefreshButton sets it when the menu does
     * not exist yet, and once onCreateOptionsMenu has found refreshItem the spinner is applied and
     * the flag cleared.
     */
    private boolean showRefresh;
    private MenuItem refreshItem;

    /**
     * Compared against a live stream's URL by isNewBadHtml and saved and restored across
     * recreation. Declared volatile, so a write made on another thread is visible without locking.
     */
    volatile String lastBadHtml;

    /**
     * Background color for the controls bar, taken from the toolbar swatch.
     */
    private int toolbarColor;
    /**
     * -1 means not yet resolved. onCreate fills it from AppUtils, and the share fallbacks pass it
     * when they build the app title.
     */
    int accentColor = -1;

    /**
     * Hold the sound-type request code and the track position across the asynchronous dialogs and
     * the system settings screen. -1 in either means no request is pending, and each end of the
     * ringtone flow resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestAction = -1;

    /**
     * Set from bindService's return value in onStart, so it can be true before cacheConnection has
     * delivered audioCacheService. Code that needs the service therefore tests audioCacheService
     * itself for null.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * At most one sync task is kept: startCacheSync cancels the previous one before replacing it,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Each receiver is registered in onStart only while its field is null, and is unregistered and
     * nulled in onStop, so a start after a stop registers a fresh instance.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set by playerConnection once the service is bound and cleared in onDestroy. A disconnect
     * clears only playerBound, so this field can still hold the old instance.
     */
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it is shared by every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    static private AndromoActivity.ParentReachabilityChecker parentHelper = new AndromoActivity.ParentReachabilityChecker();

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType audioSource = PlayerType.STREAM;

    /**
     * Created lazily by showToast and reused for each later message from that method.
     */
    private Toast toast = null;

    /**
     * Both tints start at the same value and are overwritten by applyToolbarColors, which onCreate
     * calls at its end and onToolbarSwatchReady calls again.
     */
    private int enabledTint = ~(1 << 29);
    private int disabledTint = ~(1 << 29);

    /**
     * Cached control views. Each setter looks its view up again while the field is null, and
     * onStop nulls the title view and the seek bar so they are found afresh after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * playerBound becomes true in onServiceConnected. bindRequested is true from the bindService
     * call onward, so onStart does not bind twice while a connection is pending, and onStop
     * unbinds even if the connection has not completed.
     */
    private boolean playerBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches for the context-menu entries. Each is checked when the menu is built and
     * again when its item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    static private boolean initialized = true;

    /**
     * The visibility that the blink runnable applies next to the current-time view; it flips on
     * every tick.
     */
    private boolean blinkVisible = false;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity,
     * which is the main thread. Posts from the track-info callbacks therefore run their UI work
     * there.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Track index from the start intent's AutoPlayTrack extra, with -1 meaning none. It takes
     * precedence over autoPlayOnStart and is reset to -1 once it has been used.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service. On connect it brings the controls up to date, reconciles
     * the two playlists and carries out any pending autoplay. Both autoplay sites need a playlist
     * and the service, so playback starts at whichever of this callback or refreshPlaylistAdapter
     * runs second.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is taken from the binder's serviceReference; the blink and
            // playlist steps below still test audioService for null before using it.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            playerBound = true;
            // If the service is already playing this song, activate all the UI
            // controls that are appropriate
            updateSeekBarUi();
            // If we are paused, start blinking
            if( audioService != null && isPlayingCurrentPlaylist() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
                if( blinkHelper != null ) {
                    blinkHelper.start();
                }
            }
            if( playlist != null && audioService != null ) {
                // Copy the playlist from the service, which is more likely
                // to be up to date.
                Playlist copy = audioService.getPlaylist();
                // A missing or empty service playlist is treated like a fresh service, and the
                // local list is pushed to it. When the service holds a non-empty list of other
                // tracks, neither inner branch changes anything, and the service keeps its own
                // list.
                if( copy != null && copy.size() != 0 ) {
                    // Handle possible stale playlist. Here we assume that the
                    // tracks in the playlist must be the same, but the order
                    // may or may not be the same.
                    if( playlist.isSamePlaylist(copy) ) {
                        // Adopting the service's copy keeps its order and current index, so the
                        // shuffle order and the selection shown here match what the service plays.
                        playlist = copy;
                        // must set track index
                        audioService.playerType = 0;
                        audioService.setPlayOnLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if( adapter != null ) {
                            adapter.setPlaylist(copy);
                        }
                    }
                }
                else {
                    // Push the playlist to the service to reduce the number of edge cases to deal with.
                    audioService.setPlaylist(playlist);
                    // must set track index
                    audioService.playerType = 0;
                    audioService.setPlayOnLoad(false);
                }

                // A track index passed in the start intent takes precedence over plain autoplay.
                // Both requests are cleared so that a later rebind does not start playback again.
                // Either plays only if the service is stopped, or paused on a different playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a service paused on this same playlist gives false, so returning to the
                // screen does not restart it; a service paused on another screen's list gives
                // true.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if( autoPlayTrack >= 0 ) {
                    if( canAutoPlay ) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if( autoPlayOnStart ) {
                    if( canAutoPlay ) {
                        playTrackAt(0);
                    }
                    // Don't autoplay again in case service is re-bound at any time
                    autoPlayOnStart = false;
                }
            }
            // (Re)set both indicators to whatever the playlist is now using
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its value.
            playerBound = false;
        }
    };

    /**
     * Connection to the download cache service. The first cache sync is started here because
     * CacheSyncTask skips all work until audioCacheService is set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected first and this screen's own cache file is merged
            // after it; the sync is started only after both calls.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio573490_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible. It is started when
     * playback is paused on this playlist, and stopBlinking stops it and also forces the view
     * visible again.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if( currentTimeView != null ) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and posts itself again on the seek bar every 1000 ms only while
     * the service reports playing, so the loop ends by itself at pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if( audioService != null ) {
                if( seekBar != null ) {
                    int currentPosition = audioService.getPosition();
                    // -1 means no position is available: the bar is still given -1, which SeekBar
                    // clamps to its minimum, and the label shows 0:00.
                    if( currentPosition != -1 ) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if( audioService.isPlaying() ) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returning false opts this screen out of the superclass's custom window-color handling.
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported for analytics; several action handlers call this together with
        // getAnalyticsEventName.
        return getString(R.string.Audio573490_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent screens, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the share text for one track. With a title, whichever of artist, album and year are
     * present are joined in parentheses after it: title T, no artist, album B and year Y give T
     * (B, Y), and with all three absent only T remains. When the item asks for its URL to be
     * shared, the URL follows after a space. With no title, only the URL is used. The result is
     * always wrapped in the listening_to string.
     */
    private String nowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if( item != null ) {
            String title = item.title;
            if( title != null && title.length() > 0 ) {
                String descriptionArtist = item.artist;
                String descriptionAlbum = item.album;
                String descriptionYear = item.year;
                boolean descriptionArtistPresent =
                        (descriptionArtist != null && descriptionArtist.length() > 0);
                boolean descriptionAlbumPresent =
                        (descriptionAlbum != null && descriptionAlbum.length() > 0);
                boolean descriptionYearPresent =
                        (descriptionYear != null && descriptionYear.length() > 0);
                nowPlayingText = title;
                if( descriptionArtistPresent || descriptionAlbumPresent || descriptionYearPresent ) {
                    nowPlayingText = title + " (";
                    if( descriptionArtistPresent ) {
                        nowPlayingText += descriptionArtist;
                        if( descriptionAlbumPresent ) {
                            nowPlayingText += ", " + descriptionAlbum;
                        }
                        if( descriptionYearPresent ) {
                            nowPlayingText += ", " + descriptionYear;
                        }
                    }
                    else if( descriptionAlbumPresent ) {
                        nowPlayingText += descriptionAlbum;
                        if( descriptionYearPresent ) {
                            nowPlayingText += ", " + descriptionYear;
                        }
                    }
                    else if( descriptionYearPresent ) {
                        nowPlayingText += descriptionYear;
                    }
                    nowPlayingText += ")";
                }
                if( item.shouldShareUrl() ) {
                    if( nowPlayingText.length() > 0 ) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.url;
                }
            }
            else {
                String uri = item.url;
                if( uri != null && uri.length() > 0 ) {
                    nowPlayingText = item.url;
                }
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Second step of the ringtone flow, reached once system settings may be written. type is one
     * of the three REQUEST_CODE_*_PERMISSION values and also serves as the permission request
     * code, so onRequestPermissionsResult can tell which sound to set. index is the track
     * position, kept in pendingRequestAction for that callback. If the permission is already
     * granted, the sound is set at once and the pending pair is cleared.
     */
    private void checkStoragePermissionAndSet(int type, int index) {
        pendingRequestCode = type;
        pendingRequestAction = index;
        if( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED ) {
            // Should we show an explanation?
            if( ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and Cancel share this listener, so which tells them apart;
                                // any button other than OK abandons the pending request.
                                switch( which ) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio573490.this,
                                                new
                                                        String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestAction = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestAction = -1;
                    }
                });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // A type other than the three request codes does nothing here, but the pending pair is
            // still cleared.
            switch( type ) {
                case REQUEST_CODE_RINGTONE_PERMISSION:
                    setRingtoneFromList(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION_PERMISSION:
                    setRingtoneFromList(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM_PERMISSION:
                    setRingtoneFromList(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestAction = -1;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, with maxAgeMillis passed as
     * the MAX_AGE_MILLISECS extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, where NOT_LOADED leads on to expandPlaylist.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent startIntent = new Intent("com.soltevo.jalil_palermo.Audio573490.PlaylistManager.action.LOAD",
                null, this, Audio573490_PlaylistManager.class);
        startIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME",
                "Audio573490_playlist.json");
        startIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(startIntent);
    }

    /**
     * `TrackMetadata.empty()` is compared by identity as the no-metadata marker. With metadata, a
     * non-empty stream title is appended after a blank line. A non-zero `status` selects the
     * online text. Artist, album and year are always cleared, because this path fills only the
     * title, the stream block and the description.
     */
    private void populateTrackInfo(AudioItem item, TrackMetadata metadata) {
        if( metadata != null &&
            metadata != TrackMetadata.empty() ) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = metadata.getDescription().length() > 0 ?
                    item.title + newLine + newLine + metadata.getDescription() : item.title;
            // Five lines joined by the system line separator: online or offline status, current
            // and unique listeners, peak listeners, maximum listeners, then bitrate, each
            // formatted by its own string resource.
            trackInfoShoutcast = getString(metadata.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                    newLine +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                    newLine +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    newLine +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                    newLine +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Last step of an info fetch, called with the fetched metadata or with TrackMetadata.empty().
     * Clearing infoTask and gettingTrackInfo first means that a later cancel or state save no
     * longer treats a fetch as running. The dialog work is posted so that it runs on the main
     * thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        gettingTrackInfo = null;
        if( mainHandler != null ) {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // for it builds a new one through onCreateDialog.
                    removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                    populateTrackInfo(item, metadata);
                    // The scroll is reset to the top for a newly shown track; onPrepareDialog
                    // applies it once the dialog is laid out.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Tints the shuffle button with the enabled tint for SHUFFLE and the disabled tint for
     * SEQUENTIAL; only SEQUENTIAL and the default branch reset the drawable. The default branch
     * applies its tint itself and returns early, skipping the shared tint at the end.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if( indicator != null ) {
            int tintColor = enabledTint;
            switch( mode ) {
                case SHUFFLE:
                    tintColor = enabledTint;
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = disabledTint;
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(disabledTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's copy, then redraws the
     * indicator, stores the mode name under PLAYLIST_MODE, and shows the toast if one is given.
     * The service list is shuffled only when it does not already have the same order as the local
     * list.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if( playlist != null ) {
            playlist.shuffleMode = mode;
            if( mode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if( serviceList != null ) {
            serviceList.shuffleMode = mode;
            if( mode == Playlist.ShuffleMode.SHUFFLE && !(playlist != null && serviceList.hasSameOrder(playlist)) ) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                // commit writes synchronously. getShuffleMode reads this stored name on every
                // call, so the preference decides the mode that later code sees.
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if( toastText != null && toastText.length() > 0 ) {
            showToast(toastText);
        }
    }

    /**
     * Chooses the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise. ALL_TRACKS
     * and ONE_TRACK end with the enabled tint and OFF with the disabled tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if( indicator != null ) {
            int tintColor = enabledTint;
            switch( mode ) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    tintColor = enabledTint;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = enabledTint;
                    break;
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = disabledTint;
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(disabledTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, then on the local playlist, then on the indicator and in
     * the stored preference. A later getRepeatMode therefore returns the new mode even when
     * neither list exists.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if( audioService != null ) {
            audioService.setRepeatMode(mode);
        }
        if( playlist != null ) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if( toastText != null && toastText.length() > 0 ) {
            showToast(toastText);
        }
    }

    /**
     * OK and Cancel share one click listener, which has to switch on the button id. A cancel, such
     * as the back key, reaches only cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows pause and hides play only when the service is playing and holds this playlist; a
     * service playing another list still leaves the play button showing. Both views are looked up
     * the first time they are needed.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean currentlyPlaying = isPlaying && isPlayingCurrentPlaylist();
        if( playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if( playButton != null ) {
            if( currentlyPlaying ) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if( pauseButton != null ) {
            if( currentlyPlaying ) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false when the cache service is not bound, or when the file path is null or empty.
     */
    private boolean hasCachedFile(String uri) {
        return audioCacheService != null &&
                uri != null && uri.length() > 0 &&
                new File(uri).exists();
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. onPrepareDialog uses it to decide
     * between fetching a live stream's metadata and opening the dialog with empty metadata.
     */
    private boolean isNewBadHtml(String bad7Html) {
        return bad7Html != null && !bad7Html.equals(lastBadHtml);
    }

    /**
     * First step of the ringtone flow when system settings may not yet be written. After the user
     * confirms, the system write-settings screen for this package opens, and onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS_PERMISSION carries on with the saved pair. Declining or
     * cancelling clears the pair.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestCode = type;
        pendingRequestAction = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.soltevo.jalil_palermo"));
                                startActivityForResult(intent,
                                        REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestAction = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestAction = -1;
                    }
                });
    }

    /**
     * Makes the service hold pl with the right current index. If the service list is another
     * object with the same tracks, the service's current track is looked up in pl, first by item
     * and then by URL, and that index is set on pl when it is valid. If the tracks differ, the
     * method returns and the service keeps its own list. Example: the service index says 3, but
     * the service is playing the item that sits at position 5 in pl; indexOf finds 5, and pl's
     * current index becomes 5.
     */
    private void mergePlaylist(Playlist pl) {
        if( audioService != null &&
            pl != null ) {
            Playlist serviceList = audioService.getPlaylist();
            if( serviceList != null ) {
                if( !serviceList.isSameInstance(playlist) ) {
                    if( serviceList.isSamePlaylist(pl) ) {
                        int currentTrackIndex = serviceList.getCurrentIndex();
                        AudioItem currentTrackItem =
                                currentTrackIndex != -1 ? serviceList.getItem(currentTrackIndex) : null;
                        // The index is looked up again when the service list has none, or when its
                        // indexed item is not the track the service reports as current.
                        if( currentTrackIndex == -1 ||
                                !AudioItem.sameTrack(currentTrackItem, audioService.getCurrentItem()) ) {
                            // The stored service list does not have the right track index;
                            // find the current track in the new list.
                            currentTrackItem = audioService.getCurrentItem();
                            if( currentTrackItem != null ) {
                                int newIndex = pl.indexOf(currentTrackItem);
                                if( newIndex == -1 ) {
                                    newIndex = pl.indexOfUrl(currentTrackItem.url);
                                }
                                currentTrackIndex = newIndex;
                            }
                            else {
                                currentTrackIndex = -1;
                            }
                        }
                        if( pl.isValidIndex(currentTrackIndex) ) {
                            pl.setCurrentIndex(currentTrackIndex);
                        }
                    }
                    else {
                        return;
                    }
                }
                // Also reached in the same-instance case, which skips the index repair; pl takes
                // over the service's playback state before it is handed over.
                pl.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(pl);
            // must set track index
            audioService.playerType = 0;
        }
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String toastText) {
        if( toastText != null && toastText.length() > 0 ) {
            if( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if( toast != null ) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * A fadedToolbarAccentColor of -1 asks for the tint from the toolbar theme; if that theme
     * attribute resolves to 0, enabledTint keeps its previous value. The disabled tint is derived
     * from the enabled one. The transport buttons, times and title get the enabled tint, and
     * shuffle and repeat get the disabled tint until their update methods tint them again.
     */
    private void applyToolbarColors(int fadedToolbarAccentColor) {
        if( fadedToolbarAccentColor == -1 ) {
            // Try matching the main foreground color to the action bar title
            int resId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            if( resId != 0 ) {
                int color = ThemeUtils.getThemeTint(ThemeUtils.getThemeContext(this, resId));
                fadedToolbarAccentColor = color;
                enabledTint = fadedToolbarAccentColor;
            }
        }
        else {
            enabledTint = fadedToolbarAccentColor;
        }
        disabledTint = enabledTint;
        int resId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if( resId != 0 ) {
            // Set disabled tint to an alpha-darkened "normal" color
            disabledTint = ThemeUtils.getAccentTint(ThemeUtils.getThemeContext(this, resId), enabledTint);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if( playButton != null ) {
            playButton.setColorFilter(enabledTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if( pauseButton != null ) {
            pauseButton.setColorFilter(enabledTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if( trackTitle != null ) {
            trackTitle.setTextColor(enabledTint);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if( currentTime != null ) {
            currentTime.setTextColor(enabledTint);
        }
        ImageView prevIndicator = (ImageView)findViewById(R.id.prev);
        if( prevIndicator != null ) {
            prevIndicator.setColorFilter(enabledTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIndicator = (ImageView)findViewById(R.id.next);
        if( nextIndicator != null ) {
            nextIndicator.setColorFilter(enabledTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if( shuffleIndicator != null ) {
            shuffleIndicator.setColorFilter(disabledTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if( repeatIndicator != null ) {
            repeatIndicator.setColorFilter(disabledTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if( totalTime != null ) {
            totalTime.setTextColor(enabledTint);
        }
    }

    /**
     * Last step of the ringtone flow. It checks, in order, that external storage is mounted, that
     * a playlist exists, that the index is valid, that the item is not a live stream and, for the
     * ringtone type, that the device has a phone radio; the first failure shows a long toast.
     * Otherwise the item, the playlist folder and the type go to SetRingtoneService, whose result
     * comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneFromList(int ndx, int type) {
        String storageState = Environment.getExternalStorageState();
        if( Environment.MEDIA_MOUNTED.equals(storageState) ) {
            if( playlist != null ) {
                AudioItem item = (playlist.isValidIndex(ndx) ? playlist.getItem(ndx) : null);
                if( item != null ) {
                    if( item.source.isLiveStream() ) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if( !hasPhoneRadio() &&
                            type == RingtoneManager.TYPE_RINGTONE ) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if( totalTimeView == null ) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if( totalTimeView != null ) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects ndx in the local playlist, hands the whole playlist to the service and starts it
     * with a play intent that carries the index. The item is looked up through the adapter, so
     * nothing is sent when the adapter yields no item; without a bound service the selection is
     * kept but nothing plays.
     */
    private void playTrackAt(int ndx) {
        if( playlist != null ) {
            playlist.setCurrentIndex(ndx);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(ndx) : null;
        if( item != null ) {
            if( audioService != null ) {
                audioService.setPlaylist(playlist);
                // must set track index
                audioService.playerType = 0;
                audioService.setPlayOnLoad(false);
                // Send an intent to get activity service to begin work
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", ndx);
                startService(playIntent);
                // Clear the cached title view so it is looked up again
                trackTitleView = null;
                // Binding with the same intent lets onServiceConnected finish the UI update; when
                // already bound, the controls are refreshed directly.
                if( !playerBound ) {
                    bindRequested = true;
                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                }
                else {
                    // Make sure time and button states get updated
                    updateSeekBarUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if( currentTimeView == null ) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if( currentTimeView != null ) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases the type name and appends _event, which gives audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, and each caller in this class passes one of the three.
     */
    private String getRingtoneTypeName(int type) {
        int nameResId;
        switch( type ) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+type);
        }
        return getString(nameResId);
    }

    /**
     * The text is recorded in statusText even when the view cannot be found, so later checks
     * against no_track see the intended title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if( trackTitleView == null ) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if( trackTitleView != null ) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Hands a playlist description to the manager through its static current-playlist slot, then
     * starts the EXPAND action with the resource arrays and asks for a save afterwards. The
     * spinner stays up until a PLAYLIST_EXPANDED or expansion-error broadcast hides it. Shuffle
     * and repeat modes come from the preferences, so the expanded list keeps the user's choice.
     */
    private void expandPlaylist() {
        Intent startIntent = new Intent("com.soltevo.jalil_palermo.Audio573490.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio573490_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio573490/playlist_1013524_865048_573490";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio573490_PlaylistManager.setCurrentPlaylist(builder.build());
        startIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio573490_track_files);
        startIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio573490_track_titles);
        startIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio573490_track_descriptions);
        startIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio573490_track_types);
        startIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME",
                "Audio573490_playlist.json");
        startIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(startIntent);
        showRefreshButton();
    }

    /**
     * Creates the adapter on first use and otherwise gives it the current playlist, restores the
     * stored scroll position, then runs any pending autoplay by the same rule as
     * onServiceConnected. Returning early when there is no service leaves the autoplay request
     * pending for that callback.
     */
    private void refreshPlaylistAdapter() {
        if( recyclerView == null ) {
            return;
        }
        if( recyclerView.getAdapter() == null ) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio573490);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if( adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore visible item
        int itemNdx = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if( prefs != null ) {
            itemNdx = prefs.getInt(STATE_LIST_INDEX, 0);
            if( layoutManager != null ) {
                layoutManager.scrollToPosition(itemNdx);
            }
        }
        if( playlist == null ||
            audioService == null ) {
            return;
        }
        if( autoPlayTrack >= 0 ) {
            boolean isNewPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
            // Plays only when the service is stopped, or paused on another list.
            if( audioService.isStopped() ||
                ( audioService.isPaused() &&
                  isNewPlaylist ) ) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayOnStart = false;
        }
        else {
            if( !autoPlayOnStart ) {
                return;
            }
            boolean isNewPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
            if( audioService.isStopped() ||
                ( audioService.isPaused() &&
                  isNewPlaylist ) ) {
                playTrackAt(0);
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Application-wide preferences file named by KEY_PREFS_NAME, holding the repeat and shuffle
     * modes; the scroll and player-state values use the activity's own getPreferences file
     * instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(KEY_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Reads the stored name, defaulting to OFF. valueOf throws IllegalArgumentException if the
     * stored text is not a RepeatMode name. The playlist and service fallbacks run only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
        if( mode == null ) {
            mode = playlist != null ? playlist.repeatMode :
                    audioService != null ? audioService.getRepeatMode() :
                            Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, defaulting to SEQUENTIAL; the stored text must be a
     * ShuffleMode name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if( mode == null ) {
            mode = playlist != null ? playlist.shuffleMode :
                    audioService != null ? audioService.getShuffleMode() :
                            Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * with an empty list, and 0 is stored instead. Nothing is saved before the layout manager
     * exists.
     */
    private void savePlaylistState() {
        if( layoutManager != null ) {
            int itemNdx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if( itemNdx == -1 ) {
                itemNdx = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if( editor != null ) {
                    editor.putInt(STATE_LIST_INDEX, itemNdx);
                    if( playlist != null ) {
                        editor.putString(STATE_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks only that the bound service holds the same tracks as the local playlist; the service
     * may be playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Build.VERSION_CODES.M there is no runtime check for writing system settings, so true
     * is returned.
     */
    private boolean canWriteSettings() {
        if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having a radio, so only a device reporting
     * PHONE_TYPE_NONE loses the ringtone option.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager phoneMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return phoneMgr == null || phoneMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts the progress layout in place of the refresh item when the menu exists; otherwise it
     * records the request so that onCreateOptionsMenu applies it.
     */
    private void showRefreshButton() {
        if( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            showRefresh = false;
        }
        else {
            showRefresh = true;
        }
    }

    /**
     * Zeros the bar and the time label, looking up the seek bar first if onStop cleared it.
     */
    private void resetSeekBarDisplay() {
        if( seekBar == null ) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if( seekBar != null ) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Clearing showRefresh as well keeps a later menu build from bringing the spinner back.
     */
    private void hideRefreshButton() {
        if( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        showRefresh = false;
    }

    /**
     * Negative positions are ignored; other values go straight to playTrackAt.
     */
    @Override
    public void onPlaylistItemSelected(int position) {
        if( position < 0 ) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Redraws the whole control bar from the service. Without a service on this playlist it
     * disables the bar, zeros both times, shows no_track, stops blinking and redraws the list to
     * drop any playing highlight. Otherwise it sets the range and position, restores the title if
     * it was cleared, restarts the progress loop while playing, attaches the seek listener and
     * sets the play and pause buttons.
     */
    private void updateSeekBarUi() {
        // Looked up every time because onStop nulls this field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if( seekBar != null ) {
            if( audioService == null ||
                !isPlayingCurrentPlaylist() ) {
                // Not currently playing anything
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Clear out any "currently playing" appearance
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Otherwise, we need to update the UI for the current service state
            seekBar.setEnabled(true);
            if( audioService.hasCurrentTrack() ) {
                seekBar.setMax(audioService.getDuration());
                // The title may have been cleared, so put it back.
                if( trackTitleView == null ||
                    statusText == null || statusText.equals(getString(R.string.no_track)) ) {
                    // trackTitleView is null after onStop or playTrackAt, so in those cases the
                    // title is always taken from the service.
                    setTrackTitle(audioService.getCurrentTitle());
                }
                String displayPosition = "0:00";
                int currentPosition = audioService.getPosition();
                if( currentPosition != -1 ) {
                    seekBar.setProgress(currentPosition);
                    displayPosition = TimeFormat.format(currentPosition);
                }
                else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(displayPosition);
                String displayMax = "0:00";
                // -1 means the duration is not known, and the label then shows 0:00.
                int total = audioService.getDuration();
                if( total != -1 ) {
                    displayMax = TimeFormat.format(total);
                }
                setTotalTimeText(displayMax);
                if( audioService.isPlaying() ) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Only user drags seek, because setProgress calls from this class arrive with
                    // fromUser false. The label follows the drag even when the service is on
                    // another list, though no seek happens then.
                    if( fromUser &&
                        audioService != null ) {
                        // Only seek on change if it is the right playlist
                        if( isPlayingCurrentPlaylist() ) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Ignored
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Ignored
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is passed through the manager's static slot, not the intent, so it has to be
     * set before startService; the result comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.soltevo.jalil_palermo.Audio573490.PlaylistManager.action.SAVE", null, this,
                Audio573490_PlaylistManager.class);
        saveIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME",
                "Audio573490_playlist.json");
        Audio573490_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Forces the time label visible so that stopping during the hidden phase does not leave it
     * invisible.
     */
    private void stopBlinking() {
        if( blinkHelper != null &&
            currentTimeView != null ) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the long-press menu. Each entry uses the action as its group id and the row position
     * as its item id, which onContextItemSelected decodes. Ringtone, notification, alarm and share
     * depend on the feature switches, and ringtone also needs a phone radio. Download entries
     * appear only for downloadable items that are not live streams, and they follow the cache
     * record: a kept file gives play-downloaded and delete, queued or downloading gives cancel,
     * anything else gives download-and-play and download. Play is then added for such items, and
     * pause, stop and start-over only when the service holds this playlist.
     */
    @Override
    public void onPlaylistContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneRadio())
                menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);

            // A downloadable item's entries follow its cache state.
            if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                // Without a bound cache service, CacheItem.empty() is used for the checks below.
                CacheItem cacheItem = (audioCacheService != null) ? audioCacheService.getItem(item.url) : CacheItem.empty();
                if (cacheItem.keepFile) {
                    menu.add(MENU_GROUP_PLAY_CACHED_TRACK, position, 0, R.string.audio_context_menu_play_downloaded);
                    menu.add(MENU_GROUP_REMOVE_FROM_CACHE, position, 0, R.string.audio_context_menu_delete_download);
                } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                }
                menu.add(MENU_GROUP_PLAY_TRACK, position, 0, R.string.audio_context_menu_play);
                if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    menu.add(MENU_GROUP_PAUSE_CURRENT_TRACK, position, 0, R.string.audio_context_menu_pause);
                    menu.add(MENU_GROUP_STOP_CURRENT_TRACK, position, 0, R.string.audio_context_menu_stop);
                    menu.add(MENU_GROUP_STOP_AND_RESET_CURRENT_TRACK, position, 0, R.string.audio_context_menu_start_over);
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    /**
     * Carries on with the ringtone flow on return from the write-settings screen. The result code
     * is not used: the permission is checked again directly, and if it is granted the stored type
     * and position continue into the storage check; otherwise the pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1
                            && pendingRequestAction != -1) {
                        checkStoragePermissionAndSet(pendingRequestCode,
                                pendingRequestAction);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestAction = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control-bar buttons. Play hands the local playlist to the service and starts at
     * its current index; pause and stop send intents. Previous and next go to the service when it
     * holds this playlist, otherwise they move the local selection and redraw the list. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int clickedId = view.getId();
            if( clickedId == R.id.play ) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // must set track index
                    audioService.playerType = 0;
                    // Send an intent to get activity service to begin work
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // 0 is sent when there is no playlist.
                    startIntent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if( clickedId == R.id.pause ) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if( clickedId == R.id.stop ) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if( clickedId == R.id.prev ) {
                if( isPlayingCurrentPlaylist() ) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                }
                else if( playlist != null ) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                            this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if( clickedId == R.id.next ) {
                if( isPlayingCurrentPlaylist() ) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                }
                else if( playlist != null ) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(
                            this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if( clickedId == R.id.indicator_shuffle ) {
                if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if( clickedId == R.id.indicator_repeat ) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch( mode ) {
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items are added with the track position as item id and the action as group id,
        // as in `onPlaylistContextMenu`. An id of -1 therefore did not come from the track list
        // and is passed to the superclass.
        int ndx = item.getItemId();
        if (ndx == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Each of the three sound actions first checks the write-settings permission, then the
        // storage permission; either check can hand the action to a dialog and finish it later in
        // onActivityResult or onRequestPermissionsResult.
        switch(groupId) {
            case MENU_GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(REQUEST_CODE_RINGTONE_PERMISSION, ndx);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE_PERMISSION,
                                ndx);
                    }
                }
                break;
            case MENU_GROUP_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(
                                REQUEST_CODE_NOTIFICATION_PERMISSION, ndx);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_CODE_NOTIFICATION_PERMISSION,
                                ndx);
                    }
                }
                break;
            case MENU_GROUP_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(REQUEST_CODE_ALARM_PERMISSION, ndx);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM_PERMISSION,
                                ndx);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(ndx);
                        if (audioItem != null) {
                            // The app-title fallback applies only when nowPlayingText returns
                            // empty text.
                            String shareMessage = nowPlayingText(audioItem);
                            if( shareMessage.length() == 0 ) {
                                shareMessage = getString(R.string.listening_to, AppUtils.getAppTitle(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(ndx);
                    if (track != null) {
                        track.source.isLiveStream();
                        // Only the item is stored and the progress dialog shown here;
                        // onPrepareDialog reads gettingTrackInfo and starts the matching fetch
                        // task.
                        gettingTrackInfo = track;
                        showDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(ndx);
                    if (track != null &&
                            track.isDownloadable() &&
                            !track.source.isLiveStream()) {
                        // Fresh request codes are used for both PendingIntents. With flags 0, an
                        // existing matching PendingIntent would be reused with its old extras,
                        // which would replay an earlier track index.
                        int reqCode = IdGenerator.next();
                        Playlist pl = playlist;
                        String title = track.title;
                        Intent resumeIntent = new Intent("com.soltevo.jalil_palermo.audio.action.PLAY",
                                null, this, AudioService.class);
                        resumeIntent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", ndx);
                        resumeIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            resumeIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_ID", pl.id);
                        }
                        resumeIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio573490_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            resumeIntent.putExtra("com.soltevo.jalil_palermo.extra.TITLE", title);
                        }
                        // The service receives a second PendingIntent, one that starts the
                        // manager's load of this playlist file.
                        Intent loadIntent = Audio573490_PlaylistManager.createLoadIntent(this, "Audio573490_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        resumeIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, reqCode, resumeIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download with autoplay is requested by intent, which starts the
                            // cache service if needed.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        track.url,
                                        false,
                                        true,
                                        pendingIntent
                                );
                            } else {
                                Intent cacheIntent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI",
                                        track.url);
                                cacheIntent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            case MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(ndx);
                    if (track != null &&
                            track.isDownloadable() &&
                            !track.source.isLiveStream()) {
                        // Plain download without autoplay, queued through the bound service or,
                        // when it is not bound, by intent.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(track.url);
                        } else {
                            Intent cacheIntent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI",
                                    track.url);
                            cacheIntent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
            }
            break;
            case MENU_GROUP_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound service; without it the choice has no effect.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(ndx);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.url);
                    }
                }
            }
            break;
            case MENU_GROUP_PLAY_TRACK:
            case MENU_GROUP_PLAY_CACHED_TRACK:
                // Both play entries go through playTrackAt with the row position.
                playTrackAt(ndx);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_PAUSE_CURRENT_TRACK:
                if (audioService != null && playlist != null) {
                    // Acts only when the row is the current track of the service's playlist and
                    // that playlist is this one; on any other row the entry does nothing.
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(ndx);
                    if (isCurrentTrack) {
                        // must set track index
                        audioService.playerType = 0;
                        audioService.setPlayOnLoad(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case MENU_GROUP_STOP_CURRENT_TRACK:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(ndx);
                    if (isCurrentTrack) {
                        // must set track index
                        audioService.playerType = 0;
                        audioService.setPlayOnLoad(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case MENU_GROUP_STOP_AND_RESET_CURRENT_TRACK:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(ndx);
                    if (isCurrentTrack) {
                        // must set track index
                        audioService.playerType = 0;
                        audioService.setPlayOnLoad(false);
                        // Start over rewinds the service and zeros the stored progress for the
                        // track. For a row that is not current, only the stored progress is
                        // zeroed, which needs the cache service, and the list is redrawn whenever
                        // something changed.
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUrl(ndx), 0);
                        }
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUrl(ndx), 0);
                        isCurrentTrack = true;
                    }
                    if (isCurrentTrack) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_GROUP_REMOVE_FROM_CACHE: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(ndx);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.url);
                        } else {
                            Intent cacheIntent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI",
                                    track.url);
                            startService(cacheIntent);
                        }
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
     * Inflates the controls, wires the buttons, sets up the list, restores the track-info and
     * refresh state, decides on autoplay and obtains the playlist. A playlist that needs no
     * expansion is built from resources at once; otherwise it is requested from the manager, whose
     * broadcast fills it later. If the manager is already busy, no new request is made and the
     * activity waits for the broadcast. It ends by recording the display rotation and applying the
     * default toolbar colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio573490_activity_title);
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if( controlsStub != null ) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root's own id unchanged.
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedControls = controlsStub.inflate();
            if( inflatedControls == null ) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if( playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if( playButton != null ) {
            playButton.setOnClickListener(this);
        }
        if( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if( prevButton != null ) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if( nextButton != null ) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if( shuffleButton != null ) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if( repeatButton != null ) {
            repeatButton.setOnClickListener(this);
        }

        // Later methods call recyclerView without null checks, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if( accentColor == -1 ) {
            accentColor = AppUtils.getAccentColor(this);
        }

        boolean showingTrackInfoRestored = false;

        if( savedInstanceState != null ) {
            showingTrackInfoRestored = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = showingTrackInfoRestored;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if( gettingTrackInfo != null ) {
                // Set the above variable so the task gets restarted
                showingTrackInfoRestored = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if(statusText != null ) {
                setTrackTitle(statusText);
            }

            showRefresh = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent startIntent = getIntent();
        boolean fromNotification = false;
        if( startIntent != null ) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Only auto-play on a fresh start that did not come from the notification.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // The manager may still be loading or expanding for an earlier instance; a second request
        // is not started then.
        if( !Audio573490_PlaylistManager.isLoadingOrExpanding(this) ) {
            // If there is a playlist file, load it, but if none exists, expand the list now.
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio573490_track_types,
                            R.array.Audio573490_track_files);
            if( playlistExpandable ) {
                refreshNeeded = true;
                // 0 while a track-info dialog is showing or being restored, otherwise one day: 24
                // * 60 * 60 * 1000 = 86,400,000 ms.
                loadPlaylistFile(
                        showingTrackInfo || showingTrackInfoRestored ? 0L : 24L*(60L*(60L*1000L)));
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio573490/playlist_1013524_865048_573490";
                builder = builder.fromResources(this, R.array.Audio573490_track_files,
                        R.array.Audio573490_track_titles,
                        R.array.Audio573490_track_descriptions,
                        R.array.Audio573490_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // Manager is busy, but if this is a newly-created Activity,
            // make sure the refresh indicator is on
            if( savedInstanceState == null ) {
                refreshNeeded = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio573490_track_types,
                                R.array.Audio573490_track_files);
            }
            // When the manager is busy, the refresh indicator is shown, or deferred until the menu
            // exists, only when the manager reports `isExpanding`.
            if( Audio573490_PlaylistManager.isExpanding(this) ) {
                showRefreshButton();
            }
        }

        // Set up activity to control the volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Fills the ad container; onDelayedAdLoad repeats the same call.
        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save the current display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if( display != null ) {
            lastRotation = display.getRotation();
        }

        // -1 selects the theme-derived tint; onToolbarSwatchReady may call this again with a real
        // color.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView, because
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll. Cancelling the progress
     * dialog cancels the running fetch and forgets the item, so a recreation does not restart it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing showingTrackInfo stops onSaveInstanceState from saving
                                // the scroll and stops onCreate from treating the dialog as open.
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
            }
            case DIALOG_PROGRESS_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Keeps the refresh item only for an expandable playlist and applies a deferred spinner
     * request once refreshItem is known; the three-argument superclass call finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if( showShareAction ) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if( shareItem != null ) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if( shareItem != null ) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // If the refresh list item is used, it must be visible
        if( refreshNeeded ) {
            refreshItem = menu.findItem(R.id.refresh);
            if( showRefresh ) {
                showRefreshButton();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        if( infoTask != null ) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; items not marked handled are offered to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Uses the service's current title when it is not the no_track text, plus the URL when
            // the item allows it. With no current service track it uses the local current item,
            // and with neither it uses the app title.
            case R.id.share: {
                String shareMessage = "";
                if (audioService != null &&
                        audioService.hasCurrentTrack()) {
                    String nowPlayingText = audioService.getCurrentTitle();
                    if (nowPlayingText != null &&
                            nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUrl()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.url;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    shareMessage = nowPlayingText(playlist.getCurrentItem());
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppUtils.getAppTitle(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                startActivity(shareIntent);
            }
            handled = true;
            break;
        }
        if( !handled &&
            super.onOptionsItemSelected(item) ) {
            return true;
        }
        return handled;
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground. retainingInstance is
     * set again only by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Called before each showing of a managed dialog. For track info it fills each section and
     * hides the heading, rule and text of any empty one; populateTrackInfo clears artist, album
     * and year, so those three show only values restored from saved state. For the progress dialog
     * it starts the fetch that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if( showingTrackInfo &&
                    trackInfoView != null ) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after layout, when the
                            // description's height is known; before then scrollTo would be clamped
                            // by the empty content.
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if( scroll != null ) {
                                scroll.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0,trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_PROGRESS_GETTING_TRACK_INFO: {
                final AudioItem gettingInfo = gettingTrackInfo;
                if( gettingInfo != null ) {
                    // For a live stream, a URL that differs from lastBadHtml gets a metadata
                    // fetch; otherwise the dialog opens with empty metadata, which
                    // populateTrackInfo shows as the title alone.
                    if (gettingInfo.source.isLiveStream()) {
                        if( isNewBadHtml(gettingInfo.url) ) {
                            gettingTrackInfo = gettingInfo;
                            // Try to get the metadata before displaying the general info
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio573490AudioDataListener(this, gettingInfo));
                            infoTask = fetchTask;
                            fetchTask.execute(new String[]{gettingInfo.url});
                        }
                        else {
                            showTrackInfo(gettingInfo, TrackMetadata.empty());
                        }
                    } else {
                        gettingTrackInfo = gettingInfo;
                        Audio573490TrackInfoListener callback = new Audio573490TrackInfoListener(this, gettingInfo);
                        // An asset is opened under the playlist folder when that folder is
                        // non-empty, so folder F and url a.mp3 give F/a.mp3. If it cannot be
                        // opened, the task is dropped and Audio573490ShowInfoRunnable is posted
                        // instead.
                        if (gettingInfo.isAsset()) {
                            // This is an internal asset
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            this.infoTask = assetTask;
                            try {
                                String fileName = gettingInfo.url;
                                String folder = playlist.folder;
                                String assetPath = folder != null && !"".equals(folder) ?
                                        folder + "/" + fileName : fileName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException err) {
                                err.printStackTrace();
                                this.infoTask = null;
                                gettingTrackInfo = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Audio573490ShowInfoRunnable(this, gettingInfo));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            this.infoTask = remoteTask;
                            remoteTask.execute(new String[]{gettingInfo.url});
                        }
                    }
                }
                else {
                    // No item is pending, for example after a restore with nothing to fetch, so
                    // the progress dialog is removed and a toast says so.
                    if( mainHandler != null ) {
                        mainHandler.post(new Audio573490InfoFailedRunnable(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is prepared, so choices made through the indicators appear here too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem playlistMode = menu.findItem(R.id.shuffle_mode);
        if( playlistMode != null ) {
            SubMenu modeMenu = playlistMode.getSubMenu();
            if( modeMenu != null ) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                int selectedId = currentMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = modeMenu.findItem(selectedId);
                if( modeItem != null ) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if( repeatMode != null ) {
            SubMenu modeMenu = repeatMode.getSubMenu();
            if( modeMenu != null ) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int selectedId = R.id.repeat_mode_off;
                switch( currentMode ) {
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    default:
                        // keep default
                        break;
                }
                MenuItem modeItem = modeMenu.findItem(selectedId);
                if( modeItem != null ) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type chosen earlier, and on a grant the stored position is
     * used. The pending pair is cleared after every result, including unrelated codes passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch( requestCode ) {
            case REQUEST_CODE_RINGTONE_PERMISSION:
                if( grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtoneFromList(pendingRequestAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION_PERMISSION:
                if( grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtoneFromList(pendingRequestAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM_PERMISSION:
                if( grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtoneFromList(pendingRequestAction, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestAction = -1;
    }

    /**
     * Checks an expandable playlist again when the screen returns. A manager status of EXPANDED
     * starts a new expansion and SAVED starts a reload with the one-day age; any other status
     * leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // If the playlist expired since it was first loaded, either re-expand
        // it or attempt to reload it.
        if( playlistExpandable ) {
            AdManager.refresh();
            PlaylistStatus status = Audio573490_PlaylistManager.readStatus(this);
            if( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            }
            else if( status == PlaylistStatus.SAVED ) {
                loadPlaylistFile(24L*(60L*(60L*1000L)));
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
     * Marks that the activity is kept across a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending info item so that onCreate restarts its fetch, along with the dialog
     * texts, the scroll (only while the info dialog is open), the refresh flags and the status
     * text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if( gettingTrackInfo != null ) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfo);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if( showingTrackInfo &&
            trackInfoView != null ) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, showRefresh);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the playback and cache services, registers the four local receivers and redraws the
     * controls. onServiceConnected completes asynchronously, so the controls drawn here may show
     * no track until it runs.
     */
    @Override
    protected void onStart() {
        super.onStart();
        audioSource = PodcastPreferences.getPlayerType(this);
        if( !playerBound &&
            !bindRequested ) {
            bindRequested = true;
            Intent addIntent = new Intent("com.soltevo.jalil_palermo.audio.action.START", null, this, AudioService.class);
            addIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
            bindService(addIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if( !cacheBound ) {
            // bindService's return value is kept, so a failed bind leaves cacheBound false and the
            // next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if( audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.soltevo.jalil_palermo.broadcast.STATE_CHANGED");
            filter.addAction("com.soltevo.jalil_palermo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.soltevo.jalil_palermo.broadcast.POSITION_CHANGED");
            filter.addAction("com.soltevo.jalil_palermo.broadcast.TRACK_CHANGED");
            filter.addAction("com.soltevo.jalil_palermo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null ) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if( audioCacheServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.soltevo.jalil_palermo.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.soltevo.jalil_palermo.AudioCache.broadcast.DELETED");
            filter.addAction("com.soltevo.jalil_palermo.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        if( setRingtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.soltevo.jalil_palermo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.soltevo.jalil_palermo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if( setRingtoneReceiver != null ) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if( playlistManagerReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.soltevo.jalil_palermo.Audio573490.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.soltevo.jalil_palermo.Audio573490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.soltevo.jalil_palermo.Audio573490.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.soltevo.jalil_palermo.Audio573490.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.soltevo.jalil_palermo.Audio573490.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if( playlistManagerReceiver != null ) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBarUi();
    }

    /**
     * Saves an expandable playlist when the manager is idle, cancels the sync, unbinds both
     * services and unregisters the receivers, undoing onStart. Dropping the cached title view and
     * seek bar makes the next updateSeekBarUi look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if( playlistExpandable ) {
            if (!Audio573490_PlaylistManager.isSavingOrExpanding(this)) {
                // If the playlist manager is not busy, save the playlist.
                savePlaylist();
            }
        }

        if( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if( playerBound || bindRequested ) {
            unbindService(playerConnection);
            playerBound = false;
            bindRequested = false;
        }
        if( cacheBound ) {
            unbindService(cacheConnection);
            cacheBound = false;
            // audioCacheService is nulled, so code that runs before the next connection uses the
            // intent fallbacks.
            audioCacheService = null;
        }
        if( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if( audioCacheServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if( setRingtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if( playlistManagerReceiver != null ) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    /**
     * -1 means no swatch color: the controls background is left unchanged, but the tints are still
     * applied again.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColorInt, int fadedToolbarAccentColor) {
        if( swatchColorInt != -1 ) {
            toolbarColor = swatchColorInt;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if( controlsLayout != null ) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(fadedToolbarAccentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Bundle keys for the state of the track info dialog.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";

    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";

    private static final String KEY_PREFS_NAME = "com.soltevo.jalil_palermo.AudioActivity";

    /**
     * Managed dialog ids passed to showDialog and removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_GETTING_TRACK_INFO = 3;

    /**
     * Write-settings uses its own code, 50, so onActivityResult never confuses it with the
     * permission request codes 1 to 3, which identify the chosen sound type.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    private static final int REQUEST_CODE_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_CODE_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_CODE_ALARM_PERMISSION = 3;

    /**
     * Context-menu group ids name the action, while the item id carries the row position.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_PLAY_CACHED_TRACK = 15;
    private static final int MENU_GROUP_PAUSE_CURRENT_TRACK = 16;
    private static final int MENU_GROUP_STOP_CURRENT_TRACK = 17;
    private static final int MENU_GROUP_STOP_AND_RESET_CURRENT_TRACK = 18;
    private static final int MENU_GROUP_REMOVE_FROM_CACHE = 19;

    // Track Info Dialog
    String trackInfoTitle;
    /**
     * Texts shown in the track info dialog; populateTrackInfo fills them or onCreate restores
     * them, and onSaveInstanceState saves them.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // The view object for the track info dialog, which must be available for Activity.onPrepareDialog(...)
    private View trackInfoView;

    // Track whose info is currently being fetched
    AudioItem gettingTrackInfo;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * True while the info dialog should be open; onPrepareDialog fills the dialog only when it is
     * set.
     */
    boolean showingTrackInfo;
    /**
     * The running fetch, if any, kept so that a cancel of the progress dialog or onDestroy can
     * stop it.
     */
    TrackInfoTask infoTask;

    /**
     * Vertical scroll of the dialog's description, saved across recreation and reset to 0 for each
     * new track.
     */
    int trackInfoScrollY;

    /**
     * Reacts to download, delete and error broadcasts from the cache service: any error message is
     * shown as a toast, then the cache records are synced again so the rows reflect the change.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String errorMessage = intent.getStringExtra("com.soltevo.jalil_palermo.extra.ERROR_MESSAGE");
            if( errorMessage != null && errorMessage.length() > 0 ) {
                Toast.makeText(Audio573490.this, errorMessage, Toast.LENGTH_LONG).show();
            }
            startCacheSync();
        }
    }

    // Brings the rows' cache state in line with the cache service.
    private void startCacheSync() {
        // Cancelling the old task ends its loop at the next isCancelled check and keeps its
        // onPostExecute from redrawing.
        if( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Copies playback broadcasts into the controls. Every broadcast is ignored while the service
     * holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if( !isPlayingCurrentPlaylist() ) {
                // Nothing to update
                return;
            }
            if( "com.soltevo.jalil_palermo.broadcast.STATE_CHANGED".equals(action) ) {
                String stateText = intent.getStringExtra("com.soltevo.jalil_palermo.extra.STATE");
                intent.getIntExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch( state ) {
                    // Preparing shows the pause button before playback starts and zeros the
                    // position.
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
                        resetSeekBarDisplay();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if( statusText != null &&
                                !statusText.equals(getString(R.string.no_track)) ) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBarUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused makes the time label blink instead of updating it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if( blinkHelper != null ) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so that the playing row's
                // appearance follows it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if( "com.soltevo.jalil_palermo.broadcast.POSITION_CHANGED".equals(action) ) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.soltevo.jalil_palermo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }
            else if( "com.soltevo.jalil_palermo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                // Empty or missing text falls back to the no_track string.
                String nowPlaying = intent.getStringExtra("com.soltevo.jalil_palermo.extra.NOW_PLAYING_TEXT");
                if( nowPlaying == null || nowPlaying.length() == 0 ) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if( audioService != null &&
                        audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)) ) {
                    // Nothing is playing yet, so do not overwrite the current title text.
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if( !"com.soltevo.jalil_palermo.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.soltevo.jalil_palermo.broadcast.ERROR".equals(action) ) {
                // An error message replaces the title; TRACK_CHANGED matches none of the branches
                // and changes nothing.
                String errorMsg = intent.getStringExtra("com.soltevo.jalil_palermo.extra.ERROR_MESSAGE");
                if( errorMsg != null ) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if( !"com.soltevo.jalil_palermo.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                "com.soltevo.jalil_palermo.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED adopt the manager's playlist with the
     * stored modes, merge it into the service, redraw the list and reset both indicators; LOADED
     * also saves the list and brings back the seek bar and blinking, while EXPANDED hides the
     * spinner. NOT_LOADED falls back to expanding, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if( "com.soltevo.jalil_palermo.Audio573490.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // Computed before playlist is replaced, so it compares the service list with the
                // previous local playlist. It is true when the service has no list or was on this
                // screen's list.
                boolean updateServicePlaylist = audioService != null &&
                        ( audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist) );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio573490_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Make sure the service playlist is equal to the new
                    // playlist, with the current playlist and playlist
                    // state correctly verified from the playlist.
                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        // must set track index
                        audioService.playerType = 0;
                    }
                    // Make sure the seekbar is updated in case anything changed
                    updateSeekBarUi();
                    // Make sure the blinking is restarted if necessary.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            else if( "com.soltevo.jalil_palermo.Audio573490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // Without a loaded file, the list is expanded from the resource arrays instead.
                expandPlaylist();
            }
            else if( "com.soltevo.jalil_palermo.Audio573490.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                boolean updateServicePlaylist = audioService != null &&
                        ( audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist) );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio573490_PlaylistManager.getCurrentPlaylist();
                if( managerPlaylist != null ) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Make sure the service playlist is equal to the new
                    // playlist, with the current playlist and playlist
                    // state correctly verified from the playlist.
                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if( updateServicePlaylist ) {
                        audioService.setPlaylist(playlist);
                        // must set track index
                        audioService.playerType = 0;
                    }
                }
                hideRefreshButton();
            }
            else if( !"com.soltevo.jalil_palermo.Audio573490.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.soltevo.jalil_palermo.Audio573490.PlaylistManager.broadcast.ERROR".equals(action) ) {
                // The STATUS extra must name a PlaylistStatus. Only ERROR_EXPANDING has an effect,
                // which is to clear the spinner that expandPlaylist showed.
                String statusText = intent.getStringExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.STATUS");
                if( statusText != null ) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch( status ) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            // No special handling for these cases
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Checks each row's cache record off the main thread and returns whether any record changed;
     * onPostExecute redraws the list only in that case. startCacheSync sets the activity reference
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {
        Audio573490 activity;

        @Override
        protected Boolean doInBackground(Void... voidArgs) {
            Playlist currentPlaylist = activity.playlist;
            boolean ret = false;
            final AudioCacheService cacheService = activity.audioCacheService;
            if( currentPlaylist != null &&
                    cacheService != null ) {
                // With keeping disabled, every kept or downloaded record is treated as having no
                // file.
                boolean allowCache = NetworkState.isCacheKeepEnabled();
                boolean allowDownload = NetworkState.isAutoDownloadEnabled();
                if( activity.audioService != null ) {
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrackItem =
                            isPlaying ?
                                    activity.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    int playlistLen = activity.playlist.size();
                    for( int playlistNdx = 0; playlistNdx < playlistLen && !isCancelled(); ++playlistNdx ) {
                        AudioItem tryItem = activity.playlist.getItem(playlistNdx);
                        if( tryItem == null ) {
                            continue;
                        }
                        String uri = tryItem.url;
                        boolean isCurrent = tryItem.isSameTrack(currentTrackItem);
                        // A record marked kept loses that mark when its file is gone. A DOWNLOADED
                        // record without the mark is marked kept if the file exists and is reset
                        // to NONE otherwise.
                        if( cacheService.isDownloaded(uri) ) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if( cacheItem.keepFile ) {
                                boolean hasFile =
                                        allowCache && activity.hasCachedFile(cacheItem.filePath);
                                if( !hasFile ) {
                                    cacheService.setItemDownloaded(uri,false);
                                    ret = true;
                                }
                            }
                            else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                boolean hasFile =
                                        allowCache && activity.hasCachedFile(cacheItem.filePath);
                                if( hasFile ) {
                                    cacheService.setItemDownloaded(uri,true);
                                }
                                else {
                                    cacheService.setItemStatus(uri,CacheItem.CacheState.NONE);
                                }
                                ret = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries are enqueued again when automatic download is
                            // allowed.
                            if( allowDownload && cacheState == CacheItem.CacheState.QUEUED ) {
                                if( tryItem.isDownloadable() && !tryItem.source.isLiveStream() ) {
                                    cacheService.enqueueDownload(tryItem.url);
                                }
                            }
                            else if( cacheState == CacheItem.CacheState.PLAYING ||
                                cacheState == CacheItem.CacheState.STREAMING ) {
                                // A PLAYING or STREAMING mark left on a row that is not the
                                // service's current track becomes STOPPED.
                                if( !isPlaying || !isCurrent ) {
                                    cacheService.setItemStatus(uri,CacheItem.CacheState.STOPPED);
                                    ret = true;
                                }
                            }
                        }
                        // The current track's record follows the live service state: streaming,
                        // playing or paused. A stopped service leaves the record as it is.
                        if( isPlaying && isCurrent ) {
                            if( activity.audioService.isPlaying() ) {
                                if( activity.audioService.isStreaming() ) {
                                    cacheService.setItemStatus(uri,CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    cacheService.setItemStatus(uri,CacheItem.CacheState.PLAYING);
                                }
                                ret = true;
                            }
                            else if( activity.audioService.isPaused() ) {
                                cacheService.setItemStatus(uri,CacheItem.CacheState.PAUSED);
                                ret = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound playback service, only the file checks run, and play marks
                    // are left untouched.
                    int playlistLen = activity.playlist.size();
                    for( int playlistNdx = 0; playlistNdx < playlistLen && !isCancelled(); ++playlistNdx ) {
                        AudioItem tryItem = activity.playlist.getItem(playlistNdx);
                        if( tryItem == null ) {
                            continue;
                        }
                        String uri = tryItem.url;
                        if( cacheService.isDownloaded(uri) ) {
                            CacheItem cacheItem = cacheService.getItem(uri);
                            if (cacheItem.keepFile) {
                                boolean hasFile =
                                        allowCache && activity.hasCachedFile(cacheItem.filePath);
                                if( hasFile ) {
                                    continue;
                                }
                                cacheService.setItemDownloaded(uri,false);
                                ret = true;
                            } else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                boolean hasFile =
                                        allowCache && activity.hasCachedFile(cacheItem.filePath);
                                if( hasFile ) {
                                    cacheService.setItemDownloaded(uri,true);
                                }
                                else {
                                    cacheService.setItemStatus(uri,CacheItem.CacheState.NONE);
                                }
                                ret = true;
                            }
                        }
                    }
                }
            }
            else if( activity.playlist != null ) {
                AudioCacheService service = activity.audioCacheService;
            }
            return ret;
        }

        @Override
        protected void onCancelled() {
            // Must override in order to make sure onPostExecute is not called if
            // the task is cancelled.
        }

        @Override
        protected void onPostExecute(Boolean cacheChanged) {
            // cacheChanged false means no record changed, so the redraw is skipped.
            if( !isCancelled() ) {
                if( cacheChanged && activity.recyclerView != null ) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
