/*
 * Control packet with no fields, identified only by type code 6.
 */
package io.evnera.absolut.packet;

public final class PingPacket extends ControlPacket {
    public PingPacket() {
        this.type = 6;
    }
}
