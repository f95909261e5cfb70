/*
 * Receives WifiManager broadcasts and turns each one into an update on the wifi, network or
 * supplicant holder. onReceive dispatches by action to one handler per action. Network-state
 * broadcasts update both the network info and the Wi-Fi info. Supplicant broadcasts update
 * readiness or state and error, and may fetch the connection info as a fallback. Wi-Fi-state, RSSI
 * and scan-result broadcasts write into the wifi monitor. Network-ID broadcasts and unknown
 * actions change nothing, and the registered actions are the ones getIntentFilter lists.
 */
package io.evnera.absolut.wificontroller.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import io.evnera.absolut.wificontroller.simpleWifiState.Network;
import io.evnera.absolut.wificontroller.simpleWifiState.Supplicant;
import io.evnera.absolut.wificontroller.simpleWifiState.Wifi;

/**
 * This class registers with WifiManager setting up boradcast receivers for Wifi events
 */

public class WifiStateReceiver extends BroadcastReceiver {
    private final Wifi.WifiMonitor wifi;
    private final Network.NetworkHolder network;
    private final Supplicant.SupplicantHolder supplicant;

    public WifiStateReceiver(Wifi.WifiMonitor wifiMonitor, Network.NetworkHolder networkHolder, Supplicant.SupplicantHolder supplicantHolder) {
        network = networkHolder;
        wifi = wifiMonitor;
        supplicant = supplicantHolder;
    }

    private void handleNetworkState(Context context, Intent intent) {

        // The extra is passed on unchanged, including when it is null.
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        network.updateNetwork(info);

        WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
        // WifiInfo is forwarded even when this broadcast carries none, so the monitor receives the
        // null.
        wifi.onWifiInfo(wifiInfo);
    }

    private void handleConnectionChange(Context context, Intent intent) {
        // A missing extra counts as not connected.
        supplicant.setReady(intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false));
    }

    private void handleSupplicantState(Context context, Intent intent) {
        // A missing error extra gives 0, and the holder receives the error together with the new
        // state.
        int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0);
        SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
        supplicant.update(state, error);

        // Once the supplicant reports COMPLETED and the monitor still lacks an SSID or BSSID, both
        // are filled in from WifiManager.getConnectionInfo.
        if (supplicant.getState() == SupplicantState.COMPLETED) {
            if (wifi.getSsid() == null || wifi.getBssid() == null) {
                WifiManager manager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

                WifiInfo info = manager.getConnectionInfo();
                // Info is forwarded only when both SSID and BSSID are present, so partial
                // connection info never replaces the monitor's values.
                if (info != null && info.getSSID() != null && info.getBSSID() != null) {
                    wifi.onWifiInfo(info);
                }
            }
        }
    }

    private void handleWifiState(Context context, Intent intent) {
        // A missing extra is reported as WIFI_STATE_UNKNOWN.
        int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
        wifi.onWifiState(state);
    }

    /**
     * Network-ID broadcasts are received and dispatched here but change no state.
     */
    private void handleNetworkIds(Context context, Intent intent) {
    }

    private void handleRssi(Context context, Intent intent) {
        // A missing extra gives -1, which is written into the integer state like any real RSSI
        // reading.
        int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, -1);
        wifi.getWifiIntState().setValue(rssi);
    }

    private void handleScanResults(Context context, Intent intent) {
        // before API 23 the broadcast carries no update flag, so it counts as updated
        boolean updated = true;

        if (Build.VERSION.SDK_INT >= 23) {
            // On API 23 and later, a missing extra counts as not updated.
            updated = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
        }

        wifi.getWifiBoolState().setValue(updated);
    }

    /**
     * Actions that reach the default branch are ignored.
     */
    private void handleUnknown(Context context, Intent intent) {}

    /**
     * These seven actions must match the cases in onReceive; an action added here without a case
     * falls through to handleUnknown.
     */
    public IntentFilter getIntentFilter() {
        IntentFilter filter  = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_IDS_CHANGED_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        return filter;
    }

    /**
     * Register this receiver with WifiManager
     */
    public void register(Context context) {
        // The receiver must be registered before unregister is called, because
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered.
        context.registerReceiver(this, getIntentFilter());
    }

    /**
     * Unregister this receiver
     */
    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {


        // The switch selects exactly one handler per broadcast by comparing the action string
        // against the WifiManager constants.
        switch (intent.getAction()) {
            case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                handleNetworkState(context, intent);
                break;
            case WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION:
                handleConnectionChange(context, intent);
                break;
            case WifiManager.SUPPLICANT_STATE_CHANGED_ACTION:
                handleSupplicantState(context, intent);
                break;
            case WifiManager.WIFI_STATE_CHANGED_ACTION:
                handleWifiState(context, intent);
                break;
            case WifiManager.NETWORK_IDS_CHANGED_ACTION:
                handleNetworkIds(context, intent);
                break;
            case WifiManager.RSSI_CHANGED_ACTION:
                handleRssi(context, intent);
                break;
            case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                handleScanResults(context, intent);
                break;
            default:
                handleUnknown(context, intent);
                break;
        }
    }
}
