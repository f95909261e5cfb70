/*
 * Checks three rules the VPN packet code rests on. Three checksum routines, for the IPv4 header,
 * TCP and the PacketCodec path, must fold a sum's carry until none is left. Ipv4Parser must parse
 * a UDP packet whose payload is above 32767 bytes. SequenceComparator must order 32-bit sequence
 * numbers across the wrap from 0xFFFFFFFF to 0.
 */
package io.evnera.absolut.sender;

import static org.junit.Assert.*;

import io.evnera.absolut.buffer.DynamicBuffer;
import io.evnera.absolut.h.e.ipv4.Ipv4Parser;
import io.evnera.absolut.h.e.ipv4.PacketCodec;
import io.evnera.absolut.h.e.ipv4.TcpPackets;
import io.evnera.host.Ip;

import org.junit.Test;

/**
 * Rules the VPN packet stack rests on: one's-complement checksums and sequence number order.
 */
public class VpnStackTest {

    /** 20 bytes whose words sum, with the pseudo-header part added, to 0x1FFFF. */
    static DynamicBuffer summingTo1FFFF(int pseudoHeader) {
        // w makes pseudoHeader + w equal 0xFFFF, so with the words 0xFFFF and 0x0001 the total is
        // 0x1FFFF; for pseudoHeader 26, w is 0xFFE5.
        int w = 0xFFFF - pseudoHeader;
        byte[] b = {(byte) 0xFF, (byte) 0xFF, (byte) (w >> 8), (byte) w, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        return new DynamicBuffer(b, 0, 20, 20);
    }

    @Test
    public void checksumsFoldTheCarryTwice() throws Exception {
        // 0x1FFFF folds to 0x10000, which carries again: 0x0001, so the checksum is 0xFFFE.
        assertEquals((short) 0xFFFE, Ipv4Parser.Ipv4Header.computeChecksum(summingTo1FFFF(0), 0, 20));
        // With the two trailing arguments zero, the pseudo-header part is the protocol plus the
        // 20-byte length: 6 + 20 for TCP, 17 + 20 below.
        assertEquals((short) 0xFFFE, TcpPackets.computeChecksum(summingTo1FFFF(6 + 20), 0, 20, 0, 0));
        assertEquals((short) 0xFFFE, PacketCodec.computeChecksum(summingTo1FFFF(17 + 20), 0, 20, 0, 0));
    }

    @Test
    public void packetsOf32KBAndMoreParse() throws Exception {
        // 40000 is above 32767, the largest signed 16-bit value, so its length fields only come
        // out right when read as unsigned.
        byte[] p = Ip.udp(0x0A000001, 0xC6336407, 5353, 53, new byte[40000]);
        Ipv4Parser.Packet packet = Ipv4Parser.parse(new DynamicBuffer(p, 0, p.length, p.length), 0);
        assertEquals(40000, ((PacketCodec.SecuredPacket) packet.getBody()).getPayload().getLength());
    }

    @Test
    public void sequenceNumbersKeepTheirOrderAcrossTheWrap() {
        // 0xFFFFFFF0 comes before 0x10 because moving forward from it reaches 0x10 after only 0x20
        // steps.
        assertTrue(SequenceComparator.isLess(0xFFFFFFF0, 0x10));
        assertTrue(SequenceComparator.isLessOrEqual(0xFFFFFFFF, 0));
        assertTrue(SequenceComparator.isGreater(0x10, 0xFFFFFFF0));
        assertTrue(SequenceComparator.isGreaterOrEqual(0, 0xFFFFFFFF));
        assertTrue(SequenceComparator.isLessOrEqual(5L, 5L));
    }
}
