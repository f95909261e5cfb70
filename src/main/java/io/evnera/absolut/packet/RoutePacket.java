/*
 * Base-branch packet with type code 12 holding a kind byte, an int address and two short ports,
 * assigned exactly as passed.
 */
package io.evnera.absolut.packet;

public final class RoutePacket extends BasePacket {
    public byte kind;
    public short port;
    public int address;
    public short peerPort;

    public RoutePacket(short port, int address, short peerPort, byte kind) {
        this.type = 12;
        this.port = port;
        this.address = address;
        this.peerPort = peerPort;
        this.kind = kind;
    }
}
