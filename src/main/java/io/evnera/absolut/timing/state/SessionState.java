/*
 * Holds per-session acknowledgement counters, all starting at zero, alongside the SendWindow given
 * to the constructor.
 */
package io.evnera.absolut.timing.state;

import io.evnera.absolut.flow.SendWindow;

public final class SessionState {

    public int ackedBytes;
    public int lastAck = 0;
    private int lastState = 0;
    private int errorCount = 0;
    private SendWindow window;

    public SessionState(SendWindow window) {
        this.window = window;
    }
}
