package io.evnera.absolut.timing;

/**
 * Mutable and non-final, so any code can change the retry count at runtime.
 */
public final class Tunables {

    public static int retryCount = 3;
}
