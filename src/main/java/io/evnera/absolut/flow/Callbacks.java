/*
 * Groups five abstract callback types inside one interface, each with a single abstract invoke
 * method that takes a set of ids, an id, an id with an int and buffer, an id with an int, or a
 * boolean; the boolean one returns nothing and the others return an int.
 */
package io.evnera.absolut.flow;

import io.evnera.absolut.buffer.BaseBuffer;

import java.util.HashSet;

public interface Callbacks {

    public abstract class SetCallback {
        public abstract int invoke(HashSet<Long> ids);
    }

    public abstract class LongCallback {
        public abstract int invoke(Long id);
    }

    public abstract class LongIntPacketCallback {
        public abstract int invoke(Long id, int value, BaseBuffer buffer);
    }

    public abstract class LongIntCallback {
        public abstract int invoke(Long id, int value);
    }

    public abstract class BoolCallback {
        public abstract void invoke(boolean value);
    }
}
