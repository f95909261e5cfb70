package io.evnera.absolut.base.broadcomm.handler.ias;

/**
 * The app's requests to the service: four questions and the stop request.
 */
public interface IASControlHandler extends IASHandlerBase {

    // region [Control]

    void onStopServiceRequest(String packageName);

    void onAskMode();

    void onAskState();

    void onAskAllState();

    void onAskDeviceName();

    // endregion


}
