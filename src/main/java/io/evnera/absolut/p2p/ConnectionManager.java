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

import io.evnera.absolut.base.log.LogManager;
import io.evnera.absolut.base.log.object.WifiConnectionLog;
import io.evnera.absolut.link.LinkFactory;
import io.evnera.absolut.link.NioDispatcher;
import io.evnera.absolut.link.TcpLink;
import io.evnera.absolut.neighbor.l2.NeighborLink;
import io.evnera.absolut.neighbor.l2.NeighborLink$1;
import io.evnera.absolut.util.ObjectUtils;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.wificontroller.WifiController;
import io.evnera.absolut.wificontroller.connector.ConnectRequests;
import io.evnera.absolut.wificontroller.connector.Connector;
import io.evnera.absolut.wificontroller.simpleWifiState.SimpleWifiState;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds Wi-Fi and Wi-Fi Direct connection state for sharing and turns P2P, Wi-Fi, screen and VPN
 * changes into P2pStateMachine events. The subscriber classes update wifiState, the scan lists and
 * the peer queue.
 */
@SuppressWarnings("WeakerAccess")
public final class ConnectionManager {
    public SimpleWifiState.SimpleWifiStateParcel wifiState = null;
    SimpleWifiState.WifiState lastWifiState = null;
    String lastSsid = null;
    public P2pConnector peerManager = null;
    public P2pStateMachine eventHandler = null;
    public SoftApInfo currentPeer = null;
    public NeighborLink activeSocket = null;
    public int failCount = 0;
    public ReentrantLock stateLock = new ReentrantLock();
    public PowerManager powerManager = null;
    PowerManager.WakeLock wakeLock = null;
    public NioDispatcher transport = null;
    Timer retryTimer;
    public Context context = null;

    public StateListener listener = null;

    public WifiController wifiController;

    /**
     * Number of skipped calls before each attempt for one key; see shouldDelaySkip.
     */
    private final int[] retryDelays = { 0, 0, 1, 2, 4, 8 };
    /**
     * Keyed by peer SSID, plus the fixed key "CONNECT_SKIP_HARD_AP" shared by all known access
     * points. Cleared completely when Wi-Fi turns off.
     */
    Map<String, RetryState> retryStates = new HashMap<>();

    /**
     * Backoff counters for one key. stage indexes retryDelays, waitCount counts skips within the
     * current stage, and skipCount rises with each attempt let through.
     */
    public final class RetryState {
        int skipCount = 0;
        public int stage = 0;
        int waitCount = 0;

        public RetryState() {
            skipCount = 0;
            stage = 0;
            waitCount = 0;
        }
    }

    ArrayList<SoftApInfo> peerQueue = null;
    boolean discoveryEnabled = true;

    List<ScanResult> previousScanResults;
    List<ScanResult> filteredScanResults;
    final Object scanLock = new Object();

    /**
     * Case-sensitive substring match anywhere in the name: "DIRECT-xy" and "MY-DIRECT" match,
     * "direct" does not. A null SSID is false.
     */
    public final static boolean isDirectSsid(String wifiSsid) {
        return wifiSsid != null && wifiSsid.contains("DIRECT");
    }

