package com.RaldaRa.SaifAmer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps the last connectivity state that Android reported through the CONNECTIVITY_CHANGE
 * broadcast, which the manifest registers this receiver for.
 */
public class ConnectivityChecker extends BroadcastReceiver {

    /**
     * Until Android reports a change the device is taken to be online; a download that then
     * finds no network ends with an error.
     */
    private static volatile boolean online = true;

    public static boolean isOnline() {
        return online;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        online = info != null && info.isConnected();
    }
}
