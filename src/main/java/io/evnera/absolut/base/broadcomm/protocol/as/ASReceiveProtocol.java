/*
 * Turns a broadcast received on FILTER_MESH_RECEIVE into a call on an IASControlHandler. The type
 * string picks a MeshReceiveType constant, and handle sends it to the matching handler method; of
 * the five cases, only REQ_STOP_SERVICE reads a payload field.
 */
package io.evnera.absolut.base.broadcomm.protocol.as;

import io.evnera.absolut.base.broadcomm.handler.ias.IASControlHandler;
import io.evnera.communicator.message.MessageHandler;

import java.security.InvalidParameterException;

/**
 * Broadcast messages sent on FILTER_MESH_RECEIVE.
 */
public class ASReceiveProtocol extends MeshProtocol {

    public static enum MeshReceiveType {
        ASK_MODE,
        ASK_STATE,
        ASK_ALL_STATE,
        ASK_DEVICE_NAME,
        REQ_STOP_SERVICE
    }

    /**
     * Builds an outgoing message with its action fixed to FILTER_MESH_RECEIVE, so callers give
     * only the type name and the payload.
     */
    public ASReceiveProtocol(String type, String ... message) {
        super(type, FILTER_MESH_RECEIVE, message);
    }
    /**
     * Rebuilds a message from its raw string array, which goes to the base class unchanged.
     */
    public ASReceiveProtocol(String[] messages) {
        super(messages);
    }

    @Override
    public void handle(MessageHandler h) {
        // A handler of any other type is rejected before the type string is read.
        if(!(h instanceof IASControlHandler)) throw new InvalidParameterException("Invalid handler");
        IASControlHandler handler = (IASControlHandler)h;

        // valueOf throws IllegalArgumentException for a name not in MeshReceiveType, so such a
        // message never reaches the switch.
        MeshReceiveType type = MeshReceiveType.valueOf(getTypeString());
        switch (type) {
            case ASK_MODE: {
                handler.onAskMode();
            } break;
            case ASK_STATE: {
                handler.onAskState();
            } break;
            case ASK_ALL_STATE: {
                handler.onAskAllState();
            } break;
            case ASK_DEVICE_NAME: {
                handler.onAskDeviceName();
            } break;
            case REQ_STOP_SERVICE: {
                // Only the first payload field is passed on; an empty payload throws
                // ArrayIndexOutOfBoundsException.
                handler.onStopServiceRequest(getMessages()[0]);
            } break;
        }
    }
}
