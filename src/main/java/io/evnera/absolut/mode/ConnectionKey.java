/*
 * Key for a client-mode flow made of source port, mesh key, destination port and protocol. All
 * four fields are private and only set by the constructor.
 */
package io.evnera.absolut.mode;

public final class ConnectionKey {
    private short srcPort;
    private int meshKey;
    private short dstPort;
    private byte protocol;

    public ConnectionKey(short srcPort, int meshKey, short dstPort, byte protocol) {
        this.srcPort = srcPort;
        this.meshKey = meshKey;
        this.dstPort = dstPort;
        this.protocol = protocol;
    }

    @Override
    public final boolean equals(Object o) {
        ConnectionKey other = (ConnectionKey) o;
        return srcPort == other.srcPort && meshKey == other.meshKey && dstPort == other.dstPort && protocol == other.protocol;
    }

    @Override
    public final int hashCode() {
        // Folds the fields with multiplier 31 in int arithmetic, so large values wrap around; e.g.
        // srcPort 1, meshKey 0, dstPort 2, protocol 3 gives ((32*31+0)*31+2)*31+3 = 953377.
        return (((srcPort + 31) * 31 + meshKey) * 31 + dstPort) * 31 + protocol;
    }
}
