/*
 * Control packet with type code 7 carrying one on/off flag.
 */
package io.evnera.absolut.packet;

public final class FlagPacket extends ControlPacket {
    public boolean enabled = false;

    public FlagPacket(boolean on) {
        this.type = 7;
        this.enabled = on;
    }
}
