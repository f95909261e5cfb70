/*
 * Opens TCP or UDP proxy links toward a destination, gives each a fresh ConnectionKey, and reports
 * their data and closure through dataCallback and connectionCallback. openProxy builds one link
 * listener per key, and that listener turns link events into LOW-priority message-thread tasks
 * that act only while the key is still present in connections. A timer posts a sweep every 10
 * seconds that closes idle connections. A failed link setup runs evictOldest and then retries.
 * Both callbacks are called without a null check, so they must be set before any connection closes
 * or receives data.
 */
package io.evnera.absolut.proxy;

import io.evnera.absolut.base.Task;
import io.evnera.absolut.base.log.LogManager;
import io.evnera.absolut.base.log.object.WifiConnectionLog;
import io.evnera.absolut.base.thread.QueueProcessor;
import io.evnera.absolut.link.Link;
import io.evnera.absolut.link.NioDispatcher;
import io.evnera.absolut.packet2.MeshMessageThread;
import io.evnera.absolut.util.ByteUtils;
import io.evnera.absolut.buffer.BaseBuffer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TimerTask;

/**
 * The shown link callbacks and the expiry sweep change the map only from tasks posted to the
 * MeshMessageThread, never from the timer or link threads.
 */
public final class ProxyManager implements ProxyListener {
    public ProxyListener.DataCallback dataCallback;
    public ProxyListener.ConnectionCallback connectionCallback;
    /**
     * Incremented before each key is built, so every attempt in openProxy, retries included, gets
     * a new id.
     */
    private int sequence = 0;
    /**
     * The listener tasks treat a key as live only while it is present here.
     */
    public HashMap<ConnectionKey, ProxyConnection> connections = new HashMap<>();
    private NioDispatcher nioDispatcher;
    MeshMessageThread messageThread;
    public java.util.Timer timer;

