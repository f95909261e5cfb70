/*
 * Runs one selector thread that accepts TCP connections and executes queued channel operations for
 * links. Other threads call submit(), which appends to the locked pending list and wakes the
 * selector. Each loop pass swaps that list out, starts every operation and parks those that must
 * wait on their link. It then handles ready keys in order: accept, connect completion, writable,
 * readable. The queue length and the count of parked operations drive the factory's throttle flag
 * with hysteresis, and factory must be set before start().
 */
package io.evnera.absolut.link;

import io.evnera.absolut.base.EvneraLog;
import io.evnera.absolut.net.op.ChannelOperation;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;

public final class NioDispatcher {

    /**
     * Static, so getLocalPort() reports the port of whichever dispatcher last ran start().
     */
    private static InetSocketAddress localAddress = null;
    private static InetSocketAddress remoteAddress = null;
    private ServerSocketChannel serverChannel = null;
    private DatagramChannel datagramChannel = null;
    private ServerSocketChannel backupServerChannel = null;
    private Thread thread = null;
    /**
     * volatile because submit() reads it on caller threads while start() assigns it.
     */
    private volatile Selector selector = null;
    /**
     * Operations submitted but not yet started. The loop replaces it with a fresh list each time
     * it takes the batch.
     */
    private LinkedList<ChannelOperation> pending = null;
    /**
     * Guards pending; pending itself is swapped out, so it cannot be the lock.
     */
    private final Object lock = new Object();
    public LinkFactory factory = null;
    /**
     * Number of operations parked in a link's connectRequest or pendingWrites. It rises when an
     * operation waits and falls when the operation resumes or is dropped.
     */
    private int waiting = 0;
    /**
     * The last state sent to the factory, so setThrottled is called only on a change.
     */
    private boolean throttled = false;

    /**
     * Throws IllegalStateException until some start() has bound the server socket.
     */
    public static int getLocalPort() {
        if (localAddress == null) throw new IllegalStateException();
        return localAddress.getPort();
    }

    /**
     * Throttling turns on when either the queue or waiting exceeds 200, and turns off only once
     * both are below 100; values in between leave the state alone. Example: if waiting drops from
     * 250 to 150, throttled stays true; at 99 waiting with 40 queued it turns off.
     */
    private void updateThrottle() {
        synchronized (lock) {
            if (throttled) {
                if (pending.size() < 100 && waiting < 100) {
                    throttled = false;
                    factory.setThrottled(throttled);
                }
            } else {
                if (pending.size() > 200 || waiting > 200) {
                    throttled = true;
                    factory.setThrottled(throttled);
                }
            }
        }
    }

    /**
     * Queues the operation for the selector thread and wakes select(), so the operation starts on
     * the next pass instead of after the next I/O event. selector and pending exist only after
     * start().
     */
    public final void submit(ChannelOperation operation) {
        synchronized (lock) {
            pending.add(operation);
        }
        updateThrottle();
        selector.wakeup();
    }

