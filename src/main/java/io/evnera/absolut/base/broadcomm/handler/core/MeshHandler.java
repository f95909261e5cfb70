package io.evnera.absolut.base.broadcomm.handler.core;

public interface MeshHandler extends HandlerBase {

    void onLinkMessage(String message);

    /**
     * Parameters are boxed types, so null is a possible value.
     */
    void onLinkChanged(Long linkId, Long peerId, Boolean isUp);

}
