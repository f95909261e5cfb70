/*
 * Control packet with type code 1 that holds the given payload buffer itself.
 */
package io.evnera.absolut.packet;

import io.evnera.absolut.buffer.BaseBuffer;

public final class ChannelPacket extends ControlPacket {

    public BaseBuffer payload;

    public ChannelPacket(BaseBuffer payload) {
        type = 1;
        this.payload = payload;
    }
}
