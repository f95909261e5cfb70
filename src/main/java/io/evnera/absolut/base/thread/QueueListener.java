/*
 * Receives each item that QueueProcessor dispatches, one call per item.
 */
package io.evnera.absolut.base.thread;

public interface QueueListener {

    void handle(Object item);

}
