/*
 * Decides the Wi-Fi Direct role of the device and drives P2pConnector and its P2pDiscovery from a
 * five-state machine. handleEvent first folds each Action into the shared DeviceState and then
 * hands it to the current state, which may switch states and start asynchronous work. When that
 * work ends, actionCallback feeds ACTION_COMPLETED back in, so the new state re-evaluates. Standby
 * leads either to discovery of other devices' soft APs or, when the device can host, to
 * AccessPoint, which creates a group and moves on to Advertising. Every onEvent call runs inside
 * handleEvent under one reentrant lock, so a state may raise a further event while the lock is
 * held.
 */
package io.evnera.absolut.p2p;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Message;

import io.evnera.absolut.link.NioDispatcher;
import io.evnera.absolut.p2p.P2pConnector.ActionCallback;
import io.evnera.absolut.p2p.P2pConnector.ActionCallback.ActionStatus;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public final class P2pStateMachine {

    /**
     * Labels returned by P2pState.toString for each state.
     */
    public static String standbyName = "Standby";
    public static String discoveryName = "Discovery";
    public static String advertisingName = "Advertising";
    public static String accessPointName = "AccessPoint";
    public static String peerAvailableName = "PeerAvailable";

    /**
     * Reentrant so a state, or a callback that runs synchronously, can call handleEvent again
     * while the lock is held.
     */
    private ReentrantLock lock = new ReentrantLock();

	private StandbyState standbyState = new StandbyState();
	private DiscoveryState discoveryState = new DiscoveryState();
	private AdvertisingState advertisingState = new AdvertisingState();
	private AccessPointState accessPointState = new AccessPointState();
	private PeerAvailableState peerAvailableState = new PeerAvailableState();

	public P2pState currentState = standbyState;
	private P2pConnector connector = null;
	/**
	 * Device conditions written by handleEvent and the two setters; the states query it through
	 * isConnectable, isReady and isUsable.
	 */
	private DeviceState status;
    public  Listener    listener = null;

    private Context context;

    public P2pStateMachine(Context context, P2pConnector connector) {
	    this.context = context;
        this.connector = connector;
        status = new DeviceState(context);
    }
    
    /**
     * Only stores the value; no state reacts until the next handleEvent call.
     */
    public final void setClientCount(byte clientCount) {
	    status.clientCount = clientCount;
    }
    
    public final void setRssi(int rssi) {
	    status.rssi = rssi;
    }
    
	// @formatter:on
    public final void handleEvent(Action event) {
        lock.lock();

        {
            // DeviceState, and for some events the discovery scan mode, is updated before the
            // current state runs, so every state's checks already see this event.
            DeviceState state = status;
            switch (event) {
                case WIFI_P2P_ENABLED:
                    P2pDiscovery.setScanMode(2);
                    state.p2pState = DeviceState.P2pStatus.ENABLED;
                    break;
                case WIFI_P2P_DISABLED:
                    state.p2pState = DeviceState.P2pStatus.DISABLED;
                    break;
                case VPN_ENABLED:
                    state.mode = DeviceState.Mode.VPN_ON;
                    break;
                case VPN_DISABLED:
                    state.mode = DeviceState.Mode.VPN_OFF;
                    break;
                case SCREEN_ON:
                    P2pDiscovery.setScanMode(0);
                    state.screenState = DeviceState.ScreenState.ON;
                    break;
                case SCREEN_OFF:
                    state.screenState = DeviceState.ScreenState.OFF;
                    break;
                case CONNECTED:
                    state.wifiState = DeviceState.WifiState.CONNECTED;
                    break;
                case DISCONNECTED:
                    P2pDiscovery.setScanMode(1);
                    state.wifiState = DeviceState.WifiState.DISCONNECTED;
                    break;
                case CONNECTING:
                    state.wifiState = DeviceState.WifiState.CONNECTING;
                    break;
                case DISCOVERY_ENABLE:
                    state.discoveryAllowed = true;
                    break;
                case DISCOVERY_DISABLE:
                    state.discoveryAllowed = false;
                    break;
            }
        }

        // Every event reaches the current state, including ones with no update above, such as
        // PEERS_AVAILABLE or ACTION_COMPLETED.
        currentState.onEvent(event);

        lock.unlock();
    }

	// @formatter:off
    public enum Action {
        WIFI_P2P_ENABLED,      // change enabled state of Wifi P2p
        WIFI_P2P_DISABLED,     // change disabled state of Wifi P2p
        VPN_ENABLED,           // change activated state of Vpn
        VPN_DISABLED,          // change deactivated state of Vpn
        SCREEN_ON,
        SCREEN_OFF,
        CONNECTED,             // change connected state to Wifi network
        DISCONNECTED,          // change disconnected state to Wifi network
        CONNECTING,            // change connecting state to Wifi network
        CONNECT_SKIP,
        PEERS_AVAILABLE,
        PEERS_EXHAUSTED,
        ACTION_COMPLETED,      // an action requested from StateMachine is completed
        ACTION_FAILED,         // an action requested from StateMachine failed
        RSSI_CHANGED,
        PEER_CONNECTION_CHANGED,
        DISCOVERY_ENABLE,
        DISCOVERY_DISABLE,
	    NETWORK_OPTION_CHANGED;

        /**
         * extra belongs to the enum constant, so one slot is shared by every raise of that action;
         * DiscoveryState reads PEERS_AVAILABLE.extra only once discovery has ended.
         */
        Object extra = null;
    }
    // @formatter:on

    public interface Listener {
        void onPeers(ArrayList<SoftApInfo> peers);
        void onDisconnected();
    }

    /**
     * toString maps each subclass to its label, and anything else to null.
     */
    public abstract class P2pState {
        abstract void onEvent(Action event);

        @Override
        public String toString() {
            return
                    (this instanceof StandbyState) ? standbyName :
                            (this instanceof DiscoveryState) ? discoveryName :
                                    (this instanceof AdvertisingState) ? advertisingName :
                                            (this instanceof AccessPointState) ? accessPointName :
                                                    (this instanceof PeerAvailableState) ? peerAvailableName : null;
        }
    }

    /**
     * Ignores the status: success and failure both become ACTION_COMPLETED, so whichever state was
     * entered re-checks DeviceState and picks its next step.
     */
    private ActionCallback actionCallback = new ActionCallback() {
        @Override
        public void onResult(ActionStatus status) {
            handleEvent(Action.ACTION_COMPLETED);
        }
    };

	/*
	 * Starts peer discovery, or creates a group to become an access point.
	 */
    private final class StandbyState extends P2pState {
        @Override
        void onEvent(Action event) {
            // Any event re-checks the conditions here, and discovery takes priority over hosting a
            // group when both are allowed.
            if (status.isConnectable()) {
                currentState = discoveryState;
                // restart discovery from the first scan step
                P2pDiscovery discovery = connector.discovery;
                // Discovery restarts at scan index 0 of round 1: queued scan messages are purged,
                // and a discovery still starting is stopped before the phase becomes SCHEDULED.
                discovery.index = 0;
                discovery.round = 1;
                discovery.handler.removeCallbacksAndMessages(null);
                if (discovery.phase == P2pDiscovery.Phase.STARTING) {
                    discovery.stop(null);
                }
                discovery.phase = P2pDiscovery.Phase.SCHEDULED;
                // The first scan message is posted after nextDelay, with actionCallback in obj.
                Message msg = new Message();
                msg.what = P2pDiscovery.ScanStep.STARTING - 1;
                msg.obj = actionCallback;
                discovery.handler.sendMessageDelayed(msg, discovery.nextDelay());
            } else if (status.isReady()) {
                // The state is switched before the group is created, so events that arrive
                // meanwhile go to AccessPointState.
                currentState = accessPointState;
                final ActionCallback callback = new ActionCallback() {
                    @Override
                    public void onResult(ActionStatus status) {
                        // A failed group becomes ACTION_FAILED, which sends AccessPointState back
                        // to Standby; any other result becomes ACTION_COMPLETED through
                        // actionCallback.
                        if (status.equals(ActionStatus.FAIL)) { 
                        	handleEvent(Action.ACTION_FAILED); 
                        }
                        else { 
                        	actionCallback.onResult(status); 
                        }
                    }
                };
                // create the group
                new GroupMonitor(connector.manager, connector.channel, connector.context, true,
                        new WifiP2pManager.GroupInfoListener() {
                            @Override
                            public void onGroupInfoAvailable(WifiP2pGroup group) {
                                if (group != null) {
                                    // Stored on the connector, whose handler reads owner status,
                                    // name and passphrase from it to advertise.
                                    connector.groupInfo = group;
                                    if (callback != null) {
                                        callback.onResult(ActionStatus.SUCCESS);
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onResult(ActionStatus.FAIL);
                                    }
                                }
                            }
                        }).start();
            }
        }
    }

    /*
     * Group is created: advertise the service with the group info,
     * or remove the group when it is no longer needed.
     */
    private final class AccessPointState extends P2pState {
        @Override
        void onEvent(Action event) {
            if (event == Action.ACTION_COMPLETED) {
                // With the group in place: advertise if the device is usable, remove the group if
                // it is no longer even ready, and otherwise wait here for the next event.
                if (status.isUsable()) {
                    currentState = advertisingState;
                    int port = NioDispatcher.getLocalPort();
                    byte quality = DeviceState.getQuality();
                    Message msg = new Message();
                    // 1 is the connector's advertise code; quality travels as an int in arg2, and
                    // the handler casts it back to byte.
                    msg.what = 1;
                    msg.arg1 = port;
                    msg.arg2 = quality;
                    msg.obj = actionCallback;
                    // The connector reports through actionCallback, so the advertise outcome
                    // returns as ACTION_COMPLETED to AdvertisingState.
                    connector.handler.sendMessage(msg);
                } else if (!status.isReady()) {
                    currentState = standbyState;
                    // remove the group
                    new GroupMonitor(connector.manager, connector.channel, connector.context, false,
                            new WifiP2pManager.GroupInfoListener() {
                                @Override
                                public void onGroupInfoAvailable(WifiP2pGroup group) {
                                    // A null group means the removal worked and groupInfo is
                                    // cleared; either result reaches Standby as ACTION_COMPLETED,
                                    // because actionCallback ignores the status.
                                    if (group == null) {
                                        connector.groupInfo = null;
                                        if (actionCallback != null) {
                                            actionCallback.onResult(ActionStatus.SUCCESS);
                                        }
                                    } else {
                                        if (actionCallback != null) {
                                            actionCallback.onResult(ActionStatus.FAIL);
                                        }
                                    }
                                }
                            }).start();
                }
            } else if (event == Action.ACTION_FAILED) {
                // Back to Standby with no follow-up event, so the next incoming event triggers a
                // new decision.
                currentState = standbyState;
            }
        }
    }

    private final class AdvertisingState extends P2pState {
        @Override
        void onEvent(Action event) {
            // Events that arrive while the device is still usable leave advertising and its
            // refresh cycle running.
            if (!status.isUsable()) {
                currentState = accessPointState;
                // Pending retries and refreshes are purged before the clear message (code 3); the
                // clear result brings ACTION_COMPLETED to AccessPointState, which then
                // re-advertises or removes the group.
                connector.handler.removeCallbacksAndMessages(null);
                Message msg = new Message();
                msg.what = 3;
                msg.obj = actionCallback;
                connector.handler.sendMessage(msg);
            }
        }
    }

    private final class DiscoveryState extends P2pState {
        @Override
        void onEvent(Action event) {
            if (event == Action.PEERS_AVAILABLE) {
                currentState = peerAvailableState;
                // Discovery is ended first, and the peers are passed on only after that completes;
                // a missing or non-list extra passes nothing on.
                connector.endDiscovery(new ActionCallback() {
                    @Override
                    public void onResult(ActionStatus status) {
                        if (event.extra != null && event.extra instanceof ArrayList) {
                            if (listener != null) {
                                listener.onPeers((ArrayList) event.extra);
                            }
                        }
                    }
                });
            } else if (status.isConnectable()) {
                // Screen on restarts the scan sequence from index 0 at once if scanning is active,
                // or only rewinds the index if it is still starting; other phases are left alone.
                if (event == Action.SCREEN_ON) {
                    P2pDiscovery discovery = connector.discovery;
                    if (discovery.phase == P2pDiscovery.Phase.ACTIVE) {
                        discovery.handler.removeMessages(P2pDiscovery.ScanStep.STARTING - 1);
                        discovery.index = 0;
                        Message msg = new Message();
                        msg.what = P2pDiscovery.ScanStep.STARTING - 1;
                        discovery.handler.sendMessage(msg);
                    }
                    else if (discovery.phase == P2pDiscovery.Phase.STARTING) {
                        discovery.index = 0;
                    }
                }
            } else {
                currentState = standbyState;
                // Once the conditions no longer allow discovery, it is ended, and its result
                // reaches Standby as ACTION_COMPLETED.
                connector.endDiscovery(actionCallback);
            }
        }
    }
    
	/* Hands found soft APs to the listener
	 */
    private final class PeerAvailableState extends P2pState {

        @Override
        void onEvent(Action event) {
            switch (event) {
                // These events make the offered peers unusable: an empty list tells the listener
                // so, then Standby re-evaluates at once through a nested handleEvent, which the
                // reentrant lock allows.
                case PEERS_EXHAUSTED:
                case WIFI_P2P_DISABLED:
                case CONNECTED:
                case SCREEN_OFF:
                case DISCOVERY_DISABLE:
                    if (listener != null) {
                        listener.onPeers(new ArrayList<SoftApInfo>());
                    }
                    currentState = standbyState;
                    handleEvent(Action.ACTION_COMPLETED);
                    break;
                // Disconnect and skip are reported, but the state is kept, so the current peers
                // stay offered.
                case DISCONNECTED:
                case CONNECT_SKIP:
                    if (listener != null) {
                        listener.onDisconnected();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
