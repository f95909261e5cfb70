/*
 * Decodes internal broadcasts on FILTER_MESH_INTERNAL_SEND and forwards them to a StatusHandler.
 * The type string selects an InternalSendType constant; each case checks the payload length and
 * logs a warning instead of calling the handler when the length does not fit.
 */
package io.evnera.absolut.base.broadcomm.protocol.internal;

import io.evnera.absolut.base.EvneraLog;
import io.evnera.absolut.base.broadcomm.handler.core.StatusHandler;
import io.evnera.communicator.message.MessageHandler;

import java.security.InvalidParameterException;

public class InternalSendProtocol extends InternalProtocol {
    private static final String Tag = "InternalSendProtocol";

    public enum InternalSendType {
        SERVICE_START, BOOT_STATE_CHANGED
    }

    /**
     * Builds an outgoing message with its action fixed to FILTER_MESH_INTERNAL_SEND.
     */
    public InternalSendProtocol(String type, String ... msg) {
        super(type, FILTER_MESH_INTERNAL_SEND, msg);
    }

    public InternalSendProtocol(String[] messages) {
        super(messages);
    }

    @Override
    public void handle(MessageHandler h) {
        // A receiver that is not a StatusHandler is refused before any parsing.
        if( !(h instanceof StatusHandler) ) throw new InvalidParameterException("Invalid handler");
        StatusHandler handler = (StatusHandler) h;

        // An unknown type name throws IllegalArgumentException here, before the switch.
        InternalSendType type = InternalSendType.valueOf(getTypeString());

        switch (type) {
            case SERVICE_START:
                // SERVICE_START needs exactly one field, although that field's value is not passed
                // on; zero or two fields are logged and dropped.
                if(getMessages().length == 1)
                    handler.onServiceStart();
                else
                    EvneraLog.w(Tag, getTypeString()+" invalid param length : " + getMessages().length);
                break;
            case BOOT_STATE_CHANGED:
                // An empty payload is logged and dropped without a handler call.
                if(getMessages().length > 0) {
                    // The code is read only when there are exactly two fields; three or more also
                    // give 0.
                    String state = getMessages()[0];
                    // the code is optional and defaults to 0
                    int code = getMessages().length == 2 ? Integer.parseInt(getMessages()[1]) : 0;
                    // Example: ["A", "3"] gives state "A" and code 3, ["A"] gives code 0, and a
                    // non-integer second field throws NumberFormatException.
                    handler.onBootStateChanged(state, code);
                } else
                    EvneraLog.w(Tag, getTypeString()+" invalid param length : " + getMessages().length);
                break;
            default:
                EvneraLog.e("InternalProtocol", "Invalid Message");
        }
    }
}
