package io.evnera.absolut.timing.state;

import io.evnera.absolut.flow.SendWindow;

/**
 * Holds per-session counters together with the SendWindow it was created with.
 */
public final class SessionState {

    public int byteCount;
    public int packetCount = 0;
    private int lastState = 0;
    private int errorCount = 0;
    private SendWindow settings;

    public SessionState(SendWindow settings) {
        this.settings = settings;
    }
}
