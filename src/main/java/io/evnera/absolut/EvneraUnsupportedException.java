package io.evnera.absolut;

public class EvneraUnsupportedException extends IllegalStateException {
    /**
     * Constructs the exception with the specified detail message.
     *
     * @param s the detail message.
     */
    public EvneraUnsupportedException(String s) {
        super(s);
    }
}
