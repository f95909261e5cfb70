/*
 * Defines single-bit mode constants and per-instance fields for timestamp values, a presence mask,
 * window scale and MSS.
 */
package io.evnera.absolut.config;

/**
 * Mode bit flags.
 */
public final class Flags {

    /**
     * Each constant is a distinct power of two, so masks combine with | and test with &; bits 3
     * and 5 are unassigned.
     */
    public static int MSS = 1 << 0;
    public static int WINDOW_SCALE = 1 << 1;
    public static int EXECUTE = 1 << 2;

    public static int TIMESTAMP = 1 << 4;

    public static int APPEND = 1 << 6;
    public static int CREATE = 1 << 7;
    public static int TRUNCATE = 1 << 8;
    public static int EXCLUSIVE = 1 << 9;

    public int tsEcho;
    public int tsValue;
    public long present;
    public byte windowScale;
    public short mss;

}
