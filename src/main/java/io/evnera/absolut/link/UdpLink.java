/*
 * A UDP endpoint using the same submit-to-dispatcher pattern as the TCP link. setRemoteAddress
 * queues a connect, send queues a write, writeTo queues a send to sendAddress and requestClose
 * queues a close. The non-blocking channel's send and receive buffers and the link buffer all take
 * the mtu given.
 */
package io.evnera.absolut.link;

import io.evnera.absolut.net.op.udp.UdpCloseOperation;
import io.evnera.absolut.net.op.udp.UdpConnectOperation;
import io.evnera.absolut.net.op.udp.UdpSendOperation;
import io.evnera.absolut.net.op.udp.UdpWriteOperation;
import io.evnera.absolut.buffer.BaseBuffer;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.DatagramChannel;

public class UdpLink extends Link {

    public DatagramChannel channel = null;
    /**
     * Destination used by writeTo, independent of remoteAddress.
     */
    public SocketAddress sendAddress;
    public DatagramSocket socket = null;

    /**
     * A dispatcher must be set before any method that submits an operation.
     */
    public UdpLink(LinkListener listener, int mtu) throws IOException {
        super(mtu, listener);
        this.channel = DatagramChannel.open();
        this.channel.socket().setReceiveBufferSize(bufferSize);
        this.channel.socket().setSoTimeout(60000);
        this.channel.socket().setSendBufferSize(bufferSize);
        this.channel.configureBlocking(false);
        this.socket = new DatagramSocket();
    }

    public final void send(BaseBuffer buffer) {
        UdpWriteOperation operation = new UdpWriteOperation(this, buffer);
        dispatcher.submit(operation);
    }

    @Override
    public final void setRemoteAddress(InetSocketAddress target) {
        // The address is stored before the UdpConnectOperation is queued, so it is already visible
        // when the operation runs.
        super.setRemoteAddress(target);

        UdpConnectOperation operation = new UdpConnectOperation(this, target);
        dispatcher.submit(operation);
    }

    /**
     * Sends to sendAddress, not to the address given to setRemoteAddress(), so that field must
     * be set first.
     */
    public final void writeTo(BaseBuffer buffer) {
        UdpSendOperation operation = new UdpSendOperation(this, sendAddress, buffer);
        dispatcher.submit(operation);
    }

    @Override
    public final boolean isConnected() {
        return channel.isConnected();
    }

    @Override
    public final void requestClose() {
        UdpCloseOperation operation = new UdpCloseOperation(this);
        dispatcher.submit(operation);
    }

    @Override
    public int readData() throws IOException {
        // DatagramChannel.read works only on a connected channel and otherwise throws
        // NotYetConnectedException, which falls into the dispatcher's RuntimeException branch. A
        // negative count becomes an IOException.
        int bytesRead = channel.read(buffer.getBuffer());

        if (bytesRead < 0) throw new IOException("The udpLink has been closed by the remote host.");

        return bytesRead;
    }
}
