/*
 * Declares a unit of work whose single abstract method, execute, performs it.
 */
package io.evnera.absolut.base;

public abstract class Task {
    public abstract void execute();
}
