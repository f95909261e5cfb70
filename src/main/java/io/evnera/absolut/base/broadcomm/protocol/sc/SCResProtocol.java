package io.evnera.absolut.base.broadcomm.protocol.sc;

import android.util.Log;

import io.evnera.absolut.base.broadcomm.handler.sc.ScResHandler;
import io.evnera.communicator.message.MessageHandler;

import java.security.InvalidParameterException;

/**
 * SC_RES on FILTER_RES carries four fields: ssid hash, strength, chargeable flag and cosim flag.
 */
public class SCResProtocol extends BroadcastProtocol
{
    private final static String TAG = SCResProtocol.class.getSimpleName();

    public SCResProtocol(String leading, String ... messages)
    {
        super(leading, FILTER_RES, messages);
    }
    public SCResProtocol(String[] messages)
    {
        super(messages);
    }

    public enum BroadcastResType { SC_RES };

    @Override
    public void handle(MessageHandler h)
    {
        if( !(h instanceof ScResHandler) ) throw new InvalidParameterException("Invalid handler");
        ScResHandler handler = (ScResHandler)h;

        BroadcastResType type = BroadcastResType.valueOf(getTypeString());
        switch (type) {
            case SC_RES:
                // There is no length check: fewer than four fields throws
                // ArrayIndexOutOfBoundsException, and a non-integer strength throws
                // NumberFormatException.
                String[] msg = getMessages();
                String ssid = msg[0];
                int strength = Integer.parseInt(msg[1]);
                // Both flags read as false unless the field is "true", ignoring case.
                boolean payable = Boolean.parseBoolean(msg[2]);
                boolean isCosim = Boolean.parseBoolean(msg[3]);
                handler.handleResponse(ssid, strength, payable, isCosim);
                break;
            // Unknown type strings already threw in valueOf.
            default:
                Log.e(TAG, "Invalid SCReqProtocol type");
                break;
        }
    }
}
