/*
 * Drives the Audio573468 screen end to end under Robolectric. Each test starts from a fresh
 * AppHost, opens the activity through open(), and calls host.run() or host.await() so the services
 * finish their work before the test checks views, toasts, started intents and service state.
 * Context-menu entries are reached without a real long press: a ContextMenuBuilder is filled
 * through onPlaylistContextMenu, and the first item with the wanted group is passed to
 * onContextItemSelected. Track info is read back as the texts of the dialog's six sections. The
 * server is started again after every test, because two tests stop it.
 */
package com.soltevo.jalil_palermo;

import static org.junit.Assert.assertArrayEquals;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of Audio573468, opened as the launcher opens it, with the real services against the
 * stand-in server: its own manager (under the app's prefix) and its own four track-info helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio573468Test {
    /**
     * The feed episode shown at row 5. Download, share and cache checks are all keyed by this URL.
     */
    private static final String EPISODE = "http://localhost:8765/podcast/episode1.mp3";
    /**
     * Multi-line track info texts are matched with the platform line separator, so the expected
     * strings hold on any host.
     */
    private static final String NL = System.getProperty("line.separator");

    /**
     * Gives each test the application context, the running services, and the run and await loops
     * that settle queued work.
     */
    private AppHost host;
    /**
     * Kept from the last open() so a test can pause, stop and destroy the current screen before
     * opening it again.
     */
    private ActivityController<Audio573468> controller;

    @Before
    public void setUp() {
        // Resets the process first so that service and static state from an earlier test does not
        // leak into this one; external storage is then reported as mounted.
        AppHost.freshProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
    }

    @After
    public void restartServer() {
        // Without this, a test that stopped the server would leave the next test with no server to
        // talk to.
        AppHost.startServer();
    }

    private Audio573468 open(Intent intent) {
        // setup() runs the activity through create, start and resume. The following host.run()
        // lets the manager answer the playlist load, so the returned screen already holds its
        // playlist.
        controller = Robolectric.buildActivity(Audio573468.class, intent).setup();
        host.run();
        return controller.get();
    }

    private Audio573468 open(boolean fromNotification) {
        return open(new Intent(host.app(), Audio573468.class).putExtra("fromNotification", fromNotification));
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /**
     * Running the host after the click means the service has handled the command before the caller
     * asserts.
     */
    private void click(Audio573468 screen, int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    /** Chooses the entry of the given group from the row's long-press menu; false if there is none. */
    private static boolean select(Audio573468 screen, int row, int group) {
        // The row's menu is built directly rather than through a long press; onPlaylistContextMenu
        // fills it for the given row, and the first item of the matching group is the one
        // selected.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onPlaylistContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return screen.onContextItemSelected(menu.getItem(i));
            }
        }
        return false;
    }

    /** Chooses the entry, then lets the services do their work. */
    private void choose(Audio573468 screen, int row, int group) {
        // The assertion makes a missing entry fail with the row and group named, instead of
        // passing quietly.
        assertTrue("row " + row + " offers no entry of group " + group, select(screen, row, group));
        host.run();
    }

    /** Chooses Track info on the row and returns the texts of the dialog's six sections (null: hidden). */
    private String[] trackInfo(Audio573468 screen, int row) throws InterruptedException {
        // Removing managed dialog 2 first makes the screen build the info dialog again for this
        // row, rather than showing the earlier one.
        screen.removeDialog(2);
        choose(screen, row, 6);
        // Waits until the latest dialog is showing and contains the title_text section, which only
        // happens after the services have run.
        host.await(() -> (ShadowDialog.getLatestDialog() != null) && ShadowDialog.getLatestDialog().isShowing()
                && (ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                R.id.description_text};
        String[] shown = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            shown[i] = Screens.shown(dialog, ids[i]);
        }
        // After dismissal the dialog fails the isShowing check, so the next call's await only
        // succeeds once a newly shown dialog appears.
        dialog.dismiss();
        return shown;
    }

    @Test
    public void launcherOpensTheScreenAndUpReturnsToIt() {
        // Finds the launcher entry by its label and confirms it targets this screen.
        Intent opened = Screens.fromLauncher("Audio 468");
        assertEquals(Audio573468.class.getName(), opened.getComponent().getClassName());

        Audio573468 screen = open(opened.putExtra("fromNotification", true));
        assertEquals("Audio 468", screen.getSupportActionBar().getTitle());
        assertEquals("Ad", ((TextView) ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildAt(0)).getText());
        // The home item must be handled, returning true, and must start LauncherActivity.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playbackAndControls() {
        // No playlist yet: the manager has not answered the load request.
        ActivityController<Audio573468> early = Robolectric.buildActivity(Audio573468.class).setup();
        // This screen was never given a host.run(), so the manager has not delivered a playlist
        // and the next button only raises the toast.
        early.get().findViewById(R.id.next).performClick();
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());
        // Destroying the early screen and running the host lets its pending work finish before the
        // real screen opens.
        early.pause().stop().destroy();
        host.run();

        // AutoPlayTrack 1 starts the second of the seven rows, which is why Dusk Chime is showing.
        Audio573468 screen = open(new Intent(host.app(), Audio573468.class).putExtra("AutoPlayTrack", 1));
        assertEquals(7, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Dusk Chime", Screens.text(screen, R.id.track_title));
        click(screen, R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // The current time blinks while paused.
        View time = screen.findViewById(R.id.time_current);
        // Records the current visibility, advances the main looper by 500 ms, and expects the
        // visibility to have flipped.
        int shown = time.getVisibility();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(time.getVisibility() != shown);
        click(screen, R.id.play);
        // Previous from index 1 goes to index 0 (Dawn Chime); next then returns to index 1.
        click(screen, R.id.prev);
        assertEquals("Dawn Chime", service().getCurrentItem().title);
        click(screen, R.id.next);
        assertEquals("Dusk Chime", service().getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true. 12000 ms is 12 seconds, so the
        // current time reads 0:12.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        AppHost.idle();
        assertEquals("0:12", Screens.text(screen, R.id.time_current));

        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        // Repeat mode is stored by its enum name in the preferences named after AudioActivity.
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.soltevo.jalil_palermo.AudioActivity", 0)
                .getString("REPEAT_MODE", null));

        // Left while it plays, reopened from the notification: the screen reattaches.
        controller.pause().stop().destroy();
        // The foreground notification's content intent is the route back to the screen; its saved
        // intent is reopened below.
        Intent reopen = shadowOf(shadowOf(service()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio573468.class.getName(), reopen.getComponent().getClassName());
        screen = open(reopen);
        assertEquals("Dusk Chime", Screens.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(service().isStopped());
        // After stop, the current time resets to 0:00.
        assertEquals("0:00", Screens.text(screen, R.id.time_current));

        // Preparing the remote URL now throws, so selecting row 2 shows the track title followed
        // by the error message.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/audio/remote1.mp3"),
                new IOException("connection refused"));
        screen.onPlaylistItemSelected(2);
        host.run();
        assertEquals("Remote Chime: connection refused", Screens.text(screen, R.id.track_title));
    }

    @Test
    public void trackInfoThroughItsOwnHelpers() throws Exception {
        // Opened from the notification, so nothing starts playing by itself while rows are
        // inspected.
        Audio573468 screen = open(true);
        // Artist, album and year come from the file's tags through the screen's own listener.
        assertArrayEquals(new String[] {"Dawn Chime", "Jalil Palermo", "Test Tones", "2024", null,
                "A short chime bundled with the app."}, trackInfo(screen, 0));
        // Row 2 is the remote file; only its artist and year are checked here.
        String[] remote = trackInfo(screen, 2);
        assertEquals("Stub Server", remote[1]);
        assertEquals("2022", remote[3]);

        // For the live stream, the title section starts with the station name and a blank line,
        // and the stream section carries the server's listener and bitrate lines.
        String[] stream = trackInfo(screen, 3);
        assertTrue(stream[0], stream[0].startsWith("Stand-in Radio" + NL + NL));
        assertTrue(stream[4], stream[4].contains("Max listeners: 32" + NL + "Bitrate: 32 kbps"));

        // No status page: the listener keeps the URL as bad, so it is not asked again.
        String[] silent = trackInfo(screen, 4);
        assertNull(silent[4]);
        assertEquals("http://localhost:8766/stream", screen.lastBadHtml);

        // An asset that cannot be opened: the item's own title and description.
        ReflectionHelpers.setField(screen, "playlist", new Playlist.PlaylistBuilder(Audio573468.class.getName(), "lost")
                .addTracks(new String[] {"missing.mp3"}, new String[] {"Lost Chime"},
                        new String[] {"Not in the assets."}, new String[] {"asset"}).build());
        // The replacement playlist has a single track, so row 0 is the asset that cannot be
        // opened; its artist section stays hidden.
        String[] lost = trackInfo(screen, 0);
        assertEquals("Lost Chime", lost[0]);
        assertEquals("Not in the assets.", lost[5]);
        assertNull(lost[1]);

        // A progress dialog with no item waiting: the failure toast.
        screen.showDialog(3);
        AppHost.idle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void setAsRingtoneNotificationOrAlarm() {
        // Writing system settings is refused at first, so choosing group 1 on row 0 asks first and
        // then opens the system page for this package.
        Screens.allowWriteSettings(false);
        shadowOf(host.app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio573468 screen = open(true);
        choose(screen, 0, 1);
        Screens.clickPositive();
        ShadowActivity.IntentForResult page = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
        assertEquals(Uri.parse("package:" + screen.getPackageName()), page.intent.getData());

        // The permission is granted before the result is delivered; the following host.run() lets
        // the ringtone be set.
        Screens.allowWriteSettings(true);
        shadowOf(screen).receiveResult(page.intent, Activity.RESULT_OK, null);
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        choose(screen, 1, 2);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        // Row 0 with group 3 sets the alarm sound, while row 3 (a live stream) with the same group
        // is refused with a toast.
        choose(screen, 0, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        choose(screen, 3, 3);
        assertEquals("Unable to set a live stream as the alarm sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheNowPlayingTrackAndARow() {
        // Opened without the notification flag, so row 0 is playing and the share item names it.
        Audio573468 screen = open(false);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Dawn Chime",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Sharing row 5 sends its title followed by the episode URL.
        choose(screen, 5, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode One " + EPISODE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsOfAFeedEpisode() throws Exception {
        Audio573468 screen = open(true);
        // Cancelled while the request waits in the downloader's queue: nothing is kept.
        assertTrue(select(screen, 5, 12));
        Intent download = shadowOf(host.app()).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertTrue(select(screen, 5, 13));
        FileDownloader downloader = host.service(FileDownloader.class);
        // The cancel is delivered first (start id 2) and the queued download second (start id 1),
        // so the download finds itself cancelled and nothing is cached.
        downloader.onStartCommand(shadowOf(host.app()).getNextStartedService(), 0, 2);
        downloader.onStartCommand(download, 0, 1);
        host.await(() -> cache().getItem(EPISODE).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache().isCached(EPISODE));
        // Once cancelled, row 5 no longer offers the group 13 entry.
        assertFalse(select(screen, 5, 13));

        choose(screen, 5, 12);
        host.await(() -> cache().isCached(EPISODE));
        File file = new File(cache().getFilePath(EPISODE));
        assertTrue(file.exists());

        // The downloaded episode plays from its copy with the server down.
        AppHost.stopServer();
        ShadowMediaPlayer.addException(DataSource.toDataSource(EPISODE), new IOException("connection refused"));
        choose(screen, 5, 15);
        assertTrue(service().isPlaying());
        assertEquals("Episode One", service().getCurrentItem().title);
        assertFalse(service().isStreaming());
        // The position is moved to 12 s; group 18 then brings it back under one second.
        service().seekTo(12000);
        choose(screen, 5, 18);
        assertTrue(service().getPosition() < 1000);

        // Group 19 removes both the file on disk and the cache entry.
        choose(screen, 5, 19);
        host.await(() -> !file.exists() && !cache().isCached(EPISODE));
    }

    @Test
    public void refreshAndTheSavedPlaylist() {
        Audio573468 screen = open(true);
        // The feed rows are already in the loaded playlist, and the manager reports its saved
        // status.
        Playlist before = ReflectionHelpers.getField(screen, "playlist");
        assertEquals("Episode Two", before.getItem(6).title);
        assertEquals(PlaylistStatus.SAVED, Audio573468_PlaylistManager.readStatus(host.app()));

        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // While the refresh runs, the item shows an action view; it is cleared once the host has
        // run and a new Playlist object replaces the old one.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.run();
        assertNull(MenuItemCompat.getActionView(refresh));
        Playlist refreshed = ReflectionHelpers.getField(screen, "playlist");
        assertFalse(refreshed == before);
        assertEquals(7, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        // Reopened within a day, with the server down: the saved list.
        AppHost.stopServer();
        // Reopening with the server down still yields the episode rows, which come from the saved
        // list.
        controller.pause().stop().destroy();
        screen = open(true);
        assertEquals("Episode One", ((Playlist) ReflectionHelpers.getField(screen, "playlist")).getItem(5).title);
    }
}
