/*
 * Writes a buffer through the UDP link's channel once the selector reports it writable, then
 * clears write interest.
 */
package io.evnera.absolut.net.op.udp;

import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.link.UdpLink;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

public final class UdpWriteOperation extends UdpOperation {

    private BaseBuffer buffer = null;

    public UdpWriteOperation(UdpLink link, BaseBuffer buffer) {
        // Uses op code 5, the same value UdpSendOperation passes.
        super(link, (byte) 5);
        this.buffer = buffer;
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

        int byteWritten = 0;
        boolean isComplete = false;

        // change buffer mode to read mode
        ((Buffer) buffer.getBuffer()).flip();

        // write data to channel
        while (buffer.getBuffer().hasRemaining()) {
            // DatagramChannel.write needs a connected channel; the loop sums bytes until the
            // flipped buffer is drained.
            byteWritten += link.channel.write(buffer.getBuffer());
        }

        // remove interest
        removeWriteInterest(selector);

        // True once any byte was written; an empty buffer yields false.
        if (byteWritten > 0) {
            isComplete = true;
        }

        return isComplete;
    }

}
