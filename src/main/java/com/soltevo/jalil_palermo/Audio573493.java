/*
 * Shows a list of audio tracks and controls their playback through a bound audio service, while a
 * second bound service tracks downloaded copies. The playlist is either built at once from
 * resource arrays or loaded, expanded and saved by Audio573493_PlaylistManager, whose local
 * broadcasts replace the `playlist` field and refill the list. onStart binds both services and
 * registers four local receivers, and onStop saves, unbinds and unregisters them. Row context
 * menus lead to track info dialogs, downloads, playback commands and setting a track as a
 * ringtone, notification or alarm sound after permission checks.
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

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener for the transport and indicator buttons, and the two
 * PlaylistAdapter listener interfaces, so that row taps arrive in onPlaylistItemSelected and row
 * context menus are built in onPlaylistContextMenu; setupList passes this activity as both
 * listeners when it creates the adapter.
 */
public class Audio573493 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {


    // =================================================================
    // Constants
    // =================================================================


    // Permission request codes
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE = 1;
    /**
     * The three storage request codes also serve as the "permission type" kept in
     * pendingPermissionType: setSoundWithPermission passes them to requestPermissions, and both
     * onRequestPermissionsResult and the already-granted branch map them back to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_ALARM = 3;

    // Context menu group keys
    private static final int MENU_GROUP_ID_RINGTONE = 1;
    /**
     * These group IDs, together with MENU_GROUP_ID_RINGTONE above, tag the entries added in
     * onPlaylistContextMenu, while each entry's item ID carries the row position;
     * onContextItemSelected switches on the group and reads the row from the item ID. The values
     * must stay distinct from one another, but they may repeat the permission codes because those
     * are compared only against request codes.
     */
    private static final int MENU_GROUP_ID_NOTIFICATION = 2;
    private static final int MENU_GROUP_ID_ALARM = 3;
    private static final int MENU_GROUP_ID_SHARE = 4;
    private static final int MENU_GROUP_ID_TRACK_INFO = 6;
    private static final int MENU_GROUP_ID_PLAY_AUTOCACHE = 11;
    private static final int MENU_GROUP_ID_DOWNLOAD = 12;
    private static final int MENU_GROUP_ID_REMOVE = 13;
    private static final int MENU_GROUP_ID_PLAY = 14;
    private static final int MENU_GROUP_ID_PLAY_TRACK = 15;
    private static final int MENU_GROUP_ID_PAUSE = 16;
    private static final int MENU_GROUP_ID_STOP = 17;
    private static final int MENU_GROUP_ID_RESTART = 18;
    private static final int MENU_GROUP_ID_DELETE = 19;

    // Track info dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * DIALOG_TRACK_INFO is the info dialog that shows the fields, and DIALOG_GETTING_TRACK_INFO is
     * the progress dialog shown while they are fetched. Both are managed dialogs, so onPrepareDialog
     * runs on every showDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Permission dialog actions
    private static final int PERMISSION_DIALOG_ACCEPT = DialogInterface.BUTTON_POSITIVE;
    /**
     * showPermissionDialog wires the same listener to both buttons, so these two constants let
     * that listener tell OK (BUTTON_POSITIVE) from Cancel (BUTTON_NEGATIVE) by its `which`
     * argument.
     */
    private static final int PERMISSION_DIALOG_CANCEL = DialogInterface.BUTTON_NEGATIVE;

    private static boolean isFirstRun = true;


    // =================================================================
    // Fields
    // =================================================================

    /** The Android theme color resource ID. */
    int themeColorId = -1;

    /** Checks whether the parent activity can be reached. */
    private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
    /** The list layout manager used by the recycler view. */
    protected LinearLayoutManager mLayoutManager;
    /** Flag that keeps track of changes in configuration so that the audio service
     * is not stopped when the activity is destroyed as a result of a configuration change. */
    private boolean changingConfiguration;

    /** The title text view. */
    private TextView trackTitleView;
    /** The current time. */
    private TextView currentTimeView;
    /** The seek bar. */
    private SeekBar seekBar;
    /** The toolbar color. */
    private int toolbarColor;
    /** The list view. */
    protected RecyclerView recyclerView;

    /** Set if the current playlist can be expanded (refreshed). */
    private boolean playlistExpandable;
    /** Set if we should start playing the playlist once it is set up. */
    private boolean autoPlayOnStart;
    /** Refresh button. */
    private MenuItem refreshMenuItem;
    /** Keeps track of whether we have an active progress bar for playlist refresh. */
    private boolean progressActive;
    /** Keeps track of whether the refresh action is showing or not. */
    private boolean needRefreshAction;

    /**
     * Our current playlist (the one the user is seeing in the UI).
     * This may be the same as the playlist in the audio service.
     */
    private Playlist playlist;

    /** Repeat toast message. */
    private Toast repeatToast = null;

    /** The last stream URL for which no usable metadata was found. */
    volatile String lastBadHtml;

    /** Our last-known status text. */
    private String statusText;

    /** The task to retrieve audio data. */
    TrackInfoTask activeTask;
    /** The audio item for which we are retrieving data. */
    AudioItem pendingTrackItem;
    /** Set if we are showing track info. */
    boolean showingTrackInfo;
    /** Track info dialog view. */
    private View trackInfoView;
    /** Track info scroll position. */
    int trackInfoScrollY;
    /** Our current track info title. */
    String trackInfoTitle;
    /** Our current track info album. */
    String trackInfoAlbum;
    /** Our current track info artist. */
    String trackInfoArtist;
    /** Our current track info year. */
    String trackInfoYear;
    /** Our current track info shoutcast. */
    String trackInfoShoutcast;
    /** Our current track info description. */
    String trackInfoDescription;
    /** The pending request type for the permission flow. */
    private int pendingPermissionType = -1;
    /** The pending track for the permission flow. */
    private int pendingPermissionTrack = -1;
    /** Player type to use */
    private PlayerType playerType = PlayerType.STREAM;
    /** Audio service we are bound to. */
    private AudioService audioService;
    /** Audio cache service we are bound to. */
    private AudioCacheService audioCacheService;
    /** Audio receiver. */
    private AudioServiceReceiver audioReceiver;
    /** Audio cache receiver. */
    private AudioCacheServiceReceiver audioCacheReceiver;
    /** Set ringtone receiver. */
    private SetRingtoneReceiver setRingtoneReceiver;
    /** Playlist manager receiver. */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /** The local broadcast manager instance. */
    private LocalBroadcastManager localBroadcastManager;
    /** Set if an audio cache service task is pending. */
    private AudioCacheController pendingTask;
    /** Cache status sync task. */
    private CacheSyncTask cacheSyncTask;
    /** Set if we are bound to the audio service. */
    private boolean serviceBound = false;
    /** Set if we are binding to the audio service. */
    private boolean serviceBinding = false;
    /** Set if we are bound, or binding, to the cache service. */
    private boolean audioCacheBound;
    /** Blink controller used to blink current time display. */
    private BlinkController timeBlinker;
    /** Current time blink active state. */
    private boolean timeVisible = false;
    /** Set if ringtone feature is enabled. */
    private boolean ringtoneEnabled = true;
    /** Set if notification sound feature is enabled. */
    private boolean notificationEnabled = true;
    /** Set if alarm sound feature is enabled. */
    private boolean alarmEnabled = true;
    /** Set if share feature is enabled. */
    private boolean shareEnabled = true;
    /** Set if we are showing the share action. */
    private boolean showShareAction = true;


    // =================================================================
    // Public Methods
    // =================================================================

