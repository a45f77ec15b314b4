/*
 * Shows an audio playlist as a scrolling list with play, pause, previous, next, seek, shuffle and
 * repeat controls. It drives a separately bound AudioService by sending it action intents, and
 * mirrors the service's state from local broadcasts. The playlist is either built at once from
 * resource arrays, or loaded, expanded and saved by a playlist manager service that hands lists
 * back through a static shared slot and reports results to PlaylistManagerReceiver. onStart binds
 * the audio and cache services and registers four receivers, onStop undoes each of them, and
 * whichever of the playlist or the service connection arrives last decides any auto-play. Row
 * context menus set sounds after permission checks, share, show track info dialogs and control
 * downloads, while CacheSyncTask reconciles each row's cache state in the background.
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

/**
 * The activity itself is the click listener for the control buttons and both adapter callbacks,
 * which is why refreshPlaylistView passes this three times when it creates the PlaylistAdapter.
 */
public class Audio573482 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    //region Static fields
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it with the fixed "material" key whenever
     * the base class checks whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
    //endregion

    //region Fields
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; showTrackInfo
     * and the info fallbacks in onPrepareDialog post their dialog work through it.
     */
    private final Handler uiHandler;
    /**
     * Inflated only when dialog 2 is first created; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll offset, both after checking it for null.
     */
    private View trackInfoView;
    /**
     * Compared by differsFromLastHtml against a live stream url, and carried across recreation
     * through the saved bundle; volatile, so a write on any thread is visible to the main thread.
     */
    volatile String lastHtml;
    // To retain instance between orientation changes
    private boolean retainingInstance;
    // Controls for recycler view
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreate before any playlist work; updateControls, playTrackAt and the receivers call
     * getAdapter on it without a null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    // Progress item shown on Toolbar when downloading - may be null
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner is requested before the menu exists; onCreateOptionsMenu starts
     * the spinner once refreshItem is found, and the flag survives recreation in the bundle.
     */
    private boolean progressPending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays; set true when the playlist
     * can be expanded.
     */
    private boolean needRefreshAction;
    // The playlist manager and playlist
    private boolean playlistExpandable;
    /**
     * The activity's list; it may be swapped for the service's own instance on connection, or for
     * the manager's shared list on load and expand broadcasts, so no caller should keep its own
     * reference across those events.
     */
    private Playlist playlist;
    // Button objects
    private ImageButton playButton;
    /**
     * Both buttons are looked up lazily by id and kept; updatePlayPauseButtons shows exactly one
     * of the two.
     */
    private ImageButton pauseButton;
    // Seek bar for track progress
    private SeekBar seekBar;
    /**
     * The time and title views are cached after the first lookup; onStop sets titleView to null so
     * the next start looks it up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text given to setTitleText; compared with the no_track string to decide whether a title
     * may be replaced, and saved in the bundle.
     */
    private String statusText;
    // When the activity is started from the notification item, it is not necessary to auto-play the track
    private boolean autoPlayOnStart;
    // Scroll y position of track-info view
    int trackInfoScrollY;
    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // Blinker to show when playback is paused
    private BlinkController blinker;
    // Accent color
    int accentColor;
    // Color for music controls
    private int toolbarColor;
    /**
     * iconColor tints the transport buttons and text, activeIconColor the shuffle and repeat
     * indicators; both are set by applyThemeColors.
     */
    private int iconColor;
    private int activeIconColor;
    /**
     * Both fields hold -1 when no sound-setting request is pending; otherwise the code is menu
     * group 1, 2 or 3 and the index is the track row, kept so the flow can resume after a
     * permission or settings round trip.
     */
    private int permissionRequestCode = -1; // Code used for permissions requests (rationale)
    private int permissionTrackIndex = -1; // Track index used for permissions requests (rationale)
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It takes
     * precedence over autoPlayOnStart, which is true only on a fresh launch not made from a
     * notification; both are cleared once auto-play has been considered.
     */
    private int autoPlayTrack;
    /**
     * Read from PodcastPreferences in onStart; the intents and service fields in this class are
     * always given player type 0 instead.
     */
    private PlayerType playerType;
    /**
     * serviceBound is true between connect and disconnect; bindRequested is set as soon as
     * bindService is called, so onStart does not bind again while a connection is pending.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Display rotation taken at the end of onCreate, -1 before that.
     */
    private int lastRotation;
    // Progress update
    private Runnable progressUpdater;
    // Context menu processing
    private boolean ringtoneMenuEnabled = true;
    /**
     * These sharing and sound flags all start true; each gates both adding its entry in
     * onPlaylistContextMenu and acting on it in onContextItemSelected, while shareMenuVisible
     * decides whether the toolbar share item is kept.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast;
    /**
     * Phase of the paused-time blink, flipped on each blinker tick.
     */
    private boolean blinkVisible;
    //endregion

    //region Accessors for Toolbar
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    //endregion

    //region Members used with TrackInfoTask
    // Data for show track info utility methods
    String trackTitle;
    /**
     * Text for the track info dialog, filled by showTrackInfo or restored in onCreate and rendered
     * by onPrepareDialog; a null or empty value hides that field's whole section.
     */
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    // To retain info task while configuration changes
    AudioItem trackInfoItem;
    /**
     * trackInfoItem is the row whose info is being fetched, non-null only while a fetch is pending
     * and saved as a parcelable so onCreate can see a fetch that was running; infoTask is that
     * fetch, cancelled by the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask infoTask;
    // Track info popup
    boolean showingTrackInfo;
    //endregion

    //region Members used with cache service
    private AudioCacheService cacheService;
    /**
     * cacheService is set by cacheConnection and set to null in onStop; every context menu action
     * falls back to an intent to AudioCacheService while it is null.
     */
    private boolean cacheBound;
    private AudioCacheController cacheSettings;

    /**
     * Latest cache reconciliation; startCacheSync cancels it before replacing it, and onStop
     * cancels it.
     */
    private CacheSyncTask cacheTask;
    //endregion

    //region Audio service and connection
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Connection for AudioService; its callbacks run on the main thread and reconcile the
     * service's playlist with the activity's before deciding on auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // ServiceBinder exposes the service through serviceReference; the result is checked
            // for null before each use below.
            audioService = (AudioService) binder.serviceReference.get();
            // Set before updateControls runs, which reads audioService to size the seek bar, fill
            // the time labels and restart the progress refresher for a service that is already
            // playing.
            serviceBound = true;

            // Do this to ensure start seek bar progress updater
            updateControls();

            if (audioService != null) {
                // A service paused on this same playlist makes the elapsed time blink, matching
                // what the Paused broadcast does.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Service with no tracks: give it this list without starting playback. Matching
                // list: adopt the service's instance so both share one current index and state.
                // Any other list: leave the service untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setPlayOnLoad(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // If they match, use the service's playlist
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setPlayOnLoad(false);
                    // The adapter is pointed at the adopted instance too, so rows are drawn from
                    // the same object the service advances.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launching intent wins over autoPlayOnStart, and both
                // flags are cleared so a later reconnect does not start playback again.
                // Either plays only if the service is stopped, or paused on a different playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            // Icons are set from the persisted modes, read through getShuffleMode and
            // getRepeatMode, after every connection.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    //endregion

    //region Cache service connection
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder; setCurrentFile runs before mergeCacheFile, and
            // startCacheSync runs last so the task reads the service after both calls.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCacheFile("Audio573482_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and cacheSettings are reset; cacheService itself is set to null in
            // onStop.
            cacheBound = false;
            cacheSettings = null;
        }
    };
    //endregion

    //region Constructor
    public Audio573482() {
        // 0xffffffff as an int is -1, so the accentColor == -1 test in onCreate passes and the
        // theme accent replaces this value.
        accentColor = 0xffffffff;
        uiHandler = new Handler();

        // Variables for music controls
        toolbarColor = 0x0;
        // Defaults until applyThemeColors, called at the end of onCreate, takes the toolbar
        // theme's tint; toolbarColor stays 0 until onToolbarSwatchReady supplies a swatch.
        iconColor = 0xdfffffff;
        activeIconColor = iconColor;
        lastRotation = -1;
        autoPlayTrack = -1;
        playerType = PlayerType.STREAM;

        serviceBound = false;
        bindRequested = false;

        // Each run copies the service position into the seek bar and time label, then reposts
        // itself 1000 ms later only while isPlaying is true, so pausing or stopping ends the loop.
        // updateControls starts it again, including through the Playing broadcast. It exits early
        // once onStop has set seekBar to null.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService == null) {
                    return;
                }
                if (seekBar == null) {
                    return;
                }
                int progress = audioService.getPosition();
                // -1 from getPosition means no position is known, and the label then shows 0:00.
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
        };

        toast = null;
        blinkVisible = false;
        // Each tick flips currentTimeView between visible and invisible; stopBlink forces it
        // visible again so the label is never left hidden.
        blinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }
    //endregion

    //region Share text

    private String getNowPlayingText(AudioItem item) {
        // Builds title, then album, artist and year in brackets joined by ", ", then the url when
        // shouldShareUrl allows. Example: title "Song", album "A", no artist, year "1999" gives
        // "Song (A, 1999)". With no title the url alone is used; a null item gives an empty part.
        // The result always goes through the listening_to format string.
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                shareText = title;
                String album = item.album;
                String artist = item.artist;
                String detail = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDetail = detail != null && detail.length() > 0;
                if (hasAlbum || hasArtist || hasDetail) {
                    shareText += " (";
                    if (hasAlbum) {
                        shareText += album;
                        if (hasArtist) {
                            shareText += ", " + artist;
                        }
                        if (hasDetail) {
                            shareText += ", " + detail;
                        }
                    } else if (hasArtist) {
                        shareText += artist;
                        if (hasDetail) {
                            shareText += ", " + detail;
                        }
                    } else if (hasDetail) {
                        shareText += detail;
                    }
                    shareText += ")";
                }
                if (item.shouldShareUrl()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                shareText = item.url;
            }
        }
        String text = getString(R.string.listening_to, shareText);
        return text;
    }
    //endregion

    //region Processing with permissions for Android version >= 6
    private void requestStorageThenSet(final int type, int trackIndex) {
        // Types 1, 2 and 3 are the ringtone, notification and alarm menu groups, and the same
        // number doubles as the permission request code, so onRequestPermissionsResult can resume
        // the right action with the stored index.
        permissionRequestCode = type; // Save this to get back to this point after permission evaluation
        permissionTrackIndex = trackIndex;
        // Already granted: act at once and clear the pending fields.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (permissionRequestCode) {
                case 1:
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // No action
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        } else {
            // True when the user has refused before; a confirmation dialog explains first, and
            // only its OK button sends the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when the button is
                                // clicked, which still holds this call's type.
                                ActivityCompat.requestPermissions(Audio573482.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel and any other button both abandon the pending request.
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing with back or an outside tap abandons it as well.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No explanation needed, just ask for permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        }
    }

    /**
     * Opens the system screen that lets this app modify system settings, with request code 50;
     * onActivityResult checks canWriteSettings on return and continues with requestStorageThenSet
     * if the right was given.
     */
    private void promptWriteSettings(final int type, int trackIndex) {
        permissionRequestCode = type;
        permissionTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.soltevo.jalil_palermo"));
                        // 50 is the request code onActivityResult matches.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Settings.System.canWrite exists from API 23; older versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean isGranted;
        if (Build.VERSION.SDK_INT >= 23) {
            isGranted = Settings.System.canWrite(this);
        } else {
            isGranted = true;
        }
        return isGranted;
    }

    /**
     * A missing TelephonyManager counts as having phone service; otherwise PHONE_TYPE_NONE means
     * none. When false, the ringtone entry is left out of the context menu and setRingtone refuses
     * the ringtone type.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService;
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager == null) {
            hasPhoneService = true;
        } else {
            hasPhoneService = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhoneService;
    }

    //endregion

    //region Miscellaneous private methods
    private void showToast(String message) {
        // Null or empty messages are ignored; menu-driven mode changes pass null and so show no
        // toast.
        if (message != null && !"".equals(message)) {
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
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Asks the playlist manager service to load the saved JSON list if it is no older than
     * expirationMillis; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long expirationMillis) {
        Intent intent = new Intent("com.soltevo.jalil_palermo.Audio573482.PlaylistManager.action.LOAD", null, this,
                Audio573482_PlaylistManager.class);
        intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", "Audio573482_playlist.json");
        intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and otherwise points it at the current playlist, then
     * scrolls to the row saved by savePlaybackState. The auto-play part repeats the
     * onServiceConnected rule so whichever of the playlist or the service arrives second starts
     * playback; with no service yet it leaves the flags for the connection.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio573482));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is this activity's own file, separate from getPrefs, so the list position
        // is kept per activity.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int initialListIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(initialListIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // By precedence this reads isStopped() || (isPaused() && !samePlaylist). A
                // paused service already on this playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            } else {
                // Neither auto-play request is pending, so autoPlayOnStart is left as it is.
                return;
            }
            // Reached after either branch, so playing an explicit track also clears
            // autoPlayOnStart.
            autoPlayOnStart = false;
        }
    }

    /**
     * OFF shows the plain repeat icon tinted activeIconColor, ONE_TRACK the repeat-one icon tinted
     * iconColor, and ALL_TRACKS the plain icon whose final filter is iconColor. Any other value
     * gets the plain icon with activeIconColor and returns before the shared filter call.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = activeIconColor;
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
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service, the activity's list, the icon and then preferences under
     * REPEAT_MODE, where getRepeatMode reads it back; commit writes synchronously before the
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The seek bar is looked up again on every call. With no service, or a service holding another
     * playlist, the bar is disabled and reset and the title becomes no_track; otherwise it is
     * enabled, sized to the track duration and set to the current position.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlink();
                // Rows are redrawn, since the service no longer holds this list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    // The maximum is set before the progress, so a position past the old maximum
                    // is not clamped.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when unset or still showing no_track, so a
                    // now-playing text from a broadcast is not overwritten by the plain track
                    // title.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getCurrentTitle());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 also shows 0:00.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Restarts the one-second refresh loop for a service that is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener object replaces the previous one on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser skips changes made by code, such as the refresher and position
                        // broadcasts, so only drags seek. With the service on another list the
                        // label still moves but no seek is sent.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // No implementation
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // No implementation
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Views are looked up on first need and kept.
     */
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
     * statusText is recorded even when the view is missing, so it still reaches
     * onSaveInstanceState.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Pause is shown only when the caller reports playing and the service holds this playlist;
     * otherwise play is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean displayPause = false;
        if (isPlaying) {
            if (isPlayingCurrentPlaylist()) {
                displayPause = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (displayPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (displayPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon tinted activeIconColor; SHUFFLE keeps the current drawable
     * tinted iconColor; any other value tints activeIconColor and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeIconColor;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The activity's list is updated first and shuffled when shuffle is turned on; the service's
     * list follows, then the icon, then preferences under PLAYLIST_MODE, which getShuffleMode
     * reads.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when hasSameOrder reports it different
                // from the activity's list, so a list already shuffled above is not shuffled
                // again.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True whenever the service holds a playlist matching this one, whatever its playback state;
     * false with no service or no list.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlaying = audioService != null && playlist != null ?
                playlist.isSamePlaylist(audioService.getPlaylist()) : false;
        return isPlaying;
    }

    /**
     * Builds a list carrying the same key, id and persisted modes that onCreate uses, puts it in
     * the manager's static slot, and sends EXPAND with the resource array ids. The manager answers
     * with PLAYLIST_EXPANDED or an ERROR_EXPANDING status, and each of those stops the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.soltevo.jalil_palermo.Audio573482.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio573482_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio573482/playlist_1013524_865048_573482";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist expandablePlaylist = builder.build();

        Audio573482_PlaylistManager.setSharedPlaylist(expandablePlaylist);

        intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio573482_track_files);
        intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio573482_track_titles);
        intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio573482_track_descriptions);
        intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio573482_track_types);
        intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", "Audio573482_playlist.json");
        // Asks the manager to store the expanded list; the PLAYLIST_EXPANDED handler, unlike
        // PLAYLIST_LOADED, does not call savePlaylist.
        intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The index is set on the list first; the item is taken from the adapter, so nothing plays
     * before refreshPlaylistView has created it. With no service only the list's current index
     * changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setPlayOnLoad(false);

                // The service receives the list directly and the track number through the
                // TRACK_INDEX extra of the play intent.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", index);

                startService(playIntent);

                // Forces setTitleText to look the view up again.
                titleView = null;
                // Binding here covers a tap made while no connection is held; otherwise the
                // controls update at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Without the menu item yet, the request is remembered in progressPending and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    /**
     * Does nothing until currentTimeView has been looked up; otherwise stops the blinker and
     * leaves the label visible.
     */
    private void stopBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Field accessors
    private Playlist.ShuffleMode getShuffleMode() {
        // Reads PLAYLIST_MODE from getPrefs, defaulting to SEQUENTIAL; the fallback through the
        // list and then the service applies only when no preferences object is returned.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
        ) : null;
        if (mode == null) {
            mode = playlist != null ? playlist.shuffleMode :
                    audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same scheme as getShuffleMode, with REPEAT_MODE defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
        ) : null;
        if (mode == null) {
            mode = playlist != null ? playlist.repeatMode :
                    audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * One named preferences file shared by every call, separate from the activity's getPreferences
     * file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.soltevo.jalil_palermo.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible and the call gives -1,
     * plus the list's playback state name and current index. Runs in onPause and before a manual
     * refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int initialListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (initialListIndex == -1) {
                initialListIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", initialListIndex);
                    if (playlist != null) {
                        String serializedPlayerState = playlist.playbackState.name();
                        editor.putString("playerState", serializedPlayerState);
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks in order: external storage mounted, valid index with an item, not a live stream, and
     * a phone service for the ringtone type; each failure shows its own long toast. The work then
     * goes to SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String ringtoneTypeLabel = getRingtoneTypeLabel(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    String ringtoneTypeLabel = getRingtoneTypeLabel(ringtoneType);
                    String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cases 1, 2 and 4 match RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM;
     * setRingtone only passes those three, and any other value throws.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String ringtoneTypeLabel;
        switch (ringtoneType) {
            case 1:
                ringtoneTypeLabel = getString(R.string.ringtone);
                break;
            case 2:
                ringtoneTypeLabel = getString(R.string.notification_sound);
                break;
            case 4:
                ringtoneTypeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeLabel;
    }

    /**
     * Null input gives false; otherwise true when it differs from lastHtml, including when
     * lastHtml is null.
     */
    private boolean differsFromLastHtml(String sourceHtml) {
        return sourceHtml != null ? !sourceHtml.equals(lastHtml) : false;
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    // Hands the newly loaded playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem newItem = audioService.getCurrentItem();
                        if (newItem != null) {
                            newIndex = newPlaylist.indexOf(newItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUrl(newItem.url);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Copied so the new list reports the same playback state as the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // playerType is set to 0 after every setPlaylist call in this class. The track to
            // play always goes separately as the TRACK_INDEX extra of a play intent.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }
    //endregion

    //region Broadcast receivers
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this playlist, so another list's
            // playback never changes these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.soltevo.jalil_palermo.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.soltevo.jalil_palermo.extra.STATE");
                intent.getIntExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
                // State names sent by the service map onto AudioService.PlaybackState values.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the pause button and a reset position before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // updateControls sets the new track's duration and restarts the refresher.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused keeps the position and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets the bar and blanks the title unless it already reads
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.soltevo.jalil_palermo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes in the SEEK_POSITION extra, 0 when absent.
                    int position = intent.getIntExtra("com.soltevo.jalil_palermo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.soltevo.jalil_palermo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the title is anything other than no_track, so a late text after
                // stopping leaves the title empty.
                String text = intent.getStringExtra("com.soltevo.jalil_palermo.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTitleText(text);
            } else if ("com.soltevo.jalil_palermo.broadcast.TRACK_CHANGED".equals(action)) {
                // No action
            } else if ("com.soltevo.jalil_palermo.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.soltevo.jalil_palermo.extra.ERROR_MESSAGE");
                // A null message leaves the title as it is.
                if (msg != null) {
                    setTitleText(msg);
                }
            }
        }
    }

    /**
     * Handles the DOWNLOADED, DELETED and ERROR cache broadcasts alike: a non-empty error message
     * is toasted, then the rows' cache state is recomputed.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String errorMessage = intent.getStringExtra("com.soltevo.jalil_palermo.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0) {
                Toast.makeText(Audio573482.this, errorMessage, Toast.LENGTH_LONG).show();
            }
            startCacheSync();
        }
    }

    // Brings the rows' cache state in line with the cache service.
    private void startCacheSync() {
        // An AsyncTask runs only once, so each sync needs a new task; the previous one is
        // cancelled first.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Receives the manager's results; loaded and expanded lists replace the activity's list and
     * are pushed to the service and the view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.soltevo.jalil_palermo.Audio573482.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no list or holds
                // the old one, false with no service. Only when true is the service moved to the
                // new list at the end.
                boolean samePlaylist = audioService != null ? (audioService.getPlaylist() == null ? true :
                        audioService.getPlaylist().isSamePlaylist(playlist)) : false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager leaves the list in its static slot; null means there is nothing to
                // apply.
                Playlist tempList = Audio573482_PlaylistManager.getSharedPlaylist();
                if (tempList != null) {
                    playlist = tempList;
                    // Persisted modes override whatever the saved list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the freshly loaded list straight back through the manager.
                    savePlaylist();
                    if (samePlaylist) {
                        // audioService is non-null here, because samePlaylist is false without a
                        // service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateControls();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.soltevo.jalil_palermo.Audio573482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.soltevo.jalil_palermo.Audio573482.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that the list is not saved here and
                // updateControls and the pause blink are not run.
                boolean samePlaylist = audioService != null ? (audioService.getPlaylist() == null ? true :
                        audioService.getPlaylist().isSamePlaylist(playlist)) : false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempList = Audio573482_PlaylistManager.getSharedPlaylist();
                if (tempList != null) {
                    playlist = tempList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Stops the spinner whether or not a list came back.
                stopRefreshAnimation();
            } else if ("com.soltevo.jalil_palermo.Audio573482.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action
            } else if ("com.soltevo.jalil_palermo.Audio573482.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    // Only an expansion failure stops the spinner, since expansion is the step
                    // that started it.
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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

    /**
     * Registered in onStart for both result actions of SetRingtoneService, which it receives and
     * ignores.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soltevo.jalil_palermo.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No action
            } else if ("com.soltevo.jalil_palermo.SetRingtoneService.ERROR".equals(action)) {
                // No action
            }
        }
    }

    //endregion

    //region Context menu, playlist item click
    @Override
    public final void onPlaylistItemSelected(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onPlaylistContextMenu(ContextMenu menu, int index) {
        // Each entry's group id names the action and its item id carries the row index, which
        // onContextItemSelected reads back. Track info is offered only when the row has an item.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled) {
                    if (hasPhoneService()) {
                        // The ringtone entry also needs a phone service.
                        menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
                }
                // A downloadable item's entries follow its cache state.
                if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                    // Without a bound cache service the state is read from CacheItem.empty().
                    CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.url) : CacheItem.empty();
                    // A kept file offers play downloaded and delete; a queued or downloading item
                    // offers cancel; any other state offers download and play, or download only.
                    if (cacheItem.keepFile) {
                        menu.add(15, index, Menu.NONE, R.string.audio_context_menu_play_downloaded);
                        menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_download);
                    } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    } else {
                        menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                        menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
                    }
                    menu.add(14, index, Menu.NONE, R.string.audio_context_menu_play);
                    // Pause, stop and start over act on the service, so they appear only while it
                    // holds this playlist.
                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        menu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                        menu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
                        menu.add(18, index, Menu.NONE, R.string.audio_context_menu_start_over);
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onPlaylistContextMenu passes the track index as the menu item id, so the id is the
        // playlist position. -1 marks an item that did not come from that menu.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups: 1 to 3 set a sound, 4 shares, 6 shows info, 11 to 13 download or cancel, 14 and
        // 15 play, 16 and 17 pause and stop, 18 starts over, 19 deletes the download.
        int groupId = item.getGroupId();
        AudioItem audioItem = null;
        switch (groupId) {
            case 1:
                // Setting a sound needs two grants in turn: write-settings first, through
                // promptWriteSettings and onActivityResult, then storage through
                // requestStorageThenSet.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(1, index);
                    } else {
                        promptWriteSettings(1, index);
                    }
                }
                return true;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(2, index);
                    } else {
                        promptWriteSettings(2, index);
                    }
                }
                return true;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(3, index);
                    } else {
                        promptWriteSettings(3, index);
                    }
                }
                return true;
            case 4: {
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // Text from getNowPlayingText; an empty result falls back to the app
                            // title.
                            String shareText = getNowPlayingText(track);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppTitle(this, accentColor));
                            }
                            // Sent as a text/plain ACTION_SEND for any app that accepts it.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            case 6:
                 {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            track.source.isLiveStream();
                            trackInfoItem = track;
                            // Dialog 3 is the progress dialog; onPrepareDialog starts the fetch
                            // for trackInfoItem each time it is shown.
                            showDialog(3);
                        }
                    }
                    return true;
                }
            case 11:
                {
                    // The play intent is wrapped in a PendingIntent and given to the download
                    // request as its auto-play intent, carrying the track, playlist id, manager
                    // prefix and a pending load intent for the saved list. Each PendingIntent gets
                    // its own IdGenerator request code, so the two do not match and replace each
                    // other.
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            int intentId = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String mediaTitle = audioItem.title;
                            Intent playServiceIntent = new Intent("com.soltevo.jalil_palermo.audio.action.PLAY", null, this, AudioService.class);
                            playServiceIntent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", index);
                            playServiceIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playServiceIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_ID", playlist.id);
                            }
                            playServiceIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_MANAGER_PREFIX", Audio573482_PlaylistManager.getActionPrefix());
                            if (mediaTitle != null && !mediaTitle.isEmpty()) {
                                playServiceIntent.putExtra("com.soltevo.jalil_palermo.extra.TITLE", mediaTitle);
                            }
                            Intent loadIntent = Audio573482_PlaylistManager.createLoadIntent(this, "Audio573482_playlist.json");
                            playServiceIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, intentId, playServiceIntent, 0);
                            // A non-null PendingIntent leads through break to the analytics calls;
                            // a null one shows an error instead.
                            if (playIntent != null) {
                                // With the bound service the download starts directly; otherwise
                                // the same request goes as a DOWNLOAD intent with AUTOPLAY true.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.url, false, true, playIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
                                }
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                }
            case 12:
                {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                // Queues the download with no auto-play.
                                cacheService.enqueueDownload(audioItem.url);
                            } else {
                                Intent downloadIntent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                    return true;
                }
            case 13:
                {
                    // Cancelling needs the bound service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                            return true;
                        }
                    }
                    return true;
                }
            case 14:
            // Both play entries call playTrackAt for the row.
            case 15:
                {
                    playTrackAt(index);
                    break;
                }
            case 16:
                {
                    // Pause and stop act only when the chosen row is the current track of the list
                    // the service holds; a tap on another row is consumed without effect.
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean samePosition = samePlaylist ? playlist.isCurrentIndex(index) : false;
                            if (samePlaylist && samePosition) {
                                audioService.playerType = 0;
                                audioService.setPlayOnLoad(false);
                                Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    return true;
                }
            case 17:
                {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean samePosition = samePlaylist ? playlist.isCurrentIndex(index) : false;
                            if (samePlaylist && samePosition) {
                                audioService.playerType = 0;
                                audioService.setPlayOnLoad(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    return true;
                }
            case 18:
                // Needs the service and a list. The current row is rewound with seekTo(0); with a
                // bound cache service the row's saved progress is also set to 0, and rows are
                // redrawn when either happened.
                if (audioService != null) {
                    if (playlist != null) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean samePosition = samePlaylist ? playlist.isCurrentIndex(index) : false;
                        boolean listUpdated = false;
                        if (samePlaylist && samePosition) {
                            audioService.playerType = 0;
                            audioService.setPlayOnLoad(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUrl(index), 0);
                            }
                            listUpdated = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUrl(index), 0);
                            listUpdated = true;
                        }
                        if (listUpdated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                return true;
            case 19:
                {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Same direct-or-intent choice as for downloads.
                                cacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent deleteIntent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", audioItem.url);
                                startService(deleteIntent);
                            }
                            return true;
                        }
                    }
                    return true;
                }
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only from group 11 after a PendingIntent was made, and from groups 14 and 15.
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown. Dialog 2 fills the info view from the track
        // fields; dialog 3, the progress dialog, starts a fetch chosen by the kind of item.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // A cleared flag means the info was dismissed, so nothing is filled.
                if (!showingTrackInfo) {
                    return;
                }
                if (trackInfoView != null) {
                    // An empty title shows track_has_no_title.
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle :
                                getString(R.string.track_has_no_title));
                    }
                    // Each field has a heading, a divider and a text view, all shown only when the
                    // value is non-empty; the same pattern repeats for album, year, shoutcast and
                    // description.
                    View info = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (info != null) {
                            info.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    info = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (info != null) {
                            info.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    info = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (info != null) {
                            info.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    info = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (info != null) {
                            info.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    info = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (info != null) {
                            info.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is restored in a post so it runs after the new text is
                            // laid out; trackInfoScrollY is 0 for a fresh dialog and the saved
                            // offset after recreation.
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
                        if (info != null) {
                            info.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams fetch metadata from the stream url only when it differs from
                    // lastHtml; otherwise the dialog shows at once with empty metadata.
                    if (item.source.isLiveStream()) {
                        if (differsFromLastHtml(item.url)) {
                            trackInfoItem = item;
                            Audio573482AudioDataListener callback = new Audio573482AudioDataListener(this, item);
                            MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                            // infoTask holds the fetch so the progress dialog's cancel and
                            // onDestroy can stop it.
                            infoTask = metadataTask;
                            String sourceHtml = item.url;
                            metadataTask.execute(new String[]{sourceHtml});
                            return;
                        }
                        showTrackInfo(item, TrackMetadata.empty());
                    } else {
                        trackInfoItem = item;
                        Audio573482TrackInfoListener callback2 = new Audio573482TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback2);
                            infoTask = assetTask;
                            // Asset paths are relative to a non-empty playlist folder. Example:
                            // folder "audio" and url "a.mp3" open "audio/a.mp3".
                            try {
                                String filePath = item.url;
                                String assetFolder = playlist.folder;
                                if (assetFolder != null) {
                                    if (!"".equals(assetFolder)) {
                                        filePath = assetFolder + "/" + filePath;
                                    }
                                }
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(filePath);
                                assetTask.execute(new AssetFileDescriptor[]{fileDescriptor});
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // The asset could not be opened, so fetch state is cleared and
                            // Audio573482ShowInfoRunnable is posted for the item.
                            infoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio573482ShowInfoRunnable(this, item));
                            }
                        } else {
                            // Any other item that is neither live nor an asset is described from
                            // its url by RemoteInfoTask.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback2);
                            infoTask = remoteTask;
                            String sourceUrl = item.url;
                            remoteTask.execute(new String[]{sourceUrl});
                        }
                    }
                } else if (uiHandler != null) {
                    // No item to describe, so Audio573482InfoFailedRunnable is posted.
                    uiHandler.post(new Audio573482InfoFailedRunnable(this));
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Managed dialogs are created once per id and reused until removeDialog; the info view is
        // inflated here and kept in trackInfoView.
        AlertDialog.Builder builder = null;
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // builds a fresh one and onPrepareDialog starts a new fetch; it acts only when a
                // task is held.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Fetch state is cleared at once; the rest is posted to uiHandler, where the progress dialog
     * is removed, the dialog texts are set and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo;
                    // Compared by reference with TrackMetadata.empty(). With a description "Live
                    // set", the title becomes the item title, two line separators, then "Live
                    // set".
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        trackTitle = metadata.getDescription().length() > 0 ? item.title + separator + separator + metadata.getDescription() :
                                item.title;
                        // A status of 0 reads as offline and any other value as online, followed
                        // by listener counts, peak, maximum and bitrate, one per line.
                        shoutcastInfo =
                                getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        shoutcastInfo = "";
                        trackTitle = item.title;
                    }
                    trackShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked, so only title, shoutcast and description
                    // can show.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(item.url);
                }
            });
        }
    }

    //endregion

    //region Prepare options and context menus
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the persisted modes each time the menu opens; OFF
        // and any unlisted repeat mode check repeat_mode_off.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu sub = menuItem.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu sub = menuItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF:
                    default: {
                    }
                }
                MenuItem item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // useSs is passed as false to the base class's three-argument overload.
        MenuInflater inflater = getMenuInflater();
        boolean useSs = false;
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // A kept share item is forced onto the toolbar with its icon.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when needRefreshAction is set; a spinner requested earlier
        // starts once the item is found.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Start any pending refresh progress
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, useSs);
    }

    //endregion

    //region Options and context menu selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shuffle cases, and the repeat cases with no list, leave handled false, so the base
        // class also receives the item and its result is returned.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Save state as it is now, so it can be restored
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // Always shows no_current_track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            case R.id.share: {
                // With a current track in the service, the text is listening_to with its title,
                // skipping the no_track string, plus the url when allowed; otherwise it comes from
                // the list's current item; failing both, the app title is used.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.url;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppTitle(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }
    //endregion

    //region Playlist processing


    private void savePlaylist() {
        // The list goes into the manager's static slot before the SAVE intent is sent.
        Intent intent = new Intent("com.soltevo.jalil_palermo.Audio573482.PlaylistManager.action.SAVE", null, this,
                Audio573482_PlaylistManager.class);
        intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", "Audio573482_playlist.json");
        Audio573482_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }
    //endregion

    //region Miscellaneous

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    //endregion

    //region Protected overrides
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        boolean reachable = parentChecker.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio573482_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads load into contentAdLayout, as in onCreate.
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    //endregion

    //region Android overrides
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Views and the recycler are set up before any playlist work, because refreshPlaylistView
        // needs recyclerView and layoutManager.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio573482_activity_title);

        // Set up controls for music playback
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID keeps the inflated layout's own id; when inflation yields nothing the stub is
            // hidden.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Every control button routes to onClick.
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // There may not be a stored color before the parent activity has a chance to set a color
        if (accentColor == -1) {
            // Runs while accentColor still holds its constructor value.
            accentColor = AppUtils.getAccentColor(this);
        }

        boolean restoreTrackInfo = false;
        // Restores track info state, status text and menu flags after recreation; a saved
        // trackInfoItem marks a fetch that was running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoreTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title shows before any service data arrives.
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Check for request to play immediately
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A rotation has a saved state and a notification tap sets fromNotification, so neither
        // auto-plays; a plain first launch does.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // If there is an expansion action in progress, the playlist will not be available until
        // the expanded broadcast is received
        if (!Audio573482_PlaylistManager.isLoading(this)) {
            // An expandable list is loaded through the manager and arrives by broadcast, and
            // needRefreshAction keeps the refresh item for it; playlistExpandable also makes
            // onRestart and onStop go through the manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio573482_track_types,
                    R.array.Audio573482_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 when info was showing or being fetched, otherwise 86,400,000 ms,
                // which is 24 hours.
                boolean initialized = showingTrackInfo || restoreTrackInfo;
                long expirationMillis = initialized ? 0L : 86400000L;
                loadPlaylist(expirationMillis);
            } else {
                // A list that cannot be expanded is built at once from the resource arrays with
                // the persisted modes and shown.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio573482/playlist_1013524_865048_573482";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio573482_track_files, R.array.Audio573482_track_titles,
                        R.array.Audio573482_track_descriptions, R.array.Audio573482_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // It may already be expanding, in which case no action or autoPlay is needed
            if (savedInstanceState == null) {
                // Flags are recomputed only on a fresh start; after recreation the restored values
                // stand.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio573482_track_types,
                        R.array.Audio573482_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion gets its spinner back.
            if (Audio573482_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks for colors derived from the toolbar theme.
        applyThemeColors(-1);
    }
//endregion

    //region Lifecycle overrides
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the write-settings screen; a grant continues to the storage step
        // for the pending request, a refusal drops it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestStorageThenSet(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(final View view) {
        // Null views are ignored.
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play: {
                if (audioService == null) {
                    break;
                }
                // Play gives the service this list and the list's current index, or 0 with no
                // list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.prev: {
                // When the service holds this list it changes tracks itself; otherwise only the
                // list's current row moves and rows are redrawn, with no playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle: {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
            break;
            default: {
                // No action
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 are those requestStorageThenSet used; an empty result array, as after an
        // interrupted request, sets nothing.
        switch (requestCode) {
            case 1: // Set ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // Set notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // Set alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared after every result, whatever the request code.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marked before the base class builds the retained object; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle args) {
        // The info text is saved every time so a recreated dialog can be refilled.
        super.onSaveInstanceState(args);
        if (trackInfoItem != null) {
            args.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        args.putString("LastBad7Html", lastHtml);
        args.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise onCreate
        // reads the default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    args.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        args.putString("TrackInfoTitle", trackTitle);
        args.putString("TrackInfoAlbum", trackAlbum);
        args.putString("TrackInfoArtist", trackArtist);
        args.putString("TrackInfoYear", trackYear);
        args.putString("TrackInfoShoutcast", trackShoutcast);
        args.putString("TrackInfoDescription", trackDescription);

        args.putBoolean("StartProgressWhenActionReady", progressPending);
        args.putBoolean("NeedRefreshAction", needRefreshAction);
        args.putBoolean("PlaylistIsExpandable", playlistExpandable);
        args.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
        // No action
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists only: an EXPANDED status rebuilds from resources, a SAVED status
        // reloads the stored list with a 24-hour max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio573482_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    //endregion

    //region Android lifecycle overrides
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Position and playback state are saved whenever the screen leaves the foreground.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending info fetch and drops the service reference before the base teardown.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The service is then bound with the START action and player type 0.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested marks the pending bind so a second onStart before the connection does not
        // bind again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.soltevo.jalil_palermo.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // Holds bindService's result, true when the bind was accepted; the connection callback
            // sets it again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers use LocalBroadcastManager, so they hear only broadcasts sent inside this app;
        // each is created once per start, since onStop sets it back to null.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.soltevo.jalil_palermo.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.soltevo.jalil_palermo.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.soltevo.jalil_palermo.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        if (audioReceiver == null) {
            IntentFilter updateFilter = new IntentFilter("com.soltevo.jalil_palermo.broadcast.STATE_CHANGED");
            updateFilter.addAction("com.soltevo.jalil_palermo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            updateFilter.addAction("com.soltevo.jalil_palermo.broadcast.POSITION_CHANGED");
            updateFilter.addAction("com.soltevo.jalil_palermo.broadcast.TRACK_CHANGED");
            updateFilter.addAction("com.soltevo.jalil_palermo.broadcast.ERROR");
            updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, updateFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltevo.jalil_palermo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.soltevo.jalil_palermo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.soltevo.jalil_palermo.Audio573482.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.soltevo.jalil_palermo.Audio573482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.soltevo.jalil_palermo.Audio573482.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.soltevo.jalil_palermo.Audio573482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.soltevo.jalil_palermo.Audio573482.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Shows the no-track state until the service connects and calls updateControls again.
        updateControls();

    }

    @Override
    protected void onStop() {
        // Saves an expandable list unless the manager is busy, then cancels the sync, unbinds both
        // services, unregisters all four receivers and drops cached views; seekBar becoming null
        // also ends the progress refresher.
        super.onStop();
        if (playlistExpandable) {
            if (!Audio573482_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            // Both flags are reset so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }
    //endregion

    //region Music controls
    private void applyThemeColors(int swatchColor) {
        // -1 takes the tint of the toolbar theme, if one is set, as iconColor; any other value is
        // used directly. activeIconColor is then the theme's accent tint derived from iconColor,
        // or iconColor itself without a toolbar theme.
        if (swatchColor == -1) {
            int resId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            if (resId != 0) {
                swatchColor = ThemeUtils.getThemeTint(ThemeUtils.getThemeContext(this, resId));
                iconColor = swatchColor;
            }
        } else {
            iconColor = swatchColor;
        }
        activeIconColor = iconColor;

        int resId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if (resId != 0) {
            activeIconColor = ThemeUtils.getAccentTint(ThemeUtils.getThemeContext(this, resId), iconColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(iconColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView mixerView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (mixerView != null) {
            mixerView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(iconColor);
        }
    }

    /**
     * Raw AsyncTask whose activity field must be set before execute; doInBackground returns a
     * Boolean that is true when any cache state changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio573482 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The services are read once, so onStop or onDestroy clearing the activity's fields
            // cannot affect this run.
            final AudioCacheService cacheService = activity.cacheService;
            final AudioService audioService = activity.audioService;
            // Without a list or a bound cache service there is nothing to compare, so the result
            // is false.
            if (activity.playlist == null || cacheService == null) {
                boolean changed = false;
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                Boolean result = new Boolean(changed);
                return result;
            }
            boolean changed = false;
            // Both flags come from NetworkState under the names shown; the first gates the file
            // existence checks below, the second the requeueing of queued items.
            boolean networkAvailable = NetworkState.isCacheKeepEnabled();
            boolean needWifi = NetworkState.isAutoDownloadEnabled();
            // With no audio service only file existence is checked, and no row gets a playing or
            // paused state.
            if (audioService == null) {
                for (int i = 0, n = activity.playlist.size(); !this.isCancelled() && i < n; i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.url;
                        if (cacheService.isDownloaded(url)) {
                            CacheItem cacheItem = cacheService.getItem(url);
                            // For a kept file, exists becomes true only when the first flag is on
                            // and a non-empty filePath names an existing file; otherwise the item
                            // is marked not downloaded.
                            if (cacheItem.keepFile) {
                                boolean exists = false;
                                if (networkAvailable) {
                                    if (cacheService != null) {
                                        if (cacheItem.filePath != null) {
                                            if (cacheItem.filePath.length() > 0) {
                                                if (new File(cacheItem.filePath).exists()) {
                                                    exists = true;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (!exists) {
                                    cacheService.setItemDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                // A downloaded item that is not kept is marked downloaded again if
                                // its file exists and reset to NONE otherwise; both count as a
                                // change.
                                boolean exists = false;
                                if (networkAvailable) {
                                    if (cacheService != null) {
                                        if (cacheItem.filePath != null) {
                                            if (cacheItem.filePath.length() > 0) {
                                                if (new File(cacheItem.filePath).exists()) {
                                                    exists = true;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (exists) {
                                    cacheService.setItemDownloaded(url, true);
                                } else {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // True when the service holds this list.
                boolean playing = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                // When another playlist is playing, every item is compared against
                // AudioItem.empty(), so none of them counts as current.
                AudioItem playingItem = playing ? audioService.getCurrentItem() : AudioItem.empty();
                for (int i = 0, n = activity.playlist.size(); !this.isCancelled() && i < n; i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.url;
                        boolean current = item.isSameTrack(playingItem);
                        if (cacheService.isDownloaded(url)) {
                            CacheItem cacheItem = cacheService.getItem(url);
                            if (cacheItem.keepFile) {
                                boolean exists = false;
                                if (networkAvailable) {
                                    if (cacheService != null) {
                                        if (cacheItem.filePath != null) {
                                            if (cacheItem.filePath.length() > 0) {
                                                if (new File(cacheItem.filePath).exists()) {
                                                    exists = true;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (!exists) {
                                    cacheService.setItemDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = false;
                                if (networkAvailable) {
                                    if (cacheService != null) {
                                        if (cacheItem.filePath != null) {
                                            if (cacheItem.filePath.length() > 0) {
                                                if (new File(cacheItem.filePath).exists()) {
                                                    exists = true;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (exists) {
                                    cacheService.setItemDownloaded(url, true);
                                } else {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Besides the requeueing, a row still marked PLAYING or STREAMING that
                            // is not the current track of this list is set to STOPPED.
                            CacheItem.CacheState state = cacheItem.state;
                            // When auto-download is allowed, queued items that can be cached and are
                            // not live are queued again.
                            if (needWifi && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLiveStream()) {
                                    cacheService.enqueueDownload(item.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playing || !current)) {
                                cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row then takes the service's state: STREAMING or PLAYING
                        // while playing, PAUSED while paused; a stopped service changes nothing
                        // here.
                        if (playing && current) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            Boolean result = new Boolean(changed);
            return result;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object itemsChanged) {
            Boolean result = (Boolean) itemsChanged;
            // A cancelled run never redraws, so only the latest sync's result reaches the rows,
            // and only when something changed.
            if (!this.isCancelled()) {
                if (result.booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }


    }
    //endregion

    //region Toolbar swatch
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        // -1 means no swatch; otherwise it colors the controls background. applyThemeColors gets
        // primaryColor, so -1 there falls back to the theme tint.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryColor);
    }
    //endregion

}
