/*
 * Runs a soundboard screen that lists one playlist in a RecyclerView and plays its tracks through
 * a bound player service, while a second bound cache service tracks downloaded and queued files.
 * The playlist comes in one of two ways. It is built straight from four string-array resources,
 * or, when those resources mark it expandable, it comes from a playlist manager service that
 * loads, expands and saves a JSON file and answers through local broadcasts handled by
 * PlaylistManagerReceiver. Service connections, broadcast receivers and the background
 * CacheSyncTask all read and write shared fields such as _playlist, _audioService and
 * _audioCacheService. onStart binds and registers what onStop unbinds and unregisters.
 * Context-menu group numbers and permission request codes 1 to 3 carry a track action and its
 * target index through dialogs, system screens and permission results.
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
import android.support.v4.view.MenuItemCompat;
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
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.soltevo.jalil_palermo.Playlist.RepeatMode;
import com.soltevo.jalil_palermo.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Soundboard activity: lists the tracks of a playlist and plays them through the audio service.
 */
public class Audio573492 extends AndromoActivity
                         implements View.OnClickListener,
                                    PlaylistAdapter.TrackClickListener,
                                    PlaylistAdapter.ContextMenuListener {

    private static boolean _initialized = true;

    /**
     * Shared by every instance of this activity because it is static; isParentReachable passes it
     * this activity and the fixed argument to decide whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentReachabilityChecker _parentChecker = new AndromoActivity.ParentReachabilityChecker();

    //set when the activity is retained for a configuration change, cleared in onPause
    private boolean _exiting;

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the activity, which is the main thread. showTrackInfo and the asset-info failure path post
     * their dialog work through it, so dialogs are only changed on that thread even when a fetch
     * callback calls in.
     */
    private final Handler _handler = new Handler();

    /**
     * The value -1 marks the accent color as not yet resolved; onCreate fills it from
     * AppUtils.getAccentColor. Both share paths later pass it to AppUtils.getAppTitle when
     * building the fallback share text.
     */
    int _themeColor = -1;

    /**
     * Feature switches, all on here. They decide which context-menu entries onPlaylistContextMenu
     * adds and whether onContextItemSelected acts on a chosen entry. _shareActionEnabled instead
     * decides in onCreateOptionsMenu whether the toolbar share item is pinned or removed.
     */
    private boolean _ringtoneEnabled = true;
    private boolean _notificationEnabled = true;
    private boolean _alarmEnabled = true;
    private boolean _shareContextEnabled = true;
    private boolean _shareActionEnabled = true;

    /**
     * Both are set in onCreate before anything else touches them. playTrack, the receivers and
     * several context-menu handlers call _recyclerView.getAdapter() without a null check, so they
     * rely on onCreate having run first.
     */
    protected RecyclerView _recyclerView;
    protected LinearLayoutManager _layoutManager;
    /**
     * The playlist shown in the list. It is replaced when the manager broadcasts a loaded or
     * expanded list and when onCreate builds one from resources. When the bound player service
     * already holds an equal playlist, the service's own instance replaces it, so both sides then
     * share one object.
     */
    private Playlist _playlist;

    /**
     * Registered in onStart and unregistered and cleared in onStop, so a non-null value means this
     * receiver is currently listening on the local broadcast manager.
     */
    private AudioServiceReceiver _audioReceiver;
    /**
     * Taken from the binder in _audioConnection and cleared only in onDestroy.
     * onServiceDisconnected and onStop clear _serviceBound but leave this reference, which is why
     * most code tests this field for null rather than the bound flag.
     */
    private AudioService _audioService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop. Together
     * with _serviceStartRequested it keeps onStart and playTrack from issuing a second bind.
     */
    private boolean _serviceBound;
    /**
     * True while the track-info dialog (id 2) is meant to be visible. It is saved in the instance
     * state so a recreated activity opens the dialog again, and the dialog's OK and cancel
     * listeners clear it.
     */
    boolean _showingTrackInfo;
    /**
     * Holds the html text that MetadataFetchTask reported for a malformed response or a page that
     * is not a status page. onPrepareDialog skips a new metadata fetch while the item's url equals
     * this value. It is declared volatile so a write made on any thread is seen by later reads on
     * the UI thread.
     */
    volatile String _lastBad7Html;
    //connection to the cache service
    private ServiceConnection _cacheConnection = new ServiceConnection() {
        //hook it up
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder, or the cast throws ClassCastException. Its
            // serviceReference yields the cache service instance, which this activity keeps in
            // _audioCacheService until onStop clears it.
            _audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            _cacheBound = true;

            //set the cache files
            _audioCacheService.setCurrentFile("audio_cache.dat");
            // Both cache files are set on the service before updateCacheState starts the sync
            // task, so the first sync after binding already runs against these files.
            _audioCacheService.mergeCacheFile("Audio573492_cache.dat");
            updateCacheState();
        }

        //unhook it when disconnected
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and the pending load are reset here. _audioCacheService keeps
            // its reference until onStop clears it, and the sync started next runs with whatever
            // that field then holds.
            _cacheBound = false;
            _pendingLoad = null;
            updateCacheState();
        }
    };
    /**
     * Each run flips the current-time view between visible and invisible, so repeated runs make
     * the time blink. _timeVisible starts false, so the first run hides the view and the second
     * shows it again. Nothing happens while the time view has not been looked up.
     */
    private BlinkController _blinkRunnable = new BlinkController(new Runnable() {
        @Override
        public final void run() {

            if (_currentTimeView != null) {
                _currentTimeView.setVisibility(_timeVisible ? View.VISIBLE : View.INVISIBLE);
                _timeVisible = !_timeVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and the elapsed-time label from the service position, then reposts
     * itself after 1000 ms while the service is playing. Once playback stops the chain ends, and
     * it only runs again when something posts it anew.
     */
    private Runnable _progressUpdater = new Runnable() {
        @Override
        public final void run() {

            if (_audioService != null) {
                if (_seekBar != null) {
                    //get the progress
                    int position = _audioService.getPosition();
                    // A position of -1 means the service has none to report. The seek bar is still
                    // set to -1, and the label shows 0:00 instead of a value from TimeFormat.
                    if (position != -1) {
                        //update the seekbar
                        _seekBar.setProgress(position);

                        //get the time view
                        if (_currentTimeView == null) {
                            // The time view is looked up lazily and cached in _currentTimeView;
                            // onStop does not clear this cache, unlike the title view and seek
                            // bar.
                            _currentTimeView = (TextView) findViewById(R.id.time_current);
                        }

                        //update it
                        if (_currentTimeView != null) {
                            _currentTimeView.setText(TimeFormat.format(position));
                        }
                    }
                    else {
                        //update the seekbar
                        _seekBar.setProgress(position);

                        //get the time view
                        if (_currentTimeView == null) {
                            _currentTimeView = (TextView) findViewById(R.id.time_current);
                        }

                        //update it
                        if (_currentTimeView != null) {
                            _currentTimeView.setText("0:00");
                        }
                    }

                    //schedule the next update while the player is active
                    if (_audioService.isPlaying()) {
                        // Posting through the seek bar runs the next update on that view's message
                        // queue. When _seekBar is null nothing is rescheduled, and
                        // updatePlayerControls runs instead.
                        _seekBar.postDelayed(_progressUpdater, 1000L);
                    }
                    return;
                }
                updatePlayerControls();
            }
        }
    };

    //build the desired now playing text from an item
    private String buildNowPlayingText(AudioItem item) {

        //get the text to share
        String text = "";
        // Builds the inner text as the title plus any artist, album and year in parentheses,
        // optionally followed by the url, and wraps it in the listening_to format. Example: title
        // Song, artist A, no album and year 2001 give Song (A, 2001). With shouldShareUrl true
        // this becomes Song (A, 2001), a space and the url. A null item leaves the inner text
        // empty, and the format string is still applied to it.
        if (item != null) {

            //get the name
            String name = item.title;
            if ((name != null) && (name.length() > 0)) {

                //get the additional info
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                //include any added info
                if (hasArtist || hasAlbum || hasYear) {

                    //generate the display name with any added info
                    StringBuilder sb = new StringBuilder(name);
                    sb.append(" (");
                    // Present parts are joined with a comma and space in the fixed order artist,
                    // album, year, and absent parts are skipped, so no stray comma appears.
                    // Example: no artist, album Hits and year 1999 give Song (Hits, 1999).
                    if (hasArtist) {
                        //add the artist and album + year
                        sb.append(artist);
                        if (hasAlbum) {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if (hasAlbum) {
                        //add the album + year
                        sb.append(album);
                        if (hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if (hasYear) {
                        //add the year
                        sb.append(year);
                    }
                    sb.append(")");

                    //remember the text
                    text = sb.toString();
                }
                else {
                    text = name;
                }

                //add the url if required
                if (item.shouldShareUrl()) {
                    //add the url
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.url;
                }
            }
            else {
                // With no title the url alone becomes the text, and the url is not appended a
                // second time because the shouldShareUrl step sits inside the title branch.
                String url = item.url;
                if ((url != null) && (url.length() > 0)) {
                    text = item.url;
                }
            }
        }

        //generate the text
        return getString(R.string.listening_to, text);
    }

    //handle setting ringtone/notification sound/alarm sound
    private int _pendingPermission = -1;
    private int _pendingTrack = -1;
    /**
     * Records the requested sound type (1 ringtone, 2 notification, 3 alarm) and the track before
     * asking for storage access. The permission result arrives later in onRequestPermissionsResult
     * with the type as its request code, and only _pendingTrack says which track it was for.
     */
    private void setRingtoneWithPermission(int permission, int track) {

        //save the status
        _pendingPermission = permission;
        _pendingTrack = track;

        //get the permission if we don't aleady have it
        int writeExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without WRITE_EXTERNAL_STORAGE nothing is set now. The request goes out either after the
        // rationale dialog or directly, and the pending fields stay set until the permission
        // result or a declined dialog clears them.
        if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            //check if we've been denied before
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //show the rationale dialog
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialogInterface,int button){
                            //check which button
                            switch (button) {
                                // The request code is the pending type, so
                                // onRequestPermissionsResult can map 1, 2 or 3 back to the
                                // matching RingtoneManager type.
                                case DialogInterface.BUTTON_POSITIVE:
                                    //get the permission
                                    ActivityCompat.requestPermissions(Audio573492.this,
                                                                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                      _pendingPermission);
                                    break;
                                //not entered or invalid, ignore
                                case DialogInterface.BUTTON_NEGATIVE:
                                // The negative button and any other button clear both pending
                                // fields, the same as cancelling the dialog, so a later permission
                                // or settings result finds -1 and sets nothing.
                                default:
                                    //reset the pending state
                                    _pendingPermission = -1;
                                    _pendingTrack = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            //reset the pending state
                            _pendingPermission = -1;
                            _pendingTrack = -1;
                        }
                    });
            }
            else {
                //just show the permission request
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  permission);
            }
        }
        else {
            //set the value as the requested ringtone type
            switch (permission) {
                // Permission already granted: the type codes map straight to RingtoneManager
                // types. Any other code sets nothing, and the pending state is cleared in every
                // case.
                case 1:
                    setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            //reset the pending state
            _pendingPermission = -1;
            _pendingTrack = -1;
        }
    }

    //loaded a playlist
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        //react to events
        @Override
        public void onReceive(Context context, Intent intent) {

            //get the action
            String action = intent.getAction();
            // A PLAYLIST_NOT_LOADED answer falls back to expandPlaylist. For a loaded list,
            // whether playback was on this screen's playlist is worked out before _playlist is
            // replaced, because the check compares against the old list. A service that holds no
            // playlist also counts, so the new list is handed over in that case too.
            if ("com.soltevo.jalil_palermo.Audio573492.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                //see if we were already playing this
                boolean playing = ((_audioService != null) &&
                        ((_audioService.getPlaylist() == null) ||
                                (_audioService.getPlaylist().isSamePlaylist(_playlist))));

                //get the existing repeat and shuffle modes
                RepeatMode repeatMode = getRepeatMode();
                // Repeat and shuffle modes come from this activity's own getters before the
                // manager's list replaces the current one, so the values stored for this screen
                // win over whatever the loaded file carries.
                ShuffleMode shuffleMode = getShuffleMode();

                //get the playlist
                Playlist playlist = Audio573492_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {

                    //set the playlist
                    _playlist = playlist;
                    // Copying the modes onto the loaded list keeps the user's choices.
                    // syncServicePlaylist then moves the service's current track and playback
                    // state onto the new instance and hands it over.
                    _playlist.repeatMode = repeatMode;
                    _playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(_playlist);

                    //recreate the playlist
                    updatePlaylistView();

                    //save it
                    savePlaylist();

                    //hand it to the player again
                    if (playing) {
                        // When playback was on this list, setPlaylist runs again after
                        // syncServicePlaylist and marks the service with player type 1, as every
                        // hand-over in this class does.
                        _audioService.setPlaylist(_playlist);
                        _audioService.playerType = 1;
                    }

                    updatePlaylistControls();
                    updatePlayerControls();
                    // The sync task restarts so the new list's items are checked against the cache
                    // service's entries.
                    updateCacheState();
                }
            } else if ("com.soltevo.jalil_palermo.Audio573492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                //expand the playlist
                expandPlaylist();
            } else if ("com.soltevo.jalil_palermo.Audio573492.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                //see if we were already playing this
                boolean playing = ((_audioService != null) &&
                        ((_audioService.getPlaylist() == null) ||
                                (_audioService.getPlaylist().isSamePlaylist(_playlist))));

                //get the existing repeat and shuffle modes
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                //get the playlist
                Playlist playlist = Audio573492_PlaylistManager.getCurrentPlaylist();
                // The expanded branch makes the same hand-over as the loaded one but calls no
                // savePlaylist, since expandPlaylist already asked the manager to save after
                // expanding. The refresh indicator is stopped below even when no playlist came
                // back.
                if (playlist != null) {

                    //set the playlist
                    _playlist = playlist;
                    _playlist.repeatMode = repeatMode;
                    _playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(_playlist);

                    //recreate the playlist
                    updatePlaylistView();

                    //hand it to the player again
                    if (playing) {
                        _audioService.setPlaylist(_playlist);
                        _audioService.playerType = 1;
                    }
                    updateCacheState();
                }

                //stop refreshing
                stopRefreshProgress();
            } else if (!"com.soltevo.jalil_palermo.Audio573492.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.soltevo.jalil_palermo.Audio573492.PlaylistManager.broadcast.ERROR".equals(action)) {

                //get the status
                String pstatus_text = intent.getStringExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.STATUS");
                // Only the ERROR action reaches here, because any action equal to ERROR already
                // differs from PLAYLIST_SAVED; a saved notice falls through with no effect. The
                // status extra must be a PlaylistStatus constant name, as valueOf throws
                // IllegalArgumentException for any other string.
                if (pstatus_text != null) {

                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(pstatus_text);

                    //get the error
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expansion error needs cleanup here, because expansion is the
                        // manager job that starts the refresh indicator; load and save errors
                        // change nothing on screen.
                        case ERROR_EXPANDING:
                            //stop refreshing
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //get an expandable resources playlist
    private void loadPlaylist(long maxAgeMillisecs) {

        //load the playlist
        Intent intent = new Intent("com.soltevo.jalil_palermo.Audio573492.PlaylistManager.action.LOAD",
                null, this, Audio573492_PlaylistManager.class);
        // The manager gets the file name and a maximum age in milliseconds. onCreate passes 0 or
        // 86400000 (24 hours) and onRestart passes 86400000, and the outcome comes back as one of
        // the broadcasts that PlaylistManagerReceiver handles.
        intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", "Audio573492_playlist.json");
        intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The refresh menu item, set in onCreateOptionsMenu only when _needRefreshAction is true. It
     * stays null until the menu exists, which is why a refresh spinner may be deferred through
     * _progressVisible.
     */
    private MenuItem _refreshItem;
    /**
     * The track whose info is being fetched. A non-null value means a fetch is pending or about to
     * start, and it is saved in the instance state so a recreated activity can pick the request up
     * again.
     */
    AudioItem _gettingTrackInfo;
    /**
     * The scroll offset and the _trackInfo strings below are the contents of dialog 2. They are
     * filled before showDialog(2), saved across recreation, and read back in onPrepareDialog,
     * which hides any section whose string is null or empty.
     */
    int _trackInfoScrollY;
    String _trackInfoTitle;
    String _trackInfoArtist;
    String _trackInfoAlbum;
    String _trackInfoYear;
    String _trackInfoShoutcast;
    String _trackInfoDescription;
    /**
     * The running info fetch, which may be a metadata, asset or remote tag task. It is kept so the
     * wait dialog's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask _trackInfoTask;
    /**
     * _needRefreshAction decides whether the refresh item survives onCreateOptionsMenu.
     * _playlistExpandable records whether the resources allow expansion, which gates saving in
     * onStop and reloading in onRestart. Both are saved across recreation.
     */
    private boolean _needRefreshAction;
    private boolean _playlistExpandable;
    //show track info
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The fetch state is cleared at once, on the calling thread, so a cancel that arrives
        // later finds no task to cancel. The dialog work itself is posted, because this method is
        // also called from the metadata task's result callback.
        _trackInfoTask = null;
        _gettingTrackInfo = null;

        if (_handler != null) {
            //do this on the UI thread
            _handler.post(new Runnable() {
                @Override
                public final void run() {
                    //hide the dialog
                    removeDialog(3);

                    //see if we got it
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        //build the info dialog
                        String newLine = System.getProperty("line.separator");
                        StringBuilder shoutcastText = new StringBuilder();
                        // A non-empty stream description is placed under the track title after a
                        // blank line, so the title section of the dialog shows both.
                        String streamTitle = metadata.getDescription();
                        if (streamTitle.length() > 0) {
                            _trackInfoTitle = item.title + newLine + newLine + streamTitle;
                        }
                        else {
                            _trackInfoTitle = item.title;
                        }
                        // The status lines are built in a fixed order: online or offline, current
                        // and unique listeners, peak, maximum, then bitrate, one per line with the
                        // platform line separator. Any non-zero status counts as online.
                        if (metadata.status != 0) {
                            shoutcastText.append(getString(R.string.metadata_status_online));
                            shoutcastText.append(newLine);
                        }
                        else {
                            shoutcastText.append(getString(R.string.metadata_status_offline));
                            shoutcastText.append(newLine);
                        }
                        shoutcastText.append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners));
                        shoutcastText.append(newLine);
                        shoutcastText.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        shoutcastText.append(newLine);
                        shoutcastText.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        shoutcastText.append(newLine);
                        shoutcastText.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        _trackInfoShoutcast = shoutcastText.toString();
                    }
                    else {
                        //build the info dialog
                        _trackInfoTitle = item.title;
                        // For null metadata, or the same object that TrackMetadata.empty()
                        // returns, the shoutcast text is blank, so onPrepareDialog hides that
                        // section and shows only title and description.
                        _trackInfoShoutcast = "";
                    }

                    //no id3 tag info for streams
                    _trackInfoArtist = "";
                    // Artist, album and year are blanked because no tags are read for streams,
                    // which hides those sections. The scroll offset resets so the dialog starts at
                    // the top.
                    _trackInfoAlbum = "";
                    _trackInfoYear = "";
                    _trackInfoDescription = item.description;
                    _trackInfoScrollY = 0;

                    //show the info
                    _showingTrackInfo = true;
                    // showDialog(2) creates the dialog on first use and runs onPrepareDialog every
                    // time, and that step copies the fields set above into the dialog's views.
                    showDialog(2);

                    isDifferentHtml(item.url);
                }
            });
        }
    }

    //set the repeat mode
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String title) {

        //set the repeat mode
        if (_audioService != null) {
            // The mode goes to the service, the playlist and the shared preferences. getRepeatMode
            // reads the preference first, so the stored value is what the menu check and the next
            // screen start use.
            _audioService.setRepeatMode(repeatMode);
        }
        if (_playlist != null) {
            _playlist.repeatMode = repeatMode;
        }

        //remember it
        SharedPreferences localSharedPreferences = getSharedPreferences("com.soltevo.jalil_palermo.SoundBoardActivity", Context.MODE_PRIVATE);
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                // Stored by enum constant name. getRepeatMode parses it with valueOf, so a stored
                // name that no longer matches a RepeatMode constant would make that call throw.
                localEditor.putString("REPEAT_MODE", repeatMode.name());
                localEditor.commit();
            }
        }

        //display a toast with the new repeat mode
        if ((title != null) && (title.length() > 0)) {
            if ((title != null) && (title.length() > 0)) {

                // A single Toast is kept and its text replaced, so quick repeated taps on the
                // repeat indicator update one toast instead of queueing several.
                if (_toast == null) {
                    _toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (_toast != null) {

                    _toast.setText(title);
                    _toast.show();
                }
            }
        }
    }

    //show a confimation dialog
    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        // The same listener serves OK and Cancel, and callers tell them apart by the button code.
        // cancelListener covers back-press and touch-outside dismissal, which reach no button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog confirmDialog = builder.create();
        confirmDialog.show();
    }

    // see if the html is different
    private boolean isDifferentHtml(String html) {
        // True only for a non-null value that differs from the last stored bad response. While
        // _lastBad7Html is null, every non-null value counts as different.
        boolean different = (html != null) && (html.equals(_lastBad7Html) == false);
        return different;
    }

    //see if the cached file for the given path exists
    private boolean isCachedFileExists(String path) {
        // A cached file counts only while the cache service is bound and the path is non-empty and
        // exists on disk. CacheSyncTask uses this to demote entries whose files are gone.
        return (_audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(path).exists();
    }

    private static boolean updatePlayerControls() {
        return false;
    }

    private boolean updateNowPlayingText() {
        // Shows the service's current title when it has a track, and the no_track string
        // otherwise, which includes the case where no service is bound.
        setStatusText(((_audioService != null) && _audioService.hasCurrentTrack())
                ? _audioService.getCurrentTitle() : getString(R.string.no_track));
        return false;
    }

    private boolean updateCacheState() {
        // Only one sync runs at a time: any earlier task is cancelled before a new one starts, and
        // a cancelled AsyncTask reports through onCancelled instead of onPostExecute, so stale
        // results never rebind the list. The method returns false, which _audioConnection passes
        // on to setPlayOnLoad.
        if (_cacheSyncTask != null) {
            _cacheSyncTask.cancel(true);
        }
        _cacheSyncTask = new CacheSyncTask();
        _cacheSyncTask.activity = this;
        _cacheSyncTask.execute();
        return false;
    }

    private static boolean updatePlaylistControls() {
        return false;
    }

    @Override
    public void onBackPressed() {

        //show the default handler
        super.onBackPressed();
    }

    //set the status text
    private String _statusText;
    /**
     * The text is kept in _statusText so onSaveInstanceState can restore it. The title view is
     * found lazily and found again after playTrack or onStop clear the cached reference.
     */
    private void setStatusText(String text) {

        //remember the status text
        _statusText = text;

        //display it
        if (_trackTitleView == null) {
            _trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (_trackTitleView != null) {
            _trackTitleView.setText(text);
        }
    }

    //ask for the permission to change the system settings
    private void requestWriteSettingsPermission(int permission, int track) {

        //save the status
        _pendingPermission = permission;
        // Stores the type and track, then offers to open the system write-settings screen with
        // request code 50. onActivityResult picks the pending values up again when that screen
        // returns.
        _pendingTrack = track;

        //show the dialog
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick (DialogInterface dialogInterface,int button) {
                    //check which button
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            //take them to the settings screen
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open at this app's own
                            // entry rather than a general list.
                            intent.setData(Uri.parse("package:com.soltevo.jalil_palermo"));
                            startActivityForResult(intent, 50);
                            break;
                        //no pressed, ignore
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            //reset the pending state
                            _pendingPermission = -1;
                            _pendingTrack = -1;
                            break;
                    }
                }
             }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    //reset the pending state
                    _pendingPermission = -1;
                    _pendingTrack = -1;
                }
             });
    }

    //hand the playlist to the player and start the given track
    private void playTrack(int trackID) {
        // The playlist's current index moves even when nothing can play, so the selection is
        // recorded. The track itself is looked up through the adapter, and playback starts only
        // when the adapter has an item at that index and a service reference exists.
        if (_playlist != null) {
            _playlist.setCurrentIndex(trackID);
        }

        //start playing the track
        PlaylistAdapter adapter = (PlaylistAdapter) _recyclerView.getAdapter();
        AudioItem track = (adapter != null) ? (AudioItem) adapter.getItem(trackID) : null;
        if ((track != null) && (_audioService != null)) {

            //start the player service
            _audioService.setPlaylist(_playlist);
            _audioService.playerType = 1;
            // Play-on-load is turned off before the explicit play intent, which names the track
            // through TRACK_INDEX.
            _audioService.setPlayOnLoad(false);

            Intent startIntent = new Intent(_audioService.getPlayAction(),
                null, this, _audioService.getClass());
            startIntent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", trackID);
            startService(startIntent);

            //reset the title view
            _trackTitleView = null;

            //hook it up
            if (!_serviceBound) {
                // Reached only when a service reference survives from an earlier binding that is
                // now gone. Binding again with the same intent restores the connection, and the
                // request flag lets onStop unbind it.
                _serviceStartRequested = true;
                bindService(startIntent, _audioConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private void setAsRingtone(int track, int type) {

        //make sure we have external storage
        String status = Environment.getExternalStorageState();
        // Setting a sound needs mounted external storage, a playlist, a valid index, a track that
        // is not a live stream and, for the ringtone type, telephony. Each failed check shows its
        // own toast and stops there.
        if (Environment.MEDIA_MOUNTED.equals(status)) {

            //make sure we have a playlist
            if (_playlist != null) {

                //get the selected item
                AudioItem item = null;
                if (_playlist.isValidIndex(track)) {
                    item = _playlist.getItem(track);
                }

                //make sure we got an item
                if (item != null) {

                    //live streams can't be set
                    if (item.source.isLiveStream()) {
                        //display the error
                        Toast error = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG);
                        error.show();
                        return;
                    }

                    //check if the requested type is allowed
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        //display the error
                        Toast error = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        error.show();
                        return;
                    }

                    //set the selected track as the ringtone
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The actual work happens in SetRingtoneService, which gets the item, the
                    // playlist folder and the RingtoneManager type. Its outcome comes back as a
                    // broadcast to SetRingtoneReceiver.
                    intent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.AUDIO_FOLDER", _playlist.folder);
                    intent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast error = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    error.show();
                }
            } else {
                Toast error = Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                error.show();
            }
        } else {
            //display the error
            Toast error = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG);
            error.show();
        }
    }

    //get the localized ringtone type name
    private String getRingtoneTypeName(int type) {

        //get the type name
        int typenameId;
        // Only the three RingtoneManager types used by setAsRingtone are named. Any other type
        // throws IllegalArgumentException, so callers must pass one of them.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typenameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typenameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typenameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typenameId);
    }

    //get the event name for analytics
    private static String getEventName() {
        // Evaluates to soundboard_event.
        return ("Soundboard".toLowerCase() + "_event");
    }

    //start expanding the playlist
    private void expandPlaylist() {

        // Expansion runs in the playlist manager service; the outcome comes back as
        // PLAYLIST_EXPANDED or an ERROR broadcast with an expansion status.
        Intent intent = new Intent("com.soltevo.jalil_palermo.Audio573492.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio573492_PlaylistManager.class);

        //set up the built-in playlist while it is expanded
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // A list with the same key and id as the built-in list, manual expand mode and the stored
        // modes is installed as the manager's current playlist before the request is sent.
        builder.key = "Audio573492/playlist_1013524_865048_573492";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio573492_PlaylistManager.setCurrentPlaylist(builder.build());

        //expand from the specified arrays
        intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio573492_track_files);
        intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio573492_track_titles);
        intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio573492_track_descriptions);
        intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio573492_track_types);

        intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", "Audio573492_playlist.json");
        // The manager is asked to write the expanded list to the same JSON file that loadPlaylist
        // reads, so the PLAYLIST_EXPANDED branch has no savePlaylist call of its own. The refresh
        // spinner starts right after the request.
        intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        //start refreshing
        startRefreshProgress();
    }

    @Override
    public void onPlaylistItemSelected(int trackId) {
        // Negative ids are ignored, so playTrack only ever receives an index of zero or more from
        // a row click.
        if (trackId < 0) {
            return;
        }
        //start playing the track
        playTrack(trackId);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private Toast _toast;
    private boolean _progressVisible;
    /**
     * Builds the long-press menu for one row. Every entry uses the track index as its item id and
     * a group number as the action code that onContextItemSelected switches on: 1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info, and 11 to 19 download and playback actions. An
     * invalid index or a missing playlist leaves the menu empty.
     */
    @Override
    public void onPlaylistContextMenu(ContextMenu menu, int index) {

        //valid?
        if ((_playlist != null) && _playlist.isValidIndex(index)) {
            //get the item
            AudioItem item = _playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            //create the context menu items
            if (_ringtoneEnabled && hasTelephony()) {
                // The ringtone entry is offered only when hasTelephony is true, the same check
                // setAsRingtone makes again before setting a ringtone.
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (_notificationEnabled) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (_alarmEnabled) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (_shareContextEnabled) {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }

            // A downloadable item's entries follow its cache state.
            if ((item != null) && item.isDownloadable() && !item.source.isLiveStream()) {
                // With the cache service unbound, CacheItem.empty() decides the branch. A kept
                // file offers play-downloaded and delete, a queued or running download offers
                // cancel, and any other state offers download with or without playing.
                CacheItem cacheItem = (_audioCacheService != null) ? _audioCacheService.getItem(item.url) : CacheItem.empty();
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
                // Pause, stop and start-over are added only when the player service holds this
                // playlist; onContextItemSelected also requires the row to be the current track
                // before acting.
                if (isPlayingPlaylist()) {
                    menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    menu.add(18, index, 0, R.string.audio_context_menu_start_over);
                }
            }
        }
    }

    //start the refresh progress indicator
    private void startRefreshProgress() {
        // With the menu built, the item's action view becomes the refresh_progress layout. Without
        // it, _progressVisible asks onCreateOptionsMenu to start the spinner once _refreshItem
        // exists.
        if (_refreshItem != null) {
            MenuItemCompat.setActionView(_refreshItem, R.layout.refresh_progress);
            _progressVisible = false;
        } else {
            //start the progress indicator when the refresh item is ready
            _progressVisible = true;
        }
    }

    //stop the refresh progress indicator
    private void stopRefreshProgress() {
        // Clears the action view and any deferred start, so a later onCreateOptionsMenu does not
        // bring the spinner back.
        if (_refreshItem != null) {
            MenuItemCompat.setActionView(_refreshItem, null);
        }
        _progressVisible = false;
    }

    //save the playlist
    private void savePlaylist() {

        // The intent carries only the file name. The list to save reaches the manager by being set
        // as its current playlist first, so that call has to stay before startService.
        Intent intent = new Intent("com.soltevo.jalil_palermo.Audio573492.PlaylistManager.action.SAVE", null,
                this, Audio573492_PlaylistManager.class);

        //save the file
        intent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", "Audio573492_playlist.json");
        Audio573492_PlaylistManager.setCurrentPlaylist(_playlist);
        startService(intent);
    }

    //show the playlist in the list and start any pending playback
    private void updatePlaylistView() {
        // Without the list view nothing is shown and no auto-play runs.
        if (_recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap the playlist into the existing adapter.
        if (_recyclerView.getAdapter() == null) {
            _recyclerView.setAdapter(new PlaylistAdapter(this, this, this, _playlist,
                    R.layout.audio_list_row_audio573492));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) _recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(_playlist);
            }
        }

        //restore the first visible index
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // Scrolls back to the row stored by saveListIndex in this activity's own preferences, or
        // to row 0 when none was stored.
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (_layoutManager != null) {
                _layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play runs here only when a service reference exists; otherwise _audioConnection
        // decides on connect. Because && binds tighter than ||, the test reads stopped, or paused
        // on a different playlist: paused on this same list leaves playback alone. A track
        // requested by the launch intent takes precedence over starting at track 0.
        if ((_playlist != null) && (_audioService != null)) {
            if (_autoPlayTrack >= 0) {
                boolean matches = _playlist.isSamePlaylist(_audioService.getPlaylist());
                if (_audioService.isStopped() || _audioService.isPaused() && !matches) {
                    playTrack(_autoPlayTrack);
                }
                // The requested track is consumed whether or not it played, so a later list
                // refresh never starts it again.
                _autoPlayTrack = -1;
            } else {
                if (!_autoPlay) {
                    return;
                }
                boolean matches = _playlist.isSamePlaylist(_audioService.getPlaylist());
                if (_audioService.isStopped() || _audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            _autoPlay = false;
        }
    }

    //hand the playlist to the player, keeping the player's current track
    private void syncServicePlaylist(Playlist playlist) {
        // Hands a newly loaded or expanded list to the service without losing its place. If the
        // service holds a different playlist, nothing is handed over. If it holds another instance
        // of the same list, the current track and the playback state are carried over. With no
        // playlist in the service the list is simply set.
        if ((_audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = _audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isSameInstance(_playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is used only when its item is the track the service is
                    // playing. Otherwise the playing item is searched for in the new list, first
                    // as an item and then by url, and -1 means it was not found. Example: service
                    // index 3 holding the playing track gives index 3 in the new list.
                    if ((index == -1) || !AudioItem.sameTrack(servicePlaylist.getItem(index), _audioService.getCurrentItem())) {
                        AudioItem currentItem = _audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index outside the new list, including -1, leaves the new list's own
                    // current index as it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = _audioService.getPlaybackState();
            }
            _audioService.setPlaylist(playlist);
            _audioService.playerType = 1;
        }
    }

    //save the first visible index
    private void saveListIndex() {

        if (_layoutManager != null) {
            // Stores the first fully visible row. When no row is fully visible (NO_POSITION), row
            // 0 is stored, so updatePlaylistView scrolls to the top next time.
            int index = _layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            //save it
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    //check if we are playing this playlist
    private boolean isPlayingPlaylist() {
        // True when the service holds this playlist, whatever its play state, so a paused or
        // stopped service on the same list still counts. AudioServiceReceiver uses it to drop
        // broadcasts about other lists.
        return ((_audioService != null) &&
                ((_playlist != null) && (_playlist.isSamePlaylist(_audioService.getPlaylist()))));
    }

    //check if we may change the system settings
    private boolean canWriteSettings() {
        // Before Android 6.0 no runtime grant is needed to change system settings, so the check
        // passes. From 6.0 on it asks Settings.System.canWrite.
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this));
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony. Only a phone type of
        // PHONE_TYPE_NONE, as on Wi-Fi-only devices, turns the ringtone option off.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    //get the appropriate play mode
    private RepeatMode getRepeatMode() {

        RepeatMode repeatMode = null;
        // The stored preference wins and defaults to OFF when absent, so the playlist and service
        // fallbacks apply only if the preferences object is null. A stored name that is not a
        // RepeatMode constant makes valueOf throw.
        SharedPreferences localSharedPreferences = getSharedPreferences("com.soltevo.jalil_palermo.SoundBoardActivity", Context.MODE_PRIVATE);
        if (localSharedPreferences != null) {
            repeatMode = RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (_playlist != null) {
                repeatMode = _playlist.repeatMode;
            } else if (_audioService != null) {
                repeatMode = _audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    //get the appropriate shuffle mode
    private ShuffleMode getShuffleMode() {

        // Returns SEQUENTIAL, the value it starts from. That value is non-null, so the playlist
        // and service are not consulted.
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (_playlist != null) {
                shuffleMode = _playlist.shuffleMode;
            } else if (_audioService != null) {
                shuffleMode = _audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    //handle broadcasts from the service
    public class AudioServiceReceiver extends BroadcastReceiver {

        //react to events
        @Override
        public void onReceive(Context context, Intent intent) {

            //get the action
            String action = intent.getAction();
            // Every player broadcast is ignored unless the service holds this playlist, so events
            // about another playlist never change this list.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.soltevo.jalil_palermo.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.soltevo.jalil_palermo.extra.STATE");
                int playerType = intent.getIntExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 0);

                // The whole list is rebound, because the extras read here do not say which row
                // changed.
                RecyclerView.Adapter adapter = _recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.soltevo.jalil_palermo.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates drive the seek bar and the elapsed-time label directly. A
                // missing SEEK_POSITION extra defaults to 0, which shows the formatted start time.
                if (_seekBar != null)
                {
                    int position = intent.getIntExtra("com.soltevo.jalil_palermo.extra.SEEK_POSITION", 0);
                    _seekBar.setProgress(position);

                    //get the time view
                    if (_currentTimeView == null) {
                        _currentTimeView = (TextView) findViewById(R.id.time_current);
                    }

                    //update it
                    if (_currentTimeView != null)
                    {
                        _currentTimeView.setText(TimeFormat.format(position));
                    }
                }
                else {
                    updatePlayerControls();
                }
            }
            else if ("com.soltevo.jalil_palermo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                updateNowPlayingText();
            } else if ("com.soltevo.jalil_palermo.broadcast.TRACK_CHANGED".equals(action)) {
                //nothing to do
            } else if ("com.soltevo.jalil_palermo.broadcast.ERROR".equals(action)) {

                //show the message in the status text
                String message = intent.getStringExtra("com.soltevo.jalil_palermo.extra.ERROR_MESSAGE");
                // Errors replace the status line text. An ERROR without a message extra changes
                // nothing.
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    //handle broadcasts from the cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        //react to events
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any download, deletion or error broadcast triggers a full re-sync of the list rather
            // than an update of one item, since the intent's content is not read.
            updateCacheState();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            //get the action
            String action = intent.getAction();
            if ("com.soltevo.jalil_palermo.SetRingtoneService.RINGTONE_SET".equals(action)) {
                //nothing to do
            } else if ("com.soltevo.jalil_palermo.SetRingtoneService.ERROR".equals(action)) {
                //nothing to do
            }
        }
    }

    //brings the cache states of the playlist items up to date
    final class CacheSyncTask extends AsyncTask {

        /**
         * Reconciles each playlist item's cache entry with the files on disk, the network settings
         * and the player, off the UI thread. It returns true when any entry changed, so
         * onPostExecute rebinds the list once. The loops stop early when the task is cancelled by
         * a newer updateCacheState or by onStop.
         */
        @Override
        protected final Object doInBackground(Object... params) {
            // The cache service is read once, since onStop may clear the field while this runs.
            AudioCacheService cache = activity._audioCacheService;

            Playlist playlist = activity._playlist;
            boolean dataChanged = false;
            if ((playlist != null) && (cache != null)) {
                // playAllowed gates keeping downloaded files: when NetworkState.isCacheKeepEnabled
                // is false, every kept entry is demoted. queueAllowed gates handing queued entries
                // back to the download queue.
                boolean playAllowed = NetworkState.isCacheKeepEnabled();
                boolean queueAllowed = NetworkState.isAutoDownloadEnabled();
                if (activity._audioService != null) {
                    boolean isCurrentPlaylist = activity._playlist.isSamePlaylist(activity._audioService.getPlaylist());
                    // For a different playlist the current item is AudioItem.empty().
                    // isItemCurrent is only acted on together with isCurrentPlaylist, so in that
                    // case no item is treated as current, and any playing or streaming entry of
                    // this list gets reset.
                    AudioItem currentItem = (isCurrentPlaylist ? activity._audioService.getCurrentItem()
                                                               : AudioItem.empty());
                    int numTracks = activity._playlist.size();
                    dataChanged = false;
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {

                        //get the track
                        AudioItem item = activity._playlist.getItem(i);
                        if (item != null) {

                            String url = item.url;
                            boolean isItemCurrent = item.isSameTrack(currentItem);
                            // Only items the cache reports as downloaded are reconciled here; all
                            // others go straight to the current-item step below.
                            if (cache.isDownloaded(url)) {
                                //make sure the file still exists
                                CacheItem cacheItem = cache.getItem(url);
                                // A kept file stays kept only while keeping is enabled and the
                                // file still exists; otherwise its downloaded mark is dropped.
                                // Example: a kept track whose file has been deleted turns non-kept
                                // on the next sync.
                                if (cacheItem.keepFile) {
                                    if (!(playAllowed && activity.isCachedFileExists(cacheItem.filePath))) {
                                        cache.setItemDownloaded(url, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download not yet marked as kept is promoted when
                                    // its file exists and keeping is allowed, and reset to NONE
                                    // otherwise. Both cases count as a change.
                                    if (playAllowed && activity.isCachedFileExists(cacheItem.filePath)) {
                                        cache.setItemDownloaded(url, true);
                                    } else {
                                        cache.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }

                                //download the item if queued
                                CacheItem.CacheState state = cacheItem.state;
                                // state was read before the updates above, so an entry just reset
                                // still goes through the queued and playing checks with its old
                                // state. Queued items go back to the download queue when
                                // auto-download is enabled and the item is downloadable and not a
                                // live stream.
                                if (queueAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        cache.enqueueDownload(item.url);
                                    }
                                }
                                //reset playing items that are no longer current
                                else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        (!isCurrentPlaylist || !isItemCurrent)) {
                                    // An entry still marked as playing or streaming for a track
                                    // the player is not on is set to STOPPED.
                                    cache.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }

                            //handle current item updates
                            if (isCurrentPlaylist && isItemCurrent) {
                                // The current track's entry mirrors the player: STREAMING or
                                // PLAYING while playing, PAUSED when paused, and no change when
                                // the player is stopped, which the continue handles. This step
                                // runs whether or not the track was downloaded.
                                AudioCacheService cacheService;
                                CacheItem.CacheState cacheState;
                                if (activity._audioService.isPlaying()) {
                                    if (activity._audioService.isStreaming()) {
                                        cacheService = cache;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = cache;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity._audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = cache;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(url, cacheState);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    //only check for saved files
                    int numTracks = activity._playlist.size();
                    // With no player service, only downloaded files are reconciled, using the same
                    // keep and promote rules as above. Queued and playing states are left
                    // untouched, and skipped entries do not count as changes.
                    dataChanged = false;
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {

                        //get the track
                        AudioItem item = activity._playlist.getItem(i);
                        if (item != null) {

                            String url = item.url;
                            if (cache.isDownloaded(url)) {
                                //make sure the file still exists
                                CacheItem cacheItem = cache.getItem(url);
                                if (cacheItem.keepFile) {
                                    if (playAllowed && activity.isCachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    cache.setItemDownloaded(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (playAllowed && activity.isCachedFileExists(cacheItem.filePath)) {
                                        cache.setItemDownloaded(url, true);
                                    } else {
                                        cache.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            } else if (activity._playlist != null) {
                AudioCacheService cacheService = cache;
            }

            // The flag is boxed because this raw AsyncTask returns Object; onPostExecute casts it
            // back to Boolean.
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        //refresh the data
        @Override
        protected final void onPostExecute(Object result) {

            Boolean dataChanged = (Boolean) result;
            // Rebinds the list only for a task that was not cancelled, that changed at least one
            // entry, and while the list view still exists.
            if (!isCancelled() && dataChanged && (activity._recyclerView != null)) {
                RecyclerView.Adapter adapter = activity._recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Set by updateCacheState before execute. The background work reads the activity's fields
         * through it from another thread.
         */
        Audio573492 activity;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the list, restores saved dialog and menu state, decides auto-play, and then
        // either asks the playlist manager for the expandable list or builds the built-in list
        // from resources. The broadcast manager is fetched first because onStart registers every
        // receiver with it.
        super.onCreate(savedInstanceState);

        //prepare the broadcast manager
        _broadcastManager = LocalBroadcastManager.getInstance(this);

        //make sure the toolbar title is correct
        setToolbarTitle(R.string.Audio573492_activity_title);

        //set up the list
        _recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Content changes do not alter the RecyclerView's own size, so setHasFixedSize lets
        // adapter updates skip a relayout of the whole view.
        _recyclerView.setHasFixedSize(true);
        _layoutManager = new LinearLayoutManager(this);
        _recyclerView.setLayoutManager(_layoutManager);

        //get the theme color
        if (_themeColor == -1) {
            _themeColor = AppUtils.getAccentColor(this);
        }

        boolean startAnimation = false;
        boolean startManualExpansion = false;
        if (savedInstanceState != null) {
            //restore the track info state
            _showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // An open track-info dialog or a pending fetch at recreation makes the playlist load
            // below pass a maximum age of 0.
            startManualExpansion = _showingTrackInfo;

            _lastBad7Html = savedInstanceState.getString("LastBad7Html");

            //remember the track
            _gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            startManualExpansion = (startManualExpansion || (_gettingTrackInfo != null));

            _trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            _trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            _trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            _trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            _trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            _trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            _trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            //restore the status text
            _statusText = savedInstanceState.getString("StatusText");
            if (_statusText != null) {
                setStatusText(_statusText);
            }

            //restart refreshing, if we were
            _progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            //restore the need refresh action flag
            _needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            //restore the playlist expandable flag
            _playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        //get the intent that started this
        Intent luanchIntent = getIntent();
        boolean fromNotification = false;
        if (luanchIntent != null) {
            // AutoPlayTrack names a track to start on launch, with -1 for none. Auto-play of the
            // first track applies only to a fresh start that did not come from a notification, so
            // a recreation or a launch from the notification never restarts playback.
            _autoPlayTrack = luanchIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = luanchIntent.getBooleanExtra("fromNotification", false);
        }
        _autoPlay = ((savedInstanceState == null) && !fromNotification);

        //start loading the playlist
        if (!Audio573492_PlaylistManager.isLoadingOrExpanding(this)) {

            // When the manager is idle the list is started here. When it is already loading or
            // expanding, as after a recreation mid-job, its broadcast delivers the list and no
            // second job is started.
            _playlistExpandable = Playlist.isExpandable(this,
                                                          R.array.Audio573492_track_types,
                                                          R.array.Audio573492_track_files);
            if (_playlistExpandable) {
                //set the refresh flag
                _needRefreshAction = true;

                //load the playlist
                long maxAge = (startAnimation || startManualExpansion) ? 0L : 86400000L;
                // startAnimation is always false here, so the age is 0 only when track info was
                // showing or pending, and 86400000 ms (24 hours) otherwise.
                loadPlaylist(maxAge);
            } else {

                //set up the built-in version
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio573492/playlist_1013524_865048_573492";
                // A non-expandable list is built at once from the four parallel resource arrays
                // and shown without any manager round trip or refresh item.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio573492_track_files,
                                R.array.Audio573492_track_titles,
                                R.array.Audio573492_track_descriptions,
                                R.array.Audio573492_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                _playlist = resourceBuilder.build();

                //recreate the playlist
                updatePlaylistView();
            }
        } else {
            //set the refresh flag if needed
            if (savedInstanceState == null) {
                _playlistExpandable = Playlist.isExpandable(this,
                                                              R.array.Audio573492_track_types,
                                                              R.array.Audio573492_track_files);
                // Only a fresh start recomputes the refresh flag; a recreated activity keeps the
                // value restored from its saved state.
                _needRefreshAction = _playlistExpandable;
            }

            //update the refresh progress indicator
            if (Audio573492_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        //hook up the volume control to the media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //set up and try to show the banner
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, adContainer);
        //remember the rotation to tell orientation changes from leaving
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation at creation is what onPause compares against to tell a rotation in
            // progress from leaving the screen.
            _displayRotation = display.getRotation();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate reads back, under the same names. The track-info scroll
        // offset is read live from the dialog's scroll view only while the dialog is showing;
        // otherwise the last known offset is not written.
        super.onSaveInstanceState(outState);

        //remember the track we're getting info for
        if (_gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", _gettingTrackInfo);
        }

        outState.putString("LastBad7Html", _lastBad7Html);

        //remember if we're showing track info
        outState.putBoolean("ShowingTrackInfo", _showingTrackInfo);

        //save the track info
        if (_showingTrackInfo && (_trackInfoView != null)) {
            View scrollView = _trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                //save the scroll position
                _trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", _trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", _trackInfoTitle);
        outState.putString("TrackInfoAlbum", _trackInfoAlbum);
        outState.putString("TrackInfoArtist", _trackInfoArtist);
        outState.putString("TrackInfoYear", _trackInfoYear);
        outState.putString("TrackInfoShoutcast", _trackInfoShoutcast);
        outState.putString("TrackInfoDescription", _trackInfoDescription);

        //remember if we were refreshing
        outState.putBoolean("StartProgressWhenActionReady", _progressVisible);

        //remember the need refresh flag
        outState.putBoolean("NeedRefreshAction", _needRefreshAction);

        //remember the playlist expandable flag
        outState.putBoolean("PlaylistIsExpandable", _playlistExpandable);

        //remember the status
        outState.putString("StatusText", _statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        //keep the player running while the activity is recreated
        _exiting = true;
        // onDestroy and onUserLeaveHint skip sending the stop action while this flag is true.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isParentReachable() {
        return _parentChecker.isReachable(this, "material");
    }

    //get the parent activity class names
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //check for being a details activity
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    //check for toolbar support
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        int color = backgroundColor;
        // A color of -1 means the swatch gave none, and the stored toolbar color is left as it
        // was.
        if (color != -1) {

            //remember the toolbar color
            _toolbarColor = color;
        }
    }

    //get the activity title
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio573492_activity_title);
    }

    //get the activity type
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    //check if we need to handle the custom window color
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        _playbackType = PodcastPreferences.getPlayerType(this);

        //bind to the player service if we aren't already
        if (!_serviceBound && !_serviceStartRequested) {
            // The request flag is set before bindService, so a second bind is never issued while
            // the connection is still pending; onStop clears it when it unbinds. The START intent
            // with player type 1 is only used for binding here and is not started as a service.
            _serviceStartRequested = true;
            Intent startIntent = new Intent("com.soltevo.jalil_palermo.soundboard.action.START",
                    null, this, SoundboardService.class);
            startIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 1);

            //hook it up
            bindService(startIntent, _audioConnection, BIND_AUTO_CREATE);
        }

        if (!_cacheBound) {
            // The bindService result is stored, so _cacheBound is true from the request onward and
            // false if binding failed; onStop unbinds only when it is true.
            _cacheBound = bindService(new Intent(this, AudioCacheService.class), _cacheConnection, BIND_AUTO_CREATE);
        }

        //listen for audio state changes
        if (_audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltevo.jalil_palermo.broadcast.STATE_CHANGED");
            filter.addAction("com.soltevo.jalil_palermo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.soltevo.jalil_palermo.broadcast.POSITION_CHANGED");
            filter.addAction("com.soltevo.jalil_palermo.broadcast.TRACK_CHANGED");
            filter.addAction("com.soltevo.jalil_palermo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            _audioReceiver = new AudioServiceReceiver();
            // Each receiver is created and registered once per start. A non-null field means it is
            // already registered, and onStop unregisters it and clears the field.
            if (_audioReceiver != null) {
                _broadcastManager.registerReceiver(_audioReceiver, filter);
            }
        }

        //listen for cache changes
        if (_cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltevo.jalil_palermo.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.soltevo.jalil_palermo.AudioCache.broadcast.DELETED");
            filter.addAction("com.soltevo.jalil_palermo.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            _cacheReceiver = new AudioCacheServiceReceiver();
            _broadcastManager.registerReceiver(_cacheReceiver, filter);
        }

        //listen for ringtone set results
        if (_ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltevo.jalil_palermo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.soltevo.jalil_palermo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            _ringtoneReceiver = new SetRingtoneReceiver();
            if (_ringtoneReceiver != null) {
                _broadcastManager.registerReceiver(_ringtoneReceiver, filter);
            }
        }

        //listen for playlist changes
        if (_playlistReceiver == null) {
            // The filter covers every manager result, including PLAYLIST_SAVED, which
            // PlaylistManagerReceiver receives and passes over.
            IntentFilter filter = new IntentFilter("com.soltevo.jalil_palermo.Audio573492.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.soltevo.jalil_palermo.Audio573492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.soltevo.jalil_palermo.Audio573492.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.soltevo.jalil_palermo.Audio573492.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.soltevo.jalil_palermo.Audio573492.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            _playlistReceiver = new PlaylistManagerReceiver();
            if (_playlistReceiver != null) {
                _broadcastManager.registerReceiver(_playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the screen comes back from the stopped state, an expandable list is refreshed from
        // the manager's stored status: an expansion runs again, a saved list is reloaded with a
        // 24-hour maximum age, and any other status does nothing.
        if (_playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio573492_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        //stop the player unless we're only changing orientation
        if ((_audioService != null) && _audioService.isPlaying()) {
            // Playback stops when the screen is left while playing, but not when the display
            // rotation differs from the one recorded in onCreate, which the code takes as a
            // rotation in progress. Example: created at rotation 0 and paused at rotation 1 keeps
            // the track playing.
            Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int displayRotation = display.getRotation();
                if (_displayRotation == displayRotation) {
                    startService(new Intent(_audioService.getStopAction(),
                            null, this, _audioService.getClass()));
                }
            }
        }

        //save the first visible index
        saveListIndex();

        // Cleared after each pause so that a later real exit is not mistaken for a configuration
        // change.
        _exiting = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        //save the playlist
        if (_playlistExpandable && !Audio573492_PlaylistManager.isSavingOrExpanding(this)) {
            // The expandable list is written back on every stop unless the manager is already
            // saving or expanding.
            savePlaylist();
        }

        //cancel the sync task
        if (_cacheSyncTask != null) {
            // Cancelling ends the background loop early, and the task's result then never reaches
            // onPostExecute.
            _cacheSyncTask.cancel(true);
            _cacheSyncTask = null;
        }

        //disconnect from the service
        if (_serviceBound || _serviceStartRequested) {
            // Unbinding pairs with the bind in onStart or playTrack. It runs once a bind was
            // requested, even before the connection is up.
            unbindService(_audioConnection);
            // _audioService keeps its reference after unbinding, so onUserLeaveHint and onDestroy
            // can still send the stop action.
            _serviceBound = false;
            _serviceStartRequested = false;
        }
        if (_cacheBound) {
            unbindService(_cacheConnection);
            _cacheBound = false;
            // Clearing the reference makes isCachedFileExists and the context-menu cache actions
            // treat the cache as unavailable until the next onStart binds it again.
            _audioCacheService = null;
        }

        //disable the receivers
        if (_audioReceiver != null) {
            _broadcastManager.unregisterReceiver(_audioReceiver);
            _audioReceiver = null;
        }
        if (_cacheReceiver != null) {
            _broadcastManager.unregisterReceiver(_cacheReceiver);
            _cacheReceiver = null;
        }
        if (_ringtoneReceiver != null) {
            _broadcastManager.unregisterReceiver(_ringtoneReceiver);
            _ringtoneReceiver = null;
        }
        if (_playlistReceiver != null) {
            _broadcastManager.unregisterReceiver(_playlistReceiver);
            _playlistReceiver = null;
        }

        //cleanup views before leaving the activity
        _trackTitleView = null;
        // The cached title view and seek bar are dropped so the next lookup finds the current
        // layout; _currentTimeView is not cleared here.
        _seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving by pressing Home or switching to another app stops the player, unless a
        // configuration change is under way.
        if (_audioService != null) {

            //make sure we're playing
            if (!_exiting && _audioService.isPlaying()) {

                //stop playing
                startService(new Intent(_audioService.getStopAction(),
                        null, this, _audioService.getClass()));
            }
        }
    }

    @Override
    protected void onDestroy() {
        //stop the service
        if (_audioService != null) {

            //not exiting or stopping?
            if (!_exiting && _audioService.isPlaying()) {
                //stop the player
                startService(new Intent(_audioService.getStopAction(),
                        null, this, _audioService.getClass()));
            }
        }

        // Cancelling the info task keeps its callback from opening a dialog on a destroyed
        // activity.
        if (_trackInfoTask != null) {
            _trackInfoTask.cancel(true);
            _trackInfoTask = null;
        }
        _gettingTrackInfo = null;

        //don't use this anymore
        _audioService = null;

        super.onDestroy();
    }

    //create the option menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        //create the menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        //use an explicit share button instead of the one in the overflow
        if (_shareActionEnabled) {
            // With the share action enabled, the share item is pinned to the toolbar with its
            // icon; otherwise it is removed from the menu.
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

        //see if we want to show the refresh option
        if (_needRefreshAction) {

            //keep the refresh menu option and get the menu item
            _refreshItem = menu.findItem(R.id.refresh);

            //start the progress indicator now if we need to
            if (_progressVisible) {
                // The deferred spinner request from startRefreshProgress is honoured now that
                // _refreshItem exists, and startRefreshProgress then clears _progressVisible.
                startRefreshProgress();
            }
        } else {

            //get rid of the refresh menu option
            _refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    //handle option menu selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //default to handled
        boolean handled = true;

        //handle the selected menu item
        switch (item.getItemId()) {

            // Repeat choices apply only once a playlist exists; without one the item is returned
            // unhandled and passed to the base class.
            case R.id.repeat_mode_off:
                if (_playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (_playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (_playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_off:
                {
                    // Shuffle choices are left unhandled here and passed to the base class.
                    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                    handled = false;
                    break;
                }

            case R.id.shuffle_mode_on:
                {
                    ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                    handled = false;
                    break;
                }

            case R.id.stop:
                //stop the player if we have one
                if (_audioService != null) {
                    startService(new Intent(_audioService.getStopAction(),
                        null, this, _audioService.getClass()));
                }
                break;

            case R.id.goto_current_track:
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                //just expand from the resources
                saveListIndex();
                // Refresh saves the scroll position first, then rebuilds the list from resources
                // through the manager, which shows the spinner until PLAYLIST_EXPANDED or an
                // expansion error arrives.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                {
                    // Share text comes from the playing service track when there is one, or else
                    // from the playlist's current item through buildNowPlayingText. It falls back
                    // to listening_to with the app title when still empty. A title equal to the
                    // no_track string counts as no title.
                    String text = "";
                    if ((_audioService != null) && _audioService.hasCurrentTrack()) {
                        //get the current track name
                        String nowPlayingText = _audioService.getCurrentTitle();
                        if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                            (nowPlayingText.equals(getString(R.string.no_track)) == false)) {

                            //format the text
                            text = getString(R.string.listening_to, nowPlayingText);
                        }

                        AudioItem currentAudioItem = _audioService.getCurrentItem();
                        if ((currentAudioItem != null) && currentAudioItem.shouldShareUrl()) {

                            //add the url
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentAudioItem.url;
                        }

                    }
                    else if ((_playlist != null) && (_playlist.getCurrentIndex() != -1)) {

                        //get the current track name
                        text = buildNowPlayingText(_playlist.getCurrentItem());
                    }

                    if (text.length() == 0) {
                        text = getString(R.string.listening_to, AppUtils.getAppTitle(this, _themeColor));
                    }

                    //create the intent
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);

                    //send it off
                    startActivity(intent);
                    break;
                }

            default:
                handled = false;
                break;
        }
        // Unhandled items, including shuffle choices and repeat choices without a playlist, go to
        // the base class.
        return (handled ? handled : super.onOptionsItemSelected(item));
    }

    //prepares whatever options are selected
        @Override
        public boolean onPrepareOptionsMenu(Menu menu) {
            // Checks the repeat submenu entry that matches the stored mode; OFF and any mode not
            // listed check the off entry.
            MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
            if (repeatItem != null) {
                SubMenu repeatSubmenu = repeatItem.getSubMenu();
                if (repeatSubmenu != null) {

                    //check off the appropriate repeat mode item
                    RepeatMode mode = getRepeatMode();
                    int repeatId = R.id.repeat_mode_off;
                    switch (mode) {
                        case ONE_TRACK:
                            repeatId = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            repeatId = R.id.repeat_mode_all;
                            break;
                        default:
                            break;
                    }
                    MenuItem repeatModeItem = repeatSubmenu.findItem(repeatId);
                    if (repeatModeItem != null) {
                        repeatModeItem.setChecked(true);
                    }
                }
            }

            return super.onPrepareOptionsMenu(menu);
        }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                //track info dialog
                _trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The inflated view is kept in _trackInfoView because onPrepareDialog and
                // onSaveInstanceState read its child views later. This managed dialog is created
                // once and reused on later showDialog calls.
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(_trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int button) {
                                // Both closing paths clear the showing flag so a recreated
                                // activity does not reopen the dialog.
                                _showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                _showingTrackInfo = false;
                            }
                        })
                        .create();
            // Dialog 3 is the wait dialog. The fetch itself starts in onPrepareDialog, which runs
            // each time showDialog(3) is called.
            case 3:
                {
                    //progress dialog while getting the track info
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Cancelling the wait dialog cancels the fetch and forgets the track,
                            // so no info dialog follows. removeDialog discards the dialog so the
                            // next showDialog(3) builds a fresh one.
                            if (_trackInfoTask != null) {
                                _trackInfoTask.cancel(true);
                                _trackInfoTask = null;
                                _gettingTrackInfo = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2, each section is shown only when its text is non-empty, and a missing title
        // shows the track_has_no_title string instead.
        if (id == 2) {
            if (_showingTrackInfo && (_trackInfoView != null)) {
                TextView titleText = (TextView) _trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(((_trackInfoTitle != null) && (_trackInfoTitle.length() > 0)) ? _trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                //artist
                View artistHeading = _trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = _trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) _trackInfoView.findViewById(R.id.artist_text);
                if ((_trackInfoArtist != null) && (_trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(_trackInfoArtist);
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

                //album
                View albumHeading = _trackInfoView.findViewById(R.id.album_heading);
                View albumLine = _trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) _trackInfoView.findViewById(R.id.album_text);
                if ((_trackInfoAlbum != null) && (_trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(_trackInfoAlbum);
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

                //year
                View yearHeading = _trackInfoView.findViewById(R.id.year_heading);
                View yearLine = _trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) _trackInfoView.findViewById(R.id.year_text);
                if ((_trackInfoYear != null) && (_trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(_trackInfoYear);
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

                //shoutcast
                View shoutcastHeading = _trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = _trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) _trackInfoView.findViewById(R.id.shoutcast_text);
                if ((_trackInfoShoutcast != null) && (_trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(_trackInfoShoutcast);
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

                //description
                View descriptionHeading = _trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = _trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) _trackInfoView.findViewById(R.id.description_text);
                if ((_trackInfoDescription != null) && (_trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(_trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        //restore the scroll position
                        final ScrollView scrollView = (ScrollView) _trackInfoView.findViewById(R.id.scrollview);
                        // The scroll offset is applied in a posted runnable so it runs after the
                        // text has been laid out. The offset is restored only when a description
                        // is shown.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, _trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for _gettingTrackInfo. Live streams read station metadata,
            // asset tracks read tags from the packaged file, and other tracks read tags from their
            // url. Each successful path removes the wait dialog and opens dialog 2.
            final AudioItem item = _gettingTrackInfo;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    //get the stream's metadata
                    if (isDifferentHtml(item.url)) {
                        // A stream is fetched only while its url differs from the last stored bad
                        // response; otherwise the info dialog opens at once with empty metadata,
                        // showing title and description only.
                        _gettingTrackInfo = item;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.AudioDataCallback() {
                            @Override
                            public final void onResult(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public final void onError(String html, int status) {
                                // Only malformed responses and pages that are not status pages are
                                // remembered; other error statuses store nothing.
                                if ((status != MetadataFetchTask.ERROR_MALFORMED) && (status != MetadataFetchTask.ERROR_NOT_STATUS_PAGE)) {
                                    return;
                                }
                                _lastBad7Html = html;
                            }
                        });
                        _trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                //get the id3 tags
                _gettingTrackInfo = item;
                // The shared tag callback fills the dialog fields from the tags, leaving artist,
                // album and year blank when no info was read. It then clears the fetch state and
                // opens dialog 2; the asset and remote paths both use it.
                TrackInfoCallback id3Listener = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(TrackInfo info) {
                        removeDialog(3);
                        _gettingTrackInfo = null;
                        _trackInfoTitle = item.title;
                        if (info != null) {
                            _trackInfoArtist = info.artist;
                            _trackInfoAlbum = info.album;
                            _trackInfoYear = info.year;
                        } else {
                            _trackInfoArtist = "";
                            _trackInfoAlbum = "";
                            _trackInfoYear = "";
                        }
                        _trackInfoShoutcast = "";
                        _trackInfoDescription = item.description;
                        _trackInfoScrollY = 0;
                        _showingTrackInfo = true;
                        _trackInfoTask = null;
                        showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(id3Listener);
                    _trackInfoTask = assetTask;
                    try {
                        String url = item.url;
                        String folder = _playlist.folder;
                        // Asset paths are built as folder, slash, url when the playlist has a
                        // folder. Example: folder sounds and url a.mp3 open sounds/a.mp3; with a
                        // null or empty folder the url is the whole path.
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the info dialog still opens, posted
                        // through the handler, with title and description only.
                        e.printStackTrace();
                        _trackInfoTask = null;
                        _gettingTrackInfo = null;
                        if (_handler != null) {
                            _handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    _gettingTrackInfo = null;
                                    _trackInfoTask = null;
                                    _trackInfoTitle = item.title;
                                    _trackInfoArtist = "";
                                    _trackInfoAlbum = "";
                                    _trackInfoYear = "";
                                    _trackInfoShoutcast = "";
                                    _trackInfoDescription = item.description;
                                    _trackInfoScrollY = 0;
                                    _showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Tracks that are neither live streams nor assets have their tags read from the
                // url.
                RemoteInfoTask id3Task = new RemoteInfoTask(id3Listener);
                _trackInfoTask = id3Task;
                id3Task.execute(new String[]{item.url});
                return;
            }
            // Reached when dialog 3 is prepared with no pending track: the wait dialog is removed
            // and an error toast shown.
            if (_handler != null) {
                _handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audio573492.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    //handle context menu selections
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        //the item ID is the track index
        int trackId = menuItem.getItemId();
        // The item id is the track index set in onPlaylistContextMenu, and the group id is the
        // action. A known group always returns true, even when its checks fail and it breaks out;
        // only unknown groups and NO_POSITION ids reach the base class.
        if (trackId != RecyclerView.NO_POSITION) {

            int menuGroupId = menuItem.getGroupId();
            switch (menuGroupId) {
                case 1:
                    // Sound-type actions first make sure system settings may be changed, then move
                    // on to the storage permission. The type code 1, 2 or 3 travels through both
                    // requests as the pending permission.
                    if (_ringtoneEnabled) {
                        // Check if we have permission to change system settings
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackId);
                        } else {
                            //request permission
                            requestWriteSettingsPermission(1, trackId);
                        }
                        return true;
                    }
                    break;

                case 2:
                    if (_notificationEnabled) {
                        // Check if we have permission to change system settings
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackId);
                        } else {
                            //request permission
                            requestWriteSettingsPermission(2, trackId);
                        }
                        return true;
                    }
                    break;

                case 3:
                    if (_alarmEnabled) {
                        // Check if we have permission to change system settings
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackId);
                        } else {
                            //request permission
                            requestWriteSettingsPermission(3, trackId);
                        }
                        return true;
                    }
                    break;

                case 6:

                    //show the track info
                    if (_playlist != null) {

                        //get the item
                        AudioItem track = _playlist.getItem(trackId);
                        if (track != null) {
                            track.source.isLiveStream();

                            //remember the track and show the progress dialog
                            _gettingTrackInfo = track;
                            // Only the wait dialog is shown here; its onPrepareDialog reads
                            // _gettingTrackInfo and starts the matching fetch.
                            showDialog(3);
                        }
                    }
                    break;

              case 4:
                // Sharing one row uses the same text builder as the toolbar share, with the
                // app-title fallback. A missing playlist or item shows an error toast instead of
                // sharing.
                if (_shareContextEnabled) {

                  //get the item
                  Intent intent = null;
                  if (_playlist != null) {

                    //get the item
                    AudioItem current_audio_item = _playlist.getItem(trackId);
                    if (current_audio_item != null) {
                      //get the text to share
                      String text = buildNowPlayingText(current_audio_item);
                      if (text.length() == 0) {
                        text = getString(R.string.listening_to,
                            AppUtils.getAppTitle(this, _themeColor));
                      }

                      intent = new Intent(Intent.ACTION_SEND);
                      intent.setType("text/plain");
                      intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                      Toast error = Toast.makeText(this,
                          R.string.error_could_not_get_selected_item,
                          Toast.LENGTH_LONG);
                      error.show();
                    }
                  } else {
                    Toast error = Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                    error.show();
                  }

                  //send the request
                  if (intent != null) {
                    startActivity(intent);
                    return true;
                  }
                }
                  break;

            case 11:

                //download the item and play it when done
                if (_playlist != null) {

                    //get the item
                    AudioItem current_audio_item = _playlist.getItem(trackId);
                    if ((current_audio_item != null) &&
                            current_audio_item.isDownloadable() && !current_audio_item.source.isLiveStream()) {

                        // Request codes come from IdGenerator so each PendingIntent stays
                        // separate. PendingIntent matching ignores extras, so play intents for
                        // different tracks with one shared request code would reuse a single
                        // PendingIntent and its first extras.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = _playlist;
                        String title = current_audio_item.title;
                        // The play intent carries what SoundboardService needs to start the track
                        // after the download: track index, player type, playlist id, the manager's
                        // action prefix, the title when non-empty, and a pending load of the
                        // playlist file.
                        Intent play_intent = new Intent("com.soltevo.jalil_palermo.soundboard.action.PLAY",
                                null, this, SoundboardService.class);
                        play_intent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", trackId);
                        play_intent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 1);
                        if (playlist != null) {
                            play_intent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_ID", playlist.id);
                        }
                        play_intent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio573492_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            play_intent.putExtra("com.soltevo.jalil_palermo.extra.TITLE", title);
                        }
                        Intent load_intent = Audio573492_PlaylistManager.createLoadIntent(this,
                                "Audio573492_playlist.json");
                        play_intent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), load_intent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, play_intent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound, the download starts directly and is
                            // given the play intent. Otherwise a DOWNLOAD intent starts the cache
                            // service with AUTOPLAY set and the same play intent.
                            if (_audioCacheService != null) {
                                _audioCacheService.startDownload(current_audio_item.url, false, true, playPendingIntent);
                            } else {
                                //start downloading the track in the service
                                Intent download_track_intent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download_track_intent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", current_audio_item.url);
                                download_track_intent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY", true);
                                download_track_intent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(download_track_intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // A null PendingIntent only shows an error toast, and the selection still
                        // counts as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case 12:

                //download the item
                if (_playlist != null) {

                    //get the item
                    AudioItem current_audio_item = _playlist.getItem(trackId);
                    if ((current_audio_item != null) &&
                            current_audio_item.isDownloadable() && !current_audio_item.source.isLiveStream()) {

                        // Bound: the url joins the download queue. Unbound: the cache service is
                        // started with a DOWNLOAD intent and AUTOPLAY false.
                        if (_audioCacheService != null) {
                            _audioCacheService.enqueueDownload(current_audio_item.url);
                            return true;
                        }

                        //start downloading the track in the service
                        Intent download_track_intent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        download_track_intent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", current_audio_item.url);
                        download_track_intent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY", false);
                        startService(download_track_intent);
                        return true;
                    }
                }
                break;

            case 13:
                {
                    //cancel download, if any
                    if ((_playlist != null) && (_audioCacheService != null)) {

                        //get the item
                        AudioItem current_audio_item = _playlist.getItem(trackId);
                        // Cancelling needs the bound cache service; without it nothing is sent.
                        if (current_audio_item != null) {
                            _audioCacheService.cancelDownload(current_audio_item.url);
                            return true;
                        }
                    }
                    break;
                }

            case 14:
            case 15:
                //play the track
                playTrack(trackId);

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause and stop act only on the row that is the current track of the playlist the
                // service holds, so they never reach another list's playback.
                if ((_audioService != null) && (_playlist != null)
                        && _playlist.isSamePlaylist(_audioService.getPlaylist()) && _playlist.isCurrentIndex(trackId)) {
                    _audioService.playerType = 1;
                    _audioService.setPlayOnLoad(false);

                    Intent pauseIntent = new Intent(_audioService.getPauseAction(),
                            null, this, _audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;

            case 17:
                if ((_audioService != null) && (_playlist != null)
                        && _playlist.isSamePlaylist(_audioService.getPlaylist()) && _playlist.isCurrentIndex(trackId)) {
                    _audioService.playerType = 1;
                    _audioService.setPlayOnLoad(false);

                    Intent stopIntent = new Intent(_audioService.getStopAction(),
                            null, this, _audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;

            case 18:
                //go back to the beginning of the track
                if ((_audioService != null) && (_playlist != null)) {
                    // On the current track the player seeks to 0 and the stored progress is reset.
                    // On any other row only the stored progress is reset, which needs the cache
                    // service. The list is rebound only when something changed.
                    boolean controllingTrack = _playlist.isSamePlaylist(_audioService.getPlaylist()) && _playlist.isCurrentIndex(trackId);
                    boolean updated = false;
                    if (controllingTrack) {
                        _audioService.playerType = 1;
                        _audioService.setPlayOnLoad(false);

                        //seek back to the beginning
                        _audioService.seekTo(0);

                        if (_audioCacheService != null) {
                            _audioCacheService.setItemProgress(_playlist.getItemUrl(trackId), 0);
                        }
                        updated = true;
                    }
                    else if (_audioCacheService != null) {
                        _audioCacheService.setItemProgress(_playlist.getItemUrl(trackId), 0);
                        updated = true;
                    }

                    //update the list only if our position has changed
                    if (updated) {
                        RecyclerView.Adapter adapter = _recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                {
                    //remove the cached file
                    if (_playlist != null) {

                        //get the item
                        AudioItem current_audio_item = _playlist.getItem(trackId);
                        if (current_audio_item != null) {

                            // Deletion goes straight to the bound cache service, or through a
                            // DELETE intent that starts it when unbound. Any DELETED broadcast it
                            // sends reaches AudioCacheServiceReceiver and triggers a sync.
                            if (_audioCacheService != null) {
                                _audioCacheService.deleteCachedFile(current_audio_item.url);
                                return true;
                            }

                            //delete the track in the service
                            Intent delete_track_intent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            delete_track_intent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", current_audio_item.url);
                            startService(delete_track_intent);
                            return true;
                        }
                    }
                    break;
                }

            default:
                return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // The play button hands this playlist to the service and plays its current index; with
            // no playlist, index 0 is sent.
            if (viewId == R.id.play) {
                if (_audioService != null) {
                    _audioService.setPlaylist(_playlist);
                    _audioService.playerType = 1;

                    //start the player service
                    Intent play_intent = new Intent(_audioService.getPlayAction(),
                            null, this, _audioService.getClass());
                    int currentIndex = (_playlist != null) ? _playlist.getCurrentIndex() : 0;
                    play_intent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", currentIndex);
                    play_intent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 1);
                    startService(play_intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (_audioService != null) {
                    Intent pauseIntent = new Intent(_audioService.getPauseAction(),
                            null, this, _audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (_audioService != null) {
                    Intent stopIntent = new Intent(_audioService.getStopAction(),
                            null, this, _audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go through the service only when it holds this playlist.
                // Otherwise only the local current index moves and the list is rebound, without
                // starting playback.
                if (isPlayingPlaylist()) {
                    Intent skip_intent = new Intent(_audioService.getPreviousAction(), null, this, _audioService.getClass());
                    startService(skip_intent);
                } else if (_playlist != null) {

                    //skip to the previous track
                    _playlist.previous();

                    //refresh the list adapter
                    RecyclerView.Adapter adapter = _recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast error = Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                    error.show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent skip_intent = new Intent(_audioService.getNextAction(), null, this, _audioService.getClass());
                    startService(skip_intent);
                } else if (_playlist != null) {

                    //advance to the next track
                    _playlist.advance(Playlist.AdvanceReason.MANUAL);

                    //refresh the list adapter
                    RecyclerView.Adapter adapter = _recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast error = Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                    error.show();
                }
            } else if (viewId == R.id.indicator_shuffle) {

                //toggle the shuffle mode
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {

                    shuffleMode = ShuffleMode.SHUFFLE;
                    String title = getString(R.string.audio_shuffle_is_on);
                } else {

                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    String title = getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {

                //toggle the repeat mode
                RepeatMode repeatMode = getRepeatMode();
                String title = "";
                boolean done = false;
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and
                // setRepeatMode shows a toast for the new mode. Example: ONE_TRACK goes to
                // ALL_TRACKS with the repeating_all_songs text. An unlisted mode leaves done false
                // and nothing changes.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;

                        //display a toast with the new repeat mode
                        title = getString(R.string.repeating_current_song);
                        done = true;
                        break;

                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;

                        //display a toast with the new repeat mode
                        title = getString(R.string.repeating_all_songs);
                        done = true;
                        break;

                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;

                        //display a toast with the new repeat mode
                        title = getString(R.string.repeat_is_off);
                        done = true;
                        break;

                    default:
                        break;
                }

                //remember it
                if (done) {
                    setRepeatMode(repeatMode, title);
                }
            }
        }
    }

    //android 6+ needs the permission to change the system settings
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // The result code is not checked, only whether writing is now allowed; if so, the pending
        // type and track restart the storage-permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((_pendingPermission != -1) && (_pendingTrack != -1)) {
                    // Permission to modify system settings is granted, try again.
                    setRingtoneWithPermission(_pendingPermission, _pendingTrack);
                }
            } else {
                // Reset the pending state.
                _pendingPermission = -1;
                _pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Request codes 1 to 3 are the sound types from setRingtoneWithPermission, and a
                // denied or empty result sets nothing. The pending fields are cleared after every
                // result, including unrelated codes.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(_pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(_pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(_pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        //reset the pending state
        _pendingPermission = -1;
        _pendingTrack = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        // A delayed ad load retries the banner in the same container that onCreate used.
        super.onDelayedAdLoad();

        //set up and try to show the banner
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, adContainer);
    }

    /**
     * The value -1 means no track was requested. onCreate sets it from the launch intent, and the
     * first auto-play check consumes it.
     */
    private int _autoPlayTrack = -1;
    /**
     * Stays -1 until onCreate reads the display; onPause compares the current rotation against it.
     */
    private int _displayRotation = -1;
    /**
     * Set while the cache service is bound and cleared in onStop. CacheSyncTask reads it from
     * another thread and copies it once.
     */
    private AudioCacheService _audioCacheService;
    private CacheSyncTask _cacheSyncTask;
    /**
     * True only on a fresh launch that did not come from a notification; cleared once auto-play
     * has been decided in updatePlaylistView or on service connect.
     */
    private boolean _autoPlay;
    private LocalBroadcastManager _broadcastManager;
    private SetRingtoneReceiver _ringtoneReceiver;
    private AudioCacheServiceReceiver _cacheReceiver;
    private PlaylistManagerReceiver _playlistReceiver;

    /**
     * True from a successful bindService in onStart until onStop unbinds.
     */
    private boolean _cacheBound;
    private boolean _timeVisible = false;
    private AudioCacheController _pendingLoad;
    private TextView _trackTitleView;
    private TextView _currentTimeView;
    private SeekBar _seekBar;
    /**
     * Set when a bind to the player service has been requested but may not be connected yet;
     * onStop unbinds whenever it is true.
     */
    private boolean _serviceStartRequested = false;
    private int _toolbarColor;
    private int _savedPosition = -536870913;
    private int _savedSeek = -536870913;

    private View _trackInfoView;

    private PlayerType _playbackType = PlayerType.STREAM;

    /**
     * On connect, the activity reconciles its list with the service's list. An equal non-empty
     * service list replaces this screen's instance, an empty service gets this list, and a
     * different non-empty list is left alone. Any pending launch auto-play then runs, but only
     * when the service is stopped or paused on another list.
     */
    private ServiceConnection _audioConnection = new ServiceConnection() {

        //hook up to the service
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            //get the audio service
            _audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // _serviceBound becomes true only here, after the binder arrives, so code running
            // between bind and connect sees it as false.
            _serviceBound = true;
            updatePlayerControls();

            //hand the playlist to the service
            if ((_playlist != null) && (_audioService != null)) {
                Playlist serviceList = _audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    // Adopting the service's own instance means both sides share one Playlist
                    // object, so index and state changes the service makes show in this list
                    // directly.
                    if (_playlist.isSamePlaylist(serviceList)) {
                        //use the service's playlist
                        _playlist = serviceList;
                        _audioService.playerType = 1;
                        // updateCacheState returns false, so this turns play-on-load off while
                        // also restarting the cache sync.
                        _audioService.setPlayOnLoad(updateCacheState());
                        updateCacheState();
                        PlaylistAdapter adapter = (PlaylistAdapter) _recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    //set the playlist in the service
                    _audioService.setPlaylist(_playlist);
                    _audioService.playerType = 1;
                    _audioService.setPlayOnLoad(updateCacheState());
                }
                updateCacheState();

                //see if we're supposed to launch playback, only if the service is stopped, or
                //paused on a different playlist
                boolean matches = _playlist.isSamePlaylist(_audioService.getPlaylist());
                // Playback is launched only from a stopped service or one paused on another list;
                // a playing service, on any list, is left as it is.
                boolean canAutoPlay = _audioService.isStopped() || (_audioService.isPaused() && !matches);
                if (_autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(_autoPlayTrack);
                    }

                    //remove pending state
                    _autoPlayTrack = -1;
                    _autoPlay = false;
                    // The early return skips the first-track auto-play, since a requested track
                    // overrides it.
                    return;
                }

                //see if we should play the first track
                if (_autoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }

                    //remove pending state
                    _autoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; _audioService keeps its reference, so later calls still go
            // to the same service object.
            _serviceBound = false;
        }
    };
}
