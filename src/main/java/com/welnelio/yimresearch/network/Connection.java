/*
 * Reports whether the device currently has a usable network. It uses the application context, so
 * callers need no context of their own.
 */
package com.welnelio.yimresearch.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welnelio.yimresearch.MyApplication;

public class Connection {
    /**
     * True when the system reports an active network that is connected.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) MyApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A null active network means there is no connection at all.
        return info != null && info.isConnected();
    }
}
