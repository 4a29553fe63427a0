/*
 * Static network checks that work only after init() has stored a context; before that both checks
 * return false.
 */
package com.mivorio.dev675887.app760143;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Answers whether the active network is there, through the application context given at start. */
public final class NetworkChecker {
    private static Context context;

    private NetworkChecker() {
    }

    public static void init(Context context) {
        // The application context is kept when there is one, so a screen passed in is not held
        // after it closes.
        NetworkChecker.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        // isConnected needs a working connection, while isAvailable is true as soon as a network
        // could be used, even before it connects.
        return info != null && info.isConnected();
    }

    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
