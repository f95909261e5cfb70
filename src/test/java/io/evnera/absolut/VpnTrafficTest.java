package io.evnera.absolut;

import static io.evnera.host.Ip.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;

import io.evnera.absolut.base.Task;
import io.evnera.absolut.base.thread.QueueListener;
import io.evnera.absolut.base.thread.QueueProcessor;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.buffer.DynamicBuffer;
import io.evnera.absolut.config.Timeouts;
import io.evnera.absolut.packet.BasePacket;
import io.evnera.absolut.packet.ContactPacket;
import io.evnera.absolut.packet.EndpointPacket;
import io.evnera.absolut.packet.RoutePacket;
import io.evnera.absolut.sender.StreamSender;
import io.evnera.host.Host;
import io.evnera.host.ShadowVpnBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Job 10: the tun traffic through EvneraService's VPN dispatcher and SegmentSender, the mesh side
 * being the mesh queue that EvneraService hands flows and payloads to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowVpnBuilder.class)
public class VpnTrafficTest {
    static final int APP = 0x0A000001, SERVER = 0xC6336407; // 10.0.0.1, 198.51.100.7
    /** MSS 1460, NOP, window scale 7: the options of a phone's SYN that the stack takes. */
    static final byte[] SYN_OPTIONS = {2, 4, 0x05, (byte) 0xB4, 1, 3, 3, 7};

    EvneraService service;
    /** The flows and payloads EvneraService put on the mesh queue, in order. */
    final LinkedBlockingQueue<BasePacket> mesh = new LinkedBlockingQueue<>();
    int defaultTimeout = Timeouts.DEFAULT_TIMEOUT;

    @Before
    public void startVpn() throws Exception {
        // Android creates the service on the boot service's startService, and the mesh's connect
        // listener starts the VPN.
        Application app = Host.device(true);
        app.startService(new Intent(app, EvneraService.class));
        assertTrue(Host.runUntil(() -> Host.service(EvneraService.class) != null, 5000));
        service = Host.service(EvneraService.class);
        QueueListener meshSide = service.meshThread.queueListener;
        service.meshThread.queueListener = v -> {
            if (v instanceof ContactPacket || v instanceof EndpointPacket || v instanceof RoutePacket) {
                mesh.add((BasePacket) v);
            }
            meshSide.handle(v);
        };
        ShadowVpnBuilder.tun = null;
        service.core.connectListener.onConnected();
        assertTrue(Host.poll(() -> ShadowVpnBuilder.tun != null && service.vpnRunning, 5000));
    }

    @After
    public void stopVpn() throws Exception {
        Timeouts.DEFAULT_TIMEOUT = defaultTimeout;
        try {
            if (service.core != null) { // else the service was destroyed
                service.core.disconnectListener.onDisconnected();
            }
            assertTrue(Host.poll(() -> !service.vpnRunning, 5000));
            ShadowVpnBuilder.write(new byte[1]); // wakes the TunReader blocked in its read
            ShadowVpnBuilder.tun.close();
        } finally {
            Host.tearDown();
        }
    }

    /** The next packet on the tun, checked as the kernel would (checksums, addresses, ports). */
    static byte[] next(int proto, int sport, int dport) throws Exception {
        byte[] p = ShadowVpnBuilder.read(5000);
        assertNotNull("nothing written to the tun", p);
        assertTrue("bad checksum", valid(p));
        assertEquals(proto, proto(p));
        assertEquals(SERVER, src(p));
        assertEquals(APP, dst(p));
        assertEquals(dport, sport(p));
        assertEquals(sport, dport(p));
        return p;
    }

    BasePacket meshItem(int type) throws InterruptedException {
        BasePacket p = mesh.poll(5, TimeUnit.SECONDS);
        assertNotNull("nothing handed to the mesh", p);
        assertEquals(type, p.type);
        return p;
    }

    static void segment(int sport, int seq, int ack, int flags, byte[] data) throws Exception {
        ShadowVpnBuilder.write(tcp(APP, SERVER, sport, 80, seq, ack, flags, new byte[0], data));
    }

