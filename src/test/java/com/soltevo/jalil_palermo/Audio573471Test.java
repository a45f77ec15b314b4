/*
 * Drives the Audio573471 screen end to end under Robolectric, with each test opening the activity
 * through open() and settling the services with host.run() or host.await(). Unlike a direct menu
 * call, choose() long-presses the real RecyclerView row and clicks the matching group in the
 * AlertDialog that opens. The ringtone test compares the stored sounds byte for byte with the
 * bundled assets. The refresh test rewrites the saved playlist JSON to check which source is used
 * on reopening, depending on the file's age. tearDown restarts the server and resets the process
 * after each test.
 */
package com.soltevo.jalil_palermo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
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
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The screen that its playlist manager and helper classes serve, opened as the launcher opens it,
 * with the real services against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio573471Test {
    /**
     * Multi-line track info texts are built with the platform line separator, so the expectations
     * match on any host.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * The feed episode URL; download, cache and share checks are keyed by it.
     */
    private static final String EPISODE = "http://localhost:8765/podcast/episode1.mp3";
    /**
     * The adapter position of that episode among the seven rows.
     */
    private static final int EPISODE_ROW = 5;

    private AppHost host;
    /**
     * Holds the last opened screen so a test can destroy it before reopening.
     */
    private ActivityController<Audio573471> controller;

    @Before
    public void setUp() {
        // A fresh process per test keeps service and static state from carrying over; external
        // storage is reported as mounted.
        AppHost.freshProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Restarts the server that some tests stop, then resets the process so nothing outlives
        // the test.
        AppHost.startServer();
        AppHost.freshProcess();
    }

    private Audio573471 open(Intent intent) {
        // setup() resumes the activity, and host.run() lets the manager answer the load request,
        // so the playlist is in place on return.
        controller = Robolectric.buildActivity(Audio573471.class, intent).setup();
        host.run();
        return controller.get();
    }

    /** Opened from the notification, so nothing starts playing by itself. */
    private Audio573471 open() {
        return open(new Intent(host.app(), Audio573471.class).putExtra("fromNotification", true));
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private void click(Audio573471 screen, int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    /**
     * Scrolls the row into view and idles so it is laid out; findViewHolderForAdapterPosition only
     * returns holders that are attached.
     */
    private RecyclerView.ViewHolder row(Audio573471 screen, int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(index);
        AppHost.idle();
        return list.findViewHolderForAdapterPosition(index);
    }

    /** Long-presses the row and picks the entry of the group in the context menu that opens. */
    private void choose(Audio573471 screen, int row, int group) {
        // The long press must be consumed; the context menu then opens as an AlertDialog whose
        // list items are the MenuItems.
        assertTrue(row(screen, row).itemView.performLongClick());
        AppHost.idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getGroupId() == group) {
                // Clicking the list position chooses that menu item, and idling lets the screen
                // handle the choice.
                menu.getListView().performItemClick(null, i, i);
                AppHost.idle();
                return;
            }
        }
        // Reached only if no item of the group exists, so a missing entry fails with the row and
        // group named.
        throw new AssertionError("row " + row + " offers no entry of group " + group);
    }

    private Dialog awaitTrackInfo() throws InterruptedException {
        // The info dialog appears only after the services have gathered the data, so the test
        // waits for a showing dialog with a title section.
        host.await(() -> (ShadowDialog.getLatestDialog() != null) && ShadowDialog.getLatestDialog().isShowing()
                && (ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
        return ShadowDialog.getLatestDialog();
    }

    /** Presses OK on the track info dialog; it is removed too, so that the next one is prepared afresh. */
    private static void close(Audio573471 screen) {
        Screens.clickPositive();
        screen.removeDialog(2);
    }

    /** The texts of the sections title, artist, album, year, stream, description; null if hidden. */
    private static List<String> shown(Dialog dialog) {
        // Keeps the six sections in a fixed order so a whole dialog compares with a single list.
        List<String> texts = new ArrayList<String>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            texts.add(Screens.shown(dialog, id));
        }
        return texts;
    }

    @Test
    public void launcherOpensTheScreenAndUpReturnsToIt() {
        Intent opened = Screens.fromLauncher("Audio 471");
        assertEquals(Audio573471.class.getName(), opened.getComponent().getClassName());

        // Opened without the notification flag, as the launcher opens it; all seven rows are
        // listed.
        Audio573471 screen = open(opened);
        assertEquals("Audio 471", screen.getSupportActionBar().getTitle());
        assertEquals(7, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Ad", ((TextView) ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildAt(0)).getText());
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playbackAndItsControls() {
        // The manager has not answered the screen's load request yet.
        Audio573471 early = Robolectric.buildActivity(Audio573471.class,
                new Intent(host.app(), Audio573471.class).putExtra("fromNotification", true)).setup().get();
        early.findViewById(R.id.prev).performClick();
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());
        assertEquals("No track", Screens.text(early, R.id.track_title));

        // AutoPlayTrack 1 starts the second row; stopping it leaves the player stopped for the
        // next open.
        Audio573471 screen = open(new Intent(host.app(), Audio573471.class).putExtra("AutoPlayTrack", 1));
        assertEquals("Dusk Chime", player().getCurrentItem().title);
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(player().isStopped());

        // Opened with no extras, the screen starts row 0 by itself; its total time reads 0:30.
        screen = open(new Intent(host.app(), Audio573471.class));
        assertTrue(player().isPlaying());
        assertEquals("Dawn Chime", Screens.text(screen, R.id.track_title));
        assertEquals("0:30", Screens.text(screen, R.id.time_total));
        click(screen, R.id.pause);
        assertTrue(player().isPaused());
        // After 500 ms paused, the current time is invisible; it is visible again once play
        // resumes.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(screen, R.id.play);
        assertTrue(player().isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(screen, R.id.next);
        assertEquals("Dusk Chime", player().getCurrentItem().title);
        click(screen, R.id.prev);
        assertEquals("Dawn Chime", player().getCurrentItem().title);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // 12000 ms fed as a user change moves the player to 12 s, shown as 0:12.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        AppHost.idle();
        assertEquals(12, player().getPosition() / 1000);
        assertEquals("0:12", Screens.text(screen, R.id.time_current));

        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Shuffle is turned off again, so the stored playlist mode is SEQUENTIAL while repeat is
        // ONE_TRACK.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertEquals("SEQUENTIAL", screen.getSharedPreferences("com.soltevo.jalil_palermo.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", screen.getSharedPreferences("com.soltevo.jalil_palermo.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        // Repeat is turned off again so later steps run without it.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);

        // Left while it plays, the screen comes back from the notification and reattaches.
        controller.pause().stop().destroy();
        assertTrue(player().isPlaying());
        Notification notification = shadowOf(player()).getLastForegroundNotification();
        screen = open(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("Dawn Chime", Screens.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Preparing the remote URL throws, so tapping row 2 stops the player and shows the title
        // with the error, with the time at 0:00.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/audio/remote1.mp3"),
                new IOException("connection refused"));
        Screens.tapRow(screen, 2);
        host.run();
        assertTrue(player().isStopped());
        assertEquals("Faraway Chime: connection refused", Screens.text(screen, R.id.track_title));
        assertEquals("0:00", Screens.text(screen, R.id.time_current));
    }

    @Test
    public void trackInfoGoesThroughTheScreensOwnHelperClasses() throws Exception {
        Audio573471 screen = open();
        // Group 6 on a row opens its track info.
        choose(screen, 0, 6);
        Dialog dialog = awaitTrackInfo();
        assertEquals(Arrays.asList("Dawn Chime", "Jalil Palermo", "Test Tones", "2024", null,
                "A chime bundled with the app."), shown(dialog));
        close(screen);

        choose(screen, 2, 6);
        dialog = awaitTrackInfo();
        assertEquals(Arrays.asList("Faraway Chime", "Stub Server", "Remote Album", "2022", null,
                "A chime fetched from the local test server."), shown(dialog));
        close(screen);

        choose(screen, 3, 6);
        dialog = awaitTrackInfo();
        List<String> live = shown(dialog);
        // Listener counts change from run to run, so they are matched with digit patterns; only
        // the maximum and bitrate are exact.
        assertTrue(live.get(0), live.get(0).startsWith("Test Radio" + NL + NL + "Stub Radio - "));
        assertTrue(live.get(4), live.get(4).matches("Stream is online" + NL + "Listeners: \\d+ \\(\\d+ unique\\)" + NL
                + "Peak listeners: \\d+" + NL + "Max listeners: 32" + NL + "Bitrate: 32 kbps"));
        close(screen);

        // A stream without status page: its listener keeps the address, which is not asked again.
        List<String> itemOnly = Arrays.asList("Quiet Radio", null, null, null, null,
                "A live stream whose server has no status page.");
        choose(screen, 4, 6);
        dialog = awaitTrackInfo();
        assertEquals(itemOnly, shown(dialog));
        assertEquals("http://localhost:8766/stream", screen.lastBadHtml);
        close(screen);
        // From here, async tasks are collected instead of run. Reopening row 4 still shows the
        // item-only info with nothing queued, so the bad address is not fetched again.
        List<Runnable> held = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        choose(screen, 4, 6);
        assertEquals(itemOnly, shown(awaitTrackInfo()));
        assertTrue(held.isEmpty());
        close(screen);

        // An asset that cannot be opened shows the item only; with no item the toast says so.
        Playlist own = ReflectionHelpers.getField(screen, "playlist");
        // The replacement keeps the playlist's id and name but holds one asset that cannot be
        // opened.
        ReflectionHelpers.setField(screen, "playlist", new Playlist.PlaylistBuilder(own.id, own.name)
                .addTracks(new String[] {"missing.mp3"}, new String[] {"Lost Chime"},
                        new String[] {"Not in the assets."}, new String[] {"asset"}).build());
        // A bare menu item with group 6 is handed straight to onContextItemSelected.
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        assertEquals(Arrays.asList("Lost Chime", null, null, null, null, "Not in the assets."), shown(awaitTrackInfo()));
        close(screen);
        // With no item waiting, dialog 3 is dropped and the failure toast shown.
        screen.showDialog(3);
        AppHost.idle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    /**
     * Copies the stream in 8192-byte chunks until read returns -1; the caller closes the stream.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Opens the current default sound of the given type through the content resolver and returns
     * its bytes, closing the stream afterwards.
     */
    private static byte[] sound(Context context, int type) throws IOException {
        try (InputStream in = context.getContentResolver()
                .openInputStream(RingtoneManager.getActualDefaultRingtoneUri(context, type))) {
            return read(in);
        }
    }

    @Test
    public void setsARowAsRingtoneNotificationOrAlarmSound() throws IOException {
        // Settings writes are refused first, so row 0's ringtone choice leads through the dialog
        // to the system page for this package.
        Screens.allowWriteSettings(false);
        shadowOf(host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio573471 screen = open();
        choose(screen, 0, 1);
        Screens.clickPositive();
        ShadowActivity.IntentForResult page = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
        assertEquals(Uri.parse("package:com.soltevo.jalil_palermo"), page.intent.getData());
        Screens.allowWriteSettings(true);
        // The page returns RESULT_CANCELED, yet the permission is now granted; the byte check
        // below shows that the ringtone was still set.
        shadowOf(screen).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        host.run();
        byte[] track1;
        byte[] track2;
        // The bundled files for rows 0 and 1 are read so each stored sound can be compared byte
        // for byte.
        try (InputStream one = screen.getAssets().open("audio/track1.mp3");
             InputStream two = screen.getAssets().open("audio/track2.mp3")) {
            track1 = read(one);
            track2 = read(two);
        }
        assertArrayEquals(track1, sound(screen, RingtoneManager.TYPE_RINGTONE));

        choose(screen, 1, 2);
        host.run();
        assertArrayEquals(track2, sound(screen, RingtoneManager.TYPE_NOTIFICATION));
        choose(screen, 0, 3);
        host.run();
        assertArrayEquals(track1, sound(screen, RingtoneManager.TYPE_ALARM));

        // A live stream cannot become the alarm, so the toast appears and the alarm still holds
        // row 0's bytes.
        choose(screen, 3, 3);
        host.run();
        assertEquals("Unable to set a live stream as the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(track1, sound(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesTheNowPlayingTrackAndARow() {
        // Opened without the notification flag, so row 0 plays and the share text names it.
        Audio573471 screen = open(new Intent(host.app(), Audio573471.class));
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Dawn Chime", share.getStringExtra(Intent.EXTRA_TEXT));

        // Sharing row 2 appends the track's URL to its title.
        choose(screen, 2, 4);
        assertEquals("Listening to Faraway Chime http://localhost:8765/audio/remote1.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsAFeedEpisodeCancelsStartsOverAndDeletes() throws Exception {
        Audio573471 screen = open();
        // Screens.menu returns the group ids a row offers: the episode offers 11 and 12, and the
        // live stream at row 3 offers no 12.
        assertTrue(Screens.menu(screen, EPISODE_ROW).containsAll(Arrays.asList(11, 12)));
        assertFalse(Screens.menu(screen, 3).contains(12));

        // Cancelled while the download still waits its turn at the downloader.
        choose(screen, EPISODE_ROW, 12);
        Intent download = shadowOf(host.app()).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertTrue(Screens.menu(screen, EPISODE_ROW).contains(13));
        choose(screen, EPISODE_ROW, 13);
        // The cancel request names the episode URL in its FROM_URI extra.
        Intent cancel = shadowOf(host.app()).getNextStartedService();
        assertEquals(EPISODE, cancel.getStringExtra("com.soltevo.jalil_palermo.extra.FROM_URI"));
        FileDownloader downloader = host.service(FileDownloader.class);
        // The cancel is handled before the queued download runs, so the download ends CANCELLED
        // and nothing is cached.
        downloader.onStartCommand(cancel, 0, 1);
        downloader.onHandleIntent(download);
        host.await(() -> cache().getItem(EPISODE).state == CacheItem.CacheState.CANCELLED);
        downloader.onDestroy();
        assertFalse(cache().isCached(EPISODE));

        // Download and play: the episode plays from its copy.
        choose(screen, EPISODE_ROW, 11);
        host.await(() -> player().isPlaying());
        assertEquals("Episode One", player().getCurrentItem().title);
        assertFalse(player().isStreaming());
        File file = new File(cache().getFilePath(EPISODE));
        assertTrue(file.exists());
        assertTrue(Screens.menu(screen, EPISODE_ROW).containsAll(Arrays.asList(15, 19)));

        // Position 12 s, then group 18 brings it under one second and resets the cached progress
        // to 0.
        player().seekTo(12000);
        choose(screen, EPISODE_ROW, 18);
        host.run();
        assertTrue(player().getPosition() < 1000);
        assertEquals(0, cache().getItem(EPISODE).progress);

        // Group 19 deletes the file and the cache entry, after which the download entry is offered
        // again.
        choose(screen, EPISODE_ROW, 19);
        host.await(() -> !file.exists() && !cache().isCached(EPISODE));
        assertTrue(Screens.menu(screen, EPISODE_ROW).contains(12));
    }

    private String saved(Context context) throws IOException {
        // The manager's saved playlist file in app storage, read as UTF-8.
        try (InputStream in = context.openFileInput("Audio573471_playlist.json")) {
            return new String(read(in), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void refreshesTheFeedAndReopensTheSavedPlaylistWithinADay() throws Exception {
        Audio573471 screen = open();
        Playlist expanded = ReflectionHelpers.getField(screen, "playlist");
        assertEquals("Episode One", expanded.getItem(EPISODE_ROW).title);
        // The feed playlist has been saved as soon as it is loaded.
        assertEquals(PlaylistStatus.SAVED, Audio573471_PlaylistManager.getSavedStatus(host.app()));

        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Refresh shows an action view until the host has run; the new Playlist object still
        // counts as the same playlist.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.run();
        assertNull(MenuItemCompat.getActionView(refresh));
        Playlist refreshed = ReflectionHelpers.getField(screen, "playlist");
        assertFalse(refreshed == expanded);
        assertTrue(refreshed.isSamePlaylist(expanded));
        assertEquals(7, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        // Within a day the saved file serves, with the server down; older, the feed is read again.
        AppHost.stopServer();
        controller.pause().stop().destroy();
        // Running the host after destroying the screen lets pending work finish before the saved
        // file is read.
        host.run();
        JSONObject file = new JSONObject(saved(screen));
        // A changed title on the episode marks the saved file, so the reopened screen shows
        // whether that file was used.
        file.getJSONArray("items").getJSONObject(EPISODE_ROW).put("title", "Saved Episode");
        try (FileOutputStream out = screen.openFileOutput("Audio573471_playlist.json", 0)) {
            out.write(file.toString().getBytes(StandardCharsets.UTF_8));
        }
        screen = open();
        assertEquals("Saved Episode", ((Playlist) ReflectionHelpers.getField(screen, "playlist")).getItem(EPISODE_ROW).title);

        AppHost.startServer();
        controller.pause().stop().destroy();
        host.run();
        // 25 hours is 90,000,000 ms, more than a day, so with the server back the feed is read
        // again and the original title returns.
        file.put("timestamp", System.currentTimeMillis() - 25L * 3600 * 1000);
        try (FileOutputStream out = screen.openFileOutput("Audio573471_playlist.json", 0)) {
            out.write(file.toString().getBytes(StandardCharsets.UTF_8));
        }
        screen = open();
        assertEquals("Episode One", ((Playlist) ReflectionHelpers.getField(screen, "playlist")).getItem(EPISODE_ROW).title);
    }
}
