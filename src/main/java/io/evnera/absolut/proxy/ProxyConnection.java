package io.evnera.absolut.proxy;

import io.evnera.absolut.link.NioDispatcher;
import io.evnera.absolut.buffer.BaseBuffer;

import java.net.InetSocketAddress;

/**
 * Interface for a proxied connection (TCP or UDP).
 */
public interface ProxyConnection {

    /**
     * openProxy calls setDispatcher, then setRemoteAddress, then touch, in that order.
     */
    void setDispatcher(NioDispatcher dispatcher);

    /**
     * Sends buf over this connection.
     */
    void send(BaseBuffer buf);


    void setRemoteAddress(InetSocketAddress addr);

    /**
     * Requests that this connection be closed.
     */
    void requestClose();

    /**
     * Returns the key of this connection.
     */
    ConnectionKey getKey();

    /**
     * Marks the connection as recently used.
     */
    void touch();

    /**
     * Retrieves the last activity timestamp of this connection.
     */
    long getLastActivity();

}
