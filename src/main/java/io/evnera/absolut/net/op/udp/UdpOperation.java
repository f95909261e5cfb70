/*
 * Base for UDP operations that holds the link and adjusts its channel's selector interest.
 */
package io.evnera.absolut.net.op.udp;

import io.evnera.absolut.link.Link;
import io.evnera.absolut.link.UdpLink;
import io.evnera.absolut.net.op.ChannelOperation;

import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

public abstract class UdpOperation extends ChannelOperation {

    protected UdpLink link = null;

    public UdpOperation(UdpLink link, byte opCode) {
        this.link = link;
        this.opCode = opCode;
    }

    @Override
    public final Link getLink() {
        return link;
    }

    /**
     * Adds bits to the existing key, or on first use registers the channel with the link attached.
     */
    public final void addInterest(Selector selector, int ops) throws ClosedChannelException {

        SelectionKey key = link.channel.keyFor(selector);
        if (key != null) {
            key.interestOps(key.interestOps() | ops);
        } else {
            link.channel.register(selector, ops, link);
        }
    }

    /**
     * Removes only OP_WRITE and keeps read interest; a missing key throws CancelledKeyException.
     */
    public final void removeWriteInterest(Selector selector) {

        SelectionKey key = link.channel.keyFor(selector);
        if (key == null) throw new CancelledKeyException();
        key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
    }

}
