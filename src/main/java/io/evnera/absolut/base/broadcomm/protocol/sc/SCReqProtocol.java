/*
 * Decodes SC_REQ broadcasts and forwards them to a ScReqHandler as typed values. The type string
 * must name the single BroadcastReqType constant; handle then turns the priority into an int and
 * the consent flag into a boolean before the call.
 */
package io.evnera.absolut.base.broadcomm.protocol.sc;

import android.util.Log;

import io.evnera.absolut.base.broadcomm.handler.sc.ScReqHandler;
import io.evnera.communicator.message.MessageHandler;

import java.security.InvalidParameterException;

/**
 * SC_REQ on FILTER_REQ carries three fields: package name, priority and VPN consent flag.
 */
public class SCReqProtocol extends BroadcastProtocol
{
    /**
     * The log tag is taken from the class's simple name, so it follows a rename.
     */
    private final static String TAG = SCReqProtocol.class.getSimpleName();

    /**
     * Builds an outgoing message with its action fixed to FILTER_REQ.
     */
    public SCReqProtocol(String type, String ... messages)
    {
        super(type, FILTER_REQ, messages);
    }
    public SCReqProtocol(String[] messages)
    {
        super(messages);
    }

    public enum BroadcastReqType { SC_REQ };

    @Override
    public void handle(MessageHandler h)
    {
        // Only a ScReqHandler is accepted; anything else throws InvalidParameterException.
        if( !(h instanceof ScReqHandler) ) throw new InvalidParameterException("Invalid handler");
        ScReqHandler handler = (ScReqHandler)h;

        // Any type name other than SC_REQ makes valueOf throw IllegalArgumentException.
        BroadcastReqType type = BroadcastReqType.valueOf(getTypeString());
        switch (type) {
            case SC_REQ:
                // There is no length check: fewer than three fields throws
                // ArrayIndexOutOfBoundsException, and a non-integer priority throws
                // NumberFormatException.
                String[] msg = getMessages();
                String packageName = msg[0];
                // Example: "5" gives 5, while " 5" with a leading space throws.
                int priority = Integer.parseInt(msg[1]);
                // Only "true" in any letter case gives true.
                boolean vpnConsented = Boolean.parseBoolean(msg[2]);
                handler.handleRequest(packageName, priority, vpnConsented);
                break;
            default:
                Log.e(TAG, "Invalid SCReqProtocol type");
                break;
        }
    }
}
