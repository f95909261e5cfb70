package io.evnera.absolut.base.broadcomm.handler.sc;

/**
 * Receives SC_RES messages dispatched by SCResProtocol.
 */
public interface ScResHandler extends ScHandler
{
    /**
     * Called once per SC_RES message, with its four fields parsed in wire order.
     */
    void handleResponse(String packageName, int priority, boolean vpnConsented, boolean running);
}
