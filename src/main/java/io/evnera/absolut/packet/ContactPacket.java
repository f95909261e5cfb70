/*
 * Base-branch packet with type code 10 carrying a kind byte, an int address and two short ports,
 * all stored exactly as passed.
 */
package io.evnera.absolut.packet;

public final class ContactPacket extends BasePacket {
    public byte kind;
    public short port;
    public int address;
    public short peerPort;

    public ContactPacket(short port, int address, short peerPort, byte kind) {
        this.type = 10;
        this.port = port;
        this.address = address;
        this.peerPort = peerPort;
        this.kind = kind;
    }
}
