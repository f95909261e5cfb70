package io.evnera.absolut.proxy;

import io.evnera.absolut.link.Link;
import io.evnera.absolut.link.UdpLink;
import io.evnera.absolut.buffer.DynamicBuffer;

import java.io.IOException;

/**
 * A UdpLink that records a last-activity time for ProxyManager's idle expiry (10 s for UDP).
 */
public final class UdpProxy extends UdpLink implements ProxyConnection {

    private ConnectionKey key;
    private long lastActivity;

    /**
     * Initializes the UdpLink by also assigning it a key, which identifies the connection in the ProxyManager.
     *
     * @param key      key identifying the connection in the ProxyManager's "connections" map
     * @param listener callback object containing hooks for when the state of the UdpProxy and its underlying socket changes
     */
    public UdpProxy(ConnectionKey key, Link.LinkListener listener) throws IOException {
        super(listener, 7950);
        this.key = key;
        this.lastActivity = System.currentTimeMillis();
    }

    /**
     * Reads data from the socket and passes what was read to the listener.
     */
    @Override
    public final int readData() throws IOException {

        int read = super.readData();

        // The listener gets the bytes from 0 to position; clear then resets the buffer for the
        // next read.
        DynamicBuffer packetBuffer = new DynamicBuffer(this.buffer, 0, this.buffer.position(), this.buffer.position());
        this.listener.onDataReceived(this, packetBuffer);
        this.buffer.clear();

        return read;
    }

    @Override
    public final ConnectionKey getKey() {
        return this.key;
    }

    /**
     * readData itself does not call this; ProxyManager touches after its posted task delivers the
     * data.
     */
    @Override
    public final void touch() {
        this.lastActivity = System.currentTimeMillis();
    }

    @Override
    public final long getLastActivity() {
        return this.lastActivity;
    }

}
