/*
 * Checks AudioCacheMap on its own, without a service: a listener records each status report, a map
 * goes through AudioCacheSaver and comes back through AudioCacheLoader, and two maps are merged.
 * The downloaded helper puts an entry through the same three calls in every test: file path,
 * downloaded flag and the DOWNLOADED state. Only after all three does isCached hold.
 */
package com.soltevo.jalil_palermo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The rules of the audio cache map: states, saving and loading, merging. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private static final String A = "http://localhost:8765/audio/a.mp3";
    private static final String B = "http://localhost:8765/audio/b.mp3";
    private static final String C = "http://localhost:8765/audio/c.mp3";
    private static final String D = "http://localhost:8765/audio/d.mp3";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Returns the map so that it can be built and filled in one expression.
     */
    private static AudioCacheMap downloaded(AudioCacheMap map, String key, String path) {
        map.setFilePath(key, path);
        map.setDownloaded(key, true);
        map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
        return map;
    }

    @Test
    public void everyChangeIsReportedAndOnlyADownloadedEntryCountsAsCached() {
        final List<String> changes = new ArrayList<String>();
        // No delete listener is given here; only the merge test needs to see deletions.
        AudioCacheMap map = new AudioCacheMap(null);
        map.statusListener = new StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.CacheState newState) {
                changes.add(key + " " + newState);
            }
        };
        assertEquals(CacheItem.CacheState.NONE, map.getStatus(A));
        assertFalse(map.isDownloaded(A));

        // The same state is set twice; the count below shows the repeat is reported too.
        map.setStatus(A, CacheItem.CacheState.QUEUED);
        map.setStatus(A, CacheItem.CacheState.QUEUED);
        // isDownloaded is already true for a merely QUEUED entry, so only isCached tells that a
        // file is there.
        assertTrue(map.isDownloaded(A));
        assertFalse(map.isCached(A));
        downloaded(map, A, "/data/a.mp3");
        map.setProgress(A, 5000);
        assertTrue(map.isCached(A));
        // Five reports in all, with DOWNLOADED as the fifth and last, so the setProgress call
        // after it adds none.
        assertEquals(5, changes.size());
        assertEquals(A + " DOWNLOADED", changes.get(4));
        // The path depends only on the key text: the same key gives the same path, and the same
        // address written with another host name gives a different one.
        assertEquals(map.createFilePath(A), map.createFilePath(A));
        assertFalse(map.createFilePath(A).equals(map.createFilePath(A.replace("localhost", "127.0.0.1"))));
    }

    @Test
    public void savedMapLoadsWithItsEntries() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioCacheMap map = downloaded(new AudioCacheMap(null), A, "/data/a.mp3");
        // B only has progress, so it should come back with its 7000 but not as cached.
        map.setProgress(B, 7000);
        // Saved and loaded by file name through the application context.
        AudioCacheSaver.save(app, "audio_cache.dat", map);

        AudioCacheMap loaded = AudioCacheLoader.load(app, "audio_cache.dat");
        assertTrue(loaded.isCached(A));
        assertEquals("/data/a.mp3", loaded.getFilePath(A));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus(A));
        assertEquals(7000, loaded.getItem(B).progress);
        assertFalse(loaded.isCached(B));
    }

    @Test
    public void mergeKeepsDownloadsAndDeletesTheFileNoEntryUses() throws Exception {
        // A real temporary file is used for C so that its deletion by the merge can be observed.
        File mineC = temp.newFile("c-mine.mp3");
        final List<String> deleted = new ArrayList<String>();
        AudioCacheMap mine = new AudioCacheMap(new AudioCacheMap.FileDeleteListener() {
            @Override
            public void onFileDeleted(String key, String fullPath, boolean success) {
                deleted.add(key + " " + fullPath + " " + success);
            }
        });
        downloaded(mine, A, "/data/a.mp3");
        mine.setProgress(B, 1000);
        downloaded(mine, C, mineC.getPath());
        AudioCacheMap other = new AudioCacheMap(null);
        // The other map has: A only in error, B and C downloaded (C at a different path) and D
        // queued, which covers each merge case once.
        other.setStatus(A, CacheItem.CacheState.ERROR);
        downloaded(other, B, "/data/b.mp3");
        downloaded(other, C, "/data/c-other.mp3");
        other.setStatus(D, CacheItem.CacheState.QUEUED);

        mine.mergeFrom(other);
        // Only this map has A's download: it stays.
        assertTrue(mine.isCached(A));
        assertEquals(CacheItem.CacheState.DOWNLOADED, mine.getStatus(A));
        // The other map's download wins over an entry without one.
        assertTrue(mine.isCached(B));
        assertEquals("/data/b.mp3", mine.getFilePath(B));
        // Both have C downloaded: the other's wins and this map's file goes.
        assertEquals("/data/c-other.mp3", mine.getFilePath(C));
        assertFalse(mineC.exists());
        // Only C's file is deleted, and the listener gets the key, the full path and true; A's
        // file and B's progress-only entry cause no deletion.
        assertEquals(1, deleted.size());
        assertEquals(C + " " + mineC.getPath() + " true", deleted.get(0));
        // An entry only the other map has is taken over.
        assertEquals(CacheItem.CacheState.QUEUED, mine.getStatus(D));
    }
}
