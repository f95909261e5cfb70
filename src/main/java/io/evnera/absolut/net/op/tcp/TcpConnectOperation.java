/*
 * Begins a TCP connect, waits for connect readiness, then finishes it and switches the channel to
 * read interest.
 */
package io.evnera.absolut.net.op.tcp;

import io.evnera.absolut.link.TcpLink;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

public final class TcpConnectOperation extends TcpOperation {

    private InetSocketAddress address = null;

    public TcpConnectOperation(TcpLink link, InetSocketAddress address) {
        super(link, (byte) 1);
        this.address = address;
    }

    // start connect
    @Override
    public final boolean start(Selector selector) throws IOException {

        // start channel connection
        link.getChannel().connect(address);

        // add socket connect interest
        addInterest(selector, SelectionKey.OP_CONNECT);

        // wait for the connection to complete
        return true;
    }

    // resume connect
    @Override
    public final boolean resume(Selector selector) throws IOException {

        // finishConnect returns false while the connection is still pending; connect interest is
        // dropped either way.
        boolean isComplete = link.getChannel().finishConnect();

        // remove connect interest
        removeInterest(selector, SelectionKey.OP_CONNECT);

        // Read interest is added only once connected, so the selector reports reads only for a
        // connected channel.
        if (isComplete) {
            addInterest(selector, SelectionKey.OP_READ);
        }

        return isComplete;
    }

}
