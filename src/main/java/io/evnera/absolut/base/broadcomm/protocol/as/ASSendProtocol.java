/*
 * Turns a broadcast on FILTER_MESH_SEND into a call on an IASSendHandler, decoding the string
 * payload by position. The type string selects a MeshSendType constant, and handle reads as many
 * fields as that case needs, converting numeric and boolean ones before the call. The shown cases
 * read from no fields (SCAN_START, SOFTAP_DISCONNECTED, STATE_ISOLATED) up to six
 * (ALL_STATE_INFORMATION).
 */
package io.evnera.absolut.base.broadcomm.protocol.as;

import io.evnera.absolut.base.broadcomm.handler.ias.IASSendHandler;
import io.evnera.communicator.message.MessageHandler;

import java.security.InvalidParameterException;

/**
 * Broadcast messages sent on FILTER_MESH_SEND.
 */
public class ASSendProtocol extends MeshProtocol {

    /**
     * Builds an outgoing message with its action fixed to FILTER_MESH_SEND.
     */
    public ASSendProtocol(String type, String ... message) {
        super(type, FILTER_MESH_SEND, message);
    }
    /**
     * Rebuilds a message from its raw string array for handle to decode.
     */
    public ASSendProtocol(String[] messages) {
        super(messages);
    }

    public static enum MeshSendType {
        UPDATE_MY_DEVICE_NAME, ALL_STATE_INFORMATION, ON_GRAPH_UPDATED, SOFTAP_DISCONNECTED,
        SOFTAP_CONNECTING, SOFTAP_CONNECTED, HARDAP_DISCONNECTED, HARDAP_CONNECTED,
        STATE_ISOLATED, WIFI_ON_OFF, SCAN_START, SCAN_FOUND, REPLY_MODE, REPLY_STATE,
        ON_SERVICE_START
    }

    @Override
    public void handle(MessageHandler h) {
        // A receiver that is not an IASSendHandler is refused before any field is parsed.
        if(!(h instanceof IASSendHandler)) throw new InvalidParameterException("Invalid handler.");
        IASSendHandler handler = (IASSendHandler)h;

        // An unknown type name makes valueOf throw IllegalArgumentException.
        MeshSendType type = MeshSendType.valueOf(getTypeString());

        switch (type) {
            case SCAN_START: {
                handler.onScanStart();
            } break;
            case SCAN_FOUND: {
                // Two fields are forwarded as strings in order; fewer than two throws
                // ArrayIndexOutOfBoundsException.
                handler.onScanFound(getMessages()[0], getMessages()[1]);
            } break;
            case SOFTAP_CONNECTING: {
                handler.onSoftAPConnecting(getMessages()[0]);
            } break;
            case SOFTAP_DISCONNECTED: {
                handler.onSoftAPDisconnected();
            } break;
            case SOFTAP_CONNECTED: {
                // Field 0 must parse as a long, e.g. "1500" gives 1500L; non-numeric text throws
                // NumberFormatException before the handler runs.
                handler.onSoftAPConnected(Long.parseLong(getMessages()[0]), getMessages()[1], getMessages()[2]);
            } break;
            case HARDAP_CONNECTED: {
                handler.onHardAPConnected(getMessages()[0]);
            } break;
            case REPLY_MODE: {
                handler.onReplyMode(getMessages()[0]);
            } break;
            case REPLY_STATE: {
                handler.onReplyState(getMessages()[0]);
            } break;
            case UPDATE_MY_DEVICE_NAME: {
                handler.onMyDeviceNameUpdated(getMessages()[0]);
            } break;
            case ON_GRAPH_UPDATED: {
                handler.onGraphUpdated(getMessages()[0]);
            } break;
            case ALL_STATE_INFORMATION: {
                // Reads six fields in order: three strings, a long at index 3, a string, and a
                // boolean at index 5; Boolean.parseBoolean gives true only for "true" in any
                // letter case, so "yes" or "1" gives false.
                handler.onReceiveAllStateInfo(getMessages()[0], getMessages()[1], getMessages()[2], Long.parseLong(getMessages()[3]), getMessages()[4], Boolean.parseBoolean(getMessages()[5]));
            } break;
            case STATE_ISOLATED: {
                handler.onIsolated();
            } break;
            case WIFI_ON_OFF: {
                handler.onWiFiOnOff(getMessages()[0]);
            } break;
            case ON_SERVICE_START: {
                handler.onServiceStart(getMessages()[0]);
            } break;
        }
    }
}
