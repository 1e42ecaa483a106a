/*
 * Holds a full-mode Wi-Fi lock during playback, but only when Wi-Fi is connected at the moment
 * acquire runs. Each acquire creates a new lock and overwrites the field. release lets go of the
 * lock in the field, if it is held, and then forgets it.
 */
package com.evtazo.jewishmusicstream.helper.player;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.evtazo.jewishmusicstream.helper.ServiceUtils;

public class WifiLocker {
    private final ConnectivityManager connectivityManager;
    private final WifiManager wifiManager;
    private WifiManager.WifiLock wifiLock;

    public WifiLocker(ConnectivityManager connectivityManager, WifiManager wifiManager) {
        this.connectivityManager = connectivityManager;
        this.wifiManager = wifiManager;
    }

    public void acquire() {
        // With Wi-Fi absent or disconnected nothing is locked, and wifiLock keeps whatever value
        // it had before.
        NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null && wifiNetwork.isConnected()) {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "JewishMusicStream");

            if (wifiLock != null) {
                ServiceUtils.runQuietly(new ServiceUtils.ThrowingRunnable() {

                    @Override
                    public void run() {
                        wifiLock.acquire();
                    }

                });
            }
        }
    }

    public void release() {
        if (wifiLock == null) return;

        if (wifiLock.isHeld()) {
            ServiceUtils.runQuietly(new ServiceUtils.ThrowingRunnable() {

                @Override
                public void run() {
                    wifiLock.release();
                }

            });
        }
        // Nulled even when the lock was not held, so later release calls return early until
        // acquire creates a new lock.
        wifiLock = null;
    }

}
