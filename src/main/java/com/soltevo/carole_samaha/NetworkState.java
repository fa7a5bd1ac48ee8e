package com.soltevo.carole_samaha;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a network connection, through the framework's
 * ConnectivityManager. {@link #context} is the application context, handed over by the service
 * that asks.
 */
public final class NetworkState
{
    /**
     * Must be set before any method here is called, because each call asks it for the
     * ConnectivityManager.
     */
    static Context context;

    private NetworkState ()
    {
    }

    public static boolean isAvailable ()
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = manager.getActiveNetworkInfo ();

        // With no active network the info is null, so this gives false.
        return info != null && info.isConnected ();
    }

    /** True when the connection is over Wi-Fi. */
    public static boolean isWifi ()
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = manager.getActiveNetworkInfo ();

        // A connection of another type, such as Ethernet, makes both this and isCellular false.
        return info != null && info.isConnected () && info.getType () == ConnectivityManager.TYPE_WIFI;
    }

    /** True when the connection is over the mobile network. */
    public static boolean isCellular ()
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = manager.getActiveNetworkInfo ();

        return info != null && info.isConnected () && info.getType () == ConnectivityManager.TYPE_MOBILE;
    }
}
