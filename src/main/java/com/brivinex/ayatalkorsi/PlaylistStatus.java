/*
 * States the playlist manager stores; loading, expanding and saving each have running, finished
 * and error values, and loading and expanding also have a cancelled one.
 */
package com.brivinex.ayatalkorsi;

/**
 * The steps of the playlist manager, as it stores them.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
