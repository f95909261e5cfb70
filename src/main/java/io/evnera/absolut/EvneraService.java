/*
 * Runs the long-lived VPN service that joins the device's IPv4 traffic to a peer-to-peer mesh. A
 * tun interface is established, a reader thread pulls raw packets from it, and a prioritized
 * dispatcher queue (VpnMessageThread) handles those packets along with frames from the mesh, start
 * and stop messages and periodic ticks. A user-space TCP/UDP layer (SegmentSender and its
 * StreamSender flows) ends local connections, hands their payloads to the mesh thread, and writes
 * mesh replies back to the tun device through its output handler. onCreate wires the parts in a
 * fixed order, starting with the dispatcher listener and ending with the boot broadcasts. Wi-Fi
 * subscribers choose AP mode, rate link quality, drop weak networks and keep a connection log, and
 * onDestroy takes the same parts apart and, unless a stop was requested, starts RestartService.
 */
package io.evnera.absolut;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.util.Log;

import io.evnera.absolut.base.EvneraLog;
import io.evnera.absolut.base.Task;
import io.evnera.absolut.base.broadcomm.handler.ias.IASControlHandler;
import io.evnera.absolut.base.broadcomm.handler.core.MeshHandler;
import io.evnera.absolut.base.broadcomm.handler.sc.ScReqHandler;
import io.evnera.absolut.base.broadcomm.protocol.as.ASReceiveProtocol;
import io.evnera.absolut.base.broadcomm.protocol.as.ASSendProtocol;
import io.evnera.absolut.base.broadcomm.protocol.internal.InternalReceiveProtocol;
import io.evnera.absolut.base.broadcomm.protocol.internal.InternalSendProtocol;
import io.evnera.absolut.base.broadcomm.protocol.sc.SCReqProtocol;
import io.evnera.absolut.base.broadcomm.protocol.sc.SCResProtocol;
import io.evnera.absolut.base.log.LogManager;
import io.evnera.absolut.base.log.object.ServiceInitLog;
import io.evnera.absolut.base.log.object.VPNConsentLog;
import io.evnera.absolut.base.log.object.WifiConnectionLog;
import io.evnera.absolut.base.log.util.Location;
import io.evnera.absolut.base.service.RestartService;
import io.evnera.absolut.base.service.ZombieService;
import io.evnera.absolut.base.thread.QueueListener;
import io.evnera.absolut.base.thread.QueueProcessor;
import io.evnera.absolut.flow.MeshManager;
import io.evnera.absolut.flow.TickTask;
import io.evnera.absolut.p2p.DeviceState;
import io.evnera.absolut.p2p.ConnectionManager;
import io.evnera.absolut.p2p.P2pStateMachine;
import io.evnera.absolut.p2p.P2pConnector;
import io.evnera.absolut.packet.AckPacket;
import io.evnera.absolut.packet.ChannelPacket;
import io.evnera.absolut.packet.ContactPacket;
import io.evnera.absolut.packet.ControlPacket;
import io.evnera.absolut.packet.DataPacket;
import io.evnera.absolut.packet.EndpointPacket;
import io.evnera.absolut.packet.FlagPacket;
import io.evnera.absolut.packet.HelloPacket;
import io.evnera.absolut.packet.Packet;
import io.evnera.absolut.packet.PingPacket;
import io.evnera.absolut.packet.RoutePacket;
import io.evnera.absolut.packet.SessionPacket;
import io.evnera.absolut.packet.StatePacket;
import io.evnera.absolut.packet2.MeshMessageThread;
import io.evnera.absolut.mode.ModeController;
import io.evnera.absolut.mode.PacketCallback;
import io.evnera.absolut.reactive.Reactive;
import io.evnera.absolut.proxy.ProxyManager;
import io.evnera.absolut.util.ByteUtils;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.buffer.DynamicBuffer;
import io.evnera.absolut.error.ArgumentException;
import io.evnera.absolut.error.CapacityException;
import io.evnera.absolut.error.MessageException;
import io.evnera.absolut.error.StateException;
import io.evnera.absolut.network.WifiUtils;
import io.evnera.absolut.h.e.ipv4.Ipv4Parser;
import io.evnera.absolut.h.e.ipv4.TcpPackets;
import io.evnera.absolut.h.e.ipv4.PacketCodec;
import io.evnera.absolut.wifi.CarrierWifi;
import io.evnera.absolut.vpn.VpnMessageThread;
import io.evnera.absolut.sender.StreamSender;
import io.evnera.absolut.sender.FlowCallback;
import io.evnera.absolut.sender.FlowMatcher;
import io.evnera.absolut.sender.SegmentSender;
import io.evnera.absolut.sender.SequenceComparator;
import io.evnera.absolut.config.ActionCode;
import io.evnera.absolut.config.Record;
import io.evnera.absolut.config.Defaults;
import io.evnera.absolut.config.Flags;
import io.evnera.absolut.config.Timeouts;
import io.evnera.absolut.wificontroller.WifiController;
import io.evnera.absolut.wificontroller.compactWifiState.CompactWifiState;
import io.evnera.absolut.wificontroller.connector.ConnectRequests;
import io.evnera.absolut.wificontroller.simpleWifiState.SimpleWifiState;
import io.evnera.absolut.wificontroller.simpleWifiState.Wifi;
import io.evnera.broadcast.Communicator;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The service is also the ScReqHandler for scRequestCommunicator, so handleRequest answers status
 * requests sent to the SC filter. Most fields are package-private. Lifecycle callbacks, the
 * dispatcher, the reader thread, the timers and the Wi-Fi subscribers all read or write them.
 */
public class EvneraService extends VpnService implements ScReqHandler {
    /**
     * Mesh-side message queue. The router listeners set up in onCreate submit Contact, Route and
     * Endpoint packets to it at LOW priority.
     */
    MeshMessageThread meshThread;
    /**
     * Owns the mesh session, the P2P connection manager and the proxy registry. Its listeners push
     * frames into dispatcher, and onDestroy takes it apart field by field.
     */
    ModeController core;
    WifiController wifiController;
    /**
     * The three communicators are static so that the static BroadcastReceiver classes at the end
     * of the class can reach them. They are set in onCreate and nulled in onDestroy, and the
     * receivers drop messages while a communicator is null.
     */
    private static Communicator meshCommunicator;
    private static Communicator internalCommunicator;

    private static Communicator scRequestCommunicator;

    /**
     * The low 64 bits of ANDROID_ID, read as hexadecimal in onCreate. LogManager and
     * ModeController receive it.
     */
    private Long deviceId;

    /**
     * SharedPreferences file and key under which onStopServiceRequest stores true to record an
     * explicit stop.
     */
    public static String PREF_NAME = "EvneRa_Pref";
    public static String PREF_STOP_KEY = "PREF_IS_STOP";
    /**
     * Tunnel MTU in bytes. TunReader allocates 8100-byte buffers, so one read holds a full
     * 8000-byte packet with room to spare.
     */
    private final int mtu = 8000;
    private final String vpnAddress = "10.0.0.1";
    private final int vpnPrefixLength = 24;
    /**
     * The only DNS server pushed to the tunnel.
     */
    private final String dnsServer = "8.8.8.8";
    private final String sessionName = "evnera";

    /**
     * The established tun interface. startVpn opens it and stopVpn closes it and sets it to null.
     */
    private ParcelFileDescriptor tunDescriptor;
    private FileInputStream tunInputStream;
    /**
     * Written by packetRouter.output. While it is null the handler writes nothing, so replies that
     * arrive while the tunnel is down are dropped.
     */
    FileOutputStream tunOutputStream;

    /**
     * vpnTimer feeds the dispatcher every tickInterval while the tunnel is up. restartTimer is
     * only cancelled, in onDestroy.
     */
    private Timer vpnTimer;
    private Timer restartTimer;

    boolean vpnRunning = false; // VPN 시작 유무
    /**
     * Set only by onStopServiceRequest. While it is true, handleRequest sends no reply and
     * onDestroy does not start RestartService.
     */
    boolean stopRequested = false;

    private final long timeoutMillis = 3000L;
    /**
     * One tick is a tenth of Timeouts.BASE_UNIT in milliseconds. It is both the vpnTimer period
     * and the amount the tick handler subtracts from each running flow timer, so flow timers count
     * in the same unit.
     */
    final long tickInterval = Timeouts.BASE_UNIT / 10;
    /**
     * Counts dispatcher ticks down to the next VPN connectivity check. It starts at timeoutMillis
     * / tickInterval. If BASE_UNIT were 1000, tickInterval would be 100 and the counter would
     * start at 30; it must fall below zero, so the check runs once every 31 ticks, about every 3.1
     * s.
     */
    int tickCounter = (int) (timeoutMillis / tickInterval);

    /**
     * Holds the flow table (connections) and pendingQueue. The dispatcher cases walk and clear
     * them, and onCreate attaches its open, close, output and data listeners.
     */
    SegmentSender packetRouter;
    TunReader tunReader;

    /**
     * VPN dispatcher
     */
    VpnMessageThread dispatcher;

    /**
     * The previous RSSI reading on a carrier network, so a disconnect needs two weak readings in a
     * row. It is cleared whenever Wi-Fi reports disconnected or off.
     */
    Integer lastRssi = null;

