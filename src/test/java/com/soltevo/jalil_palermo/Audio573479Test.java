/*
 * Drives Audio573479 through Robolectric the way a user would, with AppHost running the app's
 * services between steps so each assertion sees what playback, caching and the playlist left
 * behind. Every test opens the screen through open, which builds and sets up the activity, runs
 * pending host work and keeps the controller so the screen can be torn down and opened again. The
 * helpers click and choose end by running the host, and awaitTrackInfo closes and removes the
 * dialog, so tests can chain actions without waiting themselves. Results are read from views,
 * toasts, started intents, the service state and fields reached by reflection.
 */
package com.soltevo.jalil_palermo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/** The jobs of Audio573479, opened from the launcher, through its own code and helper classes. */
@RunWith(RobolectricTestRunner.class)
public class Audio573479Test {
    /**
     * REMOTE is the data source whose MediaPlayer failure the playback test injects and whose text
     * the share test expects; SILENT is the value expected in lastPageHtml after row 4's info is
     * asked for.
     */
    private static final String REMOTE = "http://localhost:8765/audio/remote1.mp3";
    private static final String SILENT = "http://localhost:8766/stream";

    /**
     * host is made anew in setUp for each test; controller is replaced by every open call, so
     * after reopening it drives only the newest screen.
     */
    private AppHost host;
    private ActivityController<Audio573479> controller;

