package io.evnera.absolut.wificontroller.connectivity.callback;

import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import io.evnera.absolut.wificontroller.simpleWifiState.Wifi;

/**
 * Passes Wi-Fi network availability on to the Wifi monitor
 */

public class ConnectivityCallback extends android.net.ConnectivityManager.NetworkCallback {

    private final Wifi.WifiMonitor wifi;

    public ConnectivityCallback(Wifi.WifiMonitor wifiMonitor) {
        wifi = wifiMonitor;
    }

    @Override
    public void onAvailable(Network network) {
        Log.v("ConnectivityCallback", "");

        // Any matching Wi-Fi network becoming available replaces the monitor's current network.
        wifi.setNetwork(network);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        Log.v("ConnectivityCallback", "");
        // currently not used
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        Log.v("ConnectivityCallback", "");
        // currently not used
    }

    /**
     * The network is cleared as soon as it starts to be lost, not only when it is finally gone.
     */
    @Override
    public void onLosing(Network network, int maxMsToLive) {
        Log.v("ConnectivityCallback", "");

        wifi.setNetwork(null);
    }

    @Override
    public void onLost(Network network) {
        Log.v("ConnectivityCallback", "");

        // Clears the network only when the lost one is the monitor's current network.
        if (network.equals(wifi.getNetwork())) {
            wifi.setNetwork(null);
        }
    }
}
