/*
 * Builds a TcpLink for each accepted socket and receives the dispatcher's throttle state.
 */
package io.evnera.absolut.link;

import java.nio.channels.SocketChannel;

public interface LinkFactory {
    TcpLink createLink(SocketChannel socket);
    void setThrottled(boolean throttle);
}
