/*
 * Base for selector-driven network steps: start begins one and returns true when a later resume is
 * needed, resume continues it on readiness, and opCode tags the kind.
 */
package io.evnera.absolut.net.op;

import io.evnera.absolut.link.Link;

import java.io.IOException;
import java.nio.channels.Selector;

public abstract class ChannelOperation {

    protected byte opCode;

    public abstract Link getLink();

    public abstract boolean start(Selector selector) throws IOException;

    public final byte getOpCode() {
        return opCode;
    }

    public abstract boolean resume(Selector selector) throws IOException;

}
