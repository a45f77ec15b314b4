/*
 * Drives the Audio573493 soundboard end to end under Robolectric, reading results back from the
 * services, the action bar, preferences and the screen's private playlist. Every test opens the
 * screen through open(Intent), which builds the activity with ActivityController.setup() and then
 * calls host.run() before anything is asserted. Rows are reached in two ways: by real clicks on
 * laid-out RecyclerView holders (tapRow, longPress), or by handing a built context menu item
 * straight to the screen (choose). setUp and tearDown bracket each test so that one test's stopped
 * server or cache map does not reach the next.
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
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The soundboard Audio573493, opened as the launcher opens it, playing through SoundboardService. */
@RunWith(RobolectricTestRunner.class)
public class Audio573493Test {
    /**
     * Adapter positions in the six-row list: the share test expects row 2 to carry a remote URL,
     * and the download test checks that row 4 is titled "Episode One".
     */
    private static final int REMOTE_ROW = 2;
    private static final int EPISODE_ROW = 4;
    /**
     * Key under which the cache service tracks the row 4 episode; isCached and getFilePath are
     * both asked with it.
     */
    private static final String EPISODE = "http://localhost:8765/podcast/episode1.mp3";

    private AppHost host;
    /**
     * Kept so tests can drive the lifecycle (pause, userLeaving, recreate, destroy) of the same
     * activity that open() built; every open() replaces it.
     */
    private ActivityController<Audio573493> controller;
    private Audio573493 screen;

    @Before
    public void setUp() {
        // Called before the new AppHost is constructed, so the host is built on the reset state.
        AppHost.freshProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        // Lets the activity's binding to SoundboardService be answered by the host, which is the
        // instance that player() later returns.
        host.bindable(SoundboardService.class);
    }

    @After
    public void tearDown() {
        // Undoes AppHost.stopServer, which the refresh test calls before reopening the screen.
        AppHost.startServer();
        // Registers null under the cache file's name, so the next test does not start from this
        // test's cache map.
        AudioCacheService.registerMap("audio_cache.dat", null);
    }

    /** Opens the soundboard from the launcher's list, as a user does. */
    private Audio573493 openFromLauncher() {
        return open(Screens.fromLauncher("Audio 493"));
    }

    /** Opens it without the fresh start's auto-play, as the notification does. */
    private Audio573493 open() {
        return open(new Intent(host.app(), Audio573493.class).putExtra("fromNotification", true));
    }

    private Audio573493 open(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible;
        // host.run() then lets the work started while opening run before the screen is handed
        // back.
        controller = Robolectric.buildActivity(Audio573493.class, intent).setup();
        host.run();
        screen = controller.get();
        return screen;
    }

