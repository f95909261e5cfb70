/*
 * Shared base for the mesh send and receive protocols: it holds the intent key and both action
 * names and passes them, with the type and payload, to BroadcastMessage.
 */
package io.evnera.absolut.base.broadcomm.protocol.as;

import io.evnera.communicator.message.BroadcastMessage;

public abstract class MeshProtocol extends BroadcastMessage {
    /**
     * Passed first to BroadcastMessage by the typed constructor below.
     */
    public static final String INTENT_KEY = "Evnera-Mesh Message";

    public static final String FILTER_MESH_SEND = "io.evnera.absolut.base.broadcomm.protocol.as.FILTER_MESH_SEND";
    public static final String FILTER_MESH_RECEIVE = "io.evnera.absolut.base.broadcomm.protocol.as.FILTER_MESH_RECEIVE";

    protected MeshProtocol(String type, String whereAction, String ... messages) {
        super(INTENT_KEY, type, whereAction, messages);
    }

    /**
     * Raw-array constructor; it adds no key or action of its own.
     */
    protected MeshProtocol(String[] messages) {
        super(messages);
    }
}
