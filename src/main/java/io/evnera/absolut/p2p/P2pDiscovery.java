package io.evnera.absolut.p2p;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Handler;
import android.os.Message;

import io.evnera.absolut.base.EvneraLog;
import io.evnera.absolut.p2p.P2pConnector.ActionCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * DNS-SD discovery of the soft APs that other nodes advertise (P2pConnector). Discovery runs in
 * rounds of handler steps: what = ScanStep.STARTING - 1 starts a round (service request), STARTING
 * starts the scan, FINISHED ends the round, reports the peers heard in it and schedules the next
 * round after nextDelay(). A callback sent with the first step hears whether the scan started.
 */
final class P2pDiscovery {

    enum Phase { SCHEDULED, STARTING, ACTIVE }

    static final class ScanStep {
        /** The round's service request is added: start the scan. STARTING - 1 starts a round. */
        static final int STARTING = 1;
        /** The round's scan window is over. */
        static final int FINISHED = 2;
    }

    interface ResultCallback {
        void onPeersChanged(ArrayList<SoftApInfo> peers);
    }

    /** How long a round listens for service responses, in ms. */
    private static final long SCAN_WINDOW_MS = 10000;

    /** Delay of the first round after its cause: 0 screen on, 1 Wi-Fi disconnected, 2 P2P on (ms). */
    private static final long[] FIRST_DELAYS = { 0, 1000, 2000 };

    /** Delay of the later rounds, growing with index up to the last entry (ms). */
    private static final long[] ROUND_DELAYS = { 5000, 10000, 20000, 40000, 60000 };

    private static int scanMode = 0;

    /** Sets the cause of the coming discovery, which sets the delay of its first round. */
    static void setScanMode(int mode) {
        scanMode = mode;
    }

    /** Rounds since discovery was (re)started; 0 gives the first round's delay. */
    int index = 0;
    /** Number of the current round, from 1. */
    int round = 0;
    Phase phase = Phase.SCHEDULED;

    private final WifiP2pManager manager;
    private final WifiP2pManager.Channel channel;
    private final WifiP2pDnsSdServiceRequest request;
    private final ResultCallback callback;
    private final Map<String, SoftApInfo> peers = new LinkedHashMap<>();
    /** Counts started and aborted requests, so a late answer to an abandoned one is dropped. */
    private int attempt = 0;
    /** Called back once the round that was started with it scans, or fails to. */
    private ActionCallback started = null;

    Handler handler;

    P2pDiscovery(Context context, WifiP2pManager manager, WifiP2pManager.Channel channel, String type,
                 String instance, ResultCallback callback) {
        this.manager = manager;
        this.channel = channel;
        this.callback = callback;
        this.request = WifiP2pDnsSdServiceRequest.newInstance(instance, type);
        this.handler = new Handler(context.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                step(msg.what, (ActionCallback) msg.obj);
                return true;
            }
        });

        manager.setDnsSdResponseListeners(channel, null, new WifiP2pManager.DnsSdTxtRecordListener() {
            @Override
            public void onDnsSdTxtRecordAvailable(String fullDomainName, Map<String, String> record, WifiP2pDevice device) {
                try {
                    peers.put(device.deviceAddress, new SoftApInfo(record, device));
                } catch (Exception e) {
                    EvneraLog.e("L2", "Discovery - " + e.getMessage());
                }
            }
        });
    }

    /** The wait before the next round. */
    long nextDelay() {
        return index == 0 ? FIRST_DELAYS[scanMode] : ROUND_DELAYS[Math.min(index - 1, ROUND_DELAYS.length - 1)];
    }

    private void step(int what, ActionCallback started) {
        final int current = attempt;
        if (what == ScanStep.STARTING - 1) {
            handler.removeMessages(ScanStep.FINISHED);
            phase = Phase.STARTING;
            this.started = started;
            peers.clear();
            manager.addServiceRequest(channel, request, new ActionCallback() {
                @Override
                public void onResult(ActionStatus status) {
                    if (current != attempt) {
                        return;
                    }
                    if (status == ActionStatus.SUCCESS) {
                        handler.sendEmptyMessage(ScanStep.STARTING);
                    } else {
                        schedule();
                    }
                }
            });
        } else if (what == ScanStep.STARTING) {
            manager.discoverServices(channel, new ActionCallback() {
                @Override
                public void onResult(ActionStatus status) {
                    if (current != attempt) {
                        return;
                    }
                    if (status == ActionStatus.SUCCESS) {
                        phase = Phase.ACTIVE;
                        handler.sendEmptyMessageDelayed(ScanStep.FINISHED, SCAN_WINDOW_MS);
                    } else {
                        schedule();
                    }
                    if (P2pDiscovery.this.started != null) {
                        P2pDiscovery.this.started.onResult(status);
                        P2pDiscovery.this.started = null;
                    }
                }
            });
        } else if (what == ScanStep.FINISHED) {
            EvneraLog.d("L2", "Discovery - round " + round + ": " + peers.size() + " soft APs");
            manager.removeServiceRequest(channel, request, null);
            callback.onPeersChanged(new ArrayList<>(peers.values()));
            schedule();
        }
    }

    /** Ends the round and schedules the next one. */
    private void schedule() {
        attempt++;
        index++;
        round++;
        phase = Phase.SCHEDULED;
        handler.sendEmptyMessageDelayed(ScanStep.STARTING - 1, nextDelay());
    }

    /**
     * Ends discovery, as the state machine does when it leaves it: no further round runs, and
     * the callback hears when the service requests are cleared.
     */
    void end(ActionCallback completed) {
        stop(completed);
    }

    /**
     * Aborts discovery at once: the pending steps are dropped, a request being started is given
     * up, the scan is stopped and the service requests are cleared (then the callback, if any).
     */
    void stop(ActionCallback completed) {
        attempt++;
        handler.removeCallbacksAndMessages(null);
        phase = Phase.SCHEDULED;
        manager.stopPeerDiscovery(channel, null);
        manager.clearServiceRequests(channel, completed);
    }
}
