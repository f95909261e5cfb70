/*
 * Drives Wi-Fi Direct for the mesh: it holds the manager channel and a P2pDiscovery instance,
 * turns system broadcasts into ConnectorListener calls, and publishes a DNS-SD service describing
 * this device's group while it owns one. The receiver's connection broadcasts compare each new
 * group snapshot with the previous one to report clients joining or leaving. The handler runs the
 * advertising work in sequence: P2pStateMachine posts advertise (1), refresh (2) and clear (3)
 * messages. Each advertise or refresh clears local services, adds a fresh record and then re-arms
 * itself. groupInfo, which the state machine sets, decides whether advertising can run at all.
 */
package io.evnera.absolut.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.os.Handler;
import android.os.Message;

import io.evnera.absolut.base.EvneraLog;
import io.evnera.absolut.util.EscapeDecoder;

import java.util.ArrayList;
import java.util.HashMap;

public final class P2pConnector {
    public Context                               context       = null;
    WifiP2pManager                               manager       = null;
    WifiP2pManager.Channel                       channel       = null;
    P2pDiscovery discovery     = null;
    /**
     * Last group snapshot from a connection broadcast; it is null until the first one arrives, so
     * that broadcast only records a baseline and reports nothing.
     */
    WifiP2pGroup group         = null;
    /**
     * Only the state-changed and connection-changed actions are handled; any other action falls
     * through the switch untouched.
     */
    public  BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                return;
            }

            switch (intent.getAction()) {
                case WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION:

                    // A missing extra reads as -1, which never equals the enabled value, so it is
                    // reported as Wi-Fi Direct off.
                    listener.onWifiState(intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)
                            == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
                    break;
                case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION:

                    WifiP2pInfo info      = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                    WifiP2pGroup newGroup = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);

                    // Membership is tracked only while this device owns a formed group and a
                    // previous snapshot exists; in every other case the snapshot is still replaced
                    // below.
                    if (info != null && group != null && info.groupFormed && info.isGroupOwner) {
                        // report a client joining or leaving the own group

                        int newMember = newGroup.getClientList().size();
                        int prevMember = group.getClientList().size();

                        // At most one report per broadcast, fired when the count grew and at least
                        // one client is new, with the new count as the size; equal counts report
                        // nothing even if members were swapped.
                        if (newMember > prevMember) {
                            for (WifiP2pDevice newClient : newGroup.getClientList()) {
                                if (!group.getClientList().contains(newClient)) {
                                    listener.onGroupChanged(true, (byte) newMember);
                                    break;
                                }
                            }
                        }
                        else if (newMember < prevMember) {
                            for (WifiP2pDevice prevClient : group.getClientList()) {
                                if (!newGroup.getClientList().contains(prevClient)) {
                                    listener.onGroupChanged(false, (byte) newMember);
                                    break;
                                }
                            }
                        }
                    }
                    // Stored in every case, so the next broadcast compares against this one.
                    group = newGroup;

                    break;
            }
        }
    };
    ConnectorListener listener      = null;
    /**
     * Group this device owns, set by the state machine after creating or removing it; the handler
     * advertises only while it is non-null and reports owner.
     */
    WifiP2pGroup      groupInfo     = null;

    /**
     * Message codes; the state machine sends the literals 1 and 3, so these values must stay in
     * step with it.
     */
    private final int advertiseWhat = 1;
    private final int refreshWhat = 2;
    private final int clearWhat = 3;
    Handler handler = new Handler(new Handler.Callback() {
        // Shared across messages: port, quality and the callback come from the last advertise
        // message, and a refresh reuses them.
        final int retryDelayMs = 3000;
        int   port             = 0;
        byte  quality          = 0;
        ActionCallback pendingCallback;

        @Override
        public boolean handleMessage(final Message msg) {
            // The looper recycles msg once this returns, so a later retry copies this one.
            final Message sent = Message.obtain(msg);

            // An advertise message carries the port in arg1, the quality in arg2 and the caller's
            // callback in obj.
            if (msg.what == advertiseWhat) {
                this.port = msg.arg1;
                this.quality = (byte) msg.arg2;
                pendingCallback = (ActionCallback) msg.obj;
            } else if (msg.what == refreshWhat) {
                // A refresh drops the callback, so periodic republishing reports to nobody.
                pendingCallback = null;
            } else if (msg.what == clearWhat) {
                // Clear only removes the service: it skips the republish below, and its result
                // goes straight to the sender's callback.
                manager.clearLocalServices(channel, (ActionCallback) msg.obj);
                return false;
            } else return false;

            if (groupInfo != null && groupInfo.isGroupOwner()) {
                // Existing local services are removed first, so a republish replaces the old
                // record; the new one is added only after the clear succeeds.
                manager.clearLocalServices(channel, new ActionCallback() {
                    @Override
                    public void onResult(ActionStatus status) {
                        switch (status) {
                            case SUCCESS:
                                if (groupInfo != null) {
                                    // The network name may contain \x escape sequences, which are
                                    // decoded as UTF-8 before the SSID is published.
                                    String name =
                                            EscapeDecoder.decodeEscaped(groupInfo.getNetworkName(),
                                                    "\\x", "UTF-8");
                                    SoftApInfo softApInfo =
                                            new SoftApInfo(name, groupInfo.getPassphrase(), port,
                                                    quality);
                                    HashMap<String, String> params = new HashMap<>();
                                    // s drops the first seven characters of the SSID, and the
                                    // receiving SoftApInfo constructor puts back the
                                    // seven-character DIRECT- prefix, so the group name must start
                                    // with that prefix.
                                    params.put("s", softApInfo.ssid.substring(7));
                                    // Passphrase, port and timestamp go through SoftApInfo's
                                    // character substitution; quality is sent as plain decimal,
                                    // and v is the record version that receivers require to be 3.
                                    params.put("p", softApInfo.encode(softApInfo.passphrase));
                                    params.put("o",
                                            softApInfo.encode(Integer.toString(softApInfo.port)));
                                    params.put("q",
                                            Byte.toString(softApInfo.quality));
                                    // Receivers drop records older than fifteen minutes by this
                                    // stamp; the ten-minute refresh below keeps a live record
                                    // inside that window.
                                    params.put("t", softApInfo.encode(SoftApInfo.currentTimestamp()));
                                    params.put("v", "3");

                                    WifiP2pDnsSdServiceInfo localService =
                                            WifiP2pDnsSdServiceInfo.newInstance("evnera_evl01",
                                                    "_evnera._tcp", params);
                                    manager.addLocalService(channel, localService, new ActionCallback() {
                                        @Override
                                        public void onResult(ActionStatus status) {
                                            if (status == ActionStatus.SUCCESS) {

                                                if (pendingCallback != null) {
                                                    pendingCallback.onSuccess();
                                                }

                                                Message refreshMsg = new Message();
                                                refreshMsg.what = refreshWhat;

                                                // Republish after 600000 ms (10 minutes) with a
                                                // refresh message, which reuses the stored port and
                                                // quality.
                                                handler.sendMessageDelayed(refreshMsg, 1000 * 60 * 10);
                                            } else {
                                                if (pendingCallback != null) {
                                                    pendingCallback.onResult(status);
                                                }

                                                EvneraLog.e("L2",
                                                        "AdvertiseUpdate - addLocalService failed");

                                                // Retry after 3000 ms with a copy of the original
                                                // message, so an advertise retries with its own
                                                // arguments and callback, and a refresh stays a
                                                // refresh.
                                                Message newMsg = new Message();
                                                newMsg.what = sent.what;
                                                newMsg.arg1 = sent.arg1;
                                                newMsg.arg2 = sent.arg2;
                                                newMsg.obj = sent.obj;

                                                handler.sendMessageDelayed(newMsg, retryDelayMs);
                                            }
                                        }
                                    });
                                }
                                break;
                            default:

                                // A failed clear does not notify the pending callback; it only
                                // logs and retries the same message.
                                EvneraLog.e("L2",
                                        "AdvertiseUpdate - clearLocalService failed");

                                Message newMsg = new Message();
                                newMsg.what = sent.what;
                                newMsg.arg1 = sent.arg1;
                                newMsg.arg2 = sent.arg2;
                                newMsg.obj = sent.obj;

                                handler.sendMessageDelayed(newMsg, retryDelayMs);
                                break;
                        }
                    }
                });
            } else if (pendingCallback != null) {
                pendingCallback.onResult(ActionCallback.ActionStatus.FAIL);
            }
            return false;
        }
    });

    public P2pConnector(Context context, ConnectorListener listener) {
        this.context = context;
        this.listener = listener;

        initialize();
    }

    protected void initialize() {
        manager = (WifiP2pManager) this.context.getSystemService(Context.WIFI_P2P_SERVICE);

        // Channel callbacks arrive on the main looper; if the framework drops the channel, the
        // whole setup runs again, including reset and a new discovery instance.
        channel = manager.initialize(context, context.getMainLooper(),
                new WifiP2pManager.ChannelListener() {
                    @Override
                    public void onChannelDisconnected() {
                        initialize();
                    }
                });

        // reset runs before the new discovery is built, so a previous discovery is stopped and any
        // group, discovery or services left from earlier are torn down.
        reset();

        discovery = new P2pDiscovery(context, manager, channel, "_evnera._tcp", "evnera_evl01", new P2pDiscovery.ResultCallback() {
            @Override
            public void onPeersChanged(ArrayList<SoftApInfo> peerList) {
                // Empty peer lists are dropped, so the listener only hears non-empty results.
                if (peerList.size() > 0) {
                    listener.onPeers(peerList);
                }
            }
        });
    }

    protected void endDiscovery(ActionCallback completed) {
        discovery.end(completed);
    }

    public void reset() {

        // Each teardown call passes a null listener, so its outcome is not observed; clearing
        // groupInfo makes the handler stop advertising.
        manager.removeGroup(channel, null);
        manager.stopPeerDiscovery(channel, null);
        manager.clearLocalServices(channel, null);
        manager.clearServiceRequests(channel, null);

        groupInfo = null;

        // Afterwards discovery stays null until initialize runs again.
        if (discovery != null) {
            discovery.stop(null);
            discovery = null;
        }
    }

    /**
     * Drops the pending advertising steps and resets Wi-Fi Direct (group, discovery, services).
     */
    public void release() {
        // Pending advertise retries and refreshes are removed first, so none of them is left
        // queued to republish after reset clears the services.
        handler.removeCallbacksAndMessages(null);
        reset();
    }

    /**
     * Adapts WifiP2pManager.ActionListener to a single onResult(ActionStatus) call.
     */
    protected static abstract class ActionCallback implements WifiP2pManager.ActionListener {

        public abstract void onResult(ActionStatus status);

        @Override
        public void onFailure(int reason) {
            // NO_SERVICE_REQUESTS is swallowed without calling onResult; unsupported maps to
            // UNSUPPORTED, and every other reason maps to FAIL.
            switch (reason) {
                case WifiP2pManager.P2P_UNSUPPORTED:
                    onResult(ActionStatus.UNSUPPORTED);
                    break;
                case WifiP2pManager.NO_SERVICE_REQUESTS:
                    break;
                default:
                    onResult(ActionStatus.FAIL);
                    break;
            }
        }

        @Override
        public void onSuccess() {
            onResult(ActionStatus.SUCCESS);
        }

        enum ActionStatus {
            SUCCESS, FAIL, UNSUPPORTED
        }
    }

    /**
     * Receives non-empty peer lists from discovery, Wi-Fi Direct on/off changes, and group
     * membership changes from the receiver.
     */
    public static abstract class ConnectorListener {
        public abstract void onPeers(ArrayList<SoftApInfo> peers);

        public abstract void onWifiState(boolean enabled);

        public abstract void onGroupChanged(boolean isJoined, byte groupSize);
    }
}
