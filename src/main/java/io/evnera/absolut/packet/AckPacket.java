/*
 * Control packet with no fields, identified only by type code 4.
 */
package io.evnera.absolut.packet;

public final class AckPacket extends ControlPacket {
    public AckPacket() {
        type = 4;
    }
}
