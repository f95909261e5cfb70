/*
 * Drives nodes that MeshHost starts on this machine from end to end, and also checks the session
 * layer on its own. The end-to-end tests start ModeController nodes through node() and join
 * clients to an owner's port. They feed packets in through the shared MeshMessageThread queue and
 * read what comes back through the listeners vpnSide installs, while local TCP and UDP sockets act
 * as the far servers. The unit tests build a node with singleNode(), attach a CapturedLink as
 * neighbour 2, and call onLinkFrame, TickTask or SendWindow directly. Each node goes into nodes
 * and each socket, timer or dispatcher into servers, so stop() releases them whether a test passes
 * or fails.
 */
package io.evnera.absolut.flow;

import android.util.Pair;

import com.google.gson.JsonParser;

import io.evnera.absolut.base.log.LogManager;
import io.evnera.absolut.base.log.object.WifiConnectionLog;
import io.evnera.absolut.base.thread.QueueProcessor;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.buffer.DynamicBuffer;
import io.evnera.absolut.link.Link;
import io.evnera.absolut.link.LinkFactory;
import io.evnera.absolut.link.NioDispatcher;
import io.evnera.absolut.link.TcpLink;
import io.evnera.absolut.mesh.graph.Edge;
import io.evnera.absolut.mesh.graph.EdgeList;
import io.evnera.absolut.mode.ModeController;
import io.evnera.absolut.mode.PacketCallback;
import io.evnera.absolut.neighbor.l2.NeighborLink;
import io.evnera.absolut.net.field.BytesField;
import io.evnera.absolut.net.field.IntField;
import io.evnera.absolut.net.field.LongField;
import io.evnera.absolut.net.op.ChannelOperation;
import io.evnera.absolut.packet.ContactPacket;
import io.evnera.absolut.packet.EndpointPacket;
import io.evnera.absolut.packet.RoutePacket;
import io.evnera.absolut.packet.StringPacket;
import io.evnera.absolut.packet2.MeshMessageThread;
import io.evnera.absolut.packet3.BasePacket;
import io.evnera.absolut.packet3.MeshDataPacket;
import io.evnera.host.Host;
import io.evnera.host.MeshHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The mesh: nodes on this machine joined as EvneraService joins them, linked over the host's
 * interface, and the rules of the reliable sessions they carry.
 */
@RunWith(RobolectricTestRunner.class)
public class MeshTest {

    static final int LOCALHOST = 0x7f000001;
    /**
     * Expected serialized edge between client-node (uid 1002) and ap-node (uid 1001); the
     * heartbeat test expects it in the removal event once the AP is gone.
     */
    static final String GRAPH = "client-node[@]1002-=-ap-node[@]1001";

    /**
     * Every node started through node(); stop() stops each of them.
     */
    final List<ModeController> nodes = new ArrayList<>();
    /**
     * Sockets, timers and dispatchers that stop() closes after the nodes are stopped.
     */
    final List<AutoCloseable> servers = new ArrayList<>();
    /**
     * One instance for the whole process, so every test submits into the same queue.
     */
    final MeshMessageThread queue = MeshMessageThread.getInstance();

    @Before
    public void host() throws Exception {
        // Runs before each test so the nodes it starts are reached on this machine; stop() undoes
        // it with restoreSettings.
        MeshHost.pointAtThisMachine();
    }

    @After
    public void stop() throws Exception {
        // Each started node is stopped, then each registered closable is closed, then MeshHost's
        // settings are restored, so no thread or port carries over to the next test.
        for (ModeController node : nodes) MeshHost.stopNode(node);
        for (AutoCloseable server : servers) server.close();
        MeshHost.restoreSettings();
    }

    /**
     * A node whose hard AP "HardAP" passed the speed test: the item ModeController.startApMode
     * posts to the mesh queue, with the SSID that the Wi-Fi side would hold.
     */
    ModeController apNode() throws Exception {
        ModeController ap = node(1001L, "ap-node");
        queue.submit(QueueProcessor.QueueType.HIGH, new StringPacket("HardAP"));
        // Fails the test if the node is not in AP_Mode within 3 s.
        assertTrue("AP mode", Host.poll(() -> ap.getModeName().equals("AP_Mode"), 3000));
        return ap;
    }

