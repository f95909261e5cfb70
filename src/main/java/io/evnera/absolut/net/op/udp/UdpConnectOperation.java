/*
 * Optionally connects a UDP channel to one address and registers it for reads, all within start.
 */
package io.evnera.absolut.net.op.udp;

import io.evnera.absolut.link.UdpLink;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

public final class UdpConnectOperation extends UdpOperation {

    private InetSocketAddress address = null;

    public UdpConnectOperation(UdpLink link, InetSocketAddress address) {
        super(link, (byte) 4);
        this.address = address;
    }

    // start connect
    @Override
    public final boolean start(Selector selector) throws IOException {

        // start channel connection
        if (address != null) {
            // A null address leaves the channel unconnected, but it is still registered for reads.
            link.channel.connect(address);
        }

        // add socket read interest
        addInterest(selector, SelectionKey.OP_READ);

        // Returns false: the whole step finishes here, and resume is unsupported.
        return false;
    }

    // resume connect
    @Override
    public final boolean resume(Selector selector) {
        throw new UnsupportedOperationException();
    }

}
