/*
 * Runs playlist jobs requested by intents. LOAD reads a saved playlist file and accepts it only if
 * it is recent enough. EXPAND rebuilds the current playlist's tracks from four string-array
 * resources. SAVE writes the current playlist to a file. A job's result goes out three ways: the
 * static currentPlaylist field, the AudioService hand-off, and a local broadcast whose extras
 * carry the file name, playlist id or failure status. CANCEL takes effect as soon as it arrives by
 * marking the active loader and expander cancelled, and later jobs of the same instance also see
 * the cancelled flag.
 */
package com.brivinex.ayatalkorsi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService, so LOAD, EXPAND and SAVE requests run one at a time on a worker thread. Each
 * step's status is also written to SharedPreferences, so other components can read it through the
 * static getStatus helpers.
 */
public class PlaylistManager
extends IntentService {

    /**
     * Static, so it survives from one service instance to the next within the process; EXPAND and
     * SAVE use whatever an earlier LOAD or EXPAND left here.
     */
    private static Playlist currentPlaylist;
    /**
     * The fields below are volatile because onStartCommand and onDestroy write them on the main
     * thread while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced at each load and each save; onDestroy and CANCEL act on whichever loader is stored
     * here at that moment.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Stays set after an EXPAND finishes, so a later LOAD in the same instance also checks it for
     * cancellation.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Set in onCreate, before any onHandleIntent runs.
     */
    private LocalBroadcastManager broadcastManager;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Called by successful LOAD and EXPAND jobs just before their broadcasts.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING the loader wraps the playlist being written, so its state is left alone
        // and the save is not cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.state == Playlist.PlaylistLoader.LoaderState.PENDING || this.loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancelling the expander makes addTracks stop before its next track and makes build leave
        // the state CANCELLED.
        if (this.expander != null && (this.expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || this.expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            this.expander.cancel();
        }
        // The flags are set before super.onDestroy, so a job still running on the worker thread
        // finds them at its next check.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread because onHandleIntent would only see it after
        // the running job had finished. The cancelled flag is never cleared, so later LOAD or
        // EXPAND jobs handled by this same instance report cancellation.
        if (intent != null && "com.brivinex.ayatalkorsi.Audioplayer_1603490093_d62eeaee48.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf with no start id stops the service even while requests are still queued,
            // and leads to onDestroy.
            this.stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        // A null intent does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.brivinex.ayatalkorsi.Audioplayer_1603490093_d62eeaee48.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true while the file is
                // read.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.brivinex.ayatalkorsi.PlaylistManager.extra.FILENAME");
                // If the extra is absent the default is one day. createLoadIntent passes 0,
                // which turns off the age check.
                long maxAgeMillis = intent.getLongExtra("com.brivinex.ayatalkorsi.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // The loader may return normally after its state was set to CANCELLED, so
                    // cancellation is checked after the load and takes precedence over the result.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else {
                        // A null result covers stale, not found, I/O error and a failed or
                        // cancelled loader. The STATUS extra tells receivers which one it was.
                        if (playlist == null) {
                            // Example: with the default max age, a file saved two days earlier
                            // arrives here with STATUS STALE.
                            intent = new Intent();
                            intent.setAction("com.brivinex.ayatalkorsi.Audioplayer_1603490093_d62eeaee48.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intent.addCategory("android.intent.category.DEFAULT");
                            intent.putExtra("com.brivinex.ayatalkorsi.PlaylistManager.extra.STATUS", this.status.name());
                            intent.putExtra("com.brivinex.ayatalkorsi.PlaylistManager.extra.FILENAME", filename);
                            this.broadcastManager.sendBroadcast(intent);
                            return;
                        }
                        // A FRESH playlist has already been handed to AudioService inside
                        // loadPlaylist before this broadcast.
                        if (playlist != null) {
                            intent = new Intent();
                            intent.setAction("com.brivinex.ayatalkorsi.Audioplayer_1603490093_d62eeaee48.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent.addCategory("android.intent.category.DEFAULT");
                            // The playlist is stored before the broadcast so receivers calling
                            // getCurrentPlaylist see it.
                            PlaylistManager.setCurrentPlaylist(playlist);
                            intent.putExtra("com.brivinex.ayatalkorsi.PlaylistManager.extra.FILENAME", filename);
                            intent.putExtra("com.brivinex.ayatalkorsi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(intent);
                        }
                        return;
                    }
                } else {
                    // A null or empty FILENAME ends here; the error broadcast omits FILENAME when
                    // it was null.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
                return;
            }
            if ("com.brivinex.ayatalkorsi.Audioplayer_1603490093_d62eeaee48.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is stored even when there is no current playlist, and ERROR_EXPANDING
                // then replaces it below.
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND starts from the playlist left by the last LOAD or EXPAND in this process,
                // and fails at once when there is none.
                playlist = PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // The id is kept before expanding, so the error broadcasts below can name the
                    // playlist.
                    String currentPlaylistId = playlist.id;
                    // All four ids must be supplied. The default of 0 is not a valid resource, so
                    // getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.brivinex.ayatalkorsi.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.brivinex.ayatalkorsi.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionResId = intent.getIntExtra("com.brivinex.ayatalkorsi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.brivinex.ayatalkorsi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.brivinex.ayatalkorsi.PlaylistManager.extra.FILENAME");
                    // A null or empty filename makes savePlaylist fail with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.brivinex.ayatalkorsi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Resources res = null;
                    Playlist expandedPlaylist = null;
                    // A CANCEL handled earlier in this instance stops the job before any resource
                    // is read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null && (res = this.getResources()) != null) {
                        // Kept in a field so CANCEL and onDestroy can reach the expander while
                        // addTracks runs.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The metadata is copied from the current playlist so the expanded
                            // playlist keeps its title, description, artwork and category.
                            this.expander.title = playlist.title;
                            this.expander.description = playlist.description;
                            this.expander.artwork = playlist.artwork;
                            this.expander.category = playlist.category;
                            // The expanded playlist gets only the resource tracks; the tracks of
                            // the current playlist are not carried over.
                            expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Checked before the result: a cancelled expander still returns a playlist
                    // from build, and it is discarded here.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylistId);
                    } else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // The player receives the playlist before the static field is updated and
                        // the broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            intent = new Intent();
                            intent.setAction("com.brivinex.ayatalkorsi.Audioplayer_1603490093_d62eeaee48.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent.addCategory("android.intent.category.DEFAULT");
                            PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            intent.putExtra("com.brivinex.ayatalkorsi.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(intent);
                        }
                        // Saving runs only after the EXPANDED broadcast, so the stored status
                        // moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a file name
                    // nor an id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
                return;
            }
            if ("com.brivinex.ayatalkorsi.Audioplayer_1603490093_d62eeaee48.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is stored here and again inside savePlaylist; onDestroy reads it to leave
                // the save's loader alone.
                this.setStatus(PlaylistStatus.SAVING);
                playlist = PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra("com.brivinex.ayatalkorsi.PlaylistManager.extra.FILENAME");
                // A null current playlist or a missing filename is reported as ERROR_SAVING by
                // savePlaylist.
                this.savePlaylist(playlist, filename);
                return;
            }
            if ("com.brivinex.ayatalkorsi.Audioplayer_1603490093_d62eeaee48.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file was read, parsed and found recent enough; every other
     * outcome returns null and leaves the reason in status. Exceptions are caught here, so
     * onHandleIntent sees only the result.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A new loader is made for each load and stored in the field before reading starts, so
        // CANCEL and onDestroy can mark it while load waits on I/O.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // now is read before loading, so the time spent loading does not add to the age.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // FAILED means the JSON could not be parsed; a cancelled loader gets no status
                // change here, and onHandleIntent reports it.
                if (!this.loader.isCancelled() && this.loader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {
                    // A negative age (timestamp later than now) also counts as stale. Example:
                    // maxAgeMillis 86400000, age 90000000 gives STALE. A maxAgeMillis of 0 or less
                    // skips the check entirely.
                    long age = now - this.loader.timestamp;
                    boolean isStale = maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis);
                    if (isStale) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        // Copies the loader's playlist into a new instance with its own track
                        // list.
                        playlist = new Playlist(this.loader, this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    // A cancelled loader leaves status at LOADING, and the caller then stores
                    // CANCELLED_LOADING.
                    if (this.loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    playlist = null;
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // reports NOT_FOUND rather than ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Stores SAVED or ERROR_SAVING and broadcasts PLAYLIST_SAVED or ERROR; it never throws and
     * does not change currentPlaylist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            boolean success = false;
            // This replaces the field with a loader that wraps the playlist. Together with the
            // SAVING status, this keeps onDestroy from cancelling it.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                // Status is stored before the broadcast, so a receiver that calls getStatus sees
                // SAVED.
                this.setStatus(PlaylistStatus.SAVED);
                success = true;
                this.broadcastSaved(filename);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            // Only an IOException from save reaches this branch; its error broadcast carries the
            // file name.
            if (!success) {
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    /**
     * The status is kept in memory for broadcast extras and persisted so the static queries see it
     * from any context.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        // One preferences file holds the status under the key STATUS for every job, so the stored
        // value reflects only the latest step of the latest job.
        SharedPreferences prefs = this.getSharedPreferences("com.brivinex.ayatalkorsi.Audioplayer_1603490093_d62eeaee48.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call right after this returns the
                // new value. It runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status was ever stored. valueOf throws if the stored name is no longer
     * a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.brivinex.ayatalkorsi.Audioplayer_1603490093_d62eeaee48.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Each helper reads the stored status once; a value such as CANCELLED_LOADING counts as
     * neither loading nor expanding.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistManager.getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Example: an EXPAND with SAVE_AFTER_EXPANDING stores EXPANDING, then EXPANDED, then SAVING,
     * so this returns true, then false, then true.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistManager.getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 loads the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Only builds the intent; the load starts once the caller passes it to startService.
        Intent intent = new Intent("com.brivinex.ayatalkorsi.Audioplayer_1603490093_d62eeaee48.PlaylistManager.action.LOAD", null, context, PlaylistManager.class);
        intent.putExtra("com.brivinex.ayatalkorsi.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.brivinex.ayatalkorsi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Carries only the file name: no playlist id and no status.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brivinex.ayatalkorsi.Audioplayer_1603490093_d62eeaee48.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.brivinex.ayatalkorsi.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.brivinex.ayatalkorsi.Audioplayer_1603490093_d62eeaee48.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Carries the status set just before this call so receivers can tell which failure
        // happened.
        intent.putExtra("com.brivinex.ayatalkorsi.PlaylistManager.extra.STATUS", this.status.name());
        // Null values are left out entirely, so a receiver can use hasExtra to see which ones were
        // supplied.
        if (filename != null) {
            intent.putExtra("com.brivinex.ayatalkorsi.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.brivinex.ayatalkorsi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The common prefix of this service's action and broadcast strings.
     */
    public static String getActionPrefix() {
        // Every action and broadcast string above begins with this prefix; the extra keys use a
        // different, shorter one.
        return "com.brivinex.ayatalkorsi.Audioplayer_1603490093_d62eeaee48.PlaylistManager.";
    }

}
