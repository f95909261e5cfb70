/*
 * Manages how the device moves between known Wi-Fi access points and other peers' Wi-Fi Direct
 * groups, and opens a TCP link to a group owner once a group is joined. The constructor turns
 * P2pConnector callbacks, settings changes and broadcasts into P2pStateMachine events. Four nested
 * observers and listeners feed Wi-Fi state, scan results and RSSI into the manager, and the state
 * machine calls back into StateChangeListener to queue and try peers. The shared fields are
 * wifiState, currentPeer, activeSocket and failCount (guarded in places by stateLock),
 * filteredScanResults (written under scanLock) and the per-SSID backoff in retryStates. Methods
 * that read wifiState expect ConnectionInfoObserver to have delivered a snapshot first.
 */
package io.evnera.absolut.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Toast;

import io.evnera.absolut.EvneraConfig;
import io.evnera.absolut.base.EvneraLog;
import io.evnera.absolut.base.broadcomm.protocol.as.ASSendProtocol;
import io.evnera.absolut.base.log.LogManager;
import io.evnera.absolut.base.log.object.WifiConnectionLog;
import io.evnera.absolut.base.log.util.Location;
import io.evnera.absolut.link.LinkFactory;
import io.evnera.absolut.link.NioDispatcher;
import io.evnera.absolut.link.TcpLink;
import io.evnera.absolut.neighbor.l2.NeighborLink;
import io.evnera.absolut.network.WifiUtils;
import io.evnera.absolut.reactive.Reactive;
import io.evnera.absolut.util.ObjectUtils;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.wificontroller.WifiController;
import io.evnera.absolut.wificontroller.connector.ConnectRequests;
import io.evnera.absolut.wificontroller.connector.Connector;
import io.evnera.absolut.wificontroller.simpleWifiState.SimpleWifiState;
import io.evnera.absolut.wificontroller.simpleWifiState.Wifi;
import io.evnera.broadcast.Communicator;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("WeakerAccess")
public final class ConnectionManager {
    /**
     * Latest Wi-Fi snapshot, replaced on each ConnectionInfoObserver.onNext. It is null until the
     * first event.
     */
    public SimpleWifiState.SimpleWifiStateParcel wifiState = null;
    /**
     * State from the previous ConnectionInfoObserver event, used to detect CONNECTED→DISCONNECTED
     * and DISCONNECTED→CONNECTING transitions on ordinary networks.
     */
    SimpleWifiState.WifiState lastWifiState = null;
    /**
     * Most recent non-empty SSID seen by ConnectionInfoObserver. It is not cleared on disconnect.
     */
    String lastSsid = null;
    public P2pConnector peerManager = null;
    public P2pStateMachine eventHandler = null;
    /**
     * Peer whose Direct group was joined. It is set in the connect request's onSuccess, cleared
     * when the Direct network disconnects, and its port is used by scheduleSocketConnect.
     */
    public SoftApInfo currentPeer = null;
    /**
     * Outgoing link to the group owner. socketListener compares against it to tell this link apart
     * from inbound links made by the dispatcher's factory.
     */
    public NeighborLink activeSocket = null;
    /**
     * Socket connect failures for the current peer. A value of 0 allows one retry in
     * onConnectFailed, and it is reset to 0 when the Direct network disconnects.
     */
    public int failCount = 0;
    /**
     * Taken around changes to activeSocket and failCount, and around scheduleSocketConnect,
     * because timer threads and link callbacks touch them. It is reentrant, so onConnectFailed can
     * schedule a retry while holding it.
     */
    public ReentrantLock stateLock = new ReentrantLock();
    public PowerManager powerManager = null;
    /**
     * Acquired without a timeout only when a group is joined while the screen is off, and released
     * right after the toast is posted.
     */
    PowerManager.WakeLock wakeLock = null;
    public NioDispatcher transport = null;
    /**
     * Non-null while a delayed peer connect is pending. connectNext schedules only when it is
     * null, so at most one attempt waits at a time, and the task resets it to null when it runs.
     */
    Timer retryTimer;
    public Context context = null;

    public StateListener listener = null;

    public WifiController wifiController;

    /**
     * Backoff table indexed by RetryState.stage: the number of calls to shouldDelaySkip that must
     * be deferred before the next attempt at that stage. Stage 5 is terminal, so once it is
     * reached every call defers until the entry is discarded.
     */
    private final int[] retryDelays = { 0, 0, 1, 2, 4, 8 };
    /**
     * Backoff per SSID, plus the fixed key CONNECT_SKIP_HARD_AP for access-point attempts. An
     * entry is created lazily, removed on a successful connection, and the whole map is cleared
     * when Wi-Fi turns off.
     */
    Map<String, RetryState> retryStates = new HashMap<>();

    public final class RetryState {
        /**
         * Number of attempts shouldDelaySkip has let through for this key.
         */
        int skipCount = 0;
        public int stage = 0;
        /**
         * Calls deferred at the current stage, reset to 0 each time the stage advances.
         */
        int waitCount = 0;

