package io.evnera.absolut.config;

import java.util.Calendar;

/**
 * Configuration mirror for global defaults and limits.
 */
public final class Defaults {
    public static boolean verbose = false;

    public static boolean retry = true;
    public static boolean cacheEnabled = true;
    public static boolean dropSynFin = false;
    public static boolean limitedTransmit = false;
    public static boolean largeInitialWindow = true;
    public static boolean byteCounting = false;
    public static boolean trace = false;

    /**
     * 256 * 1024 = 262,144 bytes.
     */
    public static int bufferSize = 256 * 1024;
    public static short packetSize = 512;
    public static short maxWindow = -1;
    public static long maxWindowShift = 14;

    public static int byteCountingLimit = 2;

    public static int mtu = 8000;

    /**
     * Returns the current time in milliseconds as an int.
     */
    public static int currentTimeIntMillis() {
        // The cast keeps only the low 32 bits of the epoch milliseconds, so the result wraps and
        // may be negative.
        return (int) Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Returns the current time in milliseconds as a long.
     */
    public static long currentTimeMillis() {
        return Calendar.getInstance().getTimeInMillis();
    }

    /**
     * Copied once from packetSize (512) at class initialisation; later changes to packetSize do
     * not reach maxPayload.
     */
    public static int maxPayload = packetSize;
    public static long chunkSize = 16 * 1024;

    // 24 days in ms.
    public static long expiryMillis = 24 * 24 * 60 * 60 * 1000;
    public static int dupAckThreshold = 3;

}
