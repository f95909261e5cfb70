package io.evnera.absolut;

/**
 * Settings of the SDK. Runs and tests on a machine without Wi-Fi Direct point the addresses at
 * that machine.
 */
public class EvneraConfig {
    /** Scan results and peers heard below this RSSI (dBm) are too weak to join. */
    public static int minRssi = -80;

    /** The Wi-Fi Direct group owner's address, where a client opens the mesh socket. */
    public static String groupOwnerAddress = "192.168.49.1";

    /** The prefix of the addresses of a Wi-Fi Direct group. */
    public static String groupAddressPrefix = "192.168.49.";

    /** The Wi-Fi interface that holds the hard AP connection. */
    public static String wifiInterface = "wlan0";
}
