/*
 * Keeps the Application object in a static field when the process starts, so static helpers that
 * get no Context can still reach one.
 */
package com.brivinex.ayatalkorsi;

import android.app.Application;
import android.content.Context;

/**
 * The application. It keeps its context for the parts that are called without one
 * (NetworkChecker, AudioCacheMap).
 */
public class App extends Application
{
    static Context context;

    @Override
    public void onCreate()
    {
        super.onCreate();
        context = this;
    }
}
