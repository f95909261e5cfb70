/*
 * Estimates bytes received and sent over non-mobile interfaces by reading Android TrafficStats
 * total and mobile counters and subtracting mobile from total.
 */
package io.evnera.absolut.util;

import android.net.TrafficStats;

/**
 * Traffic stats helpers.
 */
public class TrafficUtils {
    //  Non-mobile = total - mobile, wrapping around when total is below mobile.

    public static long getNonMobileRxBytes() {
        long mobileRx = TrafficStats.getMobileRxBytes();
        long totalRx  = TrafficStats.getTotalRxBytes();
        return (totalRx < mobileRx) ? (Long.MAX_VALUE - mobileRx + (totalRx - Long.MIN_VALUE)) : (totalRx - mobileRx);
    }

    /**
     * Same computation as the receive method, applied to the transmit counters.
     */
    public static long getNonMobileTxBytes() {
        long mobileTx = TrafficStats.getMobileTxBytes();
        long totalTx  = TrafficStats.getTotalTxBytes();
        return (totalTx < mobileTx) ? (Long.MAX_VALUE - mobileTx + (totalTx - Long.MIN_VALUE)) : (totalTx - mobileTx);
    }

}
