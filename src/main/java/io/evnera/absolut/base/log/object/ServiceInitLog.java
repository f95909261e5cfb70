/*
 * Holds one service-start record, filled once by the constructor and left without setters, so each
 * value stays as it was at construction.
 */
package io.evnera.absolut.base.log.object;

import android.content.Context;
import android.os.Build;

/**
 * One record per service start: how it started and whether the VPN is consented.
 */
public class ServiceInitLog {

    /**
     * Read from the device build when the record is created.
     */
    private final String model = Build.MODEL;
    private final int os = android.os.Build.VERSION.SDK_INT;

    private Long uid;
    private RunningType running_type;
    private String package_name;
    private boolean vpn_consented;
    private Long time;

    public ServiceInitLog(RunningType running_type, Context context, Long uid, boolean vpn_consented) {
        this.uid = uid;
        this.running_type = running_type;
        // The context must be non-null; only its package name is kept.
        this.package_name = context.getPackageName();
        this.vpn_consented = vpn_consented;
        // Epoch milliseconds at the moment the record is built.
        this.time = System.currentTimeMillis();
    }

    public enum RunningType {
        INITIATED,
        REVOKE,
        SKIP
    }
}