    /** SYN, SYN-ACK, ACK from the app at sequence isn; returns the SYN-ACK. */
    byte[] handshake(int sport, int isn) throws Exception {
        ShadowVpnBuilder.write(tcp(APP, SERVER, sport, 80, isn, 0, SYN, SYN_OPTIONS, new byte[0]));
        byte[] synAck = next(6, sport, 80);
        assertEquals(SYN | ACK, flags(synAck));
        assertEquals(isn + 1, ack(synAck));
        int iss = seq(synAck);
        segment(sport, isn + 1, iss + 1, ACK, new byte[0]);
        ContactPacket open = (ContactPacket) meshItem(10);
        assertEquals(sport, open.port & 0xFFFF);
        assertEquals(80, open.peerPort);
        assertEquals(SERVER, open.address);
        return synAck;
    }

    @Test
    public void tcpFlowOpensCarriesDataAndCloses() throws Exception {
        // The app's sequence numbers cross 2^32 during the exchange.
        int c = 0xFFFFFFFE;
        byte[] synAck = handshake(40000, c);
        // 65535 << 3 reaches the 256 KB receive buffer.
        assertArrayEquals(new byte[]{3}, option(synAck, 3));
        int s = seq(synAck);

        segment(40000, c + 1, s + 1, PSH | ACK, "hello".getBytes());
        assertEquals("hello", payload(meshItem(11)));
        assertEquals(c + 6, ack(next(6, 40000, 80)));

        service.core.dataListener.onFrameData((short) 40000, (short) 80, SERVER, (byte) 3, new DynamicBuffer("world".getBytes(), 0, 5, 5));
        byte[] down = next(6, 40000, 80);
        assertEquals("world", new String(data(down)));
        assertEquals(s + 1, seq(down));
        assertEquals(c + 6, ack(down));
        segment(40000, c + 6, s + 6, ACK, new byte[0]);

        // The mesh side closes first, so the service's end goes through TIME_WAIT.
        Timeouts.DEFAULT_TIMEOUT = 500;
        service.core.closeListener.onFrame((short) 40000, (short) 80, SERVER, (byte) 3);
        byte[] fin = next(6, 40000, 80);
        assertEquals(FIN | ACK, flags(fin) & (FIN | ACK));
        assertEquals(s + 6, seq(fin));
        segment(40000, c + 6, s + 7, ACK, new byte[0]);
        segment(40000, c + 6, s + 7, FIN | ACK, new byte[0]);
        assertEquals(c + 7, ack(next(6, 40000, 80)));
        assertEquals(10, service.packetRouter.find((short) 40000, SERVER, (short) 80, (byte) 6).state);
        assertTrue(Host.poll(() -> service.packetRouter.connections.isEmpty(), 5000));
    }

    @Test
    public void udpFlowCarriesDatagramsBothWaysUntilIdle() throws Exception {
        ShadowVpnBuilder.write(udp(APP, SERVER, 5353, 53, "query".getBytes()));
        ContactPacket open = (ContactPacket) meshItem(10);
        assertEquals(17, open.kind);
        assertEquals("query", payload(meshItem(11)));

        service.core.dataListener.onFrameData((short) 5353, (short) 53, SERVER, (byte) 4, new DynamicBuffer("answer".getBytes(), 0, 6, 6));
        assertEquals("answer", new String(data(next(17, 5353, 53))));

        // Ten seconds without a datagram: the tick drops the flow and tells the mesh.
        service.packetRouter.find((short) 5353, SERVER, (short) 53, (byte) 17).lastActivityMillis -= 10001;
        RoutePacket close = (RoutePacket) meshItem(12);
        assertEquals(5353, close.port);
        assertNull(service.packetRouter.find((short) 5353, SERVER, (short) 53, (byte) 17));
    }

