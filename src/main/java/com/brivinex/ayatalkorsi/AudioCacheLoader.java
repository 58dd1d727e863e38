/*
 * Turns a saved cache file back into a live map on IntentService's worker thread, one request at a
 * time. It parses the file with AudioCacheMap.read and registers the map with AudioCacheService
 * unless the service is being destroyed. It then reports the outcome in a local broadcast that
 * echoes the caller's MERGE_AND_DELETE flag (false when absent) for the receiver to act on.
 */
package com.brivinex.ayatalkorsi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap and registers it under that name,
 * then broadcasts LOADED, FILE_NOT_FOUND, ERROR, or CANCELLED when it is stopped first, each with
 * FILENAME and the MERGE_AND_DELETE that it was given.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * Written by onDestroy on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() { super("AudioCacheLoader"); }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.brivinex.ayatalkorsi.extra.FILENAME");
        // getFileStreamPath resolves the name inside the app's private files directory.
        File file = getFileStreamPath(filename);
        // This stays the outcome when the file does not exist, without any read attempt.
        String action = "com.brivinex.ayatalkorsi.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        if (file.exists()) try
        {
            AudioCacheMap map = AudioCacheMap.read(file);
            // Cancellation is checked only after the read, so a map parsed during shutdown is
            // dropped rather than registered.
            if (cancelled) action = "com.brivinex.ayatalkorsi.AudioCacheLoader.broadcast.CANCELLED";
            else
            {
            AudioCacheService.putMap(filename, map);
            action = "com.brivinex.ayatalkorsi.AudioCacheLoader.broadcast.LOADED";
            }
        }
        catch (IOException e) { action = "com.brivinex.ayatalkorsi.AudioCacheLoader.broadcast.ERROR"; }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.brivinex.ayatalkorsi.extra.FILENAME", filename);
        // The flag is copied from the request, so each receiver learns how its own request asked
        // to be handled.
        result.putExtra("com.brivinex.ayatalkorsi.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.brivinex.ayatalkorsi.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy()
    {
        // The flag is set before super.onDestroy, so a read still running on the worker thread
        // sees it when it finishes.
        cancelled = true;
        super.onDestroy();
    }
}
