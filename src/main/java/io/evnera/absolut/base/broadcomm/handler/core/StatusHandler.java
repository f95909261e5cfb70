package io.evnera.absolut.base.broadcomm.handler.core;

public interface StatusHandler extends HandlerBase {
    // region [Life Cycle]

    void onBootStateChanged(String state, int code);

    /**
     * Only two lifecycle callbacks: a boot state by name with its code, and the service start.
     */
    void onServiceStart();

    // endregion
}
