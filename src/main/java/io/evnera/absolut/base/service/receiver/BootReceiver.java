/*
 * Inherits the stop-flag check and service start unchanged from the base receiver.
 */
package io.evnera.absolut.base.service.receiver;

public class BootReceiver extends BaseStartReceiver {
}