    ModeController node(long uid, String name) {
        ModeController node = MeshHost.startNode(uid, name);
        // Registered at once, so stop() stops it even when a later assertion fails.
        nodes.add(node);
        return node;
    }

    ModeController client(long uid, String name, ModeController owner) throws Exception {
        ModeController client = node(uid, name);
        // Joins the owner through its port, then waits up to 5 s for Client_Mode.
        MeshHost.join(client, MeshHost.portOf(owner));
        assertTrue(name + " joins", Host.poll(() -> client.getModeName().equals("Client_Mode"), 5000));
        return client;
    }

    /** Collects what the mesh hands the client's VPN side for its flows. */
    static ByteArrayOutputStream vpnSide(ModeController client, final List<Short> closed) {
        final ByteArrayOutputStream in = new ByteArrayOutputStream();
        // Assigning the listeners replaces any earlier ones on this node.
        client.dataListener = new PacketCallback.FrameDataCallback() {
            @Override
            public int onFrameData(short srcPort, short dstPort, int meshKey, byte protocol, BaseBuffer buffer) {
                // The mesh side writes here while the test thread reads through received(), so
                // both lock the stream itself.
                synchronized (in) {
                    // Only bytes from index 0 up to the buffer's position are copied.
                    in.write(buffer.array(), 0, buffer.position());
                }
                return 0;
            }
        };
        client.closeListener = new PacketCallback.FrameCallback() {
            @Override
            public int onFrame(short srcPort, short dstPort, int meshKey, byte protocol) {
                // Records the flow by its source port; callers that poll the list from the test
                // thread pass a synchronized one.
                closed.add(srcPort);
                return 0;
            }
        };
        return in;
    }

    static byte[] received(ByteArrayOutputStream out) {
        // Same lock as the writer, so a copy never sees half of a write.
        synchronized (out) {
            return out.toByteArray();
        }
    }

