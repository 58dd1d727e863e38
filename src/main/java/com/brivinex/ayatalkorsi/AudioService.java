/*
 * Holds the latest playlist that PlaylistManager hands over, after a load or after an expansion,
 * in a volatile static field readable from any thread.
 */
package com.brivinex.ayatalkorsi;

/**
 * The player's side of the playlist manager. The player itself is not part of this source: this
 * stand-in keeps the playlist that the manager hands it.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
