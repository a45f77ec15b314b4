/*
 * Plays one playlist at a time: screens bind through ServiceBinder, hand over a Playlist with
 * setPlaylist and drive playback either by direct calls or by start commands that onStartCommand
 * routes to play, pause, stop and the playlist's previous or advance. play builds a fresh
 * MediaPlayer for each track and prepares it asynchronously; onPrepared starts it, onCompletion
 * asks the playlist for the next track and onError stops with a message. Every state change goes
 * through setState, which mirrors the state into the shared Playlist, refreshes the foreground
 * notification and broadcasts it. The static instances list lets the playlist managers' hooks
 * reach each live service on the main thread, and the bound AudioCacheService supplies local
 * copies of remote tracks.
 */
package com.soltevo.jalil_palermo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind it, hand it their playlist and
 * send it the play, pause, stop, previous and next actions; it reports through local broadcasts
 * and keeps the shared playlist's current index and playback state up to date. Playback goes on
 * after the screen is left, with a notification that opens the screen again.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from play until onPrepared; Paused is only reached from Playing; Stopped is
     * the starting state and the one stop and fail leave.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Every action, broadcast and extra name below is built on this prefix, so receivers must
     * match these exact strings.
     */
    static final String PREFIX = "com.soltevo.jalil_palermo.";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    /**
     * Compared with the held playlist's id to decide whether a play request needs a load first.
     */
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * On Android O and later the channel is created on every notification update; creating a
     * channel whose id already exists leaves it in place.
     */
    private static final String CHANNEL_ID = "audio_playback";

    /** The live players (AudioService and SoundboardService), which the managers' hooks reach. */
    private static final List<AudioService> instances = new CopyOnWriteArrayList<AudioService>();

    /** 0 for the audio screens' player; the screens set it at every hand-over. */
    public int playerType;

    /**
     * Null before the first track and after each release; a new one is built for every track that
     * is not a resume.
     */
    private MediaPlayer player;
    private Playlist playlist;
    /**
     * Kept after a stop, so the title and error message can still name the last track.
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * playOnLoad, pendingPlaylistId and pendingTrackIndex are set together when a play request
     * waits for a playlist load; only playOnLoad is cleared afterwards, so the id alone never
     * triggers playback.
     */
    private boolean playOnLoad;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    /**
     * Null until the binding in onCreate connects and after a disconnect; play then streams the
     * URL.
     */
    private AudioCacheService cacheService;
    /**
     * Set for each non-asset track; isStreaming checks isAsset first, so its value is ignored
     * while an asset plays.
     */
    private boolean playingCopy;

    /** The cache service tells where a downloaded copy of a remote track is. */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service's binder is expected to be a ServiceBinder; a binder of another
            // type would throw a ClassCastException here.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * A subclass can override this prefix, so its five actions get names of their own instead of
     * audio.action.PLAY and the rest.
     */
    protected String getActionPrefix() {
        return PREFIX + "audio.action.";
    }

    public String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    public String getPreviousAction() {
        return getActionPrefix() + "PREVIOUS";
    }

    public String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before anything else, so the static load hooks can find this service from its
        // first command on.
        instances.add(this);
        // BIND_AUTO_CREATE starts the cache service if it is not yet running.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The player is released before the cache binding is dropped and before the hooks lose
        // sight of this service.
        release();
        unbindService(cacheConnection);
        instances.remove(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or unknown action falls through to START_NOT_STICKY without changing
        // playback.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // Example: holding playlist "A", a request for "B" takes the load path; a request for
            // "A" or with no id plays at once, and a missing index (-1) makes play fall back to
            // the current track.
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                // A request for a playlist the service does not hold (a finished download, say)
                // waits for that playlist to be loaded by its manager.
                PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // Without a load intent the request for a foreign playlist is dropped.
                if (load != null) {
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    playOnLoad = true;
                    try {
                        // The manager loads the playlist and later reports it through
                        // onPlaylistLoaded, which performs the deferred play.
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent can never report back, so the pending play is
                        // given up at once.
                        playOnLoad = false;
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            // previous returns false when there is no earlier track; playback then goes on
            // unchanged.
            if ((playlist != null) && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            // MANUAL lets the playlist treat a user skip differently from a finished track; false
            // leaves the current track playing.
            if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: if the system kills the service it is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    /** Called on a manager's worker thread once a saved playlist is loaded. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posting to the main looper keeps the flags and the MediaPlayer on the same thread as
        // onStartCommand and the player callbacks.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AudioService service : instances) {
                    // Only a service that is waiting and whose pending id equals the loaded
                    // playlist's id takes it; a null playlist is ignored.
                    if (service.playOnLoad && (loaded != null)
                            && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        // Cleared first, so a second load of the same playlist does not restart
                        // playback.
                        service.playOnLoad = false;
                        service.setPlaylist(loaded);
                        service.play(service.pendingTrackIndex);
                    }
                }
            }
        });
    }

    /**
     * Called on a manager's worker thread with the playlist that was replaced by its expansion.
     * The screen hands the expanded playlist over itself, so a pending load of the old one is
     * given up.
     */
    static void onPlaylistExpanded(final Playlist old) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AudioService service : instances) {
                    // Only the flag is cleared; a later load of that id then finds no service
                    // waiting.
                    if ((old != null) && (old.id != null) && old.id.equals(service.pendingPlaylistId)) {
                        service.playOnLoad = false;
                    }
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** A new copy of the playing playlist is taken over without interrupting the track. */
    public void setPlaylist(Playlist newPlaylist) {
        // The object itself is kept, so the screen and this service share one Playlist and its
        // index.
        playlist = newPlaylist;
        if (playlist != null) {
            // The new playlist learns the current state at once, since setState only updates the
            // playlist held at that moment.
            playlist.playbackState = state;
        }
    }

    /** Drops a pending play that waits for a playlist load. */
    public void setPlayOnLoad(boolean playOnLoad) {
        this.playOnLoad = playOnLoad;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasCurrentTrack() {
        return (currentItem != null) && (state != PlaybackState.Stopped);
    }

    public String getCurrentTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // A null or empty title falls back to the URL.
        return ((currentItem.title != null) && (currentItem.title.length() > 0)) ? currentItem.title : currentItem.url;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getPosition() {
        // -1 outside Playing and Paused, when there is no prepared player to ask.
        return ((player != null) && (state == PlaybackState.Playing || state == PlaybackState.Paused))
                ? player.getCurrentPosition() : -1;
    }

    /** -1 while unknown, as for a live stream. */
    public int getDuration() {
        if ((player == null) || (currentItem == null) || currentItem.source.isLiveStream()
                || (state == PlaybackState.Preparing) || (state == PlaybackState.Stopped)) {
            return -1;
        }
        int duration = player.getDuration();
        // A reported duration of 0 or less is turned into -1, the same value as unknown.
        return (duration > 0) ? duration : -1;
    }

    public void seekTo(int position) {
        if ((player != null) && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(position);
            // The broadcast goes out right after the seek is requested, not when the player has
            // finished seeking.
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                    .putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    /** True while the current track comes from the network. */
    public boolean isStreaming() {
        // An asset or an existing cached copy is local; any other track is read from the network.
        return (currentItem != null) && !currentItem.isAsset() && !playingCopy;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Plays the track at index; the current track while paused is resumed instead. */
    void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: with five tracks, index -1 and current index 2, track 2 plays; if the
            // current index is invalid too, track 0 plays.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Set before the resume check, so the playlist's index is right even when the paused track
        // just continues.
        playlist.setCurrentIndex(index);
        // The paused player of the same track is started again without being prepared anew.
        if ((state == PlaybackState.Paused) && item.isSameTrack(currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // The old player is released first, so at most one MediaPlayer is held.
        release();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset names are relative to the playlist folder: folder "tracks" and url "a.mp3"
                // open "tracks/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(((folder == null) || folder.isEmpty())
                        ? item.url : (folder + "/" + item.url));
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                afd.close();
            } else {
                // The cache is keyed by track URL; its path is used only when the file is still on
                // disk, otherwise the URL is streamed.
                String copy = (cacheService != null) && cacheService.isCached(item.url)
                        ? cacheService.getFilePath(item.url) : null;
                playingCopy = (copy != null) && new File(copy).exists();
                player.setDataSource(playingCopy ? copy : item.url);
            }
            // Preparing is set before the now-playing broadcast, which sends an empty text while
            // Stopped, so the title is sent.
            setState(PlaybackState.Preparing);
            broadcastNowPlaying();
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            // The result arrives later in onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure to open or set the source ends in Stopped with an error broadcast.
            fail(e.getMessage());
        }
    }

    private void pause() {
        if ((player != null) && (state == PlaybackState.Playing)) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // The player is released even when already stopped; the state broadcast goes out only on a
        // change, the empty now-playing text every time.
        release();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        broadcastNowPlaying();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // COMPLETED lets the playlist apply its repeat and shuffle modes; false means nothing
        // follows, so playback stops.
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_unable_to_start_audio_service) + " (" + what + ", " + extra + ")");
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /** The error comes after the Stopped state, so the screens keep showing it. */
    private void fail(String message) {
        release();
        setState(PlaybackState.Stopped);
        // The message is prefixed with the track title when there is a current track, for example
        // "Title: reason".
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
                (currentItem != null ? currentItem.title + ": " : "") + message));
    }

    private void setState(PlaybackState newState) {
        // Each state change reaches the playlist, the notification and the screens in this order.
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        updateNotification();
        // playerType lets receivers tell the audio screens' player from other players sending the
        // same broadcast.
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcastNowPlaying() {
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(
                PREFIX + "extra.NOW_PLAYING_TEXT", (state == PlaybackState.Stopped) ? "" : getCurrentTitle()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** In the foreground while a track plays or is paused; the notification opens its screen. */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            // Leaving the foreground also removes the notification.
            stopForeground(true);
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getCurrentTitle())
                .setContentText(getString(state == PlaybackState.Paused ? R.string.button_pause : R.string.button_play))
                .setOngoing(state != PlaybackState.Paused);
        try {
            // The playlist id is taken as the name of the screen's activity class; a null playlist
            // or an unknown name lands in the catch below.
            Intent open = new Intent(this, Class.forName(playlist.id))
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_UPDATE_CURRENT refreshes the extras of the one pending intent that request code
            // 0 shares.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } catch (ClassNotFoundException | NullPointerException e) {
            // A playlist without an owner screen gets a notification that opens nothing.
        }
        // The same notification id every time, so each update replaces the previous notification.
        startForeground(R.id.audio_playback_notification, builder.build());
    }
}
