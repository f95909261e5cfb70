/*
 * Decodes internal broadcasts on FILTER_MESH_INTERNAL_RECEIVE and forwards them to a MeshHandler.
 * The type string picks an InternalReceiveType constant; each case checks the payload length first
 * and, when it is too short, logs a warning instead of calling the handler. SERVICE_RUNNING_TYPE
 * forwards one string, and UPDATE_VPN_PERMISSION forwards two longs and a boolean.
 */
package io.evnera.absolut.base.broadcomm.protocol.internal;

import io.evnera.absolut.base.EvneraLog;
import io.evnera.absolut.base.broadcomm.handler.core.MeshHandler;
import io.evnera.communicator.message.MessageHandler;

import java.security.InvalidParameterException;

/**
 * Internal broadcast messages sent on FILTER_MESH_INTERNAL_RECEIVE.
 */
public class InternalReceiveProtocol extends InternalProtocol {
    private static final String Tag = "InternalReceiveProtocol";

    public enum InternalReceiveType {
        SERVICE_RUNNING_TYPE, UPDATE_VPN_PERMISSION
    }

    /**
     * Builds an outgoing message with its action fixed to FILTER_MESH_INTERNAL_RECEIVE.
     */
    public InternalReceiveProtocol(String type, String ... msg) {
        super(type, FILTER_MESH_INTERNAL_RECEIVE, msg);
    }

    public InternalReceiveProtocol(String[] messages) {
        super(messages);
    }


    @Override
    public void handle(MessageHandler h) {
        // Any receiver that is not a MeshHandler is refused with InvalidParameterException before
        // the type is parsed.
        if( !(h instanceof MeshHandler) ) throw new InvalidParameterException("Invalid handler");
        MeshHandler handler = (MeshHandler)h;

        // valueOf throws IllegalArgumentException for an unknown name, so such input never reaches
        // the default branch below.
        InternalReceiveType type = InternalReceiveType.valueOf(getTypeString());

        switch (type) {

            case SERVICE_RUNNING_TYPE:
                // Any length of one or more is accepted, and only the first field is used.
                if(getMessages().length > 0) {
                    handler.onServiceRunningType(getMessages()[0]);
                } else {
                    // Logged at warning level with the type and the actual count, e.g.
                    // "SERVICE_RUNNING_TYPE invalid param length : 0".
                    EvneraLog.w(Tag, getTypeString()+" invalid param length : " + getMessages().length);
                }
                break;
            case UPDATE_VPN_PERMISSION:
                // Expects the request time, the result time and then the consent flag, and ignores any
                // extra fields.
                // Non-numeric ids still throw NumberFormatException.
                if(getMessages().length >= 3) {
                    Long requestTime = Long.parseLong(getMessages()[0]);
                    Long resultTime = Long.parseLong(getMessages()[1]);
                    // Only "true", in any letter case, gives true; anything else, such as "1",
                    // gives false.
                    boolean isConsented = Boolean.parseBoolean(getMessages()[2]);
                    handler.onVpnPermissionUpdated(requestTime, resultTime, isConsented);
                } else {
                    // With fewer than three fields the message is dropped after this warning, and
                    // the handler is not called.
                    EvneraLog.w(Tag, getTypeString()+" invalid param length : " + getMessages().length);
                }
                break;
            default:
                EvneraLog.e("InternalProtocol", "Invalid Message");
        }
    }
}
