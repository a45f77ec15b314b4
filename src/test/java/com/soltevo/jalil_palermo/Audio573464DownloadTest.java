/*
 * Drives the first audio screen through its row menus and checks what each download action leaves
 * behind. The checks cover notifications, progress broadcasts, the cache service's item state, the
 * file in the app's external audio folder, the menu groups offered afterwards and the player's
 * state. Each test starts from a cleared process state with mounted external storage and a new
 * AppHost. tearDown restarts the server without the stub.www override and clears that state again,
 * so a test that swaps the served folder leaves the next one unaffected. Selections are followed
 * by host.run or host.await because the services receive their intents only when the host delivers
 * them.
 */
package com.soltevo.jalil_palermo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Downloads on the first audio screen, chosen from a row's menu as a user chooses them, with the
 * real cache service, downloader and playback service against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio573464DownloadTest {
    /**
     * The tests rely on row 2 of the screen's playlist holding this address: selecting that row's
     * group 12 must cache REMOTE.
     */
    private static final String REMOTE = "http://localhost:8765/audio/remote1.mp3";
    private static final int REMOTE_ROW = 2;

    /**
     * Gives each test its own folder, deleted afterwards, for the larger file the server is
     * pointed at.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private AppHost host;

    @Before
    public void setUp() throws IOException {
        // The state is cleared before the host is built, so the new services register against an
        // empty cache registry and a new broadcast manager; storage is mounted since the copy is
        // expected in the app's external files folder.
        AppHost.freshProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Clearing stub.www between stop and start makes the restarted server serve its default
        // folder again after a test pointed it at a temporary one.
        AppHost.stopServer();
        System.clearProperty("stub.www");
        AppHost.startServer();
        AppHost.freshProcess();
    }

    private Audio573464 open() {
        // setup() takes the activity through creation and resume; run() then delivers what it
        // started or bound, so the services exist before a test selects anything.
        Intent intent = new Intent(host.app(), Audio573464.class).putExtra("fromNotification", true);
        Audio573464 screen = Robolectric.buildActivity(Audio573464.class, intent).setup().get();
        host.run();
        return screen;
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    /** Gives the screen a playlist of remote files at the given addresses of the stand-in server. */
    private static void useFiles(Audio573464 screen, String... urls) {
        // The screen's own playlist id and name are kept and only its tracks are replaced, each
        // address as a track of type file, so row i then holds urls[i].
        Playlist own = ReflectionHelpers.getField(screen, "playlist");
        String[] types = new String[urls.length];
        Arrays.fill(types, "file");
        ReflectionHelpers.setField(screen, "playlist", new Playlist.PlaylistBuilder(own.id, own.name)
                .addTracks(urls, urls, new String[urls.length], types).build());
    }

    /**
     * Leaves the screen with REMOTE fully cached, for tests that start from a downloaded copy;
     * await fails the test if caching never completes.
     */
    private Audio573464 downloadRemote() throws InterruptedException {
        Audio573464 screen = open();
        Screens.select(screen, REMOTE_ROW, 12);
        host.await(() -> cache().isCached(REMOTE));
        return screen;
    }

    @Test
    public void downloadShowsItsProgressAndKeepsTheFileInTheAppsFolder() throws Exception {
        Audio573464 screen = open();
        // A file larger than the downloader's 2 MiB progress step, so that one step is reported.
        byte[] tone = Files.readAllBytes(new File("stubs/www/audio/remote1.mp3").toPath());
        // Arrays.copyOf cuts or zero-pads the tone to exactly 3145728 bytes, the size the progress
        // maximum must report and the content the copy must match.
        byte[] big = Arrays.copyOf(tone, 3 * 1024 * 1024);
        File www = temp.newFolder("www");
        new File(www, "audio").mkdirs();
        Files.write(new File(www, "audio/remote1.mp3").toPath(), big);
        // The server reads stub.www when it starts, so after the restart the same REMOTE address
        // serves the larger file.
        AppHost.stopServer();
        System.setProperty("stub.www", www.getPath());
        AppHost.startServer();

        final NotificationManager notifications = (NotificationManager) cache().getSystemService(Context.NOTIFICATION_SERVICE);
        final List<Notification> shown = new ArrayList<Notification>();
        IntentFilter progress = new IntentFilter("com.soltevo.jalil_palermo.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        // The notification is captured at each progress broadcast, so the checks below see its
        // state at that step rather than only its final form.
        LocalBroadcastManager.getInstance(host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            }
        }, progress);

        // Selecting 12 must bring the cache service to the foreground with a Downloading
        // notification at once, before any host.run, and switch the row's menu to offer 13 while
        // the download runs.
        assertTrue(Screens.menu(screen, REMOTE_ROW).contains(11));
        Screens.select(screen, REMOTE_ROW, 12);
        assertFalse(shadowOf(cache()).isForegroundStopped());
        assertEquals("Downloading", shadowOf(cache()).getLastForegroundNotification().extras
                .getString(Notification.EXTRA_TITLE));
        assertTrue(Screens.menu(screen, REMOTE_ROW).contains(13));

        host.await(() -> cache().isCached(REMOTE));
        // With 3 MiB and a 2 MiB step exactly one progress broadcast is expected, showing the file
        // name, a maximum equal to the file size and progress of at least one step.
        assertEquals(1, shown.size());
        Bundle extras = shown.get(0).extras;
        assertTrue(extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("remote1.mp3"));
        assertEquals(big.length, extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(extras.getInt(Notification.EXTRA_PROGRESS) >= 2 * 1024 * 1024);
        assertTrue(shadowOf(cache()).isForegroundStopped());

        // The copy must land in the audio subfolder of the external files folder and match the
        // served bytes exactly; afterwards the menu offers 15 and 19 instead of 11 to 13.
        File file = new File(cache().getFilePath(REMOTE));
        assertEquals(new File(host.app().getExternalFilesDir(null), "audio"), file.getParentFile());
        assertArrayEquals(big, Files.readAllBytes(file.toPath()));
        List<Integer> groups = Screens.menu(screen, REMOTE_ROW);
        assertTrue(groups.contains(15) && groups.contains(19));
        assertFalse(groups.contains(11) || groups.contains(12) || groups.contains(13));
    }

    @Test
    public void downloadAndPlayPlaysTheCopyOnceDownloaded() throws Exception {
        Audio573464 screen = open();
        // Playback must not start at once: the player stays stopped until the download ends, then
        // plays a copy that is not streamed.
        Screens.select(screen, REMOTE_ROW, 11);
        assertTrue(player().isStopped());
        host.await(() -> player().isPlaying());
        assertEquals("Remote Tone", player().getCurrentItem().title);
        assertFalse(player().isStreaming());
        assertTrue(cache().isCached(REMOTE));
    }

    @Test
    public void cancellingARunningDownloadLeavesNoFile() throws Exception {
        // The stand-in's stream runs for seconds, long enough to cancel it while it downloads.
        String url = "http://localhost:8765/stream";
        Audio573464 screen = open();
        useFiles(screen, url);
        Screens.select(screen, 0, 12);
        // As on a device, the downloader works on its own thread while the screen goes on.
        Intent request = shadowOf(host.app()).getNextStartedService();
        // The request is handed to one downloader instance directly rather than through host.run,
        // and the cancel request below goes to that same instance with start id 2.
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        FileDownloader downloader = host.service(FileDownloader.class);
        downloader.onStartCommand(request, 0, 1);
        String path = cache().getFilePath(url);
        // Waiting for a non-empty file ensures the transfer is under way, so the cancel lands
        // mid-download while the state is still DOWNLOADING.
        host.await(() -> new File(path).length() > 0);
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache().getItem(url).state);

        Screens.select(screen, 0, 13);
        // The cancel intent queued by selecting 13 is delivered by hand too; only after CANCELLED
        // is the downloader destroyed and the partial file checked.
        downloader.onStartCommand(shadowOf(host.app()).getNextStartedService(), 0, 2);
        host.await(() -> cache().getItem(url).state == CacheItem.CacheState.CANCELLED);
        downloader.onDestroy();
        assertFalse(new File(path).exists());
        assertFalse(cache().isCached(url));
        assertTrue(shadowOf(cache()).isForegroundStopped());
        assertTrue(Screens.menu(screen, 0).contains(12));
    }

    @Test
    public void deletesTheDownloadedFile() throws Exception {
        Audio573464 screen = downloadRemote();
        final File file = new File(cache().getFilePath(REMOTE));
        assertTrue(file.exists());

        // Deletion is awaited because it completes through the services; both file and cache entry
        // must go, and the row falls back to 11 and 12.
        Screens.select(screen, REMOTE_ROW, 19);
        host.await(() -> !file.exists() && !cache().isCached(REMOTE));
        List<Integer> groups = Screens.menu(screen, REMOTE_ROW);
        assertTrue(groups.contains(11) && groups.contains(12));
        assertFalse(groups.contains(19));
    }

    @Test
    public void startOverRewindsAndResetsTheStoredProgress() throws Exception {
        // A progress of 12000 ms is saved under the registry's file name before the screen opens,
        // so the assert below shows the cache service loaded it.
        AudioCacheMap stored = new AudioCacheMap(null);
        stored.setProgress(REMOTE, 12000);
        AudioCacheSaver.save(host.app(), "audio_cache.dat", stored);
        Audio573464 screen = open();
        assertEquals(12000, cache().getItem(REMOTE).progress);

        Screens.select(screen, REMOTE_ROW, 14);
        host.run();
        // 12000 lies within the 30000 ms AppHost gives every simulated track; selecting 18 must
        // then reset stored progress to 0 and restart within the first second while still playing.
        player().seekTo(12000);
        Screens.select(screen, REMOTE_ROW, 18);
        host.run();
        assertEquals(0, cache().getItem(REMOTE).progress);
        assertTrue(player().getPosition() < 1000);
        assertTrue(player().isPlaying());
    }

    @Test
    public void aDownloadedTrackPlaysFromItsCopyWithTheServerDown() throws Exception {
        Audio573464 screen = downloadRemote();
        // With the server down and the simulated player failing on the remote address, playback
        // can succeed only from the local copy.
        AppHost.stopServer();
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("connection refused"));

        Screens.select(screen, REMOTE_ROW, 15);
        host.run();
        assertTrue(player().isPlaying());
        assertEquals("Remote Tone", player().getCurrentItem().title);
        assertFalse(player().isStreaming());
    }

    @Test
    public void aMissingFileOrAWebPageGivesAnErrorAndKeepsNoFile() throws Exception {
        // Each failing address is downloaded in turn and must end in ERROR, with a toast naming
        // the cause, no file and the row offering 12 again.
        String[] urls = {"http://localhost:8765/audio/missing.mp3", "http://localhost:8765/audio/page.mp3"};
        String[] messages = {"404", "text/html"};
        Audio573464 screen = open();
        useFiles(screen, urls);
        for (int row = 0; row < urls.length; row++) {
            final String url = urls[row];
            Screens.select(screen, row, 12);
            host.await(() -> cache().getItem(url).state == CacheItem.CacheState.ERROR);
            String toast = ShadowToast.getTextOfLatestToast();
            assertNotNull(toast);
            assertTrue(toast, toast.contains(messages[row]));
            assertFalse(new File(cache().getFilePath(url)).exists());
            assertFalse(cache().isCached(url));
            assertTrue(Screens.menu(screen, row).contains(12));
        }
        // The audio folder must be empty after both failures, which checks for leftovers beyond
        // the two paths tested above.
        assertEquals(0, new File(host.app().getExternalFilesDir(null), "audio").list().length);
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }
}
