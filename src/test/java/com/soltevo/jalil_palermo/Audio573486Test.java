/*
 * Drives Audio573486 through Robolectric from end to end. Each test builds the activity with an
 * intent and lets the host run. It then checks views, toasts, shared preferences and the
 * AudioService and AudioCacheService that the host hands back. The controller field holds the
 * latest activity, so a test can pause, stop and destroy it and then open a new screen against the
 * same service, as the notification and saved-list checks do. Rows are addressed by index: 0 and 1
 * are assets, 2 the remote file, 3 and 4 streams, and 5 and 6 the episodes.
 */
package com.soltevo.jalil_palermo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The jobs of Audio573486, opened from the launcher, with the real services and the stand-in
 * server. Its list: two assets, a remote file, two live streams and a feed's two episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio573486Test {
    /**
     * Row 5's episode, looked up in the cache service by this URL both while it is downloaded and
     * after its copy is deleted.
     */
    private static final String EPISODE = "http://localhost:8765/podcast/episode1.mp3";
    /**
     * The expected stream texts are built with the platform separator so they match the lines the
     * screen joins; on Unix it is "\n", which makes the title prefix "Relay Radio\n\n".
     */
    private static final String NL = System.getProperty("line.separator");

    /**
     * Rebuilt in every setUp; gives the tests the application, the services and the run step.
     */
    private AppHost host;
    /**
     * Overwritten by every open call; tests use it to take the current screen through pause, stop
     * and destroy before opening the next one.
     */
    private ActivityController<Audio573486> controller;

    @Before
    public void setUp() {
        // The process reset comes first, so the host built below is made after it.
        AppHost.freshProcess();
        // Robolectric then reports external storage as MEDIA_MOUNTED to any code that checks it
        // before caching or downloading.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Several tests stop the server and the refresh test leaves it stopped, so it is started
        // here before the reset and the next test does not begin with it down.
        AppHost.startServer();
        AppHost.freshProcess();
    }

    private Audio573486 open(Intent intent) {
        // setup() takes the activity through create, start, resume and visible; host.run() follows
        // so that assertions come after that step.
        controller = Robolectric.buildActivity(Audio573486.class, intent).setup();
        host.run();
        return controller.get();
    }

    /** Opened as from the notification, so nothing plays by itself. */
    private Audio573486 open() {
        return open(new Intent(host.app(), Audio573486.class).putExtra("fromNotification", true));
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private void click(Audio573486 screen, int id) {
        // performClick calls the listener at once; the host.run() after it keeps asserts from
        // running before the host has had its turn.
        screen.findViewById(id).performClick();
        host.run();
    }

    /** Chooses the entry of the group from the row's long-press menu, built by the screen. */
    private void choose(Audio573486 screen, int row, int group) {
        Screens.select(screen, row, group);
        host.run();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Runs the host and sleeps 50 ms between checks, for at most 400 tries, which is about 400
        // × 50 ms = 20 s; if the condition never holds, the assertTrue below fails the test rather
        // than returning quietly.
        for (int i = 0; (i < 400) && !done.getAsBoolean(); i++) {
            host.run();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Asks for the row's track info and returns the texts of the dialog's sections (null: hidden). */
    private String[] trackInfo(Audio573486 screen, int row) throws InterruptedException {
        // Drops the activity's cached managed dialog 2, so a later showDialog(2) builds it again
        // through onCreateDialog instead of reshowing the old instance.
        screen.removeDialog(2);
        choose(screen, row, 6);
        // The dialog may not be up yet when choose returns, so the wait needs the newest dialog to
        // exist, to be showing and to hold the title view.
        await(() -> (ShadowDialog.getLatestDialog() != null) && ShadowDialog.getLatestDialog().isShowing()
                && (ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The order of the ids fixes the order of the returned array: title, artist, album, year,
        // then the stream status section, as the expected strings in the test read.
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text};
        String[] shown = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            shown[i] = Screens.shown(dialog, ids[i]);
        }
        // Dismissed, so on the next call only the newly built dialog can satisfy the wait.
        dialog.dismiss();
        return shown;
    }

    @Test
    public void launcherOpensTheScreenAndUpReturnsToIt() {
        Audio573486 screen = open(Screens.fromLauncher("Audio 486"));
        assertEquals("Audio 486", screen.getSupportActionBar().getTitle());
        assertEquals(7, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Ad", ((TextView) ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildAt(0)).getText());
        // Up is handled (returns true) and starts LauncherActivity, which is read from the
        // shadow's queue of started activities.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playbackAndControls() {
        Audio573486 screen = open();
        assertEquals("No track", Screens.text(screen, R.id.track_title));
        // The first screen was opened from the notification, so the service it leaves behind has
        // played nothing.
        controller.pause().stop().destroy();
        // The list arrives after the stopped service is bound: auto-play waits for a stopped service.
        screen = open(new Intent(host.app(), Audio573486.class).putExtra("AutoPlayTrack", 1));
        // AutoPlayTrack is a row index: 1 picks the second asset.
        assertEquals("Dusk Chime", player().getCurrentItem().title);
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(player().isStopped());
        controller.pause().stop().destroy();
        // With neither extra, the stopped service starts row 0, as the title and its 30-second
        // total show.
        screen = open(new Intent(host.app(), Audio573486.class));
        assertEquals("Dawn Chime", Screens.text(screen, R.id.track_title));
        assertEquals("0:30", Screens.text(screen, R.id.time_total));

        click(screen, R.id.next);
        assertEquals("Dusk Chime", player().getCurrentItem().title);
        click(screen, R.id.prev);
        assertEquals("Dawn Chime", player().getCurrentItem().title);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Progress is in milliseconds: 12000 / 1000 = 12 s, shown as "0:12". fromUser is true, as
        // a drag by the user would pass it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        AppHost.idle();
        assertEquals(12, player().getPosition() / 1000);
        assertEquals("0:12", Screens.text(screen, R.id.time_current));

        click(screen, R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // After 600 ms of main-looper time while paused, the title is hidden, so the paused screen
        // blinks it.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.track_title).getVisibility());
        // Picking row 2 directly changes the track, and the title shows again.
        screen.onPlaylistItemSelected(2);
        host.run();
        assertEquals("Remote Chime", Screens.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.track_title).getVisibility());

        controller.pause().stop().destroy();
        assertTrue(player().isPlaying());
        // The screen is destroyed but the service keeps playing; its foreground notification's
        // content intent reopens the screen on the current track with pause showing.
        Intent reopen = shadowOf(shadowOf(player()).getLastForegroundNotification().contentIntent).getSavedIntent();
        screen = open(reopen);
        assertEquals("Remote Chime", Screens.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void shuffleRepeatAndTheServiceError() {
        // Built with no intent and with no host.run, so there is no playlist yet and prev only
        // shows a toast.
        Audio573486 screen = Robolectric.buildActivity(Audio573486.class).setup().get();
        screen.findViewById(R.id.prev).performClick();
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());

        screen = open();
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The mode is stored in the preference file named after AudioActivity, under
        // PLAYLIST_MODE.
        assertEquals("SHUFFLE", screen.getSharedPreferences("com.soltevo.jalil_palermo.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertEquals("ONE_TRACK", screen.getSharedPreferences("com.soltevo.jalil_palermo.AudioActivity", 0)
                .getString("REPEAT_MODE", null));

        // ShadowMediaPlayer throws this IOException when the player is given that URL, so
        // selecting row 2 stops the service and shows the title followed by the message after a
        // colon.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/audio/remote1.mp3"),
                new IOException("connection refused"));
        screen.onPlaylistItemSelected(2);
        host.run();
        assertTrue(player().isStopped());
        assertEquals("Remote Chime: connection refused", Screens.text(screen, R.id.track_title));
    }

    @Test
    public void trackInfoThroughItsHelperClasses() throws Exception {
        Audio573486 screen = open();
        // Audio573486TrackInfoCallback fills artist, album and year from the tags.
        assertEquals("[Dawn Chime, Jalil Palermo, Test Tones, 2024, null]",
                java.util.Arrays.toString(trackInfo(screen, 0)));
        assertEquals("[Remote Chime, Stub Server, Remote Album, 2022, null]",
                java.util.Arrays.toString(trackInfo(screen, 2)));
        String[] stream = trackInfo(screen, 3);
        // Only the prefix is checked, because the text after the station name and the blank line
        // can vary.
        assertTrue(stream[0], stream[0].startsWith("Relay Radio" + NL + NL));
        // The listener count changes between reads, so only the opening of the status text and the
        // bitrate at its end are compared.
        assertTrue(stream[4], stream[4].startsWith("Stream is online" + NL + "Listeners: "));
        assertTrue(stream[4], stream[4].endsWith("Bitrate: 32 kbps"));

        // Audio573486ResultListener keeps the stream without a status page from being asked again.
        assertEquals("[Quiet Radio, null, null, null, null]", java.util.Arrays.toString(trackInfo(screen, 4)));
        assertEquals("http://localhost:8766/stream", ReflectionHelpers.getField(screen, "lastRejectedHtml"));

        // Audio573486ShowInfoRunnable: an asset that cannot be opened shows the item only.
        ReflectionHelpers.setField(screen, "playlist", new Playlist.PlaylistBuilder(Audio573486.class.getName(), "lost")
                .addTracks(new String[] {"missing.mp3"}, new String[] {"Lost Chime"}, new String[] {"Gone."},
                        new String[] {"asset"}).build());
        // A one-row playlist set by reflection makes row 0 an asset that is not present.
        assertEquals("[Lost Chime, null, null, null, null]", java.util.Arrays.toString(trackInfo(screen, 0)));

        // Audio573486ErrorRunnable: with no item pending, the progress goes and a toast says why.
        screen.showDialog(3);
        AppHost.idle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        // getDialogById finds nothing, so dialog 3 was removed and not only dismissed.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void setAsRingtoneNotificationOrAlarm() {
        // Write-settings access is denied, so the first choice has to lead to the system settings
        // page.
        Screens.allowWriteSettings(false);
        shadowOf(host.app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio573486 screen = open();
        choose(screen, 0, 1);
        Screens.clickPositive();
        host.run();
        ShadowActivity.IntentForResult page = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
        // The page targets this application through a package: URI.
        assertEquals(Uri.parse("package:com.soltevo.jalil_palermo"), page.intent.getData());

        Screens.allowWriteSettings(true);
        // The result is RESULT_CANCELED, yet the ringtone below is set once access is allowed, so
        // on return the screen goes by the access itself and not by the result code.
        shadowOf(screen).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        choose(screen, 1, 2);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        choose(screen, 2, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        // Row 3 is a live stream: no alarm is set, and a toast explains why.
        choose(screen, 3, 3);
        assertEquals("Unable to set a live stream as the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheNowPlayingTrackAndARow() {
        // A plain open plays row 0, so the menu share names Dawn Chime and adds no URL.
        Audio573486 screen = open(new Intent(host.app(), Audio573486.class));
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Dawn Chime",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        choose(screen, 2, 4);
        // Sharing a row adds the item's URL after its title.
        assertEquals("Listening to Remote Chime http://localhost:8765/audio/remote1.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsOfAFeedEpisode() throws Exception {
        Audio573486 screen = open();
        choose(screen, 5, 12);
        // The test expects this entry to start the episode's download and waits until the cache
        // service reports it as cached.
        await(() -> cache().isCached(EPISODE));
        File copy = new File(cache().getFilePath(EPISODE));
        assertTrue(copy.exists());

        // With the server down, the play below can only come from the copy, and isStreaming being
        // false confirms that.
        AppHost.stopServer();
        choose(screen, 5, 15);
        assertTrue(player().isPlaying());
        assertEquals("Episode One", player().getCurrentItem().title);
        assertFalse(player().isStreaming());
        player().seekTo(12000);
        // After a seek to 12 s, this entry brings the position back under one second.
        choose(screen, 5, 18);
        assertTrue(player().getPosition() < 1000);

        choose(screen, 5, 19);
        // The wait covers both the file on disk and the cache record.
        await(() -> !copy.exists() && !cache().isCached(EPISODE));
        // Started again because the slow download below needs the server.
        AppHost.startServer();

        // The stand-in's stream, taken as a file, downloads for seconds: long enough to cancel it.
        String slow = "http://localhost:8765/stream";
        // With the "file" type, the stream URL becomes a downloadable row 0.
        ReflectionHelpers.setField(screen, "playlist", new Playlist.PlaylistBuilder(Audio573486.class.getName(), "slow")
                .addTracks(new String[] {slow}, new String[] {"Slow"}, new String[] {""}, new String[] {"file"}).build());
        // select is used without host.run; the started-service intent is then read and handed to
        // the downloader by hand, with start id 1.
        Screens.select(screen, 0, 12);
        FileDownloader downloader = host.service(FileDownloader.class);
        downloader.onStartCommand(shadowOf(host.app()).getNextStartedService(), 0, 1);
        String path = cache().getFilePath(slow);
        // A non-empty partial file shows that the download is under way before it is cancelled.
        await(() -> new File(path).length() > 0);
        Screens.select(screen, 0, 13);
        // The cancel intent reaches the same downloader instance, with start id 2.
        downloader.onStartCommand(shadowOf(host.app()).getNextStartedService(), 0, 2);
        await(() -> cache().getItem(slow).state == CacheItem.CacheState.CANCELLED);
        // onDestroy is called by hand; after it, the partial file no longer exists.
        downloader.onDestroy();
        assertFalse(new File(path).exists());
        Screens.select(screen, 0, 12);
    }

    @Test
    public void refreshSpinsUntilReplacedAndTheSavedListServesADay() {
        Audio573486 screen = open();
        Playlist before = ReflectionHelpers.getField(screen, "playlist");
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(screen.onOptionsItemSelected(refresh));
        // Selecting refresh sets an action view on the item at once, and it stays there until the
        // host runs the reload.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.run();
        assertNull(MenuItemCompat.getActionView(refresh));
        Playlist after = ReflectionHelpers.getField(screen, "playlist");
        // The comparison is by identity: the reload builds a new Playlist object.
        assertFalse(after == before);
        assertEquals(PlaylistStatus.SAVED, Audio573486_PlaylistManager.getStatus(host.app()));

        // The server is left stopped here; tearDown starts it again.
        AppHost.stopServer();
        controller.pause().stop().destroy();
        screen = open();
        assertEquals("Episode Two", ((Playlist) ReflectionHelpers.getField(screen, "playlist")).getItem(6).title);
    }
}
