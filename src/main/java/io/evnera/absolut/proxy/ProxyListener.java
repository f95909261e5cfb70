package io.evnera.absolut.proxy;

import io.evnera.absolut.buffer.BaseBuffer;

/**
 * Callbacks through which proxied connections report their events.
 */
public interface ProxyListener {

    /**
     * Abstract classes, not interfaces; ProxyManager holds one instance of each.
     */
    public static abstract class DataCallback {

        public abstract void onData(ConnectionKey key, BaseBuffer buf);
    }

    public static abstract class ConnectionCallback {

        public abstract void onClosed(ConnectionKey key);
    }
}