        public RetryState() {
            skipCount = 0;
            stage = 0;
            waitCount = 0;
        }
    }

    /**
     * Candidate peers, rebuilt by each onPeers report and sorted by ascending quality. connectNext
     * takes entries from the head.
     */
    public ArrayList<SoftApInfo> peerQueue = null;
    /**
     * Cleared while an access-point connect started by handleDisconnected is in flight. While it
     * is false, the next handleDisconnected skips the access-point path and turns discovery back
     * on.
     */
    boolean discoveryEnabled = true;

    /**
     * Raw scan list from the previous scan event. It is used to confirm networks seen in two scans
     * in a row and to check peer signal levels.
     */
    List<ScanResult> previousScanResults;
    /**
     * Configured, non-Direct access points in range, replaced under scanLock. handleDisconnected
     * only tries the access-point path when this list is non-empty.
     */
    List<ScanResult> filteredScanResults;
    final Object scanLock = new Object();

    /**
     * Case-sensitive substring test, so "DIRECT-xy-Phone" matches and null yields false.
     */
    public final static boolean isDirectSsid(String wifiSsid) {
        return wifiSsid != null && wifiSsid.contains("DIRECT");
    }

    /**
     * The constructor uses new Handler() for the settings observer, so it must run on a thread
     * with a Looper. eventHandler, powerManager and wakeLock are assigned after the connector is
     * built, and its callbacks rely on them being set by the time they fire.
     */
    public ConnectionManager(Context context, NioDispatcher transport, StateListener listener) {
        wifiController = WifiController.getInstance();
        this.transport = transport;
        this.context = context;
        this.peerManager = new P2pConnector(context, new P2pConnector.ConnectorListener() {
            @Override
            public void onPeers(final ArrayList<SoftApInfo> peers) {
                // The peer list rides on the extra field of the shared PEERS_AVAILABLE constant,
                // so each report replaces the list from the previous one.
                P2pStateMachine.Action action = P2pStateMachine.Action.PEERS_AVAILABLE;
                action.extra = peers;
                eventHandler.handleEvent(action);
            }
            @Override
            public void onWifiState(boolean enabled) {
                eventHandler.handleEvent(enabled ? P2pStateMachine.Action.WIFI_P2P_ENABLED : P2pStateMachine.Action.WIFI_P2P_DISABLED);
            }
            @Override
            public void onGroupChanged(boolean isJoined, byte groupSize) {
                if (isJoined) {
                    // The wake lock is only taken when the screen is not interactive. Together
                    // with ACQUIRE_CAUSES_WAKEUP, this turns the screen on so the toast can be
                    // seen.
                    if (!powerManager.isInteractive()) {
                        wakeLock.acquire();
                    }

                    // Toasts must be shown from the main looper, and this callback is not
                    // guaranteed to run there, so the toast is posted.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Sharing Evnera", Toast.LENGTH_SHORT).show();
                        }
                    });
                    // The isHeld check is needed because the lock is only acquired on the
                    // non-interactive path. ON_AFTER_RELEASE keeps the screen lit briefly after
                    // release.
                    if (wakeLock.isHeld()) { wakeLock.release(); }
                    LogManager logger = LogManager.getInstance();
                    // The accept attempt is only recorded while the current connection log has
                    // type AP.
                    synchronized (LogManager.LOCK) {
                        if (logger.connectionLog != null && logger.connectionLog.conn_type().equals(WifiConnectionLog.Connection_Type.AP)) {
                            logger.connectionLog.on_peer_accept_try();
                        }
                    }
                }
                // The group size is stored before the event is posted so PEER_CONNECTION_CHANGED
                // sees the new value. It is set even when the group is gone.
                eventHandler.setClientCount(groupSize);
                eventHandler.handleEvent(P2pStateMachine.Action.PEER_CONNECTION_CHANGED);
            }
        });
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        eventHandler = new P2pStateMachine(context, peerManager);
        // A screen-dim lock that wakes the device when acquired. It is created once and reused for
        // every group join.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|
                PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE, "screenLock");
        this.listener = listener;
        // Installs a factory on the dispatcher so that each accepted channel becomes a
        // NeighborLink reporting to socketListener, and throttling changes are forwarded to the
        // listener.
        this.transport.factory = new LinkFactory() {
            @Override
            public TcpLink createLink(SocketChannel channel) {
                return new NeighborLink(transport, socketListener).attachChannel(channel);
            }

            @Override
            public void setThrottled(boolean throttled) {
                listener.onThrottleChanged(throttled);
            }
        };

        mobileDataObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                eventHandler.handleEvent(P2pStateMachine.Action.NETWORK_OPTION_CHANGED);
            }
        };
        // From API 21 the mobile_data setting is read through Settings.Global, and on older
        // releases through Settings.Secure. The true flag also reports changes to descendant URIs.
        Uri mobileDataUri = (Build.VERSION.SDK_INT >= 21) ?
                android.provider.Settings.Global.getUriFor("mobile_data") :
                android.provider.Settings.Secure.getUriFor("mobile_data") ;
        context.getContentResolver().registerContentObserver(mobileDataUri , true, mobileDataObserver);

        Uri wifiWatchdogUri = (Build.VERSION.SDK_INT >= 21) ?
                android.provider.Settings.Global.getUriFor("wifi_watchdog_poor_network_test_enabled") :
                android.provider.Settings.Secure.getUriFor("wifi_watchdog_poor_network_test_enabled") ;
        // The same observer serves both settings, so a change to either one posts
        // NETWORK_OPTION_CHANGED.
        context.getContentResolver().registerContentObserver(wifiWatchdogUri , true, mobileDataObserver);
    }

    public BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Screen, device-name and VPN broadcasts are handled here. Any other action falls to
            // the empty default case.
            switch (intent.getAction()) {
                case WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION:
                    final WifiP2pDevice selfdevice = intent.getParcelableExtra(
                            WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);

                    // Forwards this device's P2P name to the listener through onDeviceNameChanged.
                    listener.onDeviceNameChanged(selfdevice.deviceName);
                    break;
                case Intent.ACTION_SCREEN_ON:
                    // Screen changes go both to the state machine and to LogManager, so the
                    // connection log records screen state.
                    eventHandler.handleEvent(P2pStateMachine.Action.SCREEN_ON);
                    LogManager.getInstance().onScreenStateChange(true);
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    eventHandler.handleEvent(P2pStateMachine.Action.SCREEN_OFF);
                    LogManager.getInstance().onScreenStateChange(false);
                    break;
                case "VPN_PERMISSION_CHANGED":
                    // When the VPN_IS_CONSENTED extra is missing, it reads as false and posts
                    // VPN_DISABLED.
                    eventHandler.handleEvent(intent.getBooleanExtra("VPN_IS_CONSENTED", false) ?
                            P2pStateMachine.Action.VPN_ENABLED : P2pStateMachine.Action.VPN_DISABLED);
                    break;
                default:
                    break;
            }

        }
    };

    public ContentObserver mobileDataObserver = null;

    public void onConnected() {
        // The peer's backoff entry is logged and dropped, so a later failure with this peer starts
        // again from stage 0.
        if (currentPeer != null && retryStates.get(currentPeer.ssid) != null) {
            discardSkipState(currentPeer.ssid);
        }
        // discoveryEnabled is reset, so the next disconnect may try an access point again.
        discoveryEnabled = true;
        eventHandler.handleEvent(P2pStateMachine.Action.CONNECTED);
    }

    /**
     * Returns true when the caller should skip this key for now, and false when an attempt may go
     * ahead. The state is created on the first call.
     */
    boolean shouldDelaySkip(String ssid) {
        boolean skipPending;

        if (!retryStates.containsKey(ssid)) {
            retryStates.put(ssid, new RetryState());
        }

        RetryState state = retryStates.get(ssid);
        // Trace from a fresh entry: calls 1 and 2 go ahead (delays 0 and 0) and move to stage 2.
        // Call 3 defers (waitCount becomes 1), and call 4 goes ahead since 1 ≤ 1, reaching stage
        // 3. Stage 3 then defers twice and stage 4 four times. At stage 5, (5+1) < 6 fails, so
        // every later call defers.
        if ((state.stage + 1) < retryDelays.length && retryDelays[state.stage] <= state.waitCount) {
            state.skipCount++;
            state.stage++;
            state.waitCount = 0;

            skipPending = false;
        } else {
            state.waitCount++;
            skipPending = true;
        }

        return skipPending;
    }

    /**
     * The backoff record is logged before removal. Removing an absent key does nothing.
     */
    void discardSkipState(String ssid) {
        LogManager logger = LogManager.getInstance();
        RetryState state = retryStates.get(ssid);
        if (state != null) {
            synchronized (LogManager.LOCK) {
                if (logger.connectionLog != null) {
                    logger.connectionLog.connect_skip(state);
                }
            }
        }
        retryStates.remove(ssid);
    }

    /**
     * Returns the first entry whose SSID equals ssid through the null-tolerant ObjectUtils.equal.
     * It returns null for a null list or when nothing matches.
     */
    static ScanResult findScanResult(List<ScanResult> scanResults, String ssid) {
        if (scanResults != null) {
            for (ScanResult result : scanResults) {
                if (result != null && ObjectUtils.equal(result.SSID, ssid)) {
                    return result;
                }
            }
        }
        return null;
    }

    // Tries a known access point in range before falling back to peer discovery.
    void handleDisconnected() {
        // The access-point path is taken only with Wi-Fi on, discovery not already re-enabled by
        // an earlier failure, and at least one confirmed configured network in range. Otherwise
        // the else branch goes straight to peer discovery.
        if (wifiState.getWifiEnabled() && discoveryEnabled && filteredScanResults != null && !filteredScanResults.isEmpty()) {
            // All access-point attempts share one backoff entry under CONNECT_SKIP_HARD_AP, which
            // ConnectionInfoObserver discards on a successful non-Direct connection. While it is
            // deferring, peer discovery runs instead.
            if (shouldDelaySkip("CONNECT_SKIP_HARD_AP")) {
                discoveryEnabled = true;
                eventHandler.handleEvent(P2pStateMachine.Action.DISCOVERY_ENABLE);
                eventHandler.handleEvent(P2pStateMachine.Action.DISCONNECTED);
            } else {
                // Discovery is switched off before the request, and discoveryEnabled false makes a
                // repeat handleDisconnected fall through to discovery.
                discoveryEnabled = false;
                eventHandler.handleEvent(P2pStateMachine.Action.DISCOVERY_DISABLE);
                eventHandler.handleEvent(P2pStateMachine.Action.DISCONNECTED);
                ConnectRequests.ConnectRequest connectRequest = new ConnectRequests.ConnectRequest(null, null, null, null, Boolean.valueOf(false), Boolean.valueOf(true));
                connectRequest.setListener(new ConnectRequests.RequestBase.Listener() {
                    @Override
                    public void onSuccess() {}

                    @Override
                    public void onFailure(Throwable throwable) {
                        // Failures whose message names a speed-test status leave discovery off.
                        // Any other failure with a message re-enables discovery, while a null
                        // throwable or null message leaves it off.
                        if (throwable != null && throwable.getMessage() != null
                                && !throwable.getMessage().contains(Connector.ConnectStatus.ERR_SPEED_TEST_BAD_RES.name())
                                && !throwable.getMessage().contains(Connector.ConnectStatus.ERR_SPEED_TEST_EXCEPTION.name())
                                && !throwable.getMessage().contains(Connector.ConnectStatus.ERR_SPEED_TEST_TIMEOUT.name())) {
                            discoveryEnabled = true;
                            eventHandler.handleEvent(P2pStateMachine.Action.DISCOVERY_ENABLE);
                            eventHandler.handleEvent(P2pStateMachine.Action.DISCONNECTED);
                        }
                    }
                });
                wifiController.connect(connectRequest);
            }
        } else {
            discoveryEnabled = true;
            eventHandler.handleEvent(P2pStateMachine.Action.DISCOVERY_ENABLE);
            eventHandler.handleEvent(P2pStateMachine.Action.DISCONNECTED);
        }
    }

    // Opens the socket to the group owner shortly after joining the peer's group.
    boolean scheduleSocketConnect() {
        boolean scheduled;
        // Without a current peer nothing is scheduled. The false result makes onConnectFailed fall
        // through to disconnecting.
        if (currentPeer == null) {
            scheduled = false;
        } else {
            // Each call starts its own Timer. The 500 ms delay and the CONNECTED re-check mean the
            // socket opens only if Wi-Fi is still connected when the task fires.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    if (wifiState.getState() == SimpleWifiState.WifiState.CONNECTED) {
                        try {
                            activeSocket = new NeighborLink(transport, socketListener);
                            // The address is the fixed EvneraConfig.groupOwnerAddress, and only
                            // the port comes from the peer. An IOException is printed and nothing
                            // else is done here.
                            activeSocket.connect(new InetSocketAddress(InetAddress.getByName(EvneraConfig.groupOwnerAddress),
                                    currentPeer.port));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 500L);
            scheduled = true;
        }
        return scheduled;
    }

    /**
     * Same text as the backoff key used in handleDisconnected and ConnectionInfoObserver.
     */
    private final String skipHardApTag = "CONNECT_SKIP_HARD_AP";
    /**
     * Shared by the outgoing activeSocket and every inbound link built by the dispatcher's
     * factory, so each event is first forwarded to the listener unchanged.
     */
    public NeighborLink.Listener socketListener = new NeighborLink.Listener() {
        @Override
        public void onConnected(NeighborLink link) {
            listener.onLinkUp(link);
        }
        @Override
        public void onMessage(NeighborLink link, BaseBuffer message) {
            listener.onLinkFrame(link, message);
        }
        @Override
        public void onDisconnected(NeighborLink link) {
            listener.onLinkDown(link);
            // Only the loss of the outgoing link affects Wi-Fi. Inbound links going down are just
            // reported.
            if (activeSocket != null && activeSocket.equals(link)) {
                stateLock.lock();

                // Wi-Fi is dropped only while still connected to this peer's SSID, so a link lost
                // after Wi-Fi has moved to another network does not disconnect that network.
                if(wifiState.getState() == SimpleWifiState.WifiState.CONNECTED && currentPeer != null && ObjectUtils.equal(wifiState.getSsid(), currentPeer.ssid)) {
                    wifiController.disconnect(new ConnectRequests.DisconnectRequest());
                }

                activeSocket = null;
                stateLock.unlock();
            }
        }

        @Override
        public void onConnectFailed(NeighborLink link) {
            // Trace: the first failure while CONNECTED with failCount 0 raises failCount to 1 and
            // reschedules the connect. A second failure logs SOCKET_TIMEOUT and disconnects. A
            // failure while not connected disconnects directly, and with failCount 0 it is not
            // logged.
            boolean disconnect = true;
            stateLock.lock();
            if (activeSocket != null && activeSocket.equals(link)) {
                // first failure while connected: retry the socket connection once
                if (wifiState.getState().equals(SimpleWifiState.WifiState.CONNECTED) && failCount <= 0) {
                    activeSocket = null;

                    ++failCount;
                    if (scheduleSocketConnect()) {
                        disconnect = false;
                    }
                }

                if (disconnect) {
                    if (failCount > 0) {
                        LogManager.getInstance().onConnectFail(wifiController.getCurrentSsid(), WifiConnectionLog.Connect_Fail_Type.SOCKET_TIMEOUT);
                    }

                    activeSocket = null;
                    wifiController.disconnect(new ConnectRequests.DisconnectRequest());
                }
            }
            stateLock.unlock();
        }
    };

    public static final class NetworkStateObserver extends Reactive.BaseSubscriber<Wifi.WifiBoolState>
    {
        final ConnectionManager manager;

        @Override
        public final void onNext(Wifi.WifiBoolState wifibooleanstate)
        {
            List<ScanResult> configuredScanResults = null;

            // Acts only when the boolean state is true. A false or null value leaves both scan
            // lists unchanged.
            if(wifibooleanstate != null && wifibooleanstate.getValue() != null && wifibooleanstate.getValue().booleanValue())
            {
                List<ScanResult> scanResults = manager.wifiController.getScanResults();
                List<ScanResult> nonDirectScanResults = WifiUtils.filterBySsid(scanResults, null, false);
                List<ScanResult> directScanResults = WifiUtils.filterBySsid(scanResults, null, true);
                // Direct results are kept at any level (floor -127), while other networks must reach
                // EvneraConfig.minRssi.
                List<ScanResult> directConfiguredScanResults = WifiUtils.getConfiguredScanResults(manager.context, directScanResults, -127);
                directConfiguredScanResults.addAll(WifiUtils.getConfiguredScanResults(manager.context, nonDirectScanResults, EvneraConfig.minRssi));

                configuredScanResults = directConfiguredScanResults;

                // On the first scan every configured, non-Direct network is accepted. On later
                // scans a network is kept only if the previous scan also heard its SSID with the
                // same security. For example, "Home" heard as WPA2 in both scans stays, but it is
                // dropped if its security reads differently the second time.
                if(manager.previousScanResults == null)
                {
                    configuredScanResults = WifiUtils.removeDuplicateResults(configuredScanResults);
                    ListIterator<ScanResult> iterator = configuredScanResults.listIterator();

                    // Direct entries are removed through the iterator so the list can shrink while
                    // it is being walked.
                    do
                    {
                        if(!iterator.hasNext())
                            break;
                        if(ConnectionManager.isDirectSsid(iterator.next().SSID))
                            iterator.remove();
                    } while(true);

                    synchronized (manager.scanLock) {

                        manager.filteredScanResults = configuredScanResults;
                    }
                } else {
                    boolean foundInPrev;
                    ArrayList<ScanResult> confirmedResults = new ArrayList<>();
                    for(ScanResult scanResult : configuredScanResults)
                    {
                        if(scanResult != null && scanResult.SSID != null)
                        {
                            foundInPrev = false;

                            for(ScanResult previousResult : manager.previousScanResults)
                                if(previousResult  != null && previousResult.SSID  != null && previousResult.SSID.equals(scanResult.SSID) && WifiUtils.getCapabilitiesSecurity(scanResult.capabilities).equals(WifiUtils.getCapabilitiesSecurity(previousResult.capabilities)))
                                    foundInPrev = true;
                            if(foundInPrev && !ConnectionManager.isDirectSsid(scanResult.SSID))
                                confirmedResults.add(scanResult);
                        }
                    }
                    synchronized (manager.scanLock) {
                        manager.filteredScanResults = WifiUtils.removeDuplicateResults(confirmedResults);
                    }
                }
                // The raw, unfiltered list is stored, so the next confirmation and onPeers' signal
                // check compare against everything heard, not only configured networks.
                manager.previousScanResults = scanResults;
            }
        }

        public NetworkStateObserver(ConnectionManager connectionManager)
        {
            manager = connectionManager;
        }
    }

    /**
     * Reacts to state-machine callbacks by rebuilding the peer queue and starting delayed connect
     * attempts against its head.
     */
    public static final class StateChangeListener implements P2pStateMachine.Listener
    {

        final ConnectionManager manager;

        /**
         * delayMs is the delay in milliseconds before the attempt. A peer still in backoff is removed and
         * CONNECT_SKIP is posted. A missing or empty queue posts PEERS_EXHAUSTED.
         */
        private void connectNext(int delayMs)
        {
            if(manager.peerQueue != null && !manager.peerQueue.isEmpty())
            {
                final SoftApInfo peer = manager.peerQueue.get(0);
                // A peer still in backoff is dropped from the queue, and the CONNECT_SKIP event
                // lets the state machine move on.
                if(manager.shouldDelaySkip(peer.ssid))
                {
                    manager.peerQueue.remove(0);
                    manager.eventHandler.handleEvent(P2pStateMachine.Action.CONNECT_SKIP);
                } else
                if(manager.retryTimer == null)
                {
                    manager.retryTimer = new Timer();
                    manager.retryTimer.schedule(new TimerTask() {

                        @Override
                        public void run()
                        {
                            // Rechecked when the timer fires, since Wi-Fi may have connected or turned
                            // off, or the queue may have been cleared, during the delay. A new report
                            // may also reorder the queue, so the peer tried is removed, not the head.
                            if(manager.wifiState.getWifiEnabled() && manager.wifiState.getState() == SimpleWifiState.WifiState.DISCONNECTED && !manager.peerQueue.isEmpty())
                            {
                                manager.peerQueue.remove(peer);
                                LogManager.getInstance().requestType = WifiConnectionLog.Connect_Request_Type.P2P;
                                // The request carries a fixed WPA2-PSK capability string together
                                // with the peer's SSID, device address and passphrase.
                                ConnectRequests.ConnectRequest connectrequest = new ConnectRequests.ConnectRequest(peer.ssid, peer.device.deviceAddress, "[WPA2-PSK-CCMP][WPS][ESS]", peer.passphrase, Boolean.valueOf(false), Boolean.valueOf(false));
                                connectrequest.setListener(new ConnectRequests.RequestBase.Listener() {

                                    @Override
                                    public void onSuccess()
                                    {
                                        // currentPeer is only set after a successful join. The
                                        // stored quality is offset by one, so a peer of quality 0
                                        // reports 1, distinct from the 0 written on disconnect.
                                        manager.currentPeer = peer;
                                        DeviceState.setQuality((byte)(1 + manager.currentPeer.quality));
                                        // The lock is taken because onConnectFailed also schedules
                                        // under stateLock and reads activeSocket.
                                        manager.stateLock.lock();
                                        manager.scheduleSocketConnect();
                                        manager.stateLock.unlock();
                                    }

                                    @Override
                                    public void onFailure(Throwable throwable)
                                    {
                                        // The manager falls back only if Wi-Fi is still
                                        // disconnected and not on the peer's SSID, so a late
                                        // failure does not undo another connection.
                                        if(manager.wifiController.getWifiState() == SimpleWifiState.WifiState.DISCONNECTED && !ObjectUtils.equal(manager.wifiController.getCurrentSsid(), peer.ssid))
                                        {
                                            manager.handleDisconnected();
                                        }
                                        LogManager.getInstance().onConnectFail(peer.ssid, WifiConnectionLog.Connect_Fail_Type.TIMEOUT);
                                    }
                                });
                                manager.wifiController.connect(connectrequest);
                            }
                            // Cleared whether or not an attempt was made, so a later connectNext
                            // can schedule again.
                            manager.retryTimer = null;
                        }
                    }, delayMs);
                }
            } else
            {
                manager.eventHandler.handleEvent(P2pStateMachine.Action.PEERS_EXHAUSTED);
            }
        }

        @Override
        public void onDisconnected()
        {
            // After a disconnect, the next peer is tried after one second.
            connectNext(1000);
        }

        @Override
        public void onPeers(final ArrayList<SoftApInfo> peers)
        {
            // The queue object is reused, and entries from the previous report are discarded.
            if(manager.peerQueue == null)
                manager.peerQueue = new ArrayList();
            else
                manager.peerQueue.clear();
            if(peers != null && !peers.isEmpty()) {
                if (peers != null) {
                    for (SoftApInfo peer : peers) {
                        boolean weakPeer = false;
                        // Peers that the last scan heard below EvneraConfig.minRssi are dropped, while
                        // peers missing from the scan are kept.
                        if (manager.previousScanResults != null) {
                            // The first scan entry with the peer's SSID decides. For example, with
                            // EvneraConfig.minRssi at -80, an entry at -85 marks the peer weak and
                            // it is skipped.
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

                // PEERS_EXHAUSTED here means every reported peer was weak. An empty or null report
                // only clears the queue and posts nothing.
                if (manager.peerQueue == null || manager.peerQueue.isEmpty())
                    manager.eventHandler.handleEvent(P2pStateMachine.Action.PEERS_EXHAUSTED);
                else {
                    LogManager logmanager = LogManager.getInstance();
                    int peerCount = manager.peerQueue.size();
                    synchronized (LogManager.LOCK) {
                        // Discovery is logged only while the connection log has type DISCONNECTED.
                        if (logmanager.connectionLog != null && logmanager.connectionLog.conn_type().equals(WifiConnectionLog.Connection_Type.DISCONNECTED))
                            logmanager.connectionLog.peer_discovered(peerCount, Location.getCurrentLocation(logmanager.context));
                    }
                    // Collections.sort is stable, so shuffling first puts equal-quality peers in
                    // random order. For example, qualities [2,0,1,0] become [0,0,1,2] with the two
                    // zeros in random order, and the lowest quality is tried first.
                    Collections.shuffle(manager.peerQueue);
                    Comparator comparator = new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            SoftApInfo first = (SoftApInfo) o1;
                            SoftApInfo second = (SoftApInfo) o2;
                            return Byte.valueOf(first.quality).compareTo(Byte.valueOf(second.quality));
                        }
                    };
                    Collections.sort(manager.peerQueue, comparator);

                    // While Wi-Fi is not disconnected, the queue waits and onDisconnected starts
                    // the attempt later.
                    if (manager.wifiController.getWifiState() == SimpleWifiState.WifiState.DISCONNECTED)
                        connectNext(0);
                }
            }
        }

        public StateChangeListener(ConnectionManager connectionmanager)
        {
            super();
            manager = connectionmanager;
        }
    }

    /**
     * Main consumer of Wi-Fi state snapshots. It stores each one in wifiState and handles Direct
     * groups and ordinary networks differently.
     */
    public static final class ConnectionInfoObserver extends Reactive.BaseSubscriber<SimpleWifiState.WifiStateMonitor>
    {
        final ConnectionManager manager;

        @Override
        public final void onCompleted()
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
            SimpleWifiState.WifiStateMonitor wifistatemonitor)
        {
            if(wifistatemonitor != null)
            {
                // wifiState is replaced before any handling, so handleDisconnected and the
                // listeners see the new snapshot.
                manager.wifiState = wifistatemonitor.getParcel();
                if(ConnectionManager.isDirectSsid(manager.wifiState.getSsid()))
                {
                    // The network is a peer's Wi-Fi Direct group
                    if(manager.wifiState.getState() == SimpleWifiState.WifiState.DISCONNECTED)
                    {
                        // handleDisconnected runs first, then peer state is cleared under
                        // stateLock and the open socket is disconnected. onDisconnected for that
                        // link then finds the socket already cleared.
                        manager.handleDisconnected();
                        manager.stateLock.lock();
                        manager.currentPeer = null;
                        manager.failCount = 0;
                        if(manager.activeSocket != null)
                            manager.activeSocket.disconnect();
                        manager.stateLock.unlock();
                        DeviceState.setQuality((byte)0);
                        manager.eventHandler.setClientCount((byte)0);
                        manager.eventHandler.setRssi(0);
                        Communicator.sendMessage(manager.context, ASSendProtocol.class, ASSendProtocol.MeshSendType.SOFTAP_DISCONNECTED.name());
                        LogManager logmanager = LogManager.getInstance();
                        // getWifiEnabled is unboxed here, so a null value throws.
                        boolean wifiEnabled = manager.wifiState.getWifiEnabled().booleanValue();
                        manager.wifiState.getSsid();
                        manager.wifiState.getSupplicantError();

                        synchronized(LogManager.LOCK) {
                            logmanager.connectStart = null;
                            logmanager.connectEnd = null;
                            if(logmanager.connectionLog != null)
                            {
                                // A P2P disconnect while the log has no type, or type AP, is
                                // treated as a broken invariant and throws.
                                if(logmanager.connectionLog.conn_type() == null || logmanager.connectionLog.conn_type().equals(WifiConnectionLog.Connection_Type.AP))
                                    throw new RuntimeException((new StringBuilder()).append("INVALID CONNECTION LOG: ").append(logmanager.connectionLog.conn_type()).toString());
                                // Only a P2P log is completed and written. SYSTEM is set only if
                                // no disconnect type was recorded, while WIFI_OFF overrides any
                                // earlier type. With Wi-Fi on, a fresh DISCONNECTED log follows,
                                // and otherwise the log is dropped.
                                if(logmanager.connectionLog.conn_type().equals(WifiConnectionLog.Connection_Type.P2P))
                                {
                                    if(wifiEnabled)
                                    {
                                        if(logmanager.connectionLog.disconn_type() == null)
                                            logmanager.connectionLog.disconn_type(WifiConnectionLog.Disconnect_Type.SYSTEM);
                                    } else
                                    {
                                        logmanager.connectionLog.disconn_type(WifiConnectionLog.Disconnect_Type.WIFI_OFF);
                                    }
                                    logmanager.connectionLog.complete(logmanager.getBatteryLevel());
                                    logmanager.writeLog("wificonnection", logmanager.gson.toJson(logmanager.connectionLog));
                                    if(wifiEnabled)
                                        logmanager.connectionLog = new WifiConnectionLog(logmanager.deviceId, WifiConnectionLog.Connection_Type.DISCONNECTED, Location.getCurrentLocation(logmanager.context), logmanager.getBatteryLevel(), logmanager.isCharging(), logmanager.isScreenOn());
                                    else
                                        logmanager.connectionLog = null;
                                }
                            }
                        }
                    } else
                    if(manager.wifiState.getState() == SimpleWifiState.WifiState.CONNECTING || manager.wifiState.getState() == SimpleWifiState.WifiState.READY || manager.wifiState.getState() == SimpleWifiState.WifiState.WAIT_NETWORK)
                    {
                        // On a Direct network this posts CONNECTING on every such update. Ordinary
                        // networks post it only on the transition out of DISCONNECTED.
                        manager.eventHandler.handleEvent(P2pStateMachine.Action.CONNECTING);
                        Communicator.sendMessage(manager.context, ASSendProtocol.class, ASSendProtocol.MeshSendType.SOFTAP_CONNECTING.name(), manager.wifiController.getSsid());
                    }
                } else
                if(manager.wifiState.getState() == SimpleWifiState.WifiState.DISCONNECTED) {
                    // For example, if the device was connected to "Home" and now reports
                    // DISCONNECTED with SSID "Home", that entry leaves filteredScanResults, so
                    // handleDisconnected does not pick it again until the next scan rebuilds the
                    // list.
                    if (manager.lastWifiState == SimpleWifiState.WifiState.CONNECTED && manager.wifiState.getSsid() != null) {
                        synchronized (manager.scanLock) {
                            ScanResult scanresult = ConnectionManager.findScanResult(manager.filteredScanResults, manager.wifiState.getSsid());
                            if (scanresult != null)
                                manager.filteredScanResults.remove(scanresult);
                        }
                    }

                    manager.handleDisconnected();
                    manager.eventHandler.setClientCount((byte)0);
                    manager.eventHandler.setRssi(0);
                } else if (manager.wifiState.getState() == SimpleWifiState.WifiState.CONNECTING || manager.wifiState.getState() == SimpleWifiState.WifiState.READY || manager.wifiState.getState() == SimpleWifiState.WifiState.WAIT_NETWORK) {
                    if (manager.lastWifiState == SimpleWifiState.WifiState.DISCONNECTED) {
                        manager.eventHandler.handleEvent(P2pStateMachine.Action.CONNECTING);
                    }
                } else if (manager.wifiState.getState() == SimpleWifiState.WifiState.CONNECTED) {
                    // A successful ordinary connection ends the access-point backoff.
                    manager.discardSkipState("CONNECT_SKIP_HARD_AP");
                }
                // Updated after the branches above, so they compare against the previous state.
                manager.lastWifiState = manager.wifiState.getState();
                if(manager.wifiState.getSsid() != null && !manager.wifiState.getSsid().equals(""))
                    manager.lastSsid = manager.wifiState.getSsid();
                // When Wi-Fi is turned off, all backoff is logged and cleared, so re-enabling
                // starts every SSID at stage 0.
                if(manager.wifiState.getWifiEnabled() != null && !manager.wifiState.getWifiEnabled().booleanValue())
                {
                    LogManager.getInstance().onConnectSkip(manager.retryStates);
                    manager.retryStates.clear();
                }
            }
        }

        public ConnectionInfoObserver(ConnectionManager connectionManager)
        {
            manager = connectionManager;
        }
    }

    /**
     * Forwards signal strength to the state machine while connected to a Direct group.
     */
    public static final class WifiEventObserver extends Reactive.BaseSubscriber<Wifi.WifiIntState>
    {

        final ConnectionManager manager;

        @Override
        public final void onNext(Wifi.WifiIntState wifiintstate)
        {
            if(wifiintstate != null && manager.wifiState.getState() == SimpleWifiState.WifiState.CONNECTED)
            {
                Integer rssi = wifiintstate.getValue();
                // Only values strictly between -127 and 0 count. For example, -60 is passed on,
                // while 0 or -127 is ignored.
                if(rssi != null && rssi.intValue() < 0 && rssi.intValue() > -127 && ConnectionManager.isDirectSsid(manager.wifiState.getSsid()))
                {
                    // The RSSI is stored before the event is posted, so the RSSI_CHANGED handler
                    // reads the new value.
                    manager.eventHandler.setRssi(rssi.intValue());
                    manager.eventHandler.handleEvent(P2pStateMachine.Action.RSSI_CHANGED);
                }
            }
        }

        public WifiEventObserver(ConnectionManager connectionManager)
        {
            manager = connectionManager;
        }
    }
}
