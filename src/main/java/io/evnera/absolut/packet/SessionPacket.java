/*
 * Control packet with type code 0 carrying addressing fields and an optional payload. A null
 * payload leaves the field null; otherwise it stores payload.copy() instead of the given buffer.
 */
package io.evnera.absolut.packet;

import io.evnera.absolut.buffer.BaseBuffer;

public final class SessionPacket extends ControlPacket {
    public byte kind;
    public short port;
    public int address;
    public short peerPort;
    public BaseBuffer payload;

    public SessionPacket(short port, int address, short peerPort, byte kind, BaseBuffer payload) {
        this.type = 0;
        this.port = port;
        this.address = address;
        this.peerPort = peerPort;
        this.kind = kind;
        if (payload != null) this.payload = payload.copy();
    }
}
