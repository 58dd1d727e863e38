/*
 * Reports whether the active network is connected, using App.context, so the application must
 * already be created; having no active network counts as unavailable.
 */
package com.brivinex.ayatalkorsi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks Android's ConnectivityManager whether the device has a connected network.
 */
public class NetworkChecker
{
    public static boolean isAvailable()
    {
        ConnectivityManager manager = (ConnectivityManager) App.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info!=null && info.isConnected();
    }
}
