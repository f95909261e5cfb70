package io.evnera.absolut;

/**
 * Settings of how a hard AP is verified before the node shares it (AP mode).
 */
public class WifiPolicy {
    /** Verify the hard AP by a speed test before publishing it. */
    public static boolean enabled = true;

    /** On a failed verification (captive portal), disconnect instead of publishing. */
    public static boolean disconnectOnCompleteFailure = false;

    /** On a failed verification, publish with quality 1 instead of -2. */
    public static boolean acceptCompleteFailure = false;

    /** On a speed-test failure (bad response, exception, time-out), disconnect instead of publishing. */
    public static boolean disconnectOnSpeedTestFailure = false;

    /** On a speed-test failure, publish with quality 1 instead of -1. */
    public static boolean acceptSpeedTestFailure = false;
}
