/*
 * Runs an audio playlist screen: it shows a list of tracks, drives a bound playback service and a
 * bound download-cache service, and lets a track be set as a ringtone, notification or alarm
 * sound. The playlist is either built directly from resource arrays or, when the resources call
 * for expansion, loaded, expanded and saved by a separate playlist manager service that reports
 * back through local broadcasts. The fields playlist, audioService and audioCacheService are
 * shared by the click handlers, the context menu, four broadcast receivers and a background
 * CacheUpdateTask. onStart binds both services and registers the receivers. onStop saves the
 * playlist, cancels the cache task, unbinds and unregisters. Most UI refreshes are driven by the
 * playback service's state broadcasts and by the two service connections.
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
import android.graphics.Color;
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
 * Screen class that handles the transport buttons through onClick and receives row taps and row
 * context-menu requests from PlaylistAdapter through the two listener interfaces.
 */
public class Audio573486 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Read by the initializer of titleBlinkVisible, so with the value true the blink flag starts
     * out false.
     */
    private static boolean enabled = true;

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Each context-menu entry carries one of these group ids as its action and the row position as
     * its item id. onContextItemSelected switches on the group, so every action needs a distinct
     * value here.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD = 11;
    private static final int GROUP_QUEUE = 12;
    private static final int GROUP_CANCEL = 13;
    private static final int GROUP_PLAY_NOW = 14;
    private static final int GROUP_ACTIONS = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_START_OVER = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Managed dialog ids for showDialog and removeDialog; onCreateDialog builds each dialog and
     * onPrepareDialog fills it or starts the fetch behind it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These codes are passed to ActivityCompat.requestPermissions and kept in pendingRequestCode.
     * The permission result and the direct path in requestRingtonePermission map each code to a
     * RingtoneManager sound type.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult checks for it and
     * retries the pending sound request once writing is allowed.
     */
    private static final int REQUEST_SYSTEM_SETTINGS = 50;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable passes
     * it this activity and a theme name.
     */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
    /**
     * At most one cache sync runs at a time: startCacheUpdate cancels the previous task before
     * starting a new one, and onStop cancels and clears it.
     */
    private Audio573486.CacheUpdateTask cacheUpdateTask;
    /**
     * The value -1 means not yet resolved; onCreate replaces it with the app accent color, and the
     * share fallback text passes it to AppUtils.getAppTitle.
     */
    int accentColor = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private int toolbarColor;

    /**
     * Decides whether the refresh entry stays in the options menu; it is set when the playlist is
     * expandable and carried across recreation through the saved state.
     */
    private boolean refreshNeeded;
    /**
     * Item whose track info is being fetched. It is set before the progress dialog is shown,
     * because onPrepareDialog reads it to start the fetch, and it is saved so a recreated screen
     * resumes the fetch.
     */
    AudioItem pendingTrackItem;
    private Playlist playlist;
    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu starts the spinner once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * True on a fresh launch that did not come from a notification. It is consumed once, by the
     * service connection or by refreshPlaylistView, whichever first has both a playlist and a
     * service.
     */
    private boolean autoPlayPending;
    /**
     * Both pending fields use -1 for nothing pending. The code holds a request constant and the
     * value holds the playlist row the sound request is for.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;
    private boolean retainingConfig;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the file name and
     * the maximum accepted age. The outcome comes back asynchronously as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the second one triggers an expansion.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.soltevo.jalil_palermo.Audio573486.PlaylistManager.action.LOAD",
                null, this, Audio573486_PlaylistManager.class);
        String filename = "Audio573486_playlist.json";
        loadIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    // Playback-related
    private AudioService audioService;
    /**
     * serviceBinding covers the gap between bindService and onServiceConnected, so onStart does
     * not bind twice. onStop clears both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Playlist-related
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Audio cache/download - related
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    // Playback controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    // Play/Pause controls
    private ImageButton playButton;
    private ImageButton pauseButton;

    private Toast toast = null;

    /**
     * Runs when the playback service connects. It refreshes the controls, reconciles this screen's
     * playlist with the one the service already holds, and then performs any deferred autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes the service through serviceReference; the result can be null,
            // which is why the steps below test audioService before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // show/update seekbar
            updateControls();
            // A service that is paused on this screen's list makes the title blink, the same as a
            // Paused state broadcast does.
            if ((audioService != null) && isPlaybackActive())
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    startTitleBlink();
                }
            }
            // If the service has no list yet, this screen's list is handed to it. If the service
            // already holds the same playlist, this screen adopts the service's instance, so both
            // sides and the adapter share one current index and playback state.
            if ((playlist != null) && (audioService != null))
            {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) || (serviceList.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setPlayOnLoad(false);
                }
                else
                {
                    // compare service list against our list
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        // Make sure we are using service list
                        playlist = serviceList;
                        audioService.playerType = 0;
                        audioService.setPlayOnLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter) adapter.setPlaylist(serviceList);
                    }
                }
                // If needing to play a specific track, do it now, unless playback is already running
                boolean mayAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track index from the launch intent takes priority over the pending
                // autoplay of row 0. Both are cleared after the attempt, even when playback is not
                // allowed to start, so a later reconnect does not replay them. For example, if the
                // service is paused on a different list, mayAutoPlay is true and the requested row
                // starts; if it is playing, nothing starts.
                if (autoPlayTrackIndex >= 0)
                {
                    if (mayAutoPlay) playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else
                {
                    if (autoPlayPending)
                    {
                        if (mayAutoPlay) playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }
            // The icons are refreshed here because getShuffleMode and getRepeatMode can fall back
            // to the service's modes when no preferences are available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, its current cache file is set, this screen's cache file is
     * merged into it, and then a CacheUpdateTask is started to bring the rows' download states in
     * line.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio573486_cache.dat");
            // This has to come after audioCacheService is assigned, because CacheUpdateTask does
            // nothing while the service field is null.
            startCacheUpdate();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            pendingCacheConnection = null;
        }
    };

    private AudioCacheController pendingCacheConnection;

    /**
     * Row to play automatically, read from the "AutoPlayTrack" intent extra in onCreate; -1 means
     * none requested.
     */
    private int autoPlayTrackIndex = -1;
    // Polling for progress
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The runnable stops rescheduling when the service or the seek bar is missing. onStop
            // nulls seekBar, so polling ends when the screen stops.
            if (audioService == null) return;
            if (seekBar == null) return;
            int pos = audioService.getPosition();
            // A position of -1 means the service has no position to report, so the time text shows
            // zero.
            if (pos != -1)
            {
                seekBar.setProgress(pos);
                String current = TimeFormat.format(pos);
                setCurrentTimeText(current);
            }
            else
            {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            // Polling continues only while the service reports that it is playing. A pause or stop
            // ends the loop, and updateControls posts it again when needed.
            if (audioService.isPlaying())
            {
                // Repeat at 1 second interval
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };
    /**
     * Track-info dialog state. All of these fields go into the saved state and come back in
     * onCreate, so an open info dialog shows the same text after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's description. It is captured in onSaveInstanceState and
     * reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Null until onCreateOptionsMenu finds the refresh entry, and again when that entry is
     * removed; the spinner helpers check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Result of Playlist.isExpandable over the track type and file resources. It chooses between
     * the playlist manager path and building the list directly, and onStop and onRestart consult
     * it as well.
     */
    private boolean playlistExpandable;
    // Options menu
    private boolean ringtoneMenuEnabled = true;
    /**
     * The menu flags are checked twice, once when the context menu is built and again in
     * onContextItemSelected before acting.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * The fetch currently running for the info dialog. Cancelling the progress dialog and
     * onDestroy both cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Both icon colors start with the same value until applyThemeColors replaces them from the
     * toolbar theme or the swatch color.
     */
    private int inactiveIconColor = -536870913;
    private int activeIconColor = -536870913;
    private boolean titleBlinkVisible = !enabled;
    private int displayRotation = -1;
    /**
     * Mirrors whatever setTitleText last displayed. It is saved and restored, and compared with
     * the no_track string to decide whether a title may be overwritten.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * URL for which a metadata fetch was rejected. hasNewHtml refuses a fetch for a matching URL,
     * and the value survives recreation through the saved state.
     */
    volatile String lastRejectedHtml;
    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread; showTrackInfo and the fetch error paths post through it.
     */
    private final Handler handler = new Handler();

    /**
     * Constructs a simple but complete accessible description from a given item
     * @param item An AudioItem
     * @return A String containing the item's title, album, artist, and other shoutcast details
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // The text is assembled as the title, then an optional parenthesised list of details, then
        // an optional URL, and the whole is wrapped in the listening_to format.
        String nowPlayingText = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0))
        {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            // The year field fills the third detail slot.
            String shoutcast = item.year;
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasShoutcast = ((shoutcast != null) && (shoutcast.length() > 0));
            // Detail order is album, artist, year, joined by commas. For example, title "Song",
            // album "A", artist "B" and empty year give "Song (A, B)"; only year "1999" gives
            // "Song (1999)".
            if (hasAlbum || hasArtist || hasShoutcast)
            {
                title += " (";
                if (hasAlbum)
                {
                    title += album;
                    if (hasArtist)
                    {
                        title += ", " + artist;
                    }
                    if (hasShoutcast)
                    {
                        title += ", " + shoutcast;
                    }
                }
                else // hasAlbum = false
                {
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasShoutcast)
                        {
                            title += ", " + shoutcast;
                        }
                    }
                    else if (hasShoutcast)
                    {
                        title += shoutcast;
                    }
                }
                title += ")";
            }
            nowPlayingText += title;

            // The URL is appended after a space only when the item allows sharing its URL.
            if (item.shouldShareUrl())
            {
                if (nowPlayingText.length() > 0) nowPlayingText += " ";
                nowPlayingText += item.url;
            }
        } // End if ((item != null) && (item.title != null) && (item.title.length() > 0))
        else if ((item != null) && (item.url != null) && (item.url.length() > 0))
        {
            // An item with no title but with a URL is described by the URL alone.
            nowPlayingText += item.url;
        }
        // Even a null item produces text here, because the format string is applied to whatever
        // was built, including an empty string.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Row tap from the adapter. Negative positions such as RecyclerView.NO_POSITION are ignored
     * before playTrackAt is called.
     */
    @Override
    public final void onPlaylistItemSelected(int position)
    {
        if (position < 0) return;
        playTrackAt(position);
        Audio573486.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Lower-cases the base and adds a suffix: "Audio" becomes "audio", then "audio_event".
     */
    private static String getEventName()
    {
        String eventName ="Audio";
        eventName = eventName.toLowerCase();
        eventName += "_event";
        return eventName;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String currentTitle = getString(R.string.Audio573486_activity_title);
        return currentTitle;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        String currentType = "Audio";
        return currentType;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The parent class names come from a string array resource rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        String[] parentClassNamesArray = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNamesArray;
    }

    /**
     * Indicates whether or not this type of activity is a detail activity.
     * @return True if this activity should be treated as a detail activity
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the theme name "material".
        boolean reachable = parentChecker.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Returns here from the system write-settings screen. If writing is now allowed, the pending
     * sound request is retried; otherwise it is dropped. super receives every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_SYSTEM_SETTINGS:
            {
                if (canWriteSettings())
                {
                    // Both values -1 means no sound request was pending when the settings screen
                    // was opened.
                    if ((pendingRequestCode != -1) && (pendingRequestValue != -1))
                    {
                        requestRingtonePermission(pendingRequestCode, pendingRequestValue);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRequestValue = -1;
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
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // Every button's id is matched below; a null view is ignored.
        if (v == null) return;

        switch (v.getId())
        {
            // BTN_PREV
            case R.id.prev:
            {
                // When the service is playing this screen's list, the previous request goes to the
                // service. Otherwise only the local cursor moves and the rows are redrawn to show
                // the new current track.
                if (isPlaybackActive())
                {
                    // The intent uses the service's own action string and class, so it is
                    // delivered to the running service through startService.
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else // Not playing
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // BTN_PLAY
            case R.id.play:
            {
                // Play hands this screen's list to the service and starts it at the list's current
                // index, or at 0 when there is no list. The track index and player type travel as
                // intent extras.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) trackIndex = playlist.getCurrentIndex();
                    intent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Audio573486.getEventName();
                    this.getActivityTitleForAnalytics();
                }
                break;
            }
            // BTN_PAUSE
            case R.id.pause:
            {
                // Pause and stop are sent whenever the service is bound, without checking which
                // list it is playing.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // BTN_STOP
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // BTN_NEXT
            case R.id.next:
            {
                // Next mirrors previous. A manual advance uses AdvanceReason.MANUAL, so the
                // playlist's own repeat and shuffle rules choose the next row.
                if (isPlaybackActive())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else // Not playing
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // BTN_SHUFFLE_INDICATOR
            case R.id.indicator_shuffle:
            {
                // Two-state toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            // BTN_REPEAT_INDICATOR
            case R.id.indicator_repeat:
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each new
                // mode with a toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
                break;
            }
            default:
            {
                break;
            }
        } // End switch (id)
    }

    /**
     * Builds the long-press menu for one row. Every entry uses its action group as group id and
     * the row position as item id, which is how onContextItemSelected recovers both.
     */
    @Override
    public final void onPlaylistContextMenu(ContextMenu menu, int position)
    {
        if (null == playlist) return;
        // An out-of-range position leaves the menu empty, with no header.
        if (!playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else // item == null
        {
            // A row without an item still gets a header but no track-info entry; the sound and
            // share entries below are still offered.
            int titleId = R.string.audio_context_menu_title;
            menu.setHeaderTitle(titleId);
        }
        // The ringtone entry is offered only on devices with a phone radio, as reported by
        // hasTelephony.
        if (ringtoneMenuEnabled && hasTelephony())
        {
            int ringtoneId = R.string.audio_context_menu_ringtone;
            menu.add(GROUP_RINGTONE, position, Menu.NONE, ringtoneId);
        }
        if (notificationMenuEnabled)
        {
            int notificationTitleId = R.string.audio_context_menu_notification_sound;
            menu.add(GROUP_NOTIFICATION, position, Menu.NONE, notificationTitleId);
        }
        if (alarmMenuEnabled)
        {
            int alarmTitleId = R.string.audio_context_menu_alarm_sound;
            menu.add(GROUP_ALARM, position, Menu.NONE, alarmTitleId);
        }
        if (shareMenuEnabled)
        {
            int shareTitleId = R.string.audio_context_menu_share;
            menu.add(GROUP_SHARE, position, Menu.NONE, shareTitleId);
        }
        // A downloadable item's entries follow its cache state.
        if ((item != null) && item.isDownloadable() && !item.source.isLiveStream())
        {
            // Without a bound cache service, CacheItem.empty() supplies the state that the
            // branches below test.
            CacheItem cacheItem = (audioCacheService != null) ? audioCacheService.getItem(item.url) : CacheItem.empty();
            // The three cache states are exclusive. A kept file offers play and delete, a queued
            // or downloading item offers cancel, and anything else offers download-and-play and
            // download.
            if (cacheItem.keepFile)
            {
                menu.add(GROUP_ACTIONS, position, Menu.NONE, R.string.audio_context_menu_play_downloaded);
                menu.add(GROUP_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
            else if ((cacheItem.state == CacheItem.CacheState.QUEUED)
                    || (cacheItem.state == CacheItem.CacheState.DOWNLOADING))
            {
                menu.add(GROUP_CANCEL, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            }
            else
            {
                menu.add(GROUP_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(GROUP_QUEUE, position, Menu.NONE, R.string.audio_context_menu_download);
            }
            menu.add(GROUP_PLAY_NOW, position, Menu.NONE, R.string.audio_context_menu_play);
            // Pause, stop and start-over are offered only while the service plays this screen's
            // list; their handlers also check that the row is the current track.
            if (isPlaybackActive())
            {
                menu.add(GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                menu.add(GROUP_START_OVER, position, Menu.NONE, R.string.audio_context_menu_start_over);
            }
        }
    }

    /**
     * Handles the entries built in onPlaylistContextMenu. The item id is the row position, and -1
     * marks an item from some other menu, which goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        // A matching group whose case does not act falls out through break and still returns true
        // at the end.
        switch (item.getGroupId())
        {
            case GROUP_TRACK_INFO:
            {
                if (null != playlist)
                {
                    AudioItem itemForIndex = playlist.getItem(position);
                    if (itemForIndex != null)
                    {
                        // The item is stored before showDialog because onPrepareDialog of the
                        // progress dialog reads pendingTrackItem to start the fetch.
                        pendingTrackItem = itemForIndex;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            case GROUP_RINGTONE:
            {
                if (ringtoneMenuEnabled)
                {
                    // The sound flow has two permission steps. Without write-settings access the
                    // system settings screen is opened first, and onActivityResult retries. With
                    // access, the storage permission check in requestRingtonePermission follows.
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(REQUEST_RINGTONE_PERMISSION, position);
                    }
                    else
                    {
                        requestSettingsPermission(REQUEST_RINGTONE_PERMISSION, position);
                    }
                    return true;
                }
                break;
            }
            case GROUP_NOTIFICATION:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(REQUEST_NOTIFICATION_PERMISSION, position);
                    }
                    else
                    {
                        requestSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, position);
                    }
                    return true;
                }
                break;
            }
            case GROUP_ALARM:
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(REQUEST_ALARM_PERMISSION, position);
                    }
                    else
                    {
                        requestSettingsPermission(REQUEST_ALARM_PERMISSION, position);
                    }
                    return true;
                }
                break;
            }
            case GROUP_SHARE:
            {
                if (this.shareMenuEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem itemForIndex = playlist.getItem(position);
                        if (itemForIndex != null)
                        {
                            String nowPlayingText = buildNowPlayingText(itemForIndex);
                            // Is text empty?
                            if (nowPlayingText.length() == 0)
                            {
                                // Fallback share text built from the app title when no text was
                                // produced for the item.
                                nowPlayingText = getString(R.string.listening_to,
                                        AppUtils.getAppTitle(this, accentColor));
                            }
                            // Build and send intent
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else // itemForIndex == null
                        {
                            int errorMessageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                        }
                    }
                    else // playlist == null
                    {
                        int errorMessageId = R.string.error_no_playlist;
                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                    }
                    // The share chooser starts only when an intent was built; error toasts fall
                    // through to break.
                    if (null != intent)
                    {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            } // End GROUP_SHARE
            case GROUP_DOWNLOAD:
            {
                if (null != playlist)
                {
                    AudioItem itemForIndex = playlist.getItem(position);
                    if ((itemForIndex != null) && itemForIndex.isDownloadable() && !itemForIndex.source.isLiveStream())
                    {
                        // Download-and-play: a play intent for this row is wrapped in a
                        // PendingIntent and handed to the cache service as the action to run after
                        // the download.
                        final int currentIndex = position;
                        final Playlist currentPlaylist = this.playlist;

                        // Download the item, then start playback of it once the download is done
                        final int currentId = IdGenerator.next();
                        String title = itemForIndex.title;
                        final String url = itemForIndex.url;

                        // The play intent carries the row index, player type, playlist id, manager
                        // action prefix and, when not empty, the title.
                        Intent playIntent = new Intent("com.soltevo.jalil_palermo.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", currentIndex);
                        playIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        String managerActionPrefix = Audio573486_PlaylistManager.getActionPrefix();
                        playIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_MANAGER_PREFIX", managerActionPrefix);

                        if (title != null)
                        {
                            if (!title.isEmpty())
                            {
                                playIntent.putExtra("com.soltevo.jalil_palermo.extra.TITLE", title);
                            }
                        }

                        // A second PendingIntent, which sends the playlist manager's load request
                        // for the playlist file, travels inside the play intent.
                        Intent loadIntent = Audio573486_PlaylistManager.createLoadIntent(this, "Audio573486_playlist.json");
                        PendingIntent loadTransit = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_LOAD_INTENT", loadTransit);

                        PendingIntent doActionAfter = PendingIntent.getService(this, currentId, playIntent, 0);
                        if (null != doActionAfter)
                        {
                            // With the cache service bound, the download starts by a direct call.
                            // Otherwise the same URL, autoplay flag and PendingIntent go as extras
                            // on a DOWNLOAD intent that starts the service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(url, false, true, doActionAfter);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", url);
                                downloadIntent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY_INTENT", doActionAfter);
                                startService(downloadIntent);
                            }
                            Audio573486.getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        // Returns true for a downloadable item even when the PendingIntent was
                        // null and only a toast was shown.
                        return true;
                    }
                }
                break;
            } // End GROUP_DOWNLOAD
            case GROUP_QUEUE:
            {
                if (null != playlist)
                {
                    AudioItem itemForIndex = playlist.getItem(position);
                    if ((itemForIndex != null) && itemForIndex.isDownloadable() && !itemForIndex.source.isLiveStream())
                    {
                        // Queue only downloads. A direct call is used when the service is bound,
                        // otherwise a DOWNLOAD intent with autoplay false.
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(itemForIndex.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DOWNLOAD", null,
                                this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", itemForIndex.url);
                        downloadIntent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            } // End GROUP_QUEUE
            case GROUP_CANCEL:
            {
                // Cancelling needs the bound service; without it the case breaks and the method
                // still returns true.
                if ((null != playlist) && (audioCacheService != null))
                {
                    AudioItem itemForIndex = playlist.getItem(position);
                    if (itemForIndex != null)
                    {
                        audioCacheService.cancelDownload(itemForIndex.url);
                        return true;
                    }
                }
                break;
            } // End GROUP_CANCEL
            // Both the play-now entry and the play-downloaded entry start the row through
            // playTrackAt.
            case GROUP_PLAY_NOW:
            case GROUP_ACTIONS:
            {
                playTrackAt(position);
                Audio573486.getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            } // End GROUP_PLAY_NOW/GROUP_ACTIONS
            case GROUP_PAUSE:
            {
                // Pause and stop are sent only when the service is playing this activity's list
                // and the position is its current track. This keeps a menu on one list from pausing
                // another list's playback.
                if ((null != audioService) && (null != playlist))
                {
                    // The row must belong to the list the service is playing and be that list's
                    // current track; otherwise the request is dropped.
                    boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistMatches && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 0;
                        audioService.setPlayOnLoad(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case GROUP_STOP:
            {
                if ((null != audioService) && (null != playlist))
                {
                    boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistMatches && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 0;
                        audioService.setPlayOnLoad(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case GROUP_START_OVER:
            {
                if ((null != audioService) && (null != playlist))
                {
                    // Start over on the current track seeks the service to 0 and resets the stored
                    // progress for the row. On another row, only the stored progress is reset, and
                    // only when the cache service is bound.
                    boolean isUpdateNeeded = false;
                    boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistMatches && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemUrl(position), 0);
                        }
                        isUpdateNeeded = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getItemUrl(position), 0);
                        isUpdateNeeded = true;
                    }
                    if (isUpdateNeeded)
                    {
                        // Rows are redrawn so the reset progress shows; with no adapter the case
                        // still ends in return true.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            } // End GROUP_START_OVER
            case GROUP_DELETE:
            {
                if (null != playlist)
                {
                    AudioItem itemForIndex = playlist.getItem(position);
                    if (itemForIndex != null)
                    {
                        // Delete mirrors queue: a direct call when the service is bound, otherwise
                        // a DELETE intent carrying the URL.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(itemForIndex.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DELETE", null,
                                this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", itemForIndex.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            } // End GROUP_DELETE
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the views, restores saved dialog and menu state, reads the autoplay request, and
        // either builds the playlist from resources or asks the playlist manager service for it.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the page title
        setToolbarTitle(R.string.Audio573486_activity_title);

        // Inflate the music controls into their stub
        ViewStub audio_controls =  (ViewStub) findViewById(R.id.music_controls);
        // The music controls live in a ViewStub that is inflated here; if inflation returns
        // nothing, the stub is hidden.
        if (null != audio_controls)
        {
            audio_controls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps whatever id its own layout gives it.
            audio_controls.setInflatedId(View.NO_ID);
            if (audio_controls.inflate() == null)
            {
                // could not inflate layout...
                audio_controls.setVisibility(View.GONE);
            }
        }

        // Play button
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);


        // Pause button
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        // Prev button
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        // Next button
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        // Shuffle indicator
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (null != shuffleIndicator)
        {
            shuffleIndicator.setOnClickListener(this);
        }
        // Repeat indicator
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (null != repeatIndicator)
        {
            repeatIndicator.setOnClickListener(this);
        }
        // Get and set up recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not change the RecyclerView's own size, so row updates
        // avoid a full relayout of the list view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = AppUtils.getAccentColor(this);
        }

        // Capture saved info, if any
        boolean nowShowingTrackInfo = false;
        // Restores the values written by onSaveInstanceState; the keys must match there exactly.
        if (savedInstanceState != null)
        {
            nowShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = nowShowingTrackInfo;
            // To avoid trying again if the previous doc was bad
            lastRejectedHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still pending counts as showing track info, so the playlist load below asks
            // for a maximum age of 0.
            if (pendingTrackItem != null)
            {
                nowShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title goes back on screen at once so it does not flash empty before the
            // service reports.
            if (null != statusText)
            {
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // -1 is the default when no specific row was requested.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay is allowed only on a first launch not opened from a notification. For example,
        // a rotation gives a non-null bundle, so this is false.
        autoPlayPending = (savedInstanceState == null) && (!fromNotification);

        // If the playlist manager is loading, its results arrive through PlaylistManagerReceiver
        if (!Audio573486_PlaylistManager.isLoading(this))
        {
            // Expandable playlists go through the manager service: load the saved file if it is
            // young enough, otherwise the NOT_LOADED broadcast leads to an expansion.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio573486_track_types,
                    R.array.Audio573486_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;
                long minimumAgeInMillisecs = 86400000; // one day
                // While the info dialog is shown or being fetched, the load is requested with a
                // maximum age of 0 instead of one day.
                if (showingTrackInfo || nowShowingTrackInfo)
                {
                    minimumAgeInMillisecs = 0;
                }
                loadPlaylist(minimumAgeInMillisecs);
            }
            else
            {
                // Non-expandable playlists are built right here from four resource arrays, using
                // the stored shuffle and repeat modes and the class name as id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio573486/playlist_1013524_865048_573486";
                builder = builder.fromResources(this,
                                R.array.Audio573486_track_files,
                                R.array.Audio573486_track_titles,
                                R.array.Audio573486_track_descriptions,
                                R.array.Audio573486_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else // Playlist is being loaded (broadcast receiver will get results)
        {
            // The manager is already busy, for example after a rotation. Expandability is
            // recomputed only on a fresh create, since recreation restored it from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio573486_track_types,
                        R.array.Audio573486_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Figure out where we're at
            if (Audio573486_PlaylistManager.isExpanding(this))
            {
                // If the manager is expanding, the spinner restarts; PLAYLIST_EXPANDED or an
                // ERROR_EXPANDING broadcast stops it.
                startRefreshSpinner();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up content ads
        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save the current rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) this.displayRotation  = display.getRotation();
        // Color.WHITE tells applyThemeColors to derive the icon color from the toolbar theme.
        applyThemeColors(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The info view is kept in trackInfoView so onPrepareDialog can fill it each time
                // the dialog is shown.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Both OK and cancel clear showingTrackInfo, which stops the
                                // dialog from being treated as open in the saved state.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                // Indeterminate progress shown while track info is fetched; onPrepareDialog starts
                // the fetch.
                ProgressDialog dialog = new ProgressDialog(this);
                String gettingTrackInfoText = getString(R.string.getting_track_info);
                dialog.setMessage(gettingTrackInfoText);
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the task and calls removeDialog, so the next request
                        // builds a fresh progress dialog and runs onPrepareDialog again.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            } // End case DIALOG_GETTING_TRACK_INFO
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is forced into the toolbar with its icon, or removed when sharing is
        // hidden.
        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // Refresh button: start the spinner now if it was requested before the menu existed
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts a spinner that was requested before this menu existed.
            if (progressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class receives the inflater and menu with a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels the running fetch so its callback has no pending item to act on once the screen
        // is gone.
        if (trackInfoTask != null) trackInfoTask.cancel(true);
        trackInfoTask = null;
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Capture options menu selections
        boolean handled = false;
        switch (item.getItemId())
        {
            // Share prefers the service's current title and URL. Without a current track in the
            // service, it falls back to this list's current item, and then to the app title.
            case (R.id.share):
            {
                String nowPlayingText = "";
                String status = null;

                // Snag status from service if possible
                if ((audioService != null) && (audioService.hasCurrentTrack()))
                {
                    status = audioService.getCurrentTitle();
                    // The no_track placeholder is not shared as a title.
                    if ((status != null) && (status.length() > 0) &&
                            (!status.equals(getString(R.string.no_track))))
                    {
                        nowPlayingText = getString(R.string.listening_to, status);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && (item2.shouldShareUrl()))
                    {
                        if (nowPlayingText.length() > 0) nowPlayingText += " ";
                        nowPlayingText += item2.url;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem itemForIndex = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(itemForIndex);
                }
                // Is text empty?
                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppTitle(this, accentColor));
                }
                // Build and send intent
                Intent appIntent = new Intent(Intent.ACTION_SEND);
                appIntent.setType("text/plain");
                appIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                this.startActivity(appIntent);
                handled = true;
                break;
            }
            case (R.id.stop):
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case (R.id.refresh):
            {
                // The scroll position is saved before expanding so refreshPlaylistView can restore
                // it when the expanded list arrives.
                savePosition();
                expandPlaylist();
                // UI updated, if needed, by {@link PlaylistManagerReceiver}
                Audio573486.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The shuffle entries leave handled false, so super.onOptionsItemSelected also
            // receives them after the mode changes.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Repeat entries change the mode only when a playlist exists; otherwise the selection
            // goes to super.
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default:
            {
                break;
            }
        } // End switch (id)
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        else
        {
            return true;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll row, playback state and current track are written whenever the screen leaves
        // the foreground.
        savePosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog. The info dialog is filled from the trackInfo fields, and the
        // progress dialog starts the fetch for pendingTrackItem.
        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        int resourceId = R.string.track_has_no_title;
                        // resourceId -1 marks that the real title is used; an empty or null title
                        // shows the track_has_no_title string.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        {
                            resourceId = -1;
                        }
                        CharSequence text = trackInfoTitle;
                        if (resourceId != -1)
                        {
                            text = getString(resourceId);
                        }
                        titleText.setText(text);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section (heading, divider line and text) is hidden as a group when its
                    // value is null or empty and shown when it has content; the same pattern
                    // repeats for album, year, shoutcast and description.
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0))
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0))
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() == 0))
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0))
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0))
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after layout. Before layout the
                                // ScrollView has no content height and scrollTo would have no
                                // effect.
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
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Picks the fetch by source: live streams use MetadataFetchTask, assets use
            // AssetInfoTask, and other items use RemoteInfoTask.
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                String url;
                if (item.source.isLiveStream())
                {
                    url = item.url;
                    // A stream whose URL was rejected before is not fetched again; the dialog
                    // opens with empty metadata instead.
                    if (hasNewHtml(url))
                    {
                        pendingTrackItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio573486ResultListener(this, item));
                        this.trackInfoTask = task;
                        task.execute(url);
                    }
                    else
                    {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } // End if (item.source.isLiveStream())
                else
                {
                    pendingTrackItem = item;
                    TrackInfoCallback cb = new Audio573486TrackInfoCallback(this, item);

                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(cb);
                        this.trackInfoTask = task;
                        try
                        {
                            url = item.url;
                            String filepath = url;
                            // Asset paths are resolved inside the playlist folder. For example,
                            // folder "music" and url "a.mp3" open "music/a.mp3". The playlist must
                            // be non-null here.
                            String assetFolder = playlist.folder;
                            if ((assetFolder != null) && (!"".equals(assetFolder)))
                            {
                                filepath = assetFolder + "/" + filepath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filepath);
                            task.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the task is dropped and the info
                            // runnable is posted for this item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (null != handler)
                            {
                                handler.post(new Audio573486ShowInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(cb);
                        this.trackInfoTask = remoteTask;
                        url = item.url;
                        remoteTask.execute(url);
                    }
                }
            }// End if (item != null)
            else // item == null
            {
                if (null != handler)
                {
                    // Without a pending item, the error runnable is posted through the handler.
                    handler.post(new Audio573486ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem!= null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                // Checks the submenu entry that matches the stored shuffle mode; any mode other
                // than SEQUENTIAL checks "on".
                Playlist.ShuffleMode mode = getShuffleMode();
                int idToUse;
                idToUse = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    idToUse = R.id.shuffle_mode_off;
                }
                MenuItem chosen = shuffleMenu.findItem(idToUse);
                if (chosen != null)
                {
                    chosen.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                // Repeat entry selection defaults to off; ONE_TRACK and ALL_TRACKS pick their own
                // entries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int idToUse;
                idToUse = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        idToUse = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idToUse = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem chosen = repeatMenu.findItem(idToUse);
                if (chosen != null)
                {
                    chosen.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE_PERMISSION:
            {
                // A grant applies the sound to the row held in pendingRequestValue; a denial does
                // nothing further.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_PERMISSION:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_PERMISSION:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setItemAsSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        } // End switch (id)
        // The pending request is cleared after every result, including codes handled by super.
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // For expandable playlists, the manager's status decides the next step: EXPANDED expands
        // again, SAVED reloads the file with a one-day age limit, and any other status leaves the
        // list as is.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio573486_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                // UI updated, if needed, by {@link PlaylistManagerReceiver}
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long minimumAgeInMillisecs = 86400000; // one day
                loadPlaylist(minimumAgeInMillisecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        Object instance = super.onRetainCustomNonConfigurationInstance();
        return instance;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Only a pending fetch is saved; onCreate treats its presence as a reason to reopen the
        // info flow.
        if (pendingTrackItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // To avoid trying again if the previous doc was bad
        savedInstanceState.putString("LastBad7Html", lastRejectedHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // the last stored trackInfoScrollY is not written.
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Reads the stored player type each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // When the activity starts, bind to the service, which will start it if needed
        if (!serviceBound && !serviceBinding)
        {
            // Binding with BIND_AUTO_CREATE creates the service if needed. The START action and
            // player type ride on the bind intent.
            serviceBinding = true;

            Intent i = new Intent("com.soltevo.jalil_palermo.audio.action.START", null,
                    this, AudioService.class);
            i.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
            bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // cacheBound records whether the bind request was accepted; audioCacheService stays
            // null until cacheConnection is called.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive notifications
        if ((audioServiceReceiver == null))
        {
            // Each receiver is registered once per start and unregistered and nulled in onStop,
            // which keeps the registrations paired.
            IntentFilter intentFilter = new IntentFilter("com.soltevo.jalil_palermo.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.soltevo.jalil_palermo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.soltevo.jalil_palermo.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.soltevo.jalil_palermo.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.soltevo.jalil_palermo.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.soltevo.jalil_palermo.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.soltevo.jalil_palermo.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.soltevo.jalil_palermo.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        // Register to receive notifications
        if ((setRingtoneReceiver == null))
        {
            IntentFilter intentFilter = new IntentFilter("com.soltevo.jalil_palermo.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.soltevo.jalil_palermo.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // Register to receive notifications
        if ((playlistManagerReceiver == null))
        {
            IntentFilter intentFilter = new IntentFilter("com.soltevo.jalil_palermo.Audio573486.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.soltevo.jalil_palermo.Audio573486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.soltevo.jalil_palermo.Audio573486.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.soltevo.jalil_palermo.Audio573486.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.soltevo.jalil_palermo.Audio573486.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Called before the service connects, this shows the idle state: zero times, no_track
        // title and the play button.
        updateControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist is written unless the manager is already saving it.
        if (playlistExpandable)
        {
            if (!Audio573486_PlaylistManager.isSaving(this))
            {
                savePlaylistFile();
            }
        }

        // The cache sync is cancelled because it reads this screen's service fields, which are
        // cleared below.
        if (null != cacheUpdateTask)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbind playback service
        if (serviceBound || serviceBinding)
        {
            // serviceBinding means bindService was already called, so unbinding is needed even if
            // the connection never completed.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            // The service reference is dropped so CacheUpdateTask and the menus stop using it.
            audioCacheService = null;
        }
        // Stop listening for updates
        if (null != audioServiceReceiver)
        {
            // The receivers are unregistered in stop, so no UI updates arrive while the screen is
            // not visible.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != audioCacheServiceReceiver)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (null != setRingtoneReceiver)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (null != playlistManagerReceiver)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views ends the progress polling, and setTitleText and updateControls
        // look the views up again on the next start.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Adjusts colors once the new toolbar color is known
     *
     * @param paletteColor the new toolbar color
     * @param themeColor the color for the player icons
     */
    @Override
    protected void onToolbarSwatchReady(int paletteColor, int themeColor)
    {
        // -1 means no palette color, so the controls keep their background; the icon colors are
        // applied in both cases.
        if (paletteColor != -1)
        {
            toolbarColor = paletteColor;
            LinearLayout icons =  (LinearLayout) findViewById(R.id.music_controls);
            if (icons != null)
            {
                icons.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Maps a RingtoneManager type to its display label. Any other value throws
     * IllegalArgumentException, so callers pass only the three sound types.
     */
    private String getSoundTypeLabel(int type)
    {
        String soundTypeLabel = null;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                soundTypeLabel = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                soundTypeLabel = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                soundTypeLabel = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return soundTypeLabel;
    }

    /**
     * Records the request, then checks storage write permission. If it is missing, a rationale
     * dialog or a direct request follows, and the result arrives in onRequestPermissionsResult. If
     * it is granted, the sound is applied at once.
     */
    private void requestRingtonePermission(final int androidRequestCode, final int positionValue)
    {
        pendingRequestCode = androidRequestCode;
        pendingRequestValue = positionValue;
        String externalPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        boolean permissionAssigned =
                (ContextCompat.checkSelfPermission(this, externalPermission) ==
                        PackageManager.PERMISSION_GRANTED);
        if (!permissionAssigned) // Request permission explicitly
        {
            // shouldShowRequestPermissionRationale is true after an earlier denial, so the
            // explanation dialog is shown before asking again.
            boolean shouldShow = ActivityCompat.
                    shouldShowRequestPermissionRationale(this, externalPermission);
            if (shouldShow)
            {
                // Explain to the user why we need to write the file
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Uses the pending code as it stands when the button is pressed,
                                // which matches the code that onRequestPermissionsResult will
                                // dispatch on.
                                ActivityCompat.requestPermissions(Audio573486.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                            }
                        }
                    } // End onClick(DialogInterface dialog, int which)
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    } // End onCancel(DialogInterface dialog)
                };
                // The negative button and a cancel both clear the pending request, so a later
                // result cannot apply a stale row.
                showConfirmDialog(message, buttonListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        androidRequestCode);
            }
            // Returns without clearing the pending values, since the permission result still needs
            // them.
            return;
        }
        // Permission has been granted...
        switch (androidRequestCode)
        {
            case REQUEST_RINGTONE_PERMISSION:
            {
                setItemAsSound(positionValue, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_NOTIFICATION_PERMISSION:
            {
                setItemAsSound(positionValue, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_ALARM_PERMISSION:
            {
                setItemAsSound(positionValue, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
            {
                break;
            }
        }
        // The pending values are cleared after the direct path as well.
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * Explains the need and, on OK, opens the system screen for this app's write-settings access.
     * The return is handled in onActivityResult under REQUEST_SYSTEM_SETTINGS.
     */
    private void requestSettingsPermission(final int androidRequestCode, final int positionValue)
    {
        // Stored first so onActivityResult can retry with the same row and sound type.
        pendingRequestCode = androidRequestCode;
        pendingRequestValue = positionValue;
        // Explain to the user why we need to write the system settings
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData
                                (Uri.parse("package:com.soltevo.jalil_palermo"));
                        startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;
                    }
                }
            } // End onClick(DialogInterface dialog, int which)
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            } // End onCancel(DialogInterface dialog)
        };
        showConfirmDialog(message, buttonListener, cancelListener);
    }

    private void setItemAsSound(int position, int type)
    {
        // Checks run in order: external storage mounted, playlist present, valid row, item
        // present, not a live stream, and a phone radio for ringtones. Each failure shows its own
        // toast.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                if (item != null)
                {
                    boolean failure = item.source.isLiveStream();
                    if (failure)
                    {
                        String text = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(type));
                        Toast.makeText(Audio573486.this, text, Toast.LENGTH_LONG).show();
                    }
                    else // not a live stream
                    {
                        // Ringtones need a phone radio; notification and alarm sounds do not.
                        failure = (!hasTelephony() && (type ==
                                RingtoneManager.TYPE_RINGTONE));
                        if (failure)
                        {
                            Toast.makeText(Audio573486.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The service receives the item, the playlist folder and the sound
                            // type; its result is broadcast to SetRingtoneReceiver.
                            Intent intent = new Intent(Audio573486.this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                    }
                } // End if item != null
                else // item == null
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } // End if (playlist != null)
            else // playlist == null
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else // no external storage
        {
            String text = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(type));
            Toast.makeText(Audio573486.this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finishes a track-info fetch. The task fields are cleared at once, then the dialog work is
     * posted to the handler so it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (null == handler) return;
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Audio573486.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                // With no metadata, only the title is shown and the stream section is emptied.
                if ((result == null) || (result == TrackMetadata.empty()))
                {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                else
                {
                    // Stream metadata becomes the title plus description and a block of lines:
                    // status online or offline, current and unique listeners, peak, maximum, and
                    // bitrate, joined by the line separator.
                    String nl = System.getProperty("line.separator");
                    trackInfoTitle = item.title;
                    if (result.getDescription().length() > 0)
                    {
                        trackInfoTitle += nl + nl + result.getDescription();
                    }

                    trackInfoShoutcast =
                            getString(result.status != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline) + nl;
                    trackInfoShoutcast +=
                            getString(R.string.metadata_current_listeners,
                                    result.currentListeners, result.uniqueListeners) + nl;
                    trackInfoShoutcast +=
                            getString(R.string.metadata_peak_listeners,
                                    result.peakListeners) + nl;
                    trackInfoShoutcast +=
                            getString(R.string.metadata_max_listeners,
                                    result.maxListeners) + nl;
                    trackInfoShoutcast +=
                            getString(R.string.metadata_bitrate,
                                    result.bitrate);
                }
                // Artist, album and year are cleared; the description comes from the item itself
                // and the scroll resets to the top.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                Audio573486.this.showDialog(DIALOG_TRACK_INFO);
                hasNewHtml(item.url);
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // If the service holds a different playlist, nothing is handed over. If it holds the same
        // playlist as a different instance, its current track is carried into the new list. If the
        // service holds no list, the new list is handed over directly.
        if ((audioService == null) || (newPlaylist == null)) return;
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            // When the service already holds this screen's current instance, no index is carried,
            // but the playback state is still copied.
            if (!servicePlaylist.isSameInstance(playlist))
            {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
                int index = servicePlaylist.getCurrentIndex();
                // The service list's index is trusted only if it still points at the service's
                // current item. Otherwise the item is searched for in the new list, first by item
                // and then by URL. For example, with index -1 and the current URL at row 5 of the
                // new list, row 5 becomes current.
                if ((index == -1) || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1)
                        {
                            index = newPlaylist.indexOfUrl(currentItem.url);
                        }
                    }
                    else
                    {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index))
                {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new list takes over the service's playback state so rows show the right playing
            // or paused marks.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        // Hands the synced list to the service.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 0;
    }

    /**
     * The view is looked up lazily and cached; onStop does not clear this one.
     */
    private void setCurrentTimeText(String timeString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeString);
        }
    }

    private void setTitleText(String titleString)
    {
        // statusText is recorded even when the view is missing, so the value saved in the bundle
        // matches what should be shown.
        statusText = titleString;
        if (titleView == null)
        {
            titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(titleString);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons and tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's list, so another
            // list's playback does not change these controls.
            if (!isPlaybackActive()) return;
            if ("com.soltevo.jalil_palermo.broadcast.STATE_CHANGED".equals(action))
            {
                String newState = intent.getStringExtra("com.soltevo.jalil_palermo.extra.STATE");
                intent.getIntExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
                switch(state)
                {
                    case Playing:
                    {
                        // Playing refreshes all controls, shows pause, and stops the title blink.
                        updateControls();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    case Stopped:
                    {
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) Audio573486.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopTitleBlink();
                        // Stopped clears the title, unless it already shows no_track.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTitleText("");
                        }

                        break;
                    }
                    case Paused:
                    {
                        // Paused shows the play button and starts the blink.
                        updatePlayButtons(false);
                        startTitleBlink();
                        break;
                    }
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            // Preparing shows the new track's title at once and resets the
                            // position to zero.
                            setTitleText(audioService.getCurrentTitle());
                        }
                        updatePlayButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                // Rows are redrawn after each state change so the now-playing mark follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.soltevo.jalil_palermo.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seek = intent.getIntExtra("com.soltevo.jalil_palermo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek);
                    String textAmount = TimeFormat.format(seek);
                    setCurrentTimeText(textAmount);
                }
            }
            else if ("com.soltevo.jalil_palermo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.soltevo.jalil_palermo.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track.
                if ((null == nowPlayingText) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else // nowPlayingText is good
                {
                    // While stopped and showing a real title, new text clears the title instead.
                    // For example, stopped with title "Song" and incoming "Next" displays "".
                    if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track))))
                    {
                        nowPlayingText = "";
                    }
                }
                setTitleText(nowPlayingText);
            }
            else if("com.soltevo.jalil_palermo.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.soltevo.jalil_palermo.broadcast.ERROR".equals(action))
            {
                // Playback errors replace the title text when a message is supplied.
                String errorMessage = intent.getStringExtra("com.soltevo.jalil_palermo.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTitleText(errorMessage);
                }
            }
        }
    }


    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.soltevo.jalil_palermo.Audio573486.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it tests the service against the old
                // list; a service with no list counts as a match.
                boolean serviceListMatches =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        (audioService.getPlaylist().isSamePlaylist(playlist)));

                // Save and restore repeat mode and shuffle mode
                Playlist.RepeatMode mode = getRepeatMode();
                // The new list takes the stored repeat and shuffle modes rather than the ones in
                // the file.
                Playlist.ShuffleMode pMode = getShuffleMode();
                Playlist pl = Audio573486_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = pMode;
                    // Carries the service's current track into the new list before the adapter is
                    // pointed at it.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Make sure repeat/shuffle states updated
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the playlist
                    savePlaylistFile();

                    // If the service was on this screen's list or had none, it receives the new
                    // instance.
                    if (serviceListMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateControls();
                    // Updating the controls may need the title blink restarted for a paused
                    // service.
                    if ((audioService != null) && (isPlaybackActive()))
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            startTitleBlink();
                        }
                    }
                }
            }
            else if("com.soltevo.jalil_palermo.Audio573486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A load that could not use the saved file falls back to expanding from resources.
                expandPlaylist();
            }
            else if("com.soltevo.jalil_palermo.Audio573486.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Expansion follows the same steps as loading, except that the file is not saved
                // from here and the spinner is stopped at the end.
                boolean serviceListMatches =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        (audioService.getPlaylist().isSamePlaylist(playlist)));

                // Save and restore repeat mode and shuffle mode
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode pMode = getShuffleMode();
                Playlist pl = Audio573486_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = pMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Make sure repeat/shuffle states updated
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceListMatches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if("com.soltevo.jalil_palermo.Audio573486.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.soltevo.jalil_palermo.Audio573486.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.STATUS");
                if (null != status)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus; only
                    // expansion errors stop the spinner.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            stopRefreshSpinner();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    } // End switch (ps)
                } // End if (null != status)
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
     * Every cache broadcast (downloaded, deleted or error) shows any error message as a toast,
     * then resyncs the rows' download states.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String errorMessage = intent.getStringExtra("com.soltevo.jalil_palermo.extra.ERROR_MESSAGE");
            if ((errorMessage != null) && (errorMessage.length() > 0))
            {
                Toast.makeText(Audio573486.this, errorMessage, Toast.LENGTH_LONG).show();
            }
            // A full resync runs after each broadcast rather than an update of just the affected
            // row.
            startCacheUpdate();
        }
    }

    // Brings the rows' cache state in line with the cache service.
    private void startCacheUpdate()
    {
        // The previous task is cancelled with interruption allowed; its onPostExecute then skips
        // the redraw.
        if (cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
        }
        cacheUpdateTask = new CacheUpdateTask();
        // The task reaches the playlist and services through this reference, on its background
        // thread.
        cacheUpdateTask.activity = this;
        cacheUpdateTask.execute();
    }

    private boolean hasTelephony()
    {
        // Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
        // no radio.
        boolean hasTelephony = true;
        TelephonyManager mgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (null != mgr)
        {
            // Only TelephonyManager.PHONE_TYPE_NONE indicates there is no radio on the device
            int phoneType = mgr.getPhoneType();
            hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    private SharedPreferences getPrefs()
    {
        // Named preferences holding PLAYLIST_MODE and REPEAT_MODE. These are separate from
        // getPreferences, which holds the scroll and track position.
        SharedPreferences prefs = this.getSharedPreferences("com.soltevo.jalil_palermo.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs)
        {
            // Defaults to SEQUENTIAL when nothing is stored. valueOf does not return null and
            // throws on an unknown name, so the fallbacks below run only when no preferences
            // object is returned.
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        if (null == shuffleMode)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    } // End getShuffleMode()

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs)
        {
            // Same pattern as the shuffle mode, defaulting to OFF.
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        if (null == repeatMode)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    } // End getRepeatMode()

    private void savePosition()
    {
        // Attempt to save the currently visible row
        if (layoutManager != null)
        {
            // Stores the first fully visible row, or 0 when none is fully visible.
            // refreshPlaylistView scrolls back to it.
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION)
            {
                firstCompletelyVisibleItemPosition = 0;
            }

            // We need to save our index/position when exiting this Activity
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex",
                            firstCompletelyVisibleItemPosition);
                    if (playlist != null)
                    {
                        // The playback state name and the current track index are stored alongside
                        // the scroll row.
                        editor.putString("playerState", playlist.playbackState.name());
                        // Also, store the current track
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the screen is
                    // paused.
                    editor.commit();
                }
            }
        }
    }

    // True when the service is playing from this activity's playlist
    private boolean isPlaybackActive()
    {
        // Only list identity is tested, so a stopped or paused service holding this list counts
        // too.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = false;
        // Writing system settings became a separate grant in API 23; older versions report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (Settings.System.canWrite(this))
            {
                canWrite = true;
            }
        }
        else
        {
            canWrite = true;
        }
        return canWrite;
    }

    private void startRefreshSpinner()
    {
        boolean startWhenCreated = false;
        // Puts the progress layout in the refresh entry's action view; if the menu does not exist
        // yet, progressWhenReady asks onCreateOptionsMenu to do it.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
        else
        {
            startWhenCreated = true;
        }
        // Started from onCreateOptionsMenu once the menu item exists
        progressWhenReady = startWhenCreated;
    }

    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // Clearing the flag stops onCreateOptionsMenu from restarting the spinner.
        progressWhenReady = false;
    }

    private void updateControls()
    {
        // The seek bar is looked up on every call because onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Idle state: disabled seek bar at zero, play button shown, zero times, no_track title
            // and no blink.
            if ((audioService == null) || (!isPlaybackActive()))
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);

                String timeText = "0:00";
                setCurrentTimeText(timeText);
                setTotalTimeText(timeText);
                setTitleText(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter)
                {
                    // Clear the 'now playing' flag
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack())
                {
                    // The seek bar maximum is the duration, so progress values are positions in
                    // the same units.
                    seekBar.setMax(audioService.getDuration());

                    // Get title if it wasn't already set
                    if ((titleView == null) ||
                            (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track))))
                    {
                        // The title is replaced only when unset or showing no_track, which keeps
                        // error or now-playing text set by broadcasts.
                        setTitleText(audioService.getCurrentTitle());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        String timeText = TimeFormat.format(pos);
                        setCurrentTimeText(timeText);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        String timeText = "0:00";
                        setCurrentTimeText(timeText);
                    }
                    // A duration of -1 shows zero as total time.
                    int total = audioService.getDuration();
                    if (total != -1)
                    {
                        String timeText = TimeFormat.format(total);
                        setTotalTimeText(timeText);
                    }
                    else
                    {
                        String timeText = "0:00";
                        setTotalTimeText(timeText);
                    }
                    // Poll for progress while playing
                    if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
                }
                else // No loaded track
                {
                    seekBar.setProgress(0);
                }
                // The listener is installed on each call and replaces the previous one; only user
                // drags seek, and only on this screen's list.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(SeekBar bar, int progressValue, boolean fromUser)
                            {
                                if (!fromUser)
                                {
                                    // We're only interested during changes caused by user interaction
                                    return;
                                }
                                if (null != audioService)
                                {
                                    // Seek only if we're currently playing the track in the list
                                    if (isPlaybackActive())
                                    {
                                        audioService.seekTo(progressValue);
                                    }
                                    // The time text follows the drag even when no seek was sent.
                                    String timeText = TimeFormat.format(progressValue);
                                    setCurrentTimeText(timeText);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar bar)
                            {
                                // Ignore
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar bar)
                            {
                                // Ignore
                            }
                        }
                );
                // Play and pause visibility follow the service's playing state.
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Reconciles each row's cache state with the files on disk and with the playback service, off
     * the main thread. It returns whether any row changed, and onPostExecute then redraws the
     * list.
     */
    final class CacheUpdateTask extends AsyncTask<Void, String, Boolean>
    {
        /**
         * Set by startCacheUpdate before execute; doInBackground reads the playlist and both
         * services through it.
         */
        Audio573486 activity;

        @Override
        protected Boolean doInBackground(Void[] params)
        {
            Playlist playlist = activity.playlist;
            final AudioCacheService cacheService = activity.audioCacheService;
            boolean doUpdate = false;
            if ((null != playlist) && (null != cacheService))
            {
                // The two NetworkState flags govern the checks below. A kept or downloaded file is
                // treated as present only when deleteAllDownloads is true and the file exists.
                boolean deleteAllDownloads = NetworkState.isCacheKeepEnabled();
                boolean downloadAllSongs = NetworkState.isAutoDownloadEnabled();

                if (null != activity.audioService)
                {
                    // True when the service holds this screen's list. Then each row is compared
                    // with the service's current item; otherwise each row is compared with
                    // AudioItem.empty().
                    boolean audioServiceOrTrackChanged =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem compareItem = audioServiceOrTrackChanged
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int size = activity.playlist.size();
                    // The loop checks isCancelled on each row so a newer task or onStop ends it
                    // early.
                    for (int i = 0; (i < size) && (!isCancelled()); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item)
                        {
                            String url = item.url;
                            boolean isCurrentTrack = item.isSameTrack(compareItem);
                            if (cacheService.isDownloaded(url))
                            {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // A kept file that fails the check is marked not downloaded.
                                if (cacheItem.keepFile)
                                {
                                    boolean result = deleteAllDownloads &&
                                            (cacheService != null) &&
                                            (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0);
                                    result = result && new File(cacheItem.filePath)
                                            .exists();
                                    if (!result)
                                    {
                                        cacheService.setItemDownloaded(url, false);
                                        doUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download without keepFile is marked downloaded if
                                    // it passes the check, and otherwise reset to NONE so it can
                                    // be downloaded again.
                                    boolean result = deleteAllDownloads &&
                                            (cacheService != null) &&
                                            (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0);
                                    result = result && new File(cacheItem.filePath)
                                            .exists();
                                    if (result)
                                    {
                                        cacheService.setItemDownloaded(url, true);
                                    }
                                    else
                                    {
                                        // Set status to NONE for future download
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    doUpdate = true;
                                }
                                // The status is read from cacheItem as fetched before the setters
                                // above.
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto download on, a queued, downloadable, non-live item is
                                // enqueued with the service.
                                if (downloadAllSongs && (status == CacheItem.CacheState.QUEUED))
                                {
                                    // Queued item: start its download unless it is a live stream
                                    if ((item.isDownloadable()) &&
                                            (!item.source.isLiveStream()))
                                    {
                                        cacheService.enqueueDownload(item.url);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING))
                                {
                                    // Clear a playing status that no longer belongs to the current track
                                    if ((!audioServiceOrTrackChanged) || (!isCurrentTrack))
                                    {
                                        // A row still marked playing or streaming is reset to
                                        // STOPPED when it is no longer the service's current
                                        // track, for example after the service moved to another
                                        // list.
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        doUpdate = true;
                                    }
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (audioServiceOrTrackChanged && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    doUpdate = true;
                                }
                                else if ((activity.audioService.isPaused()))
                                {
                                    cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    doUpdate = true;
                                }
                            } // End if (audioServiceOrTrackChanged && isCurrentTrack)
                        } // End if (null != item)
                    } // End for (int i = 0...)
                } // End if (null != activity.audioService)
                else // activity.audioService == null
                {
                    // Without a playback service, only the download flags are reconciled; the
                    // playing states are left alone.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && (!isCancelled()); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item)
                        {
                            String url = item.url;

                            if (cacheService.isDownloaded(url))
                            {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.keepFile)
                                {
                                    boolean result = deleteAllDownloads &&
                                            (cacheService != null) &&
                                            (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0);
                                    result = result && new File(cacheItem.filePath)
                                            .exists();
                                    if (!result)
                                    {
                                        cacheService.setItemDownloaded(url, false);
                                        doUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean result = deleteAllDownloads &&
                                            (cacheService != null) &&
                                            (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0);
                                    result = result && new File(cacheItem.filePath)
                                            .exists();
                                    if (result)
                                    {
                                        cacheService.setItemDownloaded(url, true);
                                    }
                                    else
                                    {
                                        // Set status to NONE for future download
                                        cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    doUpdate = true;
                                }
                            }
                        }
                    }
                }
            } // End if ((null != playlist) && (null != cacheService))
            return new Boolean(doUpdate);
        } // End doInBackground()

        @Override
        protected void onPostExecute(Boolean list)
        {
            // A cancelled task does not redraw the list.
            if (isCancelled()) return;
            if (list && (null != activity.recyclerView))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    } // End class CacheUpdateTask

    /**
     * Builds the colors for the player icons and applies them.
     *
     * @param themeColor The color we'll apply to the UI icons, or {@link Color#WHITE} to
     *                   derive it from the toolbar theme.
     */
    private void applyThemeColors(int themeColor)
    {
        int color;
        int toolbarTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        // Color.WHITE means derive the color from the toolbar theme's tint. If there is no toolbar
        // theme, activeIconColor keeps its previous value. A real white themeColor is treated the
        // same way.
        if (themeColor == Color.WHITE)
        {
            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getThemeTint(ThemeUtils.getThemeContext(this, toolbarTheme));
                activeIconColor = color;
            }
        }
        else
        {
            activeIconColor = themeColor;
        }
        // Shuffle and repeat use the toolbar theme's secondary colour, falling back to the active
        // colour. When no toolbar theme is found they use the active colour.
        inactiveIconColor = activeIconColor;
        toolbarTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            // With a toolbar theme, inactive icons use its accent tint, with the active color as
            // the fallback argument.
            inactiveIconColor = ThemeUtils.getAccentTint(ThemeUtils.getThemeContext(this, toolbarTheme), activeIconColor);
        }

        // Play, pause, title, times, previous and next get the active color.
        ImageView iv = (ImageView) this.findViewById(R.id.play);
        if (iv != null)
        {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) this.findViewById(R.id.pause);
        if (iv != null)
        {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) this.findViewById(R.id.track_title);
        if (tv != null)
        {
            tv.setTextColor(activeIconColor);
        }
        tv = (TextView) this.findViewById(R.id.time_current);
        if (tv != null)
        {
            tv.setTextColor(activeIconColor);
        }
        tv = (TextView) this.findViewById(R.id.time_total);
        if (tv != null)
        {
            tv.setTextColor(activeIconColor);
        }
        iv = (ImageView) this.findViewById(R.id.prev);
        if (iv != null)
        {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) this.findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive color; updateShuffleIcon and updateRepeatIcon
        // recolor them for the mode that is on.
        iv = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
    } // End applyThemeColors(int themeColor)

    private boolean hasNewHtml(String url)
    {
        // False for a null URL or the last rejected one. For example, lastRejectedHtml "u1" with
        // url "u1" gives false, and with "u2" gives true.
        boolean hasNewHtml = (url != null) && (!url.equals(lastRejectedHtml));
        return hasNewHtml;
    }

    private void startTitleBlink()
    {
        // The controller toggles the title through the runnable given at its construction below.
        if (null == blinkController) return;
        // Start the toggle
        blinkController.start();
    }

    private void stopTitleBlink()
    {
        // Stopping needs the title view so it can be left visible; with no cached view, nothing is
        // done.
        if ((blinkController != null) && (titleView != null))
        {
            blinkController.stop();
            titleView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayButtons(boolean state)
    {
        // The pause button shows only when the service is playing this screen's list. For example,
        // state true while the service plays another list still shows play.
        boolean playing = state && isPlaybackActive();
        if (playButton == null)
        {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null)
        {
            // Exactly one of play and pause is visible at a time.
            int visibility = View.GONE;
            if (!playing) visibility = View.VISIBLE;
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            int visibility = View.VISIBLE;
            if (!playing) visibility = View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Each tick applies the visibility chosen by titleBlinkVisible, then flips the flag. Starting
     * from false, the title becomes INVISIBLE, then VISIBLE on the next tick.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (null == titleView) return;
            int visibility = View.INVISIBLE;
            if (titleBlinkVisible) visibility = View.VISIBLE;
            titleView.setVisibility(visibility);
            titleBlinkVisible = !titleBlinkVisible;
        }
    });

    private void setShuffleMode(Playlist.ShuffleMode state, String message)
    {
        // The local list is reshuffled when shuffle is turned on.
        if (playlist != null)
        {
            playlist.shuffleMode = state;
            if (state == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = state;
            // The service's list is reshuffled only when its order differs from the local list's,
            // so a list shared by both sides is not shuffled twice.
            if ((state == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(state);
        // The mode is stored in the shared preferences so getShuffleMode returns it in later
        // sessions.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", state.name());
                editor.commit();
            }
        }
        // The toast shows only for a non-empty message; the options menu passes null.
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode state)
    {
        ImageButton ib = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (null == ib) return;

        int color;
        // SEQUENTIAL resets the drawable and uses the inactive color; SHUFFLE keeps the current
        // drawable and uses the active color.
        switch (state)
        {
            case SEQUENTIAL:
            {
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveIconColor;
                break;
            }
            case SHUFFLE:
            {
                color = activeIconColor;
                break;
            }
            default:
            {
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ib.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void setRepeatMode(Playlist.RepeatMode state, String message)
    {
        // The service, the local list, the icon and the preferences each get the new mode.
        if (audioService != null)
        {
            audioService.setRepeatMode(state);
        }
        if (playlist != null)
        {
            playlist.repeatMode = state;
        }
        updateRepeatIcon(state);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", state.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode state)
    {
        ImageView iv = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (null == iv) return;

        int color;
        // ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
        // drawable, with OFF in the inactive color.
        switch (state)
        {
            case OFF:
            {
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveIconColor;
                break;
            }
            case ONE_TRACK:
            {
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeIconColor;
                break;
            }
            case ALL_TRACKS:
            {
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                color = activeIconColor;
                break;
            }
            default:
            {
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void showToast(String message)
    {
        String statusMessage = message;
        if ((null == statusMessage) || (statusMessage.isEmpty()))
        {
            return;
        }
        // One Toast is reused so quick mode changes replace the text instead of queuing several
        // toasts.
        if (null == toast)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (null == toast) return;
        // Swap this message
        toast.setText(statusMessage);
        toast.show();
    }


    private void refreshPlaylistView()
    {
        // The adapter is created once and later only given the new list, which keeps the
        // RecyclerView's adapter instance.
        if (recyclerView == null)
        {
            return;
        }

        // Create and set the adapter on the playlist rendered
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio573486));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Ensure we restore the same position we left off with
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls back to the row saved by savePosition, defaulting to the top.
            int index = prefs.getInt("listIndex", 0);
            if (null != layoutManager)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // Deferred autoplay is honoured only when the service is stopped, or is paused on a
        // different list. Playback already running is not interrupted.
        if ((playlist != null) && (audioService != null))
        {
            // An explicit autoplay row is cleared after the attempt whether or not it started.
            if (autoPlayTrackIndex >= 0)
            {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        ((audioService.isPaused()) && (!playlistMatches)))
                {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else
            {
                // Without a pending autoplay, this returns here and leaves autoPlayPending
                // unchanged.
                if (!autoPlayPending) return;
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        ((audioService.isPaused()) && (!playlistMatches)))
                {
                    playTrackAt(0);
                }
            }
            // Reached after either autoplay path, so the request is not repeated when the list is
            // refreshed again.
            autoPlayPending = false;
        } // End if ((playlist != null) && (audioService != null))
    }


    private void playTrackAt(int position)
    {
        // The cursor moves even when no service is bound, so the highlighted row follows the tap.
        if (this.playlist != null)
        {
            this.playlist.setCurrentIndex(position);
        }

        AudioItem trackItem = null;
        // The item is read from the adapter, so an adapter must already be set; without a matching
        // item or a service, nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            trackItem = (AudioItem) adapter.getItem(position);
        }
        if ((null != trackItem) && (audioService != null))
        {
            // The service receives this list before the play request so the track index refers to
            // it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setPlayOnLoad(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", position);
            startService(intent);
            // The cached title view is dropped so the next title update looks the view up again.
            titleView = null;

            // If the service is not bound yet, the play intent is also used to bind, and the
            // connection callback then refreshes the controls.
            if (!serviceBound)
            {
                serviceBinding = true;
                this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    private void expandPlaylist()
    {
        // Same key as the resource-built list in onCreate, so both paths describe one playlist.
        String playlistUrl = "Audio573486/playlist_1013524_865048_573486";
        Intent playlistIntent = new Intent("com.soltevo.jalil_palermo.Audio573486.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio573486_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = playlistUrl;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist pl = builder.build();
        // The manager receives an empty list with the current modes and id through a static
        // setter; the intent carries only the resource ids and the file name.
        Audio573486_PlaylistManager.setCurrentPlaylist(pl);
        playlistIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio573486_track_files);
        playlistIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio573486_track_titles);
        playlistIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio573486_track_descriptions);
        playlistIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio573486_track_types);
        playlistIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", "Audio573486_playlist.json");
        // Asks the manager to save the file after expanding; the result arrives as
        // PLAYLIST_EXPANDED.
        playlistIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(playlistIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
        startRefreshSpinner();
    }

    private void savePlaylistFile()
    {
        Intent playlistIntent = new Intent("com.soltevo.jalil_palermo.Audio573486.PlaylistManager.action.SAVE", null,
                this, Audio573486_PlaylistManager.class);
        playlistIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", "Audio573486_playlist.json");
        // The SAVE intent carries only the file name; the list itself goes through
        // setCurrentPlaylist, which is set before the service is started.
        Audio573486_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(playlistIntent);
    }

}
