package io.evnera.absolut.p2p;

import io.evnera.absolut.buffer.BaseBuffer;
import io.evnera.absolut.neighbor.l2.NeighborLink;

/**
 * Receives the events of the neighbour links and of this P2P device from ConnectionManager.
 */
public interface StateListener {

    /**
     * A neighbour link is up.
     */
    int onLinkUp(NeighborLink link);

    /**
     * A neighbour link is down.
     */
    int onLinkDown(NeighborLink link);

    /**
     * A frame came in on a neighbour link.
     */
    int onLinkFrame(NeighborLink link, BaseBuffer buffer);

    /**
     * The P2P device name of this device, reported when it changes.
     */
    void onDeviceNameChanged(String deviceName);

    /**
     * The link dispatcher turned its throttle on or off.
     */
    void onThrottleChanged(boolean throttled);
}
