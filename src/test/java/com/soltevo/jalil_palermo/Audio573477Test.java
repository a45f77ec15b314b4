/*
 * Robolectric tests drive the Audio573477 screen through launcher start, playback controls, track
 * info, ringtone settings, sharing, episode downloads and refresh. Unlike the tests for
 * Audio573474, AppHost.freshProcess() runs both before the host is built and after each test, and
 * tearDown starts the server first, so a test that stops it and then fails still leaves it running
 * for the next one. Screens are opened through open(), which builds the activity with setup() and
 * then calls host.run(); the click, tapRow and choose helpers likewise call host.run() after each
 * action. The controller field keeps the latest activity so a test can destroy it and reopen, for
 * instance from the notification's saved intent.
 */
package com.soltevo.jalil_palermo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of Audio573477, opened as the launcher opens it, through its own code: its manager's
 * prefix, its track-info helper classes and its own copies of the shared jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio573477Test {
    /**
     * The track-info dialog joins its lines with the platform line separator, so the expected text
     * is built with it too.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * Address of playlist row 5, checked against the loaded list before the download steps use it.
     */
    private static final String EPISODE = "http://localhost:8765/podcast/episode1.mp3";

    private AppHost host;
    private ActivityController<Audio573477> controller;

    @Before
    public void setUp() {
        // Runs before the host is created, so the new host is built after the reset.
        AppHost.freshProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Starts the server before the reset, so tests that stop it and fail mid-way leave it
        // running.
        AppHost.startServer();
        AppHost.freshProcess();
    }

    private Audio573477 open(Intent intent) {
        controller = Robolectric.buildActivity(Audio573477.class, intent).setup();
        host.run();
        return controller.get();
    }

    private Audio573477 open(boolean fromNotification) {
        // Builds the intent straight for the class, with no launcher lookup, carrying only the
        // fromNotification flag.
        return open(new Intent(host.app(), Audio573477.class).putExtra("fromNotification", fromNotification));
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private void click(Audio573477 screen, int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void tapRow(Audio573477 screen, int row) {
        // A tap plays the row, as the check that "Harbour Radio" becomes current shows.
        Screens.tapRow(screen, row);
        host.run();
    }

    /** Chooses the entry of the group from the row's long-press menu (fails when it offers none). */
    private void choose(Audio573477 screen, int row, int group) {
        Screens.select(screen, row, group);
        host.run();
    }

    @Test
    public void launcherOpensTheScreenAndUpReturnsToIt() {
        Intent opened = Screens.fromLauncher("Audio 477");
        // The launcher entry named "Audio 477" resolves to this screen's class.
        assertEquals(Audio573477.class.getName(), opened.getComponent().getClassName());

        Audio573477 screen = open(opened);
        assertEquals("Audio 477", screen.getSupportActionBar().getTitle());
        assertEquals("Ad", ((TextView) ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildAt(0)).getText());
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playbackAndControls() {
        // The AutoPlayTrack extra of 1 makes row 1, "Quiet Chime", the current track instead of
        // row 0.
        Audio573477 screen = open(new Intent(host.app(), Audio573477.class).putExtra("AutoPlayTrack", 1));
        assertEquals("Quiet Chime", service().getCurrentItem().title);
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        // Stop resets the current time to "0:00".
        assertEquals("0:00", Screens.text(screen, R.id.time_current));
        controller.pause().stop().destroy();

        // Without the notification flag, reopening plays row 0, "Harbour Bell", whose total time
        // is shown as "0:30".
        screen = open(false);
        assertTrue(service().isPlaying());
        assertEquals("Harbour Bell", Screens.text(screen, R.id.track_title));
        assertEquals("0:30", Screens.text(screen, R.id.time_total));
        click(screen, R.id.next);
        assertEquals("Quiet Chime", service().getCurrentItem().title);
        click(screen, R.id.prev);
        assertEquals("Harbour Bell", service().getCurrentItem().title);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        AppHost.idle();
        // The seek reaches the service: 12000 ms divided by 1000 gives 12 seconds, matching the
        // "0:12" label.
        assertEquals(12, service().getPosition() / 1000);
        assertEquals("0:12", Screens.text(screen, R.id.time_current));

        click(screen, R.id.pause);
        assertTrue(service().isPaused());
        // 500 ms while paused hides the time; pressing play shows it again at once, with no idle
        // needed.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(screen, R.id.play);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // Shuffle is switched off through the menu, so the stored PLAYLIST_MODE is "SEQUENTIAL"
        // while REPEAT_MODE keeps "ONE_TRACK".
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals("SEQUENTIAL", screen.getSharedPreferences("com.soltevo.jalil_palermo.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", screen.getSharedPreferences("com.soltevo.jalil_palermo.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        // Turns repeat off again so it does not affect the rest of the test.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);

        tapRow(screen, 3);
        assertEquals("Harbour Radio", service().getCurrentItem().title);
        // Only the start is checked, since the title line of a live stream can carry more text
        // after the item title.
        assertTrue(Screens.text(screen, R.id.track_title).startsWith("Harbour Radio"));

        // Leaving while it plays, and coming back from the notification.
        controller.pause().stop().destroy();
        assertTrue(service().isPlaying());
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        // Reopens from the intent the foreground notification holds; the pause button is visible
        // because the stream is still playing.
        screen = open(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Harbour Radio", service().getCurrentItem().title);

        // Registers a failure for row 2's address, so tapping it shows "Far Bell" with the
        // exception message.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/audio/remote1.mp3"),
                new IOException("connection refused"));
        tapRow(screen, 2);
        assertEquals("Far Bell: connection refused", Screens.text(screen, R.id.track_title));
    }

    @Test
    public void withoutAPlaylistYetNextSaysThereIsNone() {
        // Built with no intent and without host.run(), so no playlist has been loaded when next is
        // pressed.
        Audio573477 screen = Robolectric.buildActivity(Audio573477.class).setup().get();
        screen.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());
    }

    /** Waits until the track info dialog shows, presses OK and returns the dialog. */
    private Dialog trackInfo(Audio573477 screen, int row) throws InterruptedException {
        // Group 6 is the track-info entry of the row's long-press menu.
        choose(screen, row, 6);
        Dialog dialog = Screens.awaitTrackInfo();
        Screens.clickPositive();
        // Robolectric prepares a managed dialog only when it creates it.
        screen.removeDialog(2);
        return dialog;
    }

    /**
     * Checks five fields of the dialog; null is passed where a field is expected to have no shown
     * text.
     */
    private static void assertDialog(Dialog dialog, String title, String artist, String album, String year,
                                     String description) {
        assertEquals(title, Screens.shown(dialog, R.id.title_text));
        assertEquals(artist, Screens.shown(dialog, R.id.artist_text));
        assertEquals(album, Screens.shown(dialog, R.id.album_text));
        assertEquals(year, Screens.shown(dialog, R.id.year_text));
        assertEquals(description, Screens.shown(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoThroughItsHelperClasses() throws Exception {
        Audio573477 screen = open(true);
        // The track info listener: the tags' artist, album and year, and the item's description (not its address).
        Dialog dialog = trackInfo(screen, 0);
        assertDialog(dialog, "Harbour Bell", "Jalil Palermo", "Test Tones", "2024", "A bell sound bundled with the app.");
        assertNull(Screens.shown(dialog, R.id.shoutcast_text));
        dialog = trackInfo(screen, 2);
        assertDialog(dialog, "Far Bell", "Stub Server", "Remote Album", "2022", "A bell downloaded from the local test server.");

        // The audio data listener on a live stream: the stand-in's Shoutcast figures.
        dialog = trackInfo(screen, 3);
        // For a stream the title field holds the item title, two line separators, then the
        // server's name and more.
        assertTrue(Screens.shown(dialog, R.id.title_text).startsWith("Harbour Radio" + NL + NL + "Stub Radio - "));
        assertTrue(Screens.shown(dialog, R.id.shoutcast_text).startsWith("Stream is online" + NL + "Listeners: "));
        // Passes the title back as its own expectation, so this call checks only the other four
        // fields.
        assertDialog(dialog, Screens.shown(dialog, R.id.title_text), null, null, null, "A live stream from the local test server.");

        // The audio data listener's error path keeps the address that has no status page: the item alone, not asked again.
        dialog = trackInfo(screen, 4);
        assertDialog(dialog, "Mute Radio", null, null, null, "A live stream whose server has no status page.");
        // The address that failed is kept in lastBad7Html, which is what stops it being asked
        // again.
        assertEquals("http://localhost:8766/stream", screen.lastBad7Html);

        // The show-info runnable: an asset that cannot be opened gets the item alone.
        Playlist own = ReflectionHelpers.getField(screen, "playlist");
        // Swaps in a one-track playlist with the same id whose asset cannot be found.
        ReflectionHelpers.setField(screen, "playlist", new Playlist.PlaylistBuilder(own.id, "lost")
                .addTracks(new String[] {"missing.mp3"}, new String[] {"Lost Bell"},
                        new String[] {"Not in the assets."}, new String[] {"asset"}).build());
        assertDialog(trackInfo(screen, 0), "Lost Bell", null, null, null, "Not in the assets.");

        // The info-failed runnable: a progress dialog with no item left says so.
        screen.showDialog(3);
        AppHost.idle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void setAsRingtoneNotificationOrAlarm() {
        // Write-settings is denied while storage is granted, so only the settings step can hold up
        // the ringtone.
        Screens.allowWriteSettings(false);
        shadowOf(host.app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio573477 screen = open(true);
        choose(screen, 0, 1);
        Screens.clickPositive();
        host.run();
        // Confirming leads to the system write-settings page for this package, opened for a
        // result.
        ShadowActivity.IntentForResult page = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
        assertEquals(Uri.parse("package:com.soltevo.jalil_palermo"), page.intent.getData());
        Screens.allowWriteSettings(true);
        // Once write-settings is allowed, even a cancelled result from that page lets the screen
        // go on and set the ringtone.
        shadowOf(screen).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        host.run();
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);

        // Group 2 sets the notification sound and group 3 the alarm sound; row 3 is a live stream
        // and is refused.
        choose(screen, 1, 2);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
        choose(screen, 0, 3);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
        choose(screen, 3, 3);
        assertEquals("Unable to set a live stream as the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesFromTheToolbarAndFromARow() {
        Audio573477 screen = open(false);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Harbour Bell",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        choose(screen, 2, 4);
        assertEquals("Listening to Far Bell http://localhost:8765/audio/remote1.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsAFeedEpisode() throws Exception {
        Audio573477 screen = open(true);
        assertEquals(EPISODE, ReflectionHelpers.<Playlist>getField(screen, "playlist").getItemUrl(5));
        // Row 3's long-press menu lacks group 12, the entry that queues a download.
        assertFalse(Screens.menu(screen, 3).contains(12));

        // Download and play: the play request names this screen's manager by its prefix.
        choose(screen, 5, 11);
        // Waits for playback of the downloaded episode rather than a fixed delay.
        host.await(() -> service().isPlaying());
        assertEquals("Episode One", service().getCurrentItem().title);
        assertFalse(service().isStreaming());
        assertTrue(cache().isCached(EPISODE));
        // The action prefix is this screen's manager class name with a trailing dot.
        assertEquals("com.soltevo.jalil_palermo.Audio573477.PlaylistManager.",
                Audio573477_PlaylistManager.getActionPrefix());

        // Start over, then the copy plays with the server down, then it is deleted.
        service().seekTo(12000);
        // Group 18 starts the episode over, so the position falls from 12000 ms to under a second.
        choose(screen, 5, 18);
        assertTrue(service().getPosition() < 1000);
        // With the server stopped, group 15 plays the local copy, not a stream.
        AppHost.stopServer();
        choose(screen, 5, 15);
        assertTrue(service().isPlaying());
        assertFalse(service().isStreaming());
        final File file = new File(cache().getFilePath(EPISODE));
        // Group 19 deletes the copy; the wait ends only when the file and the cache entry are both
        // gone.
        choose(screen, 5, 19);
        host.await(() -> !file.exists() && !cache().isCached(EPISODE));
        AppHost.startServer();

        // Queued, then cancelled: the downloader is told (its own tests follow it from there).
        String second = "http://localhost:8765/podcast/episode2.mp3";
        // Both selects skip host.run(), so the queue and the cancel requests are recorded as
        // started services before anything handles them.
        Screens.select(screen, 6, 12);
        Screens.select(screen, 6, 13);
        boolean cancelled = false;
        // Drains every started-service intent until none is left; the |= keeps cancelled true once
        // a CANCEL for the second episode's address is found.
        for (Intent sent; (sent = shadowOf(host.app()).getNextStartedService()) != null; ) {
            cancelled |= "com.soltevo.jalil_palermo.FileDownloader.action.CANCEL".equals(sent.getAction())
                    && second.equals(sent.getStringExtra("com.soltevo.jalil_palermo.extra.FROM_URI"));
        }
        assertTrue(cancelled);
    }

    @Test
    public void refreshExpandsTheFeedAndReopeningLoadsTheSavedList() {
        Audio573477 screen = open(true);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(7, list.getAdapter().getItemCount());
        // After opening, the manager's stored status is already SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio573477_PlaylistManager.getStatus(host.app()));
        Playlist before = ReflectionHelpers.getField(screen, "playlist");

        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertTrue(MenuItemCompat.getActionView(refresh) != null);
        host.run();
        assertNull(MenuItemCompat.getActionView(refresh));
        // Refresh replaces the playlist with a new object that isSamePlaylist still reports equal
        // to the old one.
        Playlist after = ReflectionHelpers.getField(screen, "playlist");
        assertFalse(after == before);
        assertTrue(after.isSamePlaylist(before));

        AppHost.stopServer();
        controller.pause().stop().destroy();
        // The screen is destroyed and host.run() is called before reopening with the server down,
        // so "Episode Two" can only come from the saved list.
        host.run();
        screen = open(true);
        assertEquals("Episode Two", ReflectionHelpers.<Playlist>getField(screen, "playlist").getItem(6).title);
    }
}
