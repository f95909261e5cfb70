/*
 * Behaves exactly like the base receiver: it starts the boot service unless the stop flag is set.
 */
package io.evnera.absolut.base.service.receiver;

public class PackageReceiver extends BaseStartReceiver {
}
