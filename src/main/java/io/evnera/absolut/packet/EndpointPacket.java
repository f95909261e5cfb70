/*
 * Base-branch packet with type code 11 holding addressing fields and a payload. It stores
 * payload.copy() instead of the caller's buffer, so payload must not be null; unlike the session
 * packet, there is no null check.
 */
package io.evnera.absolut.packet;

import io.evnera.absolut.buffer.BaseBuffer;

public final class EndpointPacket extends BasePacket {
    public byte kind;
    public short port;
    public int address;
    public short peerPort;
    public BaseBuffer payload;

    public EndpointPacket(short port, int address, short peerPort, byte kind, BaseBuffer payload) {
        this.type = 11;
        this.port = port;
        this.address = address;
        this.peerPort = peerPort;
        this.kind = kind;
        this.payload = payload.copy();
    }
}
