/*
 * Checked exception that carries no message or cause, raised for invalid state.
 */
package io.evnera.absolut.error;

public class StateException extends Exception {

    public StateException() {
        super();
    }

}
