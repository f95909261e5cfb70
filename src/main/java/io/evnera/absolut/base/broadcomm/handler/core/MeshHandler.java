/*
 * Callbacks for the service running type and for VPN permission results with their times.
 */
package io.evnera.absolut.base.broadcomm.handler.core;

public interface MeshHandler extends HandlerBase {

    void onServiceRunningType(String runningType);

    void onVpnPermissionUpdated(Long requestTime, Long resultTime, Boolean consented);

}
