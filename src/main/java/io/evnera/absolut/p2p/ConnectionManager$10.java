package io.evnera.absolut.p2p;

import android.net.wifi.ScanResult;

import io.evnera.absolut.base.EvneraLog;
import io.evnera.absolut.base.broadcomm.protocol.as.ASSendProtocol;
import io.evnera.absolut.base.log.LogManager;
import io.evnera.absolut.base.log.object.WifiConnectionLog;
import io.evnera.absolut.base.log.util.Location;
import io.evnera.absolut.reactive.Reactive;
import io.evnera.absolut.wificontroller.simpleWifiState.SimpleWifiState;
import io.evnera.broadcast.Communicator;

/**
 * Subscriber for Wi-Fi state updates. Each update replaces manager.wifiState and is compared
 * against lastWifiState from the previous update.
 */
public final class ConnectionManager$10 extends Reactive.Subscriber
{
    final ConnectionManager manager;

    @Override
    public final void onComplete()
    {
        EvneraLog.e("L2", "COMPLETE");
    }

    @Override
    public final void onError(
        Throwable throwable)
    {
        EvneraLog.e("L2", throwable != null ? throwable.getMessage() : null);
        if(throwable != null)
            throwable.printStackTrace();
    }

    @Override
    public final void onNext(
        Object obj)
    {
        // A null update is ignored entirely, and lastWifiState stays unchanged.
        SimpleWifiState.WifiStateMonitor wifistatemonitor = (SimpleWifiState.WifiStateMonitor)obj;
        if(wifistatemonitor != null)
        {
            manager.wifiState = wifistatemonitor.getParcel();
            if(ConnectionManager.isDirectSsid(manager.wifiState.getSsid()))
            {
                // The network is a peer's Wi-Fi Direct group
                if(manager.wifiState.getState() == SimpleWifiState.WifiState.DISCONNECTED)
                {
                    // handleDisconnected runs before currentPeer is cleared. The peer, failCount
                    // and socket are then cleared under stateLock, which the socket callbacks also
                    // take.
                    manager.handleDisconnected();
                    manager.stateLock.lock();
                    manager.currentPeer = null;
                    // Reset so the next group join gets its one socket retry.
                    manager.failCount = 0;
                    if(manager.activeSocket != null)
                        manager.activeSocket.disconnect();
                    manager.stateLock.unlock();
                    // 0 means no peer, while a joined peer stores 1 + quality.
                    DeviceState.setLastMode((byte)0);
                    manager.eventHandler.setSignal((byte)0);
                    manager.eventHandler.setChannel(0);
                    Communicator.sendMessage(manager.context, ASSendProtocol.class, ASSendProtocol.MeshSendType.SOFTAP_DISCONNECTED.name());
                    LogManager logmanager = LogManager.getInstance();
                    boolean flag = manager.wifiState.getWifiEnabled().booleanValue();
                    manager.wifiState.getSsid();
                    manager.wifiState.getAttempts();

                    synchronized(LogManager.instance) {
                        logmanager.connectStart = null;
                        logmanager.connectEnd = null;
                        if(logmanager.currentLog != null)
                        {
                            if(logmanager.currentLog.conn_type() == null || logmanager.currentLog.conn_type().equals(WifiConnectionLog.Connection_Type.AP))
                                throw new RuntimeException((new StringBuilder()).append("INVALID CONNECTION LOG: ").append(logmanager.currentLog.conn_type()).toString());
                            if(logmanager.currentLog.conn_type().equals(WifiConnectionLog.Connection_Type.P2P))
                            {
                                // With Wi-Fi still on, the disconnect is recorded as SYSTEM unless
                                // a type was already set. Wi-Fi off always overrides it with
                                // WIFI_OFF. A new DISCONNECTED log is opened only while Wi-Fi is
                                // on.
                                if(flag)
                                {
                                    if(logmanager.currentLog.disconn_type() == null)
                                        logmanager.currentLog.disconn_type(WifiConnectionLog.Disconnect_Type.SYSTEM);
                                } else
                                {
                                    logmanager.currentLog.disconn_type(WifiConnectionLog.Disconnect_Type.WIFI_OFF);
                                }
                                logmanager.currentLog.complete(logmanager.getBatteryLevel());
                                logmanager.writeLog("wificonnection", logmanager.gson.toJson(logmanager.currentLog));
                                if(flag)
                                    logmanager.currentLog = new WifiConnectionLog(logmanager.userId, WifiConnectionLog.Connection_Type.DISCONNECTED, Location.getCurrentLocation(logmanager.context), logmanager.getBatteryLevel(), logmanager.isCharging(), logmanager.isScreenOn());
                                else
                                    logmanager.currentLog = null;
                            }
                        }
                    }
                } else
                if(manager.wifiState.getState() == SimpleWifiState.WifiState.CONNECTING || manager.wifiState.getState() == SimpleWifiState.WifiState.READY || manager.wifiState.getState() == SimpleWifiState.WifiState.WAIT_NETWORK)
                {
                    manager.eventHandler.handleEvent(P2pStateMachine.Action.CONNECTING);
                    Communicator.sendMessage(manager.context, ASSendProtocol.class, ASSendProtocol.MeshSendType.SOFTAP_CONNECTING.name(), manager.wifiController.getSsid());
                }
            } else
            if(manager.wifiState.getState() == SimpleWifiState.WifiState.DISCONNECTED) {
                // The network just lost is dropped from the candidates before handleDisconnected
                // runs, so if it was the only one, discovery is enabled instead of retrying it.
                // scanLock guards against the scan subscriber replacing the list.
                if (manager.lastWifiState == SimpleWifiState.WifiState.CONNECTED && manager.wifiState.getSsid() != null) {
                    synchronized (manager.scanLock) {
                        ScanResult scanresult = ConnectionManager.findScanResult(manager.filteredScanResults, manager.wifiState.getSsid());
                        if (scanresult != null)
                            manager.filteredScanResults.remove(scanresult);
                    }
                }

                manager.handleDisconnected();
                manager.eventHandler.setSignal((byte)0);
                manager.eventHandler.setChannel(0);
            } else if (manager.wifiState.getState() == SimpleWifiState.WifiState.CONNECTING || manager.wifiState.getState() == SimpleWifiState.WifiState.READY || manager.wifiState.getState() == SimpleWifiState.WifiState.WAIT_NETWORK) {
                // Only the first step out of DISCONNECTED posts CONNECTING, not each intermediate
                // state.
                if (manager.lastWifiState == SimpleWifiState.WifiState.DISCONNECTED) {
                    manager.eventHandler.handleEvent(P2pStateMachine.Action.CONNECTING);
                }
            } else if (manager.wifiState.getState() == SimpleWifiState.WifiState.CONNECTED) {
                // Any successful connection to a regular network resets the shared known-AP
                // backoff.
                manager.discardSkipState("CONNECT_SKIP_HARD_AP");
            }
            // Updated after all branches so they compare against the previous state.
            manager.lastWifiState = manager.wifiState.getState();
            if(manager.wifiState.getSsid() != null && manager.wifiState.getSsid().equals(""))
                manager.lastSsid = manager.wifiState.getSsid();
            // Turning Wi-Fi off logs and clears all backoff state, so every SSID starts again at
            // stage 0.
            if(manager.wifiState.getWifiEnabled() != null && !manager.wifiState.getWifiEnabled().booleanValue())
            {
                LogManager.getInstance().onConnectSkip(manager.retryStates);
                manager.retryStates.clear();
            }
        }
    }

    public ConnectionManager$10(ConnectionManager connectionManager)
    {
        manager = connectionManager;
    }
}