    public ConnectionManager(Context context, NioDispatcher transport, StateListener listener) {
        wifiController = WifiController.getInstance();
        this.transport = transport;
        this.context = context;
        this.peerManager = new P2pConnector(context, new P2pConnector.ConnectorListener() {
            @Override
            public void onPeers(final ArrayList<SoftApInfo> peers) {
                P2pStateMachine.Action action = P2pStateMachine.Action.PEERS_AVAILABLE;
                // The peer list rides on the shared PEERS_AVAILABLE constant, so each later report
                // overwrites it.
                action.peers = peers;
                eventHandler.handleEvent(action);
            }
            @Override
            public void onWifiState(boolean enabled) {
                eventHandler.handleEvent(enabled ? P2pStateMachine.Action.WIFI_P2P_ENABLED : P2pStateMachine.Action.WIFI_P2P_DISABLED);
            }
            @Override
            public void onGroupChanged(boolean hasGroup, byte quality) {
                if (hasGroup) {
                    // Wakes the screen only when it is off. ACQUIRE_CAUSES_WAKEUP turns it on, and
                    // ON_AFTER_RELEASE keeps it lit briefly after release.
                    if (!powerManager.isInteractive()) {
                        wakeLock.acquire();
                    }

                    // A Toast must be shown from a Looper thread, and this callback is not bound
                    // to the main thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Sharing Evnera", Toast.LENGTH_SHORT).show();
                        }
                    });
                    if (wakeLock.isHeld()) { wakeLock.release(); }
                    LogManager logger = LogManager.getInstance();
                    synchronized (LogManager.instance) {
                        if (logger.currentLog != null && logger.currentLog.conn_type().equals(WifiConnectionLog.Connection_Type.AP)) {
                            logger.currentLog.on_peer_accept_try();
                        }
                    }
                }
                // Quality is stored before the event is posted so PEER_CONNECTION_CHANGED sees the
                // new value. It is set even when the group is gone.
                eventHandler.setSignal(quality);
                eventHandler.handleEvent(P2pStateMachine.Action.PEER_CONNECTION_CHANGED);
            }
        });
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        eventHandler = new P2pStateMachine(context, peerManager);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|
                PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE, "screenLock");
        this.listener = listener;
        // Incoming channels become NeighborLinks that share socketListener with outgoing links.
        this.transport.factory = new LinkFactory() {
            @Override
            public TcpLink createLink(SocketChannel channel) {
                return new NeighborLink(transport, socketListener).attachChannel(channel);
            }

            @Override
            public void setThrottled(boolean enabled) {
                listener.onEnabledChanged(enabled);
            }
        };

        // new Handler() binds to the calling thread's Looper, so the constructor must run on a
        // thread that has one. A change to either watched setting posts NETWORK_OPTION_CHANGED.
        mobileDataObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                eventHandler.handleEvent(P2pStateMachine.Action.NETWORK_OPTION_CHANGED);
            }
        };
        // API 21 and up reads Settings.Global and older versions read Settings.Secure, with the
        // same key name in both.
        Uri mobileDataUri = (Build.VERSION.SDK_INT >= 21) ?
                android.provider.Settings.Global.getUriFor("mobile_data") :
                android.provider.Settings.Secure.getUriFor("mobile_data") ;
        context.getContentResolver().registerContentObserver(mobileDataUri , true, mobileDataObserver);

        Uri wifiWatchdogUri = (Build.VERSION.SDK_INT >= 21) ?
                android.provider.Settings.Global.getUriFor("wifi_watchdog_poor_network_test_enabled") :
                android.provider.Settings.Secure.getUriFor("wifi_watchdog_poor_network_test_enabled") ;
        // The same observer is registered again, so both settings share one callback.
        context.getContentResolver().registerContentObserver(wifiWatchdogUri , true, mobileDataObserver);
    }

    public BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION:
                    final WifiP2pDevice selfdevice = intent.getParcelableExtra(
                            WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);

                    // Forwards this device's P2P name to the listener through onError.
                    listener.onError(selfdevice.deviceName);
                    break;
                case Intent.ACTION_SCREEN_ON:
                    eventHandler.handleEvent(P2pStateMachine.Action.SCREEN_ON);
                    LogManager.getInstance().onScreenStateChange(true);
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    eventHandler.handleEvent(P2pStateMachine.Action.SCREEN_OFF);
                    LogManager.getInstance().onScreenStateChange(false);
                    break;
                // A missing VPN_IS_CONSENTED extra counts as not consented.
                case "VPN_PERMISSION_CHANGED":
                    eventHandler.handleEvent(intent.getBooleanExtra("VPN_IS_CONSENTED", false) ?
                            P2pStateMachine.Action.VPN_ENABLED : P2pStateMachine.Action.VPN_DISABLED);
                    break;
                default:
                    break;
            }

        }
    };

    public ContentObserver mobileDataObserver = null;

    /**
     * A successful connection resets the peer's backoff, so its next failure starts again at stage
     * 0, and it re-enables discovery.
     */
    public void onConnected() {
        if (currentPeer != null && retryStates.get(currentPeer.ssid) != null) {
            discardSkipState(currentPeer.ssid);
        }
        discoveryEnabled = true;
        eventHandler.handleEvent(P2pStateMachine.Action.CONNECTED);
    }

    /**
     * Returns true when this call should be skipped, creating the entry on first use. With delays
     * {0,0,1,2,4,8}, a new key is let through on calls 1, 2, 4, 7 and 12 and skipped on all
     * others. Once stage 5 is reached (stage + 1 equals the array length), every call skips until
     * the state is discarded.
     */
    boolean shouldDelaySkip(String ssid) {
        boolean skipPending;

        if (!retryStates.containsKey(ssid)) {
            retryStates.put(ssid, new RetryState());
        }

        RetryState state = retryStates.get(ssid);
        // The bound check comes first, so stage never passes 5, and waitCount keeps growing in the
        // last stage.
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
     * Logs the final counters to an open log before dropping the entry. For an unknown key only
     * the remove runs.
     */
    void discardSkipState(String ssid) {
        LogManager logger = LogManager.getInstance();
        RetryState state = retryStates.get(ssid);
        if (state != null) {
            synchronized (LogManager.instance) {
                if (logger.currentLog != null) {
                    logger.currentLog.connect_skip(state);
                }
            }
        }
        retryStates.remove(ssid);
    }

    /**
     * Returns the first non-null result whose SSID equals ssid. Returns null for a null list or
     * when nothing matches.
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
        // Known access points are tried only while Wi-Fi is on, no known-AP attempt has turned
        // discovery off, and the filtered list is non-empty. Otherwise discovery is turned on.
        // Every branch posts the discovery toggle before DISCONNECTED.
        if (wifiState.getWifiEnabled() && discoveryEnabled && filteredScanResults != null && !filteredScanResults.isEmpty()) {
            // All known-AP attempts share one backoff key. It is reset when Wi-Fi reaches
            // CONNECTED on a non-Direct network.
            if (shouldDelaySkip("CONNECT_SKIP_HARD_AP")) {
                discoveryEnabled = true;
                eventHandler.handleEvent(P2pStateMachine.Action.DISCOVERY_ENABLE);
                eventHandler.handleEvent(P2pStateMachine.Action.DISCONNECTED);
            } else {
                // Discovery stays off while the known-AP attempt runs, and onFailure turns it back
                // on.
                discoveryEnabled = false;
                eventHandler.handleEvent(P2pStateMachine.Action.DISCOVERY_DISABLE);
                eventHandler.handleEvent(P2pStateMachine.Action.DISCONNECTED);
                ConnectRequests.ConnectRequest connectRequest = new ConnectRequests.ConnectRequest(null, null, null, null, Boolean.valueOf(false), Boolean.valueOf(true));
                connectRequest.setListener(new ConnectRequests.RequestBase.Listener() {
                    @Override
                    public void onSuccess() {}

                    @Override
                    public void onFailure(Throwable throwable) {
                        // Speed-test failures, and failures without a message, leave discovery
                        // off. Every other failure falls back to peer discovery.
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
        // Returns true only when the timer was scheduled, not when the socket connects. Each call
        // starts a new Timer thread.
        if (currentPeer == null) {
            scheduled = false;
        } else {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    // Checked when the timer fires 500 ms later. If Wi-Fi is no longer connected,
                    // nothing is opened and no failure is reported.
                    if (wifiState.getState() == SimpleWifiState.WifiState.CONNECTED) {
                        try {
                            // activeSocket is set before connecting so socketListener can tell
                            // this link's callbacks from those of older links.
                            activeSocket = new NeighborLink(transport, socketListener);
                            NeighborLink link = activeSocket;
                            InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("192.168.49.1"),
                                    Integer.valueOf(currentPeer.port).intValue());
                            synchronized (link.state) {
                                try {
                                    link.connection = link.new Connection(link, link.dispatcher);
                                    link.connection.setHandler(link.handler);
                                    NeighborLink$1 callback = new NeighborLink$1(link, link);
                                    link.connection.connect(address, callback);
                                    // The start time and CONNECTING are set only after connect()
                                    // returns without throwing.
                                    link.connectStartTime = System.currentTimeMillis();
                                    link.state = NeighborLink.State.CONNECTING;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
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

    private final String skipHardApTag = "CONNECT_SKIP_HARD_AP";
    public NeighborLink.Listener socketListener = new NeighborLink.Listener() {
        @Override
        public void onConnected(NeighborLink link) {
            listener.scoreFor(link);
        }
        @Override
        public void onMessage(NeighborLink link, BaseBuffer message) {
            listener.scoreForAction(link, message);
        }
        @Override
        public void onDisconnected(NeighborLink link) {
            // Runs for every link, before the active-link check.
            listener.rankFor(link);
            // Only the current link may drop Wi-Fi, and only while still joined to the current
            // peer's SSID, so a stale link cannot tear down a newer connection.
            if (activeSocket != null && activeSocket.equals(link)) {
                stateLock.lock();

                if(wifiState.getState() == SimpleWifiState.WifiState.CONNECTED && currentPeer != null && ObjectUtils.equal(wifiState.getSsid(), currentPeer.ssid)) {
                    wifiController.disconnect(new ConnectRequests.DisconnectRequest());
                }

                activeSocket = null;
                stateLock.unlock();
            }
        }

        @Override
        public void onConnectFailed(NeighborLink link) {
            boolean disconnect = true;
            stateLock.lock();
            if (activeSocket != null && activeSocket.equals(link)) {
                // first failure while connected: retry the socket connection once
                if (wifiState.getState().equals(SimpleWifiState.WifiState.CONNECTED) && failCount <= 0) {
                    activeSocket = null;

                    // failCount stays above zero until a Direct disconnect resets it, so each
                    // group join gets one socket retry.
                    ++failCount;
                    // With no current peer, no retry is scheduled and the failure falls through to
                    // a disconnect.
                    if (scheduleSocketConnect()) {
                        disconnect = false;
                    }
                }

                if (disconnect) {
                    // SOCKET_TIMEOUT is logged only once failCount has been raised, so a first
                    // failure while Wi-Fi is not CONNECTED is not logged.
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

}
