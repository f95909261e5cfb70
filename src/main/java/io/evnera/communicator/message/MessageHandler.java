package io.evnera.communicator.message;

/**
 * The interface to handle the message received
 */
public interface MessageHandler {

}