    private SoundboardService player() {
        return host.service(SoundboardService.class);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private void tapRow(int row) {
        // Screens.tapRow only clicks; host.run() afterwards lets the playback the click requested
        // take effect before the caller asserts.
        Screens.tapRow(screen, row);
        host.run();
    }

    /** Long-presses the row and picks the entry of the group in the context menu that opens. */
    private void longPress(int row, int group) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // list is scrolled and the looper idled before asking for the holder.
        list.scrollToPosition(row);
        AppHost.idle();
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        AppHost.idle();
        // The long press shows the context menu as an AlertDialog whose list items are the
        // MenuItems, so an entry is matched by its group id and clicked by position.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getGroupId() == group) {
                menu.getListView().performItemClick(null, i, i);
                host.run();
                return;
            }
        }
        // Reached only when no entry has the group, so the test fails and names the row rather
        // than silently doing nothing.
        throw new AssertionError("no entry of group " + group + " in the menu of row " + row);
    }

    private void choose(int row, int group) {
        // Unlike longPress, no dialog is shown: the menu is built and its item is passed straight
        // to onContextItemSelected.
        Screens.select(screen, row, group);
        host.run();
    }

    @Test
    public void launcherOpensTheSoundboardAndUpReturnsToIt() {
        openFromLauncher();
        assertEquals("Audio 493", screen.getSupportActionBar().getTitle());
        // Six rows is also the size the refresh test expects once the saved list is reloaded.
        assertEquals(6, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Ad", ((TextView) ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildAt(0)).getText());
        // The home button is handled (it returns true) by starting LauncherActivity, which is
        // checked as the next started activity.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTappedSoundPlaysInTheSoundboardServiceAndStopsWhenTheUserLeaves() {
        open();
        // Opened through the notification path, so nothing plays until a row is tapped.
        assertTrue(player().isStopped());
        assertEquals("No track", Screens.text(screen, R.id.track_title));
        tapRow(1);
        assertTrue(player().isPlaying());
        assertEquals("Gong Sound", player().getCurrentTitle());
        assertEquals("Gong Sound", Screens.text(screen, R.id.track_title));
        assertEquals(1, player().playerType);
        // Playing a row uses SoundboardService only; the general AudioService is left stopped.
        assertTrue(host.service(AudioService.class).isStopped());
        tapRow(0);
        assertEquals("Bell Sound", player().getCurrentTitle());

        // Pausing stops the sound and resuming does not restart it, which is why row 0 is tapped
        // again before the userLeaving check.
        controller.pause();
        host.run();
        assertTrue(player().isStopped());
        controller.resume();
        tapRow(0);
        controller.userLeaving();
        host.run();
        assertTrue(player().isStopped());

        // A rotation keeps the sound playing in the recreated screen.
        tapRow(1);
        WindowManager windows = (WindowManager) screen.getSystemService(Context.WINDOW_SERVICE);
        shadowOf(windows.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // Recreating after the rotation keeps the sound playing; only the final destroy stops it.
        controller.recreate();
        host.run();
        assertTrue(player().isPlaying());
        controller.pause().stop().destroy();
        host.run();
        assertTrue(player().isStopped());
    }

    @Test
    public void repeatFromTheMenuIsKeptInTheSoundboardsPreferences() {
        open();
        tapRow(0);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        // The setting is kept in the preferences file named for SoundBoardActivity, not for this
        // class, under the key REPEAT_MODE.
        assertEquals("ONE_TRACK", screen.getSharedPreferences("com.soltevo.jalil_palermo.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void trackInfoFromARowShowsTheAssetsTags() throws Exception {
        open();
        longPress(0, 6);
        // The info dialog appears only after its tags are read, so awaitTrackInfo polls for up to
        // 20 seconds instead of reading the latest dialog at once.
        Dialog dialog = Screens.awaitTrackInfo();
        assertEquals("Bell Sound", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Jalil Palermo", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Test Tones", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2024", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        // An asset track has no stream section, so that view is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmThroughThePermissionPath() {
        open();
        // Writing settings is denied first, so setting the ringtone has to detour through the
        // explanation dialog and the system settings page opened for a result.
        Screens.allowWriteSettings(false);
        shadowOf(host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        longPress(0, 1);
        Screens.clickPositive();
        host.run();
        ShadowActivity.IntentForResult page = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
        assertEquals(Uri.parse("package:com.soltevo.jalil_palermo"), page.intent.getData());
        // The switch is turned on before the result is delivered; on RESULT_OK the pending
        // ringtone is then set.
        Screens.allowWriteSettings(true);
        shadowOf(screen).receiveResult(page.intent, Activity.RESULT_OK, null);
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // With the permission now held, row 1 sets the alarm sound directly, with no dialog.
        longPress(1, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        // Row 3 is a live stream: a toast refuses it and the notification sound stays unset.
        longPress(3, 2);
        assertEquals("Unable to set a live stream as the notification sound.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void sharesThePlayingSoundAndARow() {
        open();
        tapRow(0);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Bell Sound",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Sharing a row from its menu adds the remote URL after the title, while the share menu
        // for the playing sound gives the title alone.
        longPress(REMOTE_ROW, 4);
        assertEquals("Listening to Remote Sound http://localhost:8765/audio/remote1.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anEpisodeIsDownloadedPlayedFromItsCopyStartedOverAndDeleted() throws Exception {
        open();
        // The playlist is read by reflection so the test can check that EPISODE_ROW really is the
        // episode before acting on it.
        assertEquals("Episode One", ((Playlist) ReflectionHelpers.getField(screen, "playlist")).getItem(EPISODE_ROW).title);
        choose(EPISODE_ROW, 11);
        // The download runs in the background, so the test waits for playback; afterwards the
        // episode plays from the cached copy rather than as a stream.
        host.await(() -> player().isPlaying());
        assertEquals("Episode One", player().getCurrentTitle());
        assertFalse(player().isStreaming());
        assertTrue(cache().isCached(EPISODE));

        // Worked case: after seeking to 12000 ms, the group 18 entry must bring the position back
        // under 1000 ms, so it restarts the episode instead of resuming it.
        player().seekTo(12000);
        choose(EPISODE_ROW, 18);
        assertTrue(player().getPosition() < 1000);
        choose(EPISODE_ROW, 17);
        assertTrue(player().isStopped());
        choose(EPISODE_ROW, 15);
        assertTrue(player().isPlaying());
        assertFalse(player().isStreaming());

        // The path is read while the entry still exists; the wait then requires both the file to
        // be gone and the entry to no longer count as cached.
        final File file = new File(cache().getFilePath(EPISODE));
        choose(EPISODE_ROW, 19);
        host.await(() -> !file.exists() && !cache().isCached(EPISODE));

        // Cancel: the stand-in's stream, as a file, downloads long enough to be cancelled.
        final String url = "http://localhost:8765/stream";
        Playlist own = ReflectionHelpers.getField(screen, "playlist");
        // Keeps the screen's playlist id and name, so that only the track list differs.
        ReflectionHelpers.setField(screen, "playlist", new Playlist.PlaylistBuilder(own.id, own.name)
                .addTracks(new String[]{url}, new String[]{"Long"}, new String[]{""}, new String[]{"file"}).build());
        // Under Robolectric, startService only records the intent, so the test takes each recorded
        // intent and hands it to FileDownloader.onStartCommand itself, first to start the download
        // and then to cancel it.
        Screens.select(screen, 0, 12);
        FileDownloader downloader = host.service(FileDownloader.class);
        downloader.onStartCommand(shadowOf(host.app()).getNextStartedService(), 0, 1);
        host.await(() -> cache().getItem(url).state == CacheItem.CacheState.DOWNLOADING);
        Screens.select(screen, 0, 13);
        downloader.onStartCommand(shadowOf(host.app()).getNextStartedService(), 0, 2);
        host.await(() -> cache().getItem(url).state == CacheItem.CacheState.CANCELLED);
        downloader.onDestroy();
        // After the cancelled download and the downloader's onDestroy, no partial file is left at
        // the cache path.
        assertFalse(new File(cache().getFilePath(url)).exists());
    }

    @Test
    public void refreshReplacesTheListAndReopeningWithinADayLoadsTheSavedOne() {
        open();
        Playlist before = ReflectionHelpers.getField(screen, "playlist");
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // While the refresh loads, the menu item shows an action view; host.run() lets the load
        // finish, which removes it.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.run();
        assertNull(MenuItemCompat.getActionView(refresh));
        Playlist refreshed = ReflectionHelpers.getField(screen, "playlist");
        // A refresh installs a new Playlist object and marks the manager's status SAVED.
        assertFalse(refreshed == before);
        assertEquals(PlaylistStatus.SAVED, Audio573493_PlaylistManager.readStatus(host.app()));

        controller.pause().stop().destroy();
        // With the server stopped, the reopened screen can only get its list from what was saved,
        // which shows in the matching timestamp and the six rows.
        AppHost.stopServer();
        open();
        Playlist loaded = ReflectionHelpers.getField(screen, "playlist");
        assertEquals(refreshed.timestamp, loaded.timestamp);
        assertEquals(6, loaded.size());
    }
}
