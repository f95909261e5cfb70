package io.evnera.absolut.packet2;

import io.evnera.absolut.net.field.BytesField;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PacketTest {

    @Test
    public void forwardPacketPrintsItsPayloadLength() {
        ForwardPacket packet = new ForwardPacket();
        assertEquals("{ packet: null }", packet.toString());
        packet.packet = new BytesField(0, new byte[]{1, 2, 3});
        assertEquals("{ packet: 3 }", packet.toString());
    }
}
