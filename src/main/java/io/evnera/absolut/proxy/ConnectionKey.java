/*
 * Identifies a proxied connection by a sequence id plus destination port, destination address and
 * protocol. Value equality and hashing let it serve as a HashMap key.
 */
package io.evnera.absolut.proxy;

import io.evnera.absolut.util.ByteUtils;

/**
 * Object that stores the details of a TCP/UDP connection for proxying.
 */
public final class ConnectionKey {
    private int id;
    private short destPort;
    private int destIp;
    public byte protocol;

    public ConnectionKey(
            int id,
            short destPort,
            int destIp,
            byte protocol) {
        this.id = id;
        this.destPort = destPort;
        this.destIp = destIp;
        this.protocol = protocol;
    }

    @Override
    public final boolean equals(Object o) {
        ConnectionKey other = (ConnectionKey) o;
        return this.id == other.id && this.destPort == other.destPort && this.destIp == other.destIp && this.protocol == other.protocol;
    }

    @Override
    public final int hashCode() {
        // The hash is built in a long and only the low 32 bits are kept on return. destPort and
        // protocol are signed, so port 65535 adds -1, not 65535.
        long x = 31L + id;
        x = 31 * x + destPort;
        x = 31 * x + destIp;
        x = 31 * x + protocol;
        return (int) x;
    }

    @Override
    public final String toString() {
        return String.format("{ id: %d, dest_port: %d, dest_ip: %d, protocol: %d }", id, ByteUtils.unsignedShort(destPort), ByteUtils.unsignedInt(destIp), protocol);
    }
}
