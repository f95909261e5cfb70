package io.evnera.absolut.net.op.udp;

import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.link.UdpLink;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * Sends one datagram through the socket to an explicit target, not through the channel's connected
 * peer. Write interest is dropped after that single send.
 */
public final class UdpSendOperation extends UdpOperation {

    private BaseBuffer buffer = null;
    private SocketAddress target = null;

    public UdpSendOperation(UdpLink link, SocketAddress target, BaseBuffer buffer) {
        super(link, (byte) 5);
        this.buffer = buffer;
        this.target = target;
    }

    // start write
    @Override
    public final boolean start(Selector selector) throws ClosedChannelException {

        // add channel write interest
        addInterest(selector, SelectionKey.OP_WRITE);

        // wait until writable
        return true;
    }

    // resume write
    @Override
    public final boolean resume(Selector selector) throws IOException {

        // bytes length
        final byte[] data = buffer.getBuffer().array();
        // The data length is read before the flip; any non-empty data makes resume return true;
        // a send failure propagates as IOException.
        final int length = buffer.position();

        // change buffer mode to read mode
        ((Buffer) buffer.getBuffer()).flip();

        // datagram packet
        DatagramPacket packet = new DatagramPacket(data, length, target);

        // write data to channel
        link.socket.send(packet);

        // remove interest
        removeWriteInterest(selector);

        // check sent result
        return length > 0;
    }

}
