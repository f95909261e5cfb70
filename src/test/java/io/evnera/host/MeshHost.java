package io.evnera.host;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import io.evnera.absolut.EvneraConfig;
import io.evnera.absolut.base.Task;
import io.evnera.absolut.base.broadcomm.handler.ias.IASSendHandler;
import io.evnera.absolut.base.broadcomm.protocol.as.ASSendProtocol;
import io.evnera.absolut.base.broadcomm.protocol.as.MeshProtocol;
import io.evnera.absolut.base.log.LogManager;
import io.evnera.absolut.base.log.object.WifiConnectionLog;
import io.evnera.absolut.base.log.util.Location;
import io.evnera.absolut.base.thread.QueueProcessor;
import io.evnera.absolut.flow.MeshManager;
import io.evnera.absolut.flow.TickTask;
import io.evnera.absolut.link.NioDispatcher;
import io.evnera.absolut.mode.ModeController;
import io.evnera.absolut.neighbor.l2.NeighborLink;
import io.evnera.absolut.p2p.ConnectionManager;
import io.evnera.absolut.packet2.MeshMessageThread;
import io.evnera.absolut.wificontroller.WifiController;
import io.evnera.absolut.wificontroller.simpleWifiState.SimpleWifiState;
import io.evnera.broadcast.Communicator;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for mesh runs of several nodes in this one process. The Wi-Fi Direct group
 * interface is played by an interface of this machine that has an IPv4 address, a MAC and an IPv6
 * link-local address, as a p2p interface has. Each node is joined as EvneraService joins it; what
 * the radio tells one device (its P2P name) is delivered to that node's receiver only.
 */
public final class MeshHost {

    private static final Map<ModeController, Integer> PORTS = new HashMap<>();

    private static String[] saved;

    /** Puts back the settings that pointAtThisMachine changed. */
    public static void restoreSettings() {
        EvneraConfig.wifiInterface = saved[0];
        EvneraConfig.groupOwnerAddress = saved[1];
        EvneraConfig.groupAddressPrefix = saved[2];
    }

    /** Points the group owner address, its prefix and the interface name at this machine. */
    public static void pointAtThisMachine() throws Exception {
        saved = new String[]{EvneraConfig.wifiInterface, EvneraConfig.groupOwnerAddress, EvneraConfig.groupAddressPrefix};
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (nif.isLoopback() || !nif.isUp() || nif.getHardwareAddress() == null) continue;
            String ipv4 = null;
            boolean linkLocal = false;
            for (InetAddress a : Collections.list(nif.getInetAddresses())) {
                if (a instanceof Inet4Address) ipv4 = a.getHostAddress();
                if (a instanceof Inet6Address && a.isLinkLocalAddress()) linkLocal = true;
            }
            if (ipv4 != null && linkLocal) {
                EvneraConfig.wifiInterface = nif.getName();
                EvneraConfig.groupOwnerAddress = ipv4;
                EvneraConfig.groupAddressPrefix = ipv4;
                return;
            }
        }
        throw new AssertionError("this machine has no interface with IPv4, MAC and IPv6 link-local");
    }

    /**
     * What EvneraService.onCreate and its mesh start do for one node, then the radio reporting
     * the device's P2P name.
     */
    public static ModeController startNode(long uid, String deviceName) {
        Context context = RuntimeEnvironment.getApplication();
        WifiController.init(context);
        if (LogManager.getInstance() == null || LogManager.getInstance().context != context) LogManager.init(context, uid);
        ModeController node = new ModeController(context, uid);
        node.dispatcher.start();
        PORTS.put(node, NioDispatcher.getLocalPort());
        // links are made only once the selector thread runs, as in the program, where the first
        // link comes after a group is joined
        assertTrue(Host.poll(() -> ReflectionHelpers.getField(node.dispatcher, "selector") != null, 5000));
        MeshManager sessionManager = node.sessionManager;
        sessionManager.timer = new Timer();
        sessionManager.timer.scheduleAtFixedRate(new TickTask(sessionManager), MeshManager.TICK_INTERVAL, MeshManager.TICK_INTERVAL);
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = deviceName;
        sessionManager.connectionManager.wifiReceiver.onReceive(context,
                new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device));
        return node;
    }

    /** The node's mesh server port, which its P2P service advertises. */
    public static int portOf(ModeController node) {
        return PORTS.get(node);
    }

    /**
     * What ConnectionManager does once the client joined the owner's group: open the mesh socket.
     * This process stands for each device in turn, so LogManager becomes the joining device's,
     * holding the DISCONNECTED connection log that its EvneraService opens while Wi-Fi is on.
     */
    public static void join(ModeController client, int ownerPort) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LogManager.init(context, client.localUid);
        LogManager logs = LogManager.getInstance();
        logs.connectionLog = new WifiConnectionLog(logs.deviceId, WifiConnectionLog.Connection_Type.DISCONNECTED,
                Location.getCurrentLocation(context), logs.getBatteryLevel(), logs.isCharging(), logs.isScreenOn());
        ConnectionManager manager = client.sessionManager.connectionManager;
        // what the program's Wi-Fi observer reports once the client joined the group's soft AP
        manager.wifiState = new SimpleWifiState.SimpleWifiStateParcel();
        manager.wifiState.setWifiEnabled(true);
        manager.wifiState.setSsid("DIRECT-mesh");
        manager.wifiState.setState(SimpleWifiState.WifiState.CONNECTED);
        manager.activeSocket = new NeighborLink(client.dispatcher, manager.socketListener);
        manager.activeSocket.connect(new InetSocketAddress(InetAddress.getByName(EvneraConfig.groupOwnerAddress), ownerPort));
    }

    /** What EvneraService.onDestroy does to the mesh parts. */
    public static void stopNode(ModeController node) {
        node.sessionManager.timer.cancel();
        node.proxyRegistry.timer.cancel();
        node.dispatcher.stop();
    }

    /**
     * The SDK's mesh broadcasts so far, each read as the app's Evnera.ASSendReceiver reads it
     * and recorded as "method [args]". The main looper is not run: the nodes' Wi-Fi Direct state
     * machines, which would run on it, take no part in these runs.
     */
    public static List<String> meshEvents() {
        List<String> events = new ArrayList<>();
        Communicator communicator = new Communicator(ASSendProtocol.class, MeshProtocol.INTENT_KEY,
                Host.recorder(IASSendHandler.class, events), MeshProtocol.FILTER_MESH_SEND);
        Context context = RuntimeEnvironment.getApplication();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = 0; i < sent.size(); i++) {
            communicator.dispatch(context, sent.get(i));
        }
        return events;
    }

    /**
     * Runs call on the mesh thread, where all mesh state lives, after what was queued before it,
     * and returns its result.
     */
    public static <T> T onMeshThread(final Callable<T> call) throws Exception {
        final CompletableFuture<T> result = new CompletableFuture<>();
        MeshMessageThread.getInstance().submit(QueueProcessor.QueueType.LOW, new Task() {
            @Override
            public void execute() {
                try {
                    result.complete(call.call());
                } catch (Throwable t) {
                    result.completeExceptionally(t);
                }
            }
        });
        return result.get(5, TimeUnit.SECONDS);
    }
}
