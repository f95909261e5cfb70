package io.evnera.absolut.base.broadcomm.handler.core;

public interface StatusHandler extends HandlerBase {
    // region [Life Cycle]

    void onFailure(String serviceName, int reason);

    /**
     * Only two lifecycle callbacks: failure by service name and reason code, and ready.
     */
    void onReady();

    // endregion
}
