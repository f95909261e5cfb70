/*
 * Supplies its own intent key and two action names, which differ from those in MeshProtocol, and
 * passes them with the type and payload to BroadcastMessage for the internal send and receive
 * protocols.
 */
package io.evnera.absolut.base.broadcomm.protocol.internal;

import io.evnera.communicator.message.BroadcastMessage;

/**
 * Base for broadcast protocols carrying internal status messages.
 */
public abstract class InternalProtocol extends BroadcastMessage {

    /**
     * Given to the base class as the key by the typed constructor.
     */
    public static final String INTENT_KEY = "Evnera-Mesh Internal Status Message";

    public static final String FILTER_MESH_INTERNAL_SEND = "io.evnera.absolut.base.broadcomm.protocol.internal.FILTER_MESH_INTERNAL_SEND";
    public static final String FILTER_MESH_INTERNAL_RECEIVE = "io.evnera.absolut.base.broadcomm.protocol.internal.FILTER_MESH_INTERNAL_RECEIVE";

    protected InternalProtocol(String type, String whereAction, String ... messages) {
        super(INTENT_KEY, type, whereAction, messages);
    }

    /**
     * Raw-array constructor; the array goes to the base class as given.
     */
    protected InternalProtocol(String[] messages) {
        super(messages);
    }
}
