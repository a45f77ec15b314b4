/*
 * Exercises Audio573480 end to end under Robolectric, with AppHost starting the app's services and
 * the local test server and running their pending work after each step. setUp and tearDown both
 * reset process state through AppHost.freshProcess, and tearDown restarts the server, so stopped
 * servers, cached files and stored modes from one test do not reach the next. Every open replaces
 * controller and screen; click, tapRow and choose act on that screen and then run the host, so
 * assertions read settled state. trackInfo turns the info dialog into a list of six section texts
 * so whole dialogs can be compared at once.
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
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The jobs of Audio573480, opened as the launcher opens it, with the real services and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class Audio573480Test {
    /**
     * NL is the platform line separator, used in the expected dialog texts because the info
     * sections join their lines with it.
     */
    private static final String NL = System.getProperty("line.separator");
    private static final String REMOTE = "http://localhost:8765/audio/remote1.mp3";
    /**
     * PREFS names the preferences file that holds the shuffle and repeat modes; Audio573479Test
     * reads the same name.
     */
    private static final String PREFS = "com.soltevo.jalil_palermo.AudioActivity";

    private AppHost host;
    private ActivityController<Audio573480> controller;
    /**
     * screen is set by open to the latest activity; playbackAndControls also assigns it once
     * directly, without a controller.
     */
    private Audio573480 screen;

    @Before
    public void setUp() {
        // freshProcess runs before the host is built so the host starts on cleared state.
        AppHost.freshProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Restarting the server here undoes stopServer in tests that end while it is down, such as
        // the refresh test.
        AppHost.startServer();
        AppHost.freshProcess();
    }

    private Audio573480 open(Intent intent) {
        controller = Robolectric.buildActivity(Audio573480.class, intent).setup();
        // Pending service work runs before the screen is stored, so callers see the playlist and
        // playback already in place.
        host.run();
        screen = controller.get();
        return screen;
    }

    /** Opened as from the notification: nothing starts playing. */
    private Audio573480 openQuiet() {
        return open(Screens.fromLauncher("Audio 480").putExtra("fromNotification", true));
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void tapRow(int row) {
        // tapRow plays the row as a plain tap does, as opposed to choose, which goes through the
        // long-press menu.
        Screens.tapRow(screen, row);
        host.run();
    }

    /** Chooses the row's long-press entry of the group and lets the services do what it asks. */
    private void choose(int row, int group) {
        Screens.select(screen, row, group);
        host.run();
    }

    /** Chooses "Track info" on the row and returns the text of each section (null when hidden). */
    private List<String> trackInfo(int row) throws InterruptedException {
        // Removing managed dialog 2 first makes the activity build a new info dialog for this row
        // rather than reshow the last one.
        screen.removeDialog(2);
        choose(row, 6);
        // The wait also requires title_text in the latest dialog, so a progress dialog shown while
        // the lookup runs does not end it.
        host.await(() -> (ShadowDialog.getLatestDialog() != null) && ShadowDialog.getLatestDialog().isShowing()
                && (ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> shown = new ArrayList<String>();
        // Sections are read in a fixed order: title, artist, album, year, Shoutcast, description;
        // index 4 in the expected lists is therefore the Shoutcast text.
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            shown.add(Screens.shown(dialog, id));
        }
        // Dismissing before returning keeps the next trackInfo call from finding this dialog as
        // the latest showing one.
        dialog.dismiss();
        return shown;
    }

    @Test
    public void theLauncherOpensItAFreshOpenPlaysAndUpReturns() {
        // A launcher intent with no extras auto-plays the first row, Dawn Chime, whose total
        // length shows as "0:30".
        open(Screens.fromLauncher("Audio 480"));
        assertEquals("Audio 480", screen.getSupportActionBar().getTitle());
        assertEquals("Ad", ((TextView) ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildAt(0)).getText());
        assertEquals(7, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(service().isPlaying());
        assertEquals("Dawn Chime", Screens.text(screen, R.id.track_title));
        assertEquals("0:30", Screens.text(screen, R.id.time_total));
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

        // AutoPlayTrack 1 starts the second row, Dusk Chime; pausing then swaps the pause button
        // for play.
        open(Screens.fromLauncher("Audio 480").putExtra("AutoPlayTrack", 1));
        assertEquals("Dusk Chime", service().getCurrentItem().title);
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // While paused the current time blinks: hidden after 600 ms, shown again after another 500
        // ms.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.play);
        assertTrue(service().isPlaying());

        // Tapping row 0 switches to Dawn Chime; next and prev then step one row each way.
        tapRow(0);
        assertEquals("Dawn Chime", Screens.text(screen, R.id.track_title));
        click(R.id.next);
        assertEquals("Dusk Chime", service().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Dawn Chime", service().getCurrentItem().title);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A progress of 12000 ms gives 12000 / 1000 = 12 seconds, shown as "0:12".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        AppHost.idle();
        assertEquals(12, service().getPosition() / 1000);
        assertEquals("0:12", Screens.text(screen, R.id.time_current));
        // Stopping resets the shown time to "0:00".
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(service().isStopped());
        assertEquals("0:00", Screens.text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatGoToTheSharedFileAndATrackThatFailsShowsTheError() {
        openQuiet();
        assertEquals("No track", Screens.text(screen, R.id.track_title));
        // Each indicator click toasts the new mode and writes it to PREFS at once; the menu items
        // then set shuffle off, stored as SEQUENTIAL, and repeat all, which the service's repeat
        // mode follows.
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

        // With an IOException injected for REMOTE, tapping row 2 leaves the service stopped and
        // the title showing the item title, ": " and the message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("connection refused"));
        tapRow(2);
        assertTrue(service().isStopped());
        assertEquals("Far Chime: connection refused", Screens.text(screen, R.id.track_title));
    }

    @Test
    public void leavingWhilePlayingAndComingBackFromTheNotification() {
        open(Screens.fromLauncher("Audio 480"));
        // Destroying the screen leaves the service playing, so its last foreground notification is
        // still there to reopen from.
        controller.pause().stop().destroy();
        assertTrue(service().isPlaying());
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        // The content intent targets Audio573480 itself, so reopening lands on this screen with
        // the track still playing.
        assertEquals(Audio573480.class.getName(), reopen.getComponent().getClassName());
        open(reopen);
        assertEquals("Dawn Chime", Screens.text(screen, R.id.track_title));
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
        // For the radio row the title section is the item title, two line breaks, then the
        // server's name; the Shoutcast section is matched with a pattern because listener counts
        // vary.
        assertTrue(radio.get(0), radio.get(0).startsWith("Chime Radio" + NL + NL + "Stub Radio - "));
        assertTrue(radio.get(4), radio.get(4).matches("Stream is online" + NL + "Listeners: \\d+ \\(\\d+ unique\\)"
                + NL + "Peak listeners: \\d+" + NL + "Max listeners: 32" + NL + "Bitrate: 32 kbps"));
        // A stream without status page gets the item only, and its error keeps it from being asked again.
        List<String> itemOnly = Arrays.asList("Quiet Radio", null, null, null, null,
                "A live stream whose server gives no status page.");
        assertEquals(itemOnly, trackInfo(4));
        List<Runnable> held = new ArrayList<Runnable>();
        // The AsyncTask executor is replaced by one that only collects tasks; held staying empty
        // shows the second request for row 4 starts no background task yet still shows the
        // item-only dialog.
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
        // AppHost.idle lets the failure runnable post its toast and remove dialog 3.
        AppHost.idle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void setAsRingtoneNotificationOrAlarm() {
        // Write-settings is refused while storage is granted, so only the settings step blocks
        // setting the ringtone.
        Screens.allowWriteSettings(false);
        shadowOf(host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openQuiet();
        choose(0, 1);
        Screens.clickPositive();
        // The host also lists the launcher's start among these; the settings page asks for result 50.
        ShadowActivity.IntentForResult page = shadowOf(screen).getNextStartedActivityForResult();
        // getNextStartedActivityForResult returns null once the queue is empty, so this loop ends
        // in a NullPointerException if no request 50 was recorded.
        while (page.requestCode != 50) {
            page = shadowOf(screen).getNextStartedActivityForResult();
        }
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
        assertEquals(Uri.parse("package:com.soltevo.jalil_palermo"), page.intent.getData());
        Screens.allowWriteSettings(true);
        // The ringtone is set although the result is RESULT_CANCELED, so the outcome follows the
        // permission, not the result code.
        shadowOf(screen).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // Group 3 on row 1 sets the alarm sound; group 2 on the stream in row 3 is refused and the
        // notification sound stays unset.
        choose(1, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        choose(3, 2);
        assertEquals("Unable to set a live stream as the notification sound.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void sharesTheNowPlayingTrackAndARow() {
        open(Screens.fromLauncher("Audio 480"));
        shadowOf(screen).clickMenuItem(R.id.share);
        // The share menu item sends "Listening to" and the current title; group 4 on a row adds
        // the track's URL.
        assertEquals("Listening to Dawn Chime", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        choose(2, 4);
        assertEquals("Listening to Far Chime " + REMOTE,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadCancelStartOverAndDelete() throws Exception {
        openQuiet();
        // Row 3, a live stream, offers no entry 12; row 2 does, and once chosen its menu offers 13
        // while the copy is made.
        assertFalse(Screens.menu(screen, 3).contains(12));
        Screens.select(screen, 2, 12);
        assertTrue(Screens.menu(screen, 2).contains(13));
        host.await(() -> cache().isCached(REMOTE));
        File file = new File(cache().getFilePath(REMOTE));
        assertTrue(file.exists());
        // Once cached, the menu offers 14 and 19, the entries used below to play the copy and to
        // delete it.
        assertTrue(Screens.menu(screen, 2).contains(14) && Screens.menu(screen, 2).contains(19));

        // The copy plays with the server down.
        AppHost.stopServer();
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("connection refused"));
        // With the server stopped and REMOTE failing, group 14 still plays, from the file, so the
        // service is not streaming.
        choose(2, 14);
        assertTrue(service().isPlaying());
        assertFalse(service().isStreaming());
        service().seekTo(12000);
        choose(2, 18);
        assertTrue(service().getPosition() < 1000);
        // Starting over from 12 s puts the position under 1000 ms and resets the stored progress
        // of the cache item to 0.
        assertEquals(0, cache().getItem(REMOTE).progress);

        choose(2, 19);
        host.await(() -> !file.exists() && !cache().isCached(REMOTE));
        // After the delete, the file and the cache entry are gone and the menu offers 11 and 12
        // again.
        assertTrue(Screens.menu(screen, 2).contains(11) && Screens.menu(screen, 2).contains(12));

        // The stand-in's stream runs long enough to cancel its download.
        AppHost.startServer();
        String stream = "http://localhost:8765/stream";
        Playlist own = ReflectionHelpers.getField(screen, "playlist");
        ReflectionHelpers.setField(screen, "playlist", new Playlist.PlaylistBuilder(own.id, own.name)
                .addTracks(new String[] {stream}, new String[] {"Long"}, new String[1], new String[] {"file"}).build());
        // Robolectric only records started services, so each queued download intent is taken from
        // the application shadow and handed to the downloader by hand, with start ids 1 and 2.
        Screens.select(screen, 0, 12);
        // As on a device, the downloader works on its own thread while the screen goes on.
        FileDownloader downloader = host.service(FileDownloader.class);
        downloader.onStartCommand(shadowOf(host.app()).getNextStartedService(), 0, 1);
        String path = cache().getFilePath(stream);
        // Waiting for the first bytes makes the cancel reach a download that is under way.
        host.await(() -> new File(path).length() > 0);
        Screens.select(screen, 0, 13);
        downloader.onStartCommand(shadowOf(host.app()).getNextStartedService(), 0, 2);
        // Once the entry reads CANCELLED, onDestroy ends the downloader; the partial file is
        // removed and entry 12 is offered again.
        host.await(() -> cache().getItem(stream).state == CacheItem.CacheState.CANCELLED);
        downloader.onDestroy();
        assertFalse(new File(path).exists());
        assertTrue(Screens.menu(screen, 0).contains(12));
    }

    @Test
    public void refreshReplacesTheListAndReopeningWithinADayLoadsTheSavedOne() {
        openQuiet();
        Playlist before = ReflectionHelpers.getField(screen, "playlist");
        assertEquals("Episode One", before.getItem(5).title);
        // readStatus is given the application context here, while the other test passes the
        // activity.
        assertEquals(PlaylistStatus.SAVED, Audio573480_PlaylistManager.readStatus(host.app()));
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.run();
        assertNull(MenuItemCompat.getActionView(refresh));
        Playlist refreshed = ReflectionHelpers.getField(screen, "playlist");
        assertFalse(refreshed == before);
        assertTrue(refreshed.isSamePlaylist(before));

        // With the server stopped, reopening within the day loads the saved seven-row list;
        // tearDown starts the server again.
        AppHost.stopServer();
        controller.pause().stop().destroy();
        openQuiet();
        assertEquals(7, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Episode Two", ((Playlist) ReflectionHelpers.getField(screen, "playlist")).getItem(6).title);
    }
}
