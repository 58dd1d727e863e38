/*
 * Tests the cache map on its own: how merging picks the newer change of each shared item, how
 * pinning decides whether an item is cached, and how items past the capacity are dropped. Maps are
 * built directly from a capacity and a deletion callback, which is null where no deletions are
 * checked. Short sleeps separate the times of the changes.
 */
package com.brivinex.ayatalkorsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivinex.ayatalkorsi.CacheItem.CacheStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void mergeCarriesOverTheNewerChangesOfSharedItemsOnly() throws Exception {
        AudioCacheMap older = new AudioCacheMap(10, null);
        older.setStatus("kept", CacheStatus.ERROR);
        // The sleep makes each later map's changes carry a later time, which merging compares.
        Thread.sleep(2);
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.setStatus("shared", CacheStatus.READY);
        loaded.setStatus("kept", CacheStatus.READY);
        Thread.sleep(2);
        AudioCacheMap current = new AudioCacheMap(10, null);
        current.setPinned("shared", true);
        current.setStatus("shared", CacheStatus.DOWNLOADED);
        current.setStatus("onlyCurrent", CacheStatus.QUEUED);

        // shared takes current's newer pin and DOWNLOADED, and onlyCurrent is not added. kept
        // keeps READY, because older's ERROR came earlier.
        loaded.mergeFrom(current);
        loaded.mergeFrom(older);

        assertTrue(loaded.isCached("shared"));
        assertEquals(CacheStatus.DOWNLOADED, loaded.getItem("shared").status);
        assertFalse(loaded.isTracked("onlyCurrent"));
        assertEquals(CacheStatus.READY, loaded.getItem("kept").status);
    }

    @Test
    public void anItemIsCachedWhilePinnedWhateverItsStatus() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus("url", CacheStatus.DOWNLOADED);
        // A DOWNLOADED status alone does not make an item cached; the pin does.
        assertFalse(map.isCached("url"));
        map.setPinned("url", true);
        assertTrue(map.isCached("url"));
        map.setPinned("url", false);
        assertFalse(map.isCached("url"));
    }

    @Test
    public void pastItsCapacityTheMapDropsTheOldestUnpinnedItemsAndDeletesTheirFiles() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The callback records the key, file path and whether deletion succeeded.
        AudioCacheMap map = new AudioCacheMap(3, (key, path, success) -> deleted.add(key + " " + path + " " + success));
        map.setPinned("http://host/pinned.mp3", true);
        map.setStatus("http://host/old.mp3", CacheStatus.READY);
        map.setStatus("http://host/noFile.mp3", CacheStatus.READY);
        File file = new File(map.getFilePath("http://host/old.mp3"));
        file.getParentFile().mkdirs();
        file.createNewFile();

        // The fourth item exceeds the capacity of 3, so the oldest unpinned item, old, is dropped,
        // and its file is deleted and reported.
        map.setStatus("http://host/new.mp3", CacheStatus.QUEUED);
        assertFalse(map.isTracked("http://host/old.mp3"));
        assertTrue(map.isTracked("http://host/noFile.mp3"));
        assertFalse(file.exists());
        assertEquals(Arrays.asList("http://host/old.mp3 " + file.getPath() + " true"), deleted);

        // newest makes four items, dropping noFile, and last then drops new. Neither had a file,
        // so no further callback arrives and deleted stays at one entry.
        map.setStatus("http://host/newest.mp3", CacheStatus.QUEUED);
        map.setPinned("http://host/newest.mp3", true);
        map.setStatus("http://host/last.mp3", CacheStatus.QUEUED);
        assertTrue(map.isCached("http://host/pinned.mp3"));
        assertTrue(map.isCached("http://host/newest.mp3"));
        assertTrue(map.isTracked("http://host/last.mp3"));
        assertFalse(map.isTracked("http://host/noFile.mp3"));
        assertFalse(map.isTracked("http://host/new.mp3"));
        assertEquals(1, deleted.size());
    }
}
