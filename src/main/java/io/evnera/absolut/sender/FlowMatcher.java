/*
 * Declares three abstract callbacks for flow events: closure, opening and payload arrival. Each
 * takes the flow's ports, destination IP and protocol, and returns an int.
 */
package io.evnera.absolut.sender;

import io.evnera.absolut.buffer.BaseBuffer;

public interface FlowMatcher {

    public static abstract class ForwardMatcher {

        public abstract int onFlowClosed(short sourcePort, short destPort, int destIp, byte protocol);
    }

    public static abstract class ReverseMatcher {

        public abstract int onFlowOpened(short sourcePort, short destPort, int destIp, byte protocol);
    }

    public static abstract class PayloadMatcher {

        public abstract int onFlowData(short sourcePort, short destPort, int destIp, byte protocol, BaseBuffer payload);
    }

}