    /** Constructor. */
    public Audio573493() {
        // The blink controller is created here, before any view exists, so its runnable has to
        // cope with currentTimeView still being null.
        super();
        // Each run applies the current value of timeVisible to currentTimeView and then flips it,
        // so successive runs alternate between visible and invisible; while currentTimeView has
        // not yet been looked up, a run does nothing and timeVisible keeps its value.
        timeBlinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(timeVisible ?
                            View.VISIBLE : View.INVISIBLE);
                    timeVisible = !timeVisible;
                }
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result stays true for actions handled here; any case that sets it to false is handed to
        // the superclass at the end, so menu items defined by the base class keep working.
        boolean result = true;

        switch(item.getItemId()) {
            case R.id.share: {
                // Share text comes from the service's current track when it has one, otherwise
                // from the local playlist's current item through buildTrackText, otherwise a
                // generic "listening to" line with the app title. Example: service title "Song"
                // and a current item that allows URL sharing with url u give the listening_to
                // sentence for "Song", a space, and u.
                String text = "";
                if ((audioService !=  null) && audioService.hasCurrentTrack()) {
                    // First line is the now playing text
                    String firstLine = audioService.getCurrentTitle();
                    // A title equal to the no_track placeholder counts as no title, so the
                    // placeholder text is never shared as if it were a song name.
                    if ((firstLine != null) && (firstLine.length() > 0) && (!firstLine.equals(getString(R.string.no_track)))) {
                        text = getString(R.string.listening_to, firstLine);
                    }
                    // Second line is the item link
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.shouldShareUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text = text + audioItem.url;
                    }
                } else {
                    // A current index of -1 means the local playlist has no selected item, in
                    // which case the generic text below is used.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        text = buildTrackText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppTitle(this, themeColorId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                // ACTION_SEND with type text/plain lets the system offer every app that accepts
                // shared plain text.
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                result = false;
                break;
            }
            // Changing the repeat mode needs a local playlist; without one the item falls through
            // to the superclass. Passing null feedback makes setRepeatMode skip its toast.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.refresh: {
                // The first visible row is stored before expansion starts, so setupList can scroll
                // back to it when the expanded playlist arrives and the adapter is refilled.
                saveListIndex();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Stop is sent as a started-service command built from the service's own
                    // action string and class, so it reaches the service through its intent
                    // handling, the same way as the other transport commands.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            }
            default: {
                result = false;
                break;
            }
        }

