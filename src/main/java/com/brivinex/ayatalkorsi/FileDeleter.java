/*
 * Runs one File.delete on a new background thread per call and posts the boolean result to the
 * main looper, so the callback runs on the main thread.
 */
package com.brivinex.ayatalkorsi;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file off the main thread and tells its callback on the main thread whether it worked.
 */
public class FileDeleter
{
    public interface Callback
    {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    public FileDeleter(Callback callback) { this.callback = callback; }

    public void execute(String path)
    {
        // The handler is bound to the main looper rather than to the caller's thread, so execute
        // may be called from any thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean success = new File(path).delete();
            mainHandler.post(() -> callback.onDeleted(success));
        }, "FileDeleter").start();
    }
}
