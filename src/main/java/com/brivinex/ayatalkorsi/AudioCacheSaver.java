/*
 * Persists an in-memory cache map from a foreground worker. It looks the map up by file name in
 * AudioCacheService's registry, serializes it with AudioCacheMap.write into the app's private file
 * of that name, and announces the result by local broadcast. Requests run one at a time on
 * IntentService's worker thread.
 */
package com.brivinex.ayatalkorsi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to the app's private file of that
 * name, then broadcasts SAVED, or CANCELLED when it is stopped first, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * Written by onDestroy on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() { super("AudioCacheSaver"); }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // started with startForegroundService: it has to go into the foreground itself
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.brivinex.ayatalkorsi.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // ERROR is the default, and it is also the result for a file name that has no registered
        // map.
        String action = "com.brivinex.ayatalkorsi.AudioCacheSaver.broadcast.ERROR";
        // Cancellation is checked before writing, so a request handled during shutdown leaves the
        // file untouched.
        if (cancelled) action = "com.brivinex.ayatalkorsi.AudioCacheSaver.broadcast.CANCELLED";
        else if (map!=null) try
        {
            map.write(getFileStreamPath(filename));
            action = "com.brivinex.ayatalkorsi.AudioCacheSaver.broadcast.SAVED";
        }
        catch (IOException e) { }
        // A failed write reaches here with action still ERROR, and no exception detail is
        // attached.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.brivinex.ayatalkorsi.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }
}
