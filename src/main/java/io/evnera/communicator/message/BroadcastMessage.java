package io.evnera.communicator.message;

import android.content.Context;
import android.content.Intent;

import io.evnera.communicator.crypto.AesCipher;
import io.evnera.communicator.crypto.SdkKeyProvider;

/**
 * Base class of the messages sent between processes by broadcast.
 * The type and the arguments of a message are encrypted with the shared key.
 */

public abstract class BroadcastMessage {

    private Intent intent;
    private String[] message;

    /**
     * Constructor
     *
     * @param extra a extra name to identify message on detached process
     * @param typeString a type of message
     * @param action a action filter to dispatch message after
     * @param args a arguments of message
     */
    protected BroadcastMessage(String extra, String typeString, String action, String... args){
        intent = new Intent(action);
        intent.putExtra(extra, encryptArguments(typeString, args));
    }

    protected BroadcastMessage(String[] args) {
        message = decryptArguments(args);
    }

    /**
     * Encrypted message to shared key
     *
     * @param typeString a type of message
     * @param args a arguments of message
     */
    private String[] encryptArguments(String typeString, String... args){
        String key = SdkKeyProvider.getSharedKey();
        String[] encrypted = new String[args.length + 1];
        encrypted[0] = AesCipher.encrypt(typeString, key);
        for(int i = 0; i < args.length; i++) {
            encrypted[i+1] = AesCipher.encrypt(args[i], key);
        }
        return encrypted;
    }

    /**
     * Send message
     * @param context a Context object
     */
    public void send(Context context){
        context.sendBroadcast(intent);
    }

    /**
     * Decrypted message by shared key
     *
     * @param message a encrypted message
     */
    private String[] decryptArguments(String... message) {
        String key = SdkKeyProvider.getSharedKey();
        for(int i = 0; i< message.length; i++) {
            message[i] = AesCipher.decrypt(message[i], key);
        }
        return message;
    }

    /**
     * Get message from intent
     *
     * @return a message
     */
    protected String[] getMessages() {
        String[] args = new String[message.length-1];
        System.arraycopy(message, 1, args, 0, args.length);
        return args;
    }

    /**
     * abstract function to control message
     *
     * @param handler a listener to handle message
     */
    public abstract void handle(MessageHandler handler);

    /**
     * Get a type of message from intent
     *
     * @return a type of message
     */
    protected String getTypeString(){
        return message[0];
    }
}
