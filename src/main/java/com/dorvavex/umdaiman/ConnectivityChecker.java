/*
 * Answers whether the device has a connected active network, using the application context that
 * init stores in a static field.
 */
package com.dorvavex.umdaiman;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the system ConnectivityManager. AudioApplication hands it the application context when the
 * process starts.
 */
@SuppressWarnings("deprecation")
public final class ConnectivityChecker {
    /**
     * Null until init runs; calling isConnected before that throws a NullPointerException on this
     * field.
     */
    private static Context context;

    static void init(Context applicationContext) {
        context = applicationContext;
    }

    public static boolean isConnected() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, and that counts as offline.
        return info != null && info.isConnected();
    }

    /**
     * The same answer as isConnected; AudioCacheService asks it before starting or deleting.
     */
    public static boolean isOnline() {
        return isConnected();
    }

    private ConnectivityChecker() {
    }
}
