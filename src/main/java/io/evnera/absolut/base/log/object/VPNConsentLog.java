package io.evnera.absolut.base.log.object;

import android.os.Build;

/**
 * One record per VPN consent answer, with the times it was asked and answered.
 */
public class VPNConsentLog {

    private final String model = Build.MODEL;
    private final int os = android.os.Build.VERSION.SDK_INT;

    private Long uid;
    private Long request_time;
    private Long response_time;
    private boolean consented;

    public VPNConsentLog(Long uid, Long request_time, Long response_time, boolean consented) {
        this.uid = uid;
        this.request_time = request_time;
        this.response_time = response_time;
        this.consented = consented;
    }
}
