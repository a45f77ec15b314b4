/*
 * Checks how the Audio573464 screen extends its playlist with the episodes of a podcast feed
 * fetched from the local server, saves the result to a private file with a timestamp, and reuses
 * or refetches that file depending on its age. Each test builds a fresh AppHost and opens the
 * screen through open(), which also stores the controller so the test can pause, stop, restart or
 * destroy that same screen. The tests read the screen's playlist field by reflection and compare
 * instances with == to tell a replaced list from a kept one. Some tests stop the server;
 * restartServer starts it again after every test.
 */
package com.soltevo.jalil_palermo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** The screen's expandable playlist: the feed's episodes, the saved file and its age, Refresh. */
@RunWith(RobolectricTestRunner.class)
public class Audio573464RefreshTest {
    /**
     * Name of the private file where the expanded playlist is saved; read() and the tests open it
     * directly to inspect or rewrite its JSON.
     */
    private static final String FILE = "Audio573464_playlist.json";
    private AppHost host;
    private ActivityController<Audio573464> controller;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    /**
     * Runs after every test, including those that never stop the server. Because stopServer is
     * static on AppHost, starting the server again here means the next test begins with the feed
     * reachable.
     */
    @After
    public void restartServer() {
        AppHost.startServer();
    }

    /**
     * Opens the screen with the fromNotification extra, as the track info tests do so that nothing
     * starts playing. host.run() is called before returning so that the list has loaded when the
     * test reads it.
     */
    private Audio573464 open() {
        controller = Robolectric.buildActivity(Audio573464.class,
                new Intent(host.app(), Audio573464.class).putExtra("fromNotification", true)).setup();
        host.run();
        return controller.get();
    }

    /**
     * Uses reflection because the field is private; the returned reference is what the tests
     * compare with == to tell whether the list was replaced.
     */
    private static Playlist playlist(Audio573464 screen) {
        return ReflectionHelpers.getField(screen, "playlist");
    }

    /**
     * The adapter's item count is the number of rows the recycler shows, 7 once the two feed
     * episodes have joined the list.
     */
    private static int rows(Audio573464 screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private PlaylistStatus status() {
        return Audio573464_PlaylistManager.readStatus(host.app());
    }

    @Test
    public void theFeedsEpisodesJoinTheListAndTheSavedFileServesADay() throws Exception {
        Audio573464 screen = open();
        // Rows 5 and 6 hold the feed's two episodes, after the live stream at row 3; the URL check
        // shows an episode plays from the server's podcast path.
        assertEquals(7, rows(screen));
        assertEquals("Stub Radio", playlist(screen).getItem(3).title);
        assertEquals("Episode One", playlist(screen).getItem(5).title);
        assertEquals("http://localhost:8765/podcast/episode2.mp3", playlist(screen).getItemUrl(6));
        assertEquals(PlaylistStatus.SAVED, status());

        // The timestamp of the first save; a later open that reuses the file must leave it
        // unchanged.
        long expanded = new JSONObject(read()).getLong("timestamp");
        // With the server down, the feed cannot be fetched, so "Episode Two" can only come from
        // the saved file, and the unchanged timestamp shows the file was not written again.
        AppHost.stopServer();
        controller.pause().stop().destroy();
        screen = open();
        assertEquals("Episode Two", playlist(screen).getItem(6).title);
        assertEquals(expanded, new JSONObject(read()).getLong("timestamp"));

        Playlist before = playlist(screen);
        // A stop followed by a restart, without destroying the screen, loads a new Playlist
        // instance that still has all 7 rows.
        controller.pause().stop();
        host.run();
        controller.restart();
        host.run();
        assertFalse(playlist(screen) == before);
        assertEquals(7, rows(screen));
    }

    @Test
    public void aSavedFileOlderThanADayIsFetchedAgain() throws Exception {
        open();
        controller.pause().stop().destroy();
        host.run();
        JSONObject saved = new JSONObject(read());
        // 25 hours is 90,000,000 ms, more than a day's 86,400,000 ms. Renaming item 5 marks the
        // file, so if it were reused, "Old Episode" would show instead of the feed's title.
        saved.put("timestamp", System.currentTimeMillis() - 25L * 3600 * 1000);
        saved.getJSONArray("items").getJSONObject(5).put("title", "Old Episode");
        // Mode 0 is Context.MODE_PRIVATE, which replaces the file the screen wrote.
        try (FileOutputStream out = host.app().openFileOutput(FILE, 0)) {
            out.write(saved.toString().getBytes(StandardCharsets.UTF_8));
        }

        Audio573464 screen = open();
        assertEquals("Episode One", playlist(screen).getItem(5).title);
        // A timestamp less than 60,000 ms old shows that the file was fetched and saved again on
        // this open.
        assertTrue(System.currentTimeMillis() - new JSONObject(read()).getLong("timestamp") < 60000);
    }

    @Test
    public void refreshSpinsUntilTheListIsReplaced() {
        Audio573464 screen = open();
        Playlist before = playlist(screen);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(screen.onOptionsItemSelected(refresh));
        // While the refresh runs, the menu item carries an action view; after host.run() it has
        // none again.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.run();
        assertNull(MenuItemCompat.getActionView(refresh));
        // The list is a new instance, yet isSamePlaylist still reports it equal to the old one,
        // since the feed served the same episodes.
        assertFalse(playlist(screen) == before);
        assertTrue(playlist(screen).isSamePlaylist(before));
        assertEquals(7, rows(screen));
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void aFeedThatCannotBeFetchedLeavesTheList() {
        Audio573464 screen = open();
        Playlist before = playlist(screen);
        // Stopping the server first makes the refresh fetch fail.
        AppHost.stopServer();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        host.run();
        assertNull(MenuItemCompat.getActionView(refresh));
        // On a failed fetch the same instance stays in place, and the saved status reports
        // ERROR_EXPANDING rather than SAVED.
        assertTrue(playlist(screen) == before);
        assertEquals(7, rows(screen));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void anEpisodePlaysLikeARemoteFile() {
        Audio573464 screen = open();
        // Row 5 is "Episode One", a feed episode; the service plays it from its URL and reports it
        // as streaming.
        screen.onPlaylistItemSelected(5);
        host.run();
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("Episode One", service.getCurrentTitle());
        assertTrue(service.isStreaming());
    }

    /**
     * Returns the whole saved file decoded as UTF-8 text, so the tests can parse it as JSON.
     */
    private String read() throws Exception {
        try (FileInputStream in = host.app().openFileInput(FILE)) {
            byte[] bytes = new byte[in.available()];
            in.read(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }
}
