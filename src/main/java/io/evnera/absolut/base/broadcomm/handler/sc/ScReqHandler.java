package io.evnera.absolut.base.broadcomm.handler.sc;

/**
 * Receives SC_REQ messages dispatched by SCReqProtocol.
 *
 */
public interface ScReqHandler extends ScHandler
{
    /**
     * Called once per SC_REQ message, with its fields already parsed from strings.
     */
    void handleRequest(String packageName, int priority, boolean vpnConsented);
}
