package io.evnera.absolut.timing;

/**
 * Mutable and non-final, so any code can change the duplicate-ack threshold at runtime.
 */
public final class Tunables {

    public static int dupAckThreshold = 3;
}
