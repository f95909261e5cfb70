package io.evnera.absolut.config.state;

import io.evnera.absolut.sender.StreamSender;

/**
 * State tracker.
 */
public final class Tracker {
    private StreamSender owner;
    public int bytesThisAck = 0;

    public int flags = 0;

    private int lastError = 0;

    public int currentAck;

    /**
     * owner is set only here; bytesThisAck, flags and lastError start at 0.
     */
    public Tracker(StreamSender owner) {
        this.owner = owner;
    }
}
