/*
 * Answers connectivity questions from the state of Android's ConnectivityManager, making no
 * network traffic of its own.
 */
package com.elnonex.view.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Network {
    /**
     * True while the active network is connected.
     */
    public static boolean isAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, which counts as not available
        // here.
        return info != null && info.isConnected();
    }

    /**
     * Gives the same answer as isAvailable; no further reachability check is made.
     */
    public static boolean isReachable(Context context) {
        return isAvailable(context);
    }
}
