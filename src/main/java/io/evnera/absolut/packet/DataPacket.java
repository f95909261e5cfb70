/*
 * Control packet with type code 2 holding the same kind, address and two port fields as the
 * contact and route packets, stored as passed.
 */
package io.evnera.absolut.packet;

public final class DataPacket extends ControlPacket {
    public byte kind;
    public short port;
    public int address;
    public short peerPort;

    public DataPacket(short port, int address, short peerPort, byte kind) {
        this.type = 2;
        this.port = port;
        this.address = address;
        this.peerPort = peerPort;
        this.kind = kind;
    }
}
