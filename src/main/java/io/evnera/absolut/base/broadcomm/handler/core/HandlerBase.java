/*
 * Groups the core message handlers under MessageHandler without adding any methods.
 */
package io.evnera.absolut.base.broadcomm.handler.core;

import io.evnera.communicator.message.MessageHandler;

public interface HandlerBase extends MessageHandler {
}