    /** A TCP server on 127.0.0.1 that echoes what it reads; with once, it closes after the first read. */
    ServerSocket tcpServer(final boolean once, final AtomicBoolean eof) throws Exception {
        // Port 0 lets the system pick a free port, which the caller reads back with getLocalPort;
        // there is one accept, so each server serves one connection.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        servers.add(server);
        new Thread(() -> {
            // The socket closes when the thread leaves this block, and that close is what the once
            // server sends back to the flow.
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                byte[] b = new byte[4096];
                int n;
                // read returns -1 at end of stream, so the loop ends when the peer closes; with a
                // 4096-byte buffer it never returns 0.
                while ((n = in.read(b)) > 0) {
                    s.getOutputStream().write(b, 0, n);
                    // Returning here skips the eof flag, so only a server that saw the peer close
                    // sets it.
                    if (once) return;
                }
                eof.set(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        return server;
    }

    static EndpointPacket data(short srcPort, short dstPort, byte protocol, byte[] bytes) {
        // The whole array is the payload, sent toward LOCALHOST from the given source port.
        return new EndpointPacket(srcPort, LOCALHOST, dstPort, protocol, new DynamicBuffer(bytes, 0, bytes.length, bytes.length));
    }

    @Test
    public void nodesLinkShareGraphAndRelayASession() throws Exception {
        // A chain of three: far joins client's port and client joins the AP's, so far reaches the
        // AP only through client.
        ModeController ap = apNode();
        ModeController client = client(1002L, "client-node", ap);
        ModeController far = client(1003L, "far-node", client);

        String farEdge = "far-node[@]1003-=-client-node[@]1002";
        HashSet<String> graph = new HashSet<>(Arrays.asList(GRAPH, farEdge));
        for (ModeController node : Arrays.asList(ap, client, far)) {
            // The graph is read on the mesh thread; the serialized edges are joined by _+_ and
            // compared as a set, so their order does not count.
            String serialized = MeshHost.onMeshThread(() -> node.sessionManager.graph.serialize());
            assertEquals(graph, new HashSet<>(Arrays.asList(serialized.split("_\\+_"))));
        }
        List<String> events = MeshHost.meshEvents();
        // Far's edge is announced with the prefix 1; the lost-edge event in
        // lostHeartbeatsDropTheNeighbour carries 0.
        assertTrue(events.toString(), events.contains("onGraphUpdated [1" + farEdge + "]"));
        assertTrue(events.toString(), events.contains("onSoftAPConnected [1001, HardAP, " + GRAPH + "]"));
        // reduce keeps the last match, which is the join of far, the last node to join; it must
        // carry both edges.
        String farJoined = events.stream().filter(e -> e.startsWith("onSoftAPConnected")).reduce((a, b) -> b).get();
        assertTrue(farJoined, farJoined.startsWith("onSoftAPConnected [1001, HardAP, ") && farJoined.contains(farEdge) && farJoined.contains(GRAPH));

        // a session from the far node to the AP, relayed by the middle node, carries bytes both ways
        ByteArrayOutputStream vpn = vpnSide(far, new ArrayList<>());
        AtomicBoolean eof = new AtomicBoolean();
        // Protocol 6 is TCP; this server echoes every read until the flow ends.
        short srcPort = (short) 40001, dstPort = (short) tcpServer(false, eof).getLocalPort();
        // ContactPacket opens the flow before any data for it is submitted.
        queue.submit(QueueProcessor.QueueType.LOW, new ContactPacket(srcPort, LOCALHOST, dstPort, (byte) 6));
        // 140000 bytes from a fixed seed, sent as 100 chunks of 1400; the length is a multiple of
        // 1400, so copyOfRange never pads the last chunk with zeros.
        byte[] sent = new byte[140000];
        new Random(9).nextBytes(sent);
        for (int i = 0; i < sent.length; i += 1400) {
            queue.submit(QueueProcessor.QueueType.LOW, data(srcPort, dstPort, (byte) 6, Arrays.copyOfRange(sent, i, i + 1400)));
        }
        // Allows 30 s for all the bytes to cross two hops each way; the byte-for-byte compare then
        // checks order as well as count.
        assertTrue("echo", Host.poll(() -> received(vpn).length >= sent.length, 30000));
        assertArrayEquals(sent, received(vpn));
    }

    @Test
    public void apProxiesCarryTcpAndUdpAndTheirClose() throws Exception {
        ModeController ap = apNode();
        ModeController client = client(1002L, "client-node", ap);
        // Synchronized because the close listener adds to it while Host.poll reads it.
        List<Short> closedFlows = Collections.synchronizedList(new ArrayList<>());
        // All three flows share this stream: 3 bytes of GET, then 1 of x, then 4 of dns!, hence
        // the lengths 4 and 8 waited for below.
        ByteArrayOutputStream vpn = vpnSide(client, closedFlows);

        // TCP: the server answers once and closes; the close comes back to the VPN side
        short tcpPort = (short) 40002, serverPort = (short) tcpServer(true, new AtomicBoolean()).getLocalPort();
        queue.submit(QueueProcessor.QueueType.LOW, new ContactPacket(tcpPort, LOCALHOST, serverPort, (byte) 6));
        queue.submit(QueueProcessor.QueueType.LOW, data(tcpPort, serverPort, (byte) 6, "GET".getBytes()));
        // The close arrives as tcpPort in closedFlows, and the echoed GET must already be in the
        // stream by then.
        assertTrue("TCP reply and close", Host.poll(() -> closedFlows.contains(tcpPort), 5000));
        assertEquals("GET", new String(received(vpn)));

        // TCP: the VPN side closes the flow (12); the server sees the end of the stream
        AtomicBoolean eof = new AtomicBoolean();
        short tcpPort2 = (short) 40003, serverPort2 = (short) tcpServer(false, eof).getLocalPort();
        queue.submit(QueueProcessor.QueueType.LOW, new ContactPacket(tcpPort2, LOCALHOST, serverPort2, (byte) 6));
        queue.submit(QueueProcessor.QueueType.LOW, data(tcpPort2, serverPort2, (byte) 6, "x".getBytes()));
        // Length 4 means x was echoed after the earlier GET.
        assertTrue("second reply", Host.poll(() -> received(vpn).length == 4, 5000));
        queue.submit(QueueProcessor.QueueType.LOW, new RoutePacket(tcpPort2, LOCALHOST, serverPort2, (byte) 6));
        // eof is set only when the server's read reaches the end of the stream.
        assertTrue("server sees close", Host.poll(eof::get, 5000));

        // UDP: one datagram there and its answer back
        DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        servers.add(udp);
        short udpPort = (short) 40004, udpServerPort = (short) udp.getLocalPort();
        // Protocol 17 is UDP.
        queue.submit(QueueProcessor.QueueType.LOW, new ContactPacket(udpPort, LOCALHOST, udpServerPort, (byte) 17));
        queue.submit(QueueProcessor.QueueType.LOW, data(udpPort, udpServerPort, (byte) 17, "dns?".getBytes()));
        DatagramPacket query = new DatagramPacket(new byte[100], 100);
        // Bounds the blocking receive, so a missing datagram fails the test after 5 s instead of
        // hanging it.
        udp.setSoTimeout(5000);
        udp.receive(query);
        assertEquals("dns?", new String(query.getData(), 0, query.getLength()));
        // The answer goes back to the address the query came from.
        udp.send(new DatagramPacket("dns!".getBytes(), 4, query.getSocketAddress()));
        assertTrue("UDP answer", Host.poll(() -> received(vpn).length == 8, 5000));
        assertEquals("GETxdns!", new String(received(vpn)));
    }

    @Test
    public void lostHeartbeatsDropTheNeighbour() throws Exception {
        ModeController ap = apNode();
        // EvneraService's listeners: its VPN starts once the node joined, and stops once it is isolated
        List<String> vpn = Collections.synchronizedList(new ArrayList<>());
        // Started without client() so the listeners are in place before the join.
        ModeController client = node(1002L, "client-node");
        client.connectListener = new ModeController.OnConnectListener() {
            @Override
            public void onConnected() {
                vpn.add("start");
            }
        };
        client.disconnectListener = new ModeController.OnDisconnectListener() {
            @Override
            public void onDisconnected() {
                vpn.add("stop");
            }
        };
        MeshHost.join(client, MeshHost.portOf(ap));
        // Exactly one start, and no stop yet.
        assertTrue("VPN started", Host.poll(() -> vpn.equals(Arrays.asList("start")), 5000));
        // joining closed the DISCONNECTED connection log, wrote it, and opened a P2P one
        LogManager logs = LogManager.getInstance();
        // The current connection log is read on the mesh thread.
        assertEquals(WifiConnectionLog.Connection_Type.P2P, MeshHost.onMeshThread(() -> logs.connectionLog.conn_type()));
        File written = new File(RuntimeEnvironment.getApplication().getFilesDir(), "log/wificonnection.log");
        // The file holds one JSON object, the closed DISCONNECTED record.
        assertEquals("DISCONNECTED", JsonParser.parseString(new String(Files.readAllBytes(written.toPath())))
                .getAsJsonObject().get("conn_type").getAsString());
        // heartbeats keep an idle link: it outlives the 7 s in which their loss drops it
        Thread.sleep(8000);
        // Still joined after the 8 s sleep, one second past the 7 s limit.
        assertEquals("Client_Mode", client.getModeName());

        MeshHost.stopNode(ap);
        // Removed so that stop() does not stop it a second time.
        nodes.remove(ap);
        // Up to 12 s for the lost heartbeats to drop the link.
        assertTrue("isolated", Host.poll(() -> client.getModeName().equals("Isolated_Mode"), 12000));
        // stop follows start, each exactly once.
        assertTrue("VPN stopped", Host.poll(() -> vpn.equals(Arrays.asList("start", "stop")), 1000));
        // The isolated node's graph holds no edge at all.
        assertEquals("", MeshHost.onMeshThread(() -> client.sessionManager.graph.serialize()));
        List<String> events = MeshHost.meshEvents();
        // The lost client-AP edge is reported with prefix 0.
        assertTrue(events.toString(), events.contains("onGraphUpdated [0" + GRAPH + "]"));
        assertTrue(events.toString(), events.contains("onIsolated null"));
        // The connection log records heartbeat loss as the reason.
        assertEquals(WifiConnectionLog.Disconnect_Type.HEARBEAT_REXT, MeshHost.onMeshThread(() -> logs.connectionLog.disconn_type()));
    }

    /** A neighbour link whose frames the test reads, in state 3 (handshake done) with node 2. */
    static class CapturedLink extends NeighborLink {
        /**
         * Decoded session frames, in the order sendFrame got them.
         */
        final List<MeshDataPacket> sent = Collections.synchronizedList(new ArrayList<>());

        CapturedLink(MeshManager manager) {
            // No channel behind it; frames stop in sendFrame.
            super(null, null);
            // Registered under this link in neighborStates as a state-3 Connection with remote uid
            // 2.
            Connection state = new Connection(1L, "me", this);
            state.state = 3;
            state.setRemoteUid(2L);
            manager.neighborStates.put(this, state);
            // Edge 1-2 at cost 1 enters the graph with this link as its first hop, which is how
            // sendToNode(2L) reaches sendFrame.
            Edge edge = new Edge(1L, 2L, 1, "me", "peer", 1L);
            EdgeList edges = new EdgeList();
            edges.add(edge);
            manager.graph.update(edges, new Pair<>(edge, this));
        }

        /** Keeps the session frames (8, 10); heartbeats and the like are not looked at. */
        @Override
        public void sendFrame(BaseBuffer frame) {
            try {
                // Only the id is parsed first; frames with id 8 or 10 are then decoded in full.
                int id = BasePacket.parse(frame).getId();
                if (id == 8 || id == 10) sent.add(MeshDataPacket.parseMeshData(frame));
            } catch (Exception e) {
                // Failures are printed, not thrown, so the sending code never sees them.
                e.printStackTrace();
            }
        }
    }

    /** A frame from node 2 to node 1 on session 7. */
    static BaseBuffer frame(int seq, int ack, byte[] payload) {
        MeshDataPacket p = new MeshDataPacket();
        p.sourceUid = new LongField(0, 2L);
        p.destUid = new LongField(0, 1L);
        p.meshKey = new IntField(0, 7);
        p.meshSeq = new IntField(0, seq);
        p.meshAck = new IntField(0, ack);
        // A null payload leaves the packet field out, giving the ack-only frame the retransmit
        // test uses.
        p.packet = payload == null ? null : new BytesField(0, payload);
        return p.encode();
    }

    /** A node that is not started: its mesh thread handles the frames the test gives it. */
    MeshManager singleNode() {
        // Logging is set up for uid 1 before the node is built.
        LogManager.init(RuntimeEnvironment.getApplication(), 1L);
        ModeController node = new ModeController(RuntimeEnvironment.getApplication(), 1L);
        // Registering the cancel lets stop() end the proxy registry's timer.
        servers.add(node.proxyRegistry.timer::cancel);
        // Only the session manager is used; no link or socket is opened.
        return node.sessionManager;
    }

    @Test
    public void reorderedFramesAreDeliveredInOrder() throws Exception {
        MeshManager manager = singleNode();
        // Built on the mesh thread, where neighborStates and the graph are changed.
        CapturedLink link = MeshHost.onMeshThread(() -> new CapturedLink(manager));
        final ByteArrayOutputStream delivered = new ByteArrayOutputStream();
        manager.dataListener = new Callbacks.LongIntPacketCallback() {
            @Override
            public int invoke(Long uid, int key, BaseBuffer buffer) {
                delivered.write(buffer.array(), 0, buffer.position());
                return 0;
            }
        };
        // Seq counts bytes: aa at 0, bb at 2, cc at 4; cc arrives before bb and must wait until bb
        // fills the gap.
        manager.onLinkFrame(link, frame(0, 0, "aa".getBytes()));
        manager.onLinkFrame(link, frame(4, 0, "cc".getBytes()));
        manager.onLinkFrame(link, frame(2, 0, "bb".getBytes()));
        // Read on the mesh thread, where the listener writes.
        assertEquals("aabbcc", MeshHost.onMeshThread(delivered::toString));
    }

    @Test
    public void timeoutRetransmitsAndAnAckForTheFirstSendUndoesIt() throws Exception {
        MeshManager manager = singleNode();
        CapturedLink link = MeshHost.onMeshThread(() -> new CapturedLink(manager));
        SendWindow window = MeshHost.onMeshThread(() -> {
            // Session 7 to node 2, the key and uid that frame() uses.
            SendWindow w = manager.createSession(7, 2L, (byte) 8);
            w.srtt = 64000; // an ack up to srtt/64 = 1 s after the timeout was in flight before it
            // One 1000-byte packet, sent through the captured link so that link.sent holds the
            // first send.
            w.createPacket((byte) 8, new DynamicBuffer(new byte[1000], 0, 1000, 1000));
            for (MeshDataPacket p : w.collectReady()) manager.sendToNode(2L, p.encode());
            return w;
        });
        // Values before the timeout, to compare with afterwards.
        long cwnd = window.cwnd, rto = window.rto;
        TickTask tick = new TickTask(manager);
        // Each run counts as one tick interval, so the loop covers the time up to rto.
        for (long t = 0; t < rto; t += MeshManager.TICK_INTERVAL) tick.run();
        // The timeout cuts cwnd to 8192.
        assertEquals(8192L, (long) MeshHost.onMeshThread(() -> window.cwnd));
        assertEquals(2, link.sent.size());
        // Two sends with the same seq: the original and its retransmission.
        assertEquals(link.sent.get(0).meshSeq.getValue(), link.sent.get(1).meshSeq.getValue());

        // An ack of 1000 with no payload covers the whole packet; with srtt set as above it counts
        // for the first send, so cwnd must end no lower than before the timeout.
        manager.onLinkFrame(link, frame(0, 1000, null));
        assertTrue(MeshHost.onMeshThread(() -> window.cwnd) >= cwnd);
    }

    @Test
    public void aFinAlreadySentIsCollectedAgain() {
        // A window alone, with no manager or link.
        SendWindow window = new SendWindow(1L, 2L, 7, (byte) 8);
        // Type 10 with no payload; the returned packet is compared in the list below.
        MeshDataPacket fin = (MeshDataPacket) window.createPacket((byte) 10, null);
        // Encoding it once makes it look already sent.
        fin.encode();
        // collectReady still returns it, and nothing else.
        assertEquals(Collections.singletonList(fin), window.collectReady());
    }

    @Test
    public void anEdgeUpdateLeavesTheCallersListAsItWas() {
        // No link is needed; only the command's effect on the list is checked.
        Connection neighbour = new Connection(1L, "me", null);
        neighbour.setRemoteUid(2L);
        Edge edge = new Edge(1L, 3L, 1, "me", "third", 5L);
        EdgeList first = new EdgeList();
        first.add(edge);
        neighbour.createCommand((byte) 6, first, edge, 5L);
        EdgeList update = new EdgeList();
        // Cost -1 at the newer time 6, the form RoutingTableTest uses for a lost link.
        update.add(new Edge(1L, 3L, -1, "me", "third", 6L));
        neighbour.createCommand((byte) 6, update, edge, 6L);
        // The list still holds its one edge after createCommand.
        assertTrue(update.toString(), update.toString().startsWith("{ 1 edges"));
    }

    /** An operation that only counts its runs on the dispatcher's thread. */
    static class CountedOperation extends ChannelOperation {
        /**
         * Shared by all operations of a round and incremented on the dispatcher's thread.
         */
        final AtomicInteger runs;

        CountedOperation(AtomicInteger runs) {
            this.runs = runs;
            opCode = 6; // none of the kinds that wait on the channel
        }

        @Override
        public Link getLink() {
            return null;
        }

        @Override
        public boolean start(Selector selector) {
            // Counts the run, then returns false.
            runs.incrementAndGet();
            return false;
        }

        @Override
        public boolean resume(Selector selector) {
            return false;
        }
    }

    @Test
    public void dispatcherRunsEveryOperationSubmittedFromManyThreadsRightAfterStart() throws Exception {
        // a few rounds, as threads race for the queue only now and then
        for (int round = 0; round < 8; round++) {
            // A new dispatcher each round.
            NioDispatcher dispatcher = new NioDispatcher();
            // The factory creates no links, since no socket is involved.
            dispatcher.factory = new LinkFactory() {
                @Override
                public TcpLink createLink(SocketChannel socket) {
                    return null;
                }

                @Override
                public void setThrottled(boolean throttle) {
                }
            };
            AtomicInteger runs = new AtomicInteger();
            dispatcher.start();
            servers.add(dispatcher::stop);
            // One operation from this thread right after start, then 16 threads submit 25000 each:
            // 1 + 16 × 25000 = 400001 runs expected.
            dispatcher.submit(new CountedOperation(runs));
            List<Thread> threads = new ArrayList<>();
            for (int t = 0; t < 16; t++) {
                threads.add(new Thread(() -> {
                    for (int i = 0; i < 25000; i++) dispatcher.submit(new CountedOperation(runs));
                }));
                threads.get(t).start();
            }
            // Waits for all submissions to finish before polling.
            for (Thread thread : threads) thread.join();
            // Up to 5 s for every submitted operation to have run once.
            assertTrue(runs.get() + " of 400001", Host.poll(() -> runs.get() == 400001, 5000));
        }
    }
}
