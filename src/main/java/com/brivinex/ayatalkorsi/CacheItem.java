/*
 * A mutable record of one URL's download state. AudioCacheMap creates, changes and serializes
 * these while holding its own lock, and the fields are public so the map and its JSON code set
 * them directly.
 */
package com.brivinex.ayatalkorsi;

/**
 * One URL that an AudioCacheMap tracks. The URL is its key.
 */
public class CacheItem
{
    /**
     * The cache file stores these by name(), so renaming a constant makes older files fail to
     * load.
     */
    public enum CacheStatus { QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    public final String url;
    /**
     * New records start as READY.
     */
    public CacheStatus status = CacheStatus.READY;
    /** A pinned item is cached: its file is kept, and the map never drops it. */
    public boolean pinned;
    /** The bytes downloaded so far, or the size of the downloaded file. */
    public int size;
    /** Where a running download keeps its partial data. */
    public String tempPath;
    /** When the item last changed. Of two copies of an item, mergeFrom keeps the newer. */
    public long changed;

    /**
     * Fields start at their defaults (unpinned, size 0, no tempPath, changed 0), so in mergeFrom
     * any copy that has been modified wins over a fresh one.
     */
    CacheItem(String url) { this.url = url; }

    /**
     * Returns a new placeholder on every call; getItem uses it for URLs it does not track.
     */
    public static CacheItem empty() { return new CacheItem(""); }
}
