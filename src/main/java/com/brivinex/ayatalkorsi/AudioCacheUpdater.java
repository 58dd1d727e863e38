/*
 * Records a finished download directly in a saved cache file from a foreground worker thread. It
 * prefers the live map registered with AudioCacheService, so memory and disk agree; otherwise it
 * reads the map from disk or starts an empty one. It then pins the key, marks it DOWNLOADED and
 * writes the map back. The result is broadcast locally with every extra of the request copied onto
 * it, so receivers get back the same KEY and autoplay data they sent.
 */
package com.brivinex.ayatalkorsi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.brivinex.ayatalkorsi.CacheItem.CacheStatus;

import java.io.File;
import java.io.IOException;

/**
 * Stores a download that ended after its cache file stopped being current: SET_DOWNLOADED marks KEY
 * pinned and DOWNLOADED in the map of AUDIO_CACHE_FILENAME (the registered one, else the file read
 * back) and saves that file. It broadcasts SAVED, CANCELLED or ERROR with the extras it was given
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService
{
    /**
     * Written by onDestroy on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() { super("AudioCacheUpdater"); }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // started with startForegroundService: it has to go into the foreground itself
        startForeground(3, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action is ignored, and nothing is broadcast for it.
        if (!"com.brivinex.ayatalkorsi.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.brivinex.ayatalkorsi.extra.AUDIO_CACHE_FILENAME");
        String key      = intent.getStringExtra("com.brivinex.ayatalkorsi.extra.KEY");
        String action   = "com.brivinex.ayatalkorsi.AudioCacheUpdater.broadcast.ERROR";
        // getFileStreamPath resolves the name inside the app's private files directory.
        File file = getFileStreamPath(filename);
        try
        {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            // With neither a registered map nor a saved file, a new empty map is used, so the
            // written file then holds only this key.
            if (map==null) map = file.exists()? AudioCacheMap.read(file) : new AudioCacheMap(AudioCacheService.defaultSize(),null);
            // setPinned creates the record if needed, so setStatus then finds it. On a registered
            // map these changes take effect at once and fire its statusCallback, even if the write
            // is cancelled afterwards.
            map.setPinned(key,true);
            map.setStatus(key,CacheStatus.DOWNLOADED);
            // Cancellation is checked only after the map has been updated, just before the write.
            if (cancelled) action = "com.brivinex.ayatalkorsi.AudioCacheUpdater.broadcast.CANCELLED";
            else
            {
            map.write(file);
            action = "com.brivinex.ayatalkorsi.AudioCacheUpdater.broadcast.SAVED";
            }
        }
        catch (IOException e) { }
        // An IOException from read or write leaves action as ERROR; putExtras copies every request
        // extra, AUDIO_CACHE_FILENAME included.
        Intent result = new Intent(action).putExtras(intent);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }
}
