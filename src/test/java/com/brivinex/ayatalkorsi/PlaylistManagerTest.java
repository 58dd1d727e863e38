/*
 * Tests a playlist service driven by intents: AppHost delivers each intent to the service, and its
 * listener collects every broadcast the service sends into broadcasts. Each test sends LOAD, SAVE,
 * EXPAND or CANCEL actions, then checks the newest broadcast's action suffix and STATUS extra,
 * along with the current playlist, which must be the very object AudioService.playlist holds. The
 * cancel tests start the service, block its work on a named pipe or on a latch in a subclass, send
 * CANCEL while it is stuck, then release it and settle, so the cancellation is the final
 * broadcast.
 */
package com.brivinex.ayatalkorsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of every extra key; the checks append names such as STATUS, FILENAME or PLAYLIST_ID
     * to it.
     */
    private static final String EXTRA = "com.brivinex.ayatalkorsi.PlaylistManager.extra.";
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled in order by the AppHost listener and never cleared within a test, so last() always
     * reads the newest broadcast.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Resetting AppHost before registering a fresh listener gives each test its own broadcast
        // list.
        AppHost.reset();
        AppHost.listen(broadcasts::add);
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndLoadMakesItCurrentAgain() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id1", "name1");
        expander.title = "Title";
        PlaylistManager.setCurrentPlaylist(
                expander.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"First"}, new String[] {"audio"}).build());

        // The save must succeed while a one-track playlist is current.
        AppHost.send(action("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
        assertEquals("PLAYLIST_SAVED", last());
        // Clearing the current playlist proves the following load reads the file rather than
        // memory.
        PlaylistManager.setCurrentPlaylist(null);
        AppHost.send(PlaylistManager.createLoadIntent(context, "saved.json"));

        assertEquals("PLAYLIST_LOADED", last());
        assertEquals("id1", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("Title", playlist.title);
        assertEquals("First", playlist.tracks.get(0).description);
        // Loading also hands the same instance to AudioService and leaves the status FRESH.
        assertSame(playlist, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(context));
    }

    @Test
    public void loadOfAStaleMissingUnreadableOrUnnamedFileAndSaveWithoutAPlaylist() throws Exception {
        // A timestamp of 1 is far older than the 60000 ms MAX_AGE_MILLISECS sent with the load, so
        // the file is rejected as STALE instead of loaded.
        Files.write(context.getFileStreamPath("old.json").toPath(), "{\"timestamp\":1,\"id\":\"old\",\"tracks\":[]}".getBytes());
        AppHost.send(action("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        assertEquals("PLAYLIST_NOT_LOADED STALE", lastWithStatus());

        AppHost.send(action("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastWithStatus());

        Files.write(context.getFileStreamPath("bad.json").toPath(), "not a playlist".getBytes());
        AppHost.send(action("LOAD").putExtra(EXTRA + "FILENAME", "bad.json"));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", lastWithStatus());
        // After a failed load nothing is still reported as running.
        assertFalse(PlaylistManager.isLoadingOrExpanding(context));

        // An empty file name yields a plain ERROR broadcast, not the PLAYLIST_NOT_LOADED sent for
        // the named files above.
        AppHost.send(action("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR ERROR_LOADING", lastWithStatus());

        PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist there is nothing to write, so SAVE reports ERROR_SAVING.
        AppHost.send(action("SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals("ERROR ERROR_SAVING", lastWithStatus());
    }

    @Test
    public void expandGivesTheCurrentPlaylistTheTracksOfTheArraysAndSavesIt() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id2", "name2");
        expander.category = "Category";
        PlaylistManager.setCurrentPlaylist(expander.build());

        // SAVE_AFTER_EXPANDING makes one EXPAND produce two broadcasts, PLAYLIST_EXPANDED first
        // and PLAYLIST_SAVED last.
        AppHost.send(expandIntent(PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0).getAction().substring(broadcasts.get(0).getAction().lastIndexOf('.') + 1));
        assertEquals("PLAYLIST_SAVED", last());
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        // Expanding keeps fields set before, such as category, and adds the tracks built from the
        // four resource arrays; the second entry is checked here.
        assertEquals("Category", playlist.category);
        assertEquals(2, playlist.tracks.size());
        assertEquals("track2.mp3", playlist.tracks.get(1).file);
        assertEquals("Track 2", playlist.tracks.get(1).title);
        assertSame(playlist, AudioService.playlist);

        // Reloading the saved file shows the descriptions array was written as well.
        AppHost.send(PlaylistManager.createLoadIntent(context, "expanded.json"));
        assertEquals("Second track", PlaylistManager.getCurrentPlaylist().tracks.get(1).description);
    }

    @Test
    public void cancelEndsARunningLoad() throws Exception {
        // A named pipe makes the load block on reading until something opens the pipe for writing.
        File fifo = context.getFileStreamPath("blocking.json");
        fifo.getParentFile().mkdirs();
        new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
        context.startService(PlaylistManager.createLoadIntent(context, "blocking.json"));
        // step lets the service begin the load; the loop then polls up to 1000 times, 10 ms apart,
        // until the manager reports it is loading.
        AppHost.step();
        for (int i = 0; i < 1000 && !PlaylistManager.isLoadingOrExpanding(context); i++) {
            Thread.sleep(10);
        }

        // CANCEL arrives while the worker is still stuck reading the pipe.
        context.startService(action("CANCEL"));
        AppHost.step();
        // Opening and closing the write end gives the blocked reader end-of-file, so the load can
        // finish and see the cancel.
        new FileOutputStream(fifo).close();
        AppHost.settle();

        assertEquals("ERROR CANCELLED_LOADING", lastWithStatus());
        // Only the cancellation is broadcast; the interrupted load adds no loaded or not-loaded
        // broadcast of its own.
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void cancelEndsARunningExpandAndTheStatusQueriesTellTheStep() throws Exception {
        PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id3", "name3").build());
        context.startService(expandIntent(GatedManager.class));
        AppHost.step();
        // Waits until the service is inside EXPAND, paused in its first getStringArray call.
        assertTrue(GatedManager.reached.await(10, TimeUnit.SECONDS));

        // While expanding, all three status queries answer true, so expanding counts as both
        // loading and saving for them.
        assertTrue(PlaylistManager.isExpanding(context));
        assertTrue(PlaylistManager.isLoadingOrExpanding(context));
        assertTrue(PlaylistManager.isSavingOrExpanding(context));
        context.startService(action("CANCEL").setClass(context, GatedManager.class));
        AppHost.step();
        // Releasing the gate after CANCEL lets the expand resume only to find itself cancelled,
        // leaving the playlist with zero tracks.
        GatedManager.release.countDown();
        AppHost.settle();

        assertEquals("ERROR CANCELLED_EXPANDING", lastWithStatus());
        assertEquals(0, PlaylistManager.getCurrentPlaylist().tracks.size());
        assertFalse(PlaylistManager.isLoadingOrExpanding(context));
    }

    /**
     * The manager, held inside its EXPAND until the test lets it go on.
     */
    public static class GatedManager extends PlaylistManager {
        /**
         * Static, so shared by every GatedManager instance; each is counted down once, reached
         * when the service first asks for a string array and release when the test lets it
         * continue.
         */
        static final CountDownLatch reached = new CountDownLatch(1);
        static final CountDownLatch release = new CountDownLatch(1);

        @Override
        public Resources getResources() {
            Resources resources = super.getResources();
            // Wraps the real resources so that only getStringArray pauses; the wait is capped at
            // 10 seconds so a missing release cannot hang the test.
            return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    reached.countDown();
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                    return resources.getStringArray(id);
                }
            };
        }
    }

    private Intent action(String name) {
        // The action is the manager's action prefix plus the given name; the explicit class
        // targets PlaylistManager unless a caller replaces it with setClass.
        return new Intent("com.brivinex.ayatalkorsi.Audioplayer_1603490093_d62eeaee48.PlaylistManager.action." + name,
                null, context, PlaylistManager.class);
    }

    private Intent expandIntent(Class<?> manager) {
        // The four extras point EXPAND at the files, titles, descriptions and track-types arrays.
        return action("EXPAND").setClass(context, manager)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private String last() {
        // Returns the text after the last dot of the newest broadcast's action, such as
        // PLAYLIST_SAVED; it throws if nothing was broadcast.
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        return action.substring(action.lastIndexOf('.') + 1);
    }

    private String lastWithStatus() {
        // Appends the STATUS extra, giving strings such as "ERROR ERROR_SAVING"; a missing extra
        // shows as null.
        return last() + " " + broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS");
    }
}
