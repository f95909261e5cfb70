package io.evnera.absolut.sender;

import io.evnera.absolut.buffer.BaseBuffer;

/*
    A callback interface that handles a buffer and returns an int result.
 */
public interface FlowCallback {

    /**
     * The meaning of the int returned is left to each implementation.
     */
    public static abstract class Handler {
        public abstract int handle(BaseBuffer buf);
    }

}
