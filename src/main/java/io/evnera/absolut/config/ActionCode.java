package io.evnera.absolut.config;

/**
 * Signal codes for SegmentSender.handleSignal (TCP) and dispatchAction (UDP).
 */
public final class ActionCode {

    /** Data from the mesh side to send on the flow. */
    public static int DATA = 0;

    /** The flow is closed from the mesh side (the user close). */
    public static int CLOSE = 1;

    /** A flow timer fired; the value passed with it is the Timeouts index of the timer. */
    public static int TIMER = 2;
}