    /**
     * Establishes the tun interface, then starts TunReader and the tick timer and sets vpnRunning.
     * If no descriptor is obtained, it disconnects Wi-Fi instead, and 3 s after the disconnect
     * reports success or failure it starts RestartService and exits the process. The dispatcher
     * calls it on a start message and from the tick's connectivity check, in both cases with the
     * tunnel already stopped.
     */
    public void startVpn() {
        VpnService.Builder builder = new VpnService.Builder();

        try {
            tunDescriptor = builder
                    .setMtu(mtu)
                    .addAddress(vpnAddress, vpnPrefixLength)
                    .addRoute("0.0.0.0", 1)
                    .addRoute("128.0.0.0", 2)
                    .addRoute("240.0.0.0", 4)
                    .addRoute("208.0.0.0", 4)
                    .addRoute("200.0.0.0", 5)
                    .addRoute("196.0.0.0", 6)
                    .addRoute("194.0.0.0", 7)
                    .addRoute("193.0.0.0", 8)
                    .addRoute("192.0.0.0", 9)
                    .addRoute("192.192.0.0", 10)
                    .addRoute("192.128.0.0", 11)
                    .addRoute("192.176.0.0", 12)
                    .addRoute("192.160.0.0", 13)
                    .addRoute("192.172.0.0", 14)
                    .addRoute("192.170.0.0", 15)
                    .addRoute("192.169.0.0", 16)

                    .addRoute("192.168.128.0", 17)
                    .addRoute("192.168.64.0", 18)
                    .addRoute("192.168.0.0", 19)
                    .addRoute("192.168.32.0", 20)
                    .addRoute("192.168.56.0", 21)
                    .addRoute("192.168.52.0", 22)
                    .addRoute("192.168.50.0", 23)
                    .addRoute("192.168.48.0", 24)

                    .addDisallowedApplication(getApplicationContext().getPackageName())
                    .addDnsServer(dnsServer)
                    .setBlocking(true)
                    .setSession(sessionName)
                    .establish();
        } catch (PackageManager.NameNotFoundException e) {
            // addDisallowedApplication throws this if the package is not found. The assignment is
            // then skipped, so tunDescriptor keeps its earlier value, which is null after stopVpn.
            e.printStackTrace();
        }

        // establish returns null when the app lacks VPN permission, so a null descriptor means the
        // tunnel cannot come up. The branch ends with stopVpn, which resets the reader, the timer
        // and vpnRunning.
        if (tunDescriptor == null) {
            Log.e("VPN", "startVpn() fileDescriptor == null & Impossible to start vpn");
            ConnectRequests.DisconnectRequest disconnectRequest = new ConnectRequests.DisconnectRequest();
            disconnectRequest.setListener(new ConnectRequests.RequestBase.Listener() {
                // Both listener outcomes call this, so the restart happens whether or not the
                // disconnect succeeds. The restart is scheduled 3 s later on a new Timer, not on
                // vpnTimer.
                private void restartAndExit() {
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The order matters. RestartService is started and the foreground
                            // notice removed before System.exit(0), since no code in this process
                            // runs after it.
                            startService(new Intent(EvneraService.this, RestartService.class));

                            stopForeground(true);
                            stopSelf();

                            System.exit(0);
                        }
                    }, 3000L);
                }

                @Override
                public void onSuccess() {
                    restartAndExit();
                }

                @Override
                public void onFailure(Throwable t) {
                    restartAndExit();
                }
            });
            // The disconnect is issued before stopVpn. Its listener callbacks, not this method,
            // trigger the restart.
            wifiController.disconnect(disconnectRequest);

            stopVpn();
        } else {
            // Both streams wrap the same descriptor. TunReader reads from the input stream, and
            // packetRouter.output writes to the output stream.
            tunInputStream = new FileInputStream(tunDescriptor.getFileDescriptor());
            tunOutputStream = new FileOutputStream(tunDescriptor.getFileDescriptor());

            tunReader = new TunReader(tunInputStream);
            tunReader.start();

            // From one interval after start, a PingPacket goes to the dispatcher at HIGH priority
            // every tickInterval. vpnRunning is set last, after the reader and timer exist.
            vpnTimer = new Timer();
            vpnTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    dispatcher.submit(QueueProcessor.QueueType.HIGH, new PingPacket());
                }
            }, tickInterval, tickInterval);

            vpnRunning = true;
        }
    }

    @Override
    public void handleRequest(String packageName, int maxCount, boolean revoke) {
        if (!stopRequested) {
            String name = getApplication().getPackageName();
            // prepare returns null only when permission is already held, so this reports the
            // current grant without asking the user.
            boolean vpnPreparePermission = VpnService.prepare(this) == null;
            boolean locationPermission = true;

            Communicator.sendMessage(this, SCResProtocol.class, SCResProtocol.BroadcastResType.SC_RES.name(), name, "10", String.valueOf(vpnPreparePermission), String.valueOf(locationPermission));
        }
    }

    /**
     * Frees tunnel resources in the order timer, reader, descriptor, streams. The timer goes first
     * so no new pings are queued. Each resource is null-checked and set to null even when close
     * throws, so a second call only sets vpnRunning to false again. Flows in packetRouter are left
     * alone here; the stop message clears them separately.
     */
    public void stopVpn() {
        if (vpnTimer != null) {
            vpnTimer.purge();
            vpnTimer.cancel();
            vpnTimer = null;
        }

        if (tunReader != null) {
            // The reader loop ends only through stopped. It catches every exception and carries
            // on, so an interrupt alone would not end it.
            tunReader.stopped = true;
            tunReader.interrupt();
            tunReader = null;
        }

        if (tunDescriptor != null) {
            try {
                tunDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                tunDescriptor = null;
            }
        }

        if (tunInputStream != null) {
            try {
                tunInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                tunInputStream = null;
            }
        }

        if (tunOutputStream != null) {
            try {
                tunOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                tunOutputStream = null;
            }
        }
        // vpnRunning goes false only after everything is closed. Dispatcher cases that check it
        // then ignore tun and mesh traffic.
        vpnRunning = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The boot stage is broadcast before any other setup.
        Communicator.sendMessage(this,
                InternalSendProtocol.class,
                InternalSendProtocol.InternalSendType.BOOT_STATE_CHANGED.name(),
                Evnera.OnEvneraBootListener.BootState.EVNERA_SERVICE_ON_CREATE.name());

        EvneraLog.depth(6);
        // Logging is set up before the first EvneraLog call below.
        EvneraLog.instance(new EvneraLog("app:io.evnera.onehop", this));
        EvneraLog.v("EvneRa", "EvneraService - onCreate()");

        // The service goes foreground and starts ZombieService before the heavier setup.
        ZombieService.showForegroundNotice(this);
        startService(new Intent(this, ZombieService.class));

        // ANDROID_ID is parsed as a base-16 number and longValue keeps only its low 64 bits. For
        // example "ff" gives 255, and a 16-digit id with the top bit set, such as sixteen f
        // digits, gives -1.
        deviceId = new BigInteger(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), 16).longValue();

        // Cleared at each create, so a stop recorded by an earlier instance does not silence this
        // one.
        stopRequested = false;

        // init must come before getInstance. The Wi-Fi subscribers and handlers below all use the
        // instance kept in wifiController.
        WifiController.init(this);
        wifiController = WifiController.getInstance();

        wifiController.setSpeedTestDefault(WifiPolicy.enabled);
        // Connection attempts through the controller time out after 15000 ms.
        wifiController.setConnectorTimeout(15000);

        // LogManager is set up with deviceId before the listeners below call
        // LogManager.getInstance().
        LogManager.init(getApplicationContext(), deviceId);
        meshThread = MeshMessageThread.getInstance();
        // Both queue threads are shared singletons. onDestroy flags them through _isDie.
        dispatcher = VpnMessageThread.getInstance();

        // ModeController gets this service and deviceId. The mesh-side connect, disconnect, data
        // and close callbacks are attached to it further down.
        this.core = new ModeController(this, deviceId);

        packetRouter = new SegmentSender();

        // The dispatcher's listener is set before anything can be submitted to it (the mesh is
        // started and its listeners are set below), since items submitted earlier are dropped.
        dispatcher.queueListener = new QueueListener() {
            @Override
            public void handle(Object v) {
                // Every queued item arrives here. ControlPacket subclasses are routed by their
                // type field, Task objects are executed, and other objects are ignored.
                if (v == null) {
                    EvneraLog.e("VPN", "VPN thread task object is null");
                    return;
                }

                if (v instanceof ControlPacket) {
                    Packet packet = (ControlPacket) v;

                    // Cases 0, 1, 2, 6 and 7 do nothing while vpnRunning is false, so mesh data or
                    // tun packets that arrive before a start are dropped, not held.
                    switch (packet.type) {
                        case 0: // data from the mesh towards the tun device
                            // The flow key is local port, remote address, remote port and
                            // protocol, the same tuple flows are registered under in case 1. TCP
                            // payloads go through handleSignal so they follow the flow's TCP
                            // state, and UDP payloads go through dispatchAction. Data for an
                            // unknown flow is dropped.
                            if (vpnRunning) {
                                SessionPacket p = (SessionPacket) packet;
                                SegmentSender router = packetRouter;
                                BaseBuffer payload = p.payload;
                                StreamSender flow = router.find(p.port, p.address, p.peerPort, p.kind);
                                if (flow != null) {
                                    if (flow.kind == 6) {
                                        router.handleSignal(flow, payload, ActionCode.DATA, (short) 0);
                                        break;
                                    }
                                    if (flow.kind == 17) {
                                        router.dispatchAction(flow, payload, ActionCode.DATA);
                                    }
                                }
                            }
                            break;
                        case 1: // packet read from the tun device
                            if (vpnRunning) {
                                ChannelPacket p = (ChannelPacket) packet;
                                SegmentSender router = packetRouter;
                                BaseBuffer buffer = p.payload;
                                try {
                                    // Parse failures come out as the exceptions caught at the end
                                    // of this case, and a null result is logged and dropped.
                                    Ipv4Parser.Packet ipPacket = Ipv4Parser.parseChecked(buffer, buffer.mark());
                                    // This break and the short-header break below leave the outer
                                    // switch, so buffer.clear() at the end of the case is not
                                    // reached on these two paths.
                                    if (ipPacket == null) {
                                        EvneraLog.e("VPN", "Buffer error");
                                        break;
                                    }
                                    Ipv4Parser.Ipv4Header header = (Ipv4Parser.Ipv4Header) ipPacket.getHeader();
                                    // IHL counts 32-bit words, so a value below 5 means a header
                                    // shorter than the 20-byte minimum.
                                    if (header == null || header.getHeaderLength() < 5) {
                                        break;
                                    }
                                    try {
                                        // Only version 4 is handled. The case 4 body always ends
                                        // in a break, so it never falls into the IPv6 case.
                                        switch (header.getVersion()) {
                                            case 4:
                                                try {
                                                    switch (header.getProtocol()) {
                                                        case 1:
                                                            EvneraLog.w("VPN", "ICMP is not currently supported");
                                                            break;
                                                        case 6: {
                                                            // TCP: an existing flow outside state 1 either gets
                                                            // a reset (state 0) or has the segment processed
                                                            // normally. Otherwise the segment belongs to a
                                                            // handshake, where only a lone ACK or a SYN without
                                                            // RST has any effect and anything else is dropped
                                                            // without a reply.
                                                            TcpPackets.TcpPacket segment = (TcpPackets.TcpPacket) ipPacket.getBody();
                                                            if (segment == null) {
                                                                EvneraLog.w("VPN", "TCP Serialize failure - Drop packet");
                                                                break;
                                                            }
                                                            try {
                                                                int flags = SegmentSender.flagsOf(segment);
                                                                // The data offset counts 4-byte words and the
                                                                // header-length constant counts bytes, so dividing
                                                                // by 4 compares like units. A too-small offset is
                                                                // dropped before any flow is touched.
                                                                if (segment.getHeader().readDataOffset() < TcpPackets.DEFAULT_HEADER_LENGTH / 4) {
                                                                    EvneraLog.w("VPN", "TCP Data Offset too small");
                                                                    break;
                                                                }
                                                                // The lookup uses the packet's source port with its
                                                                // destination address and port, so the flow is keyed
                                                                // from the local application's side.
                                                                StreamSender flow = router.find(segment.getHeader().readSourcePort(), header.getDestinationAddress(),
                                                                        segment.getHeader().readDestinationPort(), (byte) 6);
                                                                if (flow != null && flow.state != 1) {
                                                                    if (flow.state == 0) {
                                                                        // A flow in state 0 answers every segment with a
                                                                        // reset.
                                                                        router.sendReset(flow, segment, flags);
                                                                        break;
                                                                    }
                                                                    router.processIncoming(flow, segment);
                                                                    break;
                                                                }
                                                                // a lone ACK completes the handshake
                                                                if (((TcpPackets.FLAG_SYN | TcpPackets.FLAG_RST | TcpPackets.FLAG_ACK) & flags) == TcpPackets.FLAG_ACK) {
                                                                    // Reached for a segment whose SYN, RST and ACK bits
                                                                    // are exactly ACK. With no flow there is nothing to
                                                                    // complete, so a reset is sent with a null flow.
                                                                    // With a flow in state 1, the ACK must acknowledge
                                                                    // ISS + 1, and its sequence must lie within IRS to
                                                                    // IRS + windowBytes under SequenceComparator's
                                                                    // wrap-around order. For example, after a SYN with
                                                                    // sequence 1000 both IRS and ISS are 1000, so a
                                                                    // valid ACK carries acknowledgement 1001 and a
                                                                    // sequence from 1000 to 1000 + windowBytes.
                                                                    if (flow == null) {
                                                                        router.sendReset(flow, segment, flags);
                                                                        break;
                                                                    }
                                                                    // Options are parsed here only to check timestamps
                                                                    // against what the SYN agreed.
                                                                    Flags options = SegmentSender.parseOptions(segment);
                                                                    // The int sum wraps like TCP sequence space, so an
                                                                    // ISS of -1 (all bits set) expects acknowledgement
                                                                    // 0.
                                                                    if (segment.getHeader().readAcknowledgementNumber() != flow.initialSendSeq + 1) {
                                                                        router.sendReset(flow, segment, flags);
                                                                        break;
                                                                    }
                                                                    if (!SequenceComparator.isLess(segment.getHeader().getSequenceNumber(), flow.initialRecvSeq)
                                                                            && !SequenceComparator.isGreater(segment.getHeader().getSequenceNumber(),
                                                                            (int) (ByteUtils.unsignedInt(flow.initialRecvSeq) + flow.windowBytes))) {
                                                                        // A timestamp on the ACK is allowed only when bit 4
                                                                        // of optionFlags recorded a timestamped SYN. Its
                                                                        // echo must then equal handshakeTimestamp, the clock
                                                                        // value stored when that SYN was accepted.
                                                                        if ((flow.optionFlags & 4) == 0 && (options.present & Flags.TIMESTAMP) != 0L) {
                                                                            router.sendReset(flow, segment, flags);
                                                                            break;
                                                                        }
                                                                        if ((options.present & Flags.TIMESTAMP) != 0L && options.tsEcho != flow.handshakeTimestamp) {
                                                                            router.sendReset(flow, segment, flags);
                                                                            break;
                                                                        }
                                                                        // From here the flow is state 3. The initial values
                                                                        // assigned first are partly overwritten: highestSent
                                                                        // and sendSeq end at ISS + 1, not ISS.
                                                                        flow.state = 3;
                                                                        // Continuing the example with IRS = ISS = 1000:
                                                                        // baseSeq, recvUrgentPoint and lastAckSent become
                                                                        // 1001; sendUnacked, sendUrgentPoint and
                                                                        // recoverPoint stay 1000; sendSeq and highestSent
                                                                        // end at 1001; advertisedEdge ends at 1001 +
                                                                        // windowBytes; and windowUpdateSeq stays at IRS,
                                                                        // 1000.
                                                                        flow.advertisedEdge = (int) (ByteUtils.unsignedInt(flow.initialRecvSeq) + 1L);
                                                                        flow.baseSeq = (int) (ByteUtils.unsignedInt(flow.initialRecvSeq) + 1L);
                                                                        int initialSeq = flow.initialSendSeq;
                                                                        flow.sendUnacked = initialSeq;
                                                                        flow.sendSeq = initialSeq;
                                                                        flow.highestSent = initialSeq;
                                                                        flow.sendUrgentPoint = initialSeq;
                                                                        flow.recoverPoint = initialSeq;
                                                                        flow.windowUpdateSeq = flow.initialRecvSeq;
                                                                        flow.highestSent = (int) (ByteUtils.unsignedInt(flow.initialSendSeq) + 1L);
                                                                        flow.sendSeq = (int) (ByteUtils.unsignedInt(flow.initialSendSeq) + 1L);
                                                                        flow.recvUrgentPoint = (int) (ByteUtils.unsignedInt(flow.initialRecvSeq) + 1L);
                                                                        flow.advertisedEdge = (int) (ByteUtils.unsignedInt(flow.advertisedEdge) + flow.windowBytes);
                                                                        flow.lastAckSent = flow.baseSeq;
                                                                        // flags is rebuilt from optionFlags. Bit 1 alone
                                                                        // gives flag 8 and skips the rest. Otherwise a
                                                                        // window scale (bit 2) sets 0x60 and adopts the
                                                                        // peer's requested shift, and a timestamp (bit 4)
                                                                        // sets 0x180 and records the current time plus the
                                                                        // offset from the echoed value to the local clock.
                                                                        flow.flags = 0;
                                                                        if ((flow.optionFlags & 1) != 0) {
                                                                            flow.flags |= 8;
                                                                        } else {
                                                                            if ((flow.optionFlags & 2) != 0) {
                                                                                flow.flags |= 0x60;
                                                                                flow.scaleShift = flow.requestedSendScale;
                                                                            }
                                                                            if ((flow.optionFlags & 4) != 0) {
                                                                                flow.flags |= 0x180;
                                                                                flow.tsEchoTime = Defaults.currentTimeIntMillis();
                                                                                // tsOffset is the echoed value minus the local
                                                                                // millisecond clock, so adding it to the local clock
                                                                                // gives times on the echoed value's scale.
                                                                                flow.tsOffset = options.tsEcho - Defaults.currentTimeIntMillis();
                                                                            }
                                                                        }
                                                                        // The established timer must exist before
                                                                        // processIncoming, because the completing ACK may
                                                                        // already carry data.
                                                                        flow.setEventTime(Timeouts.KEEPALIVE, Timeouts.IDLE_TIMEOUT);
                                                                        router.processIncoming(flow, segment);
                                                                        // The mesh hears of the new TCP flow only after the
                                                                        // handshake completes and processIncoming has
                                                                        // handled any data on the ACK.
                                                                        router.openListener.onFlowOpened(segment.getHeader().readSourcePort(),
                                                                                segment.getHeader().readDestinationPort(), segment.getDestinationAddress(), (byte) 6);
                                                                        break;
                                                                    }
                                                                    // An ACK whose sequence falls outside the window is
                                                                    // reset.
                                                                    router.sendReset(flow, segment, flags);
                                                                    break;
                                                                }
                                                                // a SYN opens a new connection
                                                                if ((TcpPackets.FLAG_RST & flags) == 0 && (TcpPackets.FLAG_SYN & flags) != 0) {
                                                                    // A SYN that also carries ACK is reset. A SYN that
                                                                    // also carries FIN is dropped with no reply when
                                                                    // Defaults.dropSynFin is set.
                                                                    if ((TcpPackets.FLAG_ACK & flags) != 0) {
                                                                        router.sendReset(flow, segment, flags);
                                                                    } else if ((flags & TcpPackets.FLAG_FIN) == 0 || !Defaults.dropSynFin) {
                                                                        Flags options = SegmentSender.parseOptions(segment);
                                                                        // A flow already in state 1 here means a repeated
                                                                        // SYN. The handshake reply is rebuilt and sent
                                                                        // again, and timestamps are kept only if both the
                                                                        // first and the repeated SYN carried them.
                                                                        if (flow != null) {
                                                                            if ((flow.optionFlags & 4) != 0 && (options.present & Flags.TIMESTAMP) != 0L) {
                                                                                flow.tsEcho = options.tsValue;
                                                                            } else {
                                                                                flow.optionFlags &= ~4;
                                                                            }
                                                                            // buildHandshake may return null, and then nothing
                                                                            // is written. The reply goes straight to the tun
                                                                            // output, with the packet's position as both length
                                                                            // and end.
                                                                            Ipv4Parser.Packet reply = flow.buildHandshake(options);
                                                                            if (reply != null) {
                                                                                router.output.handle(new DynamicBuffer(reply, reply.getOffset(),
                                                                                        reply.position(), reply.position()));
                                                                            }
                                                                        } else {
                                                                            // A new flow starts with both initial sequence
                                                                            // numbers equal to the SYN's sequence number and a
                                                                            // window of Defaults.maxWindow read as unsigned.
                                                                            // Timestamp and window-scale options are honoured
                                                                            // only when Defaults.cacheEnabled is set.
                                                                            StreamSender newFlow = router.register(header.getSourceAddress(), segment.getHeader().readSourcePort(),
                                                                                    header.getDestinationAddress(), segment.getHeader().readDestinationPort(), (byte) 6);
                                                                            newFlow.initialRecvSeq = segment.getHeader().getSequenceNumber();
                                                                            newFlow.initialSendSeq = segment.getHeader().getSequenceNumber();
                                                                            newFlow.optionFlags = 0;
                                                                            newFlow.windowBytes = ByteUtils.unsignedShort(Defaults.maxWindow);
                                                                            if (Defaults.cacheEnabled) {
                                                                                if ((options.present & Flags.TIMESTAMP) != 0L) {
                                                                                    newFlow.handshakeTimestamp = Defaults.currentTimeIntMillis();
                                                                                    newFlow.tsEcho = options.tsValue;
                                                                                    newFlow.optionFlags |= 4;
                                                                                }
                                                                                if ((options.present & Flags.WINDOW_SCALE) != 0L) {
                                                                                    int scale;
                                                                                    // Picks the smallest shift at which the unsigned max
                                                                                    // window reaches bufferSize, capped at
                                                                                    // maxWindowShift. With a window of 65535 and a
                                                                                    // buffer of 262144, shift 1 gives 131070 and shift 2
                                                                                    // gives 262140, both too small, so the loop stops at
                                                                                    // 3 (524280), unless the cap is lower.
                                                                                    for (scale = 0; scale < Defaults.maxWindowShift
                                                                                            && ByteUtils.unsignedShort(Defaults.maxWindow)
                                                                                            << scale < Defaults.bufferSize; scale++) {}
                                                                                    newFlow.requestedRecvScale = (byte) scale;
                                                                                    // The peer's requested shift is only stored here.
                                                                                    // The completing ACK copies it into scaleShift.
                                                                                    newFlow.requestedSendScale = options.windowScale;
                                                                                    newFlow.optionFlags |= 2;
                                                                                }
                                                                            }
                                                                            // Bit 8 of the newly registered flow's flags is
                                                                            // carried into optionFlags bit 1. That makes the ACK
                                                                            // handling above set flag 8 and ignore scale and
                                                                            // timestamps.
                                                                            if ((newFlow.flags & 8) != 0) {
                                                                                newFlow.optionFlags |= 1;
                                                                            }
                                                                            Ipv4Parser.Packet reply = newFlow.buildHandshake(options);
                                                                            if (reply != null) {
                                                                                router.output.handle(new DynamicBuffer(reply, reply.getOffset(),
                                                                                        reply.position(), reply.position()));
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                                // Segments that match no branch, such as data or a
                                                                // RST for an unknown flow, end here with no reply.
                                                                break;
                                                            } catch (MessageException e) {
                                                                e.printStackTrace();
                                                                break;
                                                            }
                                                        }
                                                        case 17: {
                                                            // UDP: each datagram either finds its flow by source
                                                            // port, destination address and destination port, or
                                                            // registers one and tells the mesh through
                                                            // openListener, once per new flow. The payload is
                                                            // then queued on the flow and flushPending is called
                                                            // for it.
                                                            PacketCodec.SecuredPacket datagram = (PacketCodec.SecuredPacket) ipPacket.getBody();
                                                            if (datagram == null) {
                                                                EvneraLog.w("VPN", "UDP Serialize failure - Drop packet");
                                                                break;
                                                            }
                                                            try {
                                                                StreamSender flow = router.find(datagram.getHeader().getSource(), header.getDestinationAddress(),
                                                                        datagram.getHeader().getDestination(), (byte) 17);
                                                                if (flow == null) {
                                                                    flow = router.register(header.getSourceAddress(), datagram.getHeader().getSource(),
                                                                            header.getDestinationAddress(), datagram.getHeader().getDestination(), (byte) 17);
                                                                    router.openListener.onFlowOpened(datagram.getHeader().getSource(),
                                                                            datagram.getHeader().getDestination(), header.getDestinationAddress(), (byte) 17);
                                                                }
                                                                if (flow != null) {
                                                                    // lastActivityMillis is refreshed on every datagram. The
                                                                    // tick evicts UDP flows idle for more than 10 s.
                                                                    flow.lastActivityMillis = System.currentTimeMillis();
                                                                    flow.queueSegment(new DynamicBuffer(datagram.getPayload(), datagram.getPayload().getOffset(),
                                                                            datagram.getPayload().getLength(), datagram.getPayload().getLength()));
                                                                    // flushPending runs on every datagram, right after
                                                                    // the payload is queued.
                                                                    router.flushPending(flow);
                                                                }
                                                                break;
                                                            } catch (MessageException e) {
                                                                e.printStackTrace();
                                                                break;
                                                            }
                                                        }
                                                        default:
                                                            // Protocols other than 1, 6 and 17 are logged and
                                                            // dropped.
                                                            EvneraLog.w("VPN", header.getProtocol() + " is not currently supported");
                                                            break;
                                                    }
                                                    break;
                                                } catch (MessageException e) {
                                                    e.printStackTrace();
                                                    break;
                                                }
                                            case 6:
                                                // IPv6 packets are logged and dropped.
                                                EvneraLog.w("VPN", "IPv6 currently not support.");
                                                break;
                                            default:
                                                EvneraLog.w("VPN", "Unsupported IP Version: " + header.getVersion());
                                                break;
                                        }
                                    } catch (MessageException e) {
                                        e.printStackTrace();
                                    }
                                } catch (StateException e) {
                                    EvneraLog.w("VPN",
                                            "Buffer length is less than minimum \"IHL\" OR \"Total Length\", OR \"Total Lenght\" is less than \"IHL\"");
                                    e.printStackTrace();
                                } catch (ArgumentException e) {
                                    e.printStackTrace();
                                } catch (CapacityException e) {
                                    EvneraLog.w("VPN", "\"Version\" is not 4 OR \"Header Checksum\" incorrect");
                                    e.printStackTrace();
                                } catch (MessageException e) {
                                    e.printStackTrace();
                                }
                                // The buffer is reset once the parsed packet has been handled.
                                // TunReader allocated it for this one packet.
                                buffer.clear();
                            }
                            break;
                        case 2: // flow closed on the mesh side
                            if (vpnRunning) {
                                // A close from the mesh: TCP flows get a CLOSE signal through
                                // their state machine, UDP flows get a CLOSE action, and unknown
                                // flows are ignored.
                                DataPacket p = (DataPacket) packet;
                                SegmentSender router = packetRouter;
                                StreamSender flow = router.find(p.port, p.address, p.peerPort, p.kind);
                                if (flow != null) {
                                    if (flow.kind == 6) {
                                        router.handleSignal(flow, null, ActionCode.CLOSE, (short) 0);
                                        break;
                                    }
                                    if (flow.kind == 17) {
                                        router.dispatchAction(flow, null, ActionCode.CLOSE);
                                    }
                                }
                            }
                            break;
                        case 3: // start
                            // Ignored when the tunnel is already up, so a repeated start does not
                            // open a second interface.
                            if (!vpnRunning) {
                                startVpn();
                            }
                            break;
                        case 4: // stop
                            if (vpnRunning) {
                                // A stop drops every flow and pending record without calling the
                                // mesh listeners. The idle-UDP eviction in the tick does call
                                // closeListener.
                                stopVpn();
                                SegmentSender router = packetRouter;
                                router.connections.clear();
                                router.pendingQueue.clear();
                            } else {
                                EvneraLog.e("Test", "VPN STOP MESSAGE: ALREADY OFF");
                            }
                            break;
                        case 6: // periodic tick
                            if (vpnRunning) {
                                SegmentSender router = packetRouter;
                                // Tick, step one: pending records past their deadline are removed
                                // from the router and from the queue. Step two runs the flow
                                // timers, step three drops idle UDP flows, and step four checks
                                // once per tickCounter cycle that a VPN network still exists.
                                ListIterator<Record> pendingIterator = router.pendingQueue.listIterator();
                                while (pendingIterator.hasNext()) {
                                    Record pending = pendingIterator.next();
                                    if (pending.deadline <= Defaults.currentTimeMillis()) {
                                        router.remove(pending.session);
                                        pendingIterator.remove();
                                    }
                                }
                                Iterator<StreamSender> flowIterator = router.connections.values().iterator();
                                while (flowIterator.hasNext()) {
                                    StreamSender flow = flowIterator.next();
                                    // Flows in state 1 skip timer handling.
                                    if (flow.state != 1) {
                                        // Only timers above zero are running. Each tick removes
                                        // BASE_UNIT / 10, and the first tick that reaches zero or
                                        // below fires TIMER with the timer's index.
                                        for (int timer = 0; timer < Timeouts.TIMER_COUNT; timer++) {
                                            if (flow.eventTimes[timer] > 0L) {
                                                long remaining = flow.eventTimes[timer] - Timeouts.BASE_UNIT / 10;
                                                flow.eventTimes[timer] = remaining;
                                                if (flow.eventTimes[timer] <= 0L) {
                                                    // handleSignal's result chooses what follows: 1
                                                    // closes and removes the flow, 2 removes it
                                                    // outright, 3 transmits, 4 transmits with flag
                                                    // 0x20000, and any other value does nothing more.
                                                    // Removal goes through the iterator first so the
                                                    // walk over the map stays valid.
                                                    switch (router.handleSignal(flow, null, ActionCode.TIMER, (short) timer)) {
                                                        case 1:
                                                            flowIterator.remove();
                                                            // closeConnection returns the flow to keep using. A
                                                            // null return ends this flow's timer loop below.
                                                            flow = router.closeConnection(flow);
                                                            break;
                                                        case 2:
                                                            flowIterator.remove();
                                                            router.remove(flow);
                                                            flow = null;
                                                            break;
                                                        case 3:
                                                            router.transmit(flow);
                                                            break;
                                                        case 4:
                                                            // Flag 0x20000 is set only for this one transmit
                                                            // call and is cleared again right after it.
                                                            flow.flags |= 0x20000;
                                                            router.transmit(flow);
                                                            flow.flags &= ~0x20000;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    if (flow == null) {
                                                        // Jumping past TIMER_COUNT ends the loop once the
                                                        // flow is gone, so no later timer touches a removed
                                                        // flow.
                                                        timer = Timeouts.TIMER_COUNT + 1;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                long currentTimeMillis = System.currentTimeMillis();
                                Iterator<StreamSender> udpIterator = router.connections.values().iterator();
                                // A second walk over the same map, after all timer removals.
                                while (udpIterator.hasNext()) {
                                    StreamSender flow = udpIterator.next();
                                    // Idle UDP flows are removed and the mesh is told through
                                    // onFlowClosed with the flow's ports and destination address.
                                    if (flow.kind == 17 && currentTimeMillis - flow.lastActivityMillis > 10000L) {
                                        udpIterator.remove();
                                        router.closeListener.onFlowClosed(flow.localPort, flow.peerPort, flow.peerAddress, flow.kind);
                                    }
                                }

                                // Connectivity check: when the counter falls below zero it is
                                // reset and ConnectivityManager is asked whether any network has
                                // the VPN transport. If none has it, the tunnel is stopped and
                                // rebuilt. That can end in startVpn's restart-and-exit path if
                                // establish returns null.
                                tickCounter--;
                                if (tickCounter < 0) {
                                    tickCounter = (int) (timeoutMillis / tickInterval);

                                    boolean vpnConnected = false;

                                    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                                    for (Network network : connectivityManager.getAllNetworks()) {
                                        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                                        if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                                            vpnConnected = true;
                                            break;
                                        }
                                    }

                                    if (!vpnConnected) {
                                        stopVpn();
                                        startVpn();
                                    }
                                }
                            }
                            break;
                        case 7: // congestion flag
                            if (vpnRunning && tunReader != null) {
                                // Congestion makes TunReader drop packets read from the tun device
                                // instead of queuing them.
                                FlagPacket p = (FlagPacket) packet;
                                tunReader.setFlag(p.enabled);
                            }
                            break;
                        default:
                            EvneraLog.e("VPN", "unknown type : " + packet.type);
                            break;
                    }
                } else if (v instanceof Task) {
                    // Task items carry their own work and run here, on the dispatcher's thread.
                    Task task = (Task) v;
                    task.execute();
                }
            }
        };

        // Answers queries that arrive on the mesh receive filter by broadcasting ASSendProtocol
        // replies.
        meshCommunicator = new Communicator(
                ASReceiveProtocol.class,
                "Evnera-Mesh Message",
                new IASControlHandler() {

                    @Override
                    public void onAskMode() {
                        // onAskMode replies with the P2P state machine's current state, while
                        // onAskState below replies with the ModeController's mode name.
                        Communicator.sendMessage(
                                EvneraService.this,
                                ASSendProtocol.class,
                                ASSendProtocol.MeshSendType.REPLY_MODE.name(),
                                core.sessionManager.connectionManager.eventHandler.currentState.toString());
                    }

                    @Override
                    public void onAskState() {
                        Communicator.sendMessage(EvneraService.this, ASSendProtocol.class, ASSendProtocol.MeshSendType.REPLY_STATE.name(), core.getModeName());
                    }

                    @Override
                    public void onAskDeviceName() {
                        // Nothing is sent until a device name is known.
                        if(core.sessionManager.deviceName != null){
                            Communicator.sendMessage(EvneraService.this, ASSendProtocol.class, ASSendProtocol.MeshSendType.UPDATE_MY_DEVICE_NAME.name(), core.sessionManager.deviceName);
                        }
                    }

                    @Override
                    public void onAskAllState() {
                        ModeController modeController = core;
                        // Five values with "" or "0" in place of missing ones, plus the Wi-Fi
                        // enabled flag as a sixth argument. A controller with no remote peer, for
                        // example, reports "0" for the remote uid and "" for the remote SSID.
                        String[] values = {
                                modeController.localUid != null ? modeController.localUid.toString() : "",
                                modeController.getModeName(),
                                modeController.sessionManager.graph.serialize(),
                                modeController.remoteUid == null ? "0" : String.valueOf(modeController.remoteUid),
                                modeController.remoteSsid == null ? "" : modeController.remoteSsid};
                        Communicator.sendMessage(EvneraService.this, ASSendProtocol.class,
                                ASSendProtocol.MeshSendType.ALL_STATE_INFORMATION.name(),
                                values[0], values[1], values[2], values[3], values[4], String.valueOf(wifiController.getEnabled().booleanValue()));
                    }

                    @Override
                    public void onStopServiceRequest(String packageName) {
                        // Only a stop naming this package takes effect. The flag is saved and
                        // stopRequested is set before the process exits, so the saved flag
                        // outlasts the process and onDestroy, if it runs, does not start
                        // RestartService.
                        if (packageName.equals(getApplication().getPackageName())) {
                            stopRequested = true;

                            SharedPreferences.Editor editor = getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit();
                            editor.putBoolean(PREF_STOP_KEY, true);
                            editor.apply();

                            stopVpn();

                            stopForeground(true);
                            stopSelf();

                            System.exit(0);
                        }
                    }
                },
                "io.evnera.absolut.base.broadcomm.protocol.as.FILTER_MESH_RECEIVE");

        // Mesh connect and disconnect events go to the dispatcher at HIGH priority as a
        // HelloPacket and an AckPacket.
        core.connectListener =  new ModeController.OnConnectListener() {
            @Override
            public void onConnected() {
                dispatcher.submit(QueueProcessor.QueueType.HIGH, new HelloPacket());
            }
        };
        core.disconnectListener = new ModeController.OnDisconnectListener() {
            @Override
            public void onDisconnected() {
                dispatcher.submit(QueueProcessor.QueueType.HIGH, new AckPacket());
            }
        };

        core.dataListener = new PacketCallback.FrameDataCallback() {
            @Override
            public int onFrameData(short port, short dstPort, int address, byte kind, BaseBuffer payload) {
                // Mesh kinds map to IP protocol numbers: 3 to TCP (6), 4 to UDP (17), and anything
                // else to 0, which matches no flow registered in this class. Frames are queued at
                // LOW priority and handled as case 0 in the dispatcher.
                int protocol = 0;
                switch (kind) {
                    case 3:
                        protocol = 6; // TCP
                        break;
                    case 4:
                        protocol = 17; // UDP
                        break;
                }

                // The argument order port, address, dstPort matches the fields case 0 passes to
                // router.find.
                dispatcher.submit(QueueProcessor.QueueType.LOW, new SessionPacket(
                        port,
                        address,
                        dstPort,
                        (byte) protocol,
                        payload
                ));


                return 0;
            }
        };

        core.closeListener = new PacketCallback.FrameCallback() {
            @Override
            public int onFrame(short port, short dstPort, int address, byte kind) {
                // Same kind mapping as onFrameData. The close is handled as case 2 in the
                // dispatcher.
                int protocol = 0;
                switch (kind) {
                    case 3:
                        protocol = 6; // TCP
                        break;
                    case 4:
                        protocol = 17; // UDP
                        break;
                }

                dispatcher.submit(QueueProcessor.QueueType.LOW, new DataPacket(
                        port,
                        address,
                        dstPort,
                        (byte) protocol
                ));

                return 0;
            }
        };

        ModeController modeController = this.core;
        // The mesh controller's own dispatcher starts first. Then the connection manager's
        // receivers are registered, and its state machine is given the current screen and
        // VPN-permission states before any broadcast arrives.
        modeController.dispatcher.start();
        MeshManager sessionManager = modeController.sessionManager;
        ConnectionManager manager = sessionManager.connectionManager;
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("android.net.wifi.p2p.THIS_DEVICE_CHANGED");
        filter.addAction("VPN_PERMISSION_CHANGED");
        manager.context.registerReceiver(manager.wifiReceiver, filter);
        manager.eventHandler.handleEvent(manager.powerManager.isInteractive() ? P2pStateMachine.Action.SCREEN_ON : P2pStateMachine.Action.SCREEN_OFF);
        manager.eventHandler.handleEvent(VpnService.prepare(manager.context) == null ? P2pStateMachine.Action.VPN_ENABLED : P2pStateMachine.Action.VPN_DISABLED);
        P2pConnector connector = manager.peerManager;
        IntentFilter p2pFilter = new IntentFilter();
        p2pFilter.addAction("android.net.wifi.p2p.STATE_CHANGED");
        p2pFilter.addAction("android.net.wifi.p2p.CONNECTION_STATE_CHANGE");
        connector.context.registerReceiver(connector.receiver, p2pFilter);
        // The three Wi-Fi observers and the state-change listener connect the connection manager
        // to the controller's streams. onDestroy later clears the manager's references.
        manager.wifiController.observeSimpleWifiState(new ConnectionManager.ConnectionInfoObserver(manager));
        manager.wifiController.observeWifiEvents(new ConnectionManager.WifiEventObserver(manager));
        manager.wifiController.observeWifiState(new ConnectionManager.NetworkStateObserver(manager));
        manager.eventHandler.listener = new ConnectionManager.StateChangeListener(manager);
        // The session tick timer is created only if none exists, so it is never scheduled twice on
        // the same MeshManager.
        if (sessionManager.timer == null) {
            sessionManager.timer = new Timer();
            sessionManager.timer.scheduleAtFixedRate(new TickTask(sessionManager), MeshManager.TICK_INTERVAL, MeshManager.TICK_INTERVAL);
        }

        packetRouter.openListener = new FlowMatcher.ReverseMatcher() {
            @Override
            public int onFlowOpened(short srcPort, short dstPort, int hostIP, byte kind) {
                // ContactPacket takes the host address before the destination, so the argument
                // order here differs from onFlowOpened on purpose.
                meshThread.submit(QueueProcessor.QueueType.LOW, new ContactPacket(srcPort, hostIP, dstPort, kind));
                return 0;
            }
        };

        packetRouter.closeListener = new FlowMatcher.ForwardMatcher() {
            @Override
            public int onFlowClosed(short port, short dstPort, int address, byte kind) {
                // RoutePacket takes the address before dstPort, the reverse of the callback's
                // parameter order.
                meshThread.submit(QueueProcessor.QueueType.LOW, new RoutePacket(port, address, dstPort, kind));
                return 0;
            }
        };

        packetRouter.output = new FlowCallback.Handler() {
            @Override
            public int handle(BaseBuffer b) {
                // The packet is parsed and its protocol read twice, with the results thrown away,
                // so a malformed packet only produces a logged exception. It is still written
                // below.
                try {
                    // parsing and reading the protocol only validates the packet
                    Ipv4Parser.Packet ip_packet = Ipv4Parser.parseChecked(b, b.mark());
                    ((Ipv4Parser.Ipv4Header) ip_packet.getHeader()).getProtocol();
                    ((Ipv4Parser.Ipv4Header) ip_packet.getHeader()).getProtocol();
                } catch (StateException e) {
                    e.printStackTrace();
                } catch (MessageException e) {
                    e.printStackTrace();
                } catch (CapacityException e) {
                    e.printStackTrace();
                } catch (ArgumentException e) {
                    e.printStackTrace();
                }

                try {
                    if (tunOutputStream != null) {
                        // Bytes written to the tunnel count toward the connection log only while
                        // that log records a P2P connection, under LogManager.LOCK.
                        LogManager logManager = LogManager.getInstance();
                        int length = b.position();
                        synchronized (LogManager.LOCK) {
                            if (logManager.connectionLog != null && logManager.connectionLog.conn_type().equals(WifiConnectionLog.Connection_Type.P2P)) {
                                logManager.connectionLog.on_vpn_write(length);
                            }
                        }
                        // The packet must start at array index 0 and end at position, because the
                        // whole range up to there is written as one packet. When the tunnel is
                        // closed the stream is null and the packet is dropped.
                        tunOutputStream.write(b.array(), 0, b.position());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return 0;
            }
        };

        packetRouter.dataListener = new FlowMatcher.PayloadMatcher() {
            @Override
            public int onFlowData(short port, short dstPort, int address, byte kind, BaseBuffer payload) {
                // Payload leaving a local flow goes to the mesh as an EndpointPacket, with the
                // address before dstPort.
                meshThread.submit(QueueProcessor.QueueType.LOW, new EndpointPacket(port, address, dstPort, kind, payload));
                return 0;
            }
        };

        wifiController.observeCompactWifiState(new Reactive.BaseSubscriber<CompactWifiState.CompactWifiStateSubject>() {
            @Override
            public void onNext(CompactWifiState.CompactWifiStateSubject subject) {
                // Only non-DIRECT networks are judged. The WIFI_ON_OFF broadcast at the end goes
                // out for every non-null subject, DIRECT ones included.
                if (subject != null) {
                    String currentSsid = subject.getSsid();
                    if (currentSsid == null || !currentSsid.contains("DIRECT")) {
                        // When Wi-Fi is enabled and not disconnected, the COMPLETE and CONNECTED
                        // statuses decide AP mode and quality, and other statuses do nothing. When
                        // Wi-Fi is off or disconnected, the else branch resets quality and closes
                        // out the connection log.
                        if (subject.getEnabled() && subject.getStatus() != CompactWifiState.ConnectionStatus.DISCONNECTED) {
                            if (subject.getStatus() == CompactWifiState.ConnectionStatus.COMPLETE) {
                                // With WifiPolicy disabled, a COMPLETE status does nothing. AP
                                // mode is then entered only from CONNECTED.
                                if (WifiPolicy.enabled) {
                                    // A null verified flag counts as not failed, and then a null
                                    // speed-test result throws from this subscriber.
                                    if (subject.getParcel().getVerified() != null && subject.getParcel().getVerified()) {
                                        // A true verified flag takes the failure path. Depending
                                        // on policy, the network is dropped, or AP mode starts
                                        // with quality 1 or -2.
                                        if (WifiPolicy.disconnectOnCompleteFailure) {
                                            wifiController.disconnect(new ConnectRequests.DisconnectRequest());
                                        } else {
                                            core.startApMode();
                                            if (WifiPolicy.acceptCompleteFailure) {
                                                DeviceState.setQuality((byte) 1);
                                            } else {
                                                DeviceState.setQuality((byte) -2);
                                            }
                                            // Each AP-mode start is reported to LogManager with
                                            // the SSID and the quality just set.
                                            LogManager.getInstance().onApConnect(subject.getSsid(), DeviceState.getQuality());
                                        }
                                    } else {
                                        if (subject.getParcel().getSpeed() == null) {
                                            throw new RuntimeException("Speed Test Null Error");
                                        }
                                        core.startApMode();
                                        // On a passed speed test the quality is 1 when
                                        // getSpeed is non-null and 3 otherwise.
                                        DeviceState.setQuality(wifiController.getSpeed() != null ? (byte) 1 : (byte) 3);
                                        LogManager.getInstance().onApConnect(subject.getSsid(), DeviceState.getQuality());
                                    }
                                }
                            } else if (subject.getStatus() == CompactWifiState.ConnectionStatus.CONNECTED) {
                                if (WifiPolicy.enabled) {
                                    // Error codes 6, 7 and 8 are the speed-test failures, mapped
                                    // below to bad result, exception and timeout. Each one either
                                    // drops the network or starts AP mode with quality 1 or -1,
                                    // and the failure is logged when the current log type is AP or
                                    // DISCONNECTED. Other codes do nothing while the policy is
                                    // enabled.
                                    if (subject.getErrorCode().intValue() == 8 || subject.getErrorCode().intValue() == 6 || subject.getErrorCode().intValue() == 7) {
                                        if (WifiPolicy.disconnectOnSpeedTestFailure) {
                                            wifiController.disconnect(new ConnectRequests.DisconnectRequest());
                                        } else {
                                            core.startApMode();
                                            if (WifiPolicy.acceptSpeedTestFailure) {
                                                DeviceState.setQuality((byte) 1);
                                            } else {
                                                DeviceState.setQuality((byte) -1);
                                            }
                                            LogManager.getInstance().onApConnect(subject.getSsid(), DeviceState.getQuality());
                                        }

                                        LogManager logManager = LogManager.getInstance();
                                        String ssid = subject.getSsid();
                                        int failCode = subject.getErrorCode();
                                        synchronized (LogManager.LOCK) {
                                            if (logManager.connectionLog != null && (logManager.connectionLog.conn_type().equals(WifiConnectionLog.Connection_Type.AP)
                                                    || logManager.connectionLog.conn_type().equals(WifiConnectionLog.Connection_Type.DISCONNECTED))) {
                                                WifiConnectionLog.Connect_Fail_Type type = null;
                                                if (failCode == 6) {
                                                    type = WifiConnectionLog.Connect_Fail_Type.SPEED_TEST_BAD_RES;
                                                } else if (failCode == 7) {
                                                    type = WifiConnectionLog.Connect_Fail_Type.SPEED_TEST_EXCEPTION;
                                                } else if (failCode == 8) {
                                                    type = WifiConnectionLog.Connect_Fail_Type.SPEED_TEST_TIMEOUT;
                                                }
                                                if (type != null) {
                                                    logManager.connectionLog.on_connect_fail(WifiConnectionLog.Connect_Request_Type.SYSTEM, type, ssid,
                                                            Location.getCurrentLocation(logManager.context));
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // With WifiPolicy disabled, every CONNECTED non-DIRECT network
                                    // starts AP mode with quality 1.
                                    core.startApMode();
                                    DeviceState.setQuality((byte) 1);
                                    LogManager.getInstance().onApConnect(subject.getSsid(), DeviceState.getQuality());
                                }
                            }
                        } else {
                            // Wi-Fi is disconnected or off: lastRssi is reset so the carrier rule
                            // starts over, a type 14 StatePacket goes to the controller's event
                            // bus, and quality drops to 0.
                            lastRssi = null;
                            ModeController controller = core;
                            Packet statePacket = new StatePacket();
                            statePacket.type = 14;
                            controller.eventBus.submit(QueueProcessor.QueueType.HIGH, statePacket);
                            DeviceState.setQuality((byte) 0);

                            LogManager logManager = LogManager.getInstance();
                            boolean enabled = subject.getEnabled();
                            String ssid = subject.getSsid();
                            Integer failCode = subject.getErrorCode();
                            synchronized (LogManager.LOCK) {
                                boolean createLog;
                                // A DISCONNECTED log with Wi-Fi off is completed and written. A
                                // DISCONNECTED log with Wi-Fi on records the failure code and is
                                // kept. An AP log is closed as SYSTEM or WIFI_OFF and written.
                                // With no log, one is simply created. Any other type, or a null
                                // type, throws.
                                if (logManager.connectionLog != null) {
                                    if (logManager.connectionLog.conn_type() == null) {
                                        throw new RuntimeException("INVALID CONNECTION LOG: " + logManager.connectionLog.conn_type());
                                    }
                                    if (logManager.connectionLog.conn_type().equals(WifiConnectionLog.Connection_Type.DISCONNECTED)) {
                                        if (!enabled) {
                                            logManager.connectionLog.complete(logManager.getBatteryLevel());
                                            logManager.writeLog("wificonnection", logManager.gson.toJson(logManager.connectionLog));
                                            createLog = true;
                                        } else {
                                            WifiConnectionLog.Connect_Fail_Type type = null;
                                            if (failCode != null) {
                                                // Codes 1 to 8 map to failure types. A null or
                                                // unknown code leaves type null and records nothing.
                                                // requestType defaults to SYSTEM and is cleared
                                                // after this one failure.
                                                switch (failCode) {
                                                    case 1:
                                                        type = WifiConnectionLog.Connect_Fail_Type.CONNECT_FAIL;
                                                        break;
                                                    case 2:
                                                        type = WifiConnectionLog.Connect_Fail_Type.AUTHENTICATE_FAIL;
                                                        break;
                                                    case 3:
                                                        type = WifiConnectionLog.Connect_Fail_Type.CONFIG_AUTHENTICATE_FAIL;
                                                        break;
                                                    case 4:
                                                        type = WifiConnectionLog.Connect_Fail_Type.REQUEST_FAIL;
                                                        break;
                                                    case 5:
                                                        type = WifiConnectionLog.Connect_Fail_Type.TIMEOUT;
                                                        break;
                                                    case 6:
                                                        type = WifiConnectionLog.Connect_Fail_Type.SPEED_TEST_BAD_RES;
                                                        break;
                                                    case 7:
                                                        type = WifiConnectionLog.Connect_Fail_Type.SPEED_TEST_EXCEPTION;
                                                        break;
                                                    case 8:
                                                        type = WifiConnectionLog.Connect_Fail_Type.SPEED_TEST_TIMEOUT;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            if (type != null) {
                                                if (logManager.requestType == null) {
                                                    logManager.requestType = WifiConnectionLog.Connect_Request_Type.SYSTEM;
                                                }
                                                logManager.connectionLog.on_connect_fail(logManager.requestType, type, ssid, Location.getCurrentLocation(logManager.context));
                                                logManager.requestType = null;
                                            }
                                            createLog = false;
                                        }
                                    } else {
                                        if (!logManager.connectionLog.conn_type().equals(WifiConnectionLog.Connection_Type.AP)) {
                                            throw new RuntimeException("INVALID CONNECTION LOG: " + logManager.connectionLog.conn_type());
                                        }
                                        if (enabled) {
                                            // Wi-Fi still on means something other than the radio
                                            // ended the AP connection, so it is logged as SYSTEM.
                                            // Otherwise it is WIFI_OFF.
                                            logManager.connectionLog.disconn_type(WifiConnectionLog.Disconnect_Type.SYSTEM);
                                        } else {
                                            logManager.connectionLog.disconn_type(WifiConnectionLog.Disconnect_Type.WIFI_OFF);
                                        }
                                        logManager.connectionLog.complete(logManager.getBatteryLevel());
                                        logManager.writeLog("wificonnection", logManager.gson.toJson(logManager.connectionLog));
                                        createLog = true;
                                    }
                                } else {
                                    createLog = true;
                                }
                                // A fresh log starts as DISCONNECTED while Wi-Fi is on. With Wi-Fi
                                // off, the log stays null until an update arrives with Wi-Fi on.
                                if (createLog) {
                                    if (enabled) {
                                        logManager.connectionLog = new WifiConnectionLog(logManager.deviceId, WifiConnectionLog.Connection_Type.DISCONNECTED,
                                                Location.getCurrentLocation(logManager.context), logManager.getBatteryLevel(), logManager.isCharging(), logManager.isScreenOn());
                                    } else {
                                        logManager.connectionLog = null;
                                    }
                                }
                            }
                        }
                    }

                    Communicator.sendMessage(
                            getApplicationContext(),
                            ASSendProtocol.class,
                            ASSendProtocol.MeshSendType.WIFI_ON_OFF.name(),
                            subject.getEnabled().booleanValue() ? "wifi_on" : "wifi_off");
                }
            }

            @Override
            public void onCompleted() {
                EvneraLog.e("Wifi", "COMPLETE");
            }

            @Override
            public void onError(Throwable throwable) {
                EvneraLog.e("Wifi", throwable != null ? throwable.getMessage() : null);
                if (throwable != null) {
                    throwable.printStackTrace();
                }
            }
        });

        wifiController.observeWifiEvents(new Reactive.BaseSubscriber<Wifi.WifiIntState>() {
            // Disconnects from weak networks by RSSI. Readings outside -127 to 0 (both excluded)
            // and DIRECT networks are ignored. On one of the three listed BSSIDs, a single reading
            // disconnects: below -81 for primaryBssid, below -84 for the other two. A carrier
            // network needs two readings in a row below -74, so -76 then -78 disconnects on the
            // second reading, while -76 then -70 does not.
            private final String primaryBssid = "02:00:00:00:00:01";
            private final String secondaryBssid = "02:00:00:00:00:02";
            private final String tertiaryBssid = "02:00:00:00:00:03";
            private HashSet<String> knownBssids = new HashSet<>(Arrays.asList(primaryBssid, secondaryBssid, tertiaryBssid));

            @Override
            public void onNext(Wifi.WifiIntState subject) {
                // RSSI events count only while the controller reports CONNECTED.
                if (subject != null && wifiController.getWifiState() == SimpleWifiState.WifiState.CONNECTED) {
                    Integer rssi = subject.getValue();
                    if (rssi != null && rssi < 0 && rssi > -127) {
                        String ssid = wifiController.getSsid();
                        if(ssid != null && ssid.contains("DIRECT")){
                            return;
                        }
                        String bssid = wifiController.getBssid();
                        if(bssid != null && knownBssids.contains(bssid)) {
                            if(bssid.equals(primaryBssid)) {
                                if(rssi < -81) {
                                    wifiController.disconnect(new ConnectRequests.DisconnectRequest());
                                }
                            } else {
                                if(rssi < -84) {
                                    wifiController.disconnect(new ConnectRequests.DisconnectRequest());
                                }
                            }
                        }else if(CarrierWifi.isCarrierNetwork(null, wifiController.getSsid())) {
                            if(lastRssi != null && lastRssi < -74 && rssi < -74) {
                                wifiController.disconnect(new ConnectRequests.DisconnectRequest());
                            }
                            // lastRssi is updated only for carrier networks, so readings on other
                            // networks do not count toward the two-in-a-row rule.
                            lastRssi = rssi;
                        }
                    }
                }
            }
        });

        internalCommunicator = new Communicator(
                InternalReceiveProtocol.class,
                "Evnera-Mesh Internal Status Message",
                new MeshHandler() {
                    @Override
                    public void onServiceRunningType(String status) {
                        ServiceInitLog.RunningType runningType;
                        // Unknown status strings are logged as INITIATED.
                        if (status.equals(ServiceInitLog.RunningType.INITIATED.name())) {
                            runningType = ServiceInitLog.RunningType.INITIATED;
                        } else if (status.equals(ServiceInitLog.RunningType.REVOKE.name())) {
                            runningType = ServiceInitLog.RunningType.REVOKE;
                        } else if (status.equals(ServiceInitLog.RunningType.SKIP.name())) {
                            runningType = ServiceInitLog.RunningType.SKIP;
                        } else {
                            runningType = ServiceInitLog.RunningType.INITIATED;
                        }

                        LogManager logManager = LogManager.getInstance();
                        // Each entry also records whether the VPN permission is granted at that
                        // moment.
                        ServiceInitLog log = new ServiceInitLog(runningType, logManager.context, logManager.deviceId,
                                VpnService.prepare(logManager.context) == null);
                        logManager.writeLog("serviceinit", logManager.gson.toJson(log));
                    }

                    @Override
                    public void onVpnPermissionUpdated(Long source, Long destination, Boolean on) {
                        LogManager logManager = LogManager.getInstance();
                        boolean consented = on;
                        // Each permission change becomes one vpnconsent log entry with its source
                        // and destination ids.
                        VPNConsentLog log = new VPNConsentLog(logManager.deviceId, source, destination, consented);
                        logManager.writeLog("vpnconsent", logManager.gson.toJson(log));
                    }
                },
                "io.evnera.absolut.base.broadcomm.protocol.internal.FILTER_MESH_INTERNAL_RECEIVE");

        // This service handles SC requests itself, through handleRequest.
        scRequestCommunicator = new Communicator(
                SCReqProtocol.class,
                "Evnera Broadcast Receiver Message",
                this,
                "io.evnera.absolut.base.broadcomm.protocol.sc.FILTER_REQ");

        Location.requestLocationUpdates(getApplicationContext());

        // A DIRECT network still connected at start is dropped, and WifiUtils.removeNetworks is
        // called with the same DIRECT filter.
        String ssid = wifiController.getSsid();
        if(ssid != null && ssid.contains("DIRECT")){
            wifiController.disconnect(new ConnectRequests.DisconnectRequest());
        }

        WifiUtils.removeNetworks(getApplicationContext(), "DIRECT");

        // The start broadcasts go out last, after every receiver and listener is in place.
        Communicator.sendMessage(this,
                InternalSendProtocol.class,
                InternalSendProtocol.InternalSendType.SERVICE_START.name(),
                getApplication().getPackageName());

        Communicator.sendMessage(this,
                ASSendProtocol.class,
                ASSendProtocol.MeshSendType.ON_SERVICE_START.name(),
                getApplication().getPackageName());
    }

    @Override
    public void onDestroy() {
        EvneraLog.v("EvneRa", "EvneraService - onDestroy()");

        if (!stopRequested) {
            startService(new Intent(this, RestartService.class));
        }

        meshCommunicator = null;
        internalCommunicator = null;
        scRequestCommunicator = null;

        if(core != null) {
            ModeController modeController = core;
            if (modeController.sessionManager != null) {
                MeshManager sessionManager = modeController.sessionManager;
                if (sessionManager.connectionManager != null) {
                    ConnectionManager manager = sessionManager.connectionManager;
                    // These two unregister calls match the registerReceiver calls in onCreate, so
                    // both must stay paired.
                    manager.context.unregisterReceiver(manager.wifiReceiver);
                    P2pConnector connector = manager.peerManager;
                    connector.context.unregisterReceiver(connector.receiver);
                    connector.release();
                    // A DIRECT connection still up is disconnected before the manager's Wi-Fi
                    // controller reference is cleared.
                    if (manager.wifiState.getState() == SimpleWifiState.WifiState.CONNECTED
                            && ConnectionManager.isDirectSsid(manager.wifiState.getSsid())) {
                        manager.wifiController.disconnect(new ConnectRequests.DisconnectRequest());
                    }
                    manager.context.getContentResolver().unregisterContentObserver(manager.mobileDataObserver);
                    manager.mobileDataObserver = null;
                    manager.eventHandler = null;
                    manager.peerManager = null;
                    manager.wifiController = null;
                    manager.wifiState = null;
                    manager.peerQueue = null;
                    manager.currentPeer = null;
                    manager.activeSocket = null;
                    manager.failCount = 0;
                    manager.context = null;
                    manager.powerManager = null;
                }
                if (sessionManager.timer != null) {
                    sessionManager.timer.cancel();
                    sessionManager.timer = null;
                }
                modeController.sessionManager = null;
            }
            if (modeController.proxyRegistry != null) {
                ProxyManager proxyManager = modeController.proxyRegistry;
                if (proxyManager.timer != null) {
                    proxyManager.timer.cancel();
                    proxyManager.timer = null;
                }
                modeController.proxyRegistry = null;
            }
            if (modeController.dispatcher != null) {
                // The mesh controller's dispatcher is stopped here, the counterpart of the start
                // call in onCreate.
                modeController.dispatcher.stop();
                modeController.dispatcher = null;
            }
            if (modeController.timer != null) {
                modeController.timer.cancel();
                modeController.timer = null;
            }
            core = null;
        }

        if(wifiController != null) {
            wifiController.release();
        }

        if (restartTimer != null) {
            restartTimer.purge();
            restartTimer.cancel();
            restartTimer = null;
        }

        // stopVpn runs after the controller teardown, and the queue threads are flagged only after
        // that.
        stopVpn();

        this.meshThread._isDie = true;
        this.dispatcher._isDie = true;
        Location.onDestroy(getApplicationContext());
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        super.onRevoke();

        EvneraLog.v("EvneRa", "EvneraService - onRevoke()");

        try {
            tunDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        EvneraLog.v("EvneRa", "EvneraService - onStartCommand()");

        Communicator.sendMessage(this,
                InternalSendProtocol.class,
                InternalSendProtocol.InternalSendType.BOOT_STATE_CHANGED.name(),
                Evnera.OnEvneraBootListener.BootState.EVNERA_SERVICE_ON_START_COMMAND.name());

        return START_STICKY;
    }

    /**
     * Each static receiver forwards broadcasts to its communicator, or logs and drops them while
     * the service is not created.
     */
    public static class SCReqReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (scRequestCommunicator == null) {
                EvneraLog.w("SCReqReceiver", "Receive message. but communicator is null");
                return;
            }
            scRequestCommunicator.dispatch(context, intent);
        }
    }

    public static class InternalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (internalCommunicator == null) {
                EvneraLog.w("InternalReceiver", "Receive message. but communicator is null");
                return;
            }
            internalCommunicator.dispatch(context, intent);
        }
    }

    public static class ASReceiveReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (meshCommunicator == null) {
                EvneraLog.w("ASReceiveReceiver", "Receive message. but communicator is null");
                return;
            }
            meshCommunicator.dispatch(context, intent);
        }
    }

    //
// VPN Interface R/W
//
    final class TunReader extends Thread {
        /**
         * Blocking reader thread. Each pass allocates a fresh 8100-byte buffer, reads one packet
         * from the tun device into it and hands it to the dispatcher at MEDIUM priority as a
         * ChannelPacket. A fresh buffer per read matters because the dispatcher keeps using the
         * previous one.
         */
        private final FileInputStream input;
        boolean stopped = false;
        /**
         * While true, packets are still read and counted but not queued.
         */
        Boolean congested = false;

        TunReader(FileInputStream in) {
            this.input = in;
        }

        @Override
        public final void run() {
            int read;
            // Read failures and other exceptions are logged and the loop goes on. Only stopped
            // ends it.
            while (!stopped) {
                try {
                    BaseBuffer buffer = new DynamicBuffer(8100);

                    read = 0;

                    try {
                        // read stays 0 after an IOException, and a result of 0 or -1 queues
                        // nothing.
                        read = input.read(buffer.array(), buffer.position(), buffer.remaining());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (read > 0) {
                        // The position now marks the end of the packet inside the buffer.
                        buffer.setPosition(read + buffer.position());

                        LogManager logManager = LogManager.getInstance();
                        int length = buffer.position();
                        synchronized (LogManager.LOCK) {
                            if (logManager.connectionLog != null && logManager.connectionLog.conn_type().equals(WifiConnectionLog.Connection_Type.P2P)) {
                                logManager.connectionLog.on_vpn_read(length);
                            }
                        }

                        if (!congested) {
                            // Packets are counted in the P2P log before the congestion check, so
                            // dropped packets are counted too.
                            dispatcher.submit(QueueProcessor.QueueType.MEDIUM, new ChannelPacket(buffer));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        void setFlag(Boolean congested) {
            // The congestion event is logged only on the change from false to true, not on each
            // repeated true.
            if (!this.congested && congested) {
                LogManager logManager = LogManager.getInstance();
                synchronized (LogManager.LOCK) {
                    if (logManager.connectionLog != null && logManager.connectionLog.conn_type().equals(WifiConnectionLog.Connection_Type.P2P)) {
                        logManager.connectionLog.on_vpn_congestion_control();
                    }
                }
            }

            this.congested = congested;
        }
    }
}
