/*
 * Models a playlist as a record with a fixed id, name and track-list reference plus settable
 * metadata, and two helpers that produce instances. PlaylistLoader parses a JSON file into a
 * private Playlist and records the file's timestamp, and it can also write a wrapped playlist back
 * to disk. PlaylistExpander collects tracks from parallel string arrays and copies its metadata
 * onto the playlist in build. Both helpers keep a volatile state that another thread can set to
 * CANCELLED while a read or an expansion is under way.
 */
package com.brivinex.ayatalkorsi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as a JSON file in the app's files;
 * PlaylistExpander builds one from the string arrays of a playlist's tracks.
 */
public class Playlist {

    public final String id;
    public final String name;
    public String title;
    public String description;
    public String artwork;
    public String category;
    /**
     * The list reference is final but its contents can change; the Track objects in it never
     * change.
     */
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Immutable; any field may be null when the JSON it was read from lacks that key.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The playlist that the loader read.
     */
    Playlist(PlaylistLoader loader, Context context) {
        // Reads the loader's private playlist directly, so the loader must hold one: after a DONE
        // load, or when built around an existing playlist.
        this(loader.playlist.id, loader.playlist.name);
        this.title = loader.playlist.title;
        this.description = loader.playlist.description;
        this.artwork = loader.playlist.artwork;
        this.category = loader.playlist.category;
        // The track references are copied into this instance's own list, so later changes to
        // either list do not affect the other.
        this.tracks.addAll(loader.playlist.tracks);
    }

    public static class PlaylistLoader {

        /**
         * DONE and FAILED end a load, and DONE ends a save; CANCELLED is only ever set from
         * outside.
         */
        public enum LoaderState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * Volatile because the owner sets CANCELLED from another thread while load runs.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file that was read was saved.
         */
        public long timestamp;
        /**
         * Null until load succeeds, unless the wrapping constructor supplied it; save needs it to
         * be set.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * Wraps an existing playlist so save can write it; the state starts as PENDING.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return this.state == LoaderState.CANCELLED;
        }

        /**
         * Reads the app's file filename. A file that holds no playlist leaves the state FAILED; a load
         * whose state is set to CANCELLED stops.
         */
        public void load(Context context, String filename) throws IOException {
            // Only a PENDING loader becomes RUNNING, so a loader that is already CANCELLED stays
            // so and the loop below reads nothing.
            if (this.state == LoaderState.PENDING) {
                this.state = LoaderState.RUNNING;
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // openFileInput throws FileNotFoundException for a missing file, and it propagates to
            // the caller.
            InputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is polled between reads of up to 8 KB; a read of 0 bytes also ends
                // the loop, just like end of stream (-1).
                while (!this.isCancelled() && (count = in.read(buffer)) > 0) {
                    data.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            // A cancelled read returns with the state still CANCELLED and with playlist and
            // timestamp unchanged.
            if (this.isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(data.toString("UTF-8"));
                // id, tracks and timestamp are required, and a missing one throws JSONException
                // and ends as FAILED; the other fields fall back to null.
                Playlist playlist = new Playlist(json.getString("id"), json.optString("name", null));
                playlist.title = json.optString("title", null);
                playlist.description = json.optString("description", null);
                playlist.artwork = json.optString("artwork", null);
                playlist.category = json.optString("category", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    playlist.tracks.add(new Track(track.optString("file", null), track.optString("title", null), track.optString("description", null), track.optString("type", null)));
                }
                // timestamp is read before playlist is assigned, so a bad timestamp leaves the
                // previous playlist in place.
                this.timestamp = json.getLong("timestamp");
                this.playlist = playlist;
                // DONE is written after playlist, so a thread that reads the volatile state as
                // DONE also sees the new playlist.
                this.state = LoaderState.DONE;
            } catch (JSONException e) {
                // Parse errors are not thrown; only I/O errors reach the caller, as IOException.
                this.state = LoaderState.FAILED;
            }
        }

        /**
         * Writes the playlist to the app's file filename, with the time of saving.
         */
        public void save(Context context, String filename) throws IOException {
            // RUNNING is set whatever the previous state was; save never checks for cancellation.
            this.state = LoaderState.RUNNING;
            byte[] data;
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : this.playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title).put("description", track.description).put("type", track.type));
                }
                // The stored timestamp is the time of this call, which a later load compares with
                // the max age; null fields are left out by org.json and read back as null through
                // optString.
                data = new JSONObject().put("timestamp", System.currentTimeMillis()).put("id", this.playlist.id).put("name", this.playlist.name)
                        .put("title", this.playlist.title).put("description", this.playlist.description).put("artwork", this.playlist.artwork)
                        .put("category", this.playlist.category).put("tracks", tracks).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // The bytes are built before the file is opened, so a JSON failure leaves the old file
            // as it was; MODE_PRIVATE replaces its contents.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            // An IOException skips this line, so a failed save leaves the state as RUNNING.
            this.state = LoaderState.DONE;
        }
    }

    public static class PlaylistExpander {

        public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String title;
        public String description;
        public String artwork;
        public String category;
        /**
         * Created empty by the constructor and returned by build; every build call returns the
         * same instance.
         */
        private final Playlist playlist;

        /**
         * Starts with no tracks; metadata goes in through the public fields and build applies it.
         */
        public PlaylistExpander(String id, String name) {
            this.playlist = new Playlist(id, name);
        }

        /**
         * Adds a track for each index of the arrays, until the expander is cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING moves to RUNNING, so a cancel issued before this call is kept and no
            // tracks are added.
            if (this.state == ExpanderState.PENDING) {
                this.state = ExpanderState.RUNNING;
            }
            // All four arrays are indexed up to files.length, so each must be at least that long
            // or ArrayIndexOutOfBoundsException is thrown. Example: three entries in each give
            // three tracks, and a cancel after the second track leaves two.
            for (int i = 0; i < files.length && !this.isCancelled(); i++) {
                this.playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Returns this so the call can be chained with build; repeated calls append further
            // tracks.
            return this;
        }

        public Playlist build() {
            // Metadata is copied at build time, so values set after addTracks still apply.
            this.playlist.title = this.title;
            this.playlist.description = this.description;
            this.playlist.artwork = this.artwork;
            this.playlist.category = this.category;
            // A cancelled expander still returns its partly filled playlist, so the caller has to
            // check isCancelled itself.
            if (!this.isCancelled()) {
                this.state = ExpanderState.DONE;
            }
            return this.playlist;
        }

        public void cancel() {
            // May be called from another thread; thanks to the volatile state, the loop in
            // addTracks sees it before adding the next track.
            this.state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == ExpanderState.CANCELLED;
        }
    }
}
