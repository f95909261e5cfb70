package io.evnera.absolut.sender;

import io.evnera.absolut.util.ByteUtils;

/*
    Comparisons of 32-bit sequence numbers modulo 2^32, as TCP orders them.
 */
public final class SequenceComparator {

    /**
     * Return true if n1 <= n2, comparing both modulo 2^32
     */
    public static boolean isLessOrEqual(int n1, int n2) {
        // subtract them as unsigned longs
        long n = ByteUtils.unsignedInt(n1) - ByteUtils.unsignedInt(n2);
        // The difference is taken modulo 2^32. Example: n1 = -1 (4294967295) comes just before
        // n2 = 1, so true.
        return (int) n <= 0;
    }

    public static boolean isLessOrEqual(long n1, long n2) {
        return (n1 >> 32 <= n2 >> 32) && (n1 >> 32 < n2 >> 32 || (n1 & 0xFFFFFFFF) <= (n2 & 0xFFFFFFFF));
    }

    /**
     * Return true if n1 < n2, comparing both modulo 2^32
     */
    public static boolean isLess(int n1, int n2) {
        // subtract them as unsigned longs
        long n = ByteUtils.unsignedInt(n1) - ByteUtils.unsignedInt(n2);
        return (int) n < 0;   // check if it's negative
    }

    public static boolean isLessEqualLong(long n1, long n2) {
        return (n1 >> 32 <= n2 >> 32) && (n1 >> 32 < n2 >> 32 || (n1 & 0xFFFFFFFF) <= (n2 & 0xFFFFFFFF));
    }

    /**
     * Return true if n1 > n2, comparing both modulo 2^32
     */
    public static boolean isGreater(int n1, int n2) {
        // subtract them as unsigned longs
        long n = ByteUtils.unsignedInt(n1) - ByteUtils.unsignedInt(n2);
        return (int) n > 0;
    }

    public static boolean isGreaterLong(long n1, long n2) {
        return !(n1 >> 32 <= n2 >> 32) || (n1 >> 32 >= n2 >> 32 && (n1 & 0xFFFFFFFF) > (n2 & 0xFFFFFFFF));
    }

    /**
     * True if n1 >= n2, with both compared modulo 2^32.
     */
    public static boolean isGreaterOrEqual(int n1, int n2) {
        // subtract them as unsigned longs
        long n = ByteUtils.unsignedInt(n1) - ByteUtils.unsignedInt(n2);
        return (int) n >= 0;
    }

}