    @Test
    public void badChecksumsAndTruncatedHeadersAreRejected() throws Exception {
        byte[] badIp = tcp(APP, SERVER, 40001, 80, 1, 0, SYN, SYN_OPTIONS, new byte[0]);
        badIp[10] ^= 1;
        byte[] badUdp = udp(APP, SERVER, 5353, 53, "query".getBytes());
        badUdp[27] ^= 1;
        byte[] shortTcp = ip(APP, SERVER, 6, new byte[]{(byte) 0x9C, 0x42, 0, 80, 0, 0, 0, 1, 0, 0}, -1);
        byte[] shortUdp = ip(APP, SERVER, 17, new byte[]{0x14, (byte) 0xE9, 0, 53}, -1);
        // a UDP length shorter than its 8-byte header, and no checksum
        byte[] zeroLengthUdp = ip(APP, SERVER, 17, new byte[]{0x14, (byte) 0xE9, 0, 53, 0, 0, 0, 0}, -1);
        for (byte[] p : new byte[][]{badIp, badUdp, shortTcp, shortUdp, zeroLengthUdp, Arrays.copyOf(badIp, 19)}) {
            ShadowVpnBuilder.write(p);
        }
        // The dispatcher goes on serving, and none of the above opened a flow or reached the mesh.
        handshake(40002, 1);
        assertEquals(1, service.packetRouter.connections.size());
    }

    @Test
    public void flowDroppedByATimerIsLeftAloneByTheNextOnTheSameTick() throws Exception {
        handshake(40003, 5000);
        service.dispatcher.submit(QueueProcessor.QueueType.HIGH, new Task() {
            @Override
            public void execute() {
                // A long-lived flow in FIN_WAIT_1 whose persist timer (drop) and 2MSL timer (drop)
                // both run out on the next tick.
                StreamSender flow = service.packetRouter.find((short) 40003, SERVER, (short) 80, (byte) 6);
                ReflectionHelpers.setField(flow, "lastReceiveTime", 0L);
                flow.state = 6;
                flow.eventTimes[Timeouts.PERSIST] = 1;
                flow.eventTimes[Timeouts.TWO_MSL] = 1;
            }
        });
        assertEquals(RST | ACK, flags(next(6, 40003, 80)));
        assertTrue(Host.poll(() -> service.packetRouter.connections.isEmpty(), 5000));
        handshake(40004, 1);
    }

    @Test
    public void bytesLeftOfTheWindowAreNotHandedOnAgain() throws Exception {
        int c = 7000;
        int s = seq(handshake(40005, c));
        segment(40005, c + 1, s + 1, PSH | ACK, "hello".getBytes());
        assertEquals("hello", payload(meshItem(11)));
        // A duplicate lies wholly left of the window, and a resend that overlaps what was taken
        // carries only " world" as new data.
        segment(40005, c + 1, s + 1, PSH | ACK, "hello".getBytes());
        segment(40005, c + 1, s + 1, PSH | ACK, "hello world".getBytes());
        assertEquals(" world", payload(meshItem(11)));
    }

    /** NOP, NOP and a timestamp option holding tsval and tsecr. */
    static byte[] ts(int tsval, int tsecr) {
        return ByteBuffer.allocate(12).put(new byte[]{1, 1, 8, 10}).putInt(tsval).putInt(tsecr).array();
    }

    /** A SYN's options stamped tsval: SYN_OPTIONS and the timestamp. */
    static byte[] synOptions(int tsval) {
        return ByteBuffer.allocate(20).put(SYN_OPTIONS).put(ts(tsval, 0)).array();
    }

    static int tsval(byte[] p) {
        return ByteBuffer.wrap(option(p, 8)).getInt();
    }

