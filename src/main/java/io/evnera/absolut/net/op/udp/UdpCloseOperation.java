/*
 * Closes a UDP link's channel and socket, then reports the closure to its listener, with no resume
 * step.
 */
package io.evnera.absolut.net.op.udp;

import io.evnera.absolut.link.UdpLink;

import java.io.IOException;
import java.nio.channels.Selector;

public final class UdpCloseOperation extends UdpOperation {

    public UdpCloseOperation(UdpLink link) {
        super(link, (byte) 3);
    }

    @Override
    public final boolean start(Selector selector) throws IOException {

        link.channel.close();
        link.socket.close();

        // The listener is told only after both closes succeed; an IOException from either skips
        // this call.
        link.listener.onLinkClosed(link);

        return false;
    }

    @Override
    public final boolean resume(Selector selector) {
        throw new UnsupportedOperationException();
    }
}