    @Before
    public void setUp() {
        host = new AppHost();
        // External storage is reported as mounted before any screen opens, so code that checks the
        // storage state before caching or writing files finds it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Opens the screen as the launcher does; from the notification nothing auto-plays. */
    private Audio573479 open(boolean fromNotification) {
        // The flag goes on the launcher intent as an extra; with false the first track starts
        // playing, with true the title stays "No track".
        return open(Screens.fromLauncher("Audio 479").putExtra("fromNotification", fromNotification));
    }

    private Audio573479 open(Intent intent) {
        // setup() takes the activity through create, start and resume; host.run() then lets the
        // services started on the way answer before the screen is returned.
        controller = Robolectric.buildActivity(Audio573479.class, intent).setup();
        host.run();
        return controller.get();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private void click(Audio573479 screen, int id) {
        // Running the host after the click lets the service and any posted work finish, so the
        // next assertion reads the state after the action.
        screen.findViewById(id).performClick();
        host.run();
    }

    /** Chooses the entry of the given group from the row's long-press menu. */
    private void choose(Audio573479 screen, int row, int group) {
        Screens.select(screen, row, group);
        host.run();
    }

    /** Waits for the track info dialog, shows what it holds, and closes it. */
    private static Dialog awaitTrackInfo(Audio573479 screen) throws InterruptedException {
        // Removing managed dialog 2 after dismissing it makes the next info request build a fresh
        // dialog instead of the activity showing the earlier one again.
        Dialog dialog = Screens.awaitTrackInfo();
        dialog.dismiss();
        screen.removeDialog(2);
        return dialog;
    }

    @Test
    public void opensFromTheLauncherWithItsAdUpReturnsAndAutoPlayTrackPlays() {
        Audio573479 screen = open(true);
        // Opened as from the notification nothing plays, so the title is "No track"; the home item
        // then starts LauncherActivity.
        assertEquals("Audio 479", screen.getSupportActionBar().getTitle());
        assertEquals("No track", Screens.text(screen, R.id.track_title));
        assertEquals("Ad", ((TextView) ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildAt(0)).getText());
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The first screen is torn down before the second open so only one instance is live when
        // the AutoPlayTrack extra is read; index 1 starts the second row, Last Bell.
        controller.pause().stop().destroy();

        open(Screens.fromLauncher("Audio 479").putExtra("AutoPlayTrack", 1));
        assertEquals("Last Bell", service().getCurrentItem().title);
        assertTrue(service().isPlaying());
    }

    @Test
    public void playbackAndControlsWithTheModesInTheSharedPreferenceFile() {
        // Opened with fromNotification false, the first row, First Bell, starts playing on its
        // own.
        Audio573479 screen = open(false);
        assertEquals("First Bell", service().getCurrentItem().title);
        TextView time = (TextView) screen.findViewById(R.id.time_current);

        click(screen, R.id.pause);
        assertTrue(service().isPaused());
        // While paused the current time blinks, so after 600 ms of main-looper time it is hidden;
        // pressing play shows it again.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        click(screen, R.id.play);
        assertTrue(service().isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());

        click(screen, R.id.next);
        assertEquals("Last Bell", service().getCurrentItem().title);
        assertEquals("Last Bell", Screens.text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("First Bell", service().getCurrentItem().title);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Progress is in milliseconds: 12000 / 1000 = 12 seconds, which the screen shows as "0:12"
        // and the service reports as its position.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        // AppHost.idle runs the seek and the text update the listener posts.
        AppHost.idle();
        assertEquals("0:12", Screens.text(screen, R.id.time_current));
        assertEquals(12, service().getPosition() / 1000);

        // Both modes go to the one file all screens share.
        click(screen, R.id.indicator_repeat);
        // The repeat indicator first gives ONE_TRACK; the later menu item replaces it with
        // ALL_TRACKS, and both modes are stored as their enum names.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        click(screen, R.id.indicator_shuffle);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        android.content.SharedPreferences modes = screen.getSharedPreferences("com.soltevo.jalil_palermo.AudioActivity", 0);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(service().isStopped());

        // The MediaPlayer shadow throws for REMOTE's data source, so selecting row 2 fails and the
        // title shows the item title, ": ", then the exception message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("connection refused"));
        screen.onPlaylistItemSelected(2);
        host.run();
        assertEquals("Remote Bell: connection refused", Screens.text(screen, R.id.track_title));

        // With no playlist yet, next says so.
        ReflectionHelpers.setField(screen, "playlist", null);
        click(screen, R.id.next);
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingKeepsPlayingAndTheNotificationReattaches() {
        open(false);
        // Destroying the screen leaves the service playing in the foreground; its notification's
        // content intent is reopened, and the new screen shows the current track with the pause
        // button visible.
        controller.pause().stop().destroy();
        assertTrue(service().isPlaying());
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        Audio573479 screen = open(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("First Bell", Screens.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoThroughItsHelperClasses() throws Exception {
        Audio573479 screen = open(true);
        // TrackInfoDialogCallback fills artist, album and year from the tags.
        choose(screen, 0, 6);
        Dialog dialog = awaitTrackInfo(screen);
        assertEquals("First Bell", Screens.shown(dialog, R.id.title_text));
        assertEquals("Jalil Palermo", Screens.shown(dialog, R.id.artist_text));
        assertEquals("Test Tones", Screens.shown(dialog, R.id.album_text));
        assertEquals("2024", Screens.shown(dialog, R.id.year_text));
        // Row 2 is the remote track, whose album comes from the fetched file's tags.
        choose(screen, 2, 6);
        assertEquals("Remote Album", Screens.shown(awaitTrackInfo(screen), R.id.album_text));

        // TrackMetadataListener brings the stand-in's Shoutcast figures.
        choose(screen, 3, 6);
        dialog = awaitTrackInfo(screen);
        // Row 3 is a stream: its Shoutcast section holds the server's figures and the tag sections
        // stay hidden.
        assertTrue(Screens.shown(dialog, R.id.shoutcast_text).contains("Bitrate: 32 kbps"));
        assertNull(Screens.shown(dialog, R.id.artist_text));

        // A stream with no status page is remembered and not asked again.
        choose(screen, 4, 6);
        assertEquals("Silent Radio 479", Screens.shown(awaitTrackInfo(screen), R.id.title_text));
        // After the first request for row 4 the field holds SILENT, and on the second request the
        // Shoutcast section is empty.
        assertEquals(SILENT, ReflectionHelpers.getField(screen, "lastPageHtml"));
        choose(screen, 4, 6);
        assertNull(Screens.shown(awaitTrackInfo(screen), R.id.shoutcast_text));

        // An asset that cannot be opened shows the item alone, through Audio573479ShowInfoRunnable.
        ReflectionHelpers.setField(screen, "pendingTrackItem",
                new AudioItem(AudioItem.Type.fromWord("asset"), "missing.mp3", "Missing Bell", "Not bundled."));
        // With pendingTrackItem set, showDialog(3) starts the lookup for that item directly,
        // without going through a row menu.
        screen.showDialog(3);
        dialog = awaitTrackInfo(screen);
        assertEquals("Missing Bell", Screens.shown(dialog, R.id.title_text));
        assertEquals("Not bundled.", Screens.shown(dialog, R.id.description_text));

        // With no item pending, TrackInfoErrorRunnable closes the progress dialog with a toast.
        screen.showDialog(3);
        // AppHost.idle lets the error runnable post its toast and remove dialog 3.
        AppHost.idle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void setsARingtoneThroughTheAppsOwnSettingsPageAndRefusesALiveStream() {
        // With write-settings refused, group 1 on row 0 asks first; the positive button opens the
        // system page for this package.
        Screens.allowWriteSettings(false);
        Audio573479 screen = open(true);
        choose(screen, 0, 1);
        Screens.clickPositive();
        host.run();
        Intent page = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.getAction());
        assertEquals(Uri.parse("package:com.soltevo.jalil_palermo"), page.getData());

        Screens.allowWriteSettings(true);
        // With write-settings allowed and storage granted, group 2 sets the notification sound;
        // group 3 on the stream in row 3 is refused with a toast.
        shadowOf(host.app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(screen, 1, 2);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        choose(screen, 3, 3);
        assertEquals("Unable to set a live stream as the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheNowPlayingTrackAndARow() {
        Audio573479 screen = open(false);
        // The share menu item sends "Listening to" and the current title; a row's share, group 4,
        // adds the track's URL.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to First Bell",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        choose(screen, 2, 4);
        assertEquals("Listening to Remote Bell " + REMOTE,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndPlayAnEpisodeFromItsCopyStartOverAndDelete() throws Exception {
        // Row 5 is a feed episode; group 11 downloads it and plays the cached copy, so the service
        // is not streaming and the file exists.
        Audio573479 screen = open(true);
        Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
        String episode = playlist.getItemUrl(5);
        choose(screen, 5, 11);
        // host.await repeats the check until it holds, since playback begins only after the copy
        // is written.
        host.await(() -> service().isPlaying());
        assertEquals("Episode One", service().getCurrentItem().title);
        assertFalse(service().isStreaming());
        File copy = new File(cache().getFilePath(episode));
        assertTrue(copy.exists());

        // From 5 s in, group 18 starts the track over, leaving the position under 1000 ms.
        service().seekTo(5000);
        choose(screen, 5, 18);
        assertTrue(service().getPosition() < 1000);

        // Groups 17 and then 19 end with the file deleted and the cache entry dropped; await waits
        // for both.
        choose(screen, 5, 17);
        choose(screen, 5, 19);
        host.await(() -> !copy.exists() && !cache().isCached(episode));
    }

    @Test
    public void theFeedExpandsAndRefreshReplacesTheList() {
        // The feed adds episodes to the list, giving seven rows with Episode One at index 5, and
        // the manager records SAVED.
        Audio573479 screen = open(true);
        Playlist before = ReflectionHelpers.getField(screen, "playlist");
        assertEquals(7, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Episode One", before.getItem(5).title);
        assertEquals(PlaylistStatus.SAVED, Audio573479_PlaylistManager.readStatus(screen));

        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Refresh puts a progress action view on the item while reloading; after host.run it is
        // cleared and a new Playlist object with the same content replaces the old one.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.run();
        assertNull(MenuItemCompat.getActionView(refresh));
        Playlist after = ReflectionHelpers.getField(screen, "playlist");
        assertFalse(after == before);
        assertTrue(after.isSamePlaylist(before));

        // Within a day the saved list is loaded, with no server.
        AppHost.stopServer();
        // With the server stopped, the reopened screen can only get the list saved by the refresh;
        // the server is started again at the end for later tests.
        controller.pause().stop().destroy();
        screen = open(true);
        assertEquals("Episode Two", ((Playlist) ReflectionHelpers.getField(screen, "playlist")).getItem(6).title);
        AppHost.startServer();
    }
}
