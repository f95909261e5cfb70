/*
 * Checked exception that carries no message or cause, raised for capacity failures.
 */
package io.evnera.absolut.error;

public class CapacityException extends Exception {

    public CapacityException() {
        super();
    }

}
