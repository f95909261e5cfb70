package io.evnera.absolut.net.op.udp;

import io.evnera.absolut.link.UdpLink;

import java.io.IOException;
import java.nio.channels.Selector;

public final class UdpCloseOperation extends UdpOperation {

    public UdpCloseOperation(UdpLink channel) {
        super(channel, (byte) 3);
    }

    @Override
    public final boolean start2(Selector selector) throws IOException {

        // Closes both the channel and the socket before notifying the listener; false since
        // nothing waits for resume.
        channel.channel.close();
        channel.socket.close();

        channel.listener.onLinkClosed(channel);

        return false;
    }

    @Override
    public final boolean resume(Selector selector) {
        throw new UnsupportedOperationException();
    }
}
