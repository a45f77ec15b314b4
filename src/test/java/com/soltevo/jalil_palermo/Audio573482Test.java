/*
 * Drives Audio573482 in Robolectric from launcher intents and checks its effects on AudioService,
 * AudioCacheService, shared preferences, dialogs, toasts and started activities. Each test opens
 * the screen through open, which builds and sets up the activity and then calls host.run. Most
 * actions go through click or choose, which also call host.run before anything is asserted. The
 * AppHost made in setUp is shared by these helpers and hands back the running services by class.
 * Tests that stop the server start it again themselves, since this class has no teardown.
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

/** The jobs of Audio573482, opened from the launcher, through its own code and helper classes. */
@RunWith(RobolectricTestRunner.class)
public class Audio573482Test {
    /**
     * Address of the track on row 2. The tests make the media player throw for it and expect it in
     * the shared text.
     */
    private static final String REMOTE = "http://localhost:8765/audio/remote1.mp3";

    /**
     * Created anew before each test. open, click and choose call run on it after acting, and
     * service and cache fetch the running services through it.
     */
    private AppHost host;
    /**
     * Controller of the screen opened last. Tests pause, stop and destroy it to leave the screen
     * before opening another.
     */
    private ActivityController<Audio573482> controller;

    @Before
    public void setUp() {
        host = new AppHost();
        // External storage reports mounted in every test, so any storage-state check in the code
        // under test sees it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Opens the screen as the launcher does; from the notification nothing auto-plays. */
    private Audio573482 open(boolean fromNotification) {
        // With fromNotification true the screen finds the service stopped and shows No track, as
        // the first test asserts.
        return open(Screens.fromLauncher("Audio 482").putExtra("fromNotification", fromNotification));
    }

    private Audio573482 open(Intent intent) {
        // setup() takes the activity through create, start and resume. host.run follows, so
        // callers see the state after it rather than straight after setup.
        controller = Robolectric.buildActivity(Audio573482.class, intent).setup();
        host.run();
        return controller.get();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private void click(Audio573482 screen, int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    /** Chooses the entry of the given group from the row's long-press menu. */
    private void choose(Audio573482 screen, int row, int group) {
        // The groups used below are 6 for track info, 2 and 3 for the notification and alarm
        // sound, 4 for share, 12 for download, 15 to play the copy, 18 to start over and 19 to
        // delete.
        Screens.select(screen, row, group);
        host.run();
    }

    @Test
    public void opensFromTheLauncherWithItsAdAndUpReturns() {
        Audio573482 screen = open(true);
        assertEquals("Audio 482", screen.getSupportActionBar().getTitle());
        assertEquals("No track", Screens.text(screen, R.id.track_title));
        assertTrue(service().isStopped());
        // The first child of the ad layout is expected to be a TextView reading Ad.
        assertEquals("Ad", ((TextView) ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildAt(0)).getText());
        // Home is the Up button. Handling it starts LauncherActivity.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playbackAndControlsWithTheTimeBlinkingWhilePaused() {
        // A fresh open finds the service stopped, so it auto-plays the first track.
        Audio573482 screen = open(false);
        assertEquals("Harbour Bell", service().getCurrentItem().title);
        TextView time = (TextView) screen.findViewById(R.id.time_current);

        click(screen, R.id.pause);
        assertTrue(service().isPaused());
        // While paused, 600 ms of looper time is expected to leave the current time hidden. After
        // play resumes, 1200 ms later it is shown again.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        click(screen, R.id.play);
        assertTrue(service().isPlaying());
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(screen, R.id.next);
        assertEquals("Lighthouse Bell", service().getCurrentItem().title);
        assertEquals("Lighthouse Bell", Screens.text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Harbour Bell", service().getCurrentItem().title);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called as if the user dragged to 12000 ms. That is 12 s, shown as 0:12
        // once the looper idles.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        AppHost.idle();
        assertEquals("0:12", Screens.text(screen, R.id.time_current));

        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        click(screen, R.id.indicator_shuffle);
        // Shuffle is stored under PLAYLIST_MODE in the preference file named after AudioActivity,
        // not in one named after this screen.
        assertEquals("SHUFFLE", screen.getSharedPreferences("com.soltevo.jalil_palermo.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
        // A menu entry can be passed straight to onOptionsItemSelected. This repeat choice lands
        // in REPEAT_MODE as ALL_TRACKS.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all)));
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.soltevo.jalil_palermo.AudioActivity", 0)
                .getString("REPEAT_MODE", null));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(service().isStopped());
        // Stopping leaves the time label visible, so the blinking ends with the time shown.
        assertEquals(View.VISIBLE, time.getVisibility());

        // The AutoPlayTrack extra plays that track.
        controller.pause().stop().destroy();
        screen = open(Screens.fromLauncher("Audio 482").putExtra("AutoPlayTrack", 1));
        assertEquals("Lighthouse Bell", service().getCurrentItem().title);
        assertTrue(service().isPlaying());

        // Registering an IOException for REMOTE makes the shadow player fail on row 2. The title
        // then shows the item title, a colon and the exception message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("connection refused"));
        screen.onPlaylistItemSelected(2);
        host.run();
        assertEquals("Remote Bell: connection refused", Screens.text(screen, R.id.track_title));
    }

    @Test
    public void leavingKeepsPlayingAndTheNotificationReattaches() {
        open(false);
        // Destroying the screen leaves the service playing. The saved intent of its foreground
        // notification reopens the screen, which shows the same track with the pause button
        // visible.
        controller.pause().stop().destroy();
        assertTrue(service().isPlaying());
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        Audio573482 screen = open(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("Harbour Bell", Screens.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoThroughItsHelperClasses() throws Exception {
        Audio573482 screen = open(true);
        // The track info listener fills artist, album and year from the asset's tags.
        choose(screen, 0, 6);
        Dialog dialog = Screens.awaitTrackInfo();
        assertEquals("Harbour Bell", Screens.shown(dialog, R.id.title_text));
        assertEquals("Jalil Palermo", Screens.shown(dialog, R.id.artist_text));
        assertEquals("Test Tones", Screens.shown(dialog, R.id.album_text));
        assertEquals("2024", Screens.shown(dialog, R.id.year_text));
        dialog.dismiss();
        // removeDialog(2) drops the managed track info dialog, so the next request builds it anew
        // instead of reusing the dismissed one.
        screen.removeDialog(2);

        choose(screen, 2, 6);
        dialog = Screens.awaitTrackInfo();
        assertEquals("Remote Bell", Screens.shown(dialog, R.id.title_text));
        assertEquals("Stub Server", Screens.shown(dialog, R.id.artist_text));
        assertEquals("A bell downloaded from the local test server.", Screens.shown(dialog, R.id.description_text));
        dialog.dismiss();
        screen.removeDialog(2);

        // The audio data listener hands the stand-in's Shoutcast figures on.
        choose(screen, 3, 6);
        dialog = Screens.awaitTrackInfo();
        assertTrue(Screens.shown(dialog, R.id.shoutcast_text).contains("Bitrate: 32 kbps"));
        // The radio row shows no artist.
        assertNull(Screens.shown(dialog, R.id.artist_text));
        dialog.dismiss();
        screen.removeDialog(2);

        // A stream with no status page: the audio data listener keeps its address, the dialog shows the item alone.
        choose(screen, 4, 6);
        dialog = Screens.awaitTrackInfo();
        assertEquals("Silent Radio 482", Screens.shown(dialog, R.id.title_text));
        assertNull(Screens.shown(dialog, R.id.shoutcast_text));
        // lastHtml keeps the status address that was asked for, even though no status came back.
        assertEquals("http://localhost:8766/stream", screen.lastHtml);
        dialog.dismiss();
        screen.removeDialog(2);

        // An asset that cannot be opened: the show-info runnable shows the item alone.
        screen.trackInfoItem = new AudioItem(AudioItem.Type.ASSET, "missing.mp3", "Missing Bell", "Not bundled.");
        screen.showDialog(3);
        dialog = Screens.awaitTrackInfo();
        assertEquals("Missing Bell", Screens.shown(dialog, R.id.title_text));
        assertEquals("Not bundled.", Screens.shown(dialog, R.id.description_text));
        assertNull(screen.trackInfoItem);
        dialog.dismiss();
        screen.removeDialog(2);

        // With no item pending, the info-failed runnable removes the progress dialog and a toast says so.
        screen.showDialog(3);
        AppHost.idle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void setsRingtoneSoundsThroughThePermissionPathAndRefusesALiveStream() {
        // Write-settings access starts refused, so the positive button of the sound prompt leads
        // to the system settings page for this package.
        Screens.allowWriteSettings(false);
        Audio573482 screen = open(true);
        choose(screen, 0, 2);
        Screens.clickPositive();
        host.run();
        Intent page = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.getAction());
        assertEquals(Uri.parse("package:com.soltevo.jalil_palermo"), page.getData());

        // Back from the settings page with the grant, the pending request goes on.
        Screens.allowWriteSettings(true);
        shadowOf(host.app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Result code 0 is RESULT_CANCELED. With the setting now allowed and storage permission
        // granted, the pending request still sets the notification sound.
        shadowOf(screen).receiveResult(page, 0, null);
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

        choose(screen, 1, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        // Row 3 is a live stream, so it cannot become the alarm sound.
        choose(screen, 3, 3);
        assertEquals("Unable to set a live stream as the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheNowPlayingTrackAndARow() {
        Audio573482 screen = open(false);
        // Share from the toolbar names the playing track. Share from a row also appends the row's
        // address.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Harbour Bell",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        choose(screen, 2, 4);
        assertEquals("Listening to Remote Bell " + REMOTE,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsAnEpisodeThatPlaysFromItsCopyStartsOverAndIsDeleted() throws Exception {
        Audio573482 screen = open(true);
        // playlist is a private field, read by reflection. Row 5 is a feed episode.
        Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
        String episode = playlist.getItemUrl(5);
        choose(screen, 5, 12);
        // The download finishes in the background, so the test waits until the cache reports the
        // episode.
        host.await(() -> cache().isCached(episode));
        File copy = new File(cache().getFilePath(episode));
        assertTrue(copy.exists());

        // With the server down, group 15 can only play the downloaded copy, so the service plays
        // without streaming.
        AppHost.stopServer();
        choose(screen, 5, 15);
        assertTrue(service().isPlaying());
        assertFalse(service().isStreaming());
        AppHost.startServer();
        // After a seek to 12 s, Start over must bring the position under 1 s.
        service().seekTo(12000);
        choose(screen, 5, 18);
        assertTrue(service().getPosition() < 1000);

        choose(screen, 5, 19);
        // Deleting removes both the file and the cache entry, again in the background.
        host.await(() -> !copy.exists() && !cache().isCached(episode));
    }

    @Test
    public void theFeedExpandsAndRefreshReplacesTheList() {
        Audio573482 screen = open(true);
        Playlist before = ReflectionHelpers.getField(screen, "playlist");
        // The list has seven rows, with the feed's episodes at rows 5 and 6, and the status reads
        // SAVED after the first load.
        assertEquals(7, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Episode One", before.getItem(5).title);
        assertEquals(PlaylistStatus.SAVED, Audio573482_PlaylistManager.readStatus(screen));

        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // While refreshing, the menu item carries an action view, which is removed when loading
        // ends. The new Playlist is a different object holding the same list.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.run();
        assertNull(MenuItemCompat.getActionView(refresh));
        Playlist after = ReflectionHelpers.getField(screen, "playlist");
        assertFalse(after == before);
        assertTrue(after.isSamePlaylist(before));

        // Within a day the saved list is loaded, with no server.
        AppHost.stopServer();
        controller.pause().stop().destroy();
        screen = open(true);
        assertEquals("Episode Two", ((Playlist) ReflectionHelpers.getField(screen, "playlist")).getItem(6).title);
        AppHost.startServer();
    }
}
