package io.evnera.absolut.p2p;

import android.net.wifi.ScanResult;

import io.evnera.absolut.EvneraConfig;
import io.evnera.absolut.base.log.LogManager;
import io.evnera.absolut.base.log.object.WifiConnectionLog;
import io.evnera.absolut.base.log.util.Location;
import io.evnera.absolut.util.ObjectUtils;
import io.evnera.absolut.network.WifiUtils;
import io.evnera.absolut.wificontroller.connector.ConnectRequests;
import io.evnera.absolut.wificontroller.simpleWifiState.SimpleWifiState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * State machine listener that works through the discovered peer queue one peer at a time.
 */
public final class ConnectionManager$3 implements P2pStateMachine.Listener
{

    final ConnectionManager manager;

    /**
     * i is the delay in milliseconds before the attempt. A peer still in backoff is removed and
     * CONNECT_SKIP is posted. A missing or empty queue posts PEERS_EXHAUSTED.
     */
    private void connectNext(int i)
    {
        if(manager.peerQueue != null && !manager.peerQueue.isEmpty())
        {
            final SoftApInfo peer = manager.peerQueue.get(0);
            if(manager.shouldDelaySkip(peer.ssid))
            {
                manager.peerQueue.remove(0);
                manager.eventHandler.handleEvent(P2pStateMachine.Action.CONNECT_SKIP);
            } else
            if(manager.retryTimer == null)
            {
                // Only one attempt can be pending, so while retryTimer is set, further calls do
                // nothing.
                manager.retryTimer = new Timer();
                manager.retryTimer.schedule(new TimerTask() {

                    @Override
                    public void run()
                    {
                        // Rechecked when the timer fires, since Wi-Fi may have connected or turned
                        // off, or the queue may have been cleared, during the delay.
                        if(manager.wifiState.getWifiEnabled() && manager.wifiState.getState() == SimpleWifiState.WifiState.DISCONNECTED && !manager.peerQueue.isEmpty())
                        {
                            manager.peerQueue.remove(0);
                            LogManager.getInstance().requestType = WifiConnectionLog.Connect_Request_Type.P2P;
                            ConnectRequests.ConnectRequest connectrequest = new ConnectRequests.ConnectRequest(peer.ssid, peer.device.deviceAddress, "[WPA2-PSK-CCMP][WPS][ESS]", peer.passphrase, Boolean.valueOf(false), Boolean.valueOf(false));
                            connectrequest.setListener(new ConnectRequests.RequestBase.Listener() {

                                @Override
                                public void onSuccess()
                                {
                                    manager.currentPeer = peer;
                                    // Stored as 1 + quality so 0 keeps meaning no peer; for
                                    // example, quality 2 becomes 3.
                                    DeviceState.setLastMode(Byte.valueOf((byte)(1 + Byte.valueOf(manager.currentPeer.quality).byteValue())));
                                    // Held because the socket callbacks read and replace
                                    // activeSocket under the same lock.
                                    manager.stateLock.lock();
                                    manager.scheduleSocketConnect();
                                    manager.stateLock.unlock();
                                }

                                @Override
                                public void onFailure(Throwable throwable)
                                {
                                    // Acts only when Wi-Fi is idle and not on this peer; otherwise
                                    // later state updates drive the next step.
                                    if(manager.wifiController.getWifiState() == SimpleWifiState.WifiState.DISCONNECTED && !ObjectUtils.equal(manager.wifiController.getCurrentSsid(), peer.ssid))
                                    {
                                        manager.handleDisconnected();
                                    }
                                    LogManager.getInstance().onConnectFail(peer.ssid, WifiConnectionLog.Connect_Fail_Type.TIMEOUT);
                                }
                            });
                            manager.wifiController.connect(connectrequest);
                        }
                        // Cleared whether or not a request was sent, so the next connectNext can
                        // schedule again.
                        manager.retryTimer = null;
                    }
                }, i);
            }
        } else
        {
            manager.eventHandler.handleEvent(P2pStateMachine.Action.PEERS_EXHAUSTED);
        }
    }

    @Override
    public void onDisconnected()
    {
        // Waits 1 s after a disconnect, while the first attempt after discovery starts with no
        // delay.
        connectNext(1000);
    }

    @Override
    public void onPeers(final ArrayList<SoftApInfo> arraylist)
    {
        // Each report replaces the queue. Null or empty input leaves it empty and posts nothing.
        if(manager.peerQueue == null)
            manager.peerQueue = new ArrayList();
        else
            manager.peerQueue.clear();
        if(arraylist != null && !arraylist.isEmpty()) {
            if (arraylist != null) {
                for (SoftApInfo peer : arraylist) {
                    boolean weakPeer = false;
                    // Peers that the last scan heard below EvneraConfig.minRssi are dropped, while
                    // peers missing from the scan are kept.
                    if (manager.previousScanResults != null) {
                        for (ScanResult scanResult : manager.previousScanResults) {
                            if (WifiUtils.getScanResultSsid(scanResult).equals(peer.ssid)) {
                                weakPeer = scanResult.level < EvneraConfig.minRssi;
                                break;
                            }
                        }
                    }

                    if (!weakPeer)
                        manager.peerQueue.add(peer);
                }
            }

            if (manager.peerQueue == null || manager.peerQueue.isEmpty())
                manager.eventHandler.handleEvent(P2pStateMachine.Action.PEERS_EXHAUSTED);
            else {
                LogManager logmanager = LogManager.getInstance();
                int i = manager.peerQueue.size();
                synchronized (LogManager.instance) {
                    if (logmanager.currentLog != null && logmanager.currentLog.conn_type().equals(WifiConnectionLog.Connection_Type.DISCONNECTED))
                        logmanager.currentLog.peer_discovered(i, Location.getCurrentLocation(logmanager.context));
                }
                // Collections.sort is stable, so shuffling first randomizes the order among peers
                // of equal quality. The sort is ascending, so the lowest quality is tried first.
                Collections.shuffle(manager.peerQueue);
                Comparator comparator = new Comparator() {
                    @Override
                    public int compare(Object _wifinameinfo, Object _swifinameinfo) {
                        SoftApInfo wifiNameInfo = (SoftApInfo) _wifinameinfo;
                        SoftApInfo swifiNameInfo = (SoftApInfo) _swifinameinfo;
                        return Byte.valueOf(wifiNameInfo.quality).compareTo(Byte.valueOf(swifiNameInfo.quality));
                    }
                };
                Collections.sort(manager.peerQueue, comparator);

                // Attempts start here only when Wi-Fi is idle; otherwise the queue waits for
                // onDisconnected.
                if (manager.wifiController.getWifiState() == SimpleWifiState.WifiState.DISCONNECTED)
                    connectNext(0);
            }
        }
    }

    public ConnectionManager$3(ConnectionManager connectionmanager)
    {
        super();
        manager = connectionmanager;
    }
}
