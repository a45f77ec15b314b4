package com.soltevo.jalil_palermo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The jobs of Audio573480, opened as the launcher opens it, with the real services and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class Audio573480Test {
    private static final String NL = System.getProperty("line.separator");
    private static final String REMOTE = "http://localhost:8765/audio/remote1.mp3";
    private static final String PREFS = "com.soltevo.jalil_palermo.AudioActivity";

    private AppHost host;
    private ActivityController<Audio573480> controller;
    private Audio573480 screen;

    @Before
    public void setUp() {
        freshProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
    }

    @After
    public void tearDown() {
        AppHost.startServer();
        freshProcess();
    }

    // The cache registry and the broadcast manager are static: each test starts as a fresh process.
    private static void freshProcess() {
        AudioCacheService.registerMap("audio_cache.dat", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Opens the screen from the launcher's list, as a user does. */
    private Intent fromLauncher() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.screen_list);
        int row = 0;
        while (!"Audio 480".equals(list.getItemAtPosition(row))) {
            row++;
        }
        list.performItemClick(null, row, row);
        return shadowOf(launcher).getNextStartedActivity();
    }

    private Audio573480 open(Intent intent) {
        controller = Robolectric.buildActivity(Audio573480.class, intent).setup();
        host.run();
        screen = controller.get();
        return screen;
    }

    /** Opened as from the notification: nothing starts playing. */
    private Audio573480 openQuiet() {
        return open(fromLauncher().putExtra("fromNotification", true));
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void tapRow(int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(index);
        AppHost.idle();
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        host.run();
    }

    /** The group ids of the row's long-press menu. */
    private List<Integer> menu(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onPlaylistContextMenu(menu, row);
        List<Integer> groups = new ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Chooses the row's long-press entry of the group. */
    private void select(int row, int group) {
        assertTrue(menu(row) + " has no " + group, menu(row).contains(group));
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /** Chooses the entry and lets the services do what it asks. */
    private void choose(int row, int group) {
        select(row, group);
        host.run();
    }

    /** Lets the services, the screen and their background tasks work until done, at most 20 s. */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; (i < 400) && !done.getAsBoolean(); i++) {
            host.run();
            Thread.sleep(50);
        }
        host.run();
        assertTrue(done.getAsBoolean());
    }

    /** Chooses "Track info" on the row and returns the text of each section (null when hidden). */
    private List<String> trackInfo(int row) throws InterruptedException {
        screen.removeDialog(2);
        choose(row, 6);
        await(() -> (ShadowDialog.getLatestDialog() != null) && ShadowDialog.getLatestDialog().isShowing()
                && (ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> shown = new ArrayList<String>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            shown.add((view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null);
        }
        dialog.dismiss();
        return shown;
    }

    @Test
    public void theLauncherOpensItAFreshOpenPlaysAndUpReturns() {
        open(fromLauncher());
        assertEquals("Audio 480", screen.getSupportActionBar().getTitle());
        assertEquals("Ad", ((TextView) ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildAt(0)).getText());
        assertEquals(7, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(service().isPlaying());
        assertEquals("Dawn Chime", text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_total));
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playbackAndControls() {
        // Before the manager answers there is no playlist yet.
        screen = Robolectric.buildActivity(Audio573480.class).setup().get();
        screen.findViewById(R.id.prev).performClick();
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());

        open(fromLauncher().putExtra("AutoPlayTrack", 1));
        assertEquals("Dusk Chime", service().getCurrentItem().title);
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.play);
        assertTrue(service().isPlaying());

        tapRow(0);
        assertEquals("Dawn Chime", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Dusk Chime", service().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Dawn Chime", service().getCurrentItem().title);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        AppHost.idle();
        assertEquals(12, service().getPosition() / 1000);
        assertEquals("0:12", text(R.id.time_current));
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(service().isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatGoToTheSharedFileAndATrackThatFailsShowsTheError() {
        openQuiet();
        assertEquals("No track", text(R.id.track_title));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", screen.getSharedPreferences(PREFS, 0).getString("PLAYLIST_MODE", null));
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", screen.getSharedPreferences(PREFS, 0).getString("PLAYLIST_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", screen.getSharedPreferences(PREFS, 0).getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("connection refused"));
        tapRow(2);
        assertTrue(service().isStopped());
        assertEquals("Far Chime: connection refused", text(R.id.track_title));
    }

    @Test
    public void leavingWhilePlayingAndComingBackFromTheNotification() {
        open(fromLauncher());
        controller.pause().stop().destroy();
        assertTrue(service().isPlaying());
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio573480.class.getName(), reopen.getComponent().getClassName());
        open(reopen);
        assertEquals("Dawn Chime", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoRunsThroughTheScreensOwnHelpers() throws Exception {
        openQuiet();
        // TrackInfoLoadedCallback fills artist, album and year from the tags.
        assertEquals(Arrays.asList("Dawn Chime", "Jalil Palermo", "Test Tones", "2024", null,
                "A chime bundled with the app."), trackInfo(0));
        assertEquals(Arrays.asList("Far Chime", "Stub Server", "Remote Album", "2022", null,
                "A chime fetched from the local test server."), trackInfo(2));
        // TrackResultListener hands the stand-in's Shoutcast figures on.
        List<String> radio = trackInfo(3);
        assertTrue(radio.get(0), radio.get(0).startsWith("Chime Radio" + NL + NL + "Stub Radio - "));
        assertTrue(radio.get(4), radio.get(4).matches("Stream is online" + NL + "Listeners: \\d+ \\(\\d+ unique\\)"
                + NL + "Peak listeners: \\d+" + NL + "Max listeners: 32" + NL + "Bitrate: 32 kbps"));
        // A stream without status page gets the item only, and its error keeps it from being asked again.
        List<String> itemOnly = Arrays.asList("Quiet Radio", null, null, null, null,
                "A live stream whose server gives no status page.");
        assertEquals(itemOnly, trackInfo(4));
        List<Runnable> held = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        assertEquals(itemOnly, trackInfo(4));
        assertTrue(held.isEmpty());

        // Audio573480ShowInfoRunnable: an asset that cannot be opened shows the item only.
        ReflectionHelpers.setField(screen, "playlist", new Playlist.PlaylistBuilder(Audio573480.class.getName(), "lost")
                .addTracks(new String[] {"missing.mp3"}, new String[] {"Lost Chime"},
                        new String[] {"Not in the assets."}, new String[] {"asset"}).build());
        assertEquals(Arrays.asList("Lost Chime", null, null, null, null, "Not in the assets."), trackInfo(0));
        // TrackInfoFailedRunnable: a progress dialog (as Android restores it) with nothing pending.
        screen.showDialog(3);
        AppHost.idle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void setAsRingtoneNotificationOrAlarm() {
        AppOpsManager appOps = (AppOpsManager) host.app().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app().getPackageName(),
                AppOpsManager.MODE_ERRORED);
        shadowOf(host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openQuiet();
        choose(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // The host also lists the launcher's start among these; the settings page asks for result 50.
        ShadowActivity.IntentForResult page = shadowOf(screen).getNextStartedActivityForResult();
        while (page.requestCode != 50) {
            page = shadowOf(screen).getNextStartedActivityForResult();
        }
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
        assertEquals(Uri.parse("package:com.soltevo.jalil_palermo"), page.intent.getData());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app().getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        choose(1, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        choose(3, 2);
        assertEquals("Unable to set a live stream as the notification sound.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void sharesTheNowPlayingTrackAndARow() {
        open(fromLauncher());
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Dawn Chime", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        choose(2, 4);
        assertEquals("Listening to Far Chime " + REMOTE,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadCancelStartOverAndDelete() throws Exception {
        openQuiet();
        assertFalse(menu(3).contains(12));
        select(2, 12);
        assertTrue(menu(2).contains(13));
        await(() -> cache().isCached(REMOTE));
        File file = new File(cache().getFilePath(REMOTE));
        assertTrue(file.exists());
        assertTrue(menu(2).contains(14) && menu(2).contains(19));

        // The copy plays with the server down.
        AppHost.stopServer();
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("connection refused"));
        choose(2, 14);
        assertTrue(service().isPlaying());
        assertFalse(service().isStreaming());
        service().seekTo(12000);
        choose(2, 18);
        assertTrue(service().getPosition() < 1000);
        assertEquals(0, cache().getItem(REMOTE).progress);

        choose(2, 19);
        await(() -> !file.exists() && !cache().isCached(REMOTE));
        assertTrue(menu(2).contains(11) && menu(2).contains(12));

        // The stand-in's stream runs long enough to cancel its download.
        AppHost.startServer();
        String stream = "http://localhost:8765/stream";
        Playlist own = ReflectionHelpers.getField(screen, "playlist");
        ReflectionHelpers.setField(screen, "playlist", new Playlist.PlaylistBuilder(own.id, own.name)
                .addTracks(new String[] {stream}, new String[] {"Long"}, new String[1], new String[] {"file"}).build());
        select(0, 12);
        // As on a device, the downloader works on its own thread while the screen goes on.
        FileDownloader downloader = host.service(FileDownloader.class);
        downloader.onStartCommand(shadowOf(host.app()).getNextStartedService(), 0, 1);
        String path = cache().getFilePath(stream);
        await(() -> new File(path).length() > 0);
        select(0, 13);
        downloader.onStartCommand(shadowOf(host.app()).getNextStartedService(), 0, 2);
        await(() -> cache().getItem(stream).state == CacheItem.CacheState.CANCELLED);
        downloader.onDestroy();
        assertFalse(new File(path).exists());
        assertTrue(menu(0).contains(12));
    }

    @Test
    public void refreshReplacesTheListAndReopeningWithinADayLoadsTheSavedOne() {
        openQuiet();
        Playlist before = ReflectionHelpers.getField(screen, "playlist");
        assertEquals("Episode One", before.getItem(5).title);
        assertEquals(PlaylistStatus.SAVED, Audio573480_PlaylistManager.readStatus(host.app()));
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.run();
        assertNull(MenuItemCompat.getActionView(refresh));
        Playlist refreshed = ReflectionHelpers.getField(screen, "playlist");
        assertFalse(refreshed == before);
        assertTrue(refreshed.isSamePlaylist(before));

        AppHost.stopServer();
        controller.pause().stop().destroy();
        openQuiet();
        assertEquals(7, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Episode Two", ((Playlist) ReflectionHelpers.getField(screen, "playlist")).getItem(6).title);
    }
}