    public ProxyManager(NioDispatcher nioDispatcher) {
        this.nioDispatcher = nioDispatcher;
        this.messageThread = MeshMessageThread.getInstance();

        this.timer = new java.util.Timer();

        // check for expired connections every 10 seconds
        final long PERIOD = 10000;

        // The first sweep runs 10 s after construction and then every 10 s. Fixed-rate scheduling
        // catches up on late runs instead of drifting.
        this.timer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public final void run() {
                        // The timer thread only posts; the sweep itself runs as a HIGH-priority
                        // MeshMessageThread task.
                        messageThread.submit(QueueProcessor.QueueType.HIGH, new Task() {
                            @Override
                            public final void execute() {
                                LogManager logManager = LogManager.getInstance();
                                // The count is read before this sweep closes anything, so the
                                // logged number still includes the connections it is about to
                                // remove.
                                int proxyNum = connections.size();
                                synchronized (LogManager.LOCK) {
                                    // Reports only when a connection log exists and its type is
                                    // AP.
                                    if (logManager.connectionLog != null && logManager.connectionLog.conn_type().equals(WifiConnectionLog.Connection_Type.AP)) {
                                        logManager.connectionLog.on_proxy_number_update(proxyNum);
                                    }
                                }
                                ProxyManager proxyManager = ProxyManager.this;
                                long currentTime = System.currentTimeMillis();
                                // iterate through a temporary copy of the connections because we might be removing some of them in runtime
                                List<ProxyConnection> connectionList = new ArrayList<>(proxyManager.connections.values());
                                for (ProxyConnection conn : connectionList) {
                                    // Example: a UDP connection last touched 12000 ms ago is
                                    // closed, because 12000 >= 10000. A TCP connection of the same
                                    // age stays open until it reaches 300000 ms.
                                    long elapsed = currentTime - conn.getLastActivity();
                                    if (conn instanceof TcpProxy) {
                                        // TCP is idle if elapsed time since last activity was 5 min. or more
                                        if (elapsed >= 300000) {
                                            // The connection is closed first so its key leaves the
                                            // map, then reported. A ProxyConnection that is
                                            // neither TcpProxy nor UdpProxy is never expired here.
                                            proxyManager.closeConnection(conn.getKey());
                                            proxyManager.connectionCallback.onClosed(conn.getKey());
                                        }
                                    } else if (conn instanceof UdpProxy) {
                                        // UDP is idle if elapsed time since last activity was 10 s or more
                                        if (elapsed >= 10000) {
                                            proxyManager.closeConnection(conn.getKey());
                                            proxyManager.connectionCallback.onClosed(conn.getKey());
                                        }
                                    }
                                }
                            }
                        });
                    }
                },
                PERIOD,
                PERIOD);
    }

    /**
     * Sorts a snapshot by last activity in ascending order, so the least recently used come first,
     * then closes and reports them in that order. cnt rises after each close and the loop stops
     * once it exceeds 100, so at most 101 connections are closed; if there are fewer, all are
     * closed.
     */
    private void evictOldest() {
        // try to free up resources by closing a few of the oldest connections
        List<ProxyConnection> list = new ArrayList<>(this.connections.values());
        Collections.sort(list, new Comparator<ProxyConnection>() {
            @Override
            public final int compare(ProxyConnection conn1, ProxyConnection conn2) {

                long t1 = conn1.getLastActivity();
                long t2 = conn2.getLastActivity();


                // The explicit comparison returns -1, 0 or 1 without narrowing the long difference
                // to an int.
                return t1 > t2 ? 1 : (t1 < t2 ? -1 : 0);
            }
        });
        int cnt = 0;
        for (ProxyConnection conn : list) {
            closeConnection(conn.getKey());
            this.connectionCallback.onClosed(conn.getKey());
            if (++cnt > 100) {
                break;
            }
        }
        // Logged once per eviction round, after the closes.
        LogManager logManager = LogManager.getInstance();
        synchronized (LogManager.LOCK) {
            if (logManager.connectionLog != null && logManager.connectionLog.conn_type().equals(WifiConnectionLog.Connection_Type.AP)) {
                logManager.connectionLog.on_eviction();
            }
        }
    }


    /**
     * Loops until a proxy is built. Each pass takes a new sequence id, builds a listener bound to
     * that key, and creates a TcpProxy for protocol 6 or a UdpProxy for protocol 17. An
     * IOException during setup evicts old connections and starts another pass. Any other protocol
     * throws UnsupportedOperationException, which is unchecked and escapes the loop.
     */
    public final ProxyConnection openProxy(byte protocol, short dest_port, int dest_ip) {

        ProxyConnection proxy = null;
        Link.LinkListener listener = null;
        boolean setupComplete = false;


        while (!setupComplete) {
            this.sequence++;
            // Declared final so the anonymous listener captures the key of this particular
            // attempt.
            final ConnectionKey conn = new ConnectionKey(this.sequence, dest_port, dest_ip, protocol);

            // removes the connection once its link closes and forwards received data
            listener = new Link.LinkListener() {
                @Override
                public final void onLinkClosed(final Link link) {

                    final ConnectionKey key = conn;

                    // close operation will be executed by executor
                    messageThread.submit(QueueProcessor.QueueType.LOW, new Task() {
                        @Override
                        public final void execute() {
                            // onClosed fires only if the key was still mapped, so a connection
                            // already removed by closeConnection is not reported again.
                            if (connections.remove(key) != null) {
                                connectionCallback.onClosed(key);
                            }

                        }

                    });
                }

                @Override
                public final void onDataReceived(final Link link, final BaseBuffer buf) {

                    final ConnectionKey key = conn;

                    // reading operation will be executed by executor
                    messageThread.submit(QueueProcessor.QueueType.LOW, new Task() {
                        @Override
                        public final void execute() {

                            // Data for a key no longer in connections is dropped. Otherwise it is
                            // passed on and the connection's idle clock is reset.
                            ProxyConnection proxy = connections.get(key);
                            if (proxy != null) {
                                dataCallback.onData(key, buf);
                                proxy.touch();
                            }
                        }

                    });
                }
            };

            try {
                if (protocol == 6) {
                    proxy = new TcpProxy(conn, listener);
                } else if (protocol == 17) {
                    proxy = new UdpProxy(conn, listener);
                } else {
                    throw new UnsupportedOperationException("Proxy protocol has to be either TCP or UDP");
                }
                proxy.setDispatcher(this.nioDispatcher);
                // The int address becomes four bytes for InetAddress, and the signed port is read
                // as unsigned, e.g. short -1 becomes port 65535.
                proxy.setRemoteAddress(new InetSocketAddress(InetAddress.getByAddress(ByteUtils.intToBytes(dest_ip)), ByteUtils.unsignedShort(dest_port)));
                proxy.touch();
                setupComplete = true;
            } catch (IOException e) {
                // Frees connections before the next pass. If setup keeps failing, the loop keeps
                // evicting and retrying.
                evictOldest();
            }
        }

        return proxy;
    }

    /**
     * Does nothing for a null key or one that is not in the map. Otherwise it removes the entry
     * before requesting that the link close.
     */
    public final void closeConnection(ConnectionKey key) {

        if (key != null) {

            ProxyConnection proxy = this.connections.get(key);
            if (proxy != null) {
                this.connections.remove(key);
                proxy.requestClose();
            }
        }
    }
}