    /**
     * Opens the selector and a server socket on a free port and records its address, then launches
     * the loop thread. Setup failures are printed and the thread is started anyway.
     */
    public final void start() {
        // factory serves accepted sockets and throttle changes, so start() refuses to run without
        // it.
        if (factory == null) {
            throw new IllegalStateException("Please call registerL1Interface() before start().");
        }

        // A fresh list on each start also discards operations queued before a restart.
        pending = new LinkedList<>();

        try {
            // The selector is open before start() returns, so submit() can wake it at once.
            selector = Selector.open();
            serverChannel = ServerSocketChannel.open();
            serverChannel.configureBlocking(false);
            // bind(null) picks an ephemeral port on the wildcard address.
            serverChannel.socket().bind(null);
            localAddress = (InetSocketAddress) serverChannel.socket().getLocalSocketAddress();
            serverChannel.socket().setReuseAddress(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        thread = new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    // Registration happens on the loop thread before its first select().
                    serverChannel.register(selector, SelectionKey.OP_ACCEPT);
                    while (!Thread.currentThread().isInterrupted()) {
                        // Blocks until a key is ready, submit() calls wakeup(), or the selector is
                        // closed.
                        selector.select();

                        // Taking the whole list under the lock keeps the lock short and lets
                        // submit() fill the new list while this batch runs.
                        LinkedList<ChannelOperation> list = new LinkedList<>();
                        synchronized (lock) {
                            if (pending.size() > 0) {
                                list = pending;
                                pending = new LinkedList<>();
                            }
                        }

                        final Iterator<ChannelOperation> operations = list.iterator();
                        while (operations.hasNext()) {
                            ChannelOperation operation = operations.next();
                            final byte opcode = operation.getOpCode();

                            boolean waits = false;

                            try {
                                // A true result means the operation cannot finish now and must
                                // wait for a selector event.
                                waits = operation.start(selector);
                                // opcodes 0 and 3 drop the link's queued writes and its pending connect
                                if (opcode == 0 || opcode == 3) {
                                    // waiting counts operations parked in connectRequest and
                                    // pendingWrites, so every one dropped here must be subtracted.
                                    if (operation.getLink().connectRequest != null) {
                                        waiting--;
                                        operation.getLink().connectRequest = null;
                                    }
                                    waiting -= operation.getLink().drainPendingCount();
                                }
                            } catch (IOException e) {
                                // A failed start is treated as finished, so it is neither parked
                                // nor counted.
                                waits = false;
                            } catch (RuntimeException e) {
                                waits = false;
                            }

                            if (waits) {
                                // opcodes 2 and 5 wait for the link to become writable
                                if (opcode == 2 || opcode == 5) {
                                    synchronized (operation.getLink().pendingWrites) {
                                        operation.getLink().pendingWrites.add(operation);
                                        ++waiting;
                                    }
                                } else if (opcode == 1 || opcode == 4) {
                                    // opcodes 1 and 4 wait for the connection to complete
                                    operation.getLink().connectRequest = operation;
                                    ++waiting;
                                }
                            }
                            // Every operation leaves the batch here, whether it finished, failed
                            // or was parked.
                            operations.remove();
                            updateThrottle();
                        }

                        // selectedKeys is never cleared by the selector, so each key is removed
                        // before handling; otherwise it would be reported again on the next pass.
                        final Iterator<SelectionKey> keys = selector.selectedKeys().iterator();

                        while (keys.hasNext()) {

                            final SelectionKey key = keys.next();
                            keys.remove();

                            try {

                                // isValid() is rechecked before each event because an earlier
                                // handler in this block may have closed or cancelled the key.
                                if (key.isValid() && key.isAcceptable()) {
                                    ServerSocketChannel server = (ServerSocketChannel) key.channel();

                                    SocketChannel channel = server.accept();
                                    channel.configureBlocking(false);

                                    TcpLink link = factory.createLink(channel);

                                    // The link is attached to the key, so later events reach it
                                    // through key.attachment().
                                    channel.register(selector, SelectionKey.OP_READ, link);
                                }

                                if (key.isValid() && key.isConnectable()) {
                                    // connectRequest holds the connect operation parked by opcodes 1
                                    // or 4.
                                    ChannelOperation operation = ((Link) key.attachment()).connectRequest;

                                    if (operation != null) {
                                        // After the connect resumes, the slot is cleared and the
                                        // callback passed to TcpLink.connect(), if any, runs.
                                        operation.resume(selector);
                                        ((Link) key.attachment()).connectRequest = null;

                                        TcpLink link = (TcpLink) key.attachment();
                                        if (link.closeCallback != null) link.closeCallback.onClose();

                                        // Balances the increment made when this connect was
                                        // parked.
                                        --waiting;
                                    } else {
                                        EvneraLog.e("L1", "connectRequest == null !");
                                    }
                                }

                                if (key.isValid() && key.isWritable()) {
                                    // All queued writes are resumed under the list's lock, then
                                    // all are dropped and subtracted from waiting, whatever each
                                    // resume did.
                                    synchronized (((Link) key.attachment()).pendingWrites) {
                                        for (ChannelOperation write : ((Link) key.attachment()).pendingWrites)
                                            write.resume(selector);
                                        waiting -= ((Link) key.attachment()).drainPendingCount();
                                    }
                                }

                                if (key.isValid() && key.isReadable()) {
                                    ((Link) key.attachment()).readData();
                                }

                                // Recomputed after each key because connect and write handling
                                // lower waiting.
                                updateThrottle();
                            } catch (IOException e) {
                                // An EAGAIN socket error is only logged and the link kept; any
                                // other failure closes a link that is still connected. The
                                // server key has no link.
                                Link connection = (Link) key.attachment();

                                if (e instanceof SocketException
                                        && ((SocketException) e).getMessage() != null
                                        && ((SocketException) e).getMessage().contains("EAGAIN")) {

                                    EvneraLog.e("L1", e.getMessage() + "/" + connection);
                                } else if (connection != null && connection.isConnected()) {

                                    connection.requestClose();
                                }
                            } catch (RuntimeException e) {
                                // For the server key the attachment is null, so nothing is closed.
                                Link link = (Link) key.attachment();

                                if (link != null && link.isConnected()) {
                                    link.requestClose();
                                }
                            }
                        }
                    }
                    // Reached only when the loop ends on interrupt, which skips the restart below.
                    return;
                } catch (IOException e) {

                } catch (ClosedSelectorException e) {

                }

                // restart after an unexpected failure of the selector loop
                if (thread != null && !thread.isInterrupted()) {
                    // stop() closes the selector and server socket, and start() opens new ones on
                    // a new port with a new thread; this thread then returns.
                    stop();
                    start();
                }
            }
        });
        thread.start();
    }

    /**
     * Interrupts the loop thread and closes the selector and server socket. Closing the selector
     * also makes a blocked select() return.
     */
    public final void stop() {
        if (thread != null && thread.isAlive()) {
            thread.interrupt();
            thread = null;
        }

        if (selector.isOpen()) {
            try {
                selector.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (serverChannel.isOpen()) {
            try {
                serverChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
