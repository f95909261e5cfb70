/*
 * Registers a ConnectivityManager network callback for unrestricted Wi-Fi networks that passes
 * network availability on to the given WifiMonitor. register and unregister use the callback field
 * as the registered flag, so repeated calls to either do nothing.
 */
package io.evnera.absolut.wificontroller.connectivity;

import android.content.Context;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import io.evnera.absolut.wificontroller.connectivity.callback.ConnectivityCallback;
import io.evnera.absolut.wificontroller.simpleWifiState.Wifi;

/**
 * This class registers with Network Service setting up callbacks for Network changes
 */

@SuppressWarnings("WeakerAccess")
public class ConnectivityRegistrar {

    /**
     * This field is non-null exactly while a callback is registered.
     */
    private ConnectivityCallback callback = null;
    private Wifi.WifiMonitor wifi = null;

    public ConnectivityRegistrar(Wifi.WifiMonitor wifiMonitor) {
        wifi = wifiMonitor;
    }

    @SuppressWarnings("deprecation")
    public void register(Context context) {
        if (callback == null) {
            callback = new ConnectivityCallback(wifi);

            android.net.ConnectivityManager manager =
                    (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            // Together with the capability below, this makes the request match only Wi-Fi networks
            // that are not restricted.
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);

            manager.registerNetworkCallback(builder.build(), callback);
        }
    }

    public void unregister(Context context) {
        if (callback != null) {
            android.net.ConnectivityManager manager =
                    (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            manager.unregisterNetworkCallback(callback);
            // Clearing the field allows a later register call to create and register a new
            // callback.
            callback = null;
        }
    }
}
