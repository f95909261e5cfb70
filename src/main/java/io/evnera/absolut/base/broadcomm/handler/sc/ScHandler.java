package io.evnera.absolut.base.broadcomm.handler.sc;

import io.evnera.communicator.message.MessageHandler;

/**
 * Common base for ScReqHandler and ScResHandler.
 */
public interface ScHandler extends MessageHandler
{
}
