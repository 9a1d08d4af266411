package com.zenbevel.psdk.infrastructure.network;

/**
 * A listener that will be called when the network
 * connectivity on the device changes.
 */
public interface NetworkConnectivityChangeListener {
    /**
     * The network connectivity on the device has changed from one to another of several options.
     * @param oldConnectivity               the old connectivity.
     * @param newConnectivity               the new connectivity.
     */
    void networkConnectivityChanged(NetworkConnectivity oldConnectivity, NetworkConnectivity newConnectivity);
}
