package io.evnera.absolut.network;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Helpers over WifiManager: scan-result filters and the configured networks (connect, disconnect,
 * remove). The lists returned are new and mutable.
 */
@SuppressWarnings("deprecation")
public class WifiUtils {

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Strips the double quotes that WifiConfiguration puts around a UTF-8 SSID.
     */
    private static String unquote(String ssid) {
        return (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""))
                ? ssid.substring(1, ssid.length() - 1) : ssid;
    }

    private static List<WifiConfiguration> getConfiguredNetworks(Context context) {
        List<WifiConfiguration> configurations = getWifiManager(context).getConfiguredNetworks();
        return configurations != null ? configurations : Collections.<WifiConfiguration>emptyList();
    }

    private static WifiConfiguration findConfiguration(Context context, String ssid) {
        for (WifiConfiguration configuration : getConfiguredNetworks(context)) {
            if (ssid != null && ssid.equals(unquote(configuration.SSID))) {
                return configuration;
            }
        }
        return null;
    }

    /**
     * The SSID of a scan result, "" when it has none.
     */
    public static String getScanResultSsid(ScanResult result) {
        return (result == null || result.SSID == null) ? "" : result.SSID;
    }

    /**
     * The security class named by scan-result capabilities: "WEP", "PSK", "EAP" or "OPEN".
     */
    public static String getCapabilitiesSecurity(String capabilities) {
        if (capabilities != null) {
            if (capabilities.contains("WEP")) {
                return "WEP";
            } else if (capabilities.contains("PSK")) {
                return "PSK";
            } else if (capabilities.contains("EAP")) {
                return "EAP";
            }
        }
        return "OPEN";
    }

    /**
     * With direct true, the results whose SSID contains pattern ("DIRECT" when null); with direct
     * false, all the others.
     */
    public static List<ScanResult> filterBySsid(List<ScanResult> results, String pattern, boolean direct) {
        String match = pattern != null ? pattern : "DIRECT";
        List<ScanResult> filtered = new ArrayList<>();
        if (results != null) {
            for (ScanResult result : results) {
                if (result != null && getScanResultSsid(result).contains(match) == direct) {
                    filtered.add(result);
                }
            }
        }
        return filtered;
    }

    /**
     * The results of configured networks that are heard at minRssi or above.
     */
    public static List<ScanResult> getConfiguredScanResults(Context context, List<ScanResult> results, int minRssi) {
        Set<String> configured = new HashSet<>();
        for (WifiConfiguration configuration : getConfiguredNetworks(context)) {
            configured.add(unquote(configuration.SSID));
        }
        List<ScanResult> filtered = new ArrayList<>();
        if (results != null) {
            for (ScanResult result : results) {
                if (result != null && result.level >= minRssi && configured.contains(getScanResultSsid(result))) {
                    filtered.add(result);
                }
            }
        }
        return filtered;
    }

    /**
     * One result per SSID, the strongest, in the order the SSIDs first appear.
     */
    public static List<ScanResult> removeDuplicateResults(List<ScanResult> results) {
        LinkedHashMap<String, ScanResult> strongest = new LinkedHashMap<>();
        if (results != null) {
            for (ScanResult result : results) {
                ScanResult kept = result != null ? strongest.get(getScanResultSsid(result)) : null;
                if (result != null && (kept == null || result.level > kept.level)) {
                    strongest.put(getScanResultSsid(result), result);
                }
            }
        }
        return new ArrayList<>(strongest.values());
    }

    public static boolean isNetworkConfigured(Context context, String ssid) {
        return findConfiguration(context, ssid) != null;
    }

    /**
     * Connects to ssid, adding a configuration for the capabilities and passphrase when none is
     * stored. Returns 0 when a stored configuration was enabled, 1 on failure, 2 when an added
     * configuration was enabled (so the stored credentials are not the ones tried), 3 when the
     * added configuration could not be enabled (the caller removes it).
     */
    public static int connectToNetwork(Context context, String ssid, String capabilities, String passphrase) {
        WifiManager manager = getWifiManager(context);
        WifiConfiguration configuration = findConfiguration(context, ssid);
        if (configuration != null) {
            return manager.enableNetwork(configuration.networkId, true) ? 0 : 1;
        }

        configuration = new WifiConfiguration();
        configuration.SSID = "\"" + ssid + "\"";
        String security = getCapabilitiesSecurity(capabilities);
        if (security.equals("PSK")) {
            configuration.preSharedKey = "\"" + passphrase + "\"";
        } else if (security.equals("WEP")) {
            configuration.wepKeys[0] = "\"" + passphrase + "\"";
            configuration.wepTxKeyIndex = 0;
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else {
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        int networkId = manager.addNetwork(configuration);
        if (networkId == -1) {
            return 1;
        }
        manager.saveConfiguration();
        return manager.enableNetwork(networkId, true) ? 2 : 3;
    }

    /**
     * Disconnects Wi-Fi. With an SSID, its configuration is disabled first, so the supplicant
     * stops trying it.
     */
    public static boolean disconnectFromNetwork(Context context, String ssid) {
        WifiManager manager = getWifiManager(context);
        WifiConfiguration configuration = findConfiguration(context, ssid);
        if (configuration != null) {
            manager.disableNetwork(configuration.networkId);
        }
        return manager.disconnect();
    }

    /**
     * Enables every configured network again (connecting with one disables the others) and asks
     * the supplicant to reconnect to any of them.
     */
    public static boolean reconnectWifi(Context context) {
        WifiManager manager = getWifiManager(context);
        for (WifiConfiguration configuration : getConfiguredNetworks(context)) {
            manager.enableNetwork(configuration.networkId, false);
        }
        return manager.reconnect();
    }

    /**
     * Removes the configurations of ssid; true when at least one was removed.
     */
    public static boolean removeNetwork(Context context, String ssid) {
        WifiManager manager = getWifiManager(context);
        boolean removed = false;
        for (WifiConfiguration configuration : new ArrayList<>(getConfiguredNetworks(context))) {
            if (ssid != null && ssid.equals(unquote(configuration.SSID))) {
                removed = manager.removeNetwork(configuration.networkId) || removed;
            }
        }
        if (removed) {
            manager.saveConfiguration();
        }
        return removed;
    }

    /**
     * Removes every configuration whose SSID contains the given text.
     */
    public static void removeNetworks(Context context, String contains) {
        WifiManager manager = getWifiManager(context);
        for (WifiConfiguration configuration : new ArrayList<>(getConfiguredNetworks(context))) {
            String ssid = unquote(configuration.SSID);
            if (ssid != null && ssid.contains(contains)) {
                manager.removeNetwork(configuration.networkId);
            }
        }
        manager.saveConfiguration();
    }

    /**
     * Whether the system avoids Wi-Fi networks it finds poor (the watchdog's poor-network test),
     * which makes it leave a network without Internet for mobile data.
     */
    public static boolean isWatchdogEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), "wifi_watchdog_poor_network_test_enabled", 0) == 1;
    }
}
