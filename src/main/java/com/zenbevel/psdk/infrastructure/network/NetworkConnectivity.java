package com.zenbevel.psdk.infrastructure.network;

import android.net.ConnectivityManager;

/**
 * An enum defining the network connectivity of the device.
 */
public enum NetworkConnectivity {
    /** The device is not connected to any network. */
    NONE,
    /** The device is connected to a cellular network. */
    CELLULAR_NETWORK,
    /** The device is connected to a Wi-Fi network. */
    WIFI;

    public static NetworkConnectivity fromAndroidConstant(int constant) {
        // Any other network type, such as Ethernet, is reported as NONE.
        if (ConnectivityManager.TYPE_WIFI == constant) return WIFI;
        else if (ConnectivityManager.TYPE_MOBILE == constant) return CELLULAR_NETWORK;
        else return NONE;
    }
}
