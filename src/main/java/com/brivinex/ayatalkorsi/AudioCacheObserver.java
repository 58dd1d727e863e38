/*
 * Declares the operations a bound client may call on the audio cache, with the same names and
 * signatures as AudioCacheMap's methods, plus the callback through which status changes are pushed
 * back.
 */
package com.brivinex.ayatalkorsi;

import com.brivinex.ayatalkorsi.CacheItem.CacheStatus;

/**
 * What a bound caller asks of the audio cache. Each URL is the key of its item.
 */
public interface AudioCacheObserver
{
    /**
     * AudioCacheMap calls this from setStatus on whatever thread changed the status.
     */
    interface StatusCallback
    {
        /**
         * @param file the item's key, its URL
         */
        void onStatusChanged(String file, CacheStatus status);
    }

    CacheItem getItem(String url);
    boolean isTracked(String url);
    boolean isCached(String url);
    String getFilePath(String url);
    String getFileName(String url);
    void setPinned(String url, boolean pinned);
    void setStatus(String url, CacheStatus status);
    void setProgress(String url, int size);
    void setProgress(String url, int size, CacheStatus status);
}
