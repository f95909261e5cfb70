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
    int scoreFor(NeighborLink link);

    /**
     * A neighbour link is down.
     */
    int rankFor(NeighborLink link);

    /**
     * A frame came in on a neighbour link.
     */
    int scoreForAction(NeighborLink link, BaseBuffer buffer);

    /**
     * The P2P device name of this device, reported when it changes.
     */
    void onError(String deviceName);

    /**
     * The link dispatcher turned its throttle on or off.
     */
    void onEnabledChanged(boolean enabled);
}
