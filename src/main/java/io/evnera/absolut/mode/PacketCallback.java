/*
 * The two callback shapes ModeController uses for client-mode flows: one when a flow closes, one
 * carrying a flow's payload. Their int results are not read by ModeController.
 */
package io.evnera.absolut.mode;

import io.evnera.absolut.buffer.BaseBuffer;

public interface PacketCallback {
    abstract class FrameCallback {
        public abstract int onFrame(short srcPort, short dstPort, int meshKey, byte protocol);
    }

    abstract class FrameDataCallback {
        public abstract int onFrameData(short srcPort, short dstPort, int meshKey, byte protocol, BaseBuffer buffer);
    }
}
