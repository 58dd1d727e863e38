/*
 * Downloads one URL per request on IntentService's worker thread. It streams the body into a
 * temporary file and renames it over the target only after the whole body has arrived, so the
 * target never holds a partial download. Each stage is announced by a local broadcast that copies
 * the request's extras, so receivers can match it to their request. onDestroy sets a volatile flag
 * that the copy loop polls, which is how stopping the service interrupts a transfer.
 */
package com.brivinex.ayatalkorsi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one download at a time. The data goes to TO_PATH plus
 * ".part" (AudioCacheMap.newTempPath) and is moved to TO_PATH when complete. It broadcasts
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED when it is stopped mid-way, or ERROR with
 * ERROR_MESSAGE, each with the extras that it was given.
 */
public class FileDownloader extends IntentService
{
    /**
     * Written by onDestroy on the main thread and polled by the copy loop on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate, which runs before any onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() { super("FileDownloader"); }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        File target = new File(intent.getStringExtra("com.brivinex.ayatalkorsi.extra.TO_PATH"));
        // Without OVERWRITE, an existing target counts as done and is reported DOWNLOADED at once,
        // with no network access.
        if (!intent.getBooleanExtra("com.brivinex.ayatalkorsi.extra.OVERWRITE", false) && target.exists())
            {
            broadcastManager.sendBroadcast(result(intent, "com.brivinex.ayatalkorsi.FileDownloader.broadcast.DOWNLOADED"));
            return;
            }
        File temp = new File(target.getPath()+".part");
        HttpURLConnection connection = null;
        try
        {
            broadcastManager.sendBroadcast(result(intent, "com.brivinex.ayatalkorsi.FileDownloader.broadcast.DOWNLOADING"));
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.brivinex.ayatalkorsi.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.brivinex.ayatalkorsi.extra.ACCEPT_HEADER"));
            // getResponseCode sends the request; a connection failure surfaces here as IOException
            // and is reported as ERROR.
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.brivinex.ayatalkorsi.extra.UNACCEPTABLE_MIME_TYPES");
            // Any code outside 200-299 fails: for 404, 404/100 is 4, not 2.
            if (code/100!=2) throw new IOException("HTTP "+code+" "+connection.getResponseMessage());
            // The MIME type is compared without parameters and in lower case, so "Audio/MPEG;
            // charset=x" becomes "audio/mpeg" and list entries must be lower case to match.
            if (type!=null && unacceptable!=null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable content type "+type);
            // HttpURLConnection returns -1 when no length is known, and TOTAL_BYTES then carries
            // -1.
            long total = connection.getContentLength();
            long progress = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            // FileOutputStream truncates any leftover .part file, so a new download always starts
            // from byte 0.
            OutputStream out = new FileOutputStream(temp);
            try
            {
            byte[] buffer = new byte[8192];
            int count = 0;
            // count starts at 0 so the loop runs at least once; read returns -1 at end of stream,
            // which ends the loop after the final report.
            while (!cancelled && count>=0)
                {
                count = in.read(buffer);
                if (count>0) { out.write(buffer, 0, count); progress += count; }
                // at most two progress reports a second, and one at the end
                if (count<0 || System.currentTimeMillis()-reported>=500)
                    {
                    // reported starts at 0, so the first pass always reports, because far more
                    // than 500 ms have passed since time 0.
                    reported = System.currentTimeMillis();
                    broadcastManager.sendBroadcast(result(intent, "com.brivinex.ayatalkorsi.FileDownloader.broadcast.PROGRESS")
                            .putExtra("com.brivinex.ayatalkorsi.extra.PROGRESS_BYTES", progress)
                            .putExtra("com.brivinex.ayatalkorsi.extra.TOTAL_BYTES", total));
                    }
                }
            }
            finally { out.close(); in.close(); }
            // A cancelled transfer deletes the partial file and leaves the target untouched.
            if (cancelled)
                {
                temp.delete();
                broadcastManager.sendBroadcast(result(intent, "com.brivinex.ayatalkorsi.FileDownloader.broadcast.CANCELLED"));
                return;
                }
            // The target exists here only when OVERWRITE was set; deleting it first lets the new
            // file take its name.
            target.delete();
            // A failed rename goes to the catch below, which deletes the .part file and reports
            // ERROR.
            if (!temp.renameTo(target)) throw new IOException("Unable to move "+temp+" to "+target);
            broadcastManager.sendBroadcast(result(intent, "com.brivinex.ayatalkorsi.FileDownloader.broadcast.DOWNLOADED"));
        }
        catch (IOException e)
        {
            // Also reached when the HTTP code or the content type is rejected, so any .part file
            // is removed on every failure; toString stands in for a missing message, so
            // ERROR_MESSAGE is never null.
            temp.delete();
            broadcastManager.sendBroadcast(result(intent, "com.brivinex.ayatalkorsi.FileDownloader.broadcast.ERROR")
                    .putExtra("com.brivinex.ayatalkorsi.extra.ERROR_MESSAGE", e.getMessage()!=null? e.getMessage() : e.toString()));
        }
        finally
        {
            // Runs on every path, including the early return after cancellation.
            if (connection!=null) connection.disconnect();
        }
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * A broadcast that carries the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
     * AUTOPLAY, AUTOPLAY_INTENT).
     */
    private Intent result(Intent request, String action)
    {
        // putExtras copies every extra of the request, so the broadcast also carries any extras
        // the caller added.
        Intent intent = new Intent(action).putExtras(request);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
