/*
 * Tuning values scaled from baseUnit, together with retry counts and per-round multiplier tables,
 * plus a wall-clock helper.
 */
package io.evnera.absolut.timing;

/**
 * Shared tuning constants.
 */
public final class Tuning {

    public static short baseUnit = 1000;

    /**
     * Computed once at class initialization, so later changes to baseUnit do not alter these or
     * the other derived values.
     */
    public static final int handshakeTimeout = baseUnit * 1;
    public static final int graphSyncTimeout = baseUnit * 1;
    public static final int heartbeatTimeout = baseUnit * 1;

    public static int maxHandshakeRetries = 2;

    public static int[] handshakeFactors = {2, 2 , 4};
    public static int maxGraphSyncRetries = 2;
    public static int[] graphSyncFactors = {1, 2, 4};

    public static int maxHeartbeatRetries = 2;
    public static int[] heartbeatFactors = {3,3,1};

    /**
     * Integer division: 1000 / 7 gives 142.
     */
    public static final int delayedAckTime = baseUnit/7;

    public static int initialSrtt = 0;

    public static int doubleUnit = baseUnit*2;
    public static int quintupleUnit = baseUnit*5;

    public static int maxRounds = 6;

    public static int[] rtoBackoff = {1, 2, 4, 8, 16, 32, 32};

    public static long now() { return System.currentTimeMillis(); }

}
