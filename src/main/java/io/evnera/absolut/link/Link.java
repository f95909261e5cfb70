/*
 * Base for a non-blocking connection driven by NioDispatcher. Subclasses turn connect, send and
 * close requests into operations and submit them to the dispatcher given by setDispatcher. The
 * dispatcher parks a waiting connect in connectRequest and waiting writes in pendingWrites until
 * the selector reports the channel ready.
 */
package io.evnera.absolut.link;

import io.evnera.absolut.net.op.ChannelOperation;
import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.buffer.DynamicBuffer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.LinkedList;

public abstract class Link {
    public LinkListener listener = null;
    LinkedList<ChannelOperation> pendingWrites = new LinkedList<>();
    ChannelOperation connectRequest = null;
    protected NioDispatcher dispatcher = null;
    protected InetSocketAddress remoteAddress = null;
    protected BaseBuffer buffer = null;
    protected int bufferSize;

    /**
     * Allocates the receive buffer at the given size, and subclasses read into it.
     */
    public Link(int size, LinkListener listener) {
        this.bufferSize = size;
        this.buffer = new DynamicBuffer(bufferSize);
        this.listener = listener;
    }

    /**
     * Empties pendingWrites and returns how many were dropped, so the dispatcher can lower its
     * waiting count by the same number. It takes no lock itself.
     */
    public final int drainPendingCount() {
        int count = pendingWrites.size();
        pendingWrites.clear();
        return count;
    }

    public final void setDispatcher(NioDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void setRemoteAddress(InetSocketAddress target) {
        this.remoteAddress = target;
    }

    abstract public boolean isConnected();

    abstract public void requestClose();

    abstract public int readData() throws IOException;

    public interface LinkListener {
        void onDataReceived(Link link, BaseBuffer buffer);
        void onLinkClosed(Link link);
    }
}
