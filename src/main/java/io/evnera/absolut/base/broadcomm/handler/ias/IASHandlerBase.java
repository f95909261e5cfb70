/*
 * Common MessageHandler base for the IAS handler interfaces; it declares no methods.
 */
package io.evnera.absolut.base.broadcomm.handler.ias;

import io.evnera.communicator.message.MessageHandler;

public interface IASHandlerBase extends MessageHandler {
}
