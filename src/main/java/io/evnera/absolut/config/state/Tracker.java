package io.evnera.absolut.config.state;

import io.evnera.absolut.sender.StreamSender;

/**
 * State tracker.
 */
public final class Tracker {
    private StreamSender owner;
    public int state = 0;

    public int retries = 0;

    private int lastError = 0;

    public int readyCount;

    /**
     * owner is set only here; state, retries and lastError start at 0.
     */
    public Tracker(StreamSender owner) {
        this.owner = owner;
    }
}
