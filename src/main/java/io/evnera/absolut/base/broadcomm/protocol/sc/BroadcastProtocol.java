/*
 * Supplies the intent key and the request and response action names shared by SCReqProtocol and
 * SCResProtocol, and passes them with the type and payload to BroadcastMessage.
 */
package io.evnera.absolut.base.broadcomm.protocol.sc;

import io.evnera.communicator.message.BroadcastMessage;

/**
 * Base for the SC request and response broadcast protocols.
 */
public abstract class BroadcastProtocol extends BroadcastMessage
{
    /**
     * Given to the base class as the key by the typed constructor.
     */
    public static final String INTENT_KEY = "Evnera Broadcast Receiver Message";

    public static final String FILTER_REQ = "io.evnera.absolut.base.broadcomm.protocol.sc.FILTER_REQ";
    public static final String FILTER_RES = "io.evnera.absolut.base.broadcomm.protocol.sc.FILTER_RES";

    protected BroadcastProtocol(String type, String whereAction, String ... messages)
    {
        super(INTENT_KEY, type, whereAction, messages);
    }
    /**
     * Raw-array constructor; it supplies no key or action of its own.
     */
    protected BroadcastProtocol(String[] messages)
    {
        super(messages);
    }
}
