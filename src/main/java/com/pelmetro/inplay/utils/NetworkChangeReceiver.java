/*
 * Broadcast receiver that, on each intent it gets, reads the active network from
 * ConnectivityManager and calls networkAvailable or networkUnavailable on every registered
 * listener.
 */
package com.pelmetro.inplay.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives connectivity changes and tells each listener whether a connected network is there.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    public interface NetworkStateReceiverListener {
        void networkAvailable();

        void networkUnavailable();
    }

    private final List<NetworkStateReceiverListener> listeners = new ArrayList<>();

    public void addListener(NetworkStateReceiverListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network counts as unavailable.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        // Iterates over a copy, so a listener may add listeners from its callback without a
        // ConcurrentModificationException; listeners added that way first hear the next broadcast.
        for (NetworkStateReceiverListener listener : new ArrayList<>(listeners)) {
            if (connected)
                listener.networkAvailable();
            else
                listener.networkUnavailable();
        }
    }
}
