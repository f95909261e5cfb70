package io.evnera.absolut.packet;

/**
 * Has no fields; type code 14 tells the mesh queue that the hard AP is lost.
 */
public final class StatePacket extends BasePacket {
    public StatePacket() {
        this.type = 14;
    }
}
