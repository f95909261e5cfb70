/*
 * Decodes SC_RES broadcasts and forwards them to a ScResHandler. It follows the request decoding
 * with one more field, the running flag: priority goes through Integer.parseInt, and both flags go
 * through Boolean.parseBoolean.
 */
package io.evnera.absolut.base.broadcomm.protocol.sc;

import android.util.Log;

import io.evnera.absolut.base.broadcomm.handler.sc.ScResHandler;
import io.evnera.communicator.message.MessageHandler;

import java.security.InvalidParameterException;

/**
 * SC_RES on FILTER_RES carries four fields: package name, priority, VPN consent flag and running
 * flag.
 */
public class SCResProtocol extends BroadcastProtocol
{
    /**
     * The log tag is taken from the class's simple name.
     */
    private final static String TAG = SCResProtocol.class.getSimpleName();

    /**
     * Builds an outgoing message with its action fixed to FILTER_RES.
     */
    public SCResProtocol(String type, String ... messages)
    {
        super(type, FILTER_RES, messages);
    }
    public SCResProtocol(String[] messages)
    {
        super(messages);
    }

    public enum BroadcastResType { SC_RES };

    @Override
    public void handle(MessageHandler h)
    {
        // A receiver that is not a ScResHandler is refused before parsing.
        if( !(h instanceof ScResHandler) ) throw new InvalidParameterException("Invalid handler");
        ScResHandler handler = (ScResHandler)h;

        // Names other than SC_RES throw IllegalArgumentException here.
        BroadcastResType type = BroadcastResType.valueOf(getTypeString());
        switch (type) {
            case SC_RES:
                // There is no length check: fewer than four fields throws
                // ArrayIndexOutOfBoundsException, and a non-integer priority throws
                // NumberFormatException.
                String[] msg = getMessages();
                String packageName = msg[0];
                // Example: "-2" gives -2, and a value beyond the int range throws
                // NumberFormatException.
                int priority = Integer.parseInt(msg[1]);
                boolean vpnConsented = Boolean.parseBoolean(msg[2]);
                // Any text other than "true" in some letter case, e.g. "1", gives false.
                boolean running = Boolean.parseBoolean(msg[3]);
                handler.handleResponse(packageName, priority, vpnConsented, running);
                break;
            default:
                Log.e(TAG, "Invalid SCReqProtocol type");
                break;
        }
    }
}
