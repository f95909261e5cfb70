package io.evnera.absolut.base.broadcomm.handler.ias;

/**
 * Lifecycle control callbacks plus one entry point for incoming messages.
 */
public interface IASControlHandler extends IASHandlerBase {

    // region [Control]

    void onMessage(String encryptedMessage);

    void onStart();

    void onStop();

    void onPause();

    void onResume();

    // endregion


}
