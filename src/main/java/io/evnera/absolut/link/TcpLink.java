/*
 * A TCP connection on a non-blocking SocketChannel. Sending, connecting and closing are each
 * wrapped in an operation and submitted to the dispatcher. The dispatcher's thread calls readData
 * when the key is readable. A dispatcher must be set before send, connect, setRemoteAddress or
 * requestClose.
 */
package io.evnera.absolut.link;

import io.evnera.absolut.net.op.tcp.TcpCloseOperation;
import io.evnera.absolut.net.op.tcp.TcpConnectOperation;
import io.evnera.absolut.net.op.tcp.TcpWriteOperation;
import io.evnera.absolut.buffer.BaseBuffer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public class TcpLink extends Link {

    protected SocketChannel channel = null;
    CloseCallback closeCallback;

    /**
     * Opens a new outgoing channel with Nagle disabled, keepalive on and a receive buffer of
     * rcvbuf bytes. The link buffer uses the same size.
     */
    public TcpLink(LinkListener listener, int rcvbuf) throws IOException {
        super(rcvbuf, listener);
        this.channel = SocketChannel.open();
        this.channel.socket().setTcpNoDelay(true);
        this.channel.socket().setReceiveBufferSize(bufferSize);
        this.channel.socket().setSoTimeout(60000);
        this.channel.socket().setKeepAlive(true);
        this.channel.configureBlocking(false);
    }

    /**
     * Wraps a channel accepted by the dispatcher, which has already made it non-blocking. The link
     * buffer is 65536 bytes.
     */
    public TcpLink(LinkListener listener, SocketChannel channel) {
        super(65536, listener);
        this.channel = channel;
    }

    public final void send(BaseBuffer buffer) {
        TcpWriteOperation operation = new TcpWriteOperation(this, buffer);
        dispatcher.submit(operation);
    }

    @Override
    public final void setRemoteAddress(InetSocketAddress target) {
        super.setRemoteAddress(target);
        TcpConnectOperation operation = new TcpConnectOperation(this, target);
        dispatcher.submit(operation);
    }

    /**
     * closeCallback must be stored before setRemoteAddress submits the connect, because the
     * dispatcher runs it once that connect completes.
     */
    public final void connect(InetSocketAddress target, CloseCallback closeCallback) {
        this.closeCallback = closeCallback;
        setRemoteAddress(target);
    }

    @Override
    public final boolean isConnected() {
        return channel.isConnected();
    }

    @Override
    public final void requestClose() {
        TcpCloseOperation operation = new TcpCloseOperation(this);
        dispatcher.submit(operation);
    }

    @Override
    public int readData() throws IOException {
        // Reads into the link buffer at its current position and returns 0 when nothing is
        // available. A negative count means end of stream and becomes an IOException, so the
        // dispatcher requests a close while the channel is still connected.
        int bytesRead = channel.read(buffer.getBuffer());

        if (bytesRead < 0) throw new IOException("The tcpLink has been closed by the remote host.");

        return bytesRead;
    }

    public final SocketChannel getChannel() {
        return channel;
    }

    public abstract static class CloseCallback {
        public abstract void onClose();
    }
}
