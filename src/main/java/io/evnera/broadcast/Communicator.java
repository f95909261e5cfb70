package io.evnera.broadcast;

import android.content.Context;
import android.content.Intent;

import io.evnera.communicator.message.BroadcastMessage;
import io.evnera.communicator.message.MessageHandler;

import java.lang.reflect.InvocationTargetException;

/**
 * Implemented to communicate across a process.
 */
public class Communicator {

    private MessageHandler handler;

    private Class protocolClass;
    private String extraName;

    private String actionFilter;

    public Communicator(Class protocolClass, String extraName, MessageHandler handler,String actionFilter){
        this.protocolClass = protocolClass;
        this.extraName = extraName;
        this.handler = handler;
        this.actionFilter = actionFilter;
    }

    /**
     * Message to detached process.
     *
     * @param context a context
     * @param protocolClass a protocol class
     * @param code a type of message
     * @param args a arguments of message
     */
    public static void sendMessage(Context context, Class protocolClass, String code, String... args){
        try {
            ((BroadcastMessage) protocolClass.getConstructor(String.class, String[].class).newInstance(code, args))
                    .send(context);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException e) {
            e.printStackTrace();
        }
    }


    /**
     * Dispatch a received broadcast to the handler
     *
     * @param context a context
     * @param intent a Intent object to arrive from broadcast
     */
    public void dispatch(Context context, Intent intent){
        if(actionFilter != null && handler != null && intent.getAction().equals(actionFilter)) {
            try {
                ((BroadcastMessage) protocolClass.getConstructor(String[].class)
                        .newInstance(new Object[] { intent.getExtras().getStringArray(extraName) }))
                        .handle(handler);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException e) {
                e.printStackTrace();
            }
        }
    }
}
