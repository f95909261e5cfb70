package io.evnera.absolut.config;

import io.evnera.absolut.util.ByteUtils;

/**
 * Every derived value is computed once at class initialisation from BASE_UNIT; assigning BASE_UNIT
 * later leaves them unchanged.
 */
public final class Timeouts {

    /** Base time unit (one second). */
    public static short BASE_UNIT = 1000; // milliseconds

    // Timing values are in milliseconds (ms).

    public static short TIMER_COUNT = 5;

    public static short RETRANSMIT = 0;

    public static short PERSIST = 1;

    public static short KEEPALIVE = 2;

    public static short TWO_MSL = 3;

    public static short DELAYED_ACK = 4;

    /* Default timeout (30s). */
    public static int DEFAULT_TIMEOUT = BASE_UNIT * 30;

    /** No timeout (0). */
    public static int ZERO = 0;

    /** 1-second timeout. */
    public static int SHORT_TIMEOUT = BASE_UNIT * 1;

    /** 5-second timeout. */
    public static int RETRY_TIMEOUT = BASE_UNIT * 5;

    /** 60-second timeout. */
    public static int LONG_TIMEOUT = BASE_UNIT * 60;

    /** 75-second idle window. */
    public static int IDLE_TIMEOUT = BASE_UNIT * 75;

    /** 2-hour window. */
    public static int SESSION_TIMEOUT = BASE_UNIT * 7_200;

    /** 75-second keepalive window. */
    public static int KEEPALIVE_TIMEOUT = BASE_UNIT * 75;

    /** Maximum retries. */
    public static int MAX_RETRIES = 8;

    /** Connection timeout (60s). */
    public static int CONNECT_TIMEOUT = BASE_UNIT * 60;

    /** Short step (30ms). */
    public static int STEP_SHORT = BASE_UNIT / 33;

    /** Medium step (200ms). */
    public static int STEP_MEDIUM = BASE_UNIT / 5;

    /** Long step (5s). */
    public static int STEP_LONG = BASE_UNIT * 5;

    /** Minimum retries. */
    public static int MIN_RETRIES = 8;

    public static int PAUSE = 120;

    public static int SLOTS = 12;

    /**
     * 1000 / 10 = 100 ms.
     */
    public static int TINY = BASE_UNIT / 10;

    /**
     * Both tables hold 13 entries, indices 0 through 12.
     */
    public static int[] BACKOFF_TABLE = { 1, 1, 1, 1, 1, 2, 4, 8, 16, 32, 64, 64, 64 };
    public static int[] RETRY_TABLE = { 1, 1, 1, 2, 2, 4, 8, 16, 16, 16, 16, 16, 16 };

    // MAX_RETRIES * KEEPALIVE_TIMEOUT (8 * 75 s = 600 s)
    public static int MAX_WINDOW = MAX_RETRIES * KEEPALIVE_TIMEOUT;

    /** Treats the value as unsigned and scales it by BASE_UNIT / 1000. */
    public static int scaleToMillis(int secondsRaw) {
        // Widening to unsigned long first means -1 reads as 4,294,967,295 and the multiplication
        // below cannot overflow.
        final long u = ByteUtils.unsignedInt(secondsRaw);
        final long ms = (u * BASE_UNIT) / 1000L;
        // The cast keeps the low 32 bits, so results above Integer.MAX_VALUE come back negative.
        return (int) ms;
    }

}
