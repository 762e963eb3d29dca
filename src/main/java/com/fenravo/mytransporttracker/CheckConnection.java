/*
 * Answers whether the device has an active network that is connected, through one lazily made
 * shared instance; the instance holds no Context, so each call passes one in.
 */
package com.fenravo.mytransporttracker;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public class CheckConnection {
    private static CheckConnection uniqInstance;

    /**
     * Synchronized so that two threads arriving together cannot both see null and make two
     * instances.
     */
    public static synchronized CheckConnection getInstance() {
        if (uniqInstance == null) {
            uniqInstance = new CheckConnection();
        }
        return uniqInstance;
    }

    /**
     * Returns false both when there is no active network and when one exists but is not connected.
     */
    public boolean isConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
