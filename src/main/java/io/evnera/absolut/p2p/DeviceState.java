package io.evnera.absolut.p2p;

import android.content.Context;
import android.os.PowerManager;

import io.evnera.absolut.EvneraConfig;
import io.evnera.absolut.network.NetworkUtils;
import io.evnera.absolut.network.WifiUtils;

/**
 * What P2pStateMachine knows of this device, set from its events, and the predicates that pick
 * its next state.
 */
public final class DeviceState {

    public enum P2pStatus { ENABLED, DISABLED }

    public enum Mode { VPN_ON, VPN_OFF }

    public enum ScreenState { ON, OFF }

    public enum WifiState { CONNECTED, DISCONNECTED, CONNECTING }

    /**
     * The quality this node advertises as an access point: 0 none, 1 or 3 a verified hard AP, a
     * joined peer's quality + 1, negative when the hard AP failed its verification.
     */
    private static byte quality = 0;

    public static byte getQuality() {
        return quality;
    }

    public static void setQuality(byte quality) {
        DeviceState.quality = quality;
    }

    /** Number of clients in this device's own group. */
    byte clientCount = 0;

    /** RSSI of the link to the joined peer's group; 0 when unknown or not joined. */
    int rssi = 0;

    /** Discovery of peers is allowed (off while a known access point is tried). */
    boolean discoveryAllowed = true;

    P2pStatus p2pState = P2pStatus.DISABLED;
    Mode mode = Mode.VPN_OFF;
    ScreenState screenState;
    WifiState wifiState = WifiState.DISCONNECTED;

    private final Context context;

    public DeviceState(Context context) {
        this.context = context;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        screenState = powerManager.isInteractive() ? ScreenState.ON : ScreenState.OFF;
    }

    /**
     * The device may look for a peer's group to join: Wi-Fi Direct and the VPN on, the screen on,
     * no Wi-Fi connection and discovery allowed.
     */
    boolean isConnectable() {
        return p2pState == P2pStatus.ENABLED && mode == Mode.VPN_ON && screenState == ScreenState.ON
                && wifiState == WifiState.DISCONNECTED && discoveryAllowed;
    }

    /**
     * The device has an upstream (a hard AP or a joined peer) and Wi-Fi Direct on, so it may
     * form its own group.
     */
    boolean isReady() {
        return p2pState == P2pStatus.ENABLED && wifiState == WifiState.CONNECTED;
    }

    /**
     * The device may advertise its group: ready, with a positive quality, a link to the joined
     * peer that is not too weak, and no settings that make the system leave a Wi-Fi network
     * without Internet for mobile data.
     */
    boolean isUsable() {
        return isReady() && quality > 0 && (rssi == 0 || rssi >= EvneraConfig.minRssi)
                && !(NetworkUtils.isMobileDataEnabled(context) && WifiUtils.isWatchdogEnabled(context));
    }
}
