/*
 * Tests Playlist as a plain object built by PlaylistBuilder from four parallel arrays: file or
 * URL, title, a second text, and type. The tests advance it under the repeat modes and under
 * shuffle, write and read it through PlaylistStore, and build it from a "feed" entry, which needs
 * the local server started.
 */
package com.soltevo.jalil_palermo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The play order under shuffle and repeat, and the saved playlist file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a list of the given size with files t0.mp3 onward and titles T0 onward; the titles
     * also fill the second text column.
     */
    private static Playlist playlist(int tracks) {
        String[] files = new String[tracks];
        String[] texts = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "t" + i + ".mp3";
            texts[i] = "T" + i;
            types[i] = "asset";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("owner.Screen", "key");
        return builder.addTracks(files, texts, texts, types).build();
    }

    @Test
    public void repeatModesDecideWhatFollowsTheLastTrack() {
        Playlist list = playlist(3);
        list.repeatMode = Playlist.RepeatMode.OFF;
        // Worked case with three tracks and repeat OFF: a fresh list's first advance lands on 0,
        // while from index 2 neither a completed track nor a manual skip moves on, and both return
        // false.
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        assertFalse(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertFalse(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 2 when a track completes; ALL_TRACKS wraps a manual skip from 2 to
        // 0, and previous wraps 0 back to 2.
        assertTrue(list.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingWithTheCurrentOne() {
        Playlist list = playlist(8);
        list.setCurrentIndex(5);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffle starts from current index 5; the loop fails on the first repeated index, so
        // reaching 8 distinct indices shows that each track, including the current one, is played
        // exactly once.
        list.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(list.getCurrentIndex());
        while (list.advance(Playlist.AdvanceReason.COMPLETED)) {
            assertTrue(played.add(list.getCurrentIndex()));
        }
        assertEquals(8, played.size());
    }

    @Test
    public void aSavedPlaylistReadsBackWithItsOwnTime() throws Exception {
        Playlist list = playlist(3);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(1);
        // The list is shuffled before writing, so hasSameOrder below checks that the shuffled
        // order is saved, not just the tracks.
        list.shuffle();
        new Playlist.PlaylistStore(list).write(RuntimeEnvironment.getApplication(), "p.json");

        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.read(RuntimeEnvironment.getApplication(), "p.json");
        Playlist read = store.toPlaylist(RuntimeEnvironment.getApplication());
        assertEquals(list.timestamp, store.timestamp);
        assertTrue(read.isSamePlaylist(list));
        assertTrue(read.hasSameOrder(list));
        assertEquals(1, read.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        // The lookup is by original position, so index 2 is still "T2" whatever the shuffled
        // order.
        assertEquals("T2", read.getItem(2).title);

        // The read copy is written again a few milliseconds later, yet the stored timestamp stays
        // the first list's, so writing keeps the playlist's own time rather than the time of
        // writing.
        Thread.sleep(5);
        new Playlist.PlaylistStore(read).write(RuntimeEnvironment.getApplication(), "p.json");
        store.read(RuntimeEnvironment.getApplication(), "p.json");
        assertEquals(list.timestamp, store.timestamp);
    }

    @Test
    public void aFeedEntryBecomesItsEpisodesAndAnythingElseFailsTheBuild() {
        AppHost.startServer();
        String[] one = {"x"};
        String[] feed = {"feed"};
        Playlist list = new Playlist.PlaylistBuilder("owner.Screen", "key").addTracks(
                new String[] {"http://localhost:8765/podcast/feed.xml"}, one, one, feed).build();
        // One feed entry expands into the feed's two episodes, which are downloadable, with the
        // first episode's URL at index 0.
        assertEquals(2, list.size());
        assertEquals("Episode Two", list.getItem(1).title);
        assertTrue(list.getItem(1).isDownloadable());
        assertEquals("http://localhost:8765/podcast/episode1.mp3", list.getItemUrl(0));

        // A missing URL and a URL that is not a feed each make build() return null instead of a
        // list.
        for (String url : new String[] {"http://localhost:8765/audio/missing.mp3", "http://localhost:8765/audio/page.mp3"}) {
            assertEquals(null, new Playlist.PlaylistBuilder("owner.Screen", "key")
                    .addTracks(new String[] {url}, one, one, feed).build());
        }
    }
}
