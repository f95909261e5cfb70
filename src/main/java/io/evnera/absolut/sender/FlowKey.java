/*
 * Value key for a flow built from source port, destination IP, destination port and protocol.
 * equals and hashCode use all four fields so it can key a hash map, and toString prints the ports
 * and address as unsigned numbers.
 */
package io.evnera.absolut.sender;

import io.evnera.absolut.util.ByteUtils;

/*
 Identifies a flow by source port, destination address and protocol.
 */
public final class FlowKey {

    private short sourcePort;
    private int destIp;
    private short destPort;
    private byte protocol;

    public FlowKey(
            short sourcePort,
            int destIp,
            short destPort,
            byte protocol) {

        this.sourcePort = sourcePort;
        this.destIp = destIp;
        this.destPort = destPort;
        this.protocol = protocol;
    }


    @Override
    public final boolean equals(Object o) {
        FlowKey other = (FlowKey) o;
        return this.sourcePort == other.sourcePort && this.destIp == other.destIp && this.destPort == other.destPort && this.protocol == other.protocol;
    }

    @Override
    public final int hashCode() {
        // Int arithmetic wraps on overflow. The short and byte fields add their signed values, so
        // port 65535 contributes -1.
        int x = 31 + this.sourcePort;
        x = 31 * x + this.destIp;
        x = 31 * x + this.destPort;
        x = 31 * x + this.protocol;
        return x;
    }

    @Override
    public final String toString() {
        return String.format("{ protocol: %d, source_port: %d, dest_port: %d , dest_ip: %d}", this.protocol , ByteUtils.unsignedShort(this.sourcePort), ByteUtils.unsignedShort(this.destPort),
                ByteUtils.unsignedInt(this.destIp));
    }
}