    /**
     * SYN and ACK from an app that stamps them synTs and ackTs, the ACK sent pauseMillis after the
     * SYN-ACK that it echoes; returns the SYN-ACK.
     */
    byte[] tsHandshake(int sport, int isn, int synTs, int ackTs, long pauseMillis) throws Exception {
        ShadowVpnBuilder.write(tcp(APP, SERVER, sport, 80, isn, 0, SYN, synOptions(synTs), new byte[0]));
        byte[] synAck = next(6, sport, 80);
        Thread.sleep(pauseMillis);
        ShadowVpnBuilder.write(tcp(APP, SERVER, sport, 80, isn + 1, seq(synAck) + 1, ACK, ts(ackTs, tsval(synAck)), new byte[0]));
        assertEquals(sport, ((ContactPacket) meshItem(10)).port & 0xFFFF);
        return synAck;
    }

    @Test
    public void timestampsEqualToTheLastAreTakenAndOursNeverGoBack() throws Exception {
        // The app stamps all its segments in one clock tick, and acks the SYN-ACK 300 ms late.
        int c = 9000;
        byte[] synAck = tsHandshake(40006, c, 1000, 1000, 300);
        int s = seq(synAck), echo = tsval(synAck);
        ShadowVpnBuilder.write(tcp(APP, SERVER, 40006, 80, c + 1, s + 1, PSH | ACK, ts(1000, echo), "hello".getBytes()));
        assertEquals("hello", payload(meshItem(11)));
        byte[] ack = next(6, 40006, 80);
        // The app resends its SYN, which draws a lone ACK; then data comes from the mesh.
        ShadowVpnBuilder.write(tcp(APP, SERVER, 40006, 80, c, 0, SYN, synOptions(1000), new byte[0]));
        byte[] loneAck = next(6, 40006, 80);
        assertEquals(c + 6, ack(loneAck));
        service.core.dataListener.onFrameData((short) 40006, (short) 80, SERVER, (byte) 3, new DynamicBuffer("world".getBytes(), 0, 5, 5));
        byte[] down = next(6, 40006, 80);
        assertEquals("world", new String(data(down)));
        int[] stamps = {echo, tsval(ack), tsval(loneAck), tsval(down)};
        for (int i = 1; i < stamps.length; i++) {
            assertTrue(Arrays.toString(stamps), stamps[i] - stamps[i - 1] >= 0);
        }
    }

    @Test
    public void segmentWithoutAckWhileSynReceivedWaitsForTheAck() throws Exception {
        // The ACK's timestamp is older than the SYN's, so it is refused and the flow stays in
        // SYN_RECEIVED (state 3).
        int c = 11000;
        byte[] synAck = tsHandshake(40007, c, 1000, 999, 0);
        int s = seq(synAck), echo = tsval(synAck);
        ShadowVpnBuilder.write(tcp(APP, SERVER, 40007, 80, c + 1, 0, PSH, ts(1000, echo), "hello".getBytes()));
        // A datagram sent after it reaches the mesh first.
        ShadowVpnBuilder.write(udp(APP, SERVER, 5353, 53, "query".getBytes()));
        assertEquals(17, ((ContactPacket) meshItem(10)).kind);
        assertEquals("query", payload(meshItem(11)));
        ShadowVpnBuilder.write(tcp(APP, SERVER, 40007, 80, c + 6, s + 1, ACK, ts(1000, echo), new byte[0]));
        assertEquals("hello", payload(meshItem(11)));
        assertNull(mesh.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void destroyingTheServiceStopsTheVpn() throws Exception {
        Host.kill(EvneraService.class);
        assertFalse(service.vpnRunning);
    }

    @Test
    public void segmentsArrivingOutOfOrderAreHandedOnWhenTheGapFills() throws Exception {
        int c = 13000;
        int s = seq(handshake(40008, c));
        segment(40008, c + 6, s + 1, PSH | ACK, " world".getBytes());
        segment(40008, c + 1, s + 1, ACK, "hello".getBytes());
        String got = payload(meshItem(11));
        while (got.length() < 11) {
            got += payload(meshItem(11));
        }
        assertEquals("hello world", got);
    }

    static String payload(BasePacket p) {
        BaseBuffer b = ((EndpointPacket) p).payload;
        return new String(b.array(), b.mark(), b.position() - b.mark());
    }
}
