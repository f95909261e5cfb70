/*
 * Shared base for TCP operations that holds the link and edits its channel's interest set on a
 * selector.
 */
package io.evnera.absolut.net.op.tcp;

import io.evnera.absolut.link.Link;
import io.evnera.absolut.link.TcpLink;
import io.evnera.absolut.net.op.ChannelOperation;

import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

public abstract class TcpOperation extends ChannelOperation {

    protected TcpLink link = null;

    public TcpOperation(TcpLink link, byte opCode) {
        this.link = link;
        this.opCode = opCode;
    }

    @Override
    public final Link getLink() {
        return link;
    }

    /**
     * Ors ops into an existing key, or registers the channel with the link as attachment when none
     * exists, so the first operation creates the key.
     */
    public final void addInterest(Selector selector, int ops) throws ClosedChannelException {
        SelectionKey key = link.getChannel().keyFor(selector);
        if (key != null) {
            key.interestOps(key.interestOps() | ops);
        } else {
            link.getChannel().register(selector, ops, link);
        }
    }

    /**
     * Clears only the given bits and keeps the others; a missing key throws CancelledKeyException.
     * Example: READ|WRITE minus WRITE leaves READ.
     */
    public final void removeInterest(Selector selector, int ops) {
        SelectionKey key = link.getChannel().keyFor(selector);
        if (key == null) throw new CancelledKeyException();
        key.interestOps(key.interestOps() & ~ops);
    }

}
