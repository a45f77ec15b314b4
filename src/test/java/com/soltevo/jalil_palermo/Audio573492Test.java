/*
 * Robolectric tests for the Audio573492 soundboard screen, driven through its list rows, row menus
 * and toolbar, with SoundboardService doing the playback. setUp resets process-wide state, marks
 * storage as mounted and binds the soundboard service before any screen opens, so every test can
 * read the player directly. tearDown starts the server and resets state again, so a test that
 * stopped the server leaves nothing behind. Actions go through tapRow() or choose(), each followed
 * by host.run(), so the service reacts before assertions. rotate() changes the display rotation to
 * test how recreation and leaving affect playback.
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.MenuItem;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.LinearLayout;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/** The soundboard's jobs, opened as the launcher opens it, with the real services and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class Audio573492Test {
    /**
     * Row 4's episode URL, used as the cache key and as the extra in the download-cancel intent.
     */
    private static final String EPISODE = "http://localhost:8765/podcast/episode1.mp3";
    private static final int EPISODE_ROW = 4;

    private AppHost host;
    /**
     * The bound soundboard service. Tests query it for play state, title, position and repeat
     * mode.
     */
    private SoundboardService player;
    private ActivityController<Audio573492> controller;

    @Before
    public void setUp() {
        // Resets state kept across tests before a new host is made.
        AppHost.freshProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        // The player is bound here, before any screen opens, so it is the same instance the screen
        // uses.
        player = host.bindable(SoundboardService.class);
    }

    @After
    public void tearDown() {
        // Some tests stop the server, so it is started again whatever the test did.
        AppHost.startServer();
        AppHost.freshProcess();
    }

    /** From the notification, so nothing plays on its own. */
    private Audio573492 open() {
        // Built directly instead of from the launcher, with the flag that keeps the board silent
        // on open.
        return open(new Intent(host.app(), Audio573492.class).putExtra("fromNotification", true));
    }

    private Audio573492 open(Intent intent) {
        controller = Robolectric.buildActivity(Audio573492.class, intent).setup();
        host.run();
        return controller.get();
    }

    private static TextView rowTitle(Audio573492 screen, int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Scrolling and idling lay out the row. RecyclerView has no view holder for a position
        // that is not laid out.
        list.scrollToPosition(row);
        AppHost.idle();
        return (TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_title);
    }

    private static boolean bold(TextView text) {
        // A null typeface counts as not bold. The style must be exactly BOLD, so BOLD_ITALIC
        // returns false.
        return (text.getTypeface() != null) && (text.getTypeface().getStyle() == Typeface.BOLD);
    }

    private void tapRow(Audio573492 screen, int row) {
        Screens.tapRow(screen, row);
        host.run();
    }

    /** Chooses the entry of the group from the row's long-press menu, and lets the services work. */
    private void choose(Audio573492 screen, int row, int group) {
        Screens.select(screen, row, group);
        host.run();
    }

    private void rotate(int rotation) {
        Display display = ((WindowManager) host.app().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The screen reads the rotation when it is created or left, so tests set it before
        // recreating or leaving.
        shadowOf(display).setRotation(rotation);
    }

    @Test
    public void launcherOpensTheBoardWithItsAdAndUpReturns() {
        Intent opened = Screens.fromLauncher("Audio 492");
        // The launcher entry "Audio 492" targets this activity. The board has six rows.
        assertEquals(Audio573492.class.getName(), opened.getComponent().getClassName());

        Audio573492 screen = open(opened.putExtra("fromNotification", true));
        assertEquals("Audio 492", screen.getSupportActionBar().getTitle());
        assertEquals(6, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Ad", ((TextView) ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildAt(0)).getText());
        // Up is handled and returns to LauncherActivity.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTappedSoundPlaysInTheSoundboardServiceAndStopsWhenTheUserLeaves() {
        Audio573492 screen = open();
        assertTrue(player.isStopped());
        assertFalse(bold(rowTitle(screen, 0)));
        assertEquals("No track", Screens.text(screen, R.id.track_title));

        tapRow(screen, 1);
        assertTrue(player.isPlaying());
        // A tap plays in the soundboard service with playerType 1, and AudioService stays stopped.
        assertEquals(1, player.playerType);
        assertEquals("Chime Sound", player.getCurrentTitle());
        assertEquals("Chime Sound", Screens.text(screen, R.id.track_title));
        // The row that is playing is drawn in bold.
        assertTrue(bold(rowTitle(screen, 1)));
        assertTrue(host.service(AudioService.class).isStopped());
        tapRow(screen, 0);
        assertEquals("Bell Sound", player.getCurrentTitle());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        // The repeat choice is saved under the SoundBoardActivity preferences.
        assertEquals("ONE_TRACK", screen.getSharedPreferences("com.soltevo.jalil_palermo.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null));

        // A rotation keeps the sound playing through the recreation.
        rotate(Surface.ROTATION_90);
        // Recreated at 90 degrees, the new screen keeps the sound playing and its repeat mode.
        controller.recreate();
        host.run();
        assertTrue(player.isPlaying());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);

        // A plain pause with no rotation change stops the sound.
        controller.pause();
        host.run();
        assertTrue(player.isStopped());

        controller.resume();
        tapRow(controller.get(), 0);
        // userLeaving() (such as Home) also stops it.
        controller.userLeaving();
        host.run();
        assertTrue(player.isStopped());

        // Left while the rotation differs from the one it opened with: destroying it stops the sound.
        controller.resume();
        tapRow(controller.get(), 0);
        rotate(Surface.ROTATION_0);
        // With the rotation changed since opening, pause and stop leave the sound playing, unlike
        // the pause above.
        controller.pause().stop();
        host.run();
        assertTrue(player.isPlaying());
        controller.destroy();
        host.run();
        assertTrue(player.isStopped());
    }

    @Test
    public void trackInfoFromTheRowMenuShowsTheTags() throws InterruptedException {
        Audio573492 screen = open();
        // Group 6 is track info. The dialog loads in the background, so awaitTrackInfo waits for
        // it.
        choose(screen, 0, 6);
        Dialog dialog = Screens.awaitTrackInfo();
        assertEquals("Bell Sound", Screens.shown(dialog, R.id.title_text));
        assertEquals("Jalil Palermo", Screens.shown(dialog, R.id.artist_text));
        assertEquals("Test Tones", Screens.shown(dialog, R.id.album_text));
        assertEquals("2024", Screens.shown(dialog, R.id.year_text));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removes the managed dialog so the next row gets a new one.
        screen.removeDialog(2);

        choose(screen, 2, 6);
        dialog = Screens.awaitTrackInfo();
        // Row 2's tags come from the server file, including year 2022.
        assertEquals("Stub Server", Screens.shown(dialog, R.id.artist_text));
        assertEquals("2022", Screens.shown(dialog, R.id.year_text));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.removeDialog(2);

        choose(screen, 3, 6);
        dialog = Screens.awaitTrackInfo();
        // Row 3 is a stream, so the dialog shows the server status instead of tags.
        assertTrue(Screens.shown(dialog, R.id.shoutcast_text).startsWith("Stream is online"));
        assertNull(Screens.shown(dialog, R.id.artist_text));
    }

    @Test
    public void setAsRingtoneOpensTheAppsWriteSettingsPageAndRefusesAStream() {
        // Write settings are refused, but storage access is granted, so the settings page is the
        // only thing missing.
        Screens.allowWriteSettings(false);
        shadowOf(host.app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio573492 screen = open();
        // Group 1 sets the row as the ringtone, after a confirmation.
        choose(screen, 0, 1);
        Screens.clickPositive();
        ShadowActivity.IntentForResult page = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
        assertEquals(Uri.parse("package:com.soltevo.jalil_palermo"), page.intent.getData());

        Screens.allowWriteSettings(true);
        // Returning from the settings page with permission now allowed completes the pending
        // ringtone change.
        shadowOf(screen).receiveResult(page.intent, Activity.RESULT_OK, null);
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // Group 3 (alarm) on the stream row is refused, and no alarm sound is set.
        choose(screen, 3, 3);
        assertEquals("Unable to set a live stream as the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesThePlayingSoundAndARow() {
        Audio573492 screen = open();
        // Row 0 is tapped first so there is a playing sound to share.
        tapRow(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Bell Sound", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Sharing from a row's menu adds the row's URL after its title.
        choose(screen, 2, 4);
        assertEquals("Listening to Remote Sound http://localhost:8765/audio/remote1.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anEpisodeDownloadsPlaysFromItsCopyStartsOverAndIsDeleted() throws Exception {
        Audio573492 screen = open();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The episode row offers group 11, and the stream row does not offer group 12.
        assertTrue(Screens.menu(screen, EPISODE_ROW).contains(11));
        assertFalse(Screens.menu(screen, 3).contains(12));

        // Download and play: the soundboard's service plays the downloaded copy.
        choose(screen, EPISODE_ROW, 11);
        // Downloading finishes in the background, so the test waits until playback starts.
        host.await(() -> player.isPlaying());
        assertEquals("Episode One", player.getCurrentTitle());
        assertFalse(player.isStreaming());
        assertTrue(host.service(AudioService.class).isStopped());
        List<Integer> groups = Screens.menu(screen, EPISODE_ROW);
        // Once the file is cached, the row offers groups 15, 19 and 18.
        assertTrue(groups.contains(15) && groups.contains(19) && groups.contains(18));

        player.seekTo(12000);
        choose(screen, EPISODE_ROW, 18);
        // Start over (18) resets the position from 12 s to under 1 s and the stored progress to 0.
        assertTrue(player.getPosition() < 1000);
        assertEquals(0, cache.getItem(EPISODE).progress);

        final File file = new File(cache.getFilePath(EPISODE));
        choose(screen, EPISODE_ROW, 17);
        // After groups 17 and 19, the wait ends when both the file and the cache entry are gone.
        choose(screen, EPISODE_ROW, 19);
        host.await(() -> !file.exists() && !cache.isCached(EPISODE));

        // Queued again, it can be cancelled: the downloader is told to drop it.
        Screens.select(screen, EPISODE_ROW, 12);
        // Group 12 is selected without running the host, so the item is still queued and the row
        // offers cancel (13).
        assertTrue(Screens.menu(screen, EPISODE_ROW).contains(13));
        Screens.select(screen, EPISODE_ROW, 13);
        Intent cancel;
        // Skips other service intents recorded earlier until it reaches the downloader's CANCEL
        // request.
        do {
            cancel = shadowOf(host.app()).getNextStartedService();
        } while (!"com.soltevo.jalil_palermo.FileDownloader.action.CANCEL".equals(cancel.getAction()));
        // The cancel request names the episode by its source URL.
        assertEquals(EPISODE, cancel.getStringExtra("com.soltevo.jalil_palermo.extra.FROM_URI"));
    }

    @Test
    public void refreshReplacesTheListAndAReopenWithinADayLoadsTheSavedOne() {
        Audio573492 screen = open();
        // This screen keeps its list in the private field "_playlist".
        Playlist before = ReflectionHelpers.getField(screen, "_playlist");
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(screen.onOptionsItemSelected(refresh));
        // The spinner is shown while the refresh runs and removed once host.run() lets it finish.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.run();
        assertNull(MenuItemCompat.getActionView(refresh));
        Playlist after = ReflectionHelpers.getField(screen, "_playlist");
        assertFalse(after == before);
        assertTrue(after.isSamePlaylist(before));
        // After a refresh, the manager reports the list as saved.
        assertEquals(PlaylistStatus.SAVED, Audio573492_PlaylistManager.readStatus(host.app()));

        // The server is stopped so a reopen can only get its list from saved data.
        AppHost.stopServer();
        controller.pause().stop().destroy();
        screen = open();
        Playlist saved = ReflectionHelpers.getField(screen, "_playlist");
        assertEquals("Episode Two", saved.getItem(5).title);
        // The reopened list has the refreshed list's timestamp, so it is the saved copy and not a
        // new fetch.
        assertEquals(after.timestamp, saved.timestamp);
    }
}
