/*
 * Drives Audio573484 in Robolectric and checks its effects on AudioService, AudioCacheService,
 * FileDownloader, shared preferences, dialogs, toasts and started intents. setUp and tearDown both
 * call AppHost.freshProcess, and tearDown also starts the server again because
 * downloadsOfAFeedEpisode ends with it stopped. Unlike the other screen's test, choose here only
 * idles the main looper, so tests call host.run or await whenever services must act. await repeats
 * host.run with short sleeps until a condition holds. trackInfo combines removeDialog, choose and
 * await to return the six texts of the track info dialog, which are compared against lists built
 * by info.
 */
package com.soltevo.jalil_palermo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The jobs of Audio573484, opened as the launcher opens it, with the real services against the
 * stand-in server: its own prefix mended, its manager's statics and its four helper classes.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio573484Test {
    /**
     * Used to build the expected multi-line radio texts, which the dialog is expected to join with
     * the platform line separator.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * Address of feed row 5. It is checked at the start of the download test and used for the
     * cancel extra and the cache lookups.
     */
    private static final String EPISODE = "http://localhost:8765/podcast/episode1.mp3";

    private AppHost host;
    private ActivityController<Audio573484> controller;

    @Before
    public void setUp() {
        // freshProcess comes before the storage state is set and the host is built, and runs again
        // after each test.
        AppHost.freshProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Restarts the server a test may have left stopped. downloadsOfAFeedEpisode ends with it
        // down.
        AppHost.startServer();
        AppHost.freshProcess();
    }

    private Audio573484 open(Intent intent) {
        controller = Robolectric.buildActivity(Audio573484.class, intent).setup();
        host.run();
        return controller.get();
    }

    private Audio573484 open(boolean fromNotification) {
        // A plain explicit intent to the activity, unlike the launcher intent built by
        // Screens.fromLauncher.
        return open(new Intent(host.app(), Audio573484.class).putExtra("fromNotification", fromNotification));
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private void click(Audio573484 screen, int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    /** Chooses the entry of the given group from the row's long-press menu; only idles, services not run. */
    private void choose(Audio573484 screen, int row, int group) {
        Screens.select(screen, row, group);
        // Only the main looper is idled, so callers decide when the services run, through host.run
        // or await.
        AppHost.idle();
    }

    /** Lets the services, the screen and their background tasks work until done, at most 20 s (no run after). */
    private void await(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 50 ms, about 20 s. The condition is checked before each round, and
        // the final assert fails the test if it never held.
        for (int i = 0; (i < 400) && !done.getAsBoolean(); i++) {
            host.run();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Chooses Track info on the row and waits for its dialog; returns title, artist, album, year, shoutcast, description. */
    private List<String> trackInfo(Audio573484 screen, int row) throws InterruptedException {
        // Drops any earlier track info dialog, so the managed dialog for id 2 is created again for
        // this row.
        screen.removeDialog(2);
        choose(screen, row, 6);
        // Only a showing dialog that holds the title view ends the wait.
        await(() -> (ShadowDialog.getLatestDialog() != null) && ShadowDialog.getLatestDialog().isShowing()
                && (ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> shown = new ArrayList<String>();
        // The returned list keeps this order: title, artist, album, year, shoutcast, description,
        // matching the order of info's arguments.
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            shown.add(Screens.shown(dialog, id));
        }
        dialog.dismiss();
        return shown;
    }

    private static List<String> info(String... values) {
        // Returns a fixed-size list. List.equals compares it with trackInfo's ArrayList element by
        // element, nulls included.
        return java.util.Arrays.asList(values);
    }

    @Test
    public void launcherOpensTheScreenAndUpReturnsToIt() {
        Audio573484 screen = open(Screens.fromLauncher("Audio 484"));
        assertEquals("Audio 484", screen.getSupportActionBar().getTitle());
        assertEquals(7, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Ad", ((TextView) ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildAt(0)).getText());
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playbackAndControls() {
        // Before the manager answers there is no playlist yet.
        Robolectric.buildActivity(Audio573484.class, new Intent(host.app(), Audio573484.class)
                .putExtra("fromNotification", true)).setup().get().findViewById(R.id.prev).performClick();
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());

        Audio573484 screen = open(true);
        assertEquals("No track", Screens.text(screen, R.id.track_title));
        // Row 1 is selected directly, and the pause button shows while it plays.
        screen.onPlaylistItemSelected(1);
        host.run();
        assertEquals("Lantern Chime", Screens.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(screen, R.id.pause);
        assertTrue(player().isPaused());
        // After 600 ms paused, the current time is hidden.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(screen, R.id.play);
        assertTrue(player().isPlaying());
        click(screen, R.id.next);
        assertEquals("Faraway Chime", player().getCurrentItem().title);
        click(screen, R.id.prev);
        assertEquals("Lantern Chime", player().getCurrentItem().title);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A user move to 12000 ms puts the player at 12 s and the label at 0:12.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        AppHost.idle();
        assertEquals(12, player().getPosition() / 1000);
        assertEquals("0:12", Screens.text(screen, R.id.time_current));

        // Shuffle and repeat are kept in the file all screens share; the service follows repeat.
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_repeat);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertEquals("SEQUENTIAL", screen.getSharedPreferences("com.soltevo.jalil_palermo.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", screen.getSharedPreferences("com.soltevo.jalil_palermo.AudioActivity", 0)
                .getString("REPEAT_MODE", null));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(player().isStopped());
        // Stopping resets the time label to 0:00.
        assertEquals("0:00", Screens.text(screen, R.id.time_current));

        // The player fails on row 2's address, so the title shows the track title, a colon and the
        // message.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/audio/remote1.mp3"),
                new IOException("connection refused"));
        screen.onPlaylistItemSelected(2);
        host.run();
        assertEquals("Faraway Chime: connection refused", Screens.text(screen, R.id.track_title));
    }

    @Test
    public void freshOpenAutoPlaysAndTheNotificationReattaches() {
        open(new Intent(host.app(), Audio573484.class).putExtra("AutoPlayTrack", 1));
        assertEquals("Lantern Chime", player().getCurrentItem().title);
        // The stop action is sent to the service, so the next open finds it stopped and auto-plays
        // row 0, Harbour Chime.
        player().onStartCommand(new Intent(player().getStopAction()), 0, 1);
        controller.pause().stop().destroy();

        open(false);
        assertEquals("Harbour Chime", player().getCurrentItem().title);
        controller.pause().stop().destroy();
        // Leaving keeps the service playing. Its foreground notification's intent reopens the
        // screen on the same track, with pause visible.
        assertTrue(player().isPlaying());
        Notification notification = shadowOf(player()).getLastForegroundNotification();
        Audio573484 screen = open(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("Harbour Chime", Screens.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoThroughItsHelperClasses() throws Exception {
        Audio573484 screen = open(true);
        // MetadataLoadListener fills artist, album and year from the tags.
        assertEquals(info("Harbour Chime", "Jalil Palermo", "Test Tones", "2024", null, "A chime bundled with the app."),
                trackInfo(screen, 0));
        assertEquals(info("Faraway Chime", "Stub Server", "Remote Album", "2022", null,
                "A chime fetched from the local test server."), trackInfo(screen, 2));
        // TrackChoiceListener hands the stand-in's status figures on.
        List<String> radio = trackInfo(screen, 3);
        // Each assert carries the actual text as its message. The title starts with the radio
        // name, two line breaks and a station line.
        assertTrue(radio.get(0), radio.get(0).startsWith("Harbour Radio" + NL + NL + "Stub Radio - "));
        // Listener counts vary, so they are matched as digits. Max listeners and bitrate are fixed
        // at 32.
        assertTrue(radio.get(4), radio.get(4).matches("Stream is online" + NL + "Listeners: \\d+ \\(\\d+ unique\\)"
                + NL + "Peak listeners: \\d+" + NL + "Max listeners: 32" + NL + "Bitrate: 32 kbps"));

        // Its onError keeps a stream without status page from being asked again.
        List<String> quiet = info("Quiet Radio", null, null, null, null, "A live stream whose server gives no status page.");
        assertEquals(quiet, trackInfo(screen, 4));
        // The first request for row 4 found no status page. For the second request, every
        // AsyncTask execution is captured in held, which must stay empty, so no background task is
        // started. reset then restores the executor.
        List<Runnable> held = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        assertEquals(quiet, trackInfo(screen, 4));
        assertTrue(held.isEmpty());
        ShadowPausedAsyncTask.reset();

        // TrackInfoShowTask: an asset that cannot be opened shows the item only.
        Playlist lost = new Playlist.PlaylistBuilder(Audio573484.class.getName(), "lost")
                .addTracks(new String[] {"missing.mp3"}, new String[] {"Lost Chime"},
                        new String[] {"Not in the assets."}, new String[] {"asset"}).build();
        // A one-track playlist pointing at a missing asset replaces the screen's playlist by
        // reflection. Afterwards pendingItem and activeTask are both null.
        ReflectionHelpers.setField(screen, "playlist", lost);
        assertEquals(info("Lost Chime", null, null, null, null, "Not in the assets."), trackInfo(screen, 0));
        assertNull(screen.pendingItem);
        assertNull(screen.activeTask);

        // TrackInfoErrorTask: a progress shown with nothing pending goes with a toast.
        screen.showDialog(3);
        AppHost.idle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void setAsRingtoneNotificationOrAlarm() {
        Screens.allowWriteSettings(false);
        // Storage permission is granted up front but write settings are refused, so the first
        // ringtone choice opens the settings page.
        shadowOf(host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio573484 screen = open(true);

        choose(screen, 0, 1);
        Screens.clickPositive();
        ShadowActivity.IntentForResult page = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
        assertEquals(Uri.parse("package:com.soltevo.jalil_palermo"), page.intent.getData());
        Screens.allowWriteSettings(true);
        // The result code is RESULT_CANCELED, yet the test expects the ringtone to be set once
        // write settings are allowed.
        shadowOf(screen).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // Groups 1, 2 and 3 set the ringtone, notification and alarm sound. host.run is needed
        // because choose only idles.
        choose(screen, 1, 2);
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        choose(screen, 0, 3);
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        // Row 3 is a live stream and is refused as the alarm sound with a toast.
        choose(screen, 3, 3);
        assertEquals("Unable to set a live stream as the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheNowPlayingTrackAndARow() {
        Audio573484 screen = open(false);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Harbour Chime", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Sharing row 2 appends its address to the text.
        choose(screen, 2, 4);
        assertEquals("Listening to Faraway Chime http://localhost:8765/audio/remote1.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsOfAFeedEpisode() throws Exception {
        Audio573484 screen = open(true);
        assertEquals(EPISODE, ((Playlist) ReflectionHelpers.getField(screen, "playlist")).getItemUrl(5));
        // Row 3, the radio, offers no download entry (12).
        assertFalse(Screens.menu(screen, 3).contains(12));

        // Queued, the row offers Cancel, which goes to the downloader.
        choose(screen, 5, 12);
        // Once the download of row 5 is queued, Cancel (13) appears in its menu.
        assertTrue(Screens.menu(screen, 5).contains(13));
        choose(screen, 5, 13);
        // Two service starts arrive in order: first the download to FileDownloader, then the
        // cancel action carrying the episode address.
        Intent download = shadowOf(host.app()).getNextStartedService();
        Intent cancel = shadowOf(host.app()).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals("com.soltevo.jalil_palermo.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(EPISODE, cancel.getStringExtra("com.soltevo.jalil_palermo.extra.FROM_URI"));

        // Downloaded, then deleted, then downloaded again to play once done.
        FileDownloader downloader = host.service(FileDownloader.class);
        // The queued download intent is handed to the downloader by hand and waited on until
        // cached. onDestroy is then called on that instance.
        downloader.onStartCommand(download, 0, 1);
        await(() -> cache().isCached(EPISODE));
        downloader.onDestroy();
        File file = new File(cache().getFilePath(EPISODE));
        assertTrue(file.exists());
        // Delete (19) removes the file and the cache entry. The row then offers 11, which ends
        // with the episode cached and playing from the cache without streaming.
        choose(screen, 5, 19);
        await(() -> !file.exists() && !cache().isCached(EPISODE));
        assertTrue(Screens.menu(screen, 5).contains(11));
        choose(screen, 5, 11);
        await(() -> player().isPlaying() && cache().isCached(EPISODE));
        assertEquals("Episode One", player().getCurrentItem().title);
        assertFalse(player().isStreaming());
        List<Integer> groups = Screens.menu(screen, 5);
        // Once cached, the row offers play (15), delete (19) and start over (18).
        assertTrue(groups.contains(15) && groups.contains(19) && groups.contains(18));

        // Start over rewinds; a downloaded episode plays from its copy with the server down.
        player().seekTo(12000);
        choose(screen, 5, 18);
        assertTrue(player().getPosition() < 1000);
        // With the server stopped and the remote address set to fail, play through 15 can only
        // succeed from the copy.
        AppHost.stopServer();
        ShadowMediaPlayer.addException(DataSource.toDataSource(EPISODE), new IOException("connection refused"));
        choose(screen, 5, 15);
        host.run();
        assertTrue(player().isPlaying());
        assertEquals("Episode One", player().getCurrentItem().title);
        assertFalse(player().isStreaming());
    }

    @Test
    public void refreshAndTheSavedPlaylistWithinADay() {
        Audio573484 screen = open(true);
        // Row 6 holds the feed's second episode, and the manager records SAVED.
        assertEquals("Episode Two", ((Playlist) ReflectionHelpers.getField(screen, "playlist")).getItem(6).title);
        assertEquals(PlaylistStatus.SAVED, Audio573484_PlaylistManager.readStatus(host.app()));

        // Reopened within 24 h with the server down, the saved list is loaded.
        AppHost.stopServer();
        controller.pause().stop().destroy();
        // Reopened with the server down, all 7 rows still come from the saved list.
        screen = open(true);
        assertEquals(7, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        AppHost.startServer();
        Playlist before = ReflectionHelpers.getField(screen, "playlist");
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Refresh shows an action view until host.run finishes the load. The result is a new
        // Playlist with the same content, and the status stays SAVED.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.run();
        assertNull(MenuItemCompat.getActionView(refresh));
        Playlist after = ReflectionHelpers.getField(screen, "playlist");
        assertFalse(after == before);
        assertTrue(after.isSamePlaylist(before));
        assertEquals(PlaylistStatus.SAVED, Audio573484_PlaylistManager.readStatus(host.app()));
    }
}
