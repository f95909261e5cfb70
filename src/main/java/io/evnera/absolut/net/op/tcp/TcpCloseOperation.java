/*
 * Closes a TCP link's channel, then notifies its listener, finishing in one step.
 */
package io.evnera.absolut.net.op.tcp;

import io.evnera.absolut.link.TcpLink;

import java.io.IOException;
import java.nio.channels.Selector;

public final class TcpCloseOperation extends TcpOperation {

    public TcpCloseOperation(TcpLink link) {
        super(link, (byte) 0);
    }

    @Override
    public final boolean start(Selector selector) throws IOException {

        // The listener sees an already closed channel; returning false means no resume follows.
        link.getChannel().close();
        link.listener.onLinkClosed(link);

        return false;
    }

    @Override
    public final boolean resume(Selector selector) {
        throw new UnsupportedOperationException();
    }
}
