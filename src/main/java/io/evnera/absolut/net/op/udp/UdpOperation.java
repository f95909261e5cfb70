package io.evnera.absolut.net.op.udp;

import io.evnera.absolut.link.Link;
import io.evnera.absolut.link.UdpLink;
import io.evnera.absolut.net.op.ChannelOperation;

import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

public abstract class UdpOperation extends ChannelOperation {

    protected UdpLink channel = null;

    public UdpOperation(UdpLink channel, byte opCode) {
        this.channel = channel;
        this.opCode = opCode;
    }

    @Override
    public final Link getChannel() {
        return channel;
    }

    /**
     * ORs ops into the existing key; with no key yet, registers with the link as attachment, so
     * ready keys resolve back to this link.
     */
    public final void addInterest(Selector selector, int ops) throws ClosedChannelException {

        SelectionKey key = channel.channel.keyFor(selector);
        if (key != null) {
            key.interestOps(key.interestOps() | ops);
        } else {
            channel.channel.register(selector, ops, channel);
        }
    }

    /**
     * Clears only OP_WRITE and keeps read interest; throws CancelledKeyException if the channel
     * has no key on this selector.
     */
    public final void removeWriteInterest(Selector selector) {

        SelectionKey key = channel.channel.keyFor(selector);
        if (key == null) throw new CancelledKeyException();
        key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
    }

}
