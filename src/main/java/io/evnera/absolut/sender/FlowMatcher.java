package io.evnera.absolut.sender;

import io.evnera.absolut.buffer.BaseBuffer;

/**
 * Parameters run destPort then destIp, the reverse of FlowKey's constructor. Only PayloadMatcher
 * also receives the payload.
 */
public interface FlowMatcher {

    public static abstract class ForwardMatcher {

        public abstract int matchForward(short sourcePort, short destPort, int destIp, byte protocol);
    }

    public static abstract class ReverseMatcher {

        public abstract int matchReverse(short sourcePort, short destPort, int destIp, byte protocol);
    }

    public static abstract class PayloadMatcher {

        public abstract int matchWithPayload(short sourcePort, short destPort, int destIp, byte protocol, BaseBuffer payload);
    }

}