        if (!result) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // Checks the repeat submenu entry that matches the stored repeat mode; OFF and any
        // unlisted mode leave the default repeat_mode_off entry checked.
        MenuItem menuRepeat = menu.findItem(R.id.repeat_mode);
        if (menuRepeat != null) {
            SubMenu submenu = menuRepeat.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItem = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        menuItem = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        break;
                    case ONE_TRACK:
                        menuItem = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem mi = submenu.findItem(menuItem);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The share item is either removed or forced into the toolbar with its icon, and the
        // refresh item is kept only when the playlist is expandable. refreshMenuItem is cached for
        // showRefreshProgress and hideRefreshProgress, and set to null when the item is removed so
        // those two methods leave the menu alone.
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // If we are not showing the share action, remove it from the menu; otherwise
        // always show it as an action with the share icon
        if (!showShareAction) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionItem != null) {
                    actionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // progressActive here means a spinner was requested while no refresh item existed, for
            // example during onCreate or after a restore; now that the item exists,
            // showRefreshProgress puts the spinner in place and clears the flag.
            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Persists the first fully visible row under "listIndex" in the activity's private
     * preferences; setupList reads it back and scrolls there. It runs from onPause and before a
     * manual refresh. commit writes synchronously, so the value is stored before the method
     * returns.
     */
    private void saveListIndex() {

        // If we have a layout manager...
        if (mLayoutManager != null) {

            // Get the index of the first row completely visible on the screen
            int listIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();

            // If nothing is visible, use item 0
            if (listIndex == -1) {
                // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
                // for example with an empty list or a row taller than the screen; storing 0 keeps
                // the restored position a valid row.
                listIndex = 0;
            }

            // Get preferences and save list index into them
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the ad into the same contentAdLayout container that onCreate filled.
        super.onDelayedAdLoad();
        AdManager.load(Audio573493.this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {

        super.onPause();

        // If we are playing, stop playback unless the display rotation has changed
        if ((audioService != null) && audioService.isPlaying()) {

            // Get the current orientation
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                // Leaving the screen stops playback unless the display rotation differs from
                // initialRotation captured in onCreate. Example: started at rotation 0 and now at
                // rotation 1 is treated as a rotation, so playback continues; still at rotation 0
                // is treated as leaving, so the stop command is sent.
                int newRotation = display.getRotation();
                if (initialRotation == newRotation) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
            }
        }
        // Save first visible row
        saveListIndex();

        // Cleared here because onRetainCustomNonConfigurationInstance, which sets it, runs later,
        // between onStop and onDestroy, and only during a configuration change; onDestroy
        // therefore sees true only in that case.
        changingConfiguration = false;
    }

    @Override
    protected void onDestroy() {

        // Stops playback only when the activity is being finished rather than recreated; in the
        // recreated case changingConfiguration was set just before this call.
        if (audioService != null) {
            // If we are playing and this isn't a configuration change, stop playback
            if (!changingConfiguration && audioService.isPlaying()) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(stopIntent);
            }
        }

        // Cancel track info task if we have one
        if (activeTask != null) {
            // The running info fetch is cancelled with interruption allowed and its bookkeeping
            // cleared, because the activity and its managed dialogs are going away.
            activeTask.cancel(true);
            activeTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the track info dialog state so onCreate can rebuild it after recreation; every key
        // here must match the key read in onCreate exactly, including "LastBad7Html". A parcelled
        // pendingTrackItem marks a fetch that was still running, which onCreate turns into
        // bFirstTime.
        super.onSaveInstanceState(outState);

        // Keep track of the track info item we are getting
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // Save the last bad HTML and showing track info
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset key is written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Save progress state
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        // Save refresh action and expandable flags
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Save status text
        outState.putString("StatusText", statusText);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE:
            case PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION:
            case PERMISSION_REQUEST_WRITE_STORAGE_ALARM: {
                // Map the request code to the ringtone type
                int type = -1;
                switch (requestCode) {
                    case PERMISSION_REQUEST_WRITE_STORAGE_ALARM: {
                        type = RingtoneManager.TYPE_ALARM;
                        break;
                    }
                    case PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION: {
                        type = RingtoneManager.TYPE_NOTIFICATION;
                        break;
                    }
                    case PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE: {
                        type = RingtoneManager.TYPE_RINGTONE;
                        break;
                    }
                }

                // If the request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // pendingPermissionTrack is a plain field that onSaveInstanceState does not
                    // save, so if the activity was recreated while the prompt was showing, the
                    // track arrives here as -1.
                    setAsRingtone(pendingPermissionTrack, type);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                        setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            }
            default: ;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() != -1) {
            int index = item.getItemId();
            switch (item.getGroupId()) {
                case MENU_GROUP_ID_TRACK_INFO : {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Only records the item and shows the progress dialog; the fetch
                            // itself starts in onPrepareDialog, which runs on every showDialog for
                            // this managed dialog.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                case MENU_GROUP_ID_PLAY :
                case MENU_GROUP_ID_PLAY_TRACK : {
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case MENU_GROUP_ID_RESTART: {
                    // If the row is not the current track of the playlist the service is playing,
                    // only the cache service's saved resume position is reset to 0, which needs a
                    // bound cache service. For the current track the service is also told not to
                    // play on load and seeks to 0. The rows are redrawn only when one of these
                    // took effect.
                    boolean handled = false;
                    if ((audioService != null) && (playlist != null)) {
                        // Comparing playlists first matters because the same index in a different
                        // playlist would name a different track.
                        boolean sameList = playlist.isSamePlaylist(((audioService != null) ? audioService.getPlaylist() : null));
                        if (!(sameList && playlist.isCurrentIndex(index))) {
                            // Reset the cached position even if the track is not current
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUrl(index), 0);
                                handled = true;
                            }
                        } else {
                            // Restart the current track from the beginning
                            audioService.playerType = 1;
                            audioService.setPlayOnLoad(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUrl(index), 0);
                            }
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_ID_PAUSE: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean sameList = playlist.isSamePlaylist(((audioService != null) ? audioService.getPlaylist() : null));
                        // Pause applies only to the service's current track on the same playlist;
                        // on any other row the command is ignored without feedback, and stop below
                        // behaves the same way.
                        if (sameList && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 1;
                            audioService.setPlayOnLoad(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            this.startService(pauseIntent);
                        }
                    }
                    break;
                }
                case MENU_GROUP_ID_STOP: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean sameList = playlist.isSamePlaylist(((audioService != null) ? audioService.getPlaylist() : null));
                        if (sameList && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 1;
                            audioService.setPlayOnLoad(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            this.startService(stopIntent);
                        }
                    }
                    break;
                }
                case MENU_GROUP_ID_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only downloadable, non-live items are queued. With the cache service
                        // bound the URL is enqueued directly; otherwise a DOWNLOAD command with
                        // AUTOPLAY false starts the cache service, so the download is requested
                        // even while unbound.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.url);
                            } else {
                                Intent cacheIntent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_ID_REMOVE: {
                    // Cancelling needs the bound cache service; unlike download and delete, there
                    // is no intent-based path here.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }
                case MENU_GROUP_ID_DELETE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Like download, deletion goes straight to the bound cache service or
                            // falls back to a DELETE command that starts it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent cacheIntent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", audioItem.url);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                case MENU_GROUP_ID_PLAY_AUTOCACHE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            // The PLAY intent for the playback service carries the row index,
                            // player type, playlist id, the manager's action prefix, the title and
                            // a PendingIntent that reloads the playlist JSON. It is wrapped in a
                            // PendingIntent with a fresh request code from IdGenerator, since
                            // PendingIntents whose intents differ only in extras would otherwise
                            // match an existing one and keep its extras.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // Build the intent that plays the track once it is cached
                            Intent playIntent = new Intent("com.soltevo.jalil_palermo.soundboard.action.PLAY",
                                    null, this, SoundboardService.class);
                            playIntent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 1);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio573493_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.soltevo.jalil_palermo.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio573493_PlaylistManager.createLoadIntent(this,
                                    "Audio573493_playlist.json");
                            playIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent onPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // The finished PendingIntent goes to the cache service either as
                            // startDownload's callback argument or, when the service is not bound,
                            // as the AUTOPLAY_INTENT extra of a DOWNLOAD command with AUTOPLAY
                            // true.
                            if (onPlay != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.url, false, true, onPlay);
                                } else {
                                    // Call download
                                    Intent cacheIntent = new Intent("com.soltevo.jalil_palermo.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.soltevo.jalil_palermo.extra.FROM_URI", audioItem.url);
                                    cacheIntent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.soltevo.jalil_palermo.extra.AUTOPLAY_INTENT", onPlay);
                                    this.startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }
                case MENU_GROUP_ID_RINGTONE: {
                    // Setting a sound is a two-stage permission flow: first WRITE_SETTINGS,
                    // granted on the system settings screen and resumed in onActivityResult, then
                    // WRITE_EXTERNAL_STORAGE in setSoundWithPermission, and only then
                    // setAsRingtone. The request-code constant passed along names which sound type
                    // the flow is for.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE, index);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE, index);
                        }
                    }
                    break;
                }
                case MENU_GROUP_ID_NOTIFICATION: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION, index);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION, index);
                        }
                    }
                    break;
                }
                case MENU_GROUP_ID_ALARM: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_REQUEST_WRITE_STORAGE_ALARM, index);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_WRITE_STORAGE_ALARM, index);
                        }
                    }
                    break;
                }
                case MENU_GROUP_ID_SHARE : {
                    Intent shareIntent = null;
                    // A row is shared with text from buildTrackText; a missing playlist or item is
                    // reported with a toast and no share sheet opens.
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String shareText = buildTrackText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppTitle(this, themeColorId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                default: {
                    result = super.onContextItemSelected(item);
                }
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // bFirstTime becomes true when the saved state carried a pending track-info item, meaning
        // a fetch was interrupted by recreation; together with showingTrackInfo it makes the
        // playlist load below pass a zero maximum age.
        boolean bFirstTime = false;

        super.onCreate(savedInstanceState);

        // Get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio573493_activity_title);

        // Get the recycler view and set up the layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter the view's own
        // size, so the many notifyDataSetChanged calls do not force a relayout of the RecyclerView
        // itself.
        recyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);

        // Get the Android theme color for this activity
        if (themeColorId == -1) {
            themeColorId = AppUtils.getAccentColor(this);
        }

        // Restore state captured in onSaveInstanceState
        if (savedInstanceState != null) {
            // The trackInfo* fields are restored so onPrepareDialog can refill the info dialog
            // when it is shown again after recreation.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            bFirstTime = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restored status text is written back to the title view right away, so it is
                // visible before any now-playing broadcast arrives.
                setStatusText(statusText);
            }
            // Restore progress state
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Get refresh action needed and expandable type flags
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If we were supplied an intent with a track to auto-play, then use it
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a row to start playing, -1 when absent; whichever of setupList
            // and the playback connection runs with both a playlist and a bound service consumes
            // it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play on a fresh start that did not come from a notification
        autoPlayOnStart = (savedInstanceState == null) && (!fromNotification);

        // If we don't have a saved playlist, check whether this playlist can be expanded;
        // otherwise, build it from resources
        if (!Audio573493_PlaylistManager.isLoading(this)) {
            // Playlist.isExpandable decides from the track types and track files arrays whether
            // the list can be refreshed.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio573493_track_types, R.array.Audio573493_track_files);
            // If we are allowed to refresh, load the playlist
            if (playlistExpandable) {
                needRefreshAction = true;
                if ((!showingTrackInfo) && (!bFirstTime)) {
                    // The maximum age is 86400000 ms, that is 24 hours; while a track info dialog
                    // is showing or a fetch was interrupted, 0 is passed instead.
                    loadPlaylist(86400000L);
                } else {
                    loadPlaylist(0);
                }
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The key, expand mode, repeat and shuffle modes and id are set the same way in
                // startPlaylistExpand. The id is the class name, so every instance of this
                // activity produces the same id.
                builder.key = "Audio573493/playlist_1013524_865048_573493";
                builder = builder.fromResources(this,
                        R.array.Audio573493_track_files,
                        R.array.Audio573493_track_titles,
                        R.array.Audio573493_track_descriptions,
                        R.array.Audio573493_track_types);
                builder.expandMode = Playlist.ExpandMode.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                setupList();
            }
        } else {
            // If we just started, assume we might be refreshable
            if (savedInstanceState == null) {
                // On a fresh start during a running load, the refresh action is offered whenever
                // the playlist is expandable; a restored instance already has both flags from the
                // saved state.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio573493_track_types, R.array.Audio573493_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If an expand process is underway...
            if (Audio573493_PlaylistManager.isExpanding(this)) {
                // Show progress action
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(Audio573493.this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the initial rotation so that a rotation does not stop playback
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }


    @Override
    protected void onStart() {
        // playerType is refreshed from PodcastPreferences on every start, so a change made
        // elsewhere applies when the screen returns.
        super.onStart();

        // Get most recent player type
        playerType = PodcastPreferences.getPlayerType(this);

        // If we are not bound to the audio service and are not in the process of
        // binding, then connect
        if (!serviceBound && !serviceBinding) {
            // Set binding in flight
            serviceBinding = true;
            // Start and bind to service
            Intent startIntent = new Intent("com.soltevo.jalil_palermo.soundboard.action.START", null,
                    this, SoundboardService.class);
            startIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 1);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // bindService returns whether the bind was accepted, so audioCacheBound stays false after
        // a refused bind and the next onStart tries again; onStop unbinds only when it is true.
        if (!audioCacheBound) {
            audioCacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create and register receivers
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.soltevo.jalil_palermo.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.soltevo.jalil_palermo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.soltevo.jalil_palermo.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.soltevo.jalil_palermo.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.soltevo.jalil_palermo.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.soltevo.jalil_palermo.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.soltevo.jalil_palermo.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.soltevo.jalil_palermo.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.soltevo.jalil_palermo.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.soltevo.jalil_palermo.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.soltevo.jalil_palermo.Audio573493.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.soltevo.jalil_palermo.Audio573493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.soltevo.jalil_palermo.Audio573493.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.soltevo.jalil_palermo.Audio573493.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.soltevo.jalil_palermo.Audio573493.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onStop() {
        // Saves the expandable playlist when the screen is left, unless the manager is already
        // saving, so the next load can start from the file.
        super.onStop();

        // Save the playlist when the user leaves the activity
        if (playlistExpandable && !Audio573493_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancel cache sync task if we have one
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // If we are bound to the audio service, we unbind.
        if (serviceBound || serviceBinding) {
            // Unbinds once a bind was requested. serviceBinding is reset here so the
            // next onStart binds again. audioService keeps its last reference after unbinding.
            unbindService(playbackConnection);
            // onServiceDisconnected is not called for an explicit unbindService, so serviceBound
            // is cleared here by hand.
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            // Unlike audioService, the cache reference is dropped, so code that checks
            // audioCacheService for null falls back to starting the cache service with intents
            // while the screen is stopped.
            audioCacheService = null;
        }
        // Clear receivers
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear caches
        trackTitleView = null;
        // The cached views are cleared; setStatusText looks the title view up again when it is
        // next needed.
        seekBar = null;

        // A showing spinner is taken down and any pending request for one cleared; onRestart or a
        // later expansion starts it again when needed.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int swatchExponent) {
        // -1 means no title color was supplied, which keeps the previous toolbarColor.
        if (titleColor != -1) {
            toolbarColor = titleColor;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
        // If we are playing and the user leaves the activity, stop playback
        if ((audioService != null) && !changingConfiguration && audioService.isPlaying()) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            this.startService(stopIntent);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After the screen was stopped, the manager's stored status decides the next step for an
        // expandable playlist: EXPANDED starts a new expansion, SAVED loads the file with the same
        // 24-hour maximum age as onCreate, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio573493_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                // Load, but do not force the refresh
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing of a managed dialog, so both dialogs refresh their content here
        // rather than in onCreateDialog, which runs only once per id until removeDialog.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The info dialog is filled from the trackInfo* fields, set by the fetch callbacks or
            // restored in onCreate. Each of artist, album, year, shoutcast and description shows
            // its heading, ruler and text only when non-empty and hides all three with GONE
            // otherwise, so empty sections take no space.
            if (showingTrackInfo && (trackInfoView != null)) {
                // Set title
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A null or empty title is replaced by the track_has_no_title string.
                    tv.setText((((trackInfoTitle != null) && (trackInfoTitle.length() > 0))) ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                // Show/hide/set artist heading, ruler, and text
                View vHeading = trackInfoView.findViewById(R.id.artist_heading);
                View vLine = trackInfoView.findViewById(R.id.artist_line);
                TextView tv2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.VISIBLE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.VISIBLE);
                    }
                    if (tv2 != null) {
                        // Show artist
                        tv2.setText(trackInfoArtist);
                        tv2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vHeading != null) {
                        vHeading.setVisibility(View.GONE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.GONE);
                    }
                    if (tv2 != null) {
                        // Hide artist
                        tv2.setVisibility(View.GONE);
                    }
                }

                // Show/hide/set album heading, ruler, and text
                vHeading = trackInfoView.findViewById(R.id.album_heading);
                vLine = trackInfoView.findViewById(R.id.album_line);
                tv2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (vHeading != null)
                        vHeading.setVisibility(View.VISIBLE);
                    if (vLine != null)
                        vLine.setVisibility(View.VISIBLE);
                    if (tv2 != null) {
                        // Show album
                        tv2.setText(trackInfoAlbum);
                        tv2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vHeading != null)
                        vHeading.setVisibility(View.GONE);
                    if (vLine != null)
                        vLine.setVisibility(View.GONE);
                    if (tv2 != null) {
                        // Hide album
                        tv2.setVisibility(View.GONE);
                    }
                }

                // Show/hide/set year heading, ruler, and text
                vHeading = trackInfoView.findViewById(R.id.year_heading);
                vLine = trackInfoView.findViewById(R.id.year_line);
                tv2 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (vHeading != null)
                        vHeading.setVisibility(View.VISIBLE);
                    if (vLine != null)
                        vLine.setVisibility(View.VISIBLE);
                    if (tv2 != null) {
                        // Show year
                        tv2.setText(trackInfoYear);
                        tv2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vHeading != null)
                        vHeading.setVisibility(View.GONE);
                    if (vLine != null)
                        vLine.setVisibility(View.GONE);
                    if (tv2 != null) {
                        // Hide year
                        tv2.setVisibility(View.GONE);
                    }
                }

                // Show/hide/set shoutcast heading, ruler, and text
                vHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                vLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (vHeading != null)
                        vHeading.setVisibility(View.VISIBLE);
                    if (vLine != null)
                        vLine.setVisibility(View.VISIBLE);
                    if (tv2 != null) {
                        // Show shoutcast
                        tv2.setText(trackInfoShoutcast);
                        tv2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (vHeading != null)
                        vHeading.setVisibility(View.GONE);
                    if (vLine != null)
                        vLine.setVisibility(View.GONE);
                    if (tv2 != null) {
                        // Hide shoutcast
                        tv2.setVisibility(View.GONE);
                    }
                }

                // Show/hide/set description heading, ruler, and text
                vHeading = trackInfoView.findViewById(R.id.description_heading);
                vLine = trackInfoView.findViewById(R.id.description_line);
                tv2 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (vHeading != null)
                        vHeading.setVisibility(View.VISIBLE);
                    if (vLine != null)
                        vLine.setVisibility(View.VISIBLE);
                    if (tv2 != null) {
                        // Show description
                        tv2.setText(trackInfoDescription);
                        tv2.setVisibility(View.VISIBLE);
                        // Restore scroll position
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new description has been laid
                            // out; ScrollView clamps scrollTo to the current content height, so an
                            // earlier call could stop short. The saved offset is applied only in
                            // this branch, when a description is present.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (vHeading != null)
                        vHeading.setVisibility(View.GONE);
                    if (vLine != null)
                        vLine.setVisibility(View.GONE);
                    if (tv2 != null) {
                        // Hide description
                        tv2.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // There are three ways to get the data: live streams use MetadataFetchTask, bundled
            // assets use AssetInfoTask on an asset file descriptor, and other items use
            // RemoteInfoTask. Each stores its task in activeTask so cancelling the progress dialog
            // can cancel it, and each success path fills the trackInfo* fields and shows
            // DIALOG_TRACK_INFO.
            final AudioItem pending = pendingTrackItem;
            if (pending != null) {
                if (pending.source.isLiveStream()) {
                    // lastBadHtml holds the value recorded by onError below; a stream URL equal to
                    // it skips the fetch and goes straight to the info dialog with empty metadata.
                    if (isNewBadHtml(pending.url)) {
                        pendingTrackItem = pending;
                        MetadataFetchTask task = new MetadataFetchTask(
                                new MetadataFetchTask.AudioDataCallback() {
                                    @Override
                                    public void onResult(TrackMetadata metadata) {
                                        showTrackInfo(pending, metadata);
                                    }

                                    @Override
                                    public void onError(String html, int errorCode) {
                                        // Only remember the URL for these error codes
                                        if (errorCode != MetadataFetchTask.ERROR_MALFORMED) {
                                            if (errorCode != MetadataFetchTask.ERROR_NOT_STATUS_PAGE) {
                                                return;
                                            }
                                        }
                                        lastBadHtml = html;
                                    }
                                });
                        activeTask = task;
                        // The stream URL is the only argument handed to the background task.
                        task.execute(new String[]{pending.url});
                    } else {
                        showTrackInfo(pending, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = pending;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {

                            // The success callback takes down the progress dialog first, then
                            // copies the item's title and description plus artist, album and year
                            // from trackInfo (empty strings when it is null), resets the scroll
                            // offset and shows the info dialog. Shoutcast text is always empty for
                            // non-stream items.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            // No longer getting track info
                            pendingTrackItem = null;

                            // Set title
                            trackInfoTitle = pending.title;

                            // Set data
                            if (trackInfo != null) {
                                trackInfoArtist = trackInfo.artist;
                                trackInfoAlbum = trackInfo.album;
                                trackInfoYear = trackInfo.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = pending.description;

                            // Scroll to top
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            activeTask = null;

                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (pending.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        activeTask = task;
                        // Get the asset descriptor
                        AssetFileDescriptor afd = null;
                        try {
                            String filename = pending.url;
                            // If we have a folder name, use it as a prefix
                            String prefix = playlist.folder;
                            if ((prefix != null) && (!"".equals(prefix))) {
                                filename = prefix + "/" + filename;
                            }
                            // openFd throws an IOException when the asset does not exist or cannot
                            // be opened as a descriptor, which leads to the fallback below.
                            afd = getAssets().openFd(filename);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            activeTask = null;
                            pendingTrackItem = null;
                            // If we have a main handler, show the basic track info
                            if (mainHandler != null) {
                                // The fallback is posted to the main thread so the progress dialog
                                // is removed after the current showDialog has finished; the info
                                // dialog then shows only the title and description.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        pendingTrackItem = null;
                                        activeTask = null;
                                        trackInfoTitle = pending.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = pending.description;
                                        // Scroll to top
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote items are fetched in the background from their URL.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        activeTask = task;
                        task.execute(new String[]{pending.url});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch; the progress dialog is removed
                // once the current showDialog returns, and a toast reports the failure.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio573493.this,
                                    R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds each dialog once; the managed-dialog mechanism keeps it until removeDialog.
        // trackInfoView is kept in a field so onPrepareDialog can fill it and onSaveInstanceState
        // can read its scroll position.
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Inflate the track info dialog layout
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                // Build the track info dialog
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle(R.string.track_info_dialog_title);
                adb.setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo, so onSaveInstanceState stops saving
                // the dialog's scroll offset and onCreate no longer treats the dialog as open.
                adb.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        // Clear showing track info flag
                        showingTrackInfo = false;
                    }
                });
                adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        // Clear showing track info flag
                        showingTrackInfo = false;
                    }
                });
                dialog = adb.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Backing out of the progress dialog cancels the running fetch and removes the
                // dialog so the next request builds a fresh one; with no active task the dialog is
                // only cancelled, stays registered and is reused.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // If we have an active task, cancel it and remove the dialog
                        if (activeTask != null) {
                            activeTask.cancel(true);
                            activeTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public void onPlaylistContextMenu(ContextMenu contextMenu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            // Get the selected item
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(MENU_GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // Without an item the generic header is used and no track-info entry is added.
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasPhoneService()) {
                    contextMenu.add(MENU_GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                contextMenu.add(MENU_GROUP_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(MENU_GROUP_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(MENU_GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // A downloadable item's entries follow its cache state.
            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                // With no bound cache service the download entries are chosen from
                // CacheItem.empty() instead of the service's entry for the URL.
                CacheItem cacheItem = (audioCacheService != null) ? audioCacheService.getItem(audioItem.url) : CacheItem.empty();
                if (cacheItem.keepFile) {
                    contextMenu.add(MENU_GROUP_ID_PLAY_TRACK, position, 0, R.string.audio_context_menu_play_downloaded);
                    contextMenu.add(MENU_GROUP_ID_DELETE, position, 0, R.string.audio_context_menu_delete_download);
                } else if ((cacheItem.state == CacheItem.CacheState.QUEUED)
                        || (cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
                    contextMenu.add(MENU_GROUP_ID_REMOVE, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    contextMenu.add(MENU_GROUP_ID_PLAY_AUTOCACHE, position, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(MENU_GROUP_ID_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                }
                contextMenu.add(MENU_GROUP_ID_PLAY, position, 0, R.string.audio_context_menu_play);
                if (isPlayingCurrentPlaylist()) {
                    contextMenu.add(MENU_GROUP_ID_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    contextMenu.add(MENU_GROUP_ID_STOP, position, 0, R.string.audio_context_menu_stop);
                    contextMenu.add(MENU_GROUP_ID_RESTART, position, 0, R.string.audio_context_menu_start_over);
                }
            }
        }
    }

    // =================================================================
    // Protected Methods
    // =================================================================

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Analytics type label, the same "Soundboard" that getAnalyticsEventName lowercases.
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio573493_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        // Keep track of the fact that we are changing the configuration
        changingConfiguration = true;

        return super.onRetainCustomNonConfigurationInstance ();
    }

    // =================================================================
    // Click Handler Methods
    // =================================================================

    @Override
    public void onClick(View view) {
        // Play hands the local playlist to the service and starts its current row; prev and next
        // go to the service when it holds this playlist and otherwise only move the local
        // selection and redraw the rows; pause and stop go straight to the service.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.soltevo.jalil_palermo.extra.PLAYER_TYPE", 1);
                    this.startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(prevIntent);
                } else {
                    if (playlist != null) {
                        // Outside playback, previous and advance only change the local playlist's
                        // current index; notifyDataSetChanged then redraws every row from it.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(nextIntent);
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
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing
                // a toast that names the new mode. Example: OFF becomes ONE_TRACK with the
                // repeating_current_song message.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    }
                    default: break;
                }
            }
        }
    }


    /**
     * Attaches the current playlist to the list, scrolls to the saved row, then handles pending
     * auto-play, which needs a bound service; without one the auto-play flags stay set and
     * playbackConnection handles them on connect. The adapter is created on the first call and
     * only given the new playlist afterwards, so the same adapter and listeners stay in place
     * across reloads.
     */
    private void setupList() {
        if (recyclerView == null) return;

        // Set up adapter and its click and context menu listeners
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio573493));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the last saved list position, if any, otherwise to the first row
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The row stored by saveListIndex is restored, with 0 when nothing was stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(listIndex);
            }
        }

        // If we have a playlist...
        if ((playlist != null) && (audioService != null)) {
            // If we have auto-play track, use it
            if (autoPlayTrack >= 0) {
                // An explicit row from the launch intent wins over auto-playing row 0. Playback
                // starts only when the service is stopped, or paused on another playlist. Example:
                // AutoPlayTrack 3 with a stopped service plays row 3, and autoPlayTrack is reset
                // to -1 either way.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Reset auto-play pending item
                autoPlayTrack = -1;
            } else if (!autoPlayOnStart) {
                // With no pending auto-play, autoPlayOnStart is already false and the method ends
                // here.
                return;
            } else {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    // =================================================================
    // Private Methods
    // =================================================================

    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * Checks, in order, mounted external storage, a valid row, that the item is not a live stream,
     * and that a ringtone is set only on a telephony-capable device, showing a toast and stopping
     * at the first failure. Otherwise SetRingtoneService does the work from the item, the playlist
     * folder and the type.
     */
    private void setAsRingtone(final int index, final int type) {
        // Get the external media state
        String status = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(status)) {
            Toast.makeText(Audio573493.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // If we have a playlist...
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }
            // If we got the audio item...
            if (audioItem != null) {
                // A live stream can't be set as a sound
                if (audioItem.source.isLiveStream()) {
                    Toast.makeText(Audio573493.this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Make sure we can set ringtone type
                if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(Audio573493.this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // Start the worker service to set the selected item as a ringtone
                Intent ringtoneIntent = new Intent(Audio573493.this, SetRingtoneService.class);
                // The folder is passed with the item so the service can resolve a folder-relative
                // file name.
                ringtoneIntent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.AUDIO_ITEM", audioItem);
                ringtoneIntent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("com.soltevo.jalil_palermo.SetRingtoneService.RINGTONE_TYPE", type);
                startService(ringtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }


    // =================================================================
    // Public Methods
    // =================================================================

    @Override
    public void onPlaylistItemSelected(int index) {
        // A negative index, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (index < 0)
            return;
        playTrack(index);
        // Log track playback
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Stores the type and row so the permission callbacks can resume, then ensures
     * WRITE_EXTERNAL_STORAGE. If the system asks for an explanation, a dialog comes first and OK
     * requests the permission; otherwise it is requested at once. Either way the answer arrives in
     * onRequestPermissionsResult with the type as request code. When already granted, the sound is
     * set now and the pending pair cleared.
     */
    private void setSoundWithPermission(final int permissionType, final int index) {
        pendingPermissionType = permissionType;
        pendingPermissionTrack = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; if accepted, request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int action) {
                                switch (action) {
                                    case PERMISSION_DIALOG_ACCEPT: {
                                        // Uses the field rather than permissionType; both hold the
                                        // same value unless another request replaced it while the
                                        // dialog was open.
                                        ActivityCompat.requestPermissions(Audio573493.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    }
                                    case PERMISSION_DIALOG_CANCEL:
                                    default: {
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        } else {
            // Permission has already been granted
            switch (permissionType) {
                case PERMISSION_REQUEST_WRITE_STORAGE_ALARM: {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                case PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION: {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE: {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing the maximum age in
     * milliseconds a saved file may have. The answer arrives as PLAYLIST_LOADED, handled by
     * adopting the playlist, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent expandIntent = new Intent("com.soltevo.jalil_palermo.Audio573493.PlaylistManager.action.LOAD",
                null, this, Audio573493_PlaylistManager.class);
        expandIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", "Audio573493_playlist.json");
        expandIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(expandIntent);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) WRITE_SETTINGS is granted at install, so only newer versions
        // need Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * progressActive means a spinner is pending, not that one is visible. With the refresh item
     * available the spinner goes in now and the flag stays false; without it the flag is set so
     * onCreateOptionsMenu shows the spinner once the menu is built.
     */
    private void showRefreshProgress() {
        boolean active = true;
        if (refreshMenuItem != null) {
            active = false;
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
        progressActive = active;
    }

    /**
     * Clears both the visible spinner and any pending request for one.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressActive = false;
    }

    /**
     * A playlist with the same key, modes and id as the one built in onCreate, but without
     * resource data, is handed to the manager through setLoadedPlaylist before the EXPAND command;
     * the command carries the four array IDs, the JSON file name and a request to save afterwards.
     * The result arrives as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, and both hide the
     * spinner shown here.
     */
    private void startPlaylistExpand() {
        Intent expandIntent = new Intent("com.soltevo.jalil_palermo.Audio573493.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio573493_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio573493/playlist_1013524_865048_573493";
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio573493_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio573493_track_files);
        expandIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio573493_track_titles);
        expandIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio573493_track_descriptions);
        expandIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio573493_track_types);
        expandIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", "Audio573493_playlist.json");
        expandIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * The playlist to save reaches the manager through the static setLoadedPlaylist, not the
     * intent, so it is set before the SAVE command is sent.
     */
    private void savePlaylist() {
        Intent expandIntent = new Intent("com.soltevo.jalil_palermo.Audio573493.PlaylistManager.action.SAVE",
                null, this, Audio573493_PlaylistManager.class);
        expandIntent.putExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.FILENAME", "Audio573493_playlist.json");
        Audio573493_PlaylistManager.setLoadedPlaylist(playlist);
        startService(expandIntent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track
     * selected when the service plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service already holds the activity's own instance, no index needs
                // carrying over; when it holds a different playlist, the service is left untouched
                // and the method returns.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if the item there is still its current item;
                    // otherwise the current item is searched in the new playlist, first with
                    // indexOf and then by URL. Example: index 4 no longer matches and the current
                    // item's URL is at row 2 of the new playlist, so row 2 becomes current; an
                    // index that is not valid leaves the new playlist's selection alone.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service had a playlist, its playback state is copied onto the new
                // playlist before the service switches to it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder is this app's ServiceBinder, whose serviceReference yields the service
            // object; the cast relies on this connection being used only for AudioCacheService.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;

            // Set the cache file and merge the activity's cache file into it
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio573493_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Get analytics event name
     * @return The analytics event name.
     */
    private static String getAnalyticsEventName() {
        // Example: "Soundboard" lowercased plus the suffix gives "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Returns true if the audio service is using the playlist shown in this activity.
     */
    private boolean isPlayingCurrentPlaylist() {
        // True only when both the service and a local playlist exist and isSamePlaylist matches
        // them; transport buttons, the context menu and AudioServiceReceiver use it to tell this
        // playlist from another.
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                result = playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }
        return result;
    }

    private void setStatusText(String message) {
        // The text is stored for onSaveInstanceState, and the title view is looked up lazily
        // because onStop and playTrack clear the cached reference.
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Background task to sync the cache data with local filesystem.
     */
    final class CacheSyncTask extends AsyncTask {
        /** The parent instance. */
        Audio573493 owner;

        /**
         * Runs on a background thread and reads the owner's fields directly. Without the playback
         * service only the file checks run; with it, queued downloads are also restarted and
         * PLAYING, STREAMING and PAUSED states follow the service. Each loop stops early once the
         * task is cancelled.
         */
        @Override
        protected Object doInBackground(Object[] params) {

            boolean bEdited = false;

            // The service reference is read once, since onStop may clear the field while this runs.
            AudioCacheService cacheService = owner.audioCacheService;

            if ((owner.playlist != null) && (cacheService  != null)) {

                // Both switches come from NetworkState: with readPermission off every cached file
                // counts as absent, and with writePermission off queued items are not restarted.
                boolean readPermission = NetworkState.isCacheKeepEnabled();
                boolean writePermission = NetworkState.isAutoDownloadEnabled();

                // If the audio service is available...
                if (owner.audioService != null) {
                    boolean isCurrentList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service holds another playlist, rows are compared with
                    // AudioItem.empty(), and the current-item update below is skipped because
                    // isCurrentList is false.
                    AudioItem currentItem = (isCurrentList) ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    // For each row in the list...
                    int count = owner.playlist.size();
                    for (int row = 0; (row < count) && (!isCancelled()); row++) {
                        AudioItem audioItem = owner.playlist.getItem(row);
                        if (audioItem != null) {
                            // Get the item URI and flag indicating whether this item is current
                            String fromUrl = audioItem.url;
                            boolean isCurrentItem = audioItem.isSameTrack(currentItem);
                            // If we have a cache item...
                            if (cacheService.isDownloaded(fromUrl)) {
                                CacheItem cacheItem = cacheService.getItem(fromUrl);
                                // If the item is marked as cached...
                                if (cacheItem.keepFile) {
                                    // A kept file counts only when reading is enabled, its path is
                                    // non-empty and the file exists; otherwise the entry is marked
                                    // not downloaded and the change is recorded so the rows get
                                    // redrawn.
                                    boolean fileIsCached = ((readPermission &&
                                            (cacheService != null) &&
                                            (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) &&
                                            (new File(cacheItem.filePath).exists())));
                                    if (!fileIsCached) {
                                        // Note that there is no cache file
                                        cacheService.setItemDownloaded(fromUrl, false);
                                        bEdited = true;
                                    }
                                } else {
                                    // If we think we have something downloaded...
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileIsCached = ((readPermission &&
                                                (cacheService != null) &&
                                                (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) &&
                                                (new File(cacheItem.filePath).exists())));
                                        if (fileIsCached) {
                                            // Note that there is a cache file
                                            cacheService.setItemDownloaded(fromUrl, true);
                                        } else {
                                            // Note that there is not a cache file
                                            cacheService.setItemStatus(fromUrl, CacheItem.CacheState.NONE);
                                        }
                                        bEdited = true;
                                    }
                                }
                                // The state comes from the CacheItem fetched before the updates
                                // above. Queued downloads restart when auto-download is on and the
                                // item is downloadable and not live; a PLAYING or STREAMING entry
                                // that is not the service's current item becomes STOPPED.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Restart queued downloads of remote, non-live items
                                if (writePermission && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.source.isLiveStream()) {
                                            cacheService.enqueueDownload(audioItem.url);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // If we are not playing this list or this is not the current
                                    // item, set the cache service item as STOPPED
                                    if (!isCurrentList || !isCurrentItem) {
                                        cacheService.setItemStatus(fromUrl, CacheItem.CacheState.STOPPED);
                                        bEdited = true;
                                    }
                                }
                            }
                            // If this is the current item of the current list,
                            // set the state in the cache service to match the audio service
                            if (isCurrentList && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        cacheService.setItemStatus(fromUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(fromUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    bEdited = true;
                                } else if (owner.audioService.isPaused()) {
                                    cacheService.setItemStatus(fromUrl, CacheItem.CacheState.PAUSED);
                                    bEdited = true;
                                }
                            }
                        }
                    }
                }
                // Else, the audio service is not available
                else {
                    // For each row in the list...
                    int count = owner.playlist.size();
                    for (int row = 0; (row < count) && (!isCancelled()); row++) {
                        AudioItem audioItem = owner.playlist.getItem(row);
                        if (audioItem != null) {
                            String fromUrl = audioItem.url;
                            // If we have a cache item...
                            if (cacheService.isDownloaded(fromUrl)) {
                                CacheItem cacheItem = cacheService.getItem(fromUrl);
                                // If the item is marked as cached...
                                if (cacheItem.keepFile) {
                                    boolean fileIsCached = ((readPermission &&
                                            (cacheService != null) &&
                                            (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) &&
                                            (new File(cacheItem.filePath).exists())));
                                    if (!fileIsCached) {
                                        // Note that there is no cache file
                                        cacheService.setItemDownloaded(fromUrl, false);
                                        bEdited = true;
                                    }
                                }
                                else {
                                    // If we think we have something downloaded...
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileIsCached = ((readPermission &&
                                                (cacheService != null) &&
                                                (cacheItem.filePath != null) && (cacheItem.filePath.length() > 0) &&
                                                (new File(cacheItem.filePath).exists())));
                                        if (fileIsCached) {
                                            // Note that there is a cache file
                                            cacheService.setItemDownloaded(fromUrl, true);
                                        } else {
                                            // Note that there is not a cache file
                                            cacheService.setItemStatus(fromUrl, CacheItem.CacheState.NONE);
                                        }
                                        bEdited = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The Boolean tells onPostExecute whether any cache entry changed.
            return (bEdited) ? Boolean.valueOf(true) : Boolean.valueOf(false);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean bEdited = (Boolean) result;
            // The list is redrawn only for an uncancelled run that changed something, and only
            // while the list view exists.
            if (!isCancelled() && bEdited.booleanValue() && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if 	(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    // =================================================================
    // Service Connections
    // =================================================================

    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Stores the service and reconciles playlists: a service with no or an empty playlist
        // receives the local one; a service holding the same playlist has its instance adopted
        // locally and given to the adapter, so the rows follow the service's current track and
        // state; a different playlist in the service is left as it is. Pending auto-play is then
        // handled as in setupList, for when the playlist was ready before the service connected.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // If we have a local playlist...
            if ((playlist != null) && (audioService != null)) {

                // See if the service has a playlist
                Playlist playlistService = audioService.getPlaylist();
                if ((playlistService == null) || (playlistService.size() == 0)) {
                    // Set service playlist to be existing local playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setPlayOnLoad(false);
                }
                // Else, we have a playlist of some size
                else if (playlist.isSamePlaylist(playlistService)) {
                    // Use the service's playlist locally
                    playlist = playlistService;
                    audioService.playerType = 1;
                    audioService.setPlayOnLoad(false);
                    // Update the list
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlistService);
                    }
                }

                // If we have auto-play track, use it
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: after the service has just been given the local playlist, samePlaylist
                // is true, so auto-play happens only if the service is stopped; a service paused
                // on another playlist also allows it.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0) {
                    // An explicit track wins over auto-play of track 0, and both requests are
                    // consumed here. Playback starts only if the service is stopped, or paused on
                    // a different playlist.
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // Reset auto-play pending item
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; audioService and serviceBinding keep their values
            // until onStop.
            serviceBound = false;
        }
    };

    // =================================================================
    // Private Methods
    // =================================================================

    private boolean hasPhoneService() {
        // Counts the device as having a phone unless a TelephonyManager reports PHONE_TYPE_NONE; a
        // missing TelephonyManager also counts as having one.
        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Applies the mode to the service and the local playlist and persists its enum name under
     * "REPEAT_MODE", which getRepeatMode reads first. One Toast is kept and its text replaced, so
     * quick repeated taps update a single message instead of queuing several. Null or empty
     * feedback shows nothing.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Save to preferences in case we have no service
        SharedPreferences prefs = getSharedPreferences("com.soltevo.jalil_palermo.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((feedback != null) && (feedback.length() > 0)) {
            if ((feedback != null) && (feedback.length() > 0)) {
                // Show toast
                if (repeatToast == null) {
                    repeatToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (repeatToast != null) {
                    repeatToast.setText(feedback);
                    repeatToast.show();
                }
            }
        }
    }

    /**
     * Reads the persisted mode, defaulting to the name of OFF; the playlist and service are
     * consulted only when the preferences object itself is null. Example: nothing stored yields
     * "OFF" and so OFF. A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        // Saved in case we have no service
        SharedPreferences prefs = getSharedPreferences("com.soltevo.jalil_palermo.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // If we got a null, use the playlist or service value
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if ((audioService != null) && (audioService != null)) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;

        // If we got a null, use the playlist or service value
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if ((audioService != null)) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Selects the row locally, then, if the adapter yields an item and a service reference exists,
     * hands the playlist to the service and sends PLAY with the row index. The cached title view
     * is dropped so the next status update finds it again, and when serviceBound is false the same
     * PLAY intent is used to bind. A null recyclerView is not handled here.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setPlayOnLoad(false);
            Intent playIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.soltevo.jalil_palermo.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            this.trackTitleView = null;

            // Bind if we aren't bound
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. Example: with lastBadHtml null any
     * non-null URL counts as new; with lastBadHtml equal to u, u does not.
     */
    private boolean isNewBadHtml(String fromUrl) {
        return (fromUrl != null) && (!fromUrl.equals(lastBadHtml));
    }

    /**
     * Clears the fetch bookkeeping at once, then does the dialog work on the main thread through
     * mainHandler. With metadata the title gains the stream description after two line separators,
     * and the shoutcast text lists online status (non-zero status means online), current and
     * unique listeners, peak, maximum and bitrate on separate lines; without it only the title is
     * set. Artist, album and year are always cleared.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {

        activeTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove dialog since we are going to show metadata
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // Metadata counts as present when it is non-null and not the same object that
                    // TrackMetadata.empty() returns.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String lineFeed = System.getProperty("line.separator");
                        trackInfoTitle = (metadata.getDescription().length() > 0) ?
                                audioItem.title + lineFeed + lineFeed + metadata.getDescription() :
                                audioItem.title;
                        int status = (metadata.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        shoutcast =
                                getString(status) + lineFeed +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineFeed +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineFeed +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineFeed +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // Scroll to top
                    trackInfoScrollY = 0;

                    // Show track info
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty fields, appends the URL when the
     * item allows sharing it, and wraps the result in listening_to. Examples: title T, album A and
     * year Y give "T (A, Y)"; title T and artist B give "T (B)"; title T alone gives "T". With no
     * title the URL alone is used, and with neither the format receives an empty string.
     */
    private String buildTrackText(AudioItem audioItem) {
        // Default to no track info
        String result = "";

        // If we have an audio item...
        if (audioItem != null) {
            // If we have a title...
            if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
                // Get the title and support fields
                String title = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                result = title;
                // If we have at least one support field...
                if (((album != null) && (album.length() > 0)) || ((artist != null) && (artist.length() > 0)) ||
                        ((year != null) && (year.length() > 0))) {
                    result = title + " (";
                    if ((album != null) && (album.length() > 0)) {
                        result += album;
                        if ((artist != null) && (artist.length() > 0)) {
                            result += ", " + artist;
                        }
                        if ((year != null) && (year.length() > 0)) {
                            result += ", " + year;
                        }
                    } else {
                        if ((artist != null) && (artist.length() > 0)) {
                            result += artist;
                            if ((year != null) && (year.length() > 0)) {
                                result += ", " + year;
                            }
                        } else {
                            if ((year != null) && (year.length() > 0)) {
                                result += year;
                            }
                        }

                    }
                    result += ")";
                }
                if (audioItem.shouldShareUrl()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += audioItem.url;
                }
            } else {
                if ((audioItem.url != null) && (audioItem.url.length() > 0)) {
                    result = audioItem.url;
                }
            }
        }

        // Return the track info text
        return getString(R.string.listening_to, result);
    }

    /**
     * One click listener handles both buttons and tells them apart by its `which` value; the
     * cancel listener handles dismissal with the back button, which fires neither button.
     */
    private void showPermissionDialog(String message,
                                      final DialogInterface.OnClickListener onClickListener,
                                      final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Stores the pending type and row, then asks whether to open the system screen that grants
     * WRITE_SETTINGS to this package; its return lands in onActivityResult with request code 50.
     * Cancel or back discards the pending pair.
     */
    private void requestWriteSettings(final int permissionType, final int index) {
        pendingPermissionType = permissionType;
        pendingPermissionTrack = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int action) {
                        switch (action) {
                            case PERMISSION_DIALOG_ACCEPT: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" URI makes the settings screen open for this app's
                                // own entry.
                                intent.setData(Uri.parse("package:" + Audio573493.this.getPackageName()));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case PERMISSION_DIALOG_CANCEL:
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Each cache broadcast (downloaded, deleted or error) shows the error message if the intent
     * carries a non-empty one, then starts a fresh sync so the rows follow the new cache state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String errorMessage = intent.getStringExtra("com.soltevo.jalil_palermo.extra.ERROR_MESSAGE");
            if ((errorMessage != null) && (errorMessage.length() > 0)) {
                Toast.makeText(Audio573493.this, errorMessage, Toast.LENGTH_LONG).show();
            }
            startCacheSync();
        }
    }

    /** Brings the rows' cache state in line with the cache service. */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    // =================================================================
    // Broadcast Receivers
    // =================================================================

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LOADED and EXPANDED both replace the local playlist with the manager's, reapply the
         * stored repeat and shuffle modes, sync it with the service and refresh the list; LOADED
         * also saves it again, while EXPANDED hides the spinner. NOT_LOADED starts an expansion
         * instead. SAVED is ignored, and ERROR hides the spinner only for ERROR_EXPANDING.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.soltevo.jalil_palermo.Audio573493.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the loaded playlist is given to the
                // service when the service has no playlist or holds the same playlist as the one
                // shown so far.
                boolean isCurrentPlaylist = false;
                if ((audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    isCurrentPlaylist = true;
                }
                // Get current shuffle and repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Get the playlist
                Playlist loadedPlaylist = Audio573493_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // Apply the repeat and shuffle mode to the loaded playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    // Save the playlist
                    savePlaylist();
                    // If it is the current playlist, set the service playlist
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.soltevo.jalil_palermo.Audio573493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            } else if ("com.soltevo.jalil_palermo.Audio573493.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = false;
                if ((audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    isCurrentPlaylist = true;
                }
                // Get current shuffle and repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Get the playlist
                Playlist loadedPlaylist = Audio573493_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // Apply the repeat and shuffle mode to the expanded playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    // If it is the current playlist, set the service playlist
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.soltevo.jalil_palermo.Audio573493.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.soltevo.jalil_palermo.Audio573493.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.soltevo.jalil_palermo.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts from the playback service are ignored unless it holds this screen's
            // playlist, so another playlist's progress never shows here. STATE_CHANGED redraws the
            // rows, POSITION_CHANGED moves the seek bar and time only when the seek bar exists,
            // NOW_PLAYING_TEXT_CHANGED sets the status with a no_track fallback for empty text,
            // and ERROR shows its message as the status.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.soltevo.jalil_palermo.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if 	(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

            } else if ("com.soltevo.jalil_palermo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0, which resets the bar and shows the
                    // start time.
                    int seekPosition = intent.getIntExtra("com.soltevo.jalil_palermo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormat.format(seekPosition));
                    }
                }
            } else if ("com.soltevo.jalil_palermo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.soltevo.jalil_palermo.extra.NOW_PLAYING_TEXT");
                setStatusText(((text == null) || (text.length() == 0)) ? getString(R.string.no_track) : text);
            } else if ("com.soltevo.jalil_palermo.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.soltevo.jalil_palermo.extra.ERROR_MESSAGE");
                if (s != null) {
                    setStatusText(s);
                }
            }
        }
    }

    /** Handler for posting work to the main thread. */
    private final Handler mainHandler = new Handler();

    /** Updates the seek bar and current time once per second while playing. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Moves the seek bar and time label to the service's position and reposts itself after
            // 1000 ms while the service is playing, so the updates stop by themselves once
            // playback stops. A position of -1 shows "0:00"; the time view is looked up lazily, as
            // in the receiver.
            if ((audioService != null) && (seekBar != null)) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    // Set the time position
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormat.format(position));
                    }
                } else {
                    seekBar.setProgress(position);
                    // Reset the time position
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };


    private int unsetPosition = 0xdfffffff;
    private int lastSeekPosition = unsetPosition;
    /**
     * -1 until onCreate reads the display rotation; onPause compares against it.
     */
    private int initialRotation = -1;

    /**
     * -1 means no row is waiting to be auto-played; onCreate sets it from the launch intent, and
     * setupList or the playback connection resets it after use.
     */
    private int autoPlayTrack = -1;

}
