package io.evnera.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Wi-Fi radio and supplicant where Robolectric's WifiManager only records: the access points
 * in range ({@link #scan}), joining one when a network is enabled with a connect attempt, when
 * asked to reconnect or, for a saved network, when a scan finds it (auto-join), leaving on
 * disconnect(); each step is broadcast as the system does (supplicant state, network state, the
 * network callbacks). Use with {@code @Config(shadows = ShadowWifiRadio.class)}; {@link #clear} in
 * the test's setup.
 */
@Implements(WifiManager.class)
public class ShadowWifiRadio extends ShadowWifiManager {
    private static final Map<String, ScanResult> inRange = new LinkedHashMap<>();
    private static String joined = null;
    private static Network network = null;
    private static int networks = 100;

    /** No access point in range, not joined. */
    public static void clear() {
        inRange.clear();
        joined = null;
        network = null;
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static WifiManager wifi() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** An access point as a scan reports it. */
    public static ScanResult accessPoint(String ssid, String bssid, String capabilities, int level) {
        return ShadowScanResult.newInstance(ssid, bssid, capabilities, level, 2437);
    }

    /** The user saved this network earlier. */
    public static int save(String ssid) {
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = "\"" + ssid + "\"";
        configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        return wifi().addNetwork(configuration);
    }

    /** Wi-Fi is switched on, not joined (a sticky broadcast, as the system's). */
    public static void turnOn() {
        wifi().setWifiEnabled(true);
        WifiInfo idle = ShadowWifiInfo.newInstance();
        shadowOf(idle).setSupplicantState(SupplicantState.DISCONNECTED);
        shadowOf(wifi()).setConnectionInfo(idle);
        Intent intent = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED);
        app().sendStickyBroadcast(intent);
    }

    /** A scan completes with these access points in range; a saved one is joined if none is. */
    public static void scan(ScanResult... accessPoints) {
        inRange.clear();
        for (ScanResult ap : accessPoints) inRange.put(ap.SSID, ap);
        shadowOf(wifi()).setScanResults(new ArrayList<>(inRange.values()));
        Intent intent = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intent.putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true);
        app().sendBroadcast(intent);
        autoJoin();
    }

    /** A new signal level of the joined access point. */
    public static void rssi(int level) {
        Intent intent = new Intent(WifiManager.RSSI_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NEW_RSSI, level);
        app().sendBroadcast(intent);
    }

    /** The SSID the radio is joined to, or null. */
    public static String joined() {
        return joined;
    }

    private static void autoJoin() {
        if (joined != null) return;
        for (WifiConfiguration c : wifi().getConfiguredNetworks()) {
            String ssid = c.SSID.replace("\"", "");
            if (inRange.containsKey(ssid)) {
                join(ssid, c.networkId);
                return;
            }
        }
    }

    private static void supplicant(SupplicantState state) {
        Intent intent = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) state);
        app().sendBroadcast(intent);
    }

    private static void join(String ssid, int networkId) {
        ScanResult ap = inRange.get(ssid);
        if (ap == null || ssid.equals(joined)) return; // out of range: the supplicant keeps scanning
        if (joined != null) leave();
        joined = ssid;
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(ap.BSSID);
        shadowOf(info).setRssi(ap.level);
        shadowOf(info).setNetworkId(networkId);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi()).setConnectionInfo(info);
        supplicant(SupplicantState.ASSOCIATING);
        supplicant(SupplicantState.COMPLETED);
        network = ShadowNetwork.newInstance(networks++);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity()).addNetwork(network, connected);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity()).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, connected);
        intent.putExtra(WifiManager.EXTRA_WIFI_INFO, info);
        app().sendBroadcast(intent);
    }

    private static void leave() {
        joined = null;
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(SupplicantState.DISCONNECTED);
        shadowOf(wifi()).setConnectionInfo(info);
        supplicant(SupplicantState.DISCONNECTED);
        if (network != null) {
            for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity()).getNetworkCallbacks()) {
                callback.onLost(network);
            }
            shadowOf(connectivity()).removeNetwork(network);
            network = null;
        }
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app().sendBroadcast(intent);
    }

    @Implementation
    protected boolean enableNetwork(int netId, boolean attemptConnect) {
        boolean enabled = super.enableNetwork(netId, attemptConnect);
        if (attemptConnect) {
            for (WifiConfiguration c : wifi().getConfiguredNetworks()) {
                if (c.networkId == netId) join(c.SSID.replace("\"", ""), netId);
            }
        }
        return enabled;
    }

    @Implementation
    protected boolean reconnect() {
        autoJoin();
        return true;
    }

    @Implementation
    protected boolean disconnect() {
        if (joined != null) leave();
        return true;
    }
}
