package com.mirator.ThahaAlJunayd;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Decides whether the app may use the network for the audio cache.
 */
public class NetworkPolicy {

    //The application context, kept by init().
    private static volatile Context appContext;

    /**
     * A null context is ignored, so any earlier one is kept. The application context is kept so
     * the static field holds no service or activity.
     */
    static void init(Context context) {
        if (context == null) {
            return;
        }

        Context applicationContext = context.getApplicationContext();
        appContext = (applicationContext != null) ? applicationContext : context;
    }

    /**
     * Returns false until init has run.
     */
    static boolean isNetworkAvailable() {
        Context context = appContext;
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        try {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return (networkInfo != null && networkInfo.isConnected());
        } catch (SecurityException e) {
            //No permission to read the network state.
            return false;
        }
    }

    static boolean isAllowed() {
        //Downloads are allowed while the network is available.
        return isNetworkAvailable();
    }
}
