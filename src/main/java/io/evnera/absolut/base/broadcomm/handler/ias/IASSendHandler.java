/*
 * Callbacks pushed to the app side: scan results, graph updates, soft and hard access point
 * connection changes, WiFi on/off, the device name, service start, and replies to the state, mode
 * and all-state questions.
 */
package io.evnera.absolut.base.broadcomm.handler.ias;

public interface IASSendHandler extends IASHandlerBase {

    void onScanFound(String mac, String info);

    void onScanStart();

    void onGraphUpdated(String graph);

    void onIsolated();

    void onSoftAPDisconnected();

    void onSoftAPConnecting(String ssid);

    /**
     * The IP arrives as a long, not a string, alongside the SSID and MAC.
     */
    void onSoftAPConnected(long ip,
                           String ssid,
                           String mac);

    void onHardAPConnected(String macid);

    void onWiFiOnOff(String oneOrZero);

    void onMyDeviceNameUpdated(String myDeviceName);

    void onServiceStart(String serviceStart);

    /**
     * Carries one node's id, state, mode, timestamp, message and connection flag in a single call.
     */
    void onReceiveAllStateInfo(String nodeId,
                               String state,
                               String mode,
                               long timestamp,
                               String message,
                               boolean isConnected);

    void onReplyState(String data);

    void onReplyMode(String data);

}
