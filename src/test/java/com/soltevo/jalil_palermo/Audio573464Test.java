/*
 * Covers the main jobs of the Audio573464 screen, each opened through an ActivityController bound
 * to the AudioService that the host holds: opening from the launcher, showing the playlist,
 * auto-play, play, pause and stop, next and previous, seeking, shuffle and repeat kept in
 * preferences, playback errors, sharing, the foreground notification and recreation. open(boolean)
 * decides whether the screen opens as from the notification, which leaves playback stopped, or as
 * a fresh open, which plays the first track. Each helper that acts on the screen calls host.run()
 * afterwards, so the service's answers are visible before the assertions.
 */
package com.soltevo.jalil_palermo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

/** The jobs of the first audio screen, opened as the launcher opens it, with the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio573464Test {
    private AppHost host;
    /**
     * Set by every open() call, so recreate, pause or destroy act on the screen opened last.
     */
    private ActivityController<Audio573464> controller;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    /**
     * true adds the fromNotification extra, which opens without starting playback; false opens
     * plainly, which plays the first track or the one named by AutoPlayTrack.
     */
    private Audio573464 open(boolean fromNotification) {
        Intent intent = new Intent(host.app(), Audio573464.class);
        if (fromNotification) {
            intent.putExtra("fromNotification", true);
        }
        return open(intent);
    }

    private Audio573464 open(Intent intent) {
        controller = Robolectric.buildActivity(Audio573464.class, intent).setup();
        host.run();
        return controller.get();
    }

    /**
     * The service instance that the host holds, the same one the screen binds to.
     */
    private AudioService service() {
        return host.service(AudioService.class);
    }

    private void click(Audio573464 screen, int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    /**
     * Taps a row through Screens and runs the host, so the service has started the track when the
     * test checks it.
     */
    private void tapRow(Audio573464 screen, int index) {
        Screens.tapRow(screen, index);
        host.run();
    }

    @Test
    public void launcherOpensTheScreenAndUpReturnsToIt() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.screen_list);
        assertEquals("Audio 464", list.getItemAtPosition(0));
        // The click does not open the screen itself; the launcher's started intent is taken and
        // opened with open(Intent), so the screen gets exactly the launcher's extras.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio573464.class.getName(), opened.getComponent().getClassName());

        Audio573464 screen = open(opened);
        assertEquals("Audio 464", screen.getSupportActionBar().getTitle());
        // The ad layout's first child is a TextView reading "Ad".
        assertEquals("Ad", ((TextView) ((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildAt(0)).getText());
        // Up starts the launcher again and finishes this screen, and onOptionsItemSelected reports
        // the item as handled.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void showsThePlaylistAndNoTrackUntilSomethingPlays() {
        Audio573464 screen = open(true);
        assertEquals(7, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("No track", Screens.text(screen, R.id.track_title));
        assertTrue(service().isStopped());
    }

    @Test
    public void freshOpenPlaysTheFirstTrackOrTheRequestedOne() {
        // AutoPlayTrack 1 plays row 1, "Evening Tone"; the Stop menu item then stops it before the
        // next open.
        Audio573464 screen = open(new Intent(host.app(), Audio573464.class).putExtra("AutoPlayTrack", 1));
        assertEquals("Evening Tone", service().getCurrentItem().title);
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();

        screen = open(false);
        assertTrue(service().isPlaying());
        assertEquals("Morning Tone", Screens.text(screen, R.id.track_title));
        // The first track lasts 30 s, shown as "0:30".
        assertEquals("0:30", Screens.text(screen, R.id.time_total));

        // Opened again while the list plays, with the service connecting only after the list has
        // arrived: the playback goes on.
        controller.pause().stop().destroy();
        ComponentName name = new ComponentName(host.app(), AudioService.class);
        // An unbindable component keeps the service from connecting on its own, so the test can
        // connect it later by hand, once the playlist field is already set.
        shadowOf(host.app()).declareComponentUnbindable(name);
        screen = open(new Intent(host.app(), Audio573464.class).putExtra("AutoPlayTrack", 1));
        assertNotNull(ReflectionHelpers.getField(screen, "playlist"));
        ServiceConnection connection = ReflectionHelpers.getField(screen, "audioServiceConnection");
        // Although this intent asks for track 1, the service keeps playing "Morning Tone": a
        // screen opened during playback does not restart it.
        connection.onServiceConnected(name, service().onBind(new Intent()));
        host.run();
        assertEquals("Morning Tone", service().getCurrentItem().title);
    }

    @Test
    public void rowPlayPauseAndStop() {
        Audio573464 screen = open(true);
        tapRow(screen, 1);
        assertTrue(service().isPlaying());
        assertEquals("Evening Tone", Screens.text(screen, R.id.track_title));
        // While a track plays, the pause button is the one shown; after a pause the play button
        // shows instead.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(screen, R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        assertTrue(service().isPlaying());
        assertEquals("Evening Tone", service().getCurrentItem().title);

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(service().isStopped());
        // Stop resets the current time to "0:00".
        assertEquals("0:00", Screens.text(screen, R.id.time_current));
    }

    @Test
    public void withoutAPlaylistYetPreviousSaysThereIsNone() {
        // The manager has not answered the screen's load request yet.
        Audio573464 screen = Robolectric.buildActivity(Audio573464.class).setup().get();
        screen.findViewById(R.id.prev).performClick();
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nextAndPreviousGoToTheServiceOrMoveOnlyTheCursor() {
        Audio573464 screen = open(false);
        click(screen, R.id.next);
        assertEquals("Evening Tone", service().getCurrentItem().title);
        click(screen, R.id.prev);
        assertEquals("Morning Tone", service().getCurrentItem().title);

        // Once the service holds another playlist, Next moves only the screen's own cursor to
        // index 1 and leaves the service's playlist in place, which the == check proves.
        Playlist other = new Playlist.PlaylistBuilder("other.Screen", "other").build();
        service().setPlaylist(other);
        click(screen, R.id.next);
        Playlist own = ReflectionHelpers.getField(screen, "playlist");
        assertEquals(1, own.getCurrentIndex());
        assertTrue(service().getPlaylist() == other);
    }

    @Test
    public void seekBarSeeksAndTheTimesFollow() {
        Audio573464 screen = open(false);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek bar's range is the track length in milliseconds.
        assertEquals(AppHost.TRACK_MILLIS, seekBar.getMax());
        // A user change to 12,000 ms seeks the service to 12 s, shown as "0:12" once the main
        // looper has idled.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        AppHost.idle();
        assertEquals(12, service().getPosition() / 1000);
        assertEquals("0:12", Screens.text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAndTheServiceFollowsThem() {
        Audio573464 screen = open(false);
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        // The shuffle choice is stored in the preferences named after AudioActivity, under
        // PLAYLIST_MODE, here as "SEQUENTIAL".
        assertEquals("SEQUENTIAL", screen.getSharedPreferences("com.soltevo.jalil_palermo.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));

        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        // Idling 1 s past the track length lets the track end; with ONE_TRACK repeat the same
        // track starts again and keeps playing.
        ShadowLooper.idleMainLooper(AppHost.TRACK_MILLIS + 1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("Morning Tone", service().getCurrentItem().title);
        assertTrue(service().isPlaying());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        // Row 6 is the last of 7, so with repeat off the service stops when it ends, and "OFF" is
        // stored under REPEAT_MODE.
        tapRow(screen, 6);
        ShadowLooper.idleMainLooper(AppHost.TRACK_MILLIS + 1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(service().isStopped());
        assertEquals("OFF", screen.getSharedPreferences("com.soltevo.jalil_palermo.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void aTrackThatCannotPlayShowsTheServiceError() {
        // The registered exception makes the remote track at row 2 fail. The title line then shows
        // the track title and the error message joined by ": ", and the service stays stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/audio/remote1.mp3"),
                new IOException("connection refused"));
        Audio573464 screen = open(true);
        tapRow(screen, 2);
        assertTrue(service().isStopped());
        assertEquals("Remote Tone: connection refused", Screens.text(screen, R.id.track_title));
    }

    @Test
    public void sharesTheNowPlayingTrackAndARow() {
        Audio573464 screen = open(false);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is "Listening to " followed by the current title.
        assertEquals("Listening to Morning Tone", share.getStringExtra(Intent.EXTRA_TEXT));

        RoboMenuItem row = new RoboMenuItem(2);
        // Group 4 shares the chosen row instead of the playing track, and its text adds the row's
        // URL after the title.
        row.setGroupId(4);
        screen.onContextItemSelected(row);
        assertEquals("Listening to Remote Tone http://localhost:8765/audio/remote1.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void playbackGoesOnAndTheNotificationReopensTheScreen() {
        open(false);
        // Destroying the screen leaves the service playing in the foreground, and its
        // notification's content intent carries fromNotification set to true.
        controller.pause().stop().destroy();
        assertTrue(service().isPlaying());
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertNotNull(notification);
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        // Reopening from that intent shows the playing track with the pause button, without
        // restarting playback.
        Audio573464 screen = open(reopen);
        assertEquals("Morning Tone", Screens.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(service().isPlaying());
    }

    @Test
    public void rotationKeepsTheTitleLineAndTheState() {
        Audio573464 screen = open(false);
        click(screen, R.id.pause);
        // After the screen is recreated while paused, the new instance shows the same title line
        // and the service stays paused.
        controller.recreate();
        host.run();
        screen = controller.get();
        assertEquals("Morning Tone", Screens.text(screen, R.id.track_title));
        assertTrue(service().isPaused());
        assertFalse(service().isPlaying());
    }
}
